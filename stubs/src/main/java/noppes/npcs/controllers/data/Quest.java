// Stand-in for CustomNPCs' Quest: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import net.minecraft.world.SimpleContainer;
import noppes.npcs.api.IContainer;
import noppes.npcs.api.handler.data.IQuest;
import noppes.npcs.api.handler.data.IQuestCategory;
import noppes.npcs.api.wrapper.ContainerWrapper;
import noppes.npcs.constants.EnumQuestCompletion;
import noppes.npcs.constants.EnumQuestRepeat;
import noppes.npcs.controllers.QuestController;
import noppes.npcs.quests.QuestInterface;

/**
 * A quest. Types: 0 item, 1 dialog, 2 kill, 3 location, 4 area kill, 5 manual; questInterface holds the
 * objective of that type.
 */
public class Quest implements IQuest {
    public int id = -1;
    public String title = "";
    public String logText = "";
    public int type = 5;
    public QuestInterface questInterface = new QuestInterface();
    public int nextQuestid = -1;
    public String completerNpc = "";
    public EnumQuestCompletion completion = EnumQuestCompletion.Npc;
    public EnumQuestRepeat repeat = EnumQuestRepeat.NONE;
    public int rewardExp;
    public String command = "";
    public final SimpleContainer rewardItems = new SimpleContainer(9);
    public QuestCategory category;

    public Quest() {
    }

    /**
     * Type and objective are set independently here, with no check that they match; in CustomNPCs,
     * setting a quest's type creates the objective of that type.
     */
    public Quest(int id, String title, int type, QuestInterface questInterface) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.questInterface = questInterface;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getLogText() {
        return logText;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public IQuest getNextQuest() {
        return QuestController.instance.get(nextQuestid);
    }

    @Override
    public IQuestCategory getCategory() {
        return category;
    }

    @Override
    public String getNpcName() {
        return completerNpc;
    }

    @Override
    public IContainer getRewards() {
        return new ContainerWrapper(rewardItems);
    }
}
