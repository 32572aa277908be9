/*
 * Binds a key that opens the quest journal. register runs once and attaches key registration to
 * the mod event bus and a per-tick handler to the game event bus. Each tick consumes pending
 * presses and requests the journal only while the feature is enabled and no screen is open.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.client.compat.DrmKeyCategory;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

final class QuestClientEvents {
	/**
	 * Created once and shared by key registration and the tick handler.
	 */
	private static final KeyMapping OPEN_QUESTS = new KeyMapping("key.lorvifen_rpg_maker.open_quests",
			InputConstants.Type.KEYBOARD, 24, DrmKeyCategory.CATEGORY);
	private static boolean registered;

	private QuestClientEvents() {}

	static synchronized void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		modBus.addListener(QuestClientEvents::registerKeyMappings);
		NeoForge.EVENT_BUS.addListener(QuestClientEvents::clientTick);
		LorvifenGameEditorMod.log("quest journal client key registered");
	}

	private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		// Settings are applied to the mapping before it is registered.
		DrmKeybindSettings.configure(OPEN_QUESTS,
				DrmKeybindSettings.Feature.QUEST_JOURNAL);
		event.register(OPEN_QUESTS);
	}

	private static void clientTick(ClientTickEvent.Post event) {
		if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.QUEST_JOURNAL)) {
			// Drain pending presses so they don't fire once the feature is re-enabled.
			while (OPEN_QUESTS.consumeClick()) {
			}
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// While a screen is open, presses are not consumed and stay pending until a later tick
		// with no screen.
		if (minecraft == null || minecraft.gui.screen() != null)
			return;
		// Each pending press sends its own open request, so several presses in one tick send
		// several requests.
		while (OPEN_QUESTS.consumeClick())
			QuestNetwork.openJournal();
	}
}
