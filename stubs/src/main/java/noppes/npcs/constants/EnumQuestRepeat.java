// Stand-in for CustomNPCs' quest repeat kinds: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.constants;

/** How often a quest can be taken again: never, any time, per Minecraft day/week, per real day/week. */
public enum EnumQuestRepeat {
    NONE,
    REPEATABLE,
    MCDAILY,
    MCWEEKLY,
    RLDAILY,
    RLWEEKLY
}
