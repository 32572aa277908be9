/*
 * Parses and builds marker item-transform strings of the form "<transform>@x,y,z", where the
 * optional suffix is a position offset. An offset must be three finite numbers, each within 64 of
 * zero. When the suffix is absent or invalid, read falls back to all zeros, while valid returns
 * false for an invalid one.
 */
package net.lorvifen.gameeditor.remnant;

public final class RemnantMarkerOffsets {
    private RemnantMarkerOffsets() {}

    public static String transform(String value) { return value == null ? "fixed" : value.split("@", 2)[0]; }
    public static float[] read(String value) {
        float[] result = new float[3];
        if (value == null || !value.contains("@")) return result;
        try {
            String[] parts = value.substring(value.indexOf('@') + 1).split(",", -1);
            if (parts.length != 3) return result;
            for (int i = 0; i < 3; i++) {
                float v = Float.parseFloat(parts[i]);
                // One bad component discards all three, so a partial offset is never returned.
                if (!Float.isFinite(v) || Math.abs(v) > 64.0F) return new float[3];
                result[i] = v;
            }
        } catch (RuntimeException ignored) { return new float[3]; }
        return result;
    }
    public static boolean valid(String value) {
        if (value == null || !value.contains("@")) return true;
        String[] parts = value.substring(value.indexOf('@') + 1).split(",", -1);
        if (parts.length != 3) return false;
        try {
            for (String part : parts) {
                float v = Float.parseFloat(part);
                if (!Float.isFinite(v) || Math.abs(v) > 64.0F) return false;
            }
            return true;
        } catch (RuntimeException ignored) { return false; }
    }
    public static String encode(String transform, float x, float y, float z) {
        String base = transform(transform);
        if (x == 0.0F && y == 0.0F && z == 0.0F) return base;
        String value = base + "@" + x + "," + y + "," + z;
        if (!valid(value)) throw new IllegalArgumentException("Marker offset must be finite and within 64 blocks");
        return value;
    }
}
