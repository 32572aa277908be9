/*
 * Decides who may use the admin features. On an integrated singleplayer server only the owner may
 * open them, and the owner may target only themselves. On other servers, players who pass the
 * operator check may open them and target anyone. Errors while querying the server count as
 * denial.
 */
package net.lorvifen.gameeditor.admin;

import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class DrmAdminAuthorization {
    private DrmAdminAuthorization() {
    }

    public static boolean mayOpen(ServerPlayer actor) {
        return isIntegratedServer(actor) ? isIntegratedOwner(actor) : isOperator(actor);
    }

    public static boolean mayTarget(ServerPlayer actor, UUID target) {
        if (actor == null || target == null || !mayOpen(actor)) {
            return false;
        }
        return isIntegratedServer(actor) ? isIntegratedOwner(actor) && target.equals(actor.getUUID()) : isOperator(actor);
    }

    /**
     * Managing all players is never allowed on an integrated server, even for its owner.
     */
    public static boolean mayManageAll(ServerPlayer actor) {
        return actor != null && !isIntegratedServer(actor) && isOperator(actor);
    }

    public static boolean isOperator(ServerPlayer actor) {
        if (actor == null) {
            return false;
        }
        try {
            // Delegates to DrmMinecraft.permission with the value 2; a runtime failure there
            // denies.
            return DrmMinecraft.permission(actor, 2);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Both conditions are needed: the server must be singleplayer and the actor's profile must be
     * its owner.
     */
    public static boolean isIntegratedOwner(ServerPlayer actor) {
        if (actor == null || actor.level().getServer() == null) {
            return false;
        }
        try {
            return isIntegratedServer(actor)
                    && actor.level().getServer().isSingleplayerOwner(new NameAndId(actor.getGameProfile()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isIntegratedServer(ServerPlayer actor) {
        if (actor == null || actor.level().getServer() == null) {
            return false;
        }
        try {
            return actor.level().getServer().isSingleplayer();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
