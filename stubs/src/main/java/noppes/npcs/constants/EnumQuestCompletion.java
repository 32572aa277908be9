// Stand-in for CustomNPCs' quest completion kinds: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.constants;

/** Whether a quest is turned in at an NPC or completes on its own. */
public enum EnumQuestCompletion {
    Npc,
    Instant
}
