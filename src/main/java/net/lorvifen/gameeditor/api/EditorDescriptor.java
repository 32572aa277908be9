/*
 * Immutable description of one editor entry whose constructor cleans every text field. The id is
 * forced into a restricted lower-case character set, a missing title falls back to the id, and the
 * source-choice policy and category are snapped to their known constants. The shorter constructors
 * fill in the none policy and the general category.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

public record EditorDescriptor(
        String id,
        String title,
        int sortOrder,
        boolean requiresNpcTarget,
        String sourceChoicePolicy,
        String category) {
    public static final String SOURCE_NONE = "none";
    public static final String SOURCE_DIALOGUE = "dialogue";
    public static final String SOURCE_NPC_SHOP = "npc_shop";
    public static final String SOURCE_CURRENCY = "currency";
    public static final String SOURCE_TELEPORTER = "teleporter";
    public static final String SOURCE_BANK = "bank";
    public static final String SOURCE_QUEST = "quest";
    public static final String SOURCE_ADDON = "addon";

    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_VISUAL = "visual";
    public static final String CATEGORY_CONFIG = "config";

    public EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget) {
        this(id, title, sortOrder, requiresNpcTarget, SOURCE_NONE, CATEGORY_GENERAL);
    }

    public EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget, String sourceChoicePolicy) {
        this(id, title, sortOrder, requiresNpcTarget, sourceChoicePolicy, CATEGORY_GENERAL);
    }

    /**
     * The id is normalized first, so a blank title falls back to the cleaned id: id "My Editor"
     * with title " " gives "my_editor" for both.
     */
    public EditorDescriptor {
        id = normalizeId(id);
        title = title == null || title.isBlank() ? id : title.trim();
        sourceChoicePolicy = normalizeSourceChoicePolicy(sourceChoicePolicy);
        category = normalizeCategory(category);
    }

    public boolean isAvailableFor(int entityId) {
        // A negative entity id counts as no target, so with one only editors that need no NPC
        // pass.
        return !requiresNpcTarget || entityId >= 0;
    }

    public boolean hasSourceChoice() {
        return !SOURCE_NONE.equals(sourceChoicePolicy);
    }

    /**
     * Each character outside a-z, digits, _, ., : and - becomes an underscore, so "Shop UI!" gives
     * "shop_ui_"; only a null, empty or whitespace-only id reaches the blank check and throws.
     */
    private static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("editor id is blank");
        }
        return clean;
    }

    private static String normalizeSourceChoicePolicy(String value) {
        // Unknown or misspelled policies become none, as null does, which makes hasSourceChoice
        // false.
        String clean = value == null ? SOURCE_NONE : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case SOURCE_DIALOGUE, SOURCE_NPC_SHOP, SOURCE_CURRENCY, SOURCE_TELEPORTER,
                    SOURCE_QUEST, SOURCE_BANK, SOURCE_ADDON -> clean;
            default -> SOURCE_NONE;
        };
    }

    private static String normalizeCategory(String value) {
        // Anything other than visual or config, null included, becomes general.
        String clean = value == null ? CATEGORY_GENERAL : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case CATEGORY_VISUAL, CATEGORY_CONFIG -> clean;
            default -> CATEGORY_GENERAL;
        };
    }
}
