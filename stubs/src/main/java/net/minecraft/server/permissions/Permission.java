// Stand-in for Minecraft's Permission: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
