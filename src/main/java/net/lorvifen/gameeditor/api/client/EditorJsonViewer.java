/*
 * Lays out, draws and filters a flyout list for picking JSON files, with all geometry taken from
 * EditorFlyoutUi's JSON load layout. Callers get a layout, draw the shell, build a View by
 * filtering a source list with a case-insensitive query, then draw each visible entry in the
 * RowRect for its visible row. The scrollbar helpers and view both use visibleRows(layout), so the
 * same layout must be passed to each for scroll ranges to agree. The path helpers build search
 * text and display labels, reduce typed paths to safe relative ".json" paths, and check a file's
 * "guiType" field; nothing keeps state between calls.
 */
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class EditorJsonViewer {
    public static final int ROW_HEIGHT = 22;

    private static final int ROW_LEFT_INSET = 6;
    private static final int ROW_TOP_INSET = 4;
    private static final int ROW_RIGHT_INSET = 12;
    private static final int ROW_BOTTOM_GAP = 4;

    /**
     * Both edges are inclusive, so a point exactly on the right or bottom edge still counts as
     * inside.
     */
    public record RowRect(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * sourceIndex is the position in the unfiltered source list, so a selection stays tied to the
     * same item while the filter changes.
     */
    public record IndexedEntry<T>(int sourceIndex, T value) {}

    /**
     * matches holds every filtered entry, visibleEntries only the window starting at scroll, and
     * selectedSourceIndex is -1 when nothing matches.
     */
    public record View<T>(
            List<IndexedEntry<T>> matches,
            List<IndexedEntry<T>> visibleEntries,
            int selectedSourceIndex,
            int scroll,
            int visibleRows) {
        public int total() {
            return matches.size();
        }
    }

    private EditorJsonViewer() {
    }

    public static EditorFlyoutUi.LoadLayout layout(int editorWidth, int editorHeight) {
        return EditorFlyoutUi.jsonLoadLayout(editorWidth, editorHeight);
    }

    public static void drawShell(GuiGraphicsExtractor graphics, EditorFlyoutUi.LoadLayout layout) {
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        EditorFlyoutUi.drawInnerPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    /**
     * A negative visibleRow is treated as row 0; for listX 100, listY 50, listWidth 200 and row 2
     * this gives x 106, y 98, width 182, height 18.
     */
    public static RowRect row(EditorFlyoutUi.LoadLayout layout, int visibleRow) {
        int x = layout.listX() + ROW_LEFT_INSET;
        int y = layout.listY() + ROW_TOP_INSET + Math.max(0, visibleRow) * ROW_HEIGHT;
        int width = Math.max(24, layout.listWidth() - ROW_LEFT_INSET - ROW_RIGHT_INSET);
        // With the current constants this is 22 - 4 = 18; the floor of 16 only matters if the
        // constants change.
        int height = Math.max(16, ROW_HEIGHT - ROW_BOTTOM_GAP);
        return new RowRect(x, y, width, height);
    }

    public static void drawRow(GuiGraphicsExtractor graphics, RowRect row, boolean selected, boolean hovered) {
        // These colours are used only when the skin renderer reports that it drew nothing.
        int fill = selected ? 0xEE233D63 : hovered ? 0xFF2C3440 : 0xCC20252D;
        int border = selected ? 0xFF9DC5FF : hovered ? 0xFF7FAEFF : 0xFF3A3F4A;
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(), selected, hovered)) {
            graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
            graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
        }
    }

    /**
     * Eight pixels of list padding are removed before dividing; listHeight 120 gives 112 / 22 = 5
     * rows, and never fewer than 1.
     */
    public static int visibleRows(EditorFlyoutUi.LoadLayout layout) {
        return Math.max(1, (layout.listHeight() - 8) / ROW_HEIGHT);
    }

    public static void drawScrollbar(GuiGraphicsExtractor graphics, EditorFlyoutUi.LoadLayout layout, int total, int scroll, boolean dragging) {
        EditorFlyoutUi.drawLoadScrollbar(graphics, layout, total, visibleRows(layout), scroll, dragging);
    }

    public static EditorFlyoutUi.Scrollbar scrollbar(EditorFlyoutUi.LoadLayout layout, int total, int scroll) {
        return EditorFlyoutUi.loadScrollbar(layout, total, visibleRows(layout), scroll);
    }

    public static int scrollFromMouse(
            EditorFlyoutUi.LoadLayout layout,
            int total,
            double mouseY,
            int grabOffset
    ) {
        return EditorFlyoutUi.loadScrollFromMouse(layout, total, visibleRows(layout), mouseY, grabOffset);
    }

    public static boolean contains(EditorFlyoutUi.LoadLayout layout, double mouseX, double mouseY) {
        return mouseX >= layout.x()
                && mouseX <= layout.x() + layout.width()
                && mouseY >= layout.y()
                && mouseY <= layout.y() + layout.height();
    }

    /**
     * Null becomes "", so a missing query matches every entry.
     */
    public static String normalizeSearch(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static <T> View<T> view(
            List<T> source,
            String query,
            Function<T, String> searchableText,
            int selectedSourceIndex,
            int requestedScroll,
            EditorFlyoutUi.LoadLayout layout
    ) {
        // A null source behaves as empty, and a null text function falls back to the value's
        // string form.
        List<T> safeSource = source == null ? List.of() : source;
        Function<T, String> safeText = searchableText == null ? value -> String.valueOf(value) : searchableText;
        String normalizedQuery = normalizeSearch(query);

        List<IndexedEntry<T>> matches = new ArrayList<>();
        for (int i = 0; i < safeSource.size(); i++) {
            T value = safeSource.get(i);
            String text = safeText.apply(value);
            String normalizedText = text == null ? "" : text.toLowerCase(Locale.ROOT);
            // Only the query is trimmed, and matching is a substring test on lowercased text.
            if (normalizedQuery.isBlank() || normalizedText.contains(normalizedQuery)) {
                matches.add(new IndexedEntry<>(i, value));
            }
        }

        // The requested selection is kept only if it survived the filter; otherwise it moves to
        // the first match, or -1 when nothing matches.
        int selected = selectedSourceIndex;
        boolean selectedVisible = false;
        for (IndexedEntry<T> entry : matches) {
            if (entry.sourceIndex() == selected) {
                selectedVisible = true;
                break;
            }
        }
        if (!selectedVisible) {
            selected = matches.isEmpty() ? -1 : matches.get(0).sourceIndex();
        }

        int visibleRows = visibleRows(layout);
        // Scroll is clamped so the last page stays full: 12 matches and 5 rows allow 0 to 7, so a
        // request of 10 becomes 7 and shows matches 7 to 11.
        int scroll = clamp(requestedScroll, 0, Math.max(0, matches.size() - visibleRows));
        int end = Math.min(matches.size(), scroll + visibleRows);
        List<IndexedEntry<T>> visible = matches.isEmpty()
                ? List.of()
                : List.copyOf(matches.subList(scroll, end));

        return new View<>(List.copyOf(matches), visible, selected, scroll, visibleRows);
    }

    /**
     * The file name is put in front of the slash-normalized full path so a query can hit either;
     * "a\b\x.json" gives "x.json a/b/x.json".
     */
    public static String pathSearchText(Path path) {
        if (path == null) {
            return "";
        }
        String value = path.toString().replace('\\', '/');
        Path name = path.getFileName();
        return name == null ? value : name + " " + value;
    }

    /**
     * Paths inside root are shown relative to it, anything else in full; a RuntimeException while
     * resolving absolute paths also falls back to the full path.
     */
    public static String relativeLabel(Path root, Path path) {
        if (path == null) {
            return "";
        }
        if (root != null) {
            try {
                Path normalizedRoot = root.toAbsolutePath().normalize();
                Path normalizedPath = path.toAbsolutePath().normalize();
                if (normalizedPath.startsWith(normalizedRoot)) {
                    return normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/');
                }
            } catch (RuntimeException ignored) {
                // Fall through to a stable display value below.
            }
        }
        return path.toString().replace('\\', '/');
    }

    /**
     * Reduces typed text to a relative path under a save folder: blank, rooted or drive-letter
     * input takes the fallback, unsafe characters become "_", and ".json" is appended, so "ui/my
     * menu.txt" becomes "ui/my_menu.txt.json".
     */
    public static String normalizeRelativeJsonPath(String raw, String fallback) {
        String safeFallback = fallback == null || fallback.isBlank() ? "default.json" : fallback.trim();
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        if (value.isBlank() || value.startsWith("/") || value.matches("^[A-Za-z]:.*")) {
            value = safeFallback;
        }

        List<String> parts = new ArrayList<>();
        for (String part : value.split("/")) {
            if (part.isBlank() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                // Any ".." segment discards the whole input and normalizes the fallback instead;
                // if the fallback also has "..", the second call falls back to "default.json",
                // which ends the recursion.
                return normalizeRelativeJsonPath(safeFallback, "default.json");
            }
            String clean = part.replaceAll("[^a-zA-Z0-9_.-]", "_");
            // Runs of dots inside a segment shrink to one, so "a...b" becomes "a.b".
            while (clean.contains("..")) {
                clean = clean.replace("..", ".");
            }
            if (!clean.isBlank()) {
                parts.add(clean);
            }
        }

        String normalized = String.join("/", parts);
        // This happens when every segment was dropped, for example "./.", and the fallback text is
        // used with only its slashes unified.
        if (normalized.isBlank()) {
            normalized = safeFallback.replace('\\', '/');
        }
        if (!normalized.toLowerCase(Locale.ROOT).endsWith(".json")) {
            normalized = normalized + ".json";
        }
        return normalized;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none; null yields
     * "".
     */
    public static String fileName(String relativePath) {
        String value = relativePath == null ? "" : relativePath.replace('\\', '/');
        int slash = value.lastIndexOf('/');
        return slash >= 0 ? value.substring(slash + 1) : value;
    }

    /**
     * Missing arguments and paths that are not regular files pass, but a read or parse failure
     * rejects the file.
     */
    public static boolean matchesGuiType(Path path, String expectedType) {
        if (path == null || expectedType == null || expectedType.isBlank()) {
            return true;
        }
        if (!Files.isRegularFile(path)) {
            return true;
        }
        try {
            return matchesGuiTypeJson(Files.readString(path, StandardCharsets.UTF_8), expectedType);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Non-object JSON fails; a missing, non-primitive or blank "guiType" passes; otherwise both
     * sides are trimmed and compared case-insensitively, so expected "Menu" matches " menu ".
     */
    public static boolean matchesGuiTypeJson(String json, String expectedType) {
        String expected = expectedType == null ? "" : expectedType.trim().toLowerCase(Locale.ROOT);
        if (expected.isBlank()) {
            return true;
        }
        try {
            JsonElement element = JsonParser.parseString(json == null ? "" : json);
            if (element == null || !element.isJsonObject()) {
                return false;
            }
            JsonObject root = element.getAsJsonObject();
            JsonElement typeElement = root.get("guiType");
            if (typeElement == null || !typeElement.isJsonPrimitive()) {
                return true;
            }
            String actual = typeElement.getAsString();
            return actual == null
                    || actual.isBlank()
                    || expected.equals(actual.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * If max is below min, min wins; view always passes a max of at least 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
