package net.lorvifen.gameeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Optional;

import net.lorvifen.gameeditor.api.npc.NpcActor;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.hitbox.NpcDisplayHitbox;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.visibility.NpcRenderVisibilityProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class NpcBasicDataBridge {
    public static final String ON_DEATH_FACTION_RULES_TAG = "lorvifen_rpg_maker_on_death_faction_rules";
    private static final String TACZ_FIRE_NPC_KEY = "tacznpcfire.taczFireNpc";

    private NpcBasicDataBridge() {}

    public static JsonObject read(LivingEntity npc) {
        if (npc == null) return new JsonObject();
        Optional<NpcActor> actor = NpcActorRegistry.find(npc);
        // A deep copy, so callers can edit the result without touching the actor's data.
        if (actor.isPresent()) return actor.get().access().basicData().deepCopy();
        // A registered NPC without an actor is an error here rather than falling back to the raw
        // entity fields.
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

    public static void apply(LivingEntity npc, JsonObject root) {
        NpcActor actor = NpcActorRegistry.find(npc).orElseThrow(() -> new IllegalArgumentException("npc_provider_unavailable"));
        // A null root applies an empty object; the copy keeps later caller edits away from the
        // actor.
        actor.access().applyBasic(root == null ? new JsonObject() : root.deepCopy());
    }

    public static JsonArray readStoredDeathRules(LivingEntity npc) {
        // Default faction 0 means a stored rule with no faction field applies to faction 0.
        return normalizeDeathRules(storedDeathRules(npc), 0);
    }

    private static JsonArray storedDeathRules(LivingEntity npc) {
        JsonArray rules = new JsonArray();
        if (npc == null) return rules;
        // A missing entry, malformed JSON or a non-array value all yield an empty array, never an
        // exception.
        try {
            CompoundTag tag = LorvifenPersistentData.get(npc);
            // Only a string-typed entry counts, matching the getStringOr read below.
            if (tag == null || !DrmNbt.contains(tag, ON_DEATH_FACTION_RULES_TAG, 8)) return rules;
            JsonElement parsed = JsonParser.parseString(tag.getStringOr(ON_DEATH_FACTION_RULES_TAG, ""));
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : rules;
        } catch (RuntimeException ignore) {
            return rules;
        }
    }

    private static JsonArray normalizeDeathRules(JsonArray raw, int defaultFactionId) {
        JsonArray normalized = new JsonArray();
        if (raw == null) return normalized;
        for (JsonElement element : raw) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            // "factionId" wins over its alias "id"; a rule with neither takes the default faction,
            // and a negative id drops the rule.
            int factionId = intValue(source, "factionId", intValue(source, "id", defaultFactionId));
            if (factionId < 0) continue;
            // "mode" is accepted as an alias for "op", and a missing op means increase.
            String op = normalizeDeathRuleOp(string(source, "op", string(source, "mode", "increase")));
            int points = intValue(source, "points", intValue(source, "amount", 0));
            // Only "set" keeps its sign; for increase and decrease the op gives the direction, so
            // {"op":"take","amount":-5} is stored as decrease 5.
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
        String clean = op == null ? "" : op.trim().toLowerCase();
        if ("set".equals(clean)) return "set";
        // Several verbs share "decrease"; any op that is not recognised becomes "increase".
        if ("decrease".equals(clean) || "take".equals(clean) || "remove".equals(clean) || "subtract".equals(clean)) return "decrease";
        return "increase";
    }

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
     * Accepts 1/true/on/yes and 0/false/off/no, case-insensitive after trimming; anything else
     * keeps the fallback.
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
        // The stored flag is read before probing, so it still counts when the mod is not loaded.
        boolean persistentManaged = persistentBoolean(npc, TACZ_FIRE_NPC_KEY, false);
        boolean persistentKeyPresent = persistentHas(npc, TACZ_FIRE_NPC_KEY);
        try {
            Class<?> type = Class.forName("net.lorvifen.tacznpcfire.TaczNpcFireMod");
            installed = true;
            managed = staticBoolean(type, "isTaczFireNpc", npc)
                    || staticBoolean(type, "isTaczFireNpcFast", npc);
        } catch (Throwable ignore) {}
        // The policy store is asked only when the main mod class did not already report the NPC as
        // managed.
        if (!managed) {
            try {
                Class<?> store = Class.forName("net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore");
                installed = true;
                managed = staticBoolean(store, "isManaged", npc)
                        || staticBoolean(store, "isManagedFast", npc);
            } catch (Throwable ignore) {}
        }
        // A present key marks the mod as installed even if neither class could be loaded.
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
        // Every class name is tried; installed becomes true if any one loads, and managed ORs all
        // checks.
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className);
                installed = true;
                for (String methodName : methodNames) {
                    // Once managed is true, the short-circuit skips the remaining reflective
                    // calls.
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
        // The extension check runs before the null guard.
        if (NpcActorRegistry.extension(npc).isPresent()) return true;
        if (npc == null) return false;
        return boolValue(taczFireState(npc), "managed", false) || boolValue(ctfNpcState(npc), "managed", false);
    }

    public static String editorLockMessage(LivingEntity npc) {
        if (npc == null) return "";
        JsonObject taczFire = taczFireState(npc);
        JsonObject ctfNpc = ctfNpcState(npc);
        // Messages are empty unless managed, so an NPC locked only by an extension gets the
        // generic text.
        return firstNonBlank(string(taczFire, "message", ""), string(ctfNpc, "message", ""), "This NPC is managed by another system.");
    }

    /**
     * A missing method, a thrown exception or a non-Boolean result all read as false. The null
     * receiver means only static methods can succeed.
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

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback == null ? "" : fallback;
        try { return element.getAsString(); } catch (RuntimeException ignore) { return fallback == null ? "" : fallback; }
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        // The match is returned trimmed; if all values are null or blank, the result is an empty
        // string.
        for (String value : values) if (value != null && !value.trim().isBlank()) return value.trim();
        return "";
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        // Padded text such as " 7 " fails here and is retried trimmed below; 2.5 becomes 2.
        try { return element.getAsInt(); } catch (RuntimeException ignore) {}
        try { return Integer.parseInt(element.getAsString().trim()); } catch (RuntimeException ignore) { return fallback; }
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsBoolean(); } catch (RuntimeException ignore) {}
        String value = string(object, key, Boolean.toString(fallback));
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) return false;
        return fallback;
    }

    /**
     * Superclasses are searched too; the first declared method matching name, arity and
     * convertibility wins. setAccessible lets private statics be called.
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

    private static Object convert(Object value, Class<?> type) {
        Class<?> boxed = box(type);
        // A null or already fitting value is passed through unchanged.
        if (value == null || boxed.isInstance(value)) return value;
        if (boxed == String.class) return String.valueOf(value);
        if (boxed == Boolean.class) {
            // Numbers map to true when nonzero; text is true only for 1, true or on, and false for
            // anything else.
            if (value instanceof Number number) return number.intValue() != 0;
            String text = String.valueOf(value);
            return "1".equals(text) || "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
        }
        // Every number passes through int, so 3.9 becomes 3 and unparsable text becomes 0 before
        // widening or narrowing to the target type.
        if (Number.class.isAssignableFrom(boxed)) {
            int number = 0;
            if (value instanceof Number existing) number = existing.intValue();
            else {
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

    private static boolean canConvert(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) return false;
        for (int i = 0; i < parameterTypes.length; i++) if (!canConvert(args[i], parameterTypes[i])) return false;
        return true;
    }

    private static boolean canConvert(Object value, Class<?> type) {
        if (value == null) return !type.isPrimitive();
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) return true;
        // Values of these types are always accepted because convert coerces them. Any other
        // parameter type needs an instance of that type.
        return boxed == Integer.class || boxed == Float.class || boxed == Double.class || boxed == Long.class
                || boxed == Short.class || boxed == Byte.class || boxed == Boolean.class || boxed == String.class;
    }

}
