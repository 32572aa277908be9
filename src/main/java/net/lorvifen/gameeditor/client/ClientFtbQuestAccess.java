package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.LorvifenPlatform;

/**
 * The client's copy of the FTB Quests quest file, reached by reflection so nothing links
 * against FTB Quests. The file is there once the server has synced it to this client.
 */
public final class ClientFtbQuestAccess {
    private ClientFtbQuestAccess() {
    }

    /** The synced client quest file, or null when FTB Quests is absent or has not synced yet. */
    public static Object questFile() {
        if (!LorvifenPlatform.isModLoaded("ftbquests")) return null;
        try {
            return Class.forName("dev.ftb.mods.ftbquests.client.ClientQuestFile").getField("INSTANCE").get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
