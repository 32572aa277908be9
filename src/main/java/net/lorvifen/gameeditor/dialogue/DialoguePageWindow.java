/*
 * Splits a run of lines into pages and gives the index range one page shows, plus whether earlier
 * or later pages exist.
 */
package net.lorvifen.gameeditor.dialogue;

public record DialoguePageWindow(int pageIndex, int pageCount, int fromIndex, int toIndex) {
    public static DialoguePageWindow resolve(int totalLines, int linesPerPage, int requestedPage) {
        int safeTotalLines = Math.max(0, totalLines);
        int safeLinesPerPage = Math.max(1, linesPerPage);
        // Ceiling division with a floor of one page, so zero lines still give one empty page; e.g.
        // 25 lines at 10 per page give 3 pages, and a request for page 5 clamps to index 2 with
        // fromIndex 20 and toIndex 25.
        int pageCount = Math.max(1, (safeTotalLines + safeLinesPerPage - 1) / safeLinesPerPage);
        int pageIndex = Math.max(0, Math.min(requestedPage, pageCount - 1));
        int fromIndex = Math.min(safeTotalLines, pageIndex * safeLinesPerPage);
        int toIndex = Math.min(safeTotalLines, fromIndex + safeLinesPerPage);
        return new DialoguePageWindow(pageIndex, pageCount, fromIndex, toIndex);
    }

    public boolean hasPrevious() {
        return pageIndex > 0;
    }

    public boolean hasNext() {
        return pageIndex + 1 < pageCount;
    }
}
