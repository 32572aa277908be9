/*
 * Maps a stored render-mode string to one of seven canonical modes and answers questions about the
 * result. Each predicate normalizes its input first, so callers may pass raw or alias text.
 */
package net.lorvifen.gameeditor.item;

import java.util.List;
import java.util.Locale;

public final class TooltipItemRenderMode {
    public static final String NONE = "none";
    public static final String ITEM_STATIC = "item_static";
    public static final String ITEM_SPIN = "item_spin";
    public static final String ARMOR_STAND_STATIC = "armor_stand_static";
    public static final String ARMOR_STAND_SPIN = "armor_stand_spin";
    public static final String PLAYER_STATIC = "player_static";
    public static final String PLAYER_SPIN = "player_spin";
    /**
     * Lists canonical values only; the aliases accepted by normalize() are not included.
     */
    public static final List<String> VALUES = List.of(
            NONE, ITEM_STATIC, ITEM_SPIN, ARMOR_STAND_STATIC, ARMOR_STAND_SPIN, PLAYER_STATIC, PLAYER_SPIN
    );

    private TooltipItemRenderMode() {
    }

    /**
     * Input is trimmed and lowercased. "flat" and "hover" become item_static, and "relic_spin"
     * becomes item_spin. Null, blank and unrecognized text fall to item_spin rather than none, so
     * only an explicit "none" yields none.
     */
    public static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case NONE -> NONE;
            case ITEM_STATIC, "flat", "hover" -> ITEM_STATIC;
            case ITEM_SPIN, "relic_spin" -> ITEM_SPIN;
            case ARMOR_STAND_STATIC -> ARMOR_STAND_STATIC;
            case ARMOR_STAND_SPIN -> ARMOR_STAND_SPIN;
            case PLAYER_STATIC -> PLAYER_STATIC;
            case PLAYER_SPIN -> PLAYER_SPIN;
            default -> ITEM_SPIN;
        };
    }

    /**
     * Because unknown text normalizes to item_spin, spins(null) and spins("garbage") both return
     * true.
     */
    public static boolean spins(String mode) {
        String clean = normalize(mode);
        return ITEM_SPIN.equals(clean) || ARMOR_STAND_SPIN.equals(clean) || PLAYER_SPIN.equals(clean);
    }

    /**
     * The check runs on the normalized value, so any unrecognized text returns false here.
     */
    public static boolean armorStand(String mode) {
        String clean = normalize(mode);
        return ARMOR_STAND_STATIC.equals(clean) || ARMOR_STAND_SPIN.equals(clean);
    }

    public static boolean player(String mode) {
        String clean = normalize(mode);
        return PLAYER_STATIC.equals(clean) || PLAYER_SPIN.equals(clean);
    }
}
