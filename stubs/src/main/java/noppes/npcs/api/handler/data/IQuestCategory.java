// Stand-in for CustomNPCs' IQuestCategory: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.handler.data;

import java.util.List;

public interface IQuestCategory {
    String getName();

    List<IQuest> quests();
}
