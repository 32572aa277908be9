/*
 * Turns raw strings into normalized Path objects, returning null for blank or malformed input
 * instead of throwing. addResolved keeps only successful results, and resolveUnder reports
 * failures as IOException.
 */
package net.lorvifen.gameeditor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

public final class LorvifenSafePaths {
    private LorvifenSafePaths() {}

    public static Path pathOf(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) return null;
        try { return Path.of(clean); } catch (RuntimeException ignored) { return null; }
    }

    public static Path absolute(String raw) {
        Path path = pathOf(raw);
        // Relative paths give null, and "/a/./b" becomes "/a/b".
        return path == null || !path.isAbsolute() ? null : path.normalize();
    }

    public static Path resolve(Path root, String child) {
        String clean = child == null ? "" : child.trim();
        if (root == null || clean.isBlank()) return null;
        try { return root.resolve(clean).normalize(); } catch (RuntimeException ignored) { return null; }
    }

    public static void addResolved(Collection<Path> candidates, Path root, String child) {
        Path resolved = resolve(root, child);
        if (resolved != null) candidates.add(resolved);
    }

    public static Path resolveUnder(Path root, String child, String label) throws IOException {
        if (root == null) throw new IOException("missing root for " + label);
        Path normalizedRoot = root.normalize();
        Path resolved = resolve(normalizedRoot, child);
        if (resolved == null) throw new IOException("invalid path for " + label + ": " + (child == null ? "" : child));
        // Both sides are normalized, so "../x" under /data becomes /x and is rejected; startsWith
        // compares whole name elements, so /data2 is not under /data.
        if (!resolved.startsWith(normalizedRoot)) throw new IOException("path outside " + label);
        return resolved;
    }
}
