/*
 * Reads an item's JSON-backed ItemDefinition and turns it into the display name, glint flag,
 * tooltip lines and slot rules that the definition item classes delegate to. Each entry point
 * first calls definition, which prefers the definition cached on the stack and otherwise looks it
 * up in ItemDefinitionIndex by the stack's id, hydrating the stack with it and the index revision.
 * Tooltip output follows a format object whose section order, stat toggle and line patterns fall
 * back to ItemEditorSettings defaults, and patterns are filled by replacing {name} placeholders.
 * Missing or malformed JSON values fall back to defaults rather than failing.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.MinecraftAttributeCompat;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.text.RichTextComponentSupport;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;

final class DrmDefinitionSupport {
    private DrmDefinitionSupport() {
    }

    /**
     * Returns null when neither the stack cache nor the index has the definition; only a
     * successful index lookup writes back to the stack, so later calls are served from the cache.
     */
    static ItemDefinition definition(ItemStack stack) {
        ItemDefinition cached = DrmItemStackData.cachedDefinition(stack);
        if (cached != null) return cached;
        ItemDefinition authoritative = ItemDefinitionIndex.get(DrmItemStackData.definitionId(stack));
        if (authoritative != null) DrmItemStackData.hydrate(stack, authoritative, ItemDefinitionIndex.revision());
        return authoritative;
    }

    static Component displayName(ItemStack stack) {
        ItemDefinition definition = definition(stack);
        if (definition == null) {
            String id = DrmItemStackData.definitionId(stack);
            // With no definition the stack's raw id is shown, or the fixed "DRM Item" label when
            // that id is blank.
            return LorvifenGameEditorText.literal(id.isBlank() ? "DRM Item" : id);
        }
        MutableComponent name = definition.displayNameTranslationKey()
                ? LorvifenGameEditorText.translatable(definition.displayName())
                : LorvifenGameEditorText.literal(definition.displayName());
        JsonObject rarity = objectOr(definition.root(), "_rarity", new JsonObject());
        // A rarity color such as "#FFAA00" parses to 0xFFAA00 and styles the name; a missing or
        // malformed color makes rgb return 0xFFFFFFFF, which is -1 as an int, so the name stays
        // unstyled.
        int color = rgb(StatSetDefinition.string(rarity, "color", ""));
        return color < 0 ? name : name.withStyle(Style.EMPTY.withColor(color));
    }

    static boolean foil(ItemStack stack) {
        ItemDefinition definition = definition(stack);
        return definition != null && StatSetDefinition.bool(definition.root(), "foil", false);
    }

    static void appendTooltip(ItemStack stack, List<Component> tooltip) {
        ItemDefinition definition = definition(stack);
        if (definition == null) {
            tooltip.add(LorvifenGameEditorText.translatable("lorvifen.item_database.missing_definition"));
            return;
        }
        JsonObject root = definition.root();
        JsonElement templateValue = root.get("_tooltipTemplate");
        // A template with components or layout elements replaces every built-in section: only this
        // one fixed literal line is added, and the stat and lore sections are skipped.
        if (templateValue != null && templateValue.isJsonObject() && hasTooltipContent(templateValue.getAsJsonObject())) {
            tooltip.add(LorvifenGameEditorText.literal("\u2063\u2063\u200b\u2063"));
            return;
        }
        JsonObject format = objectOr(root, "_tooltipFormat", ItemEditorSettings.defaults().tooltip());
        // Stat sections appear only when both the definition and the format allow them; lore is
        // not affected by this flag.
        boolean showStats = definition.showStatsInTooltip() && StatSetDefinition.bool(format, "showStats", true);
        JsonArray order = arrayOr(format, "sectionOrder", ItemEditorSettings.defaults().tooltip().getAsJsonArray("sectionOrder"));
        // Sections follow the listed order; non-primitive entries and unknown names are skipped,
        // and a name listed twice is rendered twice.
        for (JsonElement sectionValue : order) {
            if (!sectionValue.isJsonPrimitive()) continue;
            switch (sectionValue.getAsString()) {
                case "requirements" -> {
                    if (showStats) appendRequirements(definition, root, format, tooltip);
                }
                case "bonuses" -> {
                    if (showStats) appendBonuses(definition, root, format, tooltip);
                }
                case "scaling" -> {
                    if (showStats) appendScaling(definition, root, format, tooltip);
                }
                case "lore" -> appendLore(definition, tooltip);
                default -> {
                }
            }
        }
    }

    private static boolean hasTooltipContent(JsonObject template) {
        // Counts as content when the template has a non-empty components array, or a layout object
        // with a non-empty elements array.
        if (arrayOr(template, "components", new JsonArray()).size() > 0) return true;
        JsonElement layoutValue = template == null ? null : template.get("layout");
        if (layoutValue != null && layoutValue.isJsonObject()) {
            return arrayOr(layoutValue.getAsJsonObject(), "elements", new JsonArray()).size() > 0;
        }
        return false;
    }

    static boolean canEquip(ItemStack stack, EquipmentSlot slot, Entity entity, EquipmentSlot forcedSlot) {
        // A non-null forcedSlot rejects every other slot before the definition is read; after
        // that, a stack with no definition is never equippable and slotAllowed decides the rest.
        if (forcedSlot != null && slot != forcedSlot) return false;
        ItemDefinition definition = definition(stack);
        if (definition != null && slotAllowed(definition, slot)) return true;
        return false;
    }

    private static void appendLore(ItemDefinition definition, List<Component> tooltip) {
        for (JsonElement value : definition.lore()) {
            // Non-object lore entries and blank texts are dropped; translationKey and styles are
            // handed to RichTextComponentSupport.
            if (!value.isJsonObject()) continue;
            JsonObject line = value.getAsJsonObject();
            String text = StatSetDefinition.string(line, "text", "");
            if (!text.isBlank()) {
                tooltip.add(RichTextComponentSupport.component(text,
                        StatSetDefinition.bool(line, "translationKey", false),
                        arrayOr(line, "styles", new JsonArray())));
            }
        }
    }

    private static void appendRequirements(ItemDefinition definition, JsonObject root, JsonObject format, List<Component> tooltip) {
        // {stat} is the display name, {stat_id} the raw id and {required} the minimum, so under
        // the default pattern a Strength entry with minimum 5 reads "Strength: 5".
        String pattern = StatSetDefinition.string(format, "requirementFormat", "{stat}: {required}");
        for (JsonElement value : definition.requirements()) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject();
            String stat = StatSetDefinition.string(entry, "stat", "stat");
            tooltip.add(LorvifenGameEditorText.literal(apply(pattern, "stat", statName(root, stat), "stat_id", stat, "required", Integer.toString(StatSetDefinition.integer(entry, "minimum", 0)))));
        }
    }

    private static void appendBonuses(ItemDefinition definition, JsonObject root, JsonObject format, List<Component> tooltip) {
        // With the default pattern, an entry with amount 3 gives "Strength: +3", and a missing
        // amount gives "+0".
        String pattern = StatSetDefinition.string(format, "bonusFormat", "{stat}: +{amount}");
        for (JsonElement value : definition.statBonuses()) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject();
            String stat = StatSetDefinition.string(entry, "stat", "stat");
            tooltip.add(LorvifenGameEditorText.literal(apply(pattern, "stat", statName(root, stat), "stat_id", stat, "amount", Integer.toString(StatSetDefinition.integer(entry, "amount", 0)))));
        }
    }

    private static void appendScaling(ItemDefinition definition, JsonObject root, JsonObject format, List<Component> tooltip) {
        // {per_point} comes from Double.toString, so a value of 2 prints as "2.0", and {attribute}
        // is resolved through attributeName.
        String pattern = StatSetDefinition.string(format, "scalingFormat", "{stat}: +{per_point} {attribute}/point");
        for (JsonElement value : definition.scaling()) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject();
            String stat = StatSetDefinition.string(entry, "stat", "stat");
            tooltip.add(LorvifenGameEditorText.literal(apply(pattern,
                    "stat", statName(root, stat),
                    "stat_id", stat,
                    "attribute", attributeName(StatSetDefinition.string(entry, "attribute", "attribute")),
                    "per_point", Double.toString(StatSetDefinition.decimal(entry, "perPoint", 0.0)))));
        }
    }

    private static String statName(JsonObject itemRoot, String statId) {
        // Stat names come from the item's own _statSet.stats array; the first entry with a
        // matching id wins, and the raw id is returned when none matches or that entry has no
        // name.
        JsonElement stats = objectOr(itemRoot, "_statSet", new JsonObject()).get("stats");
        if (stats != null && stats.isJsonArray()) {
            for (JsonElement value : stats.getAsJsonArray()) {
                if (value.isJsonObject() && statId.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) return StatSetDefinition.string(value.getAsJsonObject(), "name", statId);
            }
        }
        return statId;
    }

    private static String attributeName(String attributeId) {
        // A registered attribute's translation is used only when it is non-blank and differs from
        // its key; otherwise a label is built from the id text.
        Attribute value = attribute(attributeId);
        if (value != null) {
            String key = MinecraftAttributeCompat.descriptionId(value);
            String translated = LorvifenGameEditorText.translateOrFallback(key, "");
            if (!translated.isBlank() && !translated.equals(key)) return translated;
        }
        String clean = attributeId == null ? "" : attributeId.trim();
        int colon = clean.indexOf(':');
        // For "minecraft:generic.attack_damage" this keeps "generic.attack_damage", then after the
        // last dot "attack_damage", which the loop turns into "Attack Damage"; a colon or dot at
        // the very end is not stripped.
        if (colon >= 0 && colon + 1 < clean.length()) clean = clean.substring(colon + 1);
        int dot = clean.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < clean.length()) clean = clean.substring(dot + 1);
        StringBuilder label = new StringBuilder(clean.length());
        boolean upper = true;
        // Underscores, hyphens and dots become spaces and capitalize the next character, other
        // characters keep their case, and trim drops spaces left by leading or trailing
        // separators.
        for (int i = 0; i < clean.length(); i++) {
            char character = clean.charAt(i);
            if (character == '_' || character == '-' || character == '.') {
                label.append(' ');
                upper = true;
            } else {
                label.append(upper ? Character.toUpperCase(character) : character);
                upper = false;
            }
        }
        return label.toString().trim();
    }

    private static Attribute attribute(String id) {
        // Unparsable or unregistered ids give null, and so does any runtime exception during
        // parsing or lookup.
        try {
            Identifier key = Identifier.tryParse(id);
            return key == null ? null : BuiltInRegistries.ATTRIBUTE.getOptional(key).orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean slotAllowed(ItemDefinition definition, EquipmentSlot slot) {
        // Each armor carrier maps to its single slot, weapon to either hand, and any other carrier
        // value allows every slot.
        return switch (definition.carrier()) {
            case "helmet" -> slot == EquipmentSlot.HEAD;
            case "chestplate" -> slot == EquipmentSlot.CHEST;
            case "leggings" -> slot == EquipmentSlot.LEGS;
            case "boots" -> slot == EquipmentSlot.FEET;
            case "weapon" -> slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            default -> true;
        };
    }

    private static String apply(String pattern, String... values) {
        String result = pattern == null ? "" : pattern;
        // Values come as name/value pairs, each {name} replaced everywhere in turn; a trailing
        // unpaired name is ignored and a null value becomes empty. Because replacement is
        // sequential, a substituted value containing a later placeholder is itself replaced.
        for (int index = 0; index + 1 < values.length; index += 2) {
            result = result.replace("{" + values[index] + "}", values[index + 1] == null ? "" : values[index + 1]);
        }
        return result;
    }

    private static JsonObject objectOr(JsonObject root, String key, JsonObject fallback) {
        JsonElement value = root == null ? null : root.get(key);
        // A present value is returned as the live JSON object, while the fallback is deep-copied
        // so the caller's default object is never handed out.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : fallback.deepCopy();
    }

    private static JsonArray arrayOr(JsonObject root, String key, JsonArray fallback) {
        JsonElement value = root == null ? null : root.get(key);
        // Same contract as objectOr, for arrays.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : fallback.deepCopy();
    }

    private static int rgb(String value) {
        // Surrounding spaces and every '#' are removed; an 8-digit value keeps its first six
        // digits, so "FFAA00CC" reads as 0xFFAA00.
        String clean = value == null ? "" : value.trim().replace("#", "");
        if (clean.length() == 8) clean = clean.substring(0, 6);
        try {
            return clean.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(clean, 16) : 0xFFFFFFFF;
        } catch (NumberFormatException ignored) {
            return 0xFFFFFFFF;
        }
    }
}
