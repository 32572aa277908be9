// Stand-in for CustomNPCs' QuestCategory: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import noppes.npcs.api.handler.data.IQuest;
import noppes.npcs.api.handler.data.IQuestCategory;

/** A named group of quests, by quest id. */
public class QuestCategory implements IQuestCategory {
    public int id = -1;
    public String title = "";
    public final Map<Integer, Quest> quests = new LinkedHashMap<>();

    public QuestCategory() {
    }

    public QuestCategory(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Puts the quest in this category. */
    public Quest addQuest(Quest quest) {
        quest.category = this;
        quests.put(quest.id, quest);
        return quest;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public List<IQuest> quests() {
        return new ArrayList<>(quests.values());
    }
}
