/*
 * Turns a flat list of assets with slash-separated paths into the rows of one folder level, and
 * splits a folder path into breadcrumb crumbs. Browse returns folder rows, whose item is null,
 * followed by file rows, each group sorted by label. With a non-empty search it stops grouping
 * into folders and lists every matching asset at any depth below the folder, labelled by its
 * relative path.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** File-browser rows and breadcrumbs for a folder view. */
final class EditorFileRows {
    record Row<T>(String path, String label, T item) {
    }

    record Crumb(String path, String label) {
    }

    static <T> List<Row<T>> browse(List<T> assets, Function<T, String> pathOf, Function<T, String> labelOf,
            String folder, String search) {
        // An empty folder means the root; the trailing slash keeps folder "tex" from matching
        // "textures/...".
        String prefix = folder.isEmpty() ? "" : folder + "/";
        String query = search.trim().toLowerCase(Locale.ROOT);
        Map<String, Row<T>> folders = new LinkedHashMap<>();
        List<Row<T>> files = new ArrayList<>();
        for (T asset : assets) {
            // Backslashes are normalised so paths split on '/' only.
            String path = pathOf.apply(asset).replace('\\', '/');
            if (!path.startsWith(prefix)) {
                continue;
            }
            String rest = path.substring(prefix.length());
            int slash = rest.indexOf('/');
            // Without a search, deeper entries collapse into their first subfolder: in folder
            // "blocks", "blocks/stone/a.png" yields the folder row "blocks/stone" labelled
            // "stone". A rest starting with '/' (slash 0) is kept as a file.
            if (query.isEmpty() && slash > 0) {
                String child = rest.substring(0, slash);
                // putIfAbsent keeps one row per subfolder however many assets share it.
                folders.putIfAbsent(child, new Row<>(prefix + child, child, null));
                continue;
            }
            // Matches against the relative path and the label together; an empty query is
            // contained in every string, so all direct files are kept.
            String searchable = (rest + " " + labelOf.apply(asset)).toLowerCase(Locale.ROOT);
            if (searchable.contains(query)) {
                files.add(new Row<>(path, rest, asset));
            }
        }
        // Case-insensitive order first, with natural order breaking ties so "A" and "a" always
        // sort the same way.
        Comparator<Row<T>> byName = Comparator.comparing(Row::label, String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        List<Row<T>> rows = new ArrayList<>(folders.values());
        rows.sort(byName);
        files.sort(byName);
        rows.addAll(files);
        return rows;
    }

    static List<Crumb> crumbs(String folder, String rootLabel) {
        List<Crumb> crumbs = new ArrayList<>();
        // The root crumb always comes first with an empty path; for "a/b" the result is ("",
        // root), ("a", "a"), ("a/b", "b").
        crumbs.add(new Crumb("", rootLabel));
        if (!folder.isEmpty()) {
            String accumulated = "";
            for (String part : folder.split("/")) {
                accumulated = accumulated.isEmpty() ? part : accumulated + "/" + part;
                crumbs.add(new Crumb(accumulated, part));
            }
        }
        return crumbs;
    }
}
