/*
 * Runs when the server reports a health clamp, ignoring reports for any entity other than the
 * local player. StatHealthClampPolicy compares current health with the before and after values to
 * decide whether a hurt animation is still owed and whether health must be set directly.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.stat.StatHealthClampPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Applies server health clamp updates to the local player. */
public final class StatHealthClampClient {
    private StatHealthClampClient() {
    }

    public static void receive(int entityId, float beforeClamp, float afterClamp) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null || player.getId() != entityId) {
            return;
        }

        StatHealthClampPolicy.ClientUpdate update = StatHealthClampPolicy.clientUpdate(
                player.getHealth(),
                beforeClamp,
                afterClamp
        );
        if (update.damagePending()) {
            // Plays the hurt effect for damage taken before the clamp.
            player.hurtTo(update.damageHealth());
        }
        // Runs after hurtTo so the final health is the clamped value, not the damage target.
        if (update.clampPending()) {
            player.setHealth(update.quietHealth());
        }
    }
}
