/*
 * Computes the opaque pixel bounds of atlas sprites, using the union over all unique animation
 * frames, and converts them into UV rectangles. Bounds are cached weakly per SpriteContents across
 * instances. Each instance accepts sprites once by identity through add and records one region per
 * sprite. clip then finds the first region whose full UV range contains a face and trims the face
 * polygon to that region's opaque rectangle. clip returns null when no region matches and an empty
 * list when the matching sprite is fully transparent.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Opaque sprite bounds and UV-space quad clipping. */
final class TooltipSpriteBounds {
    private static final Map<SpriteContents, Pixels> CACHE = new WeakHashMap<>();
    private final Set<TextureAtlasSprite> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Region> regions = new ArrayList<>();

    /**
     * Right and bottom are exclusive bounds. For example, in a 16-wide sprite where only columns 3
     * to 5 are opaque, left is 3 and right is 6. When no pixel is opaque, left stays at width and
     * right stays at 0, which Pixels.empty reports as empty.
     */
    static Pixels scan(int width, int height, int[] frames, Transparent alpha) {
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        for (int frame : frames) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (!alpha.at(frame, x, y)) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x + 1);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
        }
        return new Pixels(left, top, right, bottom);
    }

    void add(TextureAtlasSprite sprite) {
        // A sprite stays in seen even when a later step returns early, so a skipped sprite is
        // never retried and adds no region.
        if (sprite == null || !seen.add(sprite)) return;
        // Any runtime or linkage error while reading the sprite discards it silently, leaving no
        // region behind.
        try {
            SpriteContents content = sprite.contents();
            int width = content.width();
            int height = content.height();
            Pixels pixels = CACHE.get(content);
            if (pixels == null) {
                int[] frames = content.getUniqueFrames().toIntArray();
                // Skips scanning when width × height × frames exceeds 2^24 pixel checks. The long
                // multiplication keeps this product from overflowing.
                if (width <= 0 || height <= 0 || (long) width * height * Math.max(1, frames.length) > (1 << 24)) return;
                pixels = scan(width, height, frames, content::isTransparent);
                CACHE.put(content, pixels);
            }
            double u0 = sprite.getU0();
            double u1 = sprite.getU1();
            double v0 = sprite.getV0();
            double v1 = sprite.getV1();
            // Maps the pixel bounds proportionally into the sprite's UV span. For example, with u0
            // = 0.25, u1 = 0.5, a width of 16 and a left of 4, the opaque left edge is 0.25 + 0.25
            // × 4 / 16 = 0.3125.
            regions.add(new Region(u0, v0, u1, v1,
                    u0 + (u1 - u0) * pixels.left / width, v0 + (v1 - v0) * pixels.top / height,
                    u0 + (u1 - u0) * pixels.right / width, v0 + (v1 - v0) * pixels.bottom / height,
                    pixels.empty()));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    boolean isEmpty() {
        return regions.isEmpty();
    }

    /**
     * A region matches only if every vertex has finite UVs inside its full sprite UV range, with a
     * tolerance of 1e-7. Regions are tried in the order they were added, and the first match wins.
     */
    List<Point> clip(List<Point> face) {
        for (Region region : regions) {
            if (face.stream().allMatch(point -> Double.isFinite(point.u) && Double.isFinite(point.v)
                    && point.u >= region.u0 - 1.0E-7 && point.u <= region.u1 + 1.0E-7
                    && point.v >= region.v0 - 1.0E-7 && point.v <= region.v1 + 1.0E-7)) {
                return region.empty ? List.of() : clip(face, region);
            }
        }
        return null;
    }

    /**
     * Sutherland–Hodgman clipping against the four opaque edges in turn, stopping early once
     * nothing remains. When an edge's signed distance changes sign between two vertices, an
     * interpolated vertex is inserted at t = before / (before − after). For example, distances of
     * 0.2 and −0.1 give t ≈ 0.667.
     */
    static List<Point> clip(List<Point> face, Region region) {
        List<Point> result = face;
        for (int edge = 0; edge < 4 && !result.isEmpty(); edge++) {
            List<Point> output = new ArrayList<>();
            // Starting from the last vertex makes the closing edge, from the last vertex back to
            // the first, take part in the clip.
            Point previous = result.get(result.size() - 1);
            double before = distance(previous, region, edge);
            for (Point current : result) {
                double after = distance(current, region, edge);
                if ((before >= 0.0) != (after >= 0.0)) output.add(previous.between(current, before / (before - after)));
                if (after >= 0.0) output.add(current);
                previous = current;
                before = after;
            }
            result = output;
        }
        return result;
    }

    /**
     * A positive value means inside: edges 0 to 3 are left, right, top and bottom.
     */
    private static double distance(Point p, Region r, int edge) {
        return switch (edge) {
            case 0 -> p.u - r.left;
            case 1 -> r.right - p.u;
            case 2 -> p.v - r.top;
            default -> r.bottom - p.v;
        };
    }

    @FunctionalInterface
    interface Transparent {
        boolean at(int frame, int x, int y);
    }

    record Pixels(int left, int top, int right, int bottom) {
        boolean empty() {
            return right <= left || bottom <= top;
        }
    }

    /**
     * Interpolates position and UV linearly by the same t, so new vertices keep the texture
     * mapping consistent with the face.
     */
    record Point(double x, double y, double z, double u, double v) {
        Point between(Point other, double t) {
            return new Point(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t,
                    u + (other.u - u) * t, v + (other.v - v) * t);
        }
    }

    /**
     * The first four values are the sprite's full UV rectangle, used for matching, and left to
     * bottom are its opaque UV rectangle, used for clipping.
     */
    record Region(double u0, double v0, double u1, double v1,
            double left, double top, double right, double bottom, boolean empty) {
    }
}
