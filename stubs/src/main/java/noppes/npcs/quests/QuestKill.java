// Stand-in for CustomNPCs' kill quest: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.quests;

import java.util.LinkedHashMap;
import java.util.Map;

/** Kill these: entity id or name to how many. */
public class QuestKill extends QuestInterface {
    public final Map<String, Integer> targets = new LinkedHashMap<>();
}
