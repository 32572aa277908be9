// Stand-in for CustomNPCs' location quest: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.quests;

/** Find up to three named locations. */
public class QuestLocation extends QuestInterface {
    public String location = "";
    public String location2 = "";
    public String location3 = "";
}
