/*
 * Client entry point that wires the mod's client features onto the mod and game event buses.
 * bootstrap registers two mod-bus listeners, then initializes networking, texture caches and
 * feature runtimes, and registers each client feature's event handlers. registerPip always adds
 * the tooltip item renderer and adds the GeckoLib preview renderer only when GeckoLib is
 * available. onClientSetup attaches the config screen to the mod container.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.npcmodel.ClientAnimationCatalog;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcAnimationClientRuntime;
import net.lorvifen.gameeditor.client.npcmodel.NpcGeckoPreviewRenderer;
import net.lorvifen.gameeditor.fabricnet.client.LorvifenNetworkClientAdapter;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class LorvifenGameEditorFabricClient {
	private LorvifenGameEditorFabricClient() {
	}

	public static void bootstrap(IEventBus modBus) {
		// These two run only when the mod bus fires their events, after bootstrap has returned.
		modBus.addListener(LorvifenGameEditorFabricClient::onClientSetup);
		modBus.addListener(LorvifenGameEditorFabricClient::registerPip);
		GuiTiledTextureRenderer.bootstrap();

		LorvifenNetworkClientAdapter.initialize();
		DrmTextureAssetCache.bootstrap();
		CoreTextureAssetClient.bootstrap();
		NpcAnimationClientRuntime.register();
		NpcRenderVisibilityClient.register();
		PhysicalCurrencyItemRenderer.register();

		LorvifenGameEditorClient.bootstrapClientRegistries();
		// Guarded inside, so a second bootstrap would not add duplicate admin key listeners.
		DrmAdminClientEvents.register(modBus);
		QuestClientEvents.register(modBus);
		FactionClientEvents.register(modBus);
		StatClientEvents.register(modBus);
		DrmItemTooltipClientEvents.register(modBus);
		DrmTooltipClientEvents.register();
		SceneWorldPreview.bootstrap();
		SceneClientRuntime.register();
		SceneMakerScreen.register();
		RemnantMsgClientEvents.register(modBus);
		CurrencyHudOverlay.registerNeoForgeCallbacks();
		ModHudSuppressionRuntime.registerNeoForgeCallbacks();
		PopupClientRuntime.registerNeoForgeCallbacks();
		ClientAnimationCatalog.bootstrap();
	}

	private static void registerPip(RegisterPictureInPictureRenderersEvent event) {
		// The tooltip item renderer does not depend on GeckoLib.
		event.register(TooltipItemPipRenderer.State.class, TooltipItemPipRenderer::new);
		if (GeckoLibCompat.isAvailable()) {
			GeckoPip.register(event);
		}
	}

	/**
	 * GeckoLib 専用の PIP 登録。 {@link GeckoLibCompat#isAvailable()} が true のときだけ
	 * 呼ばれる ので、 双方ロードがない環境では本クラスが link 解決されない。
	 */
	private static final class GeckoPip {
		static void register(RegisterPictureInPictureRenderersEvent event) {
			event.register(NpcGeckoPreviewRenderer.PreviewState.class,
					NpcGeckoPreviewRenderer.PipRenderer::new);
		}
	}

	private static void onClientSetup(FMLClientSetupEvent event) {
		// The factory ignores the container and builds the config screen with the caller's parent
		// screen.
		IConfigScreenFactory configFactory = (container, parent) -> new LorvifenRpgMakerConfigScreen(parent);
		// orElseThrow fails client setup with NoSuchElementException if no container has the id
		// "lorvifen_rpg_maker".
		ModList.get()
				.getModContainerById("lorvifen_rpg_maker")
				.orElseThrow()
				.registerExtensionPoint(IConfigScreenFactory.class, configFactory);
	}
}
