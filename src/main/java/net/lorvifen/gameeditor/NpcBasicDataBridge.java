/*
 * Moves the NPC basic editor's JSON to and from living entities. When the registry has an actor
 * for the entity, read and apply hand off to it. Otherwise readCustomNpc and applyCustomNpc work
 * through the PROPERTIES table and a set of special keys. Each value is reached by reflection:
 * holder follows a dotted field path to a data object, property reads through a getter or a field,
 * and setProperty writes through a setter or a field after convert has coerced the value. The
 * faction catalog is edited in the live faction map. Death rules are kept as JSON text in the
 * persistent tag. The lock state comes from the actor extension or from reflective probes of the
 * TACZ Fire and CTF classes.
 */
package net.lorvifen.gameeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.lorvifen.gameeditor.api.npc.NpcActor;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.hitbox.NpcDisplayHitbox;
import net.lorvifen.gameeditor.npccombat.NpcAttackLockState;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.visibility.NpcRenderVisibilityProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class NpcBasicDataBridge {
    /**
     * Persistent-tag key whose value is the death rules as JSON array text. storedDeathRules reads
     * it and storeDeathRules writes or removes it.
     */
    public static final String ON_DEATH_FACTION_RULES_TAG = "lorvifen_rpg_maker_on_death_faction_rules";
    /**
     * In taczFireState, the presence of this persistent key alone marks TACZ Fire as installed. A
     * stored truthy string marks the NPC as managed.
     */
    private static final String TACZ_FIRE_NPC_KEY = "tacznpcfire.taczFireNpc";
    /** Armor rows of the inventory tab, head first. */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * The editor keys read and written straight on a CustomNPCs data object: section, key, the
     * NPC field holding the data object, then the property names tried in turn (getter, setter or
     * field of that name).
     */
    private static final String[][] PROPERTIES = {
            {"display", "name", "display", "name"}, {"display", "title", "display", "title"},
            {"display", "skinTexture", "display", "skinTexture"}, {"display", "skinUrl", "display", "skinUrl"},
            {"display", "skinPlayer", "display", "skinPlayer"}, {"display", "capeTexture", "display", "capeTexture"},
            {"display", "overlayTexture", "display", "overlayTexture"}, {"display", "showName", "display", "showName"},
            {"display", "size", "display", "size"}, {"display", "tint", "display", "tint"},
            {"display", "bossbar", "display", "bossbar"}, {"display", "hitboxState", "display", "hitboxState"},
            {"display", "livingAnimation", "display", "hasLivingAnimation"}, {"display", "showLayers", "display", "showLayers"},
            {"display", "overlayGlowing", "display", "overlayGlowing"},
            {"faction", "attackHostileFactions", "ais", "attackHostileFactions"},
            {"faction", "defendFactionMembers", "ais", "defendFactionMembers"},
            {"combat", "maxHealth", "stats", "maxHealth"}, {"combat", "aggroRange", "stats", "aggroRange"},
            {"combat", "healthRegen", "stats", "healthRegen"}, {"combat", "combatRegen", "stats", "combatRegen"},
            {"combat", "respawnTime", "stats", "respawnTime"}, {"combat", "creatureType", "stats", "creatureType"},
            {"combat", "immuneToFire", "stats", "immuneToFire"}, {"combat", "canDrown", "stats", "canDrown"},
            {"combat", "noFallDamage", "stats", "noFallDamage"}, {"combat", "potionImmune", "stats", "potionImmune"},
            {"combat", "burnInSun", "stats", "burnInSun"}, {"combat", "ignoreCobweb", "stats", "ignoreCobweb"},
            {"combat", "meleeStrength", "stats.melee", "strength"}, {"combat", "meleeDelay", "stats.melee", "delay"},
            {"combat", "meleeRange", "stats.melee", "range"}, {"combat", "meleeKnockback", "stats.melee", "knockback"},
            {"combat", "rangedStrength", "stats.ranged", "strength"}, {"combat", "rangedSpeed", "stats.ranged", "speed"},
            {"combat", "rangedRange", "stats.ranged", "range"}, {"combat", "rangedAccuracy", "stats.ranged", "accuracy"},
            {"combat", "rangedBurst", "stats.ranged", "burst"}, {"combat", "rangedShotCount", "stats.ranged", "shotCount"},
            {"combat", "rangedAimAnimation", "stats.ranged", "aimAnimation"},
            {"ai", "walkingSpeed", "ais", "walkingSpeed"}, {"ai", "wanderingRange", "ais", "wanderingRange"},
            {"ai", "movingType", "ais", "movingType"}, {"ai", "standingType", "ais", "standingType"},
            {"ai", "animation", "ais", "animation"}, {"ai", "retaliateType", "ais", "retaliateType"},
            {"ai", "doorInteract", "ais", "doorInteract"}, {"ai", "sheltersFrom", "ais", "sheltersFrom"},
            {"ai", "canSwim", "ais", "canSwim"}, {"ai", "attackLOS", "ais", "attackLOS"},
            {"ai", "returnsHome", "ais", "returnsHome"}, {"ai", "avoidsWater", "ais", "avoidsWater"},
            {"ai", "leapAtTarget", "ais", "leapAtTarget"}, {"ai", "attackInvisible", "ais", "attackInvisible"},
            {"ai", "interactWithNPCs", "ais", "interactWithNPCs"}, {"ai", "stopOnInteract", "ais", "stopOnInteract"},
            {"ai", "canSprint", "ais", "canSprint"}, {"ai", "avoidsSun", "ais", "avoidsSun"},
            {"inventory", "lootMode", "inventory", "lootMode"}, {"inventory", "minExp", "inventory", "minExp"},
            {"inventory", "maxExp", "inventory", "maxExp"}
    };

    private NpcBasicDataBridge() {}

    /**
     * A null entity gives an empty object. An entity the registry knows as an NPC but has no actor
     * for raises an IllegalStateException. Any other living entity gets entityId plus a display
     * section with its name, render visibility, model renderer and hitbox.
     */
    public static JsonObject read(LivingEntity npc) {
        if (npc == null) return new JsonObject();
        Optional<NpcActor> actor = NpcActorRegistry.find(npc);
        // The actor's data is deep-copied, so later edits by the caller do not reach it.
        if (actor.isPresent()) return actor.get().access().basicData().deepCopy();
        if (NpcActorRegistry.isNpc(npc)) throw new IllegalStateException("npc_provider_unavailable");
        JsonObject root = new JsonObject();
        JsonObject display = new JsonObject();
        root.addProperty("entityId", npc.getId());
        display.addProperty("name", npc.getName().getString());
        display.add("renderVisibility", NpcRenderVisibilityProfile.read(npc).toEditorJson());
        display.add("modelRenderer", NpcModelSettingsStore.loadExplicit(npc).toJson());
        NpcDisplayHitbox.readInto(npc, display);
        root.add("display", display);
        return root;
    }

    /**
     * There is no fallback here: without an actor this raises an IllegalArgumentException. A null
     * root is sent as an empty object.
     */
    public static void apply(LivingEntity npc, JsonObject root) {
        NpcActor actor = NpcActorRegistry.find(npc).orElseThrow(() -> new IllegalArgumentException("npc_provider_unavailable"));
        actor.access().applyBasic(root == null ? new JsonObject() : root.deepCopy());
    }

    /**
     * The NPC basic editor's data of a CustomNPCs NPC: the display, faction, combat, AI and
     * inventory tabs read from the NPC's own data objects, plus what DRM keeps for it (render
     * visibility, model renderer, hitbox, death faction rules) and the lock state. A property the
     * NPC does not have is left out, and the editor shows its default.
     */
    public static JsonObject readCustomNpc(LivingEntity npc) {
        JsonObject root = new JsonObject();
        // A null entity gives an object with no sections at all, not even entityId.
        if (npc == null) return root;
        root.addProperty("entityId", npc.getId());
        // The message is filled only when the NPC is locked, otherwise it is an empty string.
        // editorLockMessage runs both probes again.
        boolean locked = editorLocked(npc);
        root.addProperty("editorLocked", locked);
        root.addProperty("editorLockMessage", locked ? editorLockMessage(npc) : "");
        // Each probe reports installed, managed and message on its own, so the editor can show
        // which system holds the NPC.
        root.add("taczFire", taczFireState(npc));
        root.add("ctfNpc", ctfNpcState(npc));
        // The sections must exist before the table loop, because putValue writes into
        // root.getAsJsonObject(section), which returns null for a missing key.
        for (String section : new String[] {"display", "faction", "combat", "ai", "inventory"}) root.add(section, new JsonObject());
        for (String[] entry : PROPERTIES) {
            // A missing data object makes holder return null, property then returns null, and
            // putValue leaves the key out. For example, the row combat/meleeStrength follows npc →
            // stats → melee and then tries getStrength(), isStrength() and a strength field.
            Object value = property(holder(npc, entry[2]), Arrays.copyOfRange(entry, 3, entry.length));
            putValue(root.getAsJsonObject(entry[0]), entry[1], value);
        }

        JsonObject display = root.getAsJsonObject("display");
        Object displayData = holder(npc, "display");
        putValue(display, "visible", property(displayData, "visible"));
        // skinType 1 is a player skin, 2 a URL, anything else a texture.
        Object skinType = property(displayData, "skinType");
        // A missing or non-numeric skinType counts as 0. For example, 2 gives "url", 1 gives
        // "player", and 0 or 5 gives "texture".
        int type = skinType instanceof Number number ? number.intValue() : 0;
        display.addProperty("textureMode", type == 2 ? "url" : type == 1 ? "player" : "texture");
        display.add("renderVisibility", NpcRenderVisibilityProfile.read(npc).toEditorJson());
        display.add("modelRenderer", NpcModelSettingsStore.loadExplicit(npc).toJson());
        // This flag tells applyCustomNpc whether to save the model settings. Without it, a
        // read-then-save would store the loaded settings as explicit.
        display.addProperty("modelRendererExplicit", NpcModelSettingsStore.hasExplicit(npc));
        NpcDisplayHitbox.readInto(npc, display);

        JsonObject faction = root.getAsJsonObject("faction");
        Object ownFaction = property(npc, "faction");
        // A missing faction, or an id that cannot be read as an int, is reported as faction 0.
        int factionId = intOf(property(ownFaction, "id"), 0);
        faction.addProperty("id", factionId);
        faction.addProperty("name", Objects.toString(property(ownFaction, "name"), ""));
        faction.add("options", factionOptions());
        // The NPC's own faction id is the default, so a stored rule that names no faction is shown
        // against this NPC's faction.
        faction.add("deathRules", normalizeDeathRules(storedDeathRules(npc), factionId));

        JsonObject combat = root.getAsJsonObject("combat");
        Object ranged = holder(npc, "stats.ranged");
        // The two delays are read outside the table because they are written back together through
        // setDelay.
        putValue(combat, "rangedMinDelay", property(ranged, "minDelay"));
        putValue(combat, "rangedMaxDelay", property(ranged, "maxDelay"));
        // The attack toggles come from NpcAttackLockState, not from the NPC's data objects.
        combat.addProperty("meleeEnabled", NpcAttackLockState.isMeleeAttackEnabled(npc));
        combat.addProperty("rangedEnabled", NpcAttackLockState.isRangedAttackEnabled(npc));

        JsonObject inventory = root.getAsJsonObject("inventory");
        inventory.add("rightHand", stackJson(npc.getItemBySlot(EquipmentSlot.MAINHAND)));
        inventory.add("leftHand", stackJson(npc.getItemBySlot(EquipmentSlot.OFFHAND)));
        JsonArray armor = new JsonArray();
        // The armor array always holds four rows, head to feet. An empty slot gives item "" and
        // count 0.
        for (EquipmentSlot slot : ARMOR) armor.add(stackJson(npc.getItemBySlot(slot)));
        inventory.add("armor", armor);
        Object inventoryData = holder(npc, "inventory");
        // getProjectile may return a script-side wrapper; mcStack unwraps it or gives an empty
        // stack.
        inventory.add("projectile", stackJson(mcStack(invoke(inventoryData, "getProjectile"))));
        JsonArray drops = new JsonArray();
        // Drops and chances are paired by position. Either one may be a map or a collection;
        // values flattens both in iteration order.
        List<Object> dropStacks = values(property(inventoryData, "drops"));
        List<Object> chances = values(property(inventoryData, "dropChances"));
        for (int i = 0; i < dropStacks.size(); i++) {
            JsonObject drop = stackJson(mcStack(dropStacks.get(i)));
            // A missing or non-numeric chance counts as 100. For example, with three drops and two
            // chances, the third drop reads "100".
            double chance = i < chances.size() && chances.get(i) instanceof Number number ? number.doubleValue() : 100.0D;
            // Written as the editor types it: "100", "12.5".
            drop.addProperty("chance", chance == Math.rint(chance) ? Long.toString((long) chance) : Double.toString(chance));
            drops.add(drop);
        }
        inventory.add("drops", drops);
        return root;
    }

    /**
     * Writes the NPC basic editor's data back to a CustomNPCs NPC. Only keys present are written,
     * so a partial object changes only what it names. Saving always stores the render visibility
     * (opting the NPC into DRM render-only visibility) and, when the editor set it, applies the model.
     */
    public static void applyCustomNpc(LivingEntity npc, JsonObject data) {
        // A null entity or a null data object writes nothing.
        if (npc == null || data == null) return;
        JsonArray globalFactions = array(object(data, "faction"), "globalFactions");
        // The catalog goes first, so the NPC's own faction below is looked up in the updated list.
        if (globalFactions != null && !globalFactions.isEmpty()) applyGlobalFactions(globalFactions);
        for (String[] entry : PROPERTIES) {
            JsonObject section = object(data, entry[0]);
            JsonElement value = section == null ? null : section.get(entry[1]);
            // Only primitives are written, so a JSON null, object or array under a table key
            // leaves the property as it is. A missing data object, or a property that no setter or
            // field takes, is skipped without notice.
            if (value != null && value.isJsonPrimitive()) {
                setProperty(holder(npc, entry[2]), primitive(value), Arrays.copyOfRange(entry, 3, entry.length));
            }
        }

        JsonObject display = object(data, "display");
        if (display != null) {
            Object displayData = holder(npc, "display");
            // Mirrors the read mapping. Any mode other than "url" or "player" stores skin type 0.
            if (display.has("textureMode")) {
                String mode = string(display, "textureMode", "texture");
                setProperty(displayData, "url".equals(mode) ? 2 : "player".equals(mode) ? 1 : 0, "skinType");
            }
            JsonObject renderVisibility = object(display, "renderVisibility");
            // Written whenever the object is present, even if nothing in it changed.
            if (renderVisibility != null) NpcRenderVisibilityProfile.writeFromEditor(npc, renderVisibility);
            JsonObject model = object(display, "modelRenderer");
            // Settings are saved only when modelRendererExplicit is true. Otherwise the stored
            // model settings stay as they are.
            if (model != null && boolValue(display, "modelRendererExplicit", false)) {
                NpcModelApi.saveSettings(npc, NpcModelSettings.fromJson(model));
            }
            // After the size, so the hitbox's own defaults follow the new size.
            if (display.has("hitboxWidth")) NpcDisplayHitbox.writeFrom(npc, display);
        }

        JsonObject faction = object(data, "faction");
        if (faction != null) {
            // A missing or unreadable id gives -1, and an id not in the catalog gives null. In
            // both cases the NPC keeps its faction.
            int factionId = intValue(faction, "id", -1);
            Object chosen = factionId < 0 ? null : factionsById().get(factionId);
            if (chosen != null) setProperty(npc, chosen, "faction");
            JsonElement rules = faction.get("deathRules");
            // A rule with no faction of its own gets the submitted id. When no id was sent (-1),
            // it gets faction 0. An array that normalizes to empty removes the stored tag.
            if (rules != null && rules.isJsonArray()) storeDeathRules(npc, normalizeDeathRules(rules.getAsJsonArray(), Math.max(0, factionId)));
        }

        JsonObject combat = object(data, "combat");
        if (combat != null) {
            Object ranged = holder(npc, "stats.ranged");
            // setDelay takes both bounds, so a missing one falls back to the current value, or to
            // 20 or 40 when that cannot be read. For example, sending only rangedMinDelay 10 while
            // the max is 60 calls setDelay(10, 60).
            if (combat.has("rangedMinDelay") || combat.has("rangedMaxDelay")) {
                invoke(ranged, "setDelay", intValue(combat, "rangedMinDelay", intOf(property(ranged, "minDelay"), 20)),
                        intValue(combat, "rangedMaxDelay", intOf(property(ranged, "maxDelay"), 40)));
            }
            // Same pattern: a toggle that was not sent keeps its current state.
            if (combat.has("meleeEnabled") || combat.has("rangedEnabled")) {
                NpcAttackLockState.setAttacksEnabled(npc, boolValue(combat, "meleeEnabled", NpcAttackLockState.isMeleeAttackEnabled(npc)),
                        boolValue(combat, "rangedEnabled", NpcAttackLockState.isRangedAttackEnabled(npc)));
            }
        }

        JsonObject inventory = object(data, "inventory");
        if (inventory != null) {
            // A present key holding a non-object or an unknown item clears the slot with an empty
            // stack.
            if (inventory.has("rightHand")) npc.setItemSlot(EquipmentSlot.MAINHAND, stack(object(inventory, "rightHand")));
            if (inventory.has("leftHand")) npc.setItemSlot(EquipmentSlot.OFFHAND, stack(object(inventory, "leftHand")));
            JsonArray armor = array(inventory, "armor");
            // Only the first min(4, size) armor slots are written, so a shorter array leaves the
            // later slots alone. A non-object row clears its slot.
            for (int i = 0; armor != null && i < ARMOR.length && i < armor.size(); i++) {
                npc.setItemSlot(ARMOR[i], stack(armor.get(i).isJsonObject() ? armor.get(i).getAsJsonObject() : null));
            }
            Object inventoryData = holder(npc, "inventory");
            if (inventory.has("projectile")) setProjectile(inventoryData, stack(object(inventory, "projectile")));
            JsonArray drops = array(inventory, "drops");
            if (drops != null) {
                List<Object> stacks = new ArrayList<>();
                List<Object> chances = new ArrayList<>();
                // Empty stacks are skipped, and each chance is added together with its stack, so
                // the two lists stay aligned by index. getAsJsonObject below is only reached for
                // object rows, because any other row gives an empty stack and is skipped.
                for (JsonElement element : drops) {
                    ItemStack drop = stack(element.isJsonObject() ? element.getAsJsonObject() : null);
                    if (drop.isEmpty()) continue;
                    stacks.add(drop);
                    chances.add(chance(element.getAsJsonObject()));
                }
                // Both lists are replaced, even when empty. An empty drops array therefore clears
                // every drop.
                replaceValues(inventoryData, stacks, "drops");
                replaceValues(inventoryData, chances, "dropChances");
            }
        }
    }

    /**
     * Applies the faction catalog of the faction editor (and of the NPC basic editor's global
     * tab) to CustomNPCs: entries flagged "delete" are removed, entries with a negative id are new
     * factions and get the next free id, and the others are updated (or created under their id).
     */
    public static void applyGlobalFactions(JsonArray catalog) {
        // factions is a sorted copy keyed by int, and live is the controller's own map. Both are
        // updated together, so a second new entry in the same catalog gets an id above the first.
        TreeMap<Integer, Object> factions = factionsById();
        Object controllerFactions = factionMap();
        // This check runs before the null-catalog check, so a missing faction map raises the
        // exception even for a null catalog.
        if (!(controllerFactions instanceof Map<?, ?>)) throw new IllegalStateException("CustomNPCs factions are unavailable.");
        @SuppressWarnings("unchecked")
        Map<Object, Object> live = (Map<Object, Object>) controllerFactions;
        if (catalog == null) return;
        for (JsonElement element : catalog) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            int id = intValue(entry, "id", -1);
            if (boolValue(entry, "delete", false)) {
                // An entry flagged for deletion whose id is negative, or not in the live map,
                // changes nothing.
                if (id >= 0 && live.remove(id) != null) factions.remove(id);
                continue;
            }
            Object faction = id < 0 ? null : factions.get(id);
            if (faction == null) {
                faction = newFaction();
                // A new faction gets the highest existing id plus one. For example, ids 0, 1 and 5
                // give 6, and an empty map gives 0. A non-negative id that is not in the map is
                // created under that id. newFaction may throw partway through the loop, after
                // earlier entries are already applied.
                if (id < 0) id = factions.isEmpty() ? 0 : factions.lastKey() + 1;
                setProperty(faction, id, "id");
                live.put(id, faction);
                factions.put(id, faction);
            }
            // Every field is overwritten, and a missing key resets it to its default: name
            // "Faction N", color 0xFFFFFF, 0 points, flags false. So a partial entry resets what
            // it leaves out.
            setProperty(faction, string(entry, "name", "Faction " + id), "name");
            setProperty(faction, intValue(entry, "color", 0xFFFFFF), "color");
            setProperty(faction, intValue(entry, "defaultPoints", 0), "defaultPoints");
            setProperty(faction, intValue(entry, "neutralPoints", 0), "neutralPoints");
            setProperty(faction, intValue(entry, "friendlyPoints", 0), "friendlyPoints");
            // The flag is written under whichever of the two names the faction accepts first.
            setProperty(faction, boolValue(entry, "hidden", false), "isHidden", "hideFaction");
            setProperty(faction, boolValue(entry, "attackedByMobs", false), "attackedByMobs");
            List<Object> hostile = new ArrayList<>();
            JsonArray ids = array(entry, "hostileIds");
            // Hostile ids that are non-numeric or negative are dropped. The faction's hostile list
            // is replaced as a whole.
            for (int i = 0; ids != null && i < ids.size(); i++) {
                int hostileId = intOf(primitive(ids.get(i)), -1);
                if (hostileId >= 0) hostile.add(hostileId);
            }
            replaceValues(faction, hostile, "hostileIds");
        }
    }

    public static JsonArray readStoredDeathRules(LivingEntity npc) {
        // Rules without a faction of their own resolve to faction 0 here.
        return normalizeDeathRules(storedDeathRules(npc), 0);
    }

    private static JsonArray storedDeathRules(LivingEntity npc) {
        JsonArray rules = new JsonArray();
        if (npc == null) return rules;
        // Missing text, text that does not parse, or JSON that is not an array all give an empty
        // array. Any runtime exception is swallowed.
        try {
            CompoundTag tag = LorvifenPersistentData.get(npc);
            if (tag == null || !DrmNbt.contains(tag, ON_DEATH_FACTION_RULES_TAG, 8)) return rules;
            JsonElement parsed = JsonParser.parseString(tag.getStringOr(ON_DEATH_FACTION_RULES_TAG, ""));
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : rules;
        } catch (RuntimeException ignore) {
            return rules;
        }
    }

    /**
     * Accepts the aliases factionId or id, op or mode, and points or amount, and drops entries
     * that are not objects or that have a negative faction. For example,
     * {"id":3,"mode":"take","amount":-5} becomes {factionId:3, op:"decrease", points:5}, while
     * {"op":"set","points":-10} keeps -10.
     */
    private static JsonArray normalizeDeathRules(JsonArray raw, int defaultFactionId) {
        JsonArray normalized = new JsonArray();
        if (raw == null) return normalized;
        for (JsonElement element : raw) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            int factionId = intValue(source, "factionId", intValue(source, "id", defaultFactionId));
            if (factionId < 0) continue;
            String op = normalizeDeathRuleOp(string(source, "op", string(source, "mode", "increase")));
            int points = intValue(source, "points", intValue(source, "amount", 0));
            // For increase and decrease the sign is dropped, so only op sets the direction.
            if (!"set".equals(op)) points = Math.abs(points);
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", factionId);
            rule.addProperty("op", op);
            rule.addProperty("points", points);
            normalized.add(rule);
        }
        return normalized;
    }

    private static String normalizeDeathRuleOp(String op) {
        // Matching is done after trimming and lowercasing. Null or any unrecognised word becomes
        // "increase".
        String clean = op == null ? "" : op.trim().toLowerCase();
        if ("set".equals(clean)) return "set";
        if ("decrease".equals(clean) || "take".equals(clean) || "remove".equals(clean) || "subtract".equals(clean)) return "decrease";
        return "increase";
    }

    /**
     * True for a key of any tag type, unlike persistentBoolean, which reads only the string kind
     * checked below.
     */
    private static boolean persistentHas(LivingEntity npc, String key) {
        if (npc == null || key == null || key.isBlank()) return false;
        try {
            CompoundTag tag = LorvifenPersistentData.get(npc);
            return tag != null && tag.contains(key);
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    private static boolean persistentBoolean(LivingEntity npc, String key, boolean fallback) {
        if (npc == null || key == null || key.isBlank()) return fallback;
        try {
            CompoundTag tag = LorvifenPersistentData.get(npc);
            if (tag == null || !DrmNbt.contains(tag, key, 8)) return fallback;
            return parseStoredBoolean(tag.getStringOr(key, ""), fallback);
        } catch (RuntimeException ignore) {
            return fallback;
        }
    }

    /**
     * Accepts 1, true, on and yes, or 0, false, off and no, ignoring case and surrounding spaces.
     * Anything else gives the fallback.
     */
    private static boolean parseStoredBoolean(String value, boolean fallback) {
        if (value == null) return fallback;
        String clean = value.trim();
        if (clean.equals("1") || clean.equalsIgnoreCase("true") || clean.equalsIgnoreCase("on") || clean.equalsIgnoreCase("yes")) return true;
        if (clean.equals("0") || clean.equalsIgnoreCase("false") || clean.equalsIgnoreCase("off") || clean.equalsIgnoreCase("no")) return false;
        return fallback;
    }

    // Probes the optional TACZ Fire mod by reflection; the persistent tag counts even when the mod is absent.
    private static JsonObject taczFireState(LivingEntity npc) {
        JsonObject state = new JsonObject();
        boolean installed = false;
        boolean managed = false;
        // The persistent values are read up front, so they count whether or not the classes below
        // load.
        boolean persistentManaged = persistentBoolean(npc, TACZ_FIRE_NPC_KEY, false);
        boolean persistentKeyPresent = persistentHas(npc, TACZ_FIRE_NPC_KEY);
        try {
            // Installed is set as soon as the class loads. If either check returns true, the NPC
            // is managed. A missing class or a linkage error only leaves the defaults.
            Class<?> type = Class.forName("net.lorvifen.tacznpcfire.TaczNpcFireMod");
            installed = true;
            managed = staticBoolean(type, "isTaczFireNpc", npc)
                    || staticBoolean(type, "isTaczFireNpcFast", npc);
        } catch (Throwable ignore) {}
        // The policy store is probed only when the main class did not already report the NPC as
        // managed.
        if (!managed) {
            try {
                Class<?> store = Class.forName("net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore");
                installed = true;
                managed = staticBoolean(store, "isManaged", npc)
                        || staticBoolean(store, "isManagedFast", npc);
            } catch (Throwable ignore) {}
        }
        // A present key marks the mod as installed, and a stored truthy value marks the NPC as
        // managed, even when no class loaded.
        installed = installed || persistentKeyPresent;
        managed = managed || persistentManaged;
        state.addProperty("installed", installed);
        state.addProperty("managed", managed);
        state.addProperty("message", managed ? "Overridden by TACZ Fire" : "");
        return state;
    }

    // Tries every known CTF entry class and check method, since the CTF mod's API is not fixed.
    private static JsonObject ctfNpcState(LivingEntity npc) {
        JsonObject state = new JsonObject();
        boolean installed = false;
        boolean managed = false;
        String[] classNames = new String[]{
                "net.lorvifen.ctf.LorvifenCtfMod",
                "net.lorvifen.ctf.CtfNpcManager",
                "net.lorvifen.ctf.CTFNpcManager",
                "net.lorvifen.ctf.CtfNpcBridge",
                "net.lorvifen.capturetheflag.CtfNpcManager"
        };
        String[] methodNames = new String[]{"isCtfNpc", "isCTFNpc", "isCtfManagedNpc", "isManagedNpc", "isCtfNpcFast"};
        // Every class name is tried, and installed becomes true if any of them loads. Because of
        // ||, once managed is true the remaining method calls are skipped.
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className);
                installed = true;
                for (String methodName : methodNames) {
                    managed = managed || staticBoolean(type, methodName, npc);
                }
            } catch (Throwable ignore) {}
        }
        state.addProperty("installed", installed);
        state.addProperty("managed", managed);
        state.addProperty("message", managed ? "Overridden by CTF" : "");
        return state;
    }

    public static boolean editorLocked(LivingEntity npc) {
        // An NPC with an actor extension is locked whatever the probes say.
        if (NpcActorRegistry.extension(npc).isPresent()) return true;
        if (npc == null) return false;
        return boolValue(taczFireState(npc), "managed", false) || boolValue(ctfNpcState(npc), "managed", false);
    }

    public static String editorLockMessage(LivingEntity npc) {
        if (npc == null) return "";
        JsonObject taczFire = taczFireState(npc);
        JsonObject ctfNpc = ctfNpcState(npc);
        // TACZ Fire's message comes before CTF's. An NPC locked only by an actor extension has
        // neither probe managed, so it gets the generic text.
        return firstNonBlank(string(taczFire, "message", ""), string(ctfNpc, "message", ""), "This NPC is managed by another system.");
    }

    /**
     * Looks for a method that takes the arguments by canConvert. If the method is missing,
     * invoking it throws (for example, an instance method called with a null target), or it
     * returns something other than a Boolean, the result is false.
     */
    private static boolean staticBoolean(Class<?> type, String methodName, Object... args) {
        Method method = findMethod(type, methodName, args);
        if (method == null) return false;
        try {
            Object value = method.invoke(null, convertedArgs(method.getParameterTypes(), args));
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * A null fallback is returned as "". When getAsString throws, as it does for an object, the
     * fallback is used.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback == null ? "" : fallback;
        try { return element.getAsString(); } catch (RuntimeException ignore) { return fallback == null ? "" : fallback; }
    }

    /**
     * Returns the first value that is not blank, trimmed, or "" when none is.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.trim().isBlank()) return value.trim();
        return "";
    }

    /**
     * Takes JSON numbers and numeric strings. A number 12.5 gives 12, while the string "12.5"
     * fails both parses and gives the fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); } catch (RuntimeException ignore) {}
        try { return Integer.parseInt(element.getAsString().trim()); } catch (RuntimeException ignore) { return fallback; }
    }

    /**
     * Real booleans are taken first, then the text forms 1, 0, true, false, on and off. A number 1
     * reads as "1" and gives true, while 2 gives the fallback.
     */
    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
        String value = string(object, key, Boolean.toString(fallback));
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) return false;
        return fallback;
    }

    /**
     * Walks the class and then its superclasses, but not interfaces, and returns the first
     * declared method with this name, arity and convertible arguments. getDeclaredMethods has no
     * fixed order, so when several overloads accept the arguments, which one is chosen is not
     * fixed.
     */
    private static Method findMethod(Class<?> type, String methodName, Object... args) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
                if (!canConvert(method.getParameterTypes(), args)) continue;
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static Object[] convertedArgs(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) converted[i] = convert(args[i], parameterTypes[i]);
        return converted;
    }

    /**
     * Null and values that are already the right type pass through. Numbers go through intValue,
     * so fractions are lost: 2.7 into a float gives 2.0f, and 0.5 gives 0.0f. A value of an
     * unhandled target type is returned unchanged, and the reflective call that receives it may
     * then fail.
     */
    private static Object convert(Object value, Class<?> type) {
        Class<?> boxed = box(type);
        if (value == null || boxed.isInstance(value)) return value;
        if (boxed == String.class) return String.valueOf(value);
        // An enum is picked by its ordinal, as the editor's choices number them.
        if (boxed.isEnum()) {
            Object[] constants = boxed.getEnumConstants();
            int ordinal = value instanceof Number number ? number.intValue() : -1;
            // An ordinal out of range, or a non-numeric value, gives null.
            return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
        }
        if (boxed == Boolean.class) {
            if (value instanceof Number number) return number.intValue() != 0;
            String text = String.valueOf(value);
            // Any text other than 1, true or on becomes false, not the current value.
            return "1".equals(text) || "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
        }
        if (Number.class.isAssignableFrom(boxed)) {
            int number = 0;
            if (value instanceof Number existing) number = existing.intValue();
            else {
                // Text that does not parse leaves the number at 0.
                try { number = Integer.parseInt(String.valueOf(value).trim()); } catch (RuntimeException ignore) {}
            }
            if (boxed == Float.class) return (float)number;
            if (boxed == Double.class) return (double)number;
            if (boxed == Long.class) return (long)number;
            if (boxed == Short.class) return (short)number;
            if (boxed == Byte.class) return (byte)number;
            return number;
        }
        return value;
    }

    /**
     * Only the seven primitive types handled here are mapped to wrappers. char, for example, is
     * returned as it is.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    /**
     * All arguments must fit, position by position.
     */
    private static boolean canConvert(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) return false;
        for (int i = 0; i < parameterTypes.length; i++) if (!canConvert(args[i], parameterTypes[i])) return false;
        return true;
    }

    /**
     * null fits only reference types, and an enum takes only numbers. Any value fits a wrapper or
     * String target, because convert then parses or stringifies it. Other types need a real
     * instance.
     */
    private static boolean canConvert(Object value, Class<?> type) {
        if (value == null) return !type.isPrimitive();
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) return true;
        if (boxed.isEnum()) return value instanceof Number;
        return boxed == Integer.class || boxed == Float.class || boxed == Double.class || boxed == Long.class
                || boxed == Short.class || boxed == Byte.class || boxed == Boolean.class || boxed == String.class;
    }

    /** The data object at a dotted path of NPC fields, such as "stats.ranged"; null when one is missing. */
    private static Object holder(Object npc, String path) {
        Object current = npc;
        // A field named like the path segment is used first, then a getter of that name. A null
        // link, or any failure, ends the walk with null.
        for (String name : path.split("\\.")) {
            if (current == null) return null;
            Field field = findField(current.getClass(), name);
            try {
                current = field != null ? field.get(current) : property(current, name);
            } catch (ReflectiveOperationException | RuntimeException ignore) {
                return null;
            }
        }
        return current;
    }

    /** The first of the names readable on target, through getX(), isX() or a field x; null when none. */
    private static Object property(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            // The get form is tried before the is form. The field is used only when neither getter
            // exists. If a call fails, the next name is tried.
            String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method getter = findMethod(target.getClass(), "get" + suffix);
            if (getter == null) getter = findMethod(target.getClass(), "is" + suffix);
            try {
                if (getter != null) return getter.invoke(target);
                Field field = findField(target.getClass(), name);
                if (field != null) return field.get(target);
            } catch (Throwable ignore) {}
        }
        return null;
    }

    /**
     * Writes the value through the first of the names with a fitting setX(value) or a non-final
     * field x, coerced as convert does. Returns false when none takes it.
     */
    private static boolean setProperty(Object target, Object value, String... names) {
        if (target == null) return false;
        for (String name : names) {
            // The setter must accept the value according to canConvert. With a null value, only
            // setters with a reference-typed parameter match.
            Method setter = findMethod(target.getClass(), "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), value);
            try {
                if (setter != null) {
                    setter.invoke(target, convertedArgs(setter.getParameterTypes(), new Object[] {value}));
                    return true;
                }
                Field field = findField(target.getClass(), name);
                // Final fields are skipped. A failure on one name moves on to the next.
                if (field != null && !Modifier.isFinal(field.getModifiers()) && canConvert(value, field.getType())) {
                    field.set(target, convert(value, field.getType()));
                    return true;
                }
            } catch (Throwable ignore) {}
        }
        return false;
    }

    /** Calls an instance method; null when it is missing or fails. */
    private static Object invoke(Object target, String methodName, Object... args) {
        // Without a target, or without a method that takes the arguments, nothing is called.
        Method method = target == null ? null : findMethod(target.getClass(), methodName, args);
        if (method == null) return null;
        try {
            return method.invoke(target, convertedArgs(method.getParameterTypes(), args));
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * The first class in the superclass chain that declares the name wins. If setAccessible fails
     * there, the search moves to the superclass.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException ignore) {}
        }
        return null;
    }

    /** Numbers, booleans and text as they are, an enum as its ordinal; anything else is left out. */
    private static void putValue(JsonObject out, String key, Object value) {
        if (value instanceof Number number) out.addProperty(key, number);
        else if (value instanceof Boolean bool) out.addProperty(key, bool);
        else if (value instanceof Enum<?> constant) out.addProperty(key, constant.ordinal());
        else if (value instanceof CharSequence || value instanceof Character) out.addProperty(key, value.toString());
    }

    /**
     * Booleans and numbers keep their type, and every other primitive is passed on as a string.
     */
    private static Object primitive(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) return null;
        if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        if (value.getAsJsonPrimitive().isNumber()) return value.getAsNumber();
        return value.getAsString();
    }

    /**
     * Non-numbers are parsed from their trimmed text. "7" gives 7, while "7.5" or "x" gives the
     * fallback.
     */
    private static int intOf(Object value, int fallback) {
        if (value instanceof Number number) return number.intValue();
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (RuntimeException ignore) {
            return fallback;
        }
    }

    /**
     * A key holding the wrong JSON type reads as absent, the same as a missing key.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Same as object, for arrays.
     */
    private static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /** The entries of a map (in its order) or of any other collection. */
    private static List<Object> values(Object value) {
        List<Object> out = new ArrayList<>();
        // A null value, or any value that is neither a map nor iterable, gives an empty list.
        if (value instanceof Map<?, ?> map) out.addAll(map.values());
        else if (value instanceof Iterable<?> iterable) iterable.forEach(out::add);
        return out;
    }

    /**
     * Replaces the content of a map (keyed 0, 1, 2...) or collection held under name, or sets a
     * new list when there is none.
     */
    @SuppressWarnings("unchecked")
    private static void replaceValues(Object target, List<Object> values, String name) {
        // Existing maps and collections are emptied and refilled in place, so other holders of the
        // same object see the new content.
        Object current = property(target, name);
        if (current instanceof Map<?, ?> map) {
            ((Map<Object, Object>) map).clear();
            // Keys run 0, 1, 2… in list order. For example, two drops are stored under keys 0 and
            // 1.
            for (int i = 0; i < values.size(); i++) ((Map<Object, Object>) map).put(i, values.get(i));
        } else if (current instanceof Collection<?> collection) {
            ((Collection<Object>) collection).clear();
            ((Collection<Object>) collection).addAll(values);
        } else {
            // When the target has neither a map nor a collection, a fresh list is set. If no
            // setter or field takes it, nothing changes.
            setProperty(target, new ArrayList<>(values), name);
        }
    }

    private static void storeDeathRules(LivingEntity npc, JsonArray rules) {
        CompoundTag tag = LorvifenPersistentData.get(npc);
        // An empty rule list removes the key instead of storing "[]", so storedDeathRules then
        // finds nothing.
        if (rules.isEmpty()) tag.remove(ON_DEATH_FACTION_RULES_TAG);
        else tag.putString(ON_DEATH_FACTION_RULES_TAG, rules.toString());
    }

    /** CustomNPCs' live faction map; null when CustomNPCs is not there. */
    private static Object factionMap() {
        try {
            // The controller is reached through its static instance field, and its factions are
            // read through property. A missing class or field, or a failed read, gives null.
            Class<?> type = Class.forName("noppes.npcs.controllers.FactionController");
            Field instance = findField(type, "instance");
            return property(instance == null ? null : instance.get(null), "factions");
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static TreeMap<Integer, Object> factionsById() {
        // A sorted snapshot keyed by int. Entries with a non-numeric key or a null faction are
        // left out, so lastKey is the highest usable id.
        TreeMap<Integer, Object> out = new TreeMap<>();
        if (factionMap() instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() instanceof Number id && entry.getValue() != null) out.put(id.intValue(), entry.getValue());
            }
        }
        return out;
    }

    private static Object newFaction() {
        try {
            // A faction needs a public-or-private no-argument constructor. Any failure here aborts
            // applyGlobalFactions with an IllegalStateException.
            return Class.forName("noppes.npcs.controllers.data.Faction").getDeclaredConstructor().newInstance();
        } catch (Throwable error) {
            throw new IllegalStateException("CustomNPCs factions are unavailable.", error);
        }
    }

    /** Every CustomNPCs faction by id, in the shape the faction pickers and the global tab edit. */
    static JsonArray factionOptions() {
        JsonArray options = new JsonArray();
        for (Map.Entry<Integer, Object> entry : factionsById().entrySet()) {
            Object faction = entry.getValue();
            JsonObject option = new JsonObject();
            option.addProperty("id", entry.getKey());
            Object name = property(faction, "name");
            // The defaults match the ones applyGlobalFactions writes, so a read-then-save keeps a
            // faction's unset values as they were.
            option.addProperty("name", name == null ? "Faction " + entry.getKey() : name.toString());
            option.addProperty("color", intOf(property(faction, "color"), 0xFFFFFF));
            option.addProperty("defaultPoints", intOf(property(faction, "defaultPoints"), 0));
            option.addProperty("neutralPoints", intOf(property(faction, "neutralPoints"), 0));
            option.addProperty("friendlyPoints", intOf(property(faction, "friendlyPoints"), 0));
            // Hidden is true only when the first readable name returns Boolean.TRUE; any other
            // value reads as false.
            option.addProperty("hidden", Boolean.TRUE.equals(property(faction, "isHidden", "hideFaction")));
            option.addProperty("attackedByMobs", Boolean.TRUE.equals(property(faction, "attackedByMobs")));
            JsonArray hostile = new JsonArray();
            for (Object id : values(property(faction, "hostileIds"))) if (id instanceof Number number) hostile.add(number.intValue());
            option.add("hostileIds", hostile);
            options.add(option);
        }
        return options;
    }

    /** An ItemStack as it is, a CustomNPCs item wrapper unwrapped; empty for anything else. */
    private static ItemStack mcStack(Object value) {
        if (value instanceof ItemStack stack) return stack;
        // A null value, or one without getMCItemStack, gives an empty stack.
        return invoke(value, "getMCItemStack") instanceof ItemStack stack ? stack : ItemStack.EMPTY;
    }

    /** Takes the stack as it is, or wrapped through CustomNPCs' script API when the setter wants its item type. */
    private static void setProjectile(Object inventory, ItemStack stack) {
        if (inventory == null) return;
        // An empty stack clears the projectile by passing null. This reaches only a setter with a
        // reference-typed parameter.
        if (stack.isEmpty()) {
            invoke(inventory, "setProjectile", (Object) null);
        } else if (findMethod(inventory.getClass(), "setProjectile", stack) != null) {
            invoke(inventory, "setProjectile", stack);
        } else {
            try {
                // The script API wraps the stack for setters that take the wrapped item type. Any
                // failure leaves the projectile unchanged.
                Object api = Class.forName("noppes.npcs.api.NpcAPI").getMethod("Instance").invoke(null);
                invoke(inventory, "setProjectile", invoke(api, "getIItemStack", stack));
            } catch (Throwable ignore) {}
        }
    }

    /** The editor's stack row: item id, count and the item's extra data as SNBT. */
    private static JsonObject stackJson(ItemStack stack) {
        JsonObject out = new JsonObject();
        // An item with no registry id is written like an empty slot: item "", count 0 and nbt "".
        Identifier id = stack == null || stack.isEmpty() ? null : LorvifenRegistryUtil.itemId(stack.getItem());
        out.addProperty("item", id == null ? "" : id.toString());
        out.addProperty("count", id == null ? 0 : stack.getCount());
        out.addProperty("nbt", id == null ? "" : LorvifenItemStackCompat.legacyTagString(stack));
        return out;
    }

    /** A blank or unknown item gives an empty stack; the count is at least 1. */
    private static ItemStack stack(JsonObject row) {
        String itemId = string(row, "item", "").trim();
        Item item = itemId.isBlank() ? null : LorvifenRegistryUtil.item(Identifier.tryParse(itemId));
        if (item == null) return ItemStack.EMPTY;
        // The count is at least 1. For example, a count of 0 or -3 becomes 1, and a count that
        // cannot be read defaults to 1.
        ItemStack stack = new ItemStack(item, Math.max(1, intValue(row, "count", 1)));
        String nbt = string(row, "nbt", "");
        // Extra item data is applied only when the text is not blank.
        if (!nbt.isBlank()) LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    /** The drop chance in percent, "100" when blank or unreadable. */
    private static Double chance(JsonObject drop) {
        try {
            // The value is not clamped. Text that does not parse, such as "abc" or "12,5", gives
            // 100.
            return Double.parseDouble(string(drop, "chance", "100").trim());
        } catch (RuntimeException ignore) {
            return 100.0D;
        }
    }

}
