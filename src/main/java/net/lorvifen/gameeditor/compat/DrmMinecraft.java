/*
 * Small adapters for player messages, numeric permission levels and item dropping. They map the
 * older numbered operator levels onto the named permissions of the command permission set.
 */
package net.lorvifen.gameeditor.compat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DrmMinecraft {
    private DrmMinecraft() {}

    public static void message(Player player, Component component, boolean overlay) {
        if (overlay) player.sendOverlayMessage(component);
        else player.sendSystemMessage(component);
    }

    public static boolean permission(Player player, int level) {
        return permission(player.permissions(), level);
    }

    public static boolean permission(CommandSourceStack source, int level) {
        return permission(source.permissions(), level);
    }

    public static boolean permission(PermissionSet permissions, int level) {
        // Levels 0 and below always pass. Levels 1 to 4 map to moderator, gamemaster, admin and
        // owner, so level 2 needs COMMANDS_GAMEMASTER. Levels above 4 give null in the first
        // switch and are refused, so level 5 returns false.
        return level <= 0 || (switch (level) {
            case 1 -> Permissions.COMMANDS_MODERATOR;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            case 3 -> Permissions.COMMANDS_ADMIN;
            case 4 -> Permissions.COMMANDS_OWNER;
            default -> null;
        }) != null && permissions.hasPermission(switch (level) {
            case 1 -> Permissions.COMMANDS_MODERATOR;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            case 3 -> Permissions.COMMANDS_ADMIN;
            case 4 -> Permissions.COMMANDS_OWNER;
            default -> Permissions.COMMANDS_MODERATOR;
        });
    }

    public static ItemEntity drop(Player player, ItemStack stack, boolean throwRandomly) {
        // Passes throwRandomly through unchanged and returns whatever Player.drop returns.
        return player.drop(stack, throwRandomly, Prediction.SERVER_ONLY);
    }
}
