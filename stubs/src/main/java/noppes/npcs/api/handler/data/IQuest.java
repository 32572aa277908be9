// Stand-in for CustomNPCs' IQuest: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.handler.data;

import noppes.npcs.api.IContainer;

public interface IQuest {
    int getId();

    String getName();

    String getLogText();

    int getType();

    IQuest getNextQuest();

    IQuestCategory getCategory();

    String getNpcName();

    IContainer getRewards();
}
