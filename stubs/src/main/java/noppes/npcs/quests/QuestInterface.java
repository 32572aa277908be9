// Stand-in for CustomNPCs' quest objective base: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.quests;

/** The objective part of a quest; this base type is a manually completed quest. */
public class QuestInterface {
}
