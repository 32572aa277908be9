// Stand-in for CustomNPCs' dialog quest: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.quests;

import java.util.LinkedHashMap;
import java.util.Map;

/** Read these dialogs: dialog id to dialog title. */
public class QuestDialog extends QuestInterface {
    public final Map<Integer, String> dialogs = new LinkedHashMap<>();
}
