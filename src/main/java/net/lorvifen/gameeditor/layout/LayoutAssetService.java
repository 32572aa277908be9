/*
 * Normalizes image keys and asset paths and collects PNG files under a directory as
 * slash-separated relative paths, using plain string and file-system calls.
 */
package net.lorvifen.gameeditor.layout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** 布局编辑器的图片扫描和路径规范；零 UI 依赖。 */
public final class LayoutAssetService {
    private LayoutAssetService() {
    }

    public static String imageKey(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        // Any character outside lowercase letters, digits, underscore, dot, slash and hyphen
        // becomes an underscore.
        value = value.replaceAll("[^a-z0-9_./-]", "_");
        // The loop repeats because one pass can leave a pair behind: "a...b" becomes "a..b" and
        // then "a.b".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        return value;
    }

    /**
     * Unlike imageKey, this keeps case and other characters. It only unifies slashes, strips
     * leading slashes and collapses dot runs.
     */
    public static String normalizeAssetPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        return value;
    }

    public static boolean isPng(String value) {
        return imageKey(value).endsWith(".png");
    }

    public static Set<String> scanPngFiles(Path root, int maxDepth, int limit) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (root == null || !Files.isDirectory(root) || limit <= 0) {
            return out;
        }
        // Depth is at least 1, and the limit counts matching PNG files. Any I/O or runtime failure
        // ends the walk quietly and returns whatever was collected.
        try (var stream = Files.walk(root, Math.max(1, maxDepth))) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> isPng(path.getFileName().toString()))
                    .limit(limit)
                    .forEach(path -> out.add(normalizeAssetPath(root.relativize(path).toString())));
        } catch (IOException | RuntimeException ignored) {
        }
        return out;
    }
}
