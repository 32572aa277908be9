/*
 * Keeps a store of PNG textures under one root folder and turns user-typed paths into lowercase
 * namespaced ids. It resolves those ids to files only after checking that the real path stays
 * under the real root. Listing walks the folder into a sorted id catalog, and paging filters that
 * catalog by query, GUI folder, namespace and first-level folder. Loading returns either the full
 * validated bytes or a downsampled thumbnail held in a small least-recently-used cache. The
 * synchronized methods share the class lock over the catalog cache, the thumbnail map and the
 * once-per-root legacy migration that ensureDirectories runs before any current-root listing.
 */
package net.lorvifen.gameeditor.asset;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenSafePaths;

/** Shared DRM PNG texture asset store rooted at assets/textures. */
public final class DrmTextureAssetStore {
    public static final String ROOT_FOLDER = "assets/textures";
    public static final String TEXTURE_PREFIX = "textures/";
    public static final int MAX_PATH_CHARS = 512;
    public static final int MAX_TEXTURE_BYTES = 8 * 1024 * 1024;
    public static final int MAX_TEXTURE_DIMENSION = 4096;
    /**
     * Width times height is checked against this in long arithmetic, separately from the per-side
     * limit.
     */
    public static final long MAX_TEXTURE_PIXELS = 16L * 1024L * 1024L;
    public static final int THUMBNAIL_DIMENSION = 96;
    public static final int MAX_THUMBNAIL_BYTES = 256 * 1024;
    public static final int PAGE_SIZE = 20;
    public static final int MAX_QUERY_CHARS = 96;
    private static final int MAX_DEPTH = 16;
    /**
     * Five seconds in nanoseconds, compared against differences of System.nanoTime values.
     */
    private static final long CATALOG_CACHE_NANOS = 5_000_000_000L;
    /**
     * Holds the root whose legacy migration last finished, so the copy walk runs once per root
     * rather than on every call.
     */
    private static volatile Path preparedRoot;
    /**
     * These three fields form the catalog cache and are read and written only inside methods
     * synchronized on the class.
     */
    private static Path cachedCatalogRoot;
    private static List<String> cachedCatalog = List.of();
    private static long cachedCatalogAt;
    /**
     * The third constructor argument true gives access order, so get moves an entry to the end and
     * the eldest entry is the least recently used. The map itself is not thread-safe and is
     * touched only inside synchronized methods.
     */
    private static final Map<String, CachedThumbnail> THUMBNAILS = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedThumbnail> eldest) {
            // Runs after each put, so the 129th entry evicts the least recently used one and keeps
            // the size at 128.
            return size() > 128;
        }
    };

    private DrmTextureAssetStore() {}
    /** @return the current project's DRM texture root. */
    public static Path root() {
        // Absolute, normalized form so that equals comparisons with preparedRoot and
        // cachedCatalogRoot match for the same folder.
        return LorvifenEditorPaths.textures().toAbsolutePath().normalize();
    }
    /** @return the texture root for an explicit game root. */
    public static Path root(Path gameRoot) {
        return LorvifenEditorPaths.textures(gameRoot).toAbsolutePath().normalize();
    }
    /**
     * Create the canonical assets/textures tree, then copy textures from the legacy
     * assets/lorvifen_rpg_maker/textures folder without overwriting existing files.
     */
    public static synchronized void ensureDirectories() {
        Path targetRoot = root();
        try {
            Files.createDirectories(targetRoot);
            // Directory creation runs on every call, but migration runs only when the root differs
            // from the last prepared one.
            if (!targetRoot.equals(preparedRoot)) {
                migrateLegacyTextures(
                        LorvifenEditorPaths.assets()
                                .resolve("lorvifen_rpg_maker")
                                .resolve("textures")
                                .toAbsolutePath()
                                .normalize(),
                        targetRoot);
                // Set only after migration returns, so a migration that throws leaves it unchanged
                // and the next call tries again.
                preparedRoot = targetRoot;
            }
        } catch (IOException exception) {
            // Failures are logged, not thrown, so callers continue, and listUnder returns an empty
            // list if the folder is still missing.
            LorvifenGameEditorMod.log("failed to prepare DRM texture folder '"
                    + ROOT_FOLDER + "': " + exception.getMessage());
        }
    }

    public static List<String> list() {
        // Creates the folder and migrates first so the walk sees the legacy textures copied in.
        ensureDirectories();
        return listUnder(root());
    }

    public static List<String> list(Path gameRoot) {
        // No folder creation and no cache: it walks the given root every call, and a missing
        // folder yields an empty list.
        return listUnder(root(gameRoot));
    }

    /** @return a bounded, case-insensitive page; the catalog walk is cached for a few seconds. */
    public static synchronized CatalogPage page(String query, int offset, int limit) {
        return page(query, false, "", "", offset, limit);
    }

    public static synchronized CatalogPage page(
            String query,
            boolean guiTexturesOnly,
            String namespaceFilter,
            String parentFolderFilter,
            int offset,
            int limit) {
        ensureDirectories();
        Path textureRoot = root();
        long now = System.nanoTime();
        // Rewalks when the root changed, when the clock difference is negative, or once five
        // seconds have passed. invalidateCatalog nulls the root, so the first test forces a
        // refresh whatever the time.
        if (!textureRoot.equals(cachedCatalogRoot)
                || now - cachedCatalogAt < 0L
                || now - cachedCatalogAt >= CATALOG_CACHE_NANOS) {
            cachedCatalogRoot = textureRoot;
            cachedCatalog = listUnder(textureRoot);
            cachedCatalogAt = now;
        }
        // Filtering runs over the cached immutable list, so repeated queries within five seconds
        // cost no disk access.
        return pageOf(cachedCatalog, query, guiTexturesOnly, namespaceFilter, parentFolderFilter, offset, limit);
    }
    public static CatalogPage page(Path gameRoot, String query, int offset, int limit) {
        // Uncached: each call walks the given root again.
        return pageOf(list(gameRoot), query, false, "", "", offset, limit);
    }

    public static CatalogPage page(
            Path gameRoot,
            String query,
            boolean guiTexturesOnly,
            String namespaceFilter,
            String parentFolderFilter,
            int offset,
            int limit) {
        return pageOf(list(gameRoot), query, guiTexturesOnly, namespaceFilter, parentFolderFilter, offset, limit);
    }
    public static synchronized void invalidateCatalog() {
        // Nulling the root forces the next page call to walk the folder regardless of
        // cachedCatalogAt.
        cachedCatalogRoot = null;
        cachedCatalog = List.of();
        cachedCatalogAt = 0L;
        // Thumbnails are dropped too, so the next loadThumbnail rereads each file.
        THUMBNAILS.clear();
    }

    /**
     * Decode, validate and downsample one PNG into a bounded thumbnail. Results are cached by id
     * and invalidated when the source file's size or modification time changes.
     */
    public static synchronized LoadedTexture loadThumbnail(String configured) throws IOException {
        String id = normalizeId(configured);
        if (id.isBlank()) throw new IOException("invalid DRM texture path");
        Path textureRoot = root();
        Path file = resolve(textureRoot, id);
        if (!Files.isRegularFile(file)) throw new IOException("DRM texture not found: " + id);
        // toRealPath resolves links. Path.startsWith compares whole name elements, so a sibling
        // such as "textures2" is not counted as inside "textures".
        Path realRoot = textureRoot.toRealPath();
        Path realFile = file.toRealPath();
        if (!realFile.startsWith(realRoot)) {
            throw new IOException("DRM texture path outside assets/textures");
        }
        long size = Files.size(realFile);
        // 24 bytes is the least that validatePng can read: an 8-byte signature, a 4-byte chunk
        // length, a 4-byte type and 8 bytes of width and height.
        if (size < 24L || size > MAX_TEXTURE_BYTES) {
            throw new IOException("DRM texture size is invalid: " + size);
        }
        long modified = Files.getLastModifiedTime(realFile).toMillis();
        // On this access-order map, get also marks the entry as most recently used.
        CachedThumbnail cached = THUMBNAILS.get(id);
        // A hit needs both the byte size and the millisecond modification time to match, so an
        // edited file of equal size but a new time is reloaded.
        if (cached != null && cached.sourceBytes == size && cached.modified == modified) return cached.texture;

        byte[] sourceBytes = Files.readAllBytes(realFile);
        Dimensions dimensions = validatePng(sourceBytes);
        // ImageIO.read returns null when no reader accepts the data, and the decoded size must
        // equal the IHDR header size.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(sourceBytes));
        if (source == null
                || source.getWidth() != dimensions.width()
                || source.getHeight() != dimensions.height()) {
            throw new IOException("DRM texture PNG body is invalid");
        }
        // For example, 400x200 gives min(1, 96/400) = 0.24, so the thumbnail is 96x48. For 50x30
        // the ratio 96/50 exceeds 1, so scale stays 1 and small images are not enlarged.
        double scale = Math.min(
                1.0D,
                THUMBNAIL_DIMENSION / (double) Math.max(source.getWidth(), source.getHeight()));
        // The floor of 1 matters for thin images: 4096x1 gives a height of round(0.023) = 0, which
        // becomes 1.
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // ARGB keeps the source transparency in the thumbnail.
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        try {
            graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            // Disposing in finally frees the graphics context even if drawImage throws.
            graphics.dispose();
        }
        ByteArrayOutputStream output =
                new ByteArrayOutputStream(Math.min(MAX_THUMBNAIL_BYTES, 32 * 1024));
        // ImageIO.write returns false when no writer exists for the format.
        if (!ImageIO.write(thumbnail, "png", output)) {
            throw new IOException("PNG thumbnail writer is unavailable");
        }
        byte[] png = output.toByteArray();
        if (png.length < 24 || png.length > MAX_THUMBNAIL_BYTES) {
            throw new IOException("DRM texture thumbnail size is invalid: " + png.length);
        }
        // The hash covers the thumbnail bytes, not the source. The five-argument constructor
        // leaves the animation metadata empty.
        LoadedTexture result = new LoadedTexture(id, png, sha256(png), width, height);
        // The entry is keyed by id and stamped with the source size and time that the next call
        // compares.
        THUMBNAILS.put(id, new CachedThumbnail(size, modified, result));
        return result;
    }

    /**
     * Not synchronized and never touches the thumbnail cache: every call rereads and revalidates
     * the whole file.
     */
    public static LoadedTexture load(String configured) throws IOException {
        String id = normalizeId(configured);
        if (id.isBlank()) throw new IOException("invalid DRM texture path");
        Path textureRoot = root();
        Path file = resolve(textureRoot, id);
        if (!Files.isRegularFile(file)) throw new IOException("DRM texture not found: " + id);
        Path realRoot = textureRoot.toRealPath();
        Path realFile = file.toRealPath();
        if (!realFile.startsWith(realRoot)) {
            throw new IOException("DRM texture path outside assets/textures");
        }
        long size = Files.size(realFile);
        if (size < 24L || size > MAX_TEXTURE_BYTES) {
            throw new IOException("DRM texture size is invalid: " + size);
        }
        // The size was bounded above, so at most 8 MiB is read here.
        byte[] png = Files.readAllBytes(realFile);
        Dimensions dimensions = validatePng(png);
        // The real root and real file are passed along with the header dimensions so the metadata
        // can be checked against the image size.
        String animationMetadata = DrmTextureAnimationMetadata.readValidated(
                realRoot, realFile, dimensions.width(), dimensions.height());
        // Unlike thumbnails, the hash here covers the original file bytes.
        return new LoadedTexture(id, png, sha256(png), dimensions.width(), dimensions.height(), animationMetadata);
    }

    /**
     * Size check for a texture without reading its bytes into memory, unlike {@link #load(String)}.
     */
    public static long fileSize(String configured) throws IOException {
        // Runs the same id, containment and size checks as load but never reads or validates the
        // PNG content.
        String id = normalizeId(configured);
        if (id.isBlank()) throw new IOException("invalid DRM texture path");
        Path textureRoot = root();
        Path file = resolve(textureRoot, id);
        if (!Files.isRegularFile(file)) throw new IOException("DRM texture not found: " + id);
        Path realRoot = textureRoot.toRealPath();
        Path realFile = file.toRealPath();
        if (!realFile.startsWith(realRoot)) {
            throw new IOException("DRM texture path outside assets/textures");
        }
        long size = Files.size(realFile);
        if (size < 24L || size > MAX_TEXTURE_BYTES) {
            throw new IOException("DRM texture size is invalid: " + size);
        }
        return size;
    }
    /** Resolve lorvifen_rpg_maker:textures/name.png below the canonical texture root. */
    public static Path resolve(Path textureRoot, String configured) throws IOException {
        // Normalizing again lets callers pass any accepted form, such as "gui/a.png" or an
        // assets/... path.
        String id = normalizeId(configured);
        if (id.isBlank()) throw new IOException("invalid DRM texture path");
        // After normalizeId the id always starts with "lorvifen_rpg_maker:textures/" (25 chars), so
        // this leaves the path below the root. For example, "lorvifen_rpg_maker:textures/gui/a.png"
        // becomes "gui/a.png".
        String texturePath = id.substring("lorvifen_rpg_maker:".length() + TEXTURE_PREFIX.length());
        // The relative path is resolved by the shared helper against the absolute, normalized
        // root.
        return LorvifenSafePaths.resolveUnder(
                textureRoot.toAbsolutePath().normalize(),
                texturePath,
                ROOT_FOLDER);
    }

    /**
     * Examples: "assets/textures/Gui/A.PNG" and "gui/a.png" both become
     * "lorvifen_rpg_maker:textures/gui/a.png". Any failure returns "", which every caller treats as
     * an invalid id.
     */
    public static String normalizeId(String configured) {
        // A null input becomes "" and so ends as an invalid id. Windows separators are unified
        // first.
        String clean = configured == null ? "" : configured.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        while (clean.contains("//")) clean = clean.replace("//", "/");
        // The 512-character limit applies to the cleaned input, before any prefix is added.
        if (clean.isBlank() || clean.length() > MAX_PATH_CHARS) return "";
        String lower = clean.toLowerCase(Locale.ROOT);
        // Accept ROOT_FOLDER and the legacy assets/lorvifen_rpg_maker/textures location, but reject
        // any other assets/* path.
        String legacyPrefix = "assets/lorvifen_rpg_maker/" + TEXTURE_PREFIX;
        // Prefixes are matched on the lowercase copy, while the substring is cut from clean, which
        // is lowercased further down.
        if (lower.startsWith(legacyPrefix)) {
            clean = TEXTURE_PREFIX
                    + clean.substring(legacyPrefix.length());
        } else if (lower.startsWith(ROOT_FOLDER + "/")) {
            clean = TEXTURE_PREFIX + clean.substring(ROOT_FOLDER.length() + 1);
        } else if (lower.startsWith("assets/")) {
            return "";
        } else if (clean.indexOf(':') >= 0) {
            String[] split = clean.split(":", 2);
            if (split.length != 2 || !"lorvifen_rpg_maker".equalsIgnoreCase(split[0])) return "";
            clean = split[1];
        }
        while (clean.startsWith("/")) clean = clean.substring(1);
        // A bare path such as "gui/a.png" gets the textures/ prefix.
        if (!clean.toLowerCase(Locale.ROOT).startsWith(TEXTURE_PREFIX)) {
            clean = TEXTURE_PREFIX + clean;
        }
        // Rejects ".." anywhere in the name, so even "a..b.png" is refused.
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".png") || clean.contains("..")) return "";
        clean = clean.toLowerCase(Locale.ROOT);
        // Only lowercase letters, digits, '/', '.', '_' and '-' pass, so a name with a space
        // returns "".
        if (!clean.matches("[a-z0-9/._-]+")) return "";
        return "lorvifen_rpg_maker:" + clean;
    }
    /** @return whether this entry is syntactically safe independently from root inspection. */
    public static boolean isTextureId(String configured) {
        // A string-only check: it never looks at the filesystem, so a valid id may still name a
        // missing file.
        return !normalizeId(configured).isBlank();
    }

    private static List<String> listUnder(Path textureRoot) {
        if (!Files.isDirectory(textureRoot)) return List.of();
        List<String> values = new ArrayList<>();
        try {
            // The real root is resolved once and used by inside for every walked file.
            Path realRoot = textureRoot.toRealPath();
            // Safety bounded: depth <= 16 and PNG extension filter; do not follow symlinks.
            try (Stream<Path> stream = Files.walk(textureRoot, MAX_DEPTH)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName() != null && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                        .filter(path -> inside(realRoot, path))
                        .map(path -> textureRoot.relativize(path).toString().replace('\\', '/'))
                        .map(path -> normalizeId(TEXTURE_PREFIX + path))
                        .filter(value -> !value.isBlank())
                        .forEach(values::add);
            }
        } catch (IOException | RuntimeException exception) {
            // Keep the entries found before the failure so the catalog is not emptied.
            LorvifenGameEditorMod.log("failed to list DRM texture folder '"
                    + ROOT_FOLDER + "': " + exception.getMessage());
        }
        // Sorting happens after the catch, so a partial result from a failed walk is still sorted
        // and returned as an immutable copy.
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(values);
    }

    private static CatalogPage pageOf(
            List<String> source,
            String query,
            boolean guiTexturesOnly,
            String namespaceFilter,
            String parentFolderFilter,
            int offset,
            int limit) {
        // Queries are trimmed, lowercased and cut to 96 characters, and the page echoes this
        // cleaned form.
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (cleanQuery.length() > MAX_QUERY_CHARS) cleanQuery = cleanQuery.substring(0, MAX_QUERY_CHARS);
        int safeOffset = Math.max(0, offset);
        // The limit is clamped to 1 through 20: 0 becomes 1 and 50 becomes 20. A negative offset
        // becomes 0.
        int safeLimit = Math.max(1, Math.min(PAGE_SIZE, limit));
        // An empty decoded set means no filter on that field.
        Set<String> selectedNamespaces = DrmAssetFilterCodec.decode(namespaceFilter);
        Set<String> selectedParentFolders = DrmAssetFilterCodec.decode(parentFolderFilter);
        // Namespaces are collected before the namespace filter, so the list shows every namespace
        // matching the query. Parent folders are collected after it, so they reflect the selected
        // namespaces. Both keep the order of first appearance.
        Set<String> namespaces = new LinkedHashSet<>();
        Set<String> parentFolders = new LinkedHashSet<>();
        List<String> filtered = new ArrayList<>();
        if (source != null) {
            for (String entry : source) {
                if (!matches(entry, cleanQuery, guiTexturesOnly)) continue;
                String entryNamespace = namespaceOf(entry);
                if (!entryNamespace.isBlank()) namespaces.add(entryNamespace);
                if (!selectedNamespaces.isEmpty() && !selectedNamespaces.contains(entryNamespace)) continue;
                String entryParentFolder = parentFolderOf(entry);
                if (!entryParentFolder.isBlank()) parentFolders.add(entryParentFolder);
                if (!selectedParentFolders.isEmpty()
                        && !selectedParentFolders.contains(entryParentFolder)) continue;
                filtered.add(entry);
            }
        }
        int total = filtered.size();
        // Clamping keeps subList in range. With 45 matches, offset 40 and limit 20, the page holds
        // indexes 40 to 44 and total stays 45. An offset past the end yields no entries.
        int start = Math.min(total, safeOffset);
        int end = Math.min(total, start + safeLimit);
        return new CatalogPage(
                cleanQuery, safeOffset, safeLimit, total, List.copyOf(filtered.subList(start, end)),
                List.copyOf(namespaces), List.copyOf(parentFolders));
    }

    private static boolean matches(String entry, String query, boolean guiTexturesOnly) {
        if (entry == null || entry.isBlank()) return false;
        String normalized = entry.replace('\\', '/').toLowerCase(Locale.ROOT);
        // The substring test covers the whole id, namespace included, so a query that matches the
        // namespace text matches every entry.
        if (!query.isBlank() && !normalized.contains(query)) return false;
        if (!guiTexturesOnly) return true;
        int separator = normalized.indexOf(':');
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        // GUI mode keeps only paths directly or deeply under textures/gui/.
        return path.startsWith(TEXTURE_PREFIX + "gui/") && path.endsWith(".png");
    }

    private static String namespaceOf(String entry) {
        String normalized = entry == null ? "" : entry.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        // A colon at index 0, or no colon at all, falls back to the default namespace.
        return separator > 0 ? normalized.substring(0, separator) : "lorvifen_rpg_maker";
    }

    private static String parentFolderOf(String entry) {
        String normalized = entry == null ? "" : entry.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        // Entries outside textures/ have no parent folder, and are excluded whenever a
        // parent-folder filter is set.
        if (!path.startsWith(TEXTURE_PREFIX)) return "";
        String remainder = path.substring(TEXTURE_PREFIX.length());
        int slash = remainder.indexOf('/');
        // "lorvifen_rpg_maker:textures/gui/a.png" gives "gui". A file directly under textures/ gives
        // "", so it never matches a selected parent folder.
        return slash > 0 ? remainder.substring(0, slash) : "";
    }

    /**
     * Reads only the 8-byte signature and the first chunk header, which is the length at bytes 8
     * to 11, the type at 12 to 15, then width and height at 16 and 20. The rest of the body is
     * left to the decoder.
     */
    private static Dimensions validatePng(byte[] png) throws IOException {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (png == null || png.length < 24) throw new IOException("DRM texture is not a PNG");
        for (int index = 0; index < signature.length; index++) {
            if (png[index] != signature[index]) throw new IOException("DRM texture is not a PNG");
        }
        if (png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            throw new IOException("DRM texture has no PNG IHDR");
        }
        int width = readInt(png, 16);
        int height = readInt(png, 20);
        // A width or height with the top bit set reads as negative, so the test against 1 rejects
        // it.
        if (width < 1 || height < 1 || width > MAX_TEXTURE_DIMENSION || height > MAX_TEXTURE_DIMENSION
                || (long) width * height > MAX_TEXTURE_PIXELS) {
            throw new IOException("DRM texture dimensions are invalid: " + width + "x" + height);
        }
        return new Dimensions(width, height);
    }

    private static int readInt(byte[] bytes, int offset) {
        // Big-endian assembly, with & 0xFF stopping each byte from sign-extending into the higher
        // bits.
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder result = new StringBuilder(64);
            // Two lowercase hex digits per byte give 64 characters for the 32-byte digest.
            for (byte value : digest.digest(bytes)) result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // The fallback returns a short hex of the array hash code instead of a digest.
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    private static boolean inside(Path root, Path file) {
        try {
            // A file whose real path cannot be resolved, such as a broken link, counts as outside
            // and is skipped.
            return file.toRealPath().startsWith(root);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void migrateLegacyTextures(Path legacyRoot, Path targetRoot) throws IOException {
        // Returns quietly when the roots are the same or the legacy folder does not exist.
        if (legacyRoot == null || targetRoot == null || legacyRoot.equals(targetRoot)
                || !Files.isDirectory(legacyRoot)) return;
        try (Stream<Path> stream = Files.walk(legacyRoot, MAX_DEPTH)) {
            // toList collects the whole walk before any copy starts.
            for (Path source : stream.filter(Files::isRegularFile).toList()) {
                if (source.getFileName() == null
                        || !source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")) {
                    continue;
                }
                String relative = legacyRoot.relativize(source).toString().replace('\\', '/');
                // Legacy names go through the same normalization, so names that could not form a
                // valid id are not copied.
                String id = normalizeId(TEXTURE_PREFIX + relative);
                if (id.isBlank()) continue;
                Path target = resolve(targetRoot, id);
                // An existing target is never overwritten. Any copy that throws aborts the rest of
                // the loop, and ensureDirectories then logs it and retries on a later call.
                if (Files.isRegularFile(target)) continue;
                Files.createDirectories(target.getParent());
                // COPY_ATTRIBUTES carries over attributes such as the modification time.
                Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * Holds one loaded texture: an id, PNG bytes, a hex hash, dimensions and animation metadata.
     */
    public record LoadedTexture(
            String id, byte[] png, String sha256, int width, int height, String animationMetadata) {
        public LoadedTexture(String id, byte[] png, String sha256, int width, int height) {
            this(id, png, sha256, width, height, "");
        }

        /**
         * The incoming array is cloned, and null becomes empty. Metadata longer than 16384
         * characters, or null, becomes "".
         */
        public LoadedTexture {
            png = png == null ? new byte[0] : png.clone();
            animationMetadata = animationMetadata == null
                    || animationMetadata.length() > 16384
                    ? "" : animationMetadata;
        }

        /**
         * Returns a copy, so a caller cannot change the bytes of a thumbnail that the cache shares
         * across calls.
         */
        public byte[] png() { return png.clone(); }

        /** Returns the backing array without copying. */
        byte[] pngForTransfer() { return png; }
    }
    /**
     * One page of catalog results, plus the namespaces and parent folders found for filter
     * choices.
     */
    public record CatalogPage(
            String query,
            int offset,
            int limit,
            int total,
            List<String> entries,
            List<String> namespaces,
            List<String> parentFolders) {
        /**
         * For callers without filter lists: both lists default to empty.
         */
        public CatalogPage(String query, int offset, int limit, int total, List<String> entries) {
            this(query, offset, limit, total, entries, List.of(), List.of());
        }

        /**
         * Lists are copied into immutable form, and a null list or query becomes empty.
         */
        public CatalogPage {
            query = query == null ? "" : query;
            entries = entries == null ? List.of() : List.copyOf(entries);
            namespaces = namespaces == null ? List.of() : List.copyOf(namespaces);
            parentFolders = parentFolders == null ? List.of() : List.copyOf(parentFolders);
        }
    }

    private record Dimensions(int width, int height) {}

    /**
     * Holds the source file's size and modification time, which loadThumbnail compares before
     * reusing the texture.
     */
    private record CachedThumbnail(long sourceBytes, long modified, LoadedTexture texture) {}
}
