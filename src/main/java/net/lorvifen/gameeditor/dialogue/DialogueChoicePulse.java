/*
 * Holds the optional pulsing highlight of a dialogue choice, stored as a JSON object under
 * highlightPulse. The compact constructor clamps every field, so values built by read, edit and
 * withIntensity are always in range. read falls back to OFF on a missing or malformed entry. write
 * stores the values back but leaves choices without the key untouched while the pulse is disabled.
 * strength maps elapsed ticks to a 0..1 strength for drawing.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Strict persisted choice attention settings; absence remains pulse-free. */
public record DialogueChoicePulse(boolean enabled, int ticks, int count, int rgb, int intensity) {

    public static final String KEY = "highlightPulse";
    public static final int DEFAULT_INTENSITY = 25;
    /**
     * OFF is disabled but carries the ticks, count and color that read uses for any field left
     * out.
     */
    public static final DialogueChoicePulse OFF =
            new DialogueChoicePulse(false, 40, 2, 0xFFD45C);

    public DialogueChoicePulse(boolean enabled, int ticks, int count, int rgb) {
        this(enabled, ticks, count, rgb, DEFAULT_INTENSITY);
    }

    public DialogueChoicePulse {
        // A pulse needs a period and two visibly different half cycles.
        ticks = Math.max(2, Math.min(12_000, ticks));
        // count is capped at half of ticks so each pulse spans at least two ticks. For example,
        // ticks 6 allows at most 3 pulses, and ticks 500 still caps count at 100.
        count = Math.max(1, Math.min(Math.min(100, ticks / 2), count));
        // Only the low 24 bits are kept, dropping any higher bits.
        rgb &= 0xFFFFFF;
        intensity = Math.max(0, Math.min(100, intensity));
    }

    public static DialogueChoicePulse read(JsonObject choice) {
        JsonElement element = choice == null ? null : choice.get(KEY);
        // A missing key or a non-object value means no pulse, and a missing enabled field reads as
        // false.
        if (element == null || !element.isJsonObject()) return OFF;
        // A wrong value type, such as text in ticks or an object in color, throws from Gson's
        // getAs methods. The catch then discards the whole entry rather than one field.
        try {
            JsonObject value = element.getAsJsonObject();
            return new DialogueChoicePulse(
                    value.has("enabled") && value.get("enabled").getAsBoolean(),
                    value.has("ticks") ? value.get("ticks").getAsInt() : OFF.ticks,
                    value.has("count") ? value.get("count").getAsInt() : OFF.count,
                    color(value.has("color") ? value.get("color").getAsString() : "", OFF.rgb),
                    value.has("intensity") ? value.get("intensity").getAsInt() : DEFAULT_INTENSITY);
        } catch (RuntimeException ignored) {
            return OFF;
        }
    }

    public void write(JsonObject choice) {
        // Do not attach an inactive style default to every authored choice.
        if (choice == null || (!enabled && !choice.has(KEY))) return;
        // An existing object is reused, so any extra keys it holds survive the rewrite.
        JsonElement previous = choice.get(KEY);
        JsonObject value = previous != null && previous.isJsonObject()
                ? previous.getAsJsonObject() : new JsonObject();
        value.addProperty("enabled", enabled);
        value.addProperty("ticks", ticks);
        value.addProperty("count", count);
        value.addProperty("color", hex());
        value.addProperty("intensity", intensity);
        choice.add(KEY, value);
    }

    public String hex() {
        return String.format(Locale.ROOT, "#%06X", rgb);
    }

    /**
     * Blank or unparsable text keeps the current value for that field. The constructor then clamps
     * again, so a tick text of "1" becomes 2.
     */
    public DialogueChoicePulse edit(String tickText, String countText, String colorText) {
        return new DialogueChoicePulse(
                enabled,
                integer(tickText, ticks),
                integer(countText, count),
                color(colorText, rgb),
                intensity);
    }

    public DialogueChoicePulse withIntensity(String value) {
        return new DialogueChoicePulse(enabled, ticks, count, rgb, integer(value, intensity));
    }

    /**
     * A null text throws from trim and is caught, so it also gives the fallback.
     */
    private static int integer(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts exactly six hex digits with an optional leading #, so "#ff8000" gives 0xFF8000.
     * Three- or eight-digit forms return the fallback.
     */
    public static int color(String text, int fallback) {
        if (text == null) return fallback;
        String value = text.trim();
        if (value.startsWith("#")) value = value.substring(1);
        if (!value.matches("[0-9a-fA-F]{6}")) return fallback;
        return Integer.parseInt(value, 16);
    }

    /**
     * Returns 0 when disabled, for a non-finite or negative time, or once a full period has
     * passed, so the pulse plays once. With ticks 40 and count 2, the squared wave peaks at 1 on
     * ticks 10 and 30 and is 0 at 0 and 20.
     */
    public double strength(double elapsedTicks) {
        if (!enabled || !Double.isFinite(elapsedTicks)
                || elapsedTicks < 0 || elapsedTicks >= ticks) return 0;
        double wave = Math.sin(Math.PI * count * elapsedTicks / ticks);
        // Squaring yields count non-negative pulses over the period.
        return wave * wave;
    }
}
