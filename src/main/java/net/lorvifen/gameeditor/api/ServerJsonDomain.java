/*
 * Describes a folder of JSON files that the editor manages: a kind key, a folder under the editor
 * root, depth and recursion settings, an optional single file, and whether files may be deleted.
 * The compact constructor cleans the kind, folder, depth and single-file values before they are
 * stored.
 */
package net.lorvifen.gameeditor.api;

import java.nio.file.Path;
import java.util.Locale;

/** JSONファイル群を表す、APIから登録可能な領域記述。 */
public record ServerJsonDomain(
    String kind,
    String folder,
    int maxDepth,
    boolean recursive,
    String singletonFile,
    boolean deletable
) {
    /**
     * Example: kind " My Quests " becomes "my_quests", folder "\\data\\quests\\" becomes
     * "data/quests", and maxDepth 0 becomes 1.
     */
    public ServerJsonDomain {
        kind = normalizeKind(kind);
        folder = cleanPath(folder);
        maxDepth = Math.max(1, maxDepth);
        singletonFile = singletonFile == null ? "" : singletonFile.trim().replace('\\', '/');
    }

    public static ServerJsonDomain jsonFiles(
        String kind,
        String folder,
        int maxDepth,
        boolean recursive
    ) {
        // A deletable domain of many files with no single fixed file.
        return new ServerJsonDomain(kind, folder, maxDepth, recursive, "", true);
    }

    public static ServerJsonDomain singleton(String kind, String folder, String fileName) {
        // One fixed file, depth 1, not recursive and not deletable.
        return new ServerJsonDomain(kind, folder, 1, false, fileName, false);
    }

    public boolean hasSingletonFile() {
        return !singletonFile.isBlank();
    }

    /**
     * A null editor root means the current directory; an empty folder resolves to the root itself.
     */
    public Path root(Path editorRoot) {
        Path root = editorRoot == null ? Path.of(".") : editorRoot;
        return root.resolve(folder).normalize();
    }

    private static String normalizeKind(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Every character other than lowercase letters, digits, '_', '.', ':' and '-' becomes '_';
        // a blank result throws.
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("server JSON kind is blank");
        }
        return clean;
    }

    private static String cleanPath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }
}
