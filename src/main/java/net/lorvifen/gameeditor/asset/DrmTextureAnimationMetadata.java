/*
 * Reads a texture's ".mcmeta" sidecar file and checks it against the size of the image.
 * readValidated resolves real paths, keeps both the texture and the sidecar inside the root,
 * limits the file size, and returns the raw text only if parse produces a Spec from it. parse
 * works out the frame size from the declared width and height or from the image, requires the
 * frames to tile the image exactly, and builds the timed frame list. Spec maps a frame index to
 * its source pixel origin, row by row. I/O and runtime exceptions are caught and come back as ""
 * or null.
 */
package net.lorvifen.gameeditor.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and validates Minecraft-style ".mcmeta" texture animation metadata.
 *
 * <p>The companion file must resolve inside the texture root and stay within a size bound
 * before it is parsed.</p>
 */
public final class DrmTextureAnimationMetadata {
    /**
     * Limits both the sidecar's byte size on disk and the length of the text that parse accepts.
     */
    public static final int MAX_METADATA_CHARS = 16384;
    /**
     * Largest number of grid cells (columns times rows) that parse accepts.
     */
    private static final int MAX_ANIMATION_FRAMES = 4096;
    /**
     * Upper bound in ticks for both frametime and a per-frame time.
     */
    private static final int MAX_FRAME_TICKS = 72_000;

    private DrmTextureAnimationMetadata() {}

    /** Returns the companion metadata text if it is present and valid, otherwise "". */
    public static String readValidated(Path textureRoot, Path textureFile,
            int imageWidth, int imageHeight) {
        if (textureRoot == null || textureFile == null || textureFile.getFileName() == null) {
            return "";
        }
        try {
            // toRealPath resolves links and throws if the path does not exist, which the catch
            // turns into "". Path.startsWith compares whole name elements, so "/root2" does not
            // count as inside "/root".
            Path realRoot = textureRoot.toRealPath();
            Path realTexture = textureFile.toRealPath();
            if (!realTexture.startsWith(realRoot)) return "";

            // The suffix is added to the full file name, so "water.png" gives "water.png.mcmeta".
            Path companion = realTexture.resolveSibling(realTexture.getFileName() + ".mcmeta");
            if (!Files.isRegularFile(companion)) return "";
            // The sidecar is resolved again because it may itself be a link that leads out of the
            // root.
            Path realCompanion = companion.toRealPath();
            if (!realCompanion.startsWith(realRoot)) return "";

            long byteSize = Files.size(realCompanion);
            // The size is checked before reading, so a large file is never loaded. Fewer than 2
            // bytes cannot hold a JSON object.
            if (byteSize < 2 || byteSize > MAX_METADATA_CHARS) return "";
            // Invalid UTF-8 throws here, which yields "".
            String metadata = Files.readString(realCompanion, StandardCharsets.UTF_8);
            if (metadata.length() > MAX_METADATA_CHARS) return "";
            // Returns the raw text rather than the Spec, and only when it parses against this
            // image's width and height.
            return parse(metadata, imageWidth, imageHeight) == null ? "" : metadata;
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * index is a grid cell counted row by row from the top left, and time is in ticks.
     */
    public record Frame(int index, int time) {}

    public record Spec(int frameWidth, int frameHeight, int columns,
            List<Frame> frames, boolean interpolate) {
        /**
         * Copies the list so the Spec cannot be changed through the caller's list; null becomes an
         * empty list.
         */
        public Spec {
            frames = frames == null ? List.of() : List.copyOf(frames);
        }

        /** Top-left source origin addressed by {@code frame.index()}. */
        public int sourceX(Frame frame) {
            // Cells are numbered row by row: with 2 columns of 16 px, index 3 sits in column 1, so
            // x is 16, and sourceY puts it in row 1. A null frame maps to the origin.
            return frame == null ? 0 : (frame.index() % columns) * frameWidth;
        }

        public int sourceY(Frame frame) {
            return frame == null ? 0 : (frame.index() / columns) * frameHeight;
        }
    }

    /** Returns null for every malformed timing, reference or non-grid geometry. */
    public static Spec parse(String sidecarText, int imageWidth, int imageHeight) {
        if (sidecarText == null || sidecarText.isBlank()
                || sidecarText.length() > MAX_METADATA_CHARS
                || imageWidth < 1 || imageHeight < 1) {
            return null;
        }
        try {
            // Malformed JSON throws JsonSyntaxException, which the catch below turns into null.
            JsonElement parsed = JsonParser.parseString(sidecarText);
            if (!parsed.isJsonObject()) return null;
            JsonObject root = parsed.getAsJsonObject();
            if (!root.has("animation") || !root.get("animation").isJsonObject()) return null;
            JsonObject animation = root.getAsJsonObject("animation");

            int declaredWidth = dimension(animation, "width");
            int declaredHeight = dimension(animation, "height");
            // 0 means the key is present but unusable (see dimension). An absent key stays -1 and
            // falls back below.
            if (declaredWidth == 0 || declaredHeight == 0) return null;
            int frameWidth;
            int frameHeight;
            // With only a width, the height comes from the image, so 16 wide on a 64x32 image
            // gives 16x32 frames; with only a height, the frame spans the full image width.
            if (declaredWidth > 0) {
                frameWidth = declaredWidth;
                frameHeight = declaredHeight > 0 ? declaredHeight : imageHeight;
            } else if (declaredHeight > 0) {
                frameWidth = imageWidth;
                frameHeight = declaredHeight;
            } else {
                // Without a declared size, frames are square and sized by the shorter image edge.
                frameWidth = Math.min(imageWidth, imageHeight);
                frameHeight = frameWidth;
            }
            // Frames must tile the image exactly, so a 48 px wide image with 32 px frames is
            // rejected.
            if (frameWidth < 1 || frameHeight < 1
                    || frameWidth > imageWidth || frameHeight > imageHeight
                    || imageWidth % frameWidth != 0 || imageHeight % frameHeight != 0) {
                return null;
            }
            // For example, a 32x128 image with no declared size gives 32x32 frames in 1 column and
            // 4 rows, so 4 frames.
            int columns = imageWidth / frameWidth;
            int rows = imageHeight / frameHeight;
            // multiplyExact throws on int overflow, which the catch turns into null.
            int frameCount = Math.multiplyExact(columns, rows);
            if (frameCount < 1 || frameCount > MAX_ANIMATION_FRAMES) return null;

            // An absent frametime means 1 tick, and a value getAsInt cannot read also falls back
            // to 1. Zero, negative values or values over the tick cap become -1 and reject the
            // file.
            int defaultTime = boundedTicks(integer(animation, "frametime", 1));
            if (defaultTime < 1) return null;
            ArrayList<Frame> frames = new ArrayList<>();
            if (animation.has("frames")) {
                if (!animation.get("frames").isJsonArray()) return null;
                JsonArray rawFrames = animation.getAsJsonArray("frames");
                for (JsonElement rawElement : rawFrames) {
                    int references;
                    // Entries without their own time use frametime.
                    int time = defaultTime;
                    if (rawElement.isJsonPrimitive()
                            && rawElement.getAsJsonPrimitive().isNumber()) {
                        references = rawElement.getAsInt();
                    } else if (rawElement.isJsonObject()) {
                        JsonObject rawFrame = rawElement.getAsJsonObject();
                        // Object entries need an "index": if it is absent or unreadable it becomes
                        // -1, which is rejected below. An unreadable or out-of-range time also
                        // becomes -1.
                        references = integer(rawFrame, "index", -1);
                        if (rawFrame.has("time")) {
                            time = boundedTicks(integer(rawFrame, "time", -1));
                        }
                    } else {
                        // A string, array or null entry rejects the whole file.
                        return null;
                    }
                    // Indices are limited by the grid, so with 4 frames only 0 to 3 are valid.
                    if (references < 0 || references >= frameCount || time < 1) return null;
                    frames.add(new Frame(references, time));
                }
            }
            // An absent or empty frames array plays every cell once, in grid order, at frametime.
            if (frames.isEmpty()) {
                for (int index = 0; index < frameCount; index++) {
                    frames.add(new Frame(index, defaultTime));
                }
            }
            // An absent or non-primitive interpolate value means false.
            boolean interpolate = animation.has("interpolate")
                    && animation.get("interpolate").isJsonPrimitive()
                    && animation.get("interpolate").getAsBoolean();
            return new Spec(frameWidth, frameHeight, columns, List.copyOf(frames), interpolate);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Returns -1 for absent and 0 for malformed or non-positive. */
    private static int dimension(JsonObject object, String key) {
        if (!object.has(key)) return -1;
        int value = integer(object, key, -1);
        // For example, 16 stays 16, while -4 or a value that cannot be read as a number (fallback
        // -1) becomes 0.
        return value > 0 ? value : 0;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try {
            // getAsInt throws for objects, nulls and non-numeric strings, and those give the
            // fallback instead.
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int boundedTicks(int time) {
        // Out-of-range values map to -1, so callers can reject them with a single check for time <
        // 1.
        return time >= 1 && time <= MAX_FRAME_TICKS ? time : -1;
    }
}
