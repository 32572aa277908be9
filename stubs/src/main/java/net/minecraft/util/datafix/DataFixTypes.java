// Stand-in for Minecraft's DataFixTypes: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util.datafix;

/** Kinds of saved data an upgrade could apply to; nothing is upgraded here. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    ENTITY,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_SCOREBOARD
}
