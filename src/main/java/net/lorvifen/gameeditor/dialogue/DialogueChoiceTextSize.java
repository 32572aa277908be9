package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonObject;

/**
 * Clamping and resolving of choice-text sizes: the dialogue-GUI default
 * ({@code choiceBtnTextSize}) and the per-node override ({@code choiceTextSize}),
 * where {@code resolved = node.choiceTextSize > 0 ? node.choiceTextSize : choiceBtnTextSize}.
 */
public final class DialogueChoiceTextSize {

    /** Default size when no GUI value is set. */
    public static final int DEFAULT = 9;

    /** Lowest accepted size. */
    public static final int MIN = 6;

    /** Highest accepted size. */
    public static final int MAX = 32;

    private DialogueChoiceTextSize() {
    }

    /** Clamp any int into the accepted range. */
    public static int clamp(int value) {
        return Math.max(MIN, Math.min(MAX, value));
    }

    /** The effective GUI-wide size read from a component, falling back to
     *  {@link #DEFAULT} when the key is missing; the result is clamped. */
    public static int gui(JsonObject component) {
        // A stored value out of range is clamped too; for example, 40 becomes 32.
        return clamp(component == null ? DEFAULT : DialogueDocument.intValue(component, "choiceBtnTextSize", DEFAULT));
    }

    /** The clamped per-node override; {@code 0} means "inherit the GUI default". */
    public static int override(JsonObject node) {
        int value = node == null ? 0 : DialogueDocument.intValue(node, "choiceTextSize", 0);
        // Negative values also mean inherit. A positive value below MIN is raised, so 3 becomes 6.
        return value <= 0 ? 0 : clamp(value);
    }

    /** Resolved size for the screen: a positive node override wins, otherwise
     *  the GUI default. The result is always clamped. */
    public static int resolve(JsonObject node, JsonObject component) {
        int override = override(node);
        // The override is already clamped, so both branches return a value within MIN..MAX.
        return override > 0 ? override : gui(component);
    }

    /** Write an override. A non-positive value removes the key so the GUI
     *  default is inherited rather than persisting "0". */
    public static void putOverride(JsonObject node, int value) {
        // Unlike the readers, this method requires a non-null node.
        if (value <= 0) {
            node.remove("choiceTextSize");
        } else {
            node.addProperty("choiceTextSize", clamp(value));
        }
    }
}
