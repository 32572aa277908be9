// Stand-in for CustomNPCs' QuestController: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import noppes.npcs.api.handler.IQuestHandler;
import noppes.npcs.api.handler.data.IQuest;
import noppes.npcs.api.handler.data.IQuestCategory;
import noppes.npcs.controllers.data.QuestCategory;

/** All quest categories by id; quests are found through their category. */
public class QuestController implements IQuestHandler {
    public static QuestController instance = new QuestController();

    public final Map<Integer, QuestCategory> categoryMap = new LinkedHashMap<>();

    @Override
    public List<IQuestCategory> categories() {
        return new ArrayList<>(categoryMap.values());
    }

    @Override
    public IQuest get(int id) {
        for (QuestCategory category : categoryMap.values()) {
            IQuest quest = category.quests.get(id);
            if (quest != null) return quest;
        }
        return null;
    }
}
