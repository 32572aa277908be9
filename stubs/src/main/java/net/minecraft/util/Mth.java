// Stand-in for Minecraft's Mth: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double value) { return (int) Math.floor(value); }

    public static int floor(float value) { return (int) Math.floor(value); }

    public static int ceil(double value) { return (int) Math.ceil(value); }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float sqrt(float value) { return (float) Math.sqrt(value); }

    /**
     * Uses exact Math.sin here, as the next method uses Math.cos. Minecraft's Mth.sin and Mth.cos
     * read a precomputed lookup table, so their results can differ slightly.
     */
    public static float sin(double value) { return (float) Math.sin(value); }

    public static float cos(double value) { return (float) Math.cos(value); }
}
