/*
 * Reads faction data from the customnpcs mod purely through reflection, so it runs whether or not
 * that mod is installed. Each public entry point checks available(), walks the mod's objects by
 * field and method name, and copies what it finds into the immutable FactionDefinition record.
 * Reflective and linkage failures are swallowed and become an empty list, an empty map or null.
 * All lookups go through value(), fieldValue() and findField(), which search the superclass chain
 * and return null for missing names.
 */
package net.lorvifen.gameeditor.faction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CustomNpcFactionAdapter {
    private static final String CUSTOM_NPCS_MOD_ID = "customnpcs";

    private CustomNpcFactionAdapter() {}

    /**
     * The mod id is checked first, and passing false to Class.forName loads the controller class
     * without running its static initializers.
     */
    public static boolean available() {
        try {
            return LorvifenPlatform.isModLoaded(CUSTOM_NPCS_MOD_ID)
                    && Class.forName("noppes.npcs.controllers.FactionController", false, CustomNpcFactionAdapter.class.getClassLoader()) != null;
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Converts each value in the controller singleton's factions map and sorts by id, breaking
     * ties by name ignoring case. A failure partway discards everything gathered so far and
     * returns an empty list, as does a missing or non-map factions value.
     */
    public static List<FactionDefinition> factions() {
        if (!available()) return List.of();
        List<FactionDefinition> result = new ArrayList<>();
        try {
            Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
            Object controller = staticField(controllerClass, "instance");
            Object values = fieldValue(controller, "factions");
            if (values instanceof Map<?, ?> map) {
                for (Object faction : map.values()) {
                    FactionDefinition definition = definition(faction);
                    if (definition != null) {
                        result.add(definition);
                    }
                }
            }
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
        result.sort(Comparator.comparingInt(FactionDefinition::id).thenComparing(FactionDefinition::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    /**
     * Follows PlayerData.get(player), then its factionData object, then that object's own
     * factionData map, keeping entries whose key and value are both numbers, truncated to int.
     * Map.copyOf makes the result unmodifiable and does not keep insertion order, so callers look
     * points up by id.
     */
    public static Map<Integer, Integer> recordedPoints(ServerPlayer player) {
        if (player == null || !available()) return Map.of();
        Map<Integer, Integer> result = new LinkedHashMap<>();
        try {
            Class<?> playerDataClass = Class.forName("noppes.npcs.controllers.data.PlayerData");
            Object playerData = playerDataClass.getMethod("get", Player.class).invoke(null, player);
            Object factionData = fieldValue(playerData, "factionData");
            Object points = fieldValue(factionData, "factionData");
            if (points instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getKey() instanceof Number id && entry.getValue() instanceof Number value) {
                        result.put(id.intValue(), value.intValue());
                    }
                }
            }
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ignored) {
            return Map.of();
        }
        return Map.copyOf(result);
    }

    public static FactionDefinition faction(LivingEntity npc) {
        if (npc == null || !available()) return null;
        try {
            return definition(fieldValue(npc, "faction"));
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only a readable non-negative id is required; every other property has a default, such as
     * name "Faction 5" for id 5 or white 0xFFFFFF as color.
     */
    private static FactionDefinition definition(Object faction) {
        if (faction == null) return null;
        int id = intValue(faction, "getId", "id", -1);
        if (id < 0) return null;
        return new FactionDefinition(
                id,
                stringValue(faction, "getName", "name", "Faction " + id),
                intValue(faction, "getColor", "color", 0xFFFFFF),
                intValue(faction, "getDefaultPoints", "defaultPoints", 0),
                intValue(faction, "", "neutralPoints", 0),
                intValue(faction, "", "friendlyPoints", 0),
                boolValue(faction, "getIsHidden", "hideFaction", false)
        );
    }

    private static int intValue(Object target, String getter, String field, int fallback) {
        Object value = value(target, getter, field);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static boolean boolValue(Object target, String getter, String field, boolean fallback) {
        Object value = value(target, getter, field);
        return value instanceof Boolean bool ? bool : fallback;
    }

    private static String stringValue(Object target, String getter, String field, String fallback) {
        Object value = value(target, getter, field);
        return value == null || value.toString().isBlank() ? fallback : value.toString();
    }

    /**
     * Tries a public no-argument getter first; a missing method, an exception thrown inside it or
     * any other failure falls through to reading the named field.
     */
    private static Object value(Object target, String getter, String field) {
        if (target == null) return null;
        if (getter != null && !getter.isBlank()) {
            try {
                Method method = target.getClass().getMethod(getter);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to reading the field directly.
            }
        }
        return fieldValue(target, field);
    }

    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = findField(type, name);
        return field == null ? null : field.get(null);
    }

    private static Object fieldValue(Object target, String name) {
        if (target == null || name == null || name.isBlank()) return null;
        try {
            Field field = findField(target.getClass(), name);
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Walks declared fields from the given class upward, so private fields declared on
     * superclasses are found. A runtime failure while making a field accessible ends the search
     * with null instead of trying further superclasses.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public record FactionDefinition(
            int id,
            String name,
            int color,
            int defaultPoints,
            int neutralPoints,
            int friendlyPoints,
            boolean hidden
    ) {
        /**
         * Repeats the naming fallback of definition(), so records built elsewhere with a null or
         * blank name are still labelled, for example "Faction 3".
         */
        public FactionDefinition {
            name = name == null || name.isBlank() ? "Faction " + id : name;
        }

        /**
         * Id -1 lies outside the range definition() produces and matches the id < 0 checks callers
         * use for an NPC with no faction.
         */
        public static FactionDefinition empty() {
            return new FactionDefinition(-1, "Faction", 0xFFFFFF, 0, 0, 0, false);
        }
    }
}
