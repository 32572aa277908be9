/*
 * Rebuilds a player's stat-driven attribute modifiers. reapply first removes every modifier
 * recorded by the previous call. It then adds transient modifiers from the active stat set's
 * effects, from equipped item scaling and requirement penalties, and from active item-set tiers.
 * Each modifier id is a name-based UUID of its origin parts, so the same source always gets the
 * same id. Every added modifier is recorded as "attribute|id" in one set, saved joined by ";" for
 * the next removal. Equipment handling runs only when the active set is enabled, while item-set
 * tiers run either way.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.item.ItemDefinition;
import net.lorvifen.gameeditor.item.ItemSetRuntimeService;
import net.lorvifen.gameeditor.item.ItemSetRuntimeSnapshot;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/** Replaces stat-owned transient Minecraft attribute modifiers with current values. */
public final class StatRuntimeService {
    private static final String APPLIED_KEY = "lorvifen_rpg_maker.stat.applied_attributes";

    private StatRuntimeService() {
    }

    public static void reapply(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Removal must come first so that modifiers from the previous pass do not remain alongside
        // the new ones with stale amounts.
        removePrevious(player);
        StatSetDefinition set = StatSetIndex.active();
        Set<String> fresh = new HashSet<>();
        if (set.enabled()) {
            for (JsonElement statElement : set.stats()) {
                if (!statElement.isJsonObject()) continue;
                JsonObject stat = statElement.getAsJsonObject();
                if (!StatSetDefinition.bool(stat, "enabled", true)) continue;
                String statId = StatSetDefinition.string(stat, "id", "");
                int value = StatValueService.effective(player, statId);
                JsonElement effectsElement = stat.get("effects");
                if (effectsElement == null || !effectsElement.isJsonArray()) continue;
                // The index counts every array entry, including skipped ones, so a modifier id
                // stays tied to the entry's position in the effects array.
                int index = 0;
                for (JsonElement effectElement : effectsElement.getAsJsonArray()) {
                    if (!effectElement.isJsonObject()) {
                        index++;
                        continue;
                    }
                    JsonObject effect = effectElement.getAsJsonObject();
                    if (!"attribute".equalsIgnoreCase(StatSetDefinition.string(effect, "type", "attribute"))) {
                        index++;
                        continue;
                    }
                    String attributeId = StatSetDefinition.string(effect, "attribute", "");
                    Holder<Attribute> attribute = attribute(attributeId);
                    AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                    // With base 2, perPoint 0.5 and an effective value of 10, the amount is 7.0.
                    // Amounts that are non-finite or smaller than 1e-7 in magnitude, and unknown
                    // attributes, add nothing and are not recorded.
                    double amount = StatSetDefinition.decimal(effect, "base", 0.0)
                            + StatSetDefinition.decimal(effect, "perPoint", 0.0) * value;
                    if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0e-7) {
                        Identifier modifierId = modifierId("stat",
                                set.id(),
                                statId,
                                attributeId,
                                Integer.toString(index));
                        instance.addTransientModifier(new AttributeModifier(
                                modifierId,
                                amount,
                                operation(StatSetDefinition.string(effect, "operation", "add"))));
                        fresh.add(attributeId + "|" + modifierId);
                    }
                    index++;
                }
            }
            applyEquipmentScaling(player, fresh);
        }
        applyItemSetAttributes(player, ItemSetRuntimeService.snapshot(player), fresh);
        // Saving exactly the ids added in this pass lets the next removePrevious undo them all.
        LorvifenPersistentData.get(player).putString(APPLIED_KEY, String.join(";", fresh));
        // A lowered max health can leave current health above it; the client is told the old and
        // new values before health is cut.
        float previousHealth = player.getHealth();
        if (previousHealth > player.getMaxHealth()) {
            float clamped = player.getMaxHealth();
            StatNetwork.sendHealthClamp(player, previousHealth, clamped);
            player.setHealth(clamped);
        }
    }

    /**
     * For each slot holding an item with a server definition, the requirement penalty is applied
     * first, then each scaling entry. A scaling amount is perPoint × the effective stat from the
     * item's own stat set × performance. For example, perPoint 0.2, stat 15 and performance 0.5
     * give 1.5.
     */
    private static void applyEquipmentScaling(ServerPlayer player, Set<String> fresh) {
        for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(equipmentSlot);
            ItemDefinition definition = StatValueService.serverDefinition(stack);
            if (definition == null) {
                continue;
            }
            double performance = StatValueService.performanceMultiplier(player, definition);
            applyDefinitionAttributePenalty(player, equipmentSlot, definition, performance, fresh);
            int index = 0;
            for (JsonElement scalingElement : definition.scaling()) {
                if (!scalingElement.isJsonObject()) {
                    index++;
                    continue;
                }
                JsonObject scaling = scalingElement.getAsJsonObject();
                String slot = StatSetDefinition.string(scaling, "slot", "any");
                // Only the lowercase "any" is a wildcard; other slot names are compared
                // case-insensitively with slotName.
                if (!"any".equals(slot) && !slotName(equipmentSlot).equalsIgnoreCase(slot)) {
                    index++;
                    continue;
                }
                String attributeId = StatSetDefinition.string(scaling, "attribute", "");
                Holder<Attribute> attribute = attribute(attributeId);
                AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                String statId = StatSetDefinition.string(scaling, "stat", "");
                double amount = StatSetDefinition.decimal(scaling, "perPoint", 0.0)
                        * StatValueService.effective(player,
                        definition.statSet(),
                        statId)
                        * performance;
                if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0e-7) {
                    Identifier modifierId = modifierId("scaling",
                            definition.id(),
                            slotName(equipmentSlot),
                            statId,
                            attributeId,
                            Integer.toString(index));
                    instance.addTransientModifier(new AttributeModifier(
                            modifierId,
                            amount,
                            operation(StatSetDefinition.string(scaling, "operation", "add"))));
                    fresh.add(attributeId + "|" + modifierId);
                }
                index++;
            }
        }
    }

    /**
     * Runs only when performance is below 1. It adds a counter-modifier for each of the item's
     * configured attribute modifiers, so the combined effect scales down with performance. The
     * index advances once per entry on both branches.
     */
    private static void applyDefinitionAttributePenalty(ServerPlayer player,
                                                        EquipmentSlot equipmentSlot,
                                                        ItemDefinition definition,
                                                        double performance,
                                                        Set<String> fresh) {
        if (performance >= 0.9999999) return;
        int index = 0;
        for (JsonElement modifierElement : definition.attributeModifiers()) {
            if (!modifierElement.isJsonObject()) {
                index++;
                continue;
            }
            JsonObject modifier = modifierElement.getAsJsonObject();
            String configuredSlot = StatSetDefinition.string(modifier, "slot", "any");
            if (!"any".equals(configuredSlot)
                    && !slotName(equipmentSlot).equalsIgnoreCase(configuredSlot)) {
                index++;
                continue;
            }
            String attributeId = StatSetDefinition.string(modifier, "attribute", "");
            Holder<Attribute> attribute = attribute(attributeId);
            AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
            String operation = StatSetDefinition.string(modifier, "operation", "add");
            double originalAmount = StatSetDefinition.decimal(modifier, "amount", 0.0);
            double amount = performanceCorrection(originalAmount, operation, performance);
            if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0e-7) {
                Identifier modifierId = modifierId("requirement_penalty",
                        definition.id(),
                        slotName(equipmentSlot),
                        attributeId,
                        Integer.toString(index++));
                instance.addTransientModifier(new AttributeModifier(
                        modifierId,
                        amount,
                        operation(operation)));
                fresh.add(attributeId + "|" + modifierId);
            } else {
                index++;
            }
        }
    }

    /**
     * Each active tier adds its attributeModifiers entries unchanged. The piece count is part of
     * the id, so the same entry index in different tiers of one set gets distinct ids.
     */
    private static void applyItemSetAttributes(ServerPlayer player,
                                               ItemSetRuntimeSnapshot snapshot,
                                               Set<String> fresh) {
        for (ItemSetRuntimeSnapshot.ActiveTier active : snapshot.activeTiers()) {
            JsonElement modifiersElement = active.tier().get("attributeModifiers");
            if (modifiersElement == null || !modifiersElement.isJsonArray()) continue;
            int index = 0;
            for (JsonElement modifierElement : modifiersElement.getAsJsonArray()) {
                if (!modifierElement.isJsonObject()) {
                    index++;
                    continue;
                }
                JsonObject modifier = modifierElement.getAsJsonObject();
                String attributeId = StatSetDefinition.string(modifier, "attribute", "");
                Holder<Attribute> attribute = attribute(attributeId);
                AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                double amount = StatSetDefinition.decimal(modifier, "amount", 0.0);
                if (instance != null && Double.isFinite(amount) && Math.abs(amount) >= 1.0e-7) {
                    Identifier modifierId = modifierId("item_set",
                            active.definition().id(),
                            Integer.toString(active.pieces()),
                            attributeId,
                            Integer.toString(index));
                    instance.addTransientModifier(new AttributeModifier(
                            modifierId,
                            amount,
                            operation(StatSetDefinition.string(modifier, "operation", "add"))));
                    fresh.add(attributeId + "|" + modifierId);
                }
                index++;
            }
        }
    }

    /**
     * Performance is clamped to 0..1. For additive operations the correction is amount × (p − 1):
     * amount 4 at p 0.25 gives −3, leaving 1. For multiply_total, multipliers combine by product,
     * so the correction is (1 + a·p)/(1 + a) − 1: a 0.5 at p 0.5 gives −0.1667, and 1.5 × 0.8333 =
     * 1.25. A zero original multiplier returns 0 to avoid dividing by zero.
     */
    static double performanceCorrection(double configuredAmount,
                                        String operationName,
                                        double performance) {
        double performanceMultiplier = Math.max(0.0, Math.min(1.0, performance));
        if ("multiply_total".equalsIgnoreCase(operationName)) {
            double originalMultiplier = 1.0 + configuredAmount;
            if (Math.abs(originalMultiplier) < 1.0e-7) return 0.0;
            double correctedMultiplier = 1.0 + configuredAmount * performanceMultiplier;
            return correctedMultiplier / originalMultiplier - 1.0;
        }
        return configuredAmount * (performanceMultiplier - 1.0);
    }

    private static void removePrevious(ServerPlayer player) {
        String stored = LorvifenPersistentData.get(player).getStringOr(APPLIED_KEY, "");
        // Entries with no "|" or with "|" first or last are skipped, as are unknown attributes and
        // unparseable ids. The key is removed afterwards in every case.
        if (!stored.isBlank()) for (String entry : stored.split(";")) {
            int separator = entry.indexOf('|');
            if (separator <= 0 || separator >= entry.length() - 1) continue;
            Holder<Attribute> attribute = attribute(entry.substring(0, separator));
            AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
            Identifier modifierId = Identifier.tryParse(entry.substring(separator + 1));
            if (instance != null && modifierId != null) {
                instance.removeModifier(modifierId);
            }
        }
        LorvifenPersistentData.get(player).remove(APPLIED_KEY);
    }

    public static UUID uuid(String... parts) {
        // Joining with a NUL separator keeps ("a","bc") and ("ab","c") distinct before hashing
        // into a name-based UUID.
        return UUID.nameUUIDFromBytes(String.join("\0", parts).getBytes(StandardCharsets.UTF_8));
    }

    private static Identifier modifierId(String... parts) {
        return Identifier.fromNamespaceAndPath("lorvifen_rpg_maker",
                "stat/" + uuid(parts).toString());
    }

    public static AttributeModifier.Operation operation(String value) {
        // Null, "add" and any unrecognized name all map to ADD_VALUE.
        return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
            case "multiply_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case "multiply_total" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }

    public static String slotName(EquipmentSlot equipmentSlot) {
        // A null slot maps to "any", the same word the slot filters treat as a wildcard.
        if (equipmentSlot == null) {
            return "any";
        }
        return switch (equipmentSlot) {
            case MAINHAND -> "mainhand";
            case OFFHAND -> "offhand";
            case HEAD -> "head";
            case CHEST -> "chest";
            case LEGS -> "legs";
            case FEET -> "feet";
            case BODY -> "body";
            case SADDLE -> "saddle";
        };
    }

    private static Holder<Attribute> attribute(String raw) {
        // Only the older max health id is translated; any other id must match the registry as
        // given. Callers treat a null result as "skip this entry".
        String id = "minecraft:generic.max_health".equals(raw) ? "minecraft:max_health" : raw;
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? null : BuiltInRegistries.ATTRIBUTE.get(parsed).orElse(null);
    }
}
