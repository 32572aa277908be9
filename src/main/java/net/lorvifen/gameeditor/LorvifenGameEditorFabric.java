/*
 * Entry point of the lorvifen_rpg_maker mod under NeoForge. The constructor registers content,
 * config, packet channels and event hooks, prepares the game directory, and loads the editor's
 * stores and indexes. Those stores and indexes are reloaded when a server is about to start.
 * Game-bus handlers carry players through clone, login, logout, item pickup and death, and tick
 * the runtime services every server tick. An entity right-click is routed to an addon provider or
 * to a built-in NPC action (dialogue, shop, teleporter, stat view, banker). The shared
 * RUNTIME_INTERACTIONS map makes sure a player runs at most one such action per NPC per game tick.
 */
package net.lorvifen.gameeditor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.admin.DrmAdminNetwork;
import net.lorvifen.gameeditor.admin.DrmAdminService;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionProvider;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.lorvifen.gameeditor.api.npc.NpcActorHooks;
import net.lorvifen.gameeditor.asset.DrmAssetNetwork;
import net.lorvifen.gameeditor.asset.DrmTextureAssetStore;
import net.lorvifen.gameeditor.bank.BankNetwork;
import net.lorvifen.gameeditor.bank.BankService;
import net.lorvifen.gameeditor.client.LorvifenGameEditorFabricClient;
import net.lorvifen.gameeditor.command.LorvifenGameEditorCommandArgumentTypes;
import net.lorvifen.gameeditor.command.LorvifenRpgMakerCommands;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.currency.BankBalanceStorage;
import net.lorvifen.gameeditor.currency.BankerStorage;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyPickupService;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueStorage;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.faction.FactionNetwork;
import net.lorvifen.gameeditor.faction.FactionSettingsStorage;
import net.lorvifen.gameeditor.faction.FactionViewTracker;
import net.lorvifen.gameeditor.hudmaker.HudDataNetwork;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemEditorSettingsIndex;
import net.lorvifen.gameeditor.item.ItemSetDefinitionIndex;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.lorvifen.gameeditor.npccombat.NpcAttackTimelineService;
import net.lorvifen.gameeditor.npcmodel.NpcClientAnimationCatalogStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.lorvifen.gameeditor.popup.PopupNetwork;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.lorvifen.gameeditor.quest.QuestRegistry;
import net.lorvifen.gameeditor.quest.QuestRuntimeEvents;
import net.lorvifen.gameeditor.remnant.RemnantMarkerAppearanceEvents;
import net.lorvifen.gameeditor.remnant.RemnantMarkerRecoveryEvents;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.lorvifen.gameeditor.runtime.EditorLockManager;
import net.lorvifen.gameeditor.runtime.NpcRuntimeInteractionPolicy;
import net.lorvifen.gameeditor.scene.SceneBootstrap;
import net.lorvifen.gameeditor.shop.NpcShopStorage;
import net.lorvifen.gameeditor.shop.ShopRuntimeViewTracker;
import net.lorvifen.gameeditor.skill.NpcSkillCompatBootstrap;
import net.lorvifen.gameeditor.skill.NpcSkillRuntimeService;
import net.lorvifen.gameeditor.spawner.NpcSpawnerNetworking;
import net.lorvifen.gameeditor.spawner.NpcSpawnerRegistry;
import net.lorvifen.gameeditor.stat.StatEquipmentEvents;
import net.lorvifen.gameeditor.stat.StatNetwork;
import net.lorvifen.gameeditor.stat.StatNpcBindingStorage;
import net.lorvifen.gameeditor.stat.StatPlayerData;
import net.lorvifen.gameeditor.stat.StatRuntimeService;
import net.lorvifen.gameeditor.stat.StatRuntimeViewService;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.lorvifen.gameeditor.teleporter.TeleporterBindingStorage;
import net.lorvifen.gameeditor.teleporter.TeleporterNetwork;
import net.lorvifen.gameeditor.teleporter.TeleporterRuntimeManager;
import net.lorvifen.gameeditor.visibility.NpcRenderVisibilityServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("lorvifen_rpg_maker")
public final class LorvifenGameEditorFabric {

    public static final String MOD_ID = "lorvifen_rpg_maker";
    public static final Logger LOGGER = LoggerFactory.getLogger("lorvifen_rpg_maker");
    /**
     * Last claimed NPC interaction per player UUID, holding the entity id and the game tick. It is
     * written only by claimRuntimeInteraction and cleared on logout, so one entry per online
     * player at most.
     */
    private static final Map<UUID, RuntimeInteractionStamp> RUNTIME_INTERACTIONS = new HashMap<>();
    /**
     * The editor's items go into the vanilla Tools and Utilities tab rather than a tab of the
     * mod's own.
     */
    private static final ResourceKey<CreativeModeTab> DRM_TOOLS_TAB = CreativeModeTabs.TOOLS_AND_UTILITIES;

    /**
     * Called by the loader with the mod event bus. Deferred registries (blocks, items, entities,
     * sounds, argument types, spawner) are attached to that bus first, then common networking,
     * then the file-backed data, and the client-only bootstrap runs last.
     */
    public LorvifenGameEditorFabric(IEventBus modBus, ModContainer modContainer) {
        LorvifenGameEditorBlocks.register(modBus);
        LorvifenGameEditorItems.register(modBus);
        LorvifenGameEditorEntities.register(modBus);
        LorvifenGameEditorSounds.register(modBus);
        LorvifenGameEditorCommandArgumentTypes.register(modBus);
        NpcSpawnerRegistry.register(modBus);
        // SYNCED config type, so the server's values for this spec are sent to connecting clients.
        modContainer.registerConfig(ModConfig.Type.SYNCED, DrmServerConfig.SPEC, "lorvifen_rpg_maker-server.toml");
        LorvifenRpgMakerApi.bootstrap();

        // Common packet registration and event wiring. Client-only classes are only touched after the
        // distribution guard further below.
        LorvifenGameEditorNetwork.register();
        DrmAssetNetwork.register();
        HudDataNetwork.register();
        RemnantMsgNetwork.register();
        NpcModelNetwork.register();
        NpcSkillCompatBootstrap.register();
        PopupNetwork.register();
        TeleporterNetwork.register();
        BankNetwork.register();
        StatNetwork.register();
        StatEquipmentEvents.register();
        DrmAdminNetwork.register();
        DrmAdminService.register();
        QuestNetwork.register();
        QuestRuntimeEvents.register();
        FactionNetwork.register();
        NpcRenderVisibilityServer.register();
        NpcSpawnerNetworking.registerServer();
        RemnantMarkerAppearanceEvents.register();
        RemnantMarkerRecoveryEvents.register();
        SceneBootstrap.register(modBus);
        LorvifenNetworkRegistry.register(modBus);
        // The game directory doubles as the server root until onServerAboutToStart calls
        // configureServerRoot for the actual server.
        Path gameRoot = LorvifenPlatform.gameDir();
        // Register the server root immediately; it is configured again when a server is about to start.
        LorvifenEditorPaths.setServerGameRoot(gameRoot);
        // Default content is installed under that root before the directories, model defaults and
        // the data stores and indexes below are prepared and reloaded.
        DefaultContentInstaller.install(gameRoot);
        DrmTextureAssetStore.ensureDirectories();
        NpcModelAssetStore.ensureDefaults();
        CurrencyStorage.reload();
        FactionSettingsStorage.reload();
        StatSetIndex.reload();
        ItemEditorSettingsIndex.reload();
        ItemDefinitionIndex.reload();
        ItemSetDefinitionIndex.reload();
        TooltipTemplateDefinitionIndex.reload();
        // The creative tab event fires on the mod bus, unlike the gameplay events wired in
        // registerNeoForgeEvents on NeoForge.EVENT_BUS.
        modBus.addListener(this::onCreativeTab);
        registerNeoForgeEvents();
        // The nested ClientBootstrap holder means the client class is only resolved when this
        // branch runs, keeping it off dedicated servers.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientBootstrap.bootstrap(modBus);
        }
        LorvifenGameEditorMod.log("NeoForge common setup complete");
        LOGGER.info("Initialized Lorvifen RPG Maker for NeoForge 26.3");
    }

    /**
     * Adds only to the tab key held in DRM_TOOLS_TAB; any other tab build returns at once.
     */
    private void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        if (!DRM_TOOLS_TAB.equals(event.getTabKey())) return;
        event.accept(LorvifenGameEditorItems.DIALOGUE_EDITOR.get());
        event.accept(LorvifenGameEditorItems.REMNANT_MSG_SETTER.get());
        event.accept(NpcSpawnerRegistry.NPC_SPAWNER_ITEM.get());
    }

    /**
     * Right-click on blocks, entity interaction and the NPC skill hurt hook run at HIGHEST
     * priority, so they see the event before normal-priority listeners can act on or cancel it.
     */
    private void registerNeoForgeEvents() {
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onItemPickup);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(this::onLivingDeathEvent);
        NeoForge.EVENT_BUS.addListener(NpcSkillRuntimeService::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, NpcSkillRuntimeService::onLivingHurt);
    }

    /**
     * Clone fires when a player entity is replaced, for example on respawn. Balances and stat data
     * are copied from the old entity before reapply, so the reapplied stats use the copied data.
     */
    private void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer oldPlayer
                && event.getEntity() instanceof ServerPlayer newPlayer) {
            CurrencyBalanceStorage.copyBalances(oldPlayer, newPlayer);
            BankBalanceStorage.copyBalances(oldPlayer, newPlayer);
            StatPlayerData.copy(oldPlayer, newPlayer);
            StatRuntimeService.reapply(newPlayer);
        }
    }

    /**
     * Both services are only run for server-side players.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CurrencyPickupService.handleLogin(player);
            StatEquipmentEvents.onLogin(player);
        }
    }

    /**
     * A currency item picked up becomes wallet balance and its entity is removed, so the game must
     * not also put it in the inventory.
     */
    private void onItemPickup(ItemEntityPickupEvent.Pre event) {
        // Currency is only taken when the pickup service reports it handled the item. Otherwise
        // the event is left as is and vanilla pickup goes ahead.
        if (event.getPlayer() instanceof ServerPlayer player
                && CurrencyPickupService.handlePickup(player, event.getItemEntity())) {
            event.setCanPickup(TriState.FALSE);
        }
    }

    /**
     * Drops every per-player hold on logout: the interaction stamp, editor locks, open dialogue,
     * shop, faction, stat, teleporter and bank views, the animation catalog and the remembered
     * spawn target.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Without this, the stamp of a departed player would stay in the map for as long as
            // the server runs.
            RUNTIME_INTERACTIONS.remove(player.getUUID());
            EditorLockManager.releaseAll(player);
            DialogueRuntimeManager.releaseAll(player);
            ShopRuntimeViewTracker.releaseAll(player);
            FactionViewTracker.close(player);
            StatEquipmentEvents.onLogout(player);
            StatRuntimeViewService.release(player);
            TeleporterRuntimeManager.releaseAll(player);
            BankService.release(player);
            NpcClientAnimationCatalogStore.clear(player);
            LorvifenGameEditorNetwork.clearCoreSpawnTarget(player);
        }
    }

    /**
     * The result of onUseBlock is discarded, so this handler never cancels the block click; it
     * only records a spawn target.
     */
    private void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        onUseBlock(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
    }

    private void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        applyInteractionResult(event, onUseEntity(event.getEntity(), event.getLevel(), event.getHand(), event.getTarget(), null));
    }

    /**
     * PASS and null leave the event untouched so other handlers and vanilla behaviour still run.
     * Any other result cancels the event and becomes the value reported for the click.
     */
    private static void applyInteractionResult(PlayerInteractEvent.EntityInteract event, InteractionResult result) {
        if (result == null || result == InteractionResult.PASS) return;
        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    /**
     * Acts only on the logical server. The remembered target is the block next to the clicked
     * face, e.g. a hit on (10, 64, 5) on the UP face gives (10, 65, 5).
     */
    private static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.getItemInHand(hand);
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (isDialogueEditor(held) && LorvifenGameEditorUtil.canEdit(player)) {
            LorvifenGameEditorNetwork.rememberCoreSpawnTarget(serverPlayer, hit.getBlockPos().relative(hit.getDirection()));
        }
        return InteractionResult.PASS;
    }

    /**
     * The same routing runs on both sides. The client only predicts whether the mod owns the
     * click, while the server claims the interaction and opens the matching runtime view.
     */
    private static InteractionResult onUseEntity(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hit) {
        // Off-hand clicks, non-living entities and living entities that are not custom NPCs fall
        // through with PASS.
        if (hand != InteractionHand.MAIN_HAND || !(entity instanceof LivingEntity living) || !LorvifenGameEditorUtil.isCustomNpc(living)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        if (NpcActorHooks.ownsInteractionTool(living, player, held)) {
            // Tools that own NPC interactions are left alone here.
            return InteractionResult.PASS;
        }

        // Dialogue Editor has priority: while it is held, an NPC click opens the editor selector instead of
        // starting NPC dialogue, a shop, teleporter, stat GUI, or banker flow. Shift does not change this.
        if (isDialogueEditor(held)) {
            // Without edit permission, the server sends the message and consumes the click, while
            // the client reports FAIL.
            if (!LorvifenGameEditorUtil.canEdit(player)) {
                if (!level.isClientSide()) {
                    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] OP permission required."), false);
                    return InteractionResult.CONSUME;
                }
                return InteractionResult.FAIL;
            }
            // The client sends the dialogue request for the NPC's network id; the server side only
            // consumes the click.
            if (level.isClientSide()) {
                LorvifenGameEditorNetwork.requestDialogue(living.getId());
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.CONSUME;
        }

        // Shift-clicking without the Dialogue Editor bypasses the normal runtime actions.
        boolean shiftBypass = player.isShiftKeyDown();

        // The client decides only whether the mod owns the click, from what the NPC holds. It does
        // not load the dialogue to check the enabled flag, which the server checks below.
        if (level.isClientSide()) {
            NpcRuntimeInteractionPolicy.Route route = NpcRuntimeInteractionPolicy.route(shiftBypass,
                    DialogueStorage.hasDialogue(living),
                    NpcShopStorage.hasShop(living),
                    TeleporterBindingStorage.hasBinding(living),
                    StatNpcBindingStorage.hasBinding(living),
                    BankerStorage.isBanker(living));
            return NpcRuntimeInteractionPolicy.ownedByDrm(route) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;

        // Starts as pass, so with shift held the addon providers are never asked and routing goes
        // straight to the built-in checks.
        NpcRuntimeInteractionProvider.Result dynamicRoute = NpcRuntimeInteractionProvider.Result.pass();
        if (!shiftBypass) {
            try {
                NpcActorHooks.interactionStarted(serverPlayer, living);
                dynamicRoute = NpcRuntimeInteractionRegistry.resolve(serverPlayer, living);
            } catch (RuntimeException error) {
                LOGGER.error("Addon NPC runtime interaction provider failed for {}", living.getUUID(), error);
                dynamicRoute = NpcRuntimeInteractionProvider.Result.consume();
            }
        }
        // An addon-owned result wins over every built-in route. The message is sent before any
        // dialogue starts, and only OPEN_DIALOGUE starts one.
        if (dynamicRoute.owned()) {
            // A second claim in the same tick for the same NPC stops here with CONSUME and repeats
            // no action.
            if (!claimRuntimeInteraction(serverPlayer, living)) return InteractionResult.CONSUME;
            if (dynamicRoute.message() != null) {
                DrmMinecraft.message(serverPlayer, dynamicRoute.message(), false);
            }
            if (dynamicRoute.outcome() == NpcRuntimeInteractionProvider.Outcome.OPEN_DIALOGUE) {
                DialogueRuntimeManager.start(serverPlayer, living, dynamicRoute.dialogue());
            }
            return InteractionResult.CONSUME;
        }
        DialogueDocument dialogue = null;
        // A stored but disabled dialogue counts as no dialogue, so the route may fall to shop,
        // teleporter, stat or banker instead.
        if (!shiftBypass && DialogueStorage.hasDialogue(living)) {
            DialogueDocument loaded = DialogueStorage.load(living);
            if (loaded.enabled) dialogue = loaded;
        }
        NpcRuntimeInteractionPolicy.Route route = NpcRuntimeInteractionPolicy.route(shiftBypass, dialogue != null,
                NpcShopStorage.hasShop(living), TeleporterBindingStorage.hasBinding(living),
                StatNpcBindingStorage.hasBinding(living), BankerStorage.isBanker(living));
        // Clicks the policy does not claim are left to vanilla and other mods.
        if (!NpcRuntimeInteractionPolicy.ownedByDrm(route)) return InteractionResult.PASS;
        if (!claimRuntimeInteraction(serverPlayer, living)) return InteractionResult.CONSUME;
        switch (route) {
            case DIALOGUE -> DialogueRuntimeManager.start(serverPlayer, living, dialogue);
            case SHOP -> DialogueRuntimeManager.openNpcShop(serverPlayer, living);
            case TELEPORTER -> TeleporterRuntimeManager.open(serverPlayer, living);
            case STAT -> StatRuntimeViewService.open(serverPlayer, StatNpcBindingStorage.path(living));
            case BANKER -> {
                // A banker with a blank bank binding only sends a hint message; BankService.open
                // is reached only when a binding is set.
                if (!BankService.binding(living).isBlank()) {
                    BankService.open(serverPlayer, living);
                } else {
                    DrmMinecraft.message(serverPlayer, LorvifenGameEditorText.literal("[system] banker is ready. Add bank buttons to this NPC dialogue GUI."), false);
                }
            }
            // Reached only if the policy counts PASS as owned. It still returns PASS after the
            // claim has been recorded.
            case PASS -> { return InteractionResult.PASS; }
            default -> { }
        }
        return InteractionResult.CONSUME;
    }

    private void onLivingDeathEvent(LivingDeathEvent event) {
        onLivingDeath(event.getEntity(), event.getSource());
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        LorvifenRpgMakerCommands.register(event.getDispatcher());
    }

    private void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        NpcClientAnimationCatalogStore.clearAll();
        NpcSkillRuntimeService.clearAll();
        LorvifenGameEditorMod.configureServerRoot(server);
        DrmTextureAssetStore.ensureDirectories();
        NpcModelAssetStore.ensureDefaults();
        CurrencyStorage.reload();
        FactionSettingsStorage.reload();
        QuestRegistry.reload();
        StatSetIndex.reload();
        ItemEditorSettingsIndex.reload();
        ItemDefinitionIndex.reload();
        ItemSetDefinitionIndex.reload();
        TooltipTemplateDefinitionIndex.reload();
    }

    private void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        DrmAdminService.tick(server);
        DrmAdminNetwork.tick(server);
        NpcSkillRuntimeService.tick();
        NpcAttackTimelineService.tick();
        ShopRuntimeViewTracker.tick(LorvifenGameEditorNetwork::sendShopRuntimeUpdate);
        StatEquipmentEvents.tick(server);
        TeleporterRuntimeManager.tick(server.overworld().getGameTime());
    }

    /**
     * Only players are affected. The message and balance sync are sent only when applyDeathRules
     * reports that rules were applied.
     */
    private static void onLivingDeath(LivingEntity entity, DamageSource source) {
        if (entity instanceof ServerPlayer player && CurrencyBalanceStorage.applyDeathRules(player)) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[DRM] Currency death-loss rules were applied."), false);
            CurrencySyncService.sendBalanceSync(player);
        }
    }

    /**
     * A null stack is treated as not being the editor, so callers need no null check.
     */
    public static boolean isDialogueEditor(ItemStack stack) {
        return stack != null && stack.getItem() == LorvifenGameEditorItems.DIALOGUE_EDITOR.get();
    }

    /**
     * Always stores the new stamp and allows the claim unless the previous stamp has the same
     * entity id and tick. For example, NPC 42 at tick 1000 with no entry gives true, a second
     * event for 42 at tick 1000 gives false, NPC 43 at tick 1000 gives true, and 42 at tick 1001
     * gives true again.
     */
    private static boolean claimRuntimeInteraction(ServerPlayer player, LivingEntity npc) {
        UUID playerId = player.getUUID();
        // Entity ids are the per-session network ids, and the tick comes from the player's current
        // level.
        RuntimeInteractionStamp next = new RuntimeInteractionStamp(npc.getId(), player.level().getGameTime());
        RuntimeInteractionStamp previous = RUNTIME_INTERACTIONS.put(playerId, next);
        return previous == null || previous.entityId() != next.entityId()
                || previous.gameTick() != next.gameTick();
    }

    /**
     * Pair compared by claimRuntimeInteraction to tell a repeated event in the same tick from a
     * new click.
     */
    private record RuntimeInteractionStamp(int entityId, long gameTick) { }

    /**
     * Holder for the client-side bootstrap call, used only behind the CLIENT distribution check in
     * the constructor.
     */
    private static final class ClientBootstrap {
        private static void bootstrap(IEventBus modBus) {
            LorvifenGameEditorFabricClient.bootstrap(modBus);
        }
    }

    /**
     * Returns fallback for a null object, a missing key or JSON null. Otherwise it tries Gson's
     * getAsInt, then parses the trimmed string. So 5 gives 5, the string " 7 " fails getAsInt but
     * gives 7 after trimming, and "abc" gives the fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); }
        catch (RuntimeException ignored) {
            try { return Integer.parseInt(element.getAsString().trim()); }
            catch (RuntimeException ignoredAgain) { return fallback; }
        }
    }

    /**
     * Never returns null: a null fallback becomes the empty string. Elements that cannot be read
     * as a string, such as objects, also give the fallback.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback == null ? "" : fallback;
        try { return element.getAsString(); } catch (RuntimeException ignored) { return fallback == null ? "" : fallback; }
    }

    /**
     * Walks from the given class up the superclass chain and returns the first declared field with
     * that name, made accessible, so a subclass field hides a parent field of the same name. If no
     * class in the chain declares it, it returns null. A type of null also gives null.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                // Only NoSuchFieldException is caught, so a failure in setAccessible reaches the
                // caller.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }
}
