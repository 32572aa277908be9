/*
 * Answers type questions for the currency HUD editor from static tables: which component types can
 * be added, how many of each may exist, which get status or currency-list tools, and what label
 * and status text to show. Addable types are copied from HudComponentTypeProfile when the class
 * loads and indexed by component type. Instance limits come from HudComponentInstancePolicy. Every
 * lookup first trims the type and treats null as empty.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.hud.HudComponentInstancePolicy;
import net.lorvifen.gameeditor.hud.HudComponentTypeProfile;

final class CurrencyHudToolProfile {
    private static final List<HudType> ADDABLE_TYPES = HudComponentTypeProfile.types().stream()
            .map(type -> new HudType(type.componentType(), type.label(), type.badge(), type.folderName(), type.fileName(), type.order()))
            .toList();

    /**
     * toUnmodifiableMap throws IllegalStateException if two profile types share a component type,
     * so a duplicate makes class loading fail.
     */
    private static final Map<String, HudType> ADDABLE_BY_TYPE = ADDABLE_TYPES.stream()
            .collect(Collectors.toUnmodifiableMap(HudType::componentType, type -> type));

    /**
     * Sub-parts of a currency entry. isSupportedEditorComponent accepts them, and displayLabel
     * gives them fixed English names when they are not in the addable table.
     */
    private static final Set<String> INTERNAL_CURRENCY_PARTS = Set.of(
            "currency_icon",
            "currency_amount",
            "currency_delta",
            "currency_name",
            "currency_title"
    );

    private CurrencyHudToolProfile() {
    }

    static List<HudType> addableTypes() {
        return ADDABLE_TYPES;
    }

    static boolean isAddableHudType(String type) {
        return ADDABLE_BY_TYPE.containsKey(clean(type));
    }

    static boolean isSingletonHudType(String type) {
        // A singleton type is one that is addable and limited to one instance by the policy.
        return isAddableHudType(type) && maxInstances(type) == 1;
    }

    static int maxInstances(String type) {
        return HudComponentInstancePolicy.maxInstances(clean(type));
    }

    static boolean canAddHudType(String type, int existingCount) {
        // Both checks must pass, so a type outside the addable table is refused whatever the
        // policy allows.
        return isAddableHudType(type) && HudComponentInstancePolicy.canAdd(clean(type), existingCount);
    }

    static boolean isInternalCurrencyPart(String type) {
        return INTERNAL_CURRENCY_PARTS.contains(clean(type));
    }

    static boolean isPlayerStatusType(String type) {
        String clean = clean(type);
        // Status types are all addable types except the currency list and the player head.
        return !"currency_list".equals(clean)
                && !"player_head".equals(clean)
                && ADDABLE_BY_TYPE.containsKey(clean);
    }

    static boolean isSupportedEditorComponent(String type) {
        String clean = clean(type);
        // Panel and image are supported in the editor even though they are not part of the addable
        // table here.
        return isAddableHudType(clean)
                || isInternalCurrencyPart(clean)
                || "panel".equals(clean)
                || "image".equals(clean);
    }

    static boolean hasFocusedHudTools(String type) {
        return isAddableHudType(type);
    }

    static boolean hasCurrencyDesignOnlyTools(String type) {
        return "currency_list".equals(clean(type));
    }

    static boolean hasStatusValueTools(String type) {
        return isPlayerStatusType(type);
    }

    static String displayLabel(String type) {
        HudType hudType = ADDABLE_BY_TYPE.get(clean(type));
        if (hudType != null) {
            // Addable types are translated: player_head has its own key, and the others fall back
            // to the profile label when no translation exists. Internal parts get fixed English
            // names, and anything else reads HUD.
            return "player_head".equals(hudType.componentType())
                    ? LorvifenGameEditorText.translate("lorvifen.gui_maker.hud.player_head")
                    : LorvifenGameEditorText.translateOrFallback(
                            "lorvifen.gui_maker.hud.type." + hudType.componentType(),
                            hudType.label());
        }
        return switch (clean(type)) {
            case "currency_icon" -> "Currency Icon";
            case "currency_amount" -> "Currency Amount";
            case "currency_delta" -> "Currency Delta";
            case "currency_name" -> "Currency Name";
            case "currency_title" -> "Currency Title";
            default -> "HUD";
        };
    }

    static String singletonStatus(String type) {
        return displayLabel(type) + " HUD already exists.";
    }

    static String limitStatus(String type) {
        // For example, a type labelled Coins whose policy allows 3 gives the text "Coins HUD
        // reached the configured limit (3)."
        return displayLabel(type) + " HUD reached the configured limit (" + maxInstances(type) + ").";
    }

    private static String clean(String type) {
        // Only surrounding whitespace is removed, so matching stays case-sensitive.
        return type == null ? "" : type.trim();
    }

    record HudType(String componentType, String label, String badge, String folderName, String fileName, int order) {
        /**
         * The button text is "+ " followed by displayLabel, so it follows the same translation
         * rules.
         */
        String buttonLabel() {
            return "+ " + displayLabel(componentType);
        }
    }
}
