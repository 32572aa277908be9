/*
 * Turns image paths into GUI textures and draws them with fitting, cropping, tiling, alpha and
 * blur. texture() looks first for a game resource, then an entry in DrmTextureAssetCache, then a
 * cached result. If none is found, it queues a file decode on two daemon threads and returns null
 * until the decode finishes. A finished decode is handed to the client thread through
 * Minecraft.execute, which registers a DynamicTexture under a fresh identifier. Failures are
 * remembered with retry-after times so bad paths are not retried every frame. A generation
 * counter, raised by clear(), makes decodes still in flight discard their results. The loader
 * keeps at most 64 of its own textures, releasing the least recently used.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.lorvifen.gameeditor.layout.ComponentTileRatio;
import net.lorvifen.gameeditor.layout.LayoutAssetService;
import net.lorvifen.gameeditor.layout.LayoutImageFit;
import net.lorvifen.gameeditor.layout.SpriteRenderPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Decodes image assets off the client thread and registers the resulting textures
 * on the client thread.
 */
final class GuiImageAssetLoader {
    /**
     * Backoff after a path is not found or the decode queue is full, so texture() does not retry
     * on every frame.
     */
    private static final long MISSING_RETRY_MILLIS = 2_000L;
    /**
     * Longer backoff, five minutes, for files that exist but fail size, dimension or decode
     * checks.
     */
    private static final long INVALID_RETRY_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Serves two limits: the most self-registered textures kept before the eldest are released,
     * and the capacity of the decode queue.
     */
    private static final int MAX_OWNED_TEXTURES = 64;

    /**
     * Two fixed threads and a bounded queue. When both threads are busy and 64 tasks are waiting,
     * AbortPolicy rejects further work. submitDecode turns that rejection into false.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_OWNED_TEXTURES),
            runnable -> {
                Thread thread = new Thread(runnable, "drm-gui-image-decoder");
                // Daemon threads do not keep the JVM running at shutdown.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private final String cachePrefix;
    /**
     * Image key to texture identifier. A map passed to the constructor is used directly, so the
     * caller sees every entry the loader adds or removes.
     */
    private final Map<String, Identifier> textures;
    /**
     * Image key to {width, height}. Entries can come from a resource PNG header, from
     * DrmTextureAssetCache or from a decoded image.
     */
    private final Map<String, int[]> sizes;
    /**
     * Keys with a decode queued or running. Used to avoid scheduling the same file twice.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Key to a System.currentTimeMillis() deadline. texture() returns null for the key until that
     * time has passed.
     */
    private final Map<String, Long> missingUntil = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently put or read entry.
     * pruneOwnedTextures evicts from there. Only textures this loader registered itself are held
     * here.
     */
    private final Map<String, Identifier> ownedTextures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Raised by clear(). Each decode captures it when scheduled and drops its result if the value
     * has changed by the time the decode finishes.
     */
    private long generation;

    GuiImageAssetLoader(String cachePrefix, Map<String, Identifier> textures, Map<String, int[]> sizes) {
        this.cachePrefix = sanitizeCachePart(cachePrefix);
        this.textures = textures == null ? new HashMap<>() : textures;
        this.sizes = sizes == null ? new HashMap<>() : sizes;
    }

    GuiImageAssetLoader(String cachePrefix) {
        this(cachePrefix, new HashMap<>(), new HashMap<>());
    }

    /**
     * Returns null while an image is still loading, missing or in backoff. Callers are expected to
     * call again on later frames until a texture comes back.
     */
    synchronized Identifier texture(String imagePath) {
        String key = LayoutAssetService.imageKey(imagePath);
        if (key.isBlank()) {
            return null;
        }

        Identifier resource = resourceLocationForImage(imagePath);
        Identifier cached = textures.get(key);
        // Fast path: the resource identifier was already cached with a size, so no resource lookup
        // is needed.
        if (resource != null && resource.equals(cached) && sizes.containsKey(key)) {
            return cached;
        }
        if (resource != null && ClientImageCompat.hasResource(resource)) {
            textures.put(key, resource);
            int[] resourceSize = ClientImageCompat.pngDimensions(resource);
            // If the PNG header cannot be read, the size falls back to 256×256, the same default
            // drawFitted uses.
            sizes.put(key, resourceSize == null ? new int[]{256, 256} : resourceSize);
            missingUntil.remove(key);
            return resource;
        }

        Identifier drmTexture = DrmTextureAssetCache.texture(imagePath);
        if (drmTexture != null) {
            textures.put(key, drmTexture);
            int[] drmSize = DrmTextureAssetCache.size(imagePath);
            if (drmSize != null) {
                sizes.put(key, drmSize);
            }
            return drmTexture;
        }

        // Reached when neither a resource nor DrmTextureAssetCache gives a texture. A dynamic
        // texture from an earlier decode is returned from here.
        cached = textures.get(key);
        if (cached != null) {
            return cached;
        }
        if (loading.contains(key) || missingUntil.getOrDefault(key, 0L) > System.currentTimeMillis()) {
            return null;
        }
        // A path that maps to a resource identifier but has no matching resource is only backed
        // off, never decoded from disk. For example "ns:gui/a.png" with no such resource returns
        // null for 2 s at a time.
        if (resource != null) {
            missingUntil.put(key, System.currentTimeMillis() + MISSING_RETRY_MILLIS);
            return null;
        }

        Path file = resolveImagePath(imagePath);
        if (file == null || !Files.isRegularFile(file)) {
            missingUntil.put(key, System.currentTimeMillis() + MISSING_RETRY_MILLIS);
            return null;
        }
        // The decode runs in the background, so this call still returns null. A later call finds
        // the texture in the textures map.
        scheduleFile(key, file);
        return null;
    }

    synchronized int[] size(String imagePath) {
        int[] value = sizes.get(LayoutAssetService.imageKey(imagePath));
        if (value != null && value.length >= 2) {
            // Returns a copy so callers cannot change the stored size.
            return new int[]{value[0], value[1]};
        }
        int[] drmSize = DrmTextureAssetCache.size(imagePath);
        return drmSize == null ? null : drmSize;
    }

    synchronized void invalidate(String imagePath) {
        String key = LayoutAssetService.imageKey(imagePath);
        if (key.isBlank()) {
            return;
        }
        Identifier cached = textures.get(key);
        // Entries that point at a texture the loader registered itself are kept, so the mapping to
        // a still-registered texture is not lost. Only the backoff is cleared for them.
        if (cached == null || !ownedTextures.containsValue(cached)) {
            textures.remove(key);
            sizes.remove(key);
        }
        missingUntil.remove(key);
    }

    /**
     * Drops every cached key except those with a self-registered texture and clears all backoffs.
     * Resource and DrmTextureAssetCache lookups then run again on the next texture() call.
     */
    synchronized void retryMissing() {
        Set<String> retained = new HashSet<>(ownedTextures.keySet());
        textures.keySet().retainAll(retained);
        sizes.keySet().retainAll(retained);
        missingUntil.clear();
    }

    synchronized void clear() {
        // Raised first, so any decode that finishes after this call sees a different generation
        // and closes its image instead of registering it.
        generation++;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // Iterates a copy of the values. Release failures are swallowed so one bad texture
            // cannot stop the rest from being released or the maps from being cleared.
            for (Identifier location : Set.copyOf(ownedTextures.values())) {
                try {
                    minecraft.getTextureManager().release(location);
                } catch (RuntimeException ignored) {
                }
            }
        }
        ownedTextures.clear();
        textures.clear();
        sizes.clear();
        loading.clear();
        missingUntil.clear();
    }

    private synchronized void scheduleFile(String key, Path file) {
        // Set.add returns false when the key is already loading, so a second call for the same key
        // does nothing.
        if (!loading.add(key)) {
            return;
        }
        long scheduledGeneration = generation;
        if (!submitDecode(() -> {
            try {
                long bytes = Files.size(file);
                // Rejects files under 24 bytes or over 8 MiB (8,388,608 bytes) before reading
                // them.
                if (bytes < 24L || bytes > 8L * 1024L * 1024L) {
                    throw new IOException("invalid GUI image byte size: " + bytes);
                }
            } catch (IOException exception) {
                finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
                return;
            }
            try (InputStream input = Files.newInputStream(file)) {
                NativeImage image = ClientImageCompat.read(input);
                int width = ClientImageCompat.width(image);
                int height = ClientImageCompat.height(image);
                // Images must be 1–4096 pixels on each side and at most 16,777,216 pixels. The
                // image is closed on rejection, since it will not be handed on.
                if (width < 1 || height < 1 || width > 4096 || height > 4096
                        || (long) width * (long) height > 16_777_216L) {
                    image.close();
                    finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
                    return;
                }
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null) {
                    image.close();
                    finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
                    return;
                }
                // Texture registration runs on the client thread. The decoded image is passed over
                // and is closed or owned there.
                minecraft.execute(() -> registerDynamic(key, image, scheduledGeneration));
            } catch (IOException | LinkageError | RuntimeException ignored) {
                finishFailure(key, scheduledGeneration, INVALID_RETRY_MILLIS);
            }
        })) {
            // The queue rejected the task. This uses the short backoff, since a full queue is
            // temporary. The captured generation equals the current one here, so loading is
            // cleared.
            finishFailure(key, scheduledGeneration, MISSING_RETRY_MILLIS);
        }
    }

    private synchronized void registerDynamic(String key, NativeImage image, long scheduledGeneration) {
        // Stale result from before a clear(): the image is closed and nothing is registered.
        // clear() already emptied loading, so it is not touched.
        if (scheduledGeneration != generation) {
            image.close();
            return;
        }

        Identifier location = null;
        try {
            sizes.put(key, new int[]{ClientImageCompat.width(image), ClientImageCompat.height(image)});
            // A random UUID path gives each registration its own identifier, so a reload never
            // reuses the identifier of the texture it replaces.
            location = Identifier.fromNamespaceAndPath(
                    "lorvifen_rpg_maker",
                    "dynamic/gui/" + UUID.randomUUID());
            Minecraft.getInstance().getTextureManager().register(
                    location,
                    new DynamicTexture(() -> "DRM GUI image", image));
            // If this key already had a self-registered texture, the older one is released after
            // the new one is registered, so the key is never left without a texture.
            Identifier previous = ownedTextures.put(key, location);
            if (previous != null && !previous.equals(location)) {
                Minecraft.getInstance().getTextureManager().release(previous);
            }
            textures.put(key, location);
            missingUntil.remove(key);
            // Runs after the new texture is recorded, so the entry just added is the most recent
            // and is not the one evicted.
            pruneOwnedTextures();
        } catch (LinkageError | RuntimeException exception) {
            image.close();
            missingUntil.put(key, System.currentTimeMillis() + INVALID_RETRY_MILLIS);
        } finally {
            // Runs on success and on failure, so the key can be scheduled again once any backoff
            // has passed.
            loading.remove(key);
        }
    }

    /**
     * Also called from decoder threads. The synchronized monitor keeps its map updates from
     * interleaving with texture() on the client thread.
     */
    private synchronized void finishFailure(String key, long scheduledGeneration, long retryMillis) {
        if (scheduledGeneration != generation) {
            return;
        }
        loading.remove(key);
        // The backoff is never shorter than 2 s, whatever retry time is passed in.
        missingUntil.put(key, System.currentTimeMillis() + Math.max(MISSING_RETRY_MILLIS, retryMillis));
    }

    private void pruneOwnedTextures() {
        while (ownedTextures.size() > MAX_OWNED_TEXTURES) {
            // The first key in the access-ordered map is the least recently used. For example, at
            // 65 owned textures one is evicted: its texture is released and its cached identifier
            // and size are removed.
            String eldestKey = ownedTextures.keySet().iterator().next();
            Identifier eldest = ownedTextures.remove(eldestKey);
            textures.remove(eldestKey);
            sizes.remove(eldestKey);
            if (eldest != null) {
                Minecraft.getInstance().getTextureManager().release(eldest);
            }
        }
    }

    private static boolean submitDecode(Runnable task) {
        try {
            DECODER.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private Path resolveImagePath(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        // Lookup order: the path as an absolute path, then as a namespaced asset under the game's
        // or editor's assets folder, then relative to the game directory, then relative to the
        // editor root. The first regular file found wins.
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null && Files.isRegularFile(direct)) {
            return direct;
        }
        Path gameRoot = gameDirectory();
        Identifier resource = resourceLocationForImage(clean);
        if (resource != null) {
            Path found = resolveNamespacedTexturePath(gameRoot, resource.getNamespace(), resource.getPath());
            if (found != null) {
                return found;
            }
        }
        Path candidate = LorvifenSafePaths.resolve(gameRoot, clean);
        if (candidate != null && Files.isRegularFile(candidate)) {
            return candidate;
        }
        // Last fallback. If the path resolves to nothing here, the method returns null and
        // texture() applies the missing-file backoff.
        candidate = LorvifenSafePaths.resolve(LorvifenEditorPaths.editorRoot(gameRoot), clean);
        return candidate != null && Files.isRegularFile(candidate) ? candidate : null;
    }

    private Path resolveNamespacedTexturePath(Path gameRoot, String namespace, String texturePath) {
        // The game directory's assets folder is searched before the editor root's.
        Path found = resolveNamespacedTextureUnder(gameRoot.resolve("assets"), namespace, texturePath);
        if (found != null) {
            return found;
        }
        found = resolveNamespacedTextureUnder(LorvifenEditorPaths.editorRoot(gameRoot).resolve("assets"), namespace, texturePath);
        if (found != null) {
            return found;
        }
        return null;
    }

    /**
     * A runtime exception while resolving, for example from an unusable namespace string, counts
     * as not found.
     */
    private Path resolveNamespacedTextureUnder(Path assetsRoot, String namespace, String texturePath) {
        try {
            Path candidate = LorvifenSafePaths.resolve(assetsRoot.resolve(namespace), texturePath);
            return candidate != null && Files.isRegularFile(candidate) ? candidate : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * "ns:gui/a.png" and "assets/ns/gui/a.png" both give ns:textures/gui/a.png. "textures/x.png"
     * gets the lorvifen_rpg_maker namespace. Any other form, or an invalid identifier, gives null.
     */
    static Identifier resourceLocationForImage(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        try {
            if (clean.contains(":")) {
                // The limit of 2 keeps any later colons in the path part. A blank side, as in
                // ":gui/a.png", falls through to the checks below.
                String[] split = clean.split(":", 2);
                if (!split[0].isBlank() && !split[1].isBlank()) {
                    return Identifier.fromNamespaceAndPath(split[0], normalizeTexturePath(split[1]));
                }
            }
            if (clean.startsWith("assets/")) {
                // "assets/ns/gui/a.png" splits into "assets", "ns" and "gui/a.png". The path part
                // keeps its own slashes.
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank()) {
                    return Identifier.fromNamespaceAndPath(split[1], normalizeTexturePath(split[2]));
                }
            }
            if (!clean.startsWith("textures/")) {
                return null;
            }
            return Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", clean);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String normalizeTexturePath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        // For example "/gui/a.png" becomes "textures/gui/a.png", while "textures/gui/a.png" stays
        // as it is.
        return clean.startsWith("textures/") ? clean : "textures/" + clean;
    }

    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private static String sanitizeCachePart(String value) {
        // Lowercases and replaces every other character with an underscore, so "My Icons!" becomes
        // "my_icons_". Null or a blank result gives "image".
        String clean = value == null ? "image" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return clean.isBlank() ? "image" : clean;
    }

    static void drawFitted(GuiGraphicsExtractor graphics, Identifier texture,
            int x, int y, int width, int height, int[] imageSize,
            boolean cropEnabled, int cropX, int cropY, int cropWidth, int cropHeight,
            String fitMode) {
        drawFitted(graphics, texture, x, y, width, height, imageSize, cropEnabled,
                cropX, cropY, cropWidth, cropHeight, fitMode, 1.0);
    }

    static void drawFitted(GuiGraphicsExtractor graphics, Identifier texture,
            int x, int y, int width, int height, int[] imageSize,
            boolean cropEnabled, int cropX, int cropY, int cropWidth, int cropHeight,
            String fitMode, double coordinateScale) {
        if (graphics == null || texture == null || width <= 0 || height <= 0) {
            return;
        }
        // A missing or short size array falls back to 256, and every size is at least 1 to avoid
        // dividing by zero below.
        int sourceW = Math.max(1, imageSize != null && imageSize.length >= 2 ? imageSize[0] : 256);
        int sourceH = Math.max(1, imageSize != null && imageSize.length >= 2 ? imageSize[1] : 256);
        int sx = 0, sy = 0, sw = sourceW, sh = sourceH;
        // Keeps the crop inside the image. For a 100-pixel-wide image with cropX 90 and cropWidth
        // 50, the result is sx 90 and sw 10. A crop with zero width or height is ignored and the
        // whole image is used.
        if (cropEnabled && cropWidth > 0 && cropHeight > 0) {
            sx = clamp(cropX, 0, Math.max(0, sourceW - 1));
            sy = clamp(cropY, 0, Math.max(0, sourceH - 1));
            sw = clamp(cropWidth, 1, Math.max(1, sourceW - sx));
            sh = clamp(cropHeight, 1, Math.max(1, sourceH - sy));
        }
        // Tile mode repeats the cropped region over the box instead of scaling it.
        if (LayoutImageFit.from(fitMode) == LayoutImageFit.TILE) {
            drawTiled(graphics, texture, x, y, width, height, sx, sy, sw, sh, sourceW, sourceH, coordinateScale);
            return;
        }
        int dx = x;
        int dy = y;
        int dw = Math.max(1, width);
        int dh = Math.max(1, height);
        // Contain keeps the aspect ratio and centres the image. Box 100×50 with a 200×200 source
        // gives scale 0.25, a 50×50 image and dx + 25. Other non-tile modes stretch the region
        // over the whole box.
        if ("contain".equals(LayoutImageFit.normalize(fitMode))) {
            double scale = Math.min((double) dw / (double) sw, (double) dh / (double) sh);
            int fittedW = Math.max(1, (int) Math.round((double) sw * scale));
            int fittedH = Math.max(1, (int) Math.round((double) sh * scale));
            dx += Math.max(0, (dw - fittedW) / 2);
            dy += Math.max(0, (dh - fittedH) / 2);
            dw = Math.min(dw, fittedW);
            dh = Math.min(dh, fittedH);
        }
        // Draws the sw×sh source region at (sx, sy) into the dw×dh area. sourceW and sourceH give
        // the full texture size used to compute UVs.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, dx, dy, sx, sy, dw, dh, sw, sh, sourceW, sourceH);
    }

    /**
     * Per-thread tile policy read by drawTiled. It is set only for the duration of a
     * withTilePolicy call.
     */
    private static final ThreadLocal<SpriteRenderPolicy> TILE_POLICY = new ThreadLocal<>();

    static SpriteRenderPolicy currentTilePolicy() {
        return TILE_POLICY.get();
    }

    /**
     * Ratios from the JSON source override those of base. With no base, ComponentTileRatio
     * defaults are used as the fallback.
     */
    static SpriteRenderPolicy componentTilePolicy(SpriteRenderPolicy base, JsonObject source) {
        ComponentTileRatio fallback = base == null
                ? ComponentTileRatio.defaults()
                : new ComponentTileRatio(base.tileWidthRatio(), base.tileHeightRatio());
        return ComponentTileRatio.from(source, fallback).apply(base);
    }

    static void withTilePolicy(SpriteRenderPolicy policy, Runnable draw) {
        SpriteRenderPolicy previous = TILE_POLICY.get();
        TILE_POLICY.set(policy);
        try {
            draw.run();
        } finally {
            // Restores the outer policy so nested calls unwind correctly. With no outer policy the
            // value is removed, so nothing stays on the thread.
            if (previous == null) {
                TILE_POLICY.remove();
            } else {
                TILE_POLICY.set(previous);
            }
        }
    }

    static void drawTiled(GuiGraphicsExtractor graphics, Identifier texture,
            int x, int y, int width, int height,
            int sx, int sy, int sw, int sh,
            int sourceWidth, int sourceHeight,
            double coordinateScale) {
        if (graphics == null || texture == null || width <= 0 || height <= 0 || sw <= 0 || sh <= 0) {
            return;
        }
        // A non-finite scale becomes 1.0 and scales are floored at 0.001. The active policy's
        // ratios then multiply the scale on each axis.
        double tileScale = Double.isFinite(coordinateScale) ? Math.max(0.001, coordinateScale) : 1.0;
        SpriteRenderPolicy policy = TILE_POLICY.get();
        double scaleX = tileScale * (policy == null ? 1.0 : policy.tileWidthRatio());
        double scaleY = tileScale * (policy == null ? 1.0 : policy.tileHeightRatio());
        GuiTiledTextureRenderer.draw(graphics, texture, x, y, width, height, sx, sy, sw, sh,
                sourceWidth, sourceHeight, scaleX, scaleY);
    }

    static void drawFittedWithEffects(GuiGraphicsExtractor graphics, Identifier texture,
            int x, int y, int width, int height, int[] imageSize,
            boolean cropEnabled, int cropX, int cropY, int cropWidth, int cropHeight,
            String fitMode, int alpha, int blur) {
        drawFittedWithEffects(graphics, texture, x, y, width, height, imageSize, cropEnabled,
                cropX, cropY, cropWidth, cropHeight, fitMode, alpha, blur, 1.0);
    }

    static void drawFittedWithEffects(GuiGraphicsExtractor graphics, Identifier texture,
            int x, int y, int width, int height, int[] imageSize,
            boolean cropEnabled, int cropX, int cropY, int cropWidth, int cropHeight,
            String fitMode, int alpha, int blur, double coordinateScale) {
        // Alpha is a percentage from 0 to 100. At 0 nothing is drawn.
        int safeAlpha = clamp(alpha, 0, 100);
        if (graphics == null || texture == null || width <= 0 || height <= 0 || safeAlpha <= 0) {
            return;
        }
        // Maps blur 1–100 to a radius of 1–4: blur 10 gives 1 + round(0.29) = 1, blur 50 gives 2,
        // and blur 100 gives 1 + round(2.94) = 4.
        int radius = blur <= 0 ? 0 : clamp(1 + Math.round(clamp(blur, 0, 100) / 34f), 1, 4);
        // Clips the shifted blur copies to the target box, so offsets do not spill outside it.
        graphics.enableScissor(x, y, x + width, y + height);
        try {
            if (radius == 0) {
                DrmGuiTint.set(graphics, 1f, 1f, 1f, safeAlpha / 100f);
                drawFitted(graphics, texture, x, y, width, height, imageSize, cropEnabled,
                        cropX, cropY, cropWidth, cropHeight, fitMode, coordinateScale);
                return;
            }
            // Draws one copy per offset in a (2r+1)² grid. Radius 2 gives 25 copies, each at alpha
            // × 1.8 / 25, so alpha 100 draws each copy at 0.072.
            int sampleCount = (radius * 2 + 1) * (radius * 2 + 1);
            float sampleAlpha = Math.min(1f, (safeAlpha / 100f) * 1.8f / sampleCount);
            DrmGuiTint.set(graphics, 1f, 1f, 1f, sampleAlpha);
            for (int offsetY = -radius; offsetY <= radius; offsetY++) {
                for (int offsetX = -radius; offsetX <= radius; offsetX++) {
                    drawFitted(graphics, texture, x + offsetX, y + offsetY, width, height, imageSize,
                            cropEnabled, cropX, cropY, cropWidth, cropHeight, fitMode, coordinateScale);
                }
            }
        } finally {
            // Runs on every path, including the early return in the radius-0 branch, so later
            // draws start with an opaque white tint and no scissor.
            DrmGuiTint.set(graphics, 1f, 1f, 1f, 1f);
            graphics.disableScissor();
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
