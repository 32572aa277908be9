/*
 * Widens the dedicated-server check inside Custom NPCs' level save directory lookup, so the server
 * counts as dedicated whenever the game was launched as the dedicated-server distribution.
 */
package net.lorvifen.gameeditor.mixin;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import noppes.npcs.CustomNpcs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CustomNpcs.class, remap = false)
public abstract class CustomNpcsLevelSaveDirectoryMixin {
    @Redirect(
            method = "getLevelSaveDirectory(Ljava/lang/String;)Ljava/io/File;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;isDedicatedServer()Z",
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private static boolean lorvifen_rpg_maker$avoidClientSavePathOnDedicatedDistribution(MinecraftServer server) {
        // On a dedicated distribution this is true whatever the server object reports; on a client
        // it falls back to the server's own answer.
        return FMLEnvironment.getDist() == Dist.DEDICATED_SERVER || server.isDedicatedServer();
    }
}
