/*
 * Calls two static methods of the optional NPC world data class through cached reflective handles.
 * The lookup runs once, the first time the nested Access holder is touched, and its outcome
 * decides for the rest of the run whether the bridge is active.
 */
package net.lorvifen.gameeditor.faction;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.minecraft.server.MinecraftServer;

/**
 * Optional link to net.lorvifen.npc.NpcWorldData, reached only through reflection. When that class is
 * absent, every method returns an empty list or false.
 */
public final class DnpcRelationBridge {
    private DnpcRelationBridge() {}

    private static final class Access {
        /**
         * A failed lookup leaves an empty array and is never retried, since the holder class
         * initializes only once.
         */
        private static final Method[] METHODS = resolve();

        private static Method[] resolve() {
            try {
                Class<?> type = Class.forName("net.lorvifen.npc.NpcWorldData");
                return new Method[]{
                        type.getMethod("relationGroups", MinecraftServer.class),
                        type.getMethod("applyRelationScore", MinecraftServer.class, UUID.class, String.class, String.class, long.class)
                };
            } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
                return new Method[0];
            }
        }
    }

    public static boolean available() {
        return Access.METHODS.length == 2;
    }

    /**
     * Keeps only non-blank strings of at most 40 characters, drops duplicates, sorts them ignoring
     * case and caps the list at 4096 ids; a failure is logged and yields an empty list.
     */
    public static List<String> groups(MinecraftServer server) {
        if (server == null || !available()) return List.of();
        try {
            Object value = Access.METHODS[0].invoke(null, server);
            if (value instanceof List<?> rows) {
                return rows.stream().filter(String.class::isInstance).map(String.class::cast)
                        .filter(id -> !id.isBlank() && id.length() <= 40).distinct()
                        .sorted(String.CASE_INSENSITIVE_ORDER).limit(4096).toList();
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            LorvifenGameEditorMod.log("DNPC relation catalog failed: " + error);
        }
        return List.of();
    }

    public static boolean apply(MinecraftServer server, UUID player, String group, String operation, long amount) {
        if (server == null || player == null || !available()) return false;
        try {
            // Anything other than a Boolean true result, including null or a non-boolean return
            // value, counts as failure.
            return Boolean.TRUE.equals(Access.METHODS[1].invoke(null, server, player, group, operation, amount));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            LorvifenGameEditorMod.log("DNPC relation action failed: " + error);
            return false;
        }
    }
}
