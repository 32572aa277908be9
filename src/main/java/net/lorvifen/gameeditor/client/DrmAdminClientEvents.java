/*
 * Opens the admin screen from a configurable key, both in play and over other screens. register
 * adds one mod-bus listener for the key mapping and three game-bus listeners. With no screen open,
 * keyInput only flags a raw press, and the next post-tick handler sends one open request through
 * DrmAdminNetwork. With a screen open, screenKeyPressed sends the request directly and cancels the
 * key. While the ADMIN keybind feature is disabled, ticks drop pending presses and queued clicks
 * so none of them fires later.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.admin.DrmAdminNetwork;
import net.lorvifen.gameeditor.client.compat.DrmKeyCategory;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

final class DrmAdminClientEvents {
	private static final KeyMapping OPEN_ADMIN = new KeyMapping("key.lorvifen_rpg_maker.open_admin",
			InputConstants.Type.KEYBOARD, 64, DrmKeyCategory.CATEGORY);

	/**
	 * Makes repeat calls to register add no duplicate listeners.
	 */
	private static boolean registered;
	/**
	 * Set by keyInput, and consumed by the next tick that has the feature enabled, no screen open
	 * and a player present.
	 */
	private static boolean rawKeyOpenPending;

	private DrmAdminClientEvents() {
	}

	static synchronized void register(IEventBus modBus) {
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(DrmAdminClientEvents::registerKeyMappings);
		NeoForge.EVENT_BUS.addListener(DrmAdminClientEvents::clientTick);
		NeoForge.EVENT_BUS.addListener(DrmAdminClientEvents::keyInput);
		NeoForge.EVENT_BUS.addListener(DrmAdminClientEvents::screenKeyPressed);
		LorvifenGameEditorMod.log("DRM Admin client key registered");
	}

	private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		DrmKeybindSettings.configure(OPEN_ADMIN, DrmKeybindSettings.Feature.ADMIN);
		event.register(OPEN_ADMIN);
	}

	private static void clientTick(ClientTickEvent.Post event) {
		if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN)) {
			// Dropping the flag and draining queued clicks keeps presses made while disabled from
			// opening the screen once the feature is enabled again.
			rawKeyOpenPending = false;
			while (OPEN_ADMIN.consumeClick()) {
			}
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.gui.screen() != null || minecraft.player == null) {
			return;
		}
		if (rawKeyOpenPending) {
			rawKeyOpenPending = false;
			// The same press may also be queued as a click, so draining the queue makes it open
			// once instead of twice.
			while (OPEN_ADMIN.consumeClick()) {
			}
			DrmAdminNetwork.open();
			return;
		}
		while (OPEN_ADMIN.consumeClick()) {
			DrmAdminNetwork.open();
		}
	}

	private static void keyInput(InputEvent.Key event) {
		if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN)
				|| event.getAction() != GLFW.GLFW_PRESS) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.gui.screen() != null || minecraft.player == null) {
			return;
		}
		InputConstants.Key pressedKey = InputConstants.getKey(event.getKeyEvent());
		if (OPEN_ADMIN.isActiveAndMatches(pressedKey)) {
			rawKeyOpenPending = true;
		}
	}

	private static void screenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN)
				|| minecraft.player == null
				|| event.getScreen() instanceof DrmAdminScreen) {
			return;
		}
		if (OPEN_ADMIN.matches(event.getKeyEvent())) {
			DrmAdminNetwork.open();
			event.setCanceled(true);
		}
	}
}
