/*
 * Connects the admin tool to an optional trainer-progress store that is reached only by
 * reflection, so this code loads and runs without that store. available probes for the two
 * required static methods, and snapshot and reset call them. detail first confirms that the
 * trainer appears in the target's trainer list, taken live from an online player or from the saved
 * JSON snapshot of an offline one, and only then asks the store for details. Every reflective
 * failure becomes an empty result or an error code instead of an exception.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class CobbleTrainerAdminService {
    private static final String STORE = "net.hodu.cobblenpc.CobbleTrainerProgressStore";

    private CobbleTrainerAdminService() {
    }

    /**
     * True only when the store class loads and exposes both adminSnapshot(ServerPlayer) and
     * adminResetCount(ServerPlayer, String); adminDetail is not probed here.
     */
    static boolean available() {
        try {
            method("adminSnapshot", ServerPlayer.class);
            method("adminResetCount", ServerPlayer.class, String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Accepts only the canonical lowercase form by round-tripping through UUID. An uppercase id,
     * or a short form like 1-2-3-4-5 that fromString expands, does not match its toString output
     * and is rejected.
     */
    static boolean validId(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Offline players get a deep copy of the caller's array. Online players get the store's array
     * only when it is a JsonArray of at most 4096 entries, and it is copied so later changes on
     * either side stay separate.
     */
    static JsonArray snapshot(ServerPlayer player, JsonArray offlineTrainers) {
        if (!available()) {
            return new JsonArray();
        }
        if (player == null) {
            return offlineTrainers == null ? new JsonArray() : offlineTrainers.deepCopy();
        }
        try {
            Object value = method("adminSnapshot", ServerPlayer.class).invoke(null, player);
            return value instanceof JsonArray array && array.size() <= 4096 ? array.deepCopy() : new JsonArray();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return new JsonArray();
        }
    }

    /**
     * Only the three listed codes are passed through from the store. Any other return value
     * becomes apply_error, and any reflective or runtime failure becomes trainer_unavailable.
     */
    static String reset(ServerPlayer player, String trainerId) {
        if (!validId(trainerId)) {
            return "invalid_value";
        }
        try {
            Object value = method("adminResetCount", ServerPlayer.class, String.class)
                    .invoke(null, player, trainerId);
            return value instanceof String result && Set.of("reset", "trainer_busy", "unknown_trainer").contains(result)
                    ? result : "apply_error";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "trainer_unavailable";
        }
    }

    /**
     * The result always carries target, trainer, an empty detail and success false; these are
     * overwritten only when every check and the store call pass.
     */
    static JsonObject detail(ServerPlayer actor, UUID target, String trainerId) {
        JsonObject result = new JsonObject();
        result.addProperty("target", target == null ? "" : target.toString());
        result.addProperty("trainer", trainerId);
        result.add("detail", new JsonObject());
        result.addProperty("success", false);
        // Requires an actor on a server, an enabled admin config, permission to target this player
        // and a canonical trainer id.
        if (actor == null || actor.level().getServer() == null
                || !DrmAdminConfig.get(actor.level().getServer()).enabled()
                || !DrmAdminAuthorization.mayTarget(actor, target) || !validId(trainerId)) {
            return result;
        }
        MinecraftServer server = actor.level().getServer();
        ServerPlayer online = DrmAdminPlayerDirectory.online(server, target);
        JsonArray trainers;
        if (online != null) {
            trainers = snapshot(online, null);
        } else {
            DrmAdminSavedData.PlayerRecord record = DrmAdminSavedData.get(server).player(target);
            try {
                // A missing record parses as an empty object; malformed JSON or a non-array
                // trainer_battles field falls back to an empty list.
                JsonObject data = JsonParser.parseString(record == null ? "{}" : record.snapshot()).getAsJsonObject();
                trainers = data.has("trainer_battles") ? data.getAsJsonArray("trainer_battles") : new JsonArray();
            } catch (RuntimeException ignored) {
                trainers = new JsonArray();
            }
        }
        // The trainer must appear by id in the target's own list, so details are not fetched for a
        // trainer the player has no entry for.
        boolean contains = false;
        for (JsonElement element : trainers) {
            if (element.isJsonObject() && element.getAsJsonObject().has("id")
                    && trainerId.equals(element.getAsJsonObject().get("id").getAsString())) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            return result;
        }
        try {
            Object detail = method("adminDetail", MinecraftServer.class, String.class).invoke(null, server, trainerId);
            // Detail longer than 64 KiB of JSON text is dropped, which leaves success false.
            if (detail instanceof JsonObject object && object.toString().length() <= 64 * 1024) {
                result.add("detail", object.deepCopy());
                result.addProperty("success", true);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return result;
    }

    /**
     * Looks the class up by name on each call, so no cached lookup is kept between calls.
     */
    private static Method method(String name, Class<?>... parameters) throws ReflectiveOperationException {
        return Class.forName(STORE).getMethod(name, parameters);
    }
}
