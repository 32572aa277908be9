// Stand-in for CustomNPCs' IQuestHandler: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.handler;

import java.util.List;

import noppes.npcs.api.handler.data.IQuest;
import noppes.npcs.api.handler.data.IQuestCategory;

public interface IQuestHandler {
    List<IQuestCategory> categories();

    IQuest get(int id);
}
