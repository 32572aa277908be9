/*
 * Answers policy get and save requests. A save needs permission level 2 and the current config
 * revision, is limited to 4096 characters, and is parsed and stored through DrmAdminConfig, after
 * which DrmAdminService is told of the change. Every reply, success or failure, carries the
 * request id, the current revision, the edit right and the current settings.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DrmAdminPolicyService {
    private DrmAdminPolicyService() { }

    public record Result(boolean success, String code, String payload) { }

    public static Result request(ServerPlayer actor, boolean save, long expectedRevision, String value, String requestId) {
        final MinecraftServer server = actor.getServer();
        final boolean canEdit = DrmMinecraft.permission(actor, 2);
        boolean success = true;
        String code = "ok";
        if (save) {
            if (!canEdit) { success = false; code = "permission"; }
            else if (expectedRevision != DrmAdminConfig.revision(server)) { success = false; code = "revision_conflict"; }
            else try {
                // Oversized text is thrown as an IllegalArgumentException, so it is reported as
                // invalid_policy, like a parse failure or non-object JSON.
                if (value.length() > 4096) throw new IllegalArgumentException("policy_limit");
                final var next = DrmAdminConfig.parse(JsonParser.parseString(value).getAsJsonObject());
                DrmAdminConfig.save(server, next); code = "saved";
            } catch (IOException error) { success = false; code = "save_failed"; }
            catch (RuntimeException error) { success = false; code = "invalid_policy"; }
        }
        // A failure while scheduling follow-up work is only logged; the save is still reported as
        // saved.
        if (success && "saved".equals(code)) {
            try { DrmAdminService.policyChanged(server); }
            catch (RuntimeException error) { LorvifenGameEditorMod.log("Admin policy saved; pending work scheduling failed: " + error.getMessage()); }
        }
        // Revision and settings are read after any save, so a conflict or failure still gives the
        // client the current state to retry from.
        final JsonObject out = new JsonObject(); out.addProperty("requestId", requestId); out.addProperty("revision", DrmAdminConfig.revision(server)); out.addProperty("canEdit", canEdit);
        out.add("settings", DrmAdminConfig.json(DrmAdminConfig.get(server)));
        return new Result(success, code, out.toString());
    }
}
