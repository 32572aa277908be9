/*
 * Runs the editor's single packet channel: it registers every packet type, offers client helpers
 * that send requests, and holds the server handlers that act on them and reply. A client call such
 * as saveShop or editorAction builds a packet and sends it to the server. The server handler
 * defers its work with enqueueWork, usually checks the editor permission and the NPC's editor
 * lock, then changes storage and answers with packets. Client-side handlers reach the client
 * screens through LorvifenGameEditorClient methods found by reflection and cached. Shared state
 * covers the spawn targets per player, the request-id counters that match results to requests, and
 * one read budget for server JSON.
 */
package net.lorvifen.gameeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.api.ApplyBindingStateRegistry;
import net.lorvifen.gameeditor.api.EditorActionRegistry;
import net.lorvifen.gameeditor.bank.BankService;
import net.lorvifen.gameeditor.currency.BankBalanceStorage;
import net.lorvifen.gameeditor.currency.BankerStorage;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyInventoryScanner;
import net.lorvifen.gameeditor.currency.CurrencySnapshotFactory;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.PhysicalCurrencyItemFactory;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueStorage;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.faction.FactionDialogueHoverInfo;
import net.lorvifen.gameeditor.faction.FactionNetwork;
import net.lorvifen.gameeditor.faction.FactionViewTracker;
import net.lorvifen.gameeditor.hud.HudComponentStorage;
import net.lorvifen.gameeditor.item.DrmItemStackFactory;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemEditorSettingsIndex;
import net.lorvifen.gameeditor.item.ItemSetDefinitionIndex;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.lorvifen.gameeditor.runtime.EditorLockManager;
import net.lorvifen.gameeditor.shop.NpcShopStorage;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.lorvifen.gameeditor.shop.ShopRuntimeResult;
import net.lorvifen.gameeditor.shop.ShopRuntimeStore;
import net.lorvifen.gameeditor.shop.ShopRuntimeViewTracker;
import net.lorvifen.gameeditor.shop.ShopTradeService;
import net.lorvifen.gameeditor.stat.StatEquipmentEvents;
import net.lorvifen.gameeditor.stat.StatNpcBindingStorage;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.lorvifen.gameeditor.teleporter.TeleporterBindingStorage;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Network channel and packet types for the NPC dialogue and shop editors. Every payload is written
 * and read field by field, so each encode and its decode must keep the same field order and the
 * same string limits.
 *
 * Holds the shop, inventory, currency and bank packets. Each packet's encode and decode must read
 * and write the same fields in the same order, because the buffer carries no field tags.
 *
 * Owns the "lorvifen_rpg_maker:main" channel and every packet it carries. Each packet's encode and
 * decode must touch the same fields in the same order with the same byte limits. Any mismatch
 * shifts every later read in the buffer.
 */
public final class LorvifenGameEditorNetwork {
    /**
     * Version string for the channel. The channel built below accepts a peer only when the string
     * it reports equals this one, on both the client and the server side.
     */
    private static final String PROTOCOL = "12";
    /**
     * Apply targets are the editor ids registered with EditorActionRegistry. Binding groups are
     * the names registered with ApplyBindingStateRegistry after the namespace prefix. The
     * teleporter and the stat builder use the same text for both, and the bank registers its apply
     * target as its group.
     */
    private static final String TELEPORTER_APPLY_TARGET = "teleporter";
    private static final String TELEPORTER_BINDING_GROUP = "teleporter";
    private static final String BANK_APPLY_TARGET = "bank";
    private static final String STAT_BUILDER_APPLY_TARGET = "stat_builder";
    private static final String STAT_BUILDER_BINDING_GROUP = "stat_builder";
    /**
     * Cap of 2 MiB for every string passed through writeJsonString and readJsonString, counted in
     * UTF-8 bytes rather than characters. A write over the cap throws instead of being cut, and a
     * read over it rejects the packet.
     */
    private static final int MAX_SERVER_JSON_BYTES = 2 * 1024 * 1024;
    /**
     * Cap on the balance entries and on the definition entries in one currency snapshot. The
     * writer sends only the first 256 of each, while the reader rejects any larger count it is
     * given.
     */
    private static final int MAX_CURRENCY_SNAPSHOT_ENTRIES = 256;
    /**
     * One budget per player shared by server JSON reads. A list request asks it for 4 units and a
     * load request for 1. A list request that cannot get its units is dropped with no reply, and a
     * load request gets a "rate limited" result instead.
     */
    private static final ServerRequestBudget SERVER_JSON_READ_BUDGET = new ServerRequestBudget(5_000_000_000L, 20, 40L, 256);
    /**
     * Reflective client methods, keyed by method name plus parameter count, for example
     * "updateCurrencyHud#3". The key does not include the parameter types.
     */
    private static final Map<String, Method> CLIENT_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * The block each player last marked for summoning, keyed by player UUID.
     * rememberCoreSpawnTarget fills it, and clearCoreSpawnTarget and ReleaseEditorPacket remove
     * entries. Both spawn actions read it and refuse to spawn when the sender has no entry.
     */
    private static final Map<UUID, CoreSpawnTarget> CORE_SPAWN_TARGETS = new ConcurrentHashMap<>();
    /**
     * Client-side counter shared by JSON load and save requests. incrementAndGet makes the first
     * id 1, so load ids and save ids come from one sequence and never repeat each other.
     */
    private static final AtomicLong SERVER_JSON_REQUEST_IDS = new AtomicLong();
    /**
     * Separate counter for acknowledged editor actions, so an action id may equal a JSON request
     * id. Each kind of result is matched only against ids of its own kind.
     */
    private static final AtomicLong EDITOR_ACTION_REQUEST_IDS = new AtomicLong();
    /**
     * Client entry class, loaded by name the first time clientMethod needs it rather than
     * referenced in code. It is kept here for later lookups.
     */
    private static Class<?> clientClass;
    /**
     * Set on the first call so that the core action handlers are registered only once. Both flags
     * are read and written only inside synchronized static methods.
     */
    private static boolean coreEditorActionsRegistered;
    /**
     * Makes repeated register calls return early. Without it, a second call would register every
     * packet again under new ids.
     */
    private static boolean networkRegistered;
    /**
     * Channel "lorvifen_rpg_maker:main". The supplier reports PROTOCOL, and both acceptance
     * predicates are PROTOCOL::equals, so both sides must report the same version string.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Next packet discriminator. Each registerMessage call below uses the current value and then
     * increments it, so ids run from 0 in registration order.
     */
    private static int packetId;

    private LorvifenGameEditorNetwork() {
    }

    /**
     * Registers each packet once. The order of the registerMessage calls fixes each packet's
     * numeric id, so adding a call in the middle or reordering calls changes the id of every later
     * packet, and both sides must register the same list. The core editor actions are registered
     * before any packet type.
     */
    public static synchronized void register() {
        if (networkRegistered) return;
        networkRegistered = true;
        registerCoreEditorActions();
        // Packets marked PLAY_TO_SERVER are sent by the client helpers below and handled on the
        // server. Packets marked PLAY_TO_CLIENT are sent by server code and handled through the
        // reflective client methods.
        CHANNEL.registerMessage(packetId++, RequestDialoguePacket.class, RequestDialoguePacket::encode, RequestDialoguePacket::decode, RequestDialoguePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenDialoguePacket.class, OpenDialoguePacket::encode, OpenDialoguePacket::decode, OpenDialoguePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveDialoguePacket.class, SaveDialoguePacket::encode, SaveDialoguePacket::decode, SaveDialoguePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ClearDialoguePacket.class, ClearDialoguePacket::encode, ClearDialoguePacket::decode, ClearDialoguePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenRuntimeDialoguePacket.class, OpenRuntimeDialoguePacket::encode, OpenRuntimeDialoguePacket::decode, OpenRuntimeDialoguePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestShopPacket.class, RequestShopPacket::encode, RequestShopPacket::decode, RequestShopPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenShopEditorPacket.class, OpenShopEditorPacket::encode, OpenShopEditorPacket::decode, OpenShopEditorPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveShopPacket.class, SaveShopPacket::encode, SaveShopPacket::decode, SaveShopPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ClearShopPacket.class, ClearShopPacket::encode, ClearShopPacket::decode, ClearShopPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ReleaseEditorPacket.class, ReleaseEditorPacket::encode, ReleaseEditorPacket::decode, ReleaseEditorPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RuntimeChoicePacket.class, RuntimeChoicePacket::encode, RuntimeChoicePacket::decode, RuntimeChoicePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CloseRuntimeDialoguePacket.class, CloseRuntimeDialoguePacket::encode, CloseRuntimeDialoguePacket::decode, CloseRuntimeDialoguePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, OpenShopRuntimePacket.class, OpenShopRuntimePacket::encode, OpenShopRuntimePacket::decode, OpenShopRuntimePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, UpdateShopRuntimePacket.class, UpdateShopRuntimePacket::encode, UpdateShopRuntimePacket::decode, UpdateShopRuntimePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RefreshShopRuntimePacket.class, RefreshShopRuntimePacket::encode, RefreshShopRuntimePacket::decode, RefreshShopRuntimePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, BuyShopItemPacket.class, BuyShopItemPacket::encode, BuyShopItemPacket::decode, BuyShopItemPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SellShopItemPacket.class, SellShopItemPacket::encode, SellShopItemPacket::decode, SellShopItemPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CloseShopRuntimePacket.class, CloseShopRuntimePacket::encode, CloseShopRuntimePacket::decode, CloseShopRuntimePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, MoveInventorySlotPacket.class, MoveInventorySlotPacket::encode, MoveInventorySlotPacket::decode, MoveInventorySlotPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CurrencySnapshotPacket.class, CurrencySnapshotPacket::encode, CurrencySnapshotPacket::decode, CurrencySnapshotPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestPhysicalCurrencyItemPacket.class, RequestPhysicalCurrencyItemPacket::encode, RequestPhysicalCurrencyItemPacket::decode, RequestPhysicalCurrencyItemPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, BankActionPacket.class, BankActionPacket::encode, BankActionPacket::decode, BankActionPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonListRequestPacket.class, ServerJsonListRequestPacket::encode, ServerJsonListRequestPacket::decode, ServerJsonListRequestPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonListPacket.class, ServerJsonListPacket::encode, ServerJsonListPacket::decode, ServerJsonListPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonLoadRequestPacket.class, ServerJsonLoadRequestPacket::encode, ServerJsonLoadRequestPacket::decode, ServerJsonLoadRequestPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonLoadResultPacket.class, ServerJsonLoadResultPacket::encode, ServerJsonLoadResultPacket::decode, ServerJsonLoadResultPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonDataPacket.class, ServerJsonDataPacket::encode, ServerJsonDataPacket::decode, ServerJsonDataPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonSavePacket.class, ServerJsonSavePacket::encode, ServerJsonSavePacket::decode, ServerJsonSavePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ServerJsonSaveResultPacket.class, ServerJsonSaveResultPacket::encode, ServerJsonSaveResultPacket::decode, ServerJsonSaveResultPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ServerJsonDeletePacket.class, ServerJsonDeletePacket::encode, ServerJsonDeletePacket::decode, ServerJsonDeletePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestNpcBasicPacket.class, RequestNpcBasicPacket::encode, RequestNpcBasicPacket::decode, RequestNpcBasicPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, NpcBasicDataPacket.class, NpcBasicDataPacket::encode, NpcBasicDataPacket::decode, NpcBasicDataPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveNpcBasicPacket.class, SaveNpcBasicPacket::encode, SaveNpcBasicPacket::decode, SaveNpcBasicPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestNpcCloneListPacket.class, RequestNpcCloneListPacket::encode, RequestNpcCloneListPacket::decode, RequestNpcCloneListPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, NpcCloneListPacket.class, NpcCloneListPacket::encode, NpcCloneListPacket::decode, NpcCloneListPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, EditorActionPacket.class, EditorActionPacket::encode, EditorActionPacket::decode, EditorActionPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestApplyBindingStatePacket.class, RequestApplyBindingStatePacket::encode, RequestApplyBindingStatePacket::decode, RequestApplyBindingStatePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ApplyBindingStatePacket.class, ApplyBindingStatePacket::encode, ApplyBindingStatePacket::decode, ApplyBindingStatePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, AcknowledgedEditorActionPacket.class, AcknowledgedEditorActionPacket::encode, AcknowledgedEditorActionPacket::decode, AcknowledgedEditorActionPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, EditorActionResultPacket.class, EditorActionResultPacket::encode, EditorActionResultPacket::decode, EditorActionResultPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Maps each pair of editor id and action id to a server handler that receives the dispatch
     * context. EditorActionPacket and AcknowledgedEditorActionPacket reach these handlers through
     * EditorActionRegistry.dispatch. Checked exceptions from the handlers, such as IOException and
     * ReflectiveOperationException, pass up to those packet handlers, which turn them into chat
     * text or a failed result.
     */
    private static synchronized void registerCoreEditorActions() {
        if (coreEditorActionsRegistered) return;
        coreEditorActionsRegistered = true;
        // Delete, clone, apply_model and the animation preview act on the entity id from the
        // context. spawn_npc and spawn_clone ignore that id and use the sender's remembered spawn
        // target instead.
        EditorActionRegistry.register("npc_basic", "delete", context -> deleteNpcBasic(context.player(), context.entityId()));
        EditorActionRegistry.register("npc_basic", "clone", context -> cloneNpcBasic(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register("npc_basic", "apply_model", context -> applyNpcModel(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register("npc_basic", "preview_model_animation", context -> previewNpcModelAnimation(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register("npc_basic", "spawn_npc", context -> spawnNpcBasic(context.player()));
        EditorActionRegistry.register("npc_basic", "spawn_clone", context -> spawnNpcClone(context.player(), context.payloadJson()));
        // The faction catalog and the item test give need no entity. set_active changes the active
        // stat set for the whole server, not just for the sender.
        EditorActionRegistry.register("faction", "apply_catalog", context -> applyFactionCatalog(context.payloadJson()));
        EditorActionRegistry.register("item_editor", "give_test", context -> giveDatabaseItem(context.player(), context.payloadJson()));
        EditorActionRegistry.register("stat_builder", "set_active", context -> setActiveStatSet(context.player(), context.payloadJson()));
        // The teleporter, bank and stat builder each register the same two action ids,
        // apply_npc_binding and remove_npc_binding, under their own editor id. The editor id alone
        // therefore decides which binding storage is changed.
        EditorActionRegistry.register(TELEPORTER_APPLY_TARGET, "apply_npc_binding", context -> applyTeleporterBinding(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(TELEPORTER_APPLY_TARGET, "remove_npc_binding", context -> removeTeleporterBinding(context.player(), context.entityId()));
        EditorActionRegistry.register(BANK_APPLY_TARGET, "apply_npc_binding", context -> applyBankBinding(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(BANK_APPLY_TARGET, "remove_npc_binding", context -> removeBankBinding(context.player(), context.entityId()));
        EditorActionRegistry.register(STAT_BUILDER_APPLY_TARGET, "apply_npc_binding", context -> applyStatBuilderBinding(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(STAT_BUILDER_APPLY_TARGET, "remove_npc_binding", context -> removeStatBuilderBinding(context.player(), context.entityId()));
        // Binding group keys carry the "lorvifen_rpg_maker:" prefix, the same namespace as the
        // channel id. A lookup by the bare group name will not match.
        ApplyBindingStateRegistry.register("lorvifen_rpg_maker:" + TELEPORTER_BINDING_GROUP, LorvifenGameEditorNetwork::teleporterBindingState);
        ApplyBindingStateRegistry.register("lorvifen_rpg_maker:" + BANK_APPLY_TARGET, LorvifenGameEditorNetwork::bankBindingState);
        ApplyBindingStateRegistry.register("lorvifen_rpg_maker:" + STAT_BUILDER_BINDING_GROUP, LorvifenGameEditorNetwork::statBuilderBindingState);
    }

    /**
     * Client side: asks the server to open the dialogue editor for this entity. The server answers
     * with OpenDialoguePacket only when the entity is a custom NPC, the sender passes the
     * permission check and the editor lock can be taken.
     */
    public static void requestDialogue(int entityId) {
        CHANNEL.sendToServer(new RequestDialoguePacket(entityId));
    }

    /**
     * Opens the dialogue screen directly on the client with no server round trip. It passes entity
     * id -1, a null document, the default shop and shop disabled to the client screen method.
     */
    public static void openLocalEditor() {
        openClientDialogue(-1, null, ShopDocument.defaults(), false);
    }

    public static void saveDialogue(int entityId, DialogueDocument document) {
        saveDialogue(entityId, document, "", "");
    }

    /**
     * The packet trims sourceKind and turns backslashes in sourcePath into slashes. On the wire
     * the two are cut to 64 and 1024 UTF-8 bytes. The server passes both to DialogueStorage.save
     * together with the document.
     */
    public static void saveDialogue(int entityId, DialogueDocument document, String sourceKind, String sourcePath) {
        CHANNEL.sendToServer(new SaveDialoguePacket(entityId, document, sourceKind, sourcePath));
    }

    /**
     * The server removes the dialogue only for a sender who passes the permission check and holds,
     * or can take, the NPC's editor lock. It then releases that lock.
     */
    public static void clearDialogue(int entityId) {
        CHANNEL.sendToServer(new ClearDialoguePacket(entityId));
    }

    /**
     * Answered with OpenShopEditorPacket, which carries both the NPC's dialogue and its shop,
     * after the same three checks as requestDialogue.
     */
    public static void requestShop(int entityId) {
        CHANNEL.sendToServer(new RequestShopPacket(entityId));
    }

    public static void saveShop(int entityId, ShopDocument document) {
        saveShop(entityId, document, "", "");
    }

    /**
     * Mirrors saveDialogue. The server stores the shop through NpcShopStorage with the given
     * source kind and path, and releases the editor lock after saving.
     */
    public static void saveShop(int entityId, ShopDocument document, String sourceKind, String sourcePath) {
        CHANNEL.sendToServer(new SaveShopPacket(entityId, document, sourceKind, sourcePath));
    }

    public static void clearShop(int entityId) {
        CHANNEL.sendToServer(new ClearShopPacket(entityId));
    }

    /**
     * On the server this also forgets the sender's remembered spawn target, even when the entity
     * id no longer names a custom NPC.
     */
    public static void releaseEditor(int entityId) {
        CHANNEL.sendToServer(new ReleaseEditorPacket(entityId));
    }

    /**
     * Stores the clicked block for the player and replaces any earlier one. CoreSpawnTarget later
     * adds 0.5 to X and Z to aim at the block's centre.
     */
    public static void rememberCoreSpawnTarget(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) return;
        int x = pos.getX();
        // Y is raised to at least 0, so a block at Y -10 is remembered as Y 0.
        int y = Math.max(0, pos.getY());
        int z = pos.getZ();
        CORE_SPAWN_TARGETS.put(player.getUUID(), new CoreSpawnTarget(x, y, z));
    }

    /**
     * After removal, the next spawn action asks the player to mark a block again. A null player is
     * ignored.
     */
    public static void clearCoreSpawnTarget(ServerPlayer player) {
        if (player == null) return;
        CORE_SPAWN_TARGETS.remove(player.getUUID());
    }

    /**
     * currentNode is sent as at most 256 UTF-8 bytes. The server acts only if the entity id still
     * names a custom NPC in the sender's level, and then hands node and index to
     * DialogueRuntimeManager as received.
     */
    public static void selectRuntimeChoice(int entityId, String currentNode, int choiceIndex) {
        CHANNEL.sendToServer(new RuntimeChoicePacket(entityId, currentNode, choiceIndex));
    }

    /**
     * Uses quantity 1 and target "bound". A blank target also becomes "bound" in the packet
     * constructor.
     */
    public static void buyShopItem(int entityId, int itemIndex) {
        buyShopItem(entityId, itemIndex, 1, "bound");
    }

    public static void buyShopItem(int entityId, int itemIndex, int quantity) {
        buyShopItem(entityId, itemIndex, quantity, "bound");
    }

    public static void buyShopItem(int entityId, int itemIndex, int quantity, String shopTarget) {
        CHANNEL.sendToServer(new BuyShopItemPacket(entityId, itemIndex, quantity, shopTarget));
    }

    /**
     * The server refreshes only after ShopRuntimeViewTracker.authorizeRefresh accepts this player,
     * entity and target.
     */
    public static void refreshShopRuntime(int entityId, String shopTarget) {
        CHANNEL.sendToServer(new RefreshShopRuntimePacket(entityId, shopTarget));
    }

    /**
     * The target is normalised by ShopRuntimeStore.normalizeTarget. The other shop packets instead
     * turn a blank target into "bound" themselves.
     */
    public static void closeShopRuntime(int entityId, String shopTarget) {
        CHANNEL.sendToServer(new CloseShopRuntimePacket(entityId, shopTarget));
    }

    /**
     * The packet constructor clamps quantity to 1..999999 on both sides, so 0 is sent and read as
     * 1, and 5000000 as 999999.
     */
    public static void sellShopItem(int entityId, int sellItemIndex, int slotIndex, int quantity, String shopTarget) {
        CHANNEL.sendToServer(new SellShopItemPacket(entityId, sellItemIndex, slotIndex, quantity, shopTarget));
    }

    /**
     * Slot numbers index the main, non-equipment inventory list. The server ignores moves outside
     * 0..35, moves onto the same slot and moves from an empty slot.
     */
    public static void moveInventorySlot(int fromSlot, int toSlot) {
        CHANNEL.sendToServer(new MoveInventorySlotPacket(fromSlot, toSlot));
    }

    /**
     * The packet trims and lower-cases action, so "Deposit " becomes "deposit". A negative amount
     * becomes 0 here, and the server then clamps the amount to 1..999999.
     */
    public static void bankAction(int entityId, String action, String currencyId, long amount) {
        CHANNEL.sendToServer(new BankActionPacket(entityId, action, currencyId, amount));
    }

    /**
     * The server hands out the item only to players who pass canEdit. It reports an empty stack or
     * a full inventory in chat.
     */
    public static void requestPhysicalCurrencyItem(String currencyId) {
        CHANNEL.sendToServer(new RequestPhysicalCurrencyItemPacket(currencyId));
    }

    /**
     * The reply ServerJsonListPacket carries the kind but no request id, so a client matches list
     * replies by kind alone.
     */
    public static void requestServerJsonList(String kind) {
        CHANNEL.sendToServer(new ServerJsonListRequestPacket(kind));
    }

    /**
     * Returns the id that the server echoes in ServerJsonLoadResultPacket, so the caller can match
     * the result to this request.
     */
    public static long requestServerJsonLoad(String kind, String path) {
        long requestId = SERVER_JSON_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new ServerJsonLoadRequestPacket(requestId, kind, path));
        return requestId;
    }

    /**
     * Takes its id from the same counter as loads. The encoder throws if json is larger than
     * MAX_SERVER_JSON_BYTES once encoded as UTF-8.
     */
    public static long saveServerJson(String kind, String path, String json) {
        long requestId = SERVER_JSON_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new ServerJsonSavePacket(requestId, kind, path, json));
        return requestId;
    }

    /**
     * Has no request id and no result packet. The server reports success or failure in chat and,
     * on success, sends the list for the kind again.
     */
    public static void deleteServerJson(String kind, String path) {
        CHANNEL.sendToServer(new ServerJsonDeletePacket(kind, path));
    }

    /**
     * Answered with NpcBasicDataPacket, holding the NPC's data as JSON text, after the permission
     * check and the editor lock.
     */
    public static void requestNpcBasic(int entityId) {
        CHANNEL.sendToServer(new RequestNpcBasicPacket(entityId));
    }

    /**
     * Answered with NpcCloneListPacket. On a reflection or runtime failure the server sends an
     * empty list and a chat line.
     */
    public static void requestNpcCloneList() {
        CHANNEL.sendToServer(new RequestNpcCloneListPacket());
    }

    /**
     * On the server, json must parse as a JSON object. A parse failure or a non-object is reported
     * in chat, and nothing is applied.
     */
    public static void saveNpcBasic(int entityId, String json) {
        CHANNEL.sendToServer(new SaveNpcBasicPacket(entityId, json));
    }

    /**
     * The result of the dispatch comes back only as chat text. editorActionAcknowledged is the
     * form that returns a request id and receives a result packet.
     */
    public static void editorAction(String editorId, int entityId, String actionId, String payloadJson) {
        CHANNEL.sendToServer(new EditorActionPacket(editorId, entityId, actionId, payloadJson));
    }

    /**
     * Answered with ApplyBindingStatePacket, which lists the registered binding states for this
     * entity.
     */
    public static void requestApplyBindingState(int entityId) {
        CHANNEL.sendToServer(new RequestApplyBindingStatePacket(entityId));
    }

    /**
     * The server does not pass targetId to the dispatch. It only echoes targetId back in
     * EditorActionResultPacket, together with the request id, the outcome and binding states read
     * after the action.
     */
    public static long editorActionAcknowledged(String editorId, int entityId, String actionId, String targetId, String payloadJson) {
        long requestId = EDITOR_ACTION_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new AcknowledgedEditorActionPacket(requestId, editorId, entityId, actionId, targetId, payloadJson));
        return requestId;
    }

    /**
     * Block coordinates of a remembered spawn target. x() and z() add 0.5 to reach the block's
     * centre, and y() returns the block Y unchanged, so block (10, 64, -3) gives (10.5, 64, -2.5).
     * spawnNpcBasic passes the integer coordinates, while spawnNpcClone and placeSpawnedEntity use
     * the centred doubles.
     */
    private record CoreSpawnTarget(int blockX, int blockY, int blockZ) {
        double x() {
            return blockX + 0.5;
        }

        double y() {
            return blockY;
        }

        double z() {
            return blockZ + 0.5;
        }
    }

    /**
     * Server-to-client packet with no body: encode writes nothing and decode reads nothing. The
     * handler queues the closing of the client's runtime dialogue screen.
     */
    public static final class CloseRuntimeDialoguePacket {
        private static void encode(CloseRuntimeDialoguePacket packet, FriendlyByteBuf buf) {
        }

        private static CloseRuntimeDialoguePacket decode(FriendlyByteBuf buf) {
            return new CloseRuntimeDialoguePacket();
        }

        private static void handle(CloseRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(LorvifenGameEditorNetwork::closeClientRuntimeDialogue);
            context.setPacketHandled(true);
        }
    }

    /**
     * Wire form of a currency sync. Each included flag tells whether its section was written.
     * CurrencySnapshotPacket passes a section that was not included to the client as null, not as
     * an empty collection.
     */
    private record CurrencySnapshot(
            Map<String, Long> balances,
            boolean balancesIncluded,
            List<String> definitions,
            boolean definitionsIncluded,
            boolean flashChanges) {
    }

    /**
     * Sends the dialogue together with faction hover info built for the NPC. findNpc may return
     * null, and that null is what FactionDialogueHoverInfo.create receives. The packet constructor
     * replaces a null hover result with FactionDialogueHoverInfo.disabled().
     */
    public static void openRuntimeDialogue(ServerPlayer player, int entityId, DialogueDocument document) {
        if (player == null || document == null) {
            return;
        }
        FactionDialogueHoverInfo factionHover = FactionDialogueHoverInfo.create(player, findNpc(player, entityId));
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenRuntimeDialoguePacket(entityId, document, factionHover));
    }

    /**
     * The close packet carries no data. A null player sends nothing.
     */
    public static void closeRuntimeDialogue(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new CloseRuntimeDialoguePacket());
    }

    public static void openShopRuntime(ServerPlayer player, int entityId, ShopDocument document) {
        openShopRuntime(player, entityId, document, "bound");
    }

    /**
     * Registers the player as a viewer of this shop before anything is sent. If
     * ShopRuntimeViewTracker refuses, the player gets a chat notice and no packet is sent.
     */
    public static void openShopRuntime(ServerPlayer player, int entityId, ShopDocument document, String shopTarget) {
        if (player == null || document == null) {
            return;
        }
        // A refused registration ends here, so the client never opens a shop screen that the trade
        // and refresh handlers would not authorise.
        if (!ShopRuntimeViewTracker.register(player, entityId, shopTarget, document)) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] shop is too far away or no longer available."), false);
            return;
        }
        // The open packet carries a full currency snapshot, the GUI JSON named by the shop's
        // settings and the restock time from ShopRuntimeStore. It is sent with flashChanges set to
        // false.
        CurrencySnapshot snapshot = currencySnapshot(player);
        String runtimeGuiJson = loadRuntimeShopGuiJson(document);
        long serverGameTime = ShopRuntimeStore.restockTime(player, document);
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenShopRuntimePacket(entityId, document, shopTarget, snapshot.balances(), snapshot.definitions(), false, runtimeGuiJson, serverGameTime));
    }

    /**
     * Sends the updated document and restock time but no currency or GUI data.
     * handleShopRuntimeResult passes this method to ShopRuntimeViewTracker.broadcastShopUpdate as
     * the sender callback.
     */
    public static void sendShopRuntimeUpdate(ServerPlayer player, int entityId, ShopDocument document, String shopTarget) {
        if (player == null || document == null) {
            return;
        }
        long serverGameTime = ShopRuntimeStore.restockTime(player, document);
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new UpdateShopRuntimePacket(entityId, document, shopTarget, serverGameTime));
    }

    /**
     * Takes the first non-blank of guiJsonPath, guiOffset and guiJsonFileName from the
     * shopDefaultGui object, then normalises it to a path under the gui folder and loads it. A
     * blank setting or any failed load gives an empty string, and openShopRuntime still sends the
     * shop.
     */
    private static String loadRuntimeShopGuiJson(ShopDocument document) {
        if (document == null) {
            return "";
        }
        // With guiJsonPath blank and guiOffset " shop/a.json ", the value used is "shop/a.json".
        JsonObject gui = ShopDocument.object(document.root(), "shopDefaultGui");
        String raw = firstNonBlankValue(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiOffset", ""),
                ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return "";
        }
        // IOException and runtime failures are both swallowed, so a missing or unreadable GUI file
        // only means empty GUI JSON.
        try {
            return ServerJsonStorage.load("gui", normalizeRuntimeGuiPath(raw));
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    // Strips leading slashes and known config/gui prefixes so the path is relative to the gui folder.
    private static String normalizeRuntimeGuiPath(String raw) {
        // Backslashes become slashes first so Windows-style paths match the prefixes. Each prefix
        // is removed at most once, in this order, e.g.
        // "/config/lorvifen_rpg_maker/gui/shop/main.json" gives "shop/main.json" and
        // "lorvifen_rpg_maker/gui/gui/a.json" gives "a.json".
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        // All leading slashes go before the prefix checks, so "//gui/x.json" becomes "gui/x.json"
        // and then "x.json".
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        String displayPrefix = "config/lorvifen_rpg_maker/gui/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "lorvifen_rpg_maker/gui/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed. The arguments (" ",
     * null, " a ") give "a". With no such argument the result is "", never null.
     */
    private static String firstNonBlankValue(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Sends the balances snapshot through sendCurrencyBalanceSync. The one-argument form flashes
     * changes.
     */
    public static void sendCurrencySnapshot(ServerPlayer player) {
        sendCurrencyBalanceSync(player, true);
    }

    public static void sendCurrencySnapshot(ServerPlayer player, boolean flashChanges) {
        sendCurrencyBalanceSync(player, flashChanges);
    }

    /**
     * Sends the full snapshot without flashing, then a separate HUD layout packet.
     */
    public static void sendCurrencyFullSync(ServerPlayer player) {
        sendCurrencyFullSync(player, false);
    }

    /**
     * Sends balances and definitions from CurrencySnapshotFactory.full, then the active HUD layout
     * JSON. A null player is stopped inside sendCurrencySnapshotPacket and
     * sendCurrencyHudLayoutSync, after the factory call.
     */
    public static void sendCurrencyFullSync(ServerPlayer player, boolean flashChanges) {
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.full(player, flashChanges));
        sendCurrencyHudLayoutSync(player);
    }

    public static void sendCurrencyBalanceSync(ServerPlayer player) {
        sendCurrencyBalanceSync(player, true);
    }

    /**
     * A null player returns before the factory is asked for a snapshot.
     */
    public static void sendCurrencyBalanceSync(ServerPlayer player, boolean flashChanges) {
        if (player == null) {
            return;
        }
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.balances(player, flashChanges));
    }

    /**
     * Sends definitions only, never flashing. The factory call takes no player, so every player in
     * sendCurrencyDefinitionSyncToOnlinePlayers gets a snapshot built the same way.
     */
    public static void sendCurrencyDefinitionSync(ServerPlayer player) {
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.definitions(false));
    }

    /**
     * Full snapshot for one player, converted to the local record. openShopRuntime uses it to fill
     * the shop open packet.
     */
    private static CurrencySnapshot currencySnapshot(ServerPlayer player) {
        return currencySnapshot(CurrencySnapshotFactory.full(player, false));
    }

    /**
     * Converts the factory snapshot to the wire record and sends it. A null player or a null
     * snapshot sends nothing.
     */
    private static void sendCurrencySnapshotPacket(ServerPlayer player, CurrencySnapshotFactory.Snapshot snapshot) {
        if (player == null || snapshot == null) {
            return;
        }
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new CurrencySnapshotPacket(currencySnapshot(snapshot)));
    }

    /**
     * Copies the factory snapshot field by field into the packet record, keeping both included
     * flags as they are.
     */
    private static CurrencySnapshot currencySnapshot(CurrencySnapshotFactory.Snapshot snapshot) {
        return new CurrencySnapshot(snapshot.balances(), snapshot.balancesIncluded(), snapshot.definitions(), snapshot.definitionsIncluded(), snapshot.flashChanges());
    }

    /**
     * Sends the definition sync to each online player. forOnlinePlayers falls back to the anchor
     * alone when no player list can be walked.
     */
    private static void sendCurrencyDefinitionSyncToOnlinePlayers(ServerPlayer anchor) {
        forOnlinePlayers(anchor, LorvifenGameEditorNetwork::sendCurrencyDefinitionSync);
    }

    private static void sendCurrencyHudLayoutSyncToOnlinePlayers(ServerPlayer anchor) {
        forOnlinePlayers(anchor, LorvifenGameEditorNetwork::sendCurrencyHudLayoutSync);
    }

    /**
     * Loads the layout of the active HUD set and sends it as a currency_hud_layout data packet.
     * Any IOException or runtime failure is dropped silently, and then nothing is sent.
     */
    public static void sendCurrencyHudLayoutSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        try {
            // The storage root is refreshed from the player's server before HudComponentStorage
            // and ServerJsonStorage read from it.
            syncServerRoot(player);
            String path = HudComponentStorage.activeSetName(LorvifenEditorPaths.editorRoot());
            String json = ServerJsonStorage.load("currency_hud_layout", path);
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new ServerJsonDataPacket("currency_hud_layout", path, json));
        } catch (IOException | RuntimeException ignored) {
        }
    }

    // Runs the action for every online player, or for the anchor alone if nobody else was reached.
    private static void forOnlinePlayers(ServerPlayer anchor, Consumer<ServerPlayer> action) {
        if (anchor == null || action == null) {
            return;
        }
        boolean sent = false;
        if (anchor.getServer() != null) {
            for (ServerPlayer player : anchor.getServer().getPlayerList().getPlayers()) {
                action.accept(player);
                sent = true;
            }
        }
        if (!sent) {
            action.accept(anchor);
        }
    }

    /**
     * Reruns StatEquipmentEvents.onLogin for each online player after the stat and item indexes
     * have been reloaded.
     */
    private static void refreshOnlineStatItems(ServerPlayer anchor) {
        forOnlinePlayers(anchor, StatEquipmentEvents::onLogin);
    }

    /**
     * Reloads only the indexes affected by the kind that was saved or deleted, then reruns the
     * stat login handler for online players. Any other kind returns at once and touches neither an
     * index nor a player. For example, "item_set_definition" reloads ItemSetDefinitionIndex only,
     * then refreshes the players.
     */
    private static void reloadStatItemDefinitions(ServerPlayer sender, String kind) {
        boolean statChanged = "stat_set".equals(kind);
        boolean itemChanged = "item_definition".equals(kind);
        boolean itemSetChanged = "item_set_definition".equals(kind);
        boolean tooltipTemplateChanged = "item_tooltip_template".equals(kind);
        boolean itemSettingsChanged = "item_editor_settings".equals(kind);
        if (!statChanged && !itemChanged && !itemSetChanged && !tooltipTemplateChanged && !itemSettingsChanged) {
            return;
        }
        if (statChanged) {
            StatSetIndex.reload();
        }
        if (itemSettingsChanged) {
            ItemEditorSettingsIndex.reload();
        }
        if (itemSetChanged) {
            ItemSetDefinitionIndex.reload();
        }
        if (tooltipTemplateChanged) {
            TooltipTemplateDefinitionIndex.reload();
        }
        // ItemDefinitionIndex is reloaded after the other indexes, and also for stat_set and
        // item_editor_settings, so it always follows any of those reloads.
        if (itemChanged || statChanged || itemSettingsChanged) {
            ItemDefinitionIndex.reload();
        }
        refreshOnlineStatItems(sender);
    }

    /**
     * Marks the inventory changed and broadcasts through the player's inventory menu. Changes made
     * directly on the inventory list, as MoveInventorySlotPacket does, reach the client this way.
     */
    private static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        // A separate container menu that is open also broadcasts. The check for the inventory menu
        // avoids broadcasting twice through the same menu.
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Looks the id up only in the player's current level. It returns the entity only when it is a
     * living custom NPC. A null player, an unknown id or any other entity gives null, which
     * callers report as a wrong target.
     */
    private static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null) {
            return null;
        }
        Entity entity = player.level().getEntity(entityId);
        return entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) ? living : null;
    }

    /**
     * The lock is checked before the payload is read. The path is normalised and must not be
     * blank, and the file must load and parse as a teleporter document before bind runs. Every
     * failure therefore throws before the existing binding is changed. A blank serverJsonKind is
     * accepted, and any kind other than teleporter_set is rejected.
     */
    private static void applyTeleporterBinding(ServerPlayer sender, int entityId, String payloadJson) throws IOException {
        LivingEntity npc = requireTeleporterNpc(sender, entityId);
        JsonObject payload = parseEditorActionPayload(payloadJson);
        String sourceKind = jsonString(payload, "serverJsonKind");
        if (!sourceKind.isBlank() && !"teleporter_set".equals(sourceKind)) {
            throw new IOException("invalid teleporter JSON kind");
        }
        // An empty or missing "path" member normalises to blank and fails here, before any file
        // access.
        String path = TeleporterBindingStorage.normalize(jsonString(payload, "path"));
        if (path.isBlank()) {
            throw new IOException("invalid teleporter JSON path");
        }
        // A load failure propagates as IOException, so an unreadable file also leaves the binding
        // unchanged.
        String json = ServerJsonStorage.load("teleporter_set", path);
        if (TeleporterDocument.fromRuntimeJson(json) == null) {
            throw new IOException("invalid teleporter JSON document");
        }
        TeleporterBindingStorage.bind(npc, path);
    }

    /** Same rules as the teleporter's: the bank JSON must load and be a bank before it is bound. */
    private static void applyBankBinding(ServerPlayer sender, int entityId, String payloadJson) throws IOException {
        LivingEntity npc = requireBankNpc(sender, entityId);
        JsonObject payload = parseEditorActionPayload(payloadJson);
        String sourceKind = jsonString(payload, "serverJsonKind");
        if (!sourceKind.isBlank() && !BankService.JSON_KIND.equals(sourceKind)) {
            throw new IOException("invalid bank JSON kind");
        }
        String path = BankService.normalize(jsonString(payload, "path"));
        if (path.isBlank()) {
            throw new IOException("invalid bank JSON path");
        }
        if (BankService.document(ServerJsonStorage.load(BankService.JSON_KIND, path)) == null) {
            throw new IOException("invalid bank JSON document");
        }
        // After the bank JSON is bound, the NPC is marked as a banker with the mode BankerStorage
        // already reports for it.
        BankService.bind(npc, path);
        BankerStorage.setBanker(npc, BankerStorage.mode(npc));
    }

    /**
     * The lock check runs first. It then clears the bank JSON binding and the banker data, in that
     * order.
     */
    private static void removeBankBinding(ServerPlayer sender, int entityId) {
        LivingEntity npc = requireBankNpc(sender, entityId);
        BankService.clear(npc);
        BankerStorage.clear(npc);
    }

    /**
     * Throws instead of returning null, so the dispatching handler reports the text. When another
     * player holds the lock, ownsOrAcquireEditor has already sent the holder's name to the sender
     * before this exception.
     */
    private static LivingEntity requireBankNpc(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (npc == null) {
            throw new IllegalArgumentException("bank target is not a CustomNPCs NPC");
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("bank target is locked by another editor");
        }
        return npc;
    }

    /**
     * Reports one state for the bank: not applied when the NPC has no bank path, otherwise applied
     * with the bank JSON kind and the path. Its binding group and display name are empty strings,
     * while the teleporter and stat builder states repeat their target id as the group.
     */
    private static List<ApplyBindingState> bankBindingState(ServerPlayer player, int entityId) {
        String path = BankService.binding(findNpc(player, entityId));
        if (path.isBlank()) {
            return List.of(ApplyBindingState.none(BANK_APPLY_TARGET, ""));
        }
        return List.of(new ApplyBindingState(BANK_APPLY_TARGET, "", true, BankService.JSON_KIND, path, ""));
    }

    /**
     * A missing "id" member is looked up as the empty string. A stack that cannot be built throws
     * with the id in the message.
     */
    private static void giveDatabaseItem(ServerPlayer player, String payloadJson) {
        if (player == null) {
            throw new IllegalArgumentException("Player is required.");
        }
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Item test payload is not an object.");
        }
        String id = parsed.getAsJsonObject().has("id") ? parsed.getAsJsonObject().get("id").getAsString() : "";
        // The item index is reloaded before the stack is built, so a definition saved just before
        // is found.
        ItemDefinitionIndex.reload();
        ItemStack stack = DrmItemStackFactory.create(id, 1);
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Unknown DRM item definition: " + id);
        }
        // When the stack does not fit in the inventory it is dropped at the player instead of
        // being lost.
        if (!ShopInventoryService.insertStack(player, stack)) {
            DrmMinecraft.drop(player, stack, false);
        }
        DrmMinecraft.message(player, LorvifenGameEditorText.translatable("lorvifen.item_editor.status.test_given"), false);
    }

    /**
     * Reloads the stat set index and switches the active set. For a non-null player it then walks
     * that server's player list directly, without the anchor fallback that forOnlinePlayers has.
     */
    private static void setActiveStatSet(ServerPlayer player, String payloadJson) throws IOException {
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Stat set payload is not an object.");
        }
        String id = parsed.getAsJsonObject().has("id") ? parsed.getAsJsonObject().get("id").getAsString() : "";
        StatSetIndex.reload();
        StatSetIndex.setActive(id);
        // A null player or a missing server still changes the active set, but the refresh and the
        // chat notice are skipped.
        if (player != null && player.getServer() != null) {
            for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
                StatEquipmentEvents.onLogin(online);
            }
        }
        if (player != null) {
            DrmMinecraft.message(player, LorvifenGameEditorText.translatable("lorvifen.stat_builder.status.active_set"), false);
        }
    }

    /**
     * Accepts only an object with a "factions" array. The array goes unchanged to
     * NpcBasicDataBridge.applyGlobalFactions. No entity or lock is involved, only the permission
     * check done by the dispatching packet handler.
     */
    private static void applyFactionCatalog(String payloadJson) {
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Faction apply payload is not an object.");
        }
        JsonElement factions = parsed.getAsJsonObject().get("factions");
        if (factions == null || !factions.isJsonArray()) {
            throw new IllegalArgumentException("Faction apply payload has no faction catalog.");
        }
        JsonArray catalog = factions.getAsJsonArray();
        // 4096 entries are allowed and 4097 are refused before anything is applied.
        if (catalog.size() > 4096) {
            throw new IllegalArgumentException("Faction catalog exceeds 4096 entries.");
        }
        NpcBasicDataBridge.applyGlobalFactions(catalog);
    }

    /**
     * The lock check inside requireTeleporterNpc runs before the binding is cleared.
     */
    private static void removeTeleporterBinding(ServerPlayer sender, int entityId) {
        TeleporterBindingStorage.clear(requireTeleporterNpc(sender, entityId));
    }

    /**
     * Same steps as the teleporter binding, with stat_set as the kind. The parsed definition must
     * also carry an id that StatSetDefinition.isValidId accepts.
     */
    private static void applyStatBuilderBinding(ServerPlayer sender, int entityId, String payloadJson) throws IOException {
        LivingEntity npc = requireStatBuilderNpc(sender, entityId);
        JsonObject payload = parseEditorActionPayload(payloadJson);
        String sourceKind = jsonString(payload, "serverJsonKind");
        if (!sourceKind.isBlank() && !"stat_set".equals(sourceKind)) {
            throw new IOException("invalid Stat Builder JSON kind");
        }
        String path = StatNpcBindingStorage.normalize(jsonString(payload, "path"));
        if (path.isBlank()) {
            throw new IOException("invalid Stat Builder JSON path");
        }
        String json = ServerJsonStorage.load("stat_set", path);
        StatSetDefinition definition = StatSetDefinition.fromJson(json);
        // A file that parses but has a rejected id counts as an invalid document, and the binding
        // is left unchanged.
        if (definition == null || !StatSetDefinition.isValidId(definition.id())) {
            throw new IOException("invalid Stat Builder JSON document");
        }
        StatNpcBindingStorage.bind(npc, path);
    }

    private static void removeStatBuilderBinding(ServerPlayer sender, int entityId) {
        StatNpcBindingStorage.clear(requireStatBuilderNpc(sender, entityId));
    }

    /**
     * Same checks as requireBankNpc, with the wording for the teleporter.
     */
    private static LivingEntity requireTeleporterNpc(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (npc == null) {
            throw new IllegalArgumentException("teleporter target is not a CustomNPCs NPC");
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("teleporter target is locked by another editor");
        }
        return npc;
    }

    /**
     * Same checks as requireBankNpc, with the wording for the stat builder.
     */
    private static LivingEntity requireStatBuilderNpc(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (npc == null) {
            throw new IllegalArgumentException("Stat Builder target is not a CustomNPCs NPC");
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("Stat Builder target is locked by another editor");
        }
        return npc;
    }

    /**
     * Reports one teleporter state: not applied when the NPC has no path, otherwise applied with
     * kind teleporter_set and the stored path. The group is "teleporter" and the display name is
     * empty.
     */
    private static List<ApplyBindingState> teleporterBindingState(ServerPlayer player, int entityId) {
        LivingEntity npc = findNpc(player, entityId);
        String path = TeleporterBindingStorage.path(npc);
        if (path.isBlank()) {
            return List.of(ApplyBindingState.none("teleporter", "teleporter"));
        }
        return List.of(new ApplyBindingState("teleporter", "teleporter", true, "teleporter_set", path, ""));
    }

    private static List<ApplyBindingState> statBuilderBindingState(ServerPlayer player, int entityId) {
        LivingEntity npc = findNpc(player, entityId);
        String path = StatNpcBindingStorage.path(npc);
        if (path.isBlank()) {
            return List.of(ApplyBindingState.none("stat_builder", "stat_builder"));
        }
        return List.of(new ApplyBindingState("stat_builder", "stat_builder", true, "stat_set", path, ""));
    }

    /**
     * A null or blank payload is parsed as "{}", so an apply with no payload fails later at the
     * blank path check rather than here. A non-object such as "[1]" throws, and malformed text
     * throws Gson's syntax exception, which the dispatching handler catches.
     */
    private static JsonObject parseEditorActionPayload(String payloadJson) {
        JsonElement parsed = JsonParser.parseString(payloadJson != null && !payloadJson.isBlank() ? payloadJson : "{}");
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("editor action payload must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    /**
     * Returns the trimmed text of a primitive member, so a number or a boolean comes back as text:
     * 5 gives "5". A missing key, a null object, JSON null, an array or an object gives "".
     */
    private static String jsonString(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    /**
     * Returns quietly when the target is not a custom NPC or the lock is held by someone else;
     * ownsOrAcquireEditor has already named the holder. The action throws nothing in either case.
     */
    private static void deleteNpcBasic(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            if (sender != null) {
                DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] delete target is not a CustomNPCs NPC."), false);
            }
            return;
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            return;
        }
        // The lock is released before discard, so the lock manager is not left with an entry for a
        // removed entity.
        EditorLockManager.release(npc, sender);
        npc.discard();
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("NPC deleted."), false);
    }

    /**
     * Checks two separate locks: the editor lock kept by EditorLockManager, and
     * NpcBasicDataBridge.editorLocked, whose message is thrown as the exception text. A null
     * payload is parsed as "{}".
     */
    private static void applyNpcModel(ServerPlayer sender, int entityId, String payloadJson) {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            throw new IllegalArgumentException("NPC model target is unavailable.");
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("NPC model editor lock could not be acquired.");
        }
        // This lock is not the editor lock: the sender may hold the editor lock and still be
        // refused here.
        if (NpcBasicDataBridge.editorLocked(npc)) {
            throw new IllegalStateException(NpcBasicDataBridge.editorLockMessage(npc));
        }
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "{}" : payloadJson);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("NPC model payload must be a JSON object");
        }
        // A failed check inside saveSettingsChecked becomes an IllegalArgumentException with its
        // message, which the dispatching handler reports.
        NpcModelApi.ApplyResult result = NpcModelApi.saveSettingsChecked(npc, NpcModelSettings.fromJson(parsed.getAsJsonObject()));
        if (!result.success()) {
            throw new IllegalArgumentException(result.message());
        }
    }

    /**
     * A missing NPC or a lock held by another player returns quietly instead of throwing. Missing
     * fields default to provider "", playback "once", speed 1.0 and 600 ticks.
     */
    private static void previewNpcModelAnimation(ServerPlayer sender, int entityId, String payloadJson) {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null || !ownsOrAcquireEditor(npc, sender)) {
            return;
        }
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "{}" : payloadJson);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("NPC animation preview payload must be a JSON object");
        }
        JsonObject object = parsed.getAsJsonObject();
        String provider = object.has("provider") ? object.get("provider").getAsString() : "";
        String animation = object.has("animation") ? object.get("animation").getAsString() : "";
        String playback = object.has("playback") ? object.get("playback").getAsString() : "once";
        double speed = object.has("speed") ? object.get("speed").getAsDouble() : 1.0;
        int durationTicks = object.has("durationTicks") ? object.get("durationTicks").getAsInt() : 600;
        // The duration is clamped to 1..600 ticks, so 0 becomes 1 and 1200 becomes 600.
        durationTicks = Math.max(1, Math.min(600, durationTicks));
        // "model" resolves to the concrete provider the NPC's saved model settings use.
        if ("model".equals(provider)) {
            provider = NpcModelSettingsStore.loadExplicit(npc).usesModdedEntity() ? "entity" : "geckolib";
        }
        if (!NpcModelApi.playAnimation(npc, provider, animation, playback, speed, durationTicks)) {
            throw new IllegalArgumentException("animation preview could not be played");
        }
    }

    /**
     * Saves the NPC to NBT, then calls addClone on the CustomNPCs clone controller through
     * reflection, passing the name and tab from the payload. A name from the payload is sanitised.
     * Otherwise the NPC's display name plus "_clone" is used.
     */
    private static void cloneNpcBasic(ServerPlayer sender, int entityId, String payloadJson) throws ReflectiveOperationException {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            if (sender != null) DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] clone target is not a CustomNPCs NPC."), false);
            return;
        }
        if (!ownsOrAcquireEditor(npc, sender)) return;
        net.minecraft.nbt.CompoundTag npcTag = new net.minecraft.nbt.CompoundTag();
        if (!DrmNbt.savePassenger(npc, npcTag)) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] CustomNPCs clone failed: NPC NBT could not be saved."), false);
            return;
        }
        // The controller is reached through its public static Instance field, which can be null. A
        // missing class, field or method throws ReflectiveOperationException up to the dispatcher.
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
        java.lang.reflect.Field instanceField = controllerClass.getField("Instance");
        Object controller = instanceField.get(null);
        if (controller == null) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] CustomNPCs clone controller is not ready."), false);
            return;
        }
        // The exact parameter list (CompoundTag, String, int) must match, or
        // findDeclaredOrPublicMethod throws NoSuchMethodException.
        Method addClone = findDeclaredOrPublicMethod(controllerClass, "addClone", net.minecraft.nbt.CompoundTag.class, String.class, int.class);
        CloneRequest request = cloneRequest(npc, entityId, payloadJson, true);
        // Tabs are 1-based for the user, 0-based inside CustomNPCs.
        int internalTab = Math.max(0, Math.min(9, request.tab() - 1));
        Object result = addClone.invoke(controller, npcTag, request.name(), internalTab);
        // The name shown is the controller's return value when it returns one, otherwise the
        // requested name.
        String savedName = result == null ? request.name() : result.toString();
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("CustomNPCs clone saved: " + savedName + " / tab " + request.tab()), false);
    }

    /**
     * The API is looked up before the spawn target is checked, so a missing API is reported even
     * when no block was marked. The spawn call uses the integer block coordinates, and
     * placeSpawnedEntity then moves the entity to the block centre.
     */
    private static void spawnNpcBasic(ServerPlayer sender) throws ReflectiveOperationException {
        if (sender == null) return;
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Object api = apiClass.getMethod("Instance").invoke(null);
        if (api == null) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] CustomNPCs API is not ready."), false);
            return;
        }
        // spawnNPC is looked up with (Level, int, int, int). A different signature throws
        // NoSuchMethodException to the dispatcher.
        Method spawn = findDeclaredOrPublicMethod(apiClass, "spawnNPC",
                net.minecraft.world.level.Level.class, int.class, int.class, int.class);
        CoreSpawnTarget target = requireCoreSpawnTarget(sender);
        if (target == null) return;
        Object spawned = spawn.invoke(api, sender.level(), target.blockX(), target.blockY(), target.blockZ());
        Entity spawnedEntity = mcEntityFromApiEntity(spawned);
        if (spawnedEntity != null) {
            // After placement, the sender takes the NPC's editor lock and receives its basic data.
            // If the lock cannot be taken, no data packet is sent, and the summon message is still
            // shown.
            placeSpawnedEntity(spawnedEntity, target, sender);
            if (spawnedEntity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) && acquireEditor(living, sender)) {
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(living.getId(), NpcBasicDataBridge.read(living).toString()));
            }
        }
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal(spawned == null ? "[system] CustomNPCs NPC summon failed." : "CustomNPCs NPC summoned."), false);
    }

    /**
     * Parses the payload without sanitising the name, so the name is passed on as the client sent
     * it, only trimmed. The fallback name is built from entity id -1 and gives "npc_-1_clone" when
     * no display name can be read.
     */
    private static void spawnNpcClone(ServerPlayer sender, String payloadJson) throws ReflectiveOperationException {
        if (sender == null) return;
        // The payload is parsed before any reflection, so a malformed payload still produces a
        // request with the default name and tab 1.
        CloneRequest request = cloneRequest(null, -1, payloadJson, false);
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Object api = apiClass.getMethod("Instance").invoke(null);
        if (api == null) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] CustomNPCs API is not ready."), false);
            return;
        }
        // The world wrapper comes from getIWorld with the sender's ServerLevel. A null wrapper is
        // reported in chat, and nothing is spawned.
        Method getWorld = findDeclaredOrPublicMethod(apiClass, "getIWorld", net.minecraft.server.level.ServerLevel.class);
        Object world = getWorld.invoke(api, sender.level());
        if (world == null) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] CustomNPCs world API is not ready."), false);
            return;
        }
        Class<?> worldClass = Class.forName("noppes.npcs.api.IWorld");
        Method spawnClone = findDeclaredOrPublicMethod(worldClass, "spawnClone",
                double.class, double.class, double.class, int.class, String.class);
        CoreSpawnTarget target = requireCoreSpawnTarget(sender);
        if (target == null) return;
        int internalTab = Math.max(0, Math.min(9, request.tab() - 1));
        // spawnClone receives the centred double coordinates, the 0-based tab and the name.
        Object spawned = spawnClone.invoke(world, target.x(), target.y(), target.z(), internalTab, request.name());
        Entity spawnedEntity = mcEntityFromApiEntity(spawned);
        if (spawnedEntity != null) {
            placeSpawnedEntity(spawnedEntity, target, sender);
            if (spawnedEntity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) && acquireEditor(living, sender)) {
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(living.getId(), NpcBasicDataBridge.read(living).toString()));
            }
        }
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal(spawned == null
                ? "[system] CustomNPCs clone summon failed: " + request.name() + " / tab " + request.tab()
                : "CustomNPCs clone summoned: " + request.name() + " / tab " + request.tab()), false);
    }

    /**
     * Collects clone names from all ten tabs as "tab\tname" strings, with the tab shown 1-based,
     * and skips blank names. The list is then sorted by tab and by name ignoring case. When the
     * controller has not been set, the list is empty.
     */
    private static List<String> cloneEntries() throws ReflectiveOperationException {
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
        java.lang.reflect.Field instanceField = controllerClass.getField("Instance");
        Object controller = instanceField.get(null);
        if (controller == null) return List.of();
        Method getClones = findDeclaredOrPublicMethod(controllerClass, "getClones", int.class);
        ArrayList<String> entries = new ArrayList<>();
        for (int internalTab = 0; internalTab < 10; internalTab++) {
            Object clones = getClones.invoke(controller, internalTab);
            if (clones instanceof Iterable<?> iterable) {
                for (Object clone : iterable) {
                    String name = clone == null ? "" : clone.toString().trim();
                    // Internal tab 0 holding "Guard" gives the entry "1\tGuard".
                    if (!name.isBlank()) entries.add((internalTab + 1) + "\t" + name);
                }
            }
        }
        // Entries are compared through the same parse helpers the client data uses, so ordering
        // depends on the numeric tab, not on the string: "10\ta" comes after "2\ta".
        entries.sort((left, right) -> {
            int tabDiff = Integer.compare(parseCloneEntryTab(left), parseCloneEntryTab(right));
            if (tabDiff != 0) return tabDiff;
            return parseCloneEntryName(left).compareToIgnoreCase(parseCloneEntryName(right));
        });
        return entries;
    }

    /**
     * Reads the number before the first tab character and clamps it to 1..10. No tab, a tab at
     * index 0 or a non-number gives 1, and "12\tx" is read as tab 10.
     */
    private static int parseCloneEntryTab(String entry) {
        int tabIndex = entry == null ? -1 : entry.indexOf('\t');
        if (tabIndex <= 0) return 1;
        try {
            return Math.max(1, Math.min(10, Integer.parseInt(entry.substring(0, tabIndex))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Returns the text after the first tab character, or the whole entry when there is none.
     * "3\tA\tB" gives "A\tB", and null gives "".
     */
    private static String parseCloneEntryName(String entry) {
        int tabIndex = entry == null ? -1 : entry.indexOf('\t');
        return tabIndex < 0 ? (entry == null ? "" : entry) : entry.substring(tabIndex + 1);
    }

    /**
     * Unwraps a CustomNPCs API entity by calling its getMCEntity method reflectively. Reflection
     * failures and results that are not entities give null, and the spawn actions then place
     * nothing.
     */
    private static Entity mcEntityFromApiEntity(Object apiEntity) {
        if (apiEntity == null) return null;
        try {
            Method getMcEntity = findDeclaredOrPublicMethod(apiEntity.getClass(), "getMCEntity");
            Object entity = getMcEntity.invoke(apiEntity);
            return entity instanceof Entity minecraftEntity ? minecraftEntity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Clone name and the tab as users number it, 1..10.
     */
    private record CloneRequest(String name, int tab) {
    }

    /**
     * Starts from the default name and tab 1 and overrides each one from the payload when it is
     * present. Any runtime error while parsing, such as malformed JSON or a tab that is not a
     * number, is swallowed, and the values set so far are kept.
     */
    private static CloneRequest cloneRequest(LivingEntity npc, int entityId, String payloadJson, boolean sanitizeName) {
        String name = cloneName(npc, entityId);
        int tab = 1;
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(payloadJson == null || payloadJson.isBlank() ? "{}" : payloadJson);
            if (element != null && element.isJsonObject()) {
                com.google.gson.JsonObject object = element.getAsJsonObject();
                com.google.gson.JsonElement nameElement = object.get("name");
                if (nameElement != null && nameElement.isJsonPrimitive() && !nameElement.getAsString().isBlank()) {
                    name = nameElement.getAsString().trim();
                    if (sanitizeName) name = sanitizeCloneName(name);
                }
                com.google.gson.JsonElement tabElement = object.get("tab");
                if (tabElement != null && tabElement.isJsonPrimitive()) {
                    // Tab 0 becomes 1 and tab 15 becomes 10. A fractional tab is truncated by
                    // getAsInt.
                    tab = Math.max(1, Math.min(10, tabElement.getAsInt()));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return new CloneRequest(name, tab);
    }

    /**
     * Returns null and tells the player to right-click a block with the Core item first when no
     * target is stored. Callers stop on null.
     */
    private static CoreSpawnTarget requireCoreSpawnTarget(ServerPlayer sender) {
        CoreSpawnTarget target = sender == null ? null : CORE_SPAWN_TARGETS.get(sender.getUUID());
        if (target == null && sender != null) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] Right-click a block with Lorvifen RPG Maker Core before summoning an NPC."), false);
        }
        return target;
    }

    /**
     * Moves the entity to the block centre facing the player's yaw with zero pitch. It then clears
     * fall distance and motion, so the new NPC keeps no fall damage or velocity from its spawn.
     */
    private static void placeSpawnedEntity(Entity entity, CoreSpawnTarget target, ServerPlayer sender) {
        if (entity == null || target == null || sender == null) return;
        entity.snapTo(target.x(), target.y(), target.z(), sender.getYRot(), 0.0F);
        entity.resetFallDistance();
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
    }

    /**
     * Tries public methods first, which include inherited ones, then a method of any access
     * declared on the type itself, which is made accessible. A non-public method inherited from a
     * superclass is found by neither step and throws NoSuchMethodException.
     */
    private static Method findDeclaredOrPublicMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        }
    }

    /**
     * The display name is used when it can be read and is not blank, otherwise "npc_<entityId>".
     * The result is sanitised and suffixed with "_clone", so display name "Guard Captain" gives
     * "Guard Captain_clone".
     */
    private static String cloneName(LivingEntity npc, int entityId) {
        String source = "npc_" + entityId;
        try {
            com.google.gson.JsonObject display = NpcBasicDataBridge.read(npc).getAsJsonObject("display");
            com.google.gson.JsonElement name = display == null ? null : display.get("name");
            if (name != null && name.isJsonPrimitive() && !name.getAsString().isBlank()) source = name.getAsString();
        } catch (RuntimeException ignored) {
        }
        return sanitizeCloneName(source) + "_clone";
    }

    /**
     * Keeps at most the first 64 characters and replaces control characters below 32 and any of
     * backslash, slash, colon, star, question mark, double quote, angle brackets and bar with '_',
     * then trims. "a/b:c" gives "a_b_c". Input that trims to nothing gives "npc".
     */
    private static String sanitizeCloneName(String raw) {
        String text = raw == null ? "" : raw.trim();
        String forbidden = "\\/:*?\"<>|";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length() && builder.length() < 64; i++) {
            char ch = text.charAt(i);
            builder.append(ch >= 32 && forbidden.indexOf(ch) < 0 ? ch : '_');
        }
        String clean = builder.toString().trim();
        if (clean.isBlank()) clean = "npc";
        return clean;
    }

    /**
     * Opens the dialogue screen with the default shop, disabled.
     */
    private static void openClientDialogue(int entityId, DialogueDocument document) {
        openClientDialogue(entityId, document, ShopDocument.defaults(), false);
    }

    /**
     * Calls LorvifenGameEditorClient.openDialogueScreen by reflection, so this class holds no
     * direct reference to client code. Any Throwable, including a missing client class, is logged
     * and swallowed, so the packet handler never fails because of it.
     */
    private static void openClientDialogue(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
        try {
            Method method = clientMethod("openDialogueScreen",
                    int.class,
                    DialogueDocument.class,
                    ShopDocument.class,
                    boolean.class);
            method.invoke(null, entityId, document, shop, shopEnabled);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client dialogue screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void openClientRuntimeDialogue(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
        try {
            Method method = clientMethod("openRuntimeDialogueScreen",
                    int.class,
                    DialogueDocument.class,
                    FactionDialogueHoverInfo.class);
            method.invoke(null, entityId, document, factionHover);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client runtime dialogue screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void openClientShopEditor(int entityId, DialogueDocument dialogue, ShopDocument shop) {
        try {
            Method method = clientMethod("openShopEditorScreen", int.class, DialogueDocument.class, ShopDocument.class);
            method.invoke(null, entityId, dialogue, shop);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client shop editor screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Same reflective pattern as the dialogue screen, with five parameters that must match the
     * client method exactly.
     */
    private static void openClientShopRuntime(int entityId, ShopDocument shop, String shopTarget, String runtimeGuiJson, long serverGameTime) {
        try {
            Method method = clientMethod("openShopRuntimeScreen",
                    int.class,
                    ShopDocument.class,
                    String.class,
                    String.class,
                    long.class);
            // A null GUI JSON is passed as "".
            method.invoke(null, entityId, shop, shopTarget, runtimeGuiJson == null ? "" : runtimeGuiJson, serverGameTime);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client shop runtime screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientShopRuntime(int entityId, ShopDocument shop, String shopTarget, long serverGameTime) {
        try {
            Method method = clientMethod("updateShopRuntimeScreen", int.class, ShopDocument.class, String.class, long.class);
            method.invoke(null, entityId, shop, shopTarget, serverGameTime);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client shop runtime update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void closeClientRuntimeDialogue() {
        try {
            Method method = clientMethod("closeRuntimeDialogueScreen");
            method.invoke(null);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client runtime dialogue close failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * The two-argument form flashes changes.
     */
    private static void updateClientCurrencyHud(Map<String, Long> balances, List<String> definitions) {
        updateClientCurrencyHud(balances, definitions, true);
    }

    /**
     * balances or definitions may be null when a CurrencySnapshotPacket left that section out. The
     * client method receives that null, not an empty collection.
     */
    private static void updateClientCurrencyHud(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        try {
            Method method = clientMethod("updateCurrencyHud", Map.class, List.class, boolean.class);
            method.invoke(null, balances, definitions, flashChanges);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client currency hud update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Form used when a shop opens: both sections are marked as included, so even an empty balance
     * map is sent as a present but empty section.
     */
    private static void writeCurrencySnapshot(net.minecraft.network.FriendlyByteBuf buffer, Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        writeCurrencySnapshot(buffer, new CurrencySnapshot(balances, true, definitions, true, flashChanges));
    }

    /**
     * Wire order: the flash flag, the balances flag and, when set, a count and that many (id,
     * amount) pairs, then the definitions flag and, when set, a count and that many JSON strings.
     * readCurrencySnapshot reads in exactly this order. A null snapshot writes both sections as
     * included but empty, with no flash.
     */
    private static void writeCurrencySnapshot(net.minecraft.network.FriendlyByteBuf buffer, CurrencySnapshot snapshot) {
        Map<String, Long> safeBalances = snapshot == null || snapshot.balances() == null ? Map.of() : snapshot.balances();
        List<String> safeDefinitions = snapshot == null || snapshot.definitions() == null ? List.of() : snapshot.definitions();
        boolean balancesIncluded = snapshot == null || snapshot.balancesIncluded();
        boolean definitionsIncluded = snapshot == null || snapshot.definitionsIncluded();
        boolean flashChanges = snapshot != null && snapshot.flashChanges();
        buffer.writeBoolean(flashChanges);
        buffer.writeBoolean(balancesIncluded);
        if (balancesIncluded) {
            // The count is capped at 256 and the loop stops after that many entries, so a map of
            // 300 balances sends its first 256 in iteration order, and the count matches the
            // entries written.
            int balanceCount = Math.min(MAX_CURRENCY_SNAPSHOT_ENTRIES, safeBalances.size());
            buffer.writeInt(balanceCount);
            int written = 0;
            for (Map.Entry<String, Long> entry : safeBalances.entrySet()) {
                if (written++ >= balanceCount) break;
                // Ids are cut to 128 UTF-8 bytes, the reader's limit. A null amount is sent as 0,
                // and a negative amount as 0 too.
                writeShortString(buffer, entry.getKey(), 128);
                buffer.writeLong(entry.getValue() == null ? 0L : Math.max(0L, entry.getValue()));
            }
        }
        buffer.writeBoolean(definitionsIncluded);
        if (definitionsIncluded) {
            // The count written equals the loop's bound, min(256, size), so count and strings
            // always agree.
            buffer.writeInt(Math.min(MAX_CURRENCY_SNAPSHOT_ENTRIES, safeDefinitions.size()));
            for (int i = 0; i < safeDefinitions.size() && i < MAX_CURRENCY_SNAPSHOT_ENTRIES; i++) {
                writeJsonString(buffer, safeDefinitions.get(i));
            }
        }
    }

    /**
     * Counts below 0 or above 256 throw IllegalArgumentException before any entries are read,
     * which fails the packet's decode. A section whose flag is false comes back as an empty
     * collection with its flag false.
     */
    private static CurrencySnapshot readCurrencySnapshot(net.minecraft.network.FriendlyByteBuf buffer) {
        boolean flashChanges = buffer.readBoolean();
        Map<String, Long> balances = new java.util.LinkedHashMap<>();
        boolean balancesIncluded = buffer.readBoolean();
        if (balancesIncluded) {
            int size = buffer.readInt();
            if (size < 0 || size > MAX_CURRENCY_SNAPSHOT_ENTRIES) {
                throw new IllegalArgumentException("Invalid currency snapshot size: " + size);
            }
            for (int i = 0; i < size; i++) {
                String id = readShortString(buffer, 128);
                // Negative amounts on the wire become 0.
                long value = Math.max(0L, buffer.readLong());
                // A duplicate id keeps the amount read last, because put replaces the earlier one.
                balances.put(id, value);
            }
        }
        List<String> definitions = new ArrayList<>();
        boolean definitionsIncluded = buffer.readBoolean();
        if (definitionsIncluded) {
            int definitionCount = buffer.readInt();
            if (definitionCount < 0 || definitionCount > MAX_CURRENCY_SNAPSHOT_ENTRIES) {
                throw new IllegalArgumentException("Invalid currency definition snapshot size: " + definitionCount);
            }
            for (int i = 0; i < definitionCount; i++) {
                definitions.add(readJsonString(buffer));
            }
        }
        return new CurrencySnapshot(balances, balancesIncluded, definitions, definitionsIncluded, flashChanges);
    }

    private static void updateClientServerJsonList(String kind, List<String> entries) {
        try {
            Method method = clientMethod("receiveServerJsonList", String.class, List.class);
            method.invoke(null, kind, entries);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server json list update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonData(String kind, String path, String json) {
        try {
            Method method = clientMethod("receiveServerJsonData", String.class, String.class, String.class);
            method.invoke(null, kind, path, json);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server json data update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * requestId echoes the id returned by requestServerJsonLoad, so the client can match this
     * result to its pending load.
     */
    private static void updateClientServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        try {
            Method method = clientMethod("receiveServerJsonLoadResult",
                    long.class,
                    String.class,
                    String.class,
                    boolean.class,
                    String.class,
                    String.class);
            method.invoke(null, requestId, kind, path, success, json, message);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server JSON load result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        try {
            Method method = clientMethod("receiveServerJsonSaveResult",
                    long.class,
                    String.class,
                    String.class,
                    boolean.class,
                    String.class);
            method.invoke(null, requestId, kind, path, success, message);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server JSON save result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientNpcBasicData(int entityId, String json) {
        try {
            Method method = clientMethod("receiveNpcBasicData", int.class, String.class);
            method.invoke(null, entityId, json);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client NPC basic data update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientNpcCloneList(List<String> entries) {
        try {
            Method method = clientMethod("receiveNpcCloneList", List.class);
            method.invoke(null, entries);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client NPC clone list update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientApplyBindingStates(int entityId, List<ApplyBindingState> states) {
        try {
            Method method = clientMethod("receiveApplyBindingStates", int.class, List.class);
            method.invoke(null, entityId, states);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client apply binding state update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Delivers the outcome of an acknowledged action together with the binding states that were
     * read after the action ran.
     */
    private static void updateClientEditorActionResult(long requestId, int entityId, String editorId, String actionId, String targetId, boolean success, String message, List<ApplyBindingState> states) {
        try {
            Method method = clientMethod("receiveEditorActionResult",
                    long.class,
                    int.class,
                    String.class,
                    String.class,
                    String.class,
                    boolean.class,
                    String.class,
                    List.class);
            method.invoke(null, requestId, entityId, editorId, actionId, targetId, success, message, states);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client editor action result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Reconfigures the editor's storage root from the sender's server before files are touched. A
     * null sender, or one without a server, changes nothing, and storage keeps its current root.
     */
    private static void syncServerRoot(ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        if (sender.getServer() != null) {
            LorvifenGameEditorMod.configureServerRoot(sender.getServer());
        }
    }

    /**
     * Calls acquire without first asking owns, unlike ownsOrAcquireEditor. On failure it names the
     * lock holder to the sender. The handlers that open an editor use this form.
     */
    private static boolean acquireEditor(LivingEntity npc, ServerPlayer sender) {
        if (EditorLockManager.acquire(npc, sender)) {
            return true;
        }
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] this NPC is being edited by " + EditorLockManager.ownerName(npc) + "."), false);
        return false;
    }

    /**
     * Accepts a player who already holds the lock and otherwise tries to take it. The save, clear
     * and action paths use this, so the player who opened an editor can finish with it.
     */
    private static boolean ownsOrAcquireEditor(LivingEntity npc, ServerPlayer sender) {
        if (EditorLockManager.owns(npc, sender) || EditorLockManager.acquire(npc, sender)) {
            return true;
        }
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] this NPC is being edited by " + EditorLockManager.ownerName(npc) + "."), false);
        return false;
    }

    /**
     * A null sender fails silently. A player who fails canEdit gets a chat line naming the action,
     * for example "OP permission required for shop save."
     */
    private static boolean requireEditorPermission(ServerPlayer sender, String action) {
        if (sender == null) {
            return false;
        }
        if (LorvifenGameEditorUtil.canEdit(sender)) {
            return true;
        }
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] OP permission required for " + action + "."), false);
        return false;
    }

    /**
     * Finds a public method of the client class by name and parameter types and caches it under
     * name#count. The class is loaded once by name and kept in clientClass. A failed lookup throws
     * to the caller, which logs it, and is not cached, so every later call tries again.
     */
    private static Method clientMethod(String name, Class<?>... parameterTypes) throws ReflectiveOperationException {
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Class<?> type = clientClass;
        if (type == null) {
            type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
            clientClass = type;
        }
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHOD_CACHE.put(key, method);
        return method;
    }

    /**
     * Client-to-server request whose only field is the entity id, written as a 4-byte int.
     */
    public static final class RequestDialoguePacket {
        private final int entityId;

        private RequestDialoguePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestDialoguePacket decode(FriendlyByteBuf buffer) {
            return new RequestDialoguePacket(buffer.readInt());
        }

        /**
         * Checks in order: the target is a custom NPC, the sender passes the permission check, and
         * the lock can be taken. Only then are dialogue and shop loaded and sent back.
         */
        private static void handle(RequestDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue edit")) {
                    return;
                }
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                // The shop-enabled flag comes from NpcShopStorage.hasShop, separately from the
                // shop document that is loaded.
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new OpenDialoguePacket(packet.entityId, DialogueStorage.load(npc), NpcShopStorage.load(npc), NpcShopStorage.hasShop(npc)));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries the dialogue and shop documents, whose own write and read methods define their wire
     * format. The constructor replaces null documents with defaults, so encode never sees null.
     */
    public static final class OpenDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final ShopDocument shop;
        private final boolean shopEnabled;

        private OpenDialoguePacket(int entityId, DialogueDocument document) {
            this(entityId, document, ShopDocument.defaults(), false);
        }

        private OpenDialoguePacket(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            this.shop = shop == null ? ShopDocument.defaults() : shop;
            this.shopEnabled = shopEnabled;
        }

        /**
         * Field order: entity id, dialogue, shop, enabled flag. decode reads the same order, and a
         * document reader that consumes a different number of bytes than its writer shifts the
         * flag after it.
         */
        private static void encode(OpenDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            packet.shop.write(buffer);
            buffer.writeBoolean(packet.shopEnabled);
        }

        private static OpenDialoguePacket decode(FriendlyByteBuf buffer) {
            return new OpenDialoguePacket(buffer.readInt(), DialogueDocument.read(buffer), ShopDocument.read(buffer), buffer.readBoolean());
        }

        private static void handle(OpenDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientDialogue(packet.entityId, packet.document, packet.shop, packet.shopEnabled));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save carrying the document and where it was loaded from. The constructor
     * trims the source kind and turns backslashes in the path into slashes.
     */
    public static final class SaveDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final String sourceKind;
        private final String sourcePath;

        private SaveDialoguePacket(int entityId, DialogueDocument document) {
            this(entityId, document, "", "");
        }

        private SaveDialoguePacket(int entityId, DialogueDocument document, String sourceKind, String sourcePath) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            this.sourceKind = sourceKind == null ? "" : sourceKind.trim();
            this.sourcePath = sourcePath == null ? "" : sourcePath.replace('\\', '/').trim();
        }

        private static void encode(SaveDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.sourceKind, 64);
            writeShortString(buffer, packet.sourcePath, 1024);
        }

        private static SaveDialoguePacket decode(FriendlyByteBuf buffer) {
            return new SaveDialoguePacket(buffer.readInt(), DialogueDocument.read(buffer), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        /**
         * Same three checks as the open request, but ownsOrAcquireEditor is used, so the player
         * who opened the editor passes. The save runs before the lock is released.
         */
        private static void handle(SaveDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                DialogueStorage.save(npc, packet.document, packet.sourceKind, packet.sourcePath);
                // Every successful save releases the lock, so the next edit of this NPC acquires
                // it again.
                EditorLockManager.release(npc, sender);
                DrmMinecraft.message(sender, LorvifenGameEditorText.literal("Dialogue saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to remove the NPC's dialogue. The handler follows the save
     * handler's order: checks, clear, then release of the lock.
     */
    public static final class ClearDialoguePacket {
        private final int entityId;

        private ClearDialoguePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ClearDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ClearDialoguePacket decode(FriendlyByteBuf buffer) {
            return new ClearDialoguePacket(buffer.readInt());
        }

        /**
         * After clearing, the lock is released and the sender is told the dialogue was removed.
         */
        private static void handle(ClearDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] remove target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue clear")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                DialogueStorage.clear(npc);
                EditorLockManager.release(npc, sender);
                DrmMinecraft.message(sender, LorvifenGameEditorText.literal("Dialogue removed."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries the dialogue for play, together with the faction hover shown in the dialogue. The
     * constructor replaces a null document with defaults and a null hover with disabled().
     */
    public static final class OpenRuntimeDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final FactionDialogueHoverInfo factionHover;

        private OpenRuntimeDialoguePacket(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            this.factionHover = factionHover == null ? FactionDialogueHoverInfo.disabled() : factionHover;
        }

        /**
         * The hover fields follow a flag and are written only when the hover is enabled. Names are
         * cut to 256 UTF-8 bytes and colours to 16, matching the limits in decode.
         */
        private static void encode(OpenRuntimeDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            buffer.writeBoolean(packet.factionHover.enabled());
            if (packet.factionHover.enabled()) {
                buffer.writeInt(packet.factionHover.factionId());
                writeShortString(buffer, packet.factionHover.factionName(), 256);
                writeShortString(buffer, packet.factionHover.factionColor(), 16);
                buffer.writeInt(packet.factionHover.points());
                writeShortString(buffer, packet.factionHover.relationName(), 256);
                writeShortString(buffer, packet.factionHover.relationColor(), 16);
            }
        }

        /**
         * With the flag false, decode keeps disabled() and reads no hover fields. With it true,
         * the hover is rebuilt with enabled set to true.
         */
        private static OpenRuntimeDialoguePacket decode(FriendlyByteBuf buffer) {
            int entityId = buffer.readInt();
            DialogueDocument document = DialogueDocument.read(buffer);
            FactionDialogueHoverInfo factionHover = FactionDialogueHoverInfo.disabled();
            if (buffer.readBoolean()) {
                factionHover = new FactionDialogueHoverInfo(
                        true,
                        buffer.readInt(),
                        readShortString(buffer, 256),
                        readShortString(buffer, 16),
                        buffer.readInt(),
                        readShortString(buffer, 256),
                        readShortString(buffer, 16)
                );
            }
            return new OpenRuntimeDialoguePacket(entityId, document, factionHover);
        }

        private static void handle(OpenRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientRuntimeDialogue(packet.entityId, packet.document, packet.factionHover));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to open the shop editor for one NPC.
     */
    public static final class RequestShopPacket {
        private final int entityId;

        private RequestShopPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestShopPacket decode(FriendlyByteBuf buffer) {
            return new RequestShopPacket(buffer.readInt());
        }

        /**
         * Same checks and order as RequestDialoguePacket. The editor screen receives the NPC's
         * dialogue as well as its shop.
         */
        private static void handle(RequestShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] shop target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop edit")) {
                    return;
                }
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new OpenShopEditorPacket(packet.entityId, DialogueStorage.load(npc), NpcShopStorage.load(npc)));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client packet with the dialogue and the shop for the shop editor. The constructor
     * replaces null documents with defaults.
     */
    public static final class OpenShopEditorPacket {
        private final int entityId;
        private final DialogueDocument dialogue;
        private final ShopDocument shop;

        private OpenShopEditorPacket(int entityId, DialogueDocument dialogue, ShopDocument shop) {
            this.entityId = entityId;
            this.dialogue = dialogue == null ? DialogueDocument.defaults() : dialogue;
            this.shop = shop == null ? ShopDocument.defaults() : shop;
        }

        private static void encode(OpenShopEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.dialogue.write(buffer);
            packet.shop.write(buffer);
        }

        private static OpenShopEditorPacket decode(FriendlyByteBuf buffer) {
            return new OpenShopEditorPacket(buffer.readInt(), DialogueDocument.read(buffer), ShopDocument.read(buffer));
        }

        private static void handle(OpenShopEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientShopEditor(packet.entityId, packet.dialogue, packet.shop));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of a shop document. The constructor prepares the source kind and path
     * the same way SaveDialoguePacket does.
     */
    public static final class SaveShopPacket {
        private final int entityId;
        private final ShopDocument document;
        private final String sourceKind;
        private final String sourcePath;

        private SaveShopPacket(int entityId, ShopDocument document) {
            this(entityId, document, "", "");
        }

        private SaveShopPacket(int entityId, ShopDocument document, String sourceKind, String sourcePath) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.sourceKind = sourceKind == null ? "" : sourceKind.trim();
            this.sourcePath = sourcePath == null ? "" : sourcePath.replace('\\', '/').trim();
        }

        private static void encode(SaveShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.sourceKind, 64);
            writeShortString(buffer, packet.sourcePath, 1024);
        }

        private static SaveShopPacket decode(FriendlyByteBuf buffer) {
            return new SaveShopPacket(buffer.readInt(), ShopDocument.read(buffer), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        /**
         * Saves through NpcShopStorage, then releases the editor lock, just as the dialogue save
         * does.
         */
        private static void handle(SaveShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] shop save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                NpcShopStorage.save(npc, packet.document, packet.sourceKind, packet.sourcePath);
                EditorLockManager.release(npc, sender);
                DrmMinecraft.message(sender, LorvifenGameEditorText.literal("Shop saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to remove the NPC's shop.
     */
    public static final class ClearShopPacket {
        private final int entityId;

        private ClearShopPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ClearShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ClearShopPacket decode(FriendlyByteBuf buffer) {
            return new ClearShopPacket(buffer.readInt());
        }

        /**
         * Clears the shop and releases the lock, after the same checks as the other shop handlers.
         */
        private static void handle(ClearShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] shop remove target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop clear")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                NpcShopStorage.clear(npc);
                EditorLockManager.release(npc, sender);
                DrmMinecraft.message(sender, LorvifenGameEditorText.literal("Shop removed."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server notice that an editor closed.
     */
    public static final class ReleaseEditorPacket {
        private final int entityId;

        private ReleaseEditorPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ReleaseEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ReleaseEditorPacket decode(FriendlyByteBuf buffer) {
            return new ReleaseEditorPacket(buffer.readInt());
        }

        /**
         * Runs with no permission check. A sender can release only a lock through
         * EditorLockManager.release with itself as the player.
         */
        private static void handle(ReleaseEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Runs before the NPC lookup, so closing any editor forgets the marked spawn block
                // even when the entity is gone. The lock release needs an NPC that is found.
                clearCoreSpawnTarget(sender);
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    return;
                }
                EditorLockManager.release(npc, sender);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server choice in a running dialogue. The constructor turns a null node into "".
     */
    public static final class RuntimeChoicePacket {
        private final int entityId;
        private final String currentNode;
        private final int choiceIndex;

        private RuntimeChoicePacket(int entityId, String currentNode, int choiceIndex) {
            this.entityId = entityId;
            this.currentNode = currentNode == null ? "" : currentNode;
            this.choiceIndex = choiceIndex;
        }

        private static void encode(RuntimeChoicePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.currentNode, 256);
            buffer.writeInt(packet.choiceIndex);
        }

        private static RuntimeChoicePacket decode(FriendlyByteBuf buffer) {
            return new RuntimeChoicePacket(buffer.readInt(), readShortString(buffer, 256), buffer.readInt());
        }

        /**
         * There is no permission or lock check here. Node and index go to
         * DialogueRuntimeManager.selectChoice as received.
         */
        private static void handle(RuntimeChoicePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    return;
                }
                DialogueRuntimeManager.selectChoice(sender, npc, packet.currentNode, packet.choiceIndex);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client packet that opens the shop screen with currency data. The constructor
     * copies balances and definitions, turns a blank target into "bound" and clamps a negative
     * game time to 0.
     */
    public static final class OpenShopRuntimePacket {
        private final int entityId;
        private final ShopDocument document;
        private final String shopTarget;
        private final Map<String, Long> currencyBalances;
        private final List<String> currencyDefinitions;
        private final boolean flashCurrencyChanges;
        private final String runtimeGuiJson;
        private final long serverGameTime;

        /**
         * The shorter constructors fill in empty currency data, no flash, no GUI JSON and game
         * time 0.
         */
        private OpenShopRuntimePacket(int entityId, ShopDocument document, String shopTarget) {
            this(entityId, document, shopTarget, Map.of(), List.of(), false);
        }

        private OpenShopRuntimePacket(
                int entityId,
                ShopDocument document,
                String shopTarget,
                Map<String, Long> currencyBalances,
                List<String> currencyDefinitions,
                boolean flashCurrencyChanges
        ) {
            this(entityId, document, shopTarget, currencyBalances, currencyDefinitions, flashCurrencyChanges, "", 0L);
        }

        /**
         * Every decoded and every server-built instance passes through this constructor, so the
         * clamps apply on both sides.
         */
        private OpenShopRuntimePacket(
                int entityId,
                ShopDocument document,
                String shopTarget,
                Map<String, Long> currencyBalances,
                List<String> currencyDefinitions,
                boolean flashCurrencyChanges,
                String runtimeGuiJson,
                long serverGameTime
        ) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
            this.currencyBalances = currencyBalances == null ? Map.of() : new LinkedHashMap<>(currencyBalances);
            this.currencyDefinitions = currencyDefinitions == null ? List.of() : List.copyOf(currencyDefinitions);
            this.flashCurrencyChanges = flashCurrencyChanges;
            this.runtimeGuiJson = runtimeGuiJson == null ? "" : runtimeGuiJson;
            this.serverGameTime = Math.max(0L, serverGameTime);
        }

        /**
         * Wire order: entity id, shop, target, game time, currency snapshot, GUI JSON. decode
         * reads the same order and clamps the time again.
         */
        private static void encode(OpenShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            packet.document.write(buf);
            writeShortString(buf, packet.shopTarget, 256);
            buf.writeLong(packet.serverGameTime);
            writeCurrencySnapshot(
                    buf,
                    packet.currencyBalances,
                    packet.currencyDefinitions,
                    packet.flashCurrencyChanges
            );
            writeJsonString(buf, packet.runtimeGuiJson);
        }

        private static OpenShopRuntimePacket decode(FriendlyByteBuf buf) {
            int entityId = buf.readInt();
            ShopDocument document = ShopDocument.read(buf);
            String shopTarget = readShortString(buf, 256);
            long serverGameTime = Math.max(0L, buf.readLong());
            CurrencySnapshot currencySnapshot = readCurrencySnapshot(buf);
            String runtimeGuiJson = readJsonString(buf);
            return new OpenShopRuntimePacket(
                    entityId,
                    document,
                    shopTarget,
                    currencySnapshot.balances(),
                    currencySnapshot.definitions(),
                    currencySnapshot.flashChanges(),
                    runtimeGuiJson,
                    serverGameTime
            );
        }

        /**
         * Within the same queued task, the HUD update runs before the shop screen opens.
         */
        private static void handle(OpenShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                updateClientCurrencyHud(packet.currencyBalances, packet.currencyDefinitions, packet.flashCurrencyChanges);
                openClientShopRuntime(
                        packet.entityId,
                        packet.document,
                        packet.shopTarget,
                        packet.runtimeGuiJson,
                        packet.serverGameTime
                );
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client refresh of an open shop screen. It carries no currency or GUI data.
     */
    public static final class UpdateShopRuntimePacket {
        private final int entityId;
        private final ShopDocument document;
        private final String shopTarget;
        private final long serverGameTime;

        private UpdateShopRuntimePacket(int entityId, ShopDocument document, String shopTarget, long serverGameTime) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
            this.serverGameTime = Math.max(0L, serverGameTime);
        }

        private static void encode(UpdateShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            packet.document.write(buf);
            writeShortString(buf, packet.shopTarget, 256);
            buf.writeLong(packet.serverGameTime);
        }

        private static UpdateShopRuntimePacket decode(FriendlyByteBuf buf) {
            int entityId = buf.readInt();
            ShopDocument document = ShopDocument.read(buf);
            String shopTarget = readShortString(buf, 256);
            long serverGameTime = Math.max(0L, buf.readLong());
            return new UpdateShopRuntimePacket(entityId, document, shopTarget, serverGameTime);
        }

        /**
         * Passes document, target and time to the client's updateShopRuntimeScreen through
         * reflection.
         */
        private static void handle(UpdateShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientShopRuntime(
                    packet.entityId,
                    packet.document,
                    packet.shopTarget,
                    packet.serverGameTime
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to rebuild the shop view.
     */
    public static final class RefreshShopRuntimePacket {
        private final int entityId;
        private final String shopTarget;

        private RefreshShopRuntimePacket(int entityId, String shopTarget) {
            this.entityId = entityId;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(RefreshShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static RefreshShopRuntimePacket decode(FriendlyByteBuf buf) {
            return new RefreshShopRuntimePacket(buf.readInt(), readShortString(buf, 256));
        }

        /**
         * An unauthorised refresh is dropped without a reply. An authorised one goes through the
         * same result handling as trades.
         */
        private static void handle(RefreshShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeRefresh(player, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.refresh(player, packet.entityId, packet.shopTarget);
                handleShopRuntimeResult(player, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server purchase. quantity is passed on as received, with no clamp in this packet.
     */
    public static final class BuyShopItemPacket {
        private final int entityId;
        private final int itemIndex;
        private final int quantity;
        private final String shopTarget;

        private BuyShopItemPacket(int entityId, int itemIndex, int quantity, String shopTarget) {
            this.entityId = entityId;
            this.itemIndex = itemIndex;
            this.quantity = quantity;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(BuyShopItemPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            buf.writeInt(packet.itemIndex);
            buf.writeInt(packet.quantity);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static BuyShopItemPacket decode(FriendlyByteBuf buf) {
            return new BuyShopItemPacket(buf.readInt(), buf.readInt(), buf.readInt(), readShortString(buf, 256));
        }

        /**
         * The trade runs only after ShopRuntimeViewTracker.authorizeTrade accepts the player,
         * entity and target.
         */
        private static void handle(BuyShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeTrade(player, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.buy(player, packet.entityId, packet.itemIndex, packet.quantity, packet.shopTarget);
                handleShopRuntimeResult(player, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * When the result asks for it, hands the updated shop and its target to
     * ShopRuntimeViewTracker.broadcastShopUpdate, with sendShopRuntimeUpdate as the sender. The
     * result message goes only to the acting player, and a blank message sends no chat line.
     */
    private static void handleShopRuntimeResult(ServerPlayer player, int entityId, ShopRuntimeResult result) {
        if (player == null || result == null) {
            return;
        }
        // The shop and target sent come from the result, not from the request, so the trade
        // service chooses what is broadcast.
        if (result.shouldUpdateShop()) {
            ShopRuntimeViewTracker.broadcastShopUpdate(
                    player,
                    entityId,
                    result.runtimeUpdateShop(),
                    result.runtimeUpdateTarget(),
                    LorvifenGameEditorNetwork::sendShopRuntimeUpdate
            );
        }
        if (result.message() != null && !result.message().isBlank()) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal(result.message()), false);
        }
    }

    /**
     * Client-to-server sale from one inventory slot into one sell entry.
     */
    public static final class SellShopItemPacket {
        private final int entityId;
        private final int sellItemIndex;
        private final int slotIndex;
        private final int quantity;
        private final String shopTarget;

        private SellShopItemPacket(int entityId, int sellItemIndex, int slotIndex, int quantity, String shopTarget) {
            this.entityId = entityId;
            this.sellItemIndex = sellItemIndex;
            this.slotIndex = slotIndex;
            // Clamped here, so the encoder and the decoder both apply it. The server never sees a
            // quantity below 1 or above 999999.
            this.quantity = Math.max(1, Math.min(999999, quantity));
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(SellShopItemPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            buf.writeInt(packet.sellItemIndex);
            buf.writeInt(packet.slotIndex);
            buf.writeInt(packet.quantity);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static SellShopItemPacket decode(FriendlyByteBuf buf) {
            return new SellShopItemPacket(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), readShortString(buf, 256));
        }

        /**
         * Authorisation works as for purchases. Then ShopTradeService.sell receives the sell
         * entry, the inventory slot and the quantity.
         */
        private static void handle(SellShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeTrade(player, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.sell(
                        player,
                        packet.entityId,
                        packet.sellItemIndex,
                        packet.slotIndex,
                        packet.quantity,
                        packet.shopTarget
                );
                handleShopRuntimeResult(player, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server notice that the shop screen closed.
     */
    public static final class CloseShopRuntimePacket {
        private final int entityId;
        private final String shopTarget;

        private CloseShopRuntimePacket(int entityId, String shopTarget) {
            this.entityId = entityId;
            this.shopTarget = ShopRuntimeStore.normalizeTarget(shopTarget);
        }

        private static void encode(CloseShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static CloseShopRuntimePacket decode(FriendlyByteBuf buf) {
            return new CloseShopRuntimePacket(buf.readInt(), readShortString(buf, 256));
        }

        /**
         * Only removes the view from the tracker. No reply is sent.
         */
        private static void handle(CloseShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                ShopRuntimeViewTracker.unregister(player, packet.entityId, packet.shopTarget);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server move between two slots of the main inventory list.
     */
    public static final class MoveInventorySlotPacket {
        private final int fromSlot;
        private final int toSlot;

        private MoveInventorySlotPacket(int fromSlot, int toSlot) {
            this.fromSlot = fromSlot;
            this.toSlot = toSlot;
        }

        private static void encode(MoveInventorySlotPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.fromSlot);
            buf.writeInt(packet.toSlot);
        }

        private static MoveInventorySlotPacket decode(FriendlyByteBuf buf) {
            return new MoveInventorySlotPacket(buf.readInt(), buf.readInt());
        }

        /**
         * Changes the inventory list directly, with no container menu involved, then pushes the
         * changes to the client.
         */
        private static void handle(MoveInventorySlotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                Inventory inventory = player.getInventory();
                // Both slots must lie in 0..35 and inside the non-equipment list, and they must
                // differ.
                if (
                        packet.fromSlot < 0 || packet.fromSlot >= 36
                                || packet.toSlot < 0 || packet.toSlot >= 36
                                || packet.fromSlot >= inventory.getNonEquipmentItems().size()
                                || packet.toSlot >= inventory.getNonEquipmentItems().size()
                                || packet.fromSlot == packet.toSlot
                ) {
                    return;
                }

                // from and to are the stacks stored in the list, so the merge below changes them
                // in place.
                ItemStack from = inventory.getNonEquipmentItems().get(packet.fromSlot);
                ItemStack to = inventory.getNonEquipmentItems().get(packet.toSlot);
                if (from == null || from.isEmpty()) {
                    return;
                }

                // Move into an empty slot, merge matching stacks, otherwise swap.
                if (to == null || to.isEmpty()) {
                    inventory.getNonEquipmentItems().set(packet.toSlot, from);
                    inventory.getNonEquipmentItems().set(packet.fromSlot, ItemStack.EMPTY);
                } else if (ItemStack.isSameItemSameComponents(from, to)) {
                    // Moves min(from count, room left in the target stack). Moving 16 onto a
                    // 64-stack holding 60 moves 4 and leaves 12 behind.
                    int moveCount = Math.min(from.getCount(), Math.max(0, to.getMaxStackSize() - to.getCount()));
                    if (moveCount > 0) {
                        to.grow(moveCount);
                        from.shrink(moveCount);
                    }
                } else {
                    inventory.getNonEquipmentItems().set(packet.toSlot, from);
                    inventory.getNonEquipmentItems().set(packet.fromSlot, to);
                }
                // The list was changed directly, so the change flag and the broadcast are needed
                // for the client to see the move.
                inventory.setChanged();
                syncPlayerInventory(player);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client currency sync. Either section may be left out.
     */
    public static final class CurrencySnapshotPacket {
        private final Map<String, Long> balances;
        private final boolean balancesIncluded;
        private final List<String> definitions;
        private final boolean definitionsIncluded;
        private final boolean flashChanges;

        private CurrencySnapshotPacket(Map<String, Long> balances, List<String> definitions) {
            this(balances, definitions, true);
        }

        private CurrencySnapshotPacket(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
            this(new CurrencySnapshot(balances, true, definitions, true, flashChanges));
        }

        /**
         * A null snapshot sets both included flags to false, so the client receives null for both
         * sections. writeCurrencySnapshot instead treats a null snapshot as two included empty
         * sections.
         */
        private CurrencySnapshotPacket(CurrencySnapshot snapshot) {
            this.balances = snapshot == null || snapshot.balances() == null
                    ? Map.of()
                    : new LinkedHashMap<>(snapshot.balances());
            // The flags are copied as they are, so a decoded packet keeps exactly what the wire
            // said.
            this.balancesIncluded = snapshot != null && snapshot.balancesIncluded();
            this.definitions = snapshot == null || snapshot.definitions() == null
                    ? List.of()
                    : List.copyOf(snapshot.definitions());
            this.definitionsIncluded = snapshot != null && snapshot.definitionsIncluded();
            this.flashChanges = snapshot != null && snapshot.flashChanges();
        }

        private static void encode(CurrencySnapshotPacket packet, FriendlyByteBuf buf) {
            writeCurrencySnapshot(
                    buf,
                    new CurrencySnapshot(
                            packet.balances,
                            packet.balancesIncluded,
                            packet.definitions,
                            packet.definitionsIncluded,
                            packet.flashChanges
                    )
            );
        }

        private static CurrencySnapshotPacket decode(FriendlyByteBuf buf) {
            return new CurrencySnapshotPacket(readCurrencySnapshot(buf));
        }

        /**
         * Sections that were not included reach the client method as null rather than as empty
         * collections.
         */
        private static void handle(CurrencySnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientCurrencyHud(
                    packet.balancesIncluded ? packet.balances : null,
                    packet.definitionsIncluded ? packet.definitions : null,
                    packet.flashChanges
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server deposit or withdrawal at a banker NPC.
     */
    public static final class BankActionPacket {
        private final int entityId;
        private final String action;
        private final String currencyId;
        private final long amount;

        private BankActionPacket(int entityId, String action, String currencyId, long amount) {
            this.entityId = entityId;
            // Lower-cased and trimmed here and again after decode, so the handler compares it
            // against "deposit" and "withdraw" exactly.
            this.action = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
            this.currencyId = currencyId == null ? "" : currencyId.trim();
            this.amount = Math.max(0L, amount);
        }

        private static void encode(BankActionPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            writeShortString(buf, packet.action, 32);
            writeShortString(buf, packet.currencyId, 128);
            buf.writeLong(packet.amount);
        }

        private static BankActionPacket decode(FriendlyByteBuf buf) {
            return new BankActionPacket(
                    buf.readInt(),
                    readShortString(buf, 32),
                    readShortString(buf, 128),
                    buf.readLong()
            );
        }

        /**
         * Both the player and the NPC must be alive. The NPC must be within 12 blocks and must be
         * a banker.
         */
        private static void handle(BankActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                LivingEntity npc = findNpc(player, packet.entityId);
                // Each failure up to the banker check returns silently, with no chat line.
                if (player == null || npc == null || !player.isAlive() || !npc.isAlive()) {
                    return;
                }
                // Compared as squared distance, so 144 is the limit: an NPC 12.5 blocks away is
                // refused.
                if (player.distanceToSqr(npc) > 12.0D * 12.0D) {
                    return;
                }
                if (!BankerStorage.isBanker(npc)) {
                    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] target is not a banker."), false);
                    return;
                }

                // A blank currency id falls back to the first loaded definition, and with none
                // loaded the action is refused.
                String currencyId = packet.currencyId.isBlank() ? firstCurrencyId() : packet.currencyId;
                if (currencyId.isBlank()) {
                    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] no currency loaded."), false);
                    return;
                }

                // Clamped to 1..999999, so 0 deposits 1 and 5000000 deposits 999999.
                long amount = Math.max(1L, Math.min(999_999L, packet.amount));
                try {
                    if ("deposit".equals(packet.action)) {
                        BankBalanceStorage.deposit(player, npc, currencyId, amount);
                    } else if ("withdraw".equals(packet.action)) {
                        BankBalanceStorage.withdraw(player, npc, currencyId, amount);
                    } else {
                        DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] unknown bank action."), false);
                        return;
                    }
                    // Balances are read after the deposit or withdraw, so the message shows the
                    // amounts after the change. The balance sync is sent before the message, the new
                    // bank view after it.
                    long wallet = CurrencyBalanceStorage.getBalance(player, currencyId);
                    long bank = BankBalanceStorage.getBalance(player, npc, currencyId);
                    sendCurrencyBalanceSync(player);
                    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] bank " + packet.action + " complete. wallet=" + wallet + " bank=" + bank), false);
                    // Reopens the bank view after the chat line. An IllegalArgumentException from
                    // the storage calls skips the sync and the view, and only its message is
                    // shown.
                    BankService.open(player, npc);
                } catch (IllegalArgumentException exception) {
                    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }

        /**
         * Returns the id of the first definition in the iteration order of CurrencyStorage.all(),
         * or "" when none are loaded.
         */
        private static String firstCurrencyId() {
            for (CurrencyDefinition definition : CurrencyStorage.all()) {
                return definition.id();
            }
            return "";
        }
    }

    /**
     * Client-to-server request for the list of stored JSON files of one kind.
     */
    public static final class ServerJsonListRequestPacket {
        private final String kind;

        private ServerJsonListRequestPacket(String kind) {
            this.kind = kind == null ? "" : kind.trim();
        }

        private static void encode(ServerJsonListRequestPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
        }

        private static ServerJsonListRequestPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonListRequestPacket(readShortString(buffer, 64));
        }

        /**
         * The permission check returns false for a null sender, so the budget call below always
         * has a player UUID.
         */
        private static void handle(ServerJsonListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON list")) {
                    return;
                }
                // A request over budget is dropped with no reply. The storage root is refreshed
                // before listing.
                if (!SERVER_JSON_READ_BUDGET.tryAcquire(sender.getUUID(), 4L)) {
                    return;
                }
                syncServerRoot(sender);
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client list of stored JSON files for one kind. The constructor trims the kind and
     * copies the entries.
     */
    public static final class ServerJsonListPacket {
        private final String kind;
        private final List<String> entries;

        private ServerJsonListPacket(String kind, List<String> entries) {
            this.kind = kind == null ? "" : kind.trim();
            this.entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /**
         * Sends at most 4096 entries, each cut to 1024 UTF-8 bytes.
         */
        private static void encode(ServerJsonListPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            buffer.writeInt(Math.min(4096, packet.entries.size()));
            for (int i = 0; i < packet.entries.size() && i < 4096; i++) {
                writeShortString(buffer, packet.entries.get(i), 1024);
            }
        }

        private static ServerJsonListPacket decode(FriendlyByteBuf buffer) {
            String kind = readShortString(buffer, 64);
            // decode clamps a negative count to 0 and a larger one to 4096 instead of rejecting
            // it.
            int size = Math.max(0, Math.min(4096, buffer.readInt()));
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                entries.add(readShortString(buffer, 1024));
            }
            return new ServerJsonListPacket(kind, entries);
        }

        private static void handle(ServerJsonListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> LorvifenGameEditorNetwork.updateClientServerJsonList(packet.kind, packet.entries));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server load request. The constructor trims kind and path and turns a negative id
     * into 0.
     */
    public static final class ServerJsonLoadRequestPacket {
        private final long requestId;
        private final String kind;
        private final String path;

        private ServerJsonLoadRequestPacket(long requestId, String kind, String path) {
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
        }

        private static void encode(ServerJsonLoadRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
        }

        private static ServerJsonLoadRequestPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonLoadRequestPacket(buffer.readLong(), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        /**
         * Each outcome for a known sender answers with a ServerJsonLoadResultPacket that carries
         * the request id: permission denied, rate limited, loaded, or the failure message.
         */
        private static void handle(ServerJsonLoadRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON load")) {
                    if (sender != null) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", "permission denied"));
                    }
                    return;
                }
                // A load costs 1 unit, so one budget allows four loads for each list.
                if (!SERVER_JSON_READ_BUDGET.tryAcquire(sender.getUUID(), 1L)) {
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(
                            packet.requestId, packet.kind, packet.path, false, "", "rate limited"));
                    return;
                }
                try {
                    syncServerRoot(sender);
                    // Currency kinds reload CurrencyStorage, if its files changed, before the
                    // load, so the index and definitions that are read are current.
                    if ("currency_index".equals(packet.kind) || "currency".equals(packet.kind)) {
                        CurrencyStorage.reloadIfChanged();
                    }
                    String json = ServerJsonStorage.load(packet.kind, packet.path);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, true, json, "loaded"));
                } catch (IOException | RuntimeException e) {
                    // An exception without a message reports its simple class name, so the reply
                    // text is never the word "null". Failures also reach the sender in chat.
                    String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", message));
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] server JSON load failed: " + message), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client answer to a load request.
     */
    public static final class ServerJsonLoadResultPacket {
        private final long requestId;
        private final String kind;
        private final String path;
        private final boolean success;
        private final String json;
        private final String message;

        private ServerJsonLoadResultPacket(long requestId, String kind, String path, boolean success, String json, String message) {
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.success = success;
            this.json = json == null ? "" : json;
            this.message = message == null ? "" : message;
        }

        /**
         * json goes through writeJsonString, so a result over MAX_SERVER_JSON_BYTES makes encode
         * throw. The message is cut to 1024 bytes.
         */
        private static void encode(ServerJsonLoadResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            buffer.writeBoolean(packet.success);
            writeJsonString(buffer, packet.json);
            writeShortString(buffer, packet.message, 1024);
        }

        private static ServerJsonLoadResultPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonLoadResultPacket(buffer.readLong(), readShortString(buffer, 64), readShortString(buffer, 1024), buffer.readBoolean(), readJsonString(buffer), readShortString(buffer, 1024));
        }

        private static void handle(ServerJsonLoadResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> LorvifenGameEditorNetwork.updateClientServerJsonLoadResult(
                    packet.requestId, packet.kind, packet.path, packet.success, packet.json, packet.message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client push of one JSON document by kind and path, with no request id. The HUD
     * layout sync and the currency and settings saves send it.
     */
    public static final class ServerJsonDataPacket {
        private final String kind;
        private final String path;
        private final String json;

        private ServerJsonDataPacket(String kind, String path, String json) {
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.json = json == null ? "" : json;
        }

        private static void encode(ServerJsonDataPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            writeJsonString(buffer, packet.json);
        }

        private static ServerJsonDataPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonDataPacket(readShortString(buffer, 64), readShortString(buffer, 1024), readJsonString(buffer));
        }

        private static void handle(ServerJsonDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> LorvifenGameEditorNetwork.updateClientServerJsonData(packet.kind, packet.path, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of a JSON document. The constructor trims kind and path and turns a
     * null json into "".
     */
    public static final class ServerJsonSavePacket {
        private final long requestId;
        private final String kind;
        private final String path;
        private final String json;

        private ServerJsonSavePacket(long requestId, String kind, String path, String json) {
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.json = json == null ? "" : json;
        }

        private static void encode(ServerJsonSavePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            writeJsonString(buffer, packet.json);
        }

        private static ServerJsonSavePacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonSavePacket(buffer.readLong(), readShortString(buffer, 64), readShortString(buffer, 1024), readJsonString(buffer));
        }

        /**
         * Steps run in order: root refresh, currency policy check, save, tooltip and currency
         * reloads, stat and item index reloads, then the success result. Anything thrown before
         * the result is sent fails the save in that result packet.
         */
        private static void handle(ServerJsonSavePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON save")) {
                    sendSaveResult(sender, packet, false, "permission denied");
                    return;
                }
                boolean acknowledged = false;
                try {
                    syncServerRoot(sender);
                    // Runs before the save, so a currency JSON that breaks the conversion or
                    // physical item rules is never written.
                    validateCurrencyPhysicalItemPolicy(packet.kind, packet.json);
                    ServerJsonStorage.save(packet.kind, packet.path, packet.json);
                    reloadTooltipLayouts(packet.kind);
                    if ("currency".equals(packet.kind)) {
                        CurrencyStorage.reload();
                        sendCurrencyDefinitionSyncToOnlinePlayers(sender);
                    }
                    reloadStatItemDefinitions(sender, packet.kind);
                    // Once acknowledged, later failures only report to chat, not as a second result.
                    sendSaveResult(sender, packet, true, "saved");
                    acknowledged = true;
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] server JSON saved: " + packet.kind + "/" + packet.path), false);
                    // After the result: the updated list, the currency index or the settings
                    // defaults when that kind was saved, a HUD layout broadcast for the three HUD
                    // kinds, and a refresh of faction views for faction_settings and gui.
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
                    if ("currency".equals(packet.kind)) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("currency_index", "", ServerJsonStorage.load("currency_index", "")));
                    }
                    if ("settings".equals(packet.kind)) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("settings", "defaults.json", ServerJsonStorage.load("settings", "defaults.json")));
                    }
                    if ("currency_hud_layout".equals(packet.kind) || "currency_hud".equals(packet.kind) || "hud_active_set".equals(packet.kind)) {
                        sendCurrencyHudLayoutSyncToOnlinePlayers(sender);
                    }
                    if ("faction_settings".equals(packet.kind) || "gui".equals(packet.kind)) {
                        FactionViewTracker.refreshAll(FactionNetwork::sendOverview);
                    }
                } catch (IOException | RuntimeException e) {
                    // The flag is set only after the success result is sent, so a failed save gets
                    // exactly one failed result.
                    if (!acknowledged) {
                        sendSaveResult(sender, packet, false, e.getMessage());
                    }
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] server JSON save failed: " + e.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }

        /**
         * Does nothing for a null player. Otherwise it answers with the request id from the save
         * packet.
         */
        private static void sendSaveResult(ServerPlayer player, ServerJsonSavePacket packet, boolean success, String message) {
            if (player == null) return;
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new ServerJsonSaveResultPacket(
                    packet.requestId, packet.kind, packet.path, success, message));
        }
    }

    /**
     * Applies only to kind "currency", and reloads definitions before checking them. Each pickup
     * conversion item needs a valid item id and a unit value above 0, and its price key, built
     * from item id and NBT, is compared with other currencies' conversion items. An enabled
     * physical item needs a valid id that no other currency uses.
     */
    private static void validateCurrencyPhysicalItemPolicy(String kind, String json) throws IOException {
        if (!"currency".equals(kind)) return;
        // Check uniqueness against freshly loaded currency definitions.
        CurrencyStorage.reload();
        CurrencyDefinition next = CurrencyDefinition.fromJson(json);
        if (next == null) throw new IOException("invalid currency JSON");
        // A unit value of 0 or below, or an item id that isValidItemId rejects, stops the save
        // with "invalid pickup conversion item".
        for (CurrencyDefinition.ItemConversion candidate : next.conversionItems()) {
            if (!CurrencyStorage.isValidItemId(candidate.itemId()) || candidate.unitValue() <= 0L) {
                throw new IOException("invalid pickup conversion item");
            }
            String candidateKey = CurrencyDefinition.itemPriceKey(candidate.itemId(), candidate.nbt());

            // A pickup conversion item may belong to only one currency.
            for (CurrencyDefinition existing : CurrencyStorage.all()) {
                // The currency's own stored entries are skipped, so saving an unchanged currency
                // again passes.
                if (existing.id().equals(next.id())) continue;
                for (CurrencyDefinition.ItemConversion currentConversion : existing.conversionItems()) {
                    if (candidateKey.equals(CurrencyDefinition.itemPriceKey(
                            currentConversion.itemId(), currentConversion.nbt()))) {
                        throw new IOException("pickup conversion item is already in use");
                    }
                }
            }
        }
        // With the physical item disabled, its id is not checked at all.
        if (!next.physicalItemEnabled()) return;
        if (!CurrencyStorage.isValidCurrencyId(next.physicalItemId())) {
            throw new IOException("invalid physical currency item ID");
        }
        // The currency that already owns the physical item id may keep it, so only a different
        // owner is refused.
        CurrencyDefinition existing = CurrencyStorage.getByPhysicalItemId(next.physicalItemId());
        if (existing != null && !existing.id().equals(next.id())) {
            throw new IOException("physical currency item ID is already in use");
        }
    }

    /**
     * Server-to-client answer to a save request.
     */
    public static final class ServerJsonSaveResultPacket {
        private final long requestId;
        private final String kind;
        private final String path;
        private final boolean success;
        private final String message;

        private ServerJsonSaveResultPacket(long requestId, String kind, String path, boolean success, String message) {
            this.requestId = Math.max(0L, requestId);
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
            this.success = success;
            String cleanMessage = message == null ? "" : message.trim();
            // The message is trimmed and cut to 256 characters here, then to 512 UTF-8 bytes when
            // written.
            this.message = cleanMessage.length() <= 256 ? cleanMessage : cleanMessage.substring(0, 256);
        }

        private static void encode(ServerJsonSaveResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
            buffer.writeBoolean(packet.success);
            writeShortString(buffer, packet.message, 512);
        }

        private static ServerJsonSaveResultPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonSaveResultPacket(buffer.readLong(), readShortString(buffer, 64),
                    readShortString(buffer, 1024), buffer.readBoolean(), readShortString(buffer, 512));
        }

        private static void handle(ServerJsonSaveResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> LorvifenGameEditorNetwork.updateClientServerJsonSaveResult(
                    packet.requestId, packet.kind, packet.path, packet.success, packet.message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server delete of a stored JSON document. It has no budget and no result packet.
     */
    public static final class ServerJsonDeletePacket {
        private final String kind;
        private final String path;

        private ServerJsonDeletePacket(String kind, String path) {
            this.kind = kind == null ? "" : kind.trim();
            this.path = path == null ? "" : path.trim();
        }

        private static void encode(ServerJsonDeletePacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            writeShortString(buffer, packet.path, 1024);
        }

        private static ServerJsonDeletePacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonDeletePacket(readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        /**
         * On success the sender gets a chat line and the kind's list again. Currency deletions
         * also reload, sync definitions to everyone and resend the currency index.
         */
        private static void handle(ServerJsonDeletePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON delete")) return;
                try {
                    syncServerRoot(sender);
                    ServerJsonStorage.delete(packet.kind, packet.path);
                    reloadTooltipLayouts(packet.kind);
                    if ("currency".equals(packet.kind)) {
                        CurrencyStorage.reload();
                        sendCurrencyDefinitionSyncToOnlinePlayers(sender);
                    }
                    reloadStatItemDefinitions(sender, packet.kind);
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] server JSON deleted: " + packet.kind + "/" + packet.path), false);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
                    if ("currency".equals(packet.kind)) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("currency_index", "", ServerJsonStorage.load("currency_index", "")));
                    }
                    // Delete refreshes faction views for faction_preset and gui, while save does
                    // so for faction_settings and gui.
                    if ("faction_preset".equals(packet.kind) || "gui".equals(packet.kind)) {
                        FactionViewTracker.refreshAll(FactionNetwork::sendOverview);
                    }
                } catch (IOException | RuntimeException e) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] server JSON delete failed: " + e.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request for an NPC's basic data.
     */
    public static final class RequestNpcBasicPacket {
        private final int entityId;

        private RequestNpcBasicPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestNpcBasicPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestNpcBasicPacket decode(FriendlyByteBuf buffer) {
            return new RequestNpcBasicPacket(buffer.readInt());
        }

        /**
         * Same checks and order as RequestDialoguePacket. The reply carries
         * NpcBasicDataBridge.read as JSON text.
         */
        private static void handle(RequestNpcBasicPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] basic target is not a CustomNPCs NPC."), false);
                    return;
                }
                if (!requireEditorPermission(sender, "NPC basic edit")) return;
                if (!acquireEditor(npc, sender)) return;
                JsonObject data = NpcBasicDataBridge.read(npc);
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(packet.entityId, data.toString()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client basic data of one NPC as JSON text. The constructor turns a null text into
     * "{}".
     */
    public static final class NpcBasicDataPacket {
        private final int entityId;
        private final String json;

        private NpcBasicDataPacket(int entityId, String json) {
            this.entityId = entityId;
            this.json = json == null ? "{}" : json;
        }

        private static void encode(NpcBasicDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeJsonString(buffer, packet.json);
        }

        private static NpcBasicDataPacket decode(FriendlyByteBuf buffer) {
            return new NpcBasicDataPacket(buffer.readInt(), readJsonString(buffer));
        }

        private static void handle(NpcBasicDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientNpcBasicData(packet.entityId, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server save of an NPC's basic data as JSON text.
     */
    public static final class SaveNpcBasicPacket {
        private final int entityId;
        private final String json;

        private SaveNpcBasicPacket(int entityId, String json) {
            this.entityId = entityId;
            this.json = json == null ? "{}" : json;
        }

        private static void encode(SaveNpcBasicPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeJsonString(buffer, packet.json);
        }

        private static SaveNpcBasicPacket decode(FriendlyByteBuf buffer) {
            return new SaveNpcBasicPacket(buffer.readInt(), readJsonString(buffer));
        }

        /**
         * Unlike the dialogue and shop saves, this handler keeps the editor lock after saving.
         */
        private static void handle(SaveNpcBasicPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] basic save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "NPC basic save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                // When NpcBasicDataBridge reports the data locked, the save is refused with a note
                // that Delete and Clone still work. The current data is sent back so the client's
                // form shows the stored values again.
                if (NpcBasicDataBridge.editorLocked(npc)) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal(
                                    "[system] "
                                    + NpcBasicDataBridge.editorLockMessage(npc)
                                    + " Delete and Clone are still available."),
                            false);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender),
                            new NpcBasicDataPacket(packet.entityId, NpcBasicDataBridge.read(npc).toString()));
                    return;
                }
                // A non-object or malformed text throws before apply runs. After a successful
                // apply, the data is read back and sent, so the client shows what the bridge
                // stored.
                try {
                    JsonObject data = JsonParser.parseString(packet.json).getAsJsonObject();
                    NpcBasicDataBridge.apply(npc, data);
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("NPC basic settings saved."), false);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender),
                            new NpcBasicDataPacket(packet.entityId, NpcBasicDataBridge.read(npc).toString()));
                } catch (RuntimeException exception) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] NPC basic save failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request for the clone list. It has no body.
     */
    public static final class RequestNpcCloneListPacket {
        private RequestNpcCloneListPacket() {
        }

        private static void encode(RequestNpcCloneListPacket packet, FriendlyByteBuf buffer) {
        }

        private static RequestNpcCloneListPacket decode(FriendlyByteBuf buffer) {
            return new RequestNpcCloneListPacket();
        }

        /**
         * Needs only the permission check, with no NPC or lock involved.
         */
        private static void handle(RequestNpcCloneListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "NPC clone list")) {
                    return;
                }
                try {
                    syncServerRoot(sender);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcCloneListPacket(cloneEntries()));
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] NPC clone list failed: " + exception.getMessage()), false);
                    // A failure still sends an empty list after the chat line.
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcCloneListPacket(List.of()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client list of clone entries in the "tab\tname" form that cloneEntries builds.
     */
    public static final class NpcCloneListPacket {
        private final List<String> entries;

        private NpcCloneListPacket(List<String> entries) {
            this.entries = entries == null ? List.of() : List.copyOf(entries);
        }

        private static void encode(NpcCloneListPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entries.size());
            for (String entry : packet.entries) {
                writeShortString(buffer, entry, 512);
            }
        }

        /**
         * Rejects counts outside 0..2048 before reading entries. Each entry is limited to 512
         * bytes.
         */
        private static NpcCloneListPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readInt();
            if (count < 0 || count > 2048) {
                throw new IllegalArgumentException("Invalid clone list size: " + count);
            }
            List<String> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                entries.add(readShortString(buffer, 512));
            }
            return new NpcCloneListPacket(entries);
        }

        private static void handle(NpcCloneListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientNpcCloneList(packet.entries));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server editor action with no result packet. The constructor turns null text fields
     * into "".
     */
    public static final class EditorActionPacket {
        private final String editorId;
        private final int entityId;
        private final String actionId;
        private final String payloadJson;

        private EditorActionPacket(String editorId, int entityId, String actionId, String payloadJson) {
            this.editorId = editorId == null ? "" : editorId;
            this.entityId = entityId;
            this.actionId = actionId == null ? "" : actionId;
            this.payloadJson = payloadJson == null ? "" : payloadJson;
        }

        /**
         * Editor and action ids are cut to 128 bytes. The payload goes through writeJsonString
         * with its 2 MiB cap.
         */
        private static void encode(EditorActionPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.editorId, 128);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.actionId, 128);
            writeJsonString(buffer, packet.payloadJson);
        }

        private static EditorActionPacket decode(FriendlyByteBuf buffer) {
            return new EditorActionPacket(
                    readShortString(buffer, 128),
                    buffer.readInt(),
                    readShortString(buffer, 128),
                    readJsonString(buffer)
            );
        }

        /**
         * The storage root is refreshed after the permission check and before dispatch, so actions
         * that load server JSON read the current folder.
         */
        private static void handle(EditorActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "editor action")) {
                    return;
                }
                syncServerRoot(sender);
                try {
                    // false from dispatch means no handler is registered for the editor and action
                    // pair. Any exception, checked or not, becomes a chat line.
                    if (!EditorActionRegistry.dispatch(sender, packet.entityId, packet.editorId,
                            packet.actionId, packet.payloadJson)) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal(
                                "[system] unknown editor action: "
                                        + packet.editorId + "/" + packet.actionId), false);
                    }
                } catch (Exception exception) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.literal(
                            "[system] editor action failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request for the binding states of one entity.
     */
    public static final class RequestApplyBindingStatePacket {
        private final int entityId;

        private RequestApplyBindingStatePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestApplyBindingStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestApplyBindingStatePacket decode(FriendlyByteBuf buffer) {
            return new RequestApplyBindingStatePacket(buffer.readInt());
        }

        /**
         * Takes a snapshot of every group registered in ApplyBindingStateRegistry for the entity
         * and sends it back.
         */
        private static void handle(
                RequestApplyBindingStatePacket packet,
                Supplier<NetworkEvent.Context> contextSupplier
        ) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "apply binding state")) {
                    return;
                }
                syncServerRoot(sender);
                List<ApplyBindingState> states =
                        ApplyBindingStateRegistry.snapshot(sender, packet.entityId);
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender),
                        new ApplyBindingStatePacket(packet.entityId, states));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client binding states for one entity. The constructor copies the list.
     */
    public static final class ApplyBindingStatePacket {
        private final int entityId;
        private final List<ApplyBindingState> states;

        private ApplyBindingStatePacket(int entityId, List<ApplyBindingState> states) {
            this.entityId = entityId;
            this.states = states == null ? List.of() : List.copyOf(states);
        }

        private static void encode(ApplyBindingStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeApplyBindingStates(buffer, packet.states);
        }

        private static ApplyBindingStatePacket decode(FriendlyByteBuf buffer) {
            return new ApplyBindingStatePacket(buffer.readInt(), readApplyBindingStates(buffer));
        }

        private static void handle(
                ApplyBindingStatePacket packet,
                Supplier<NetworkEvent.Context> contextSupplier
        ) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() ->
                    updateClientApplyBindingStates(packet.entityId, packet.states));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server editor action that is answered with a result packet carrying the client's
     * request id.
     */
    public static final class AcknowledgedEditorActionPacket {
        private final long requestId;
        private final String editorId;
        private final int entityId;
        private final String actionId;
        private final String targetId;
        private final String payloadJson;

        private AcknowledgedEditorActionPacket(
                long requestId,
                String editorId,
                int entityId,
                String actionId,
                String targetId,
                String payloadJson
        ) {
            this.requestId = requestId;
            this.editorId = editorId == null ? "" : editorId;
            this.entityId = entityId;
            this.actionId = actionId == null ? "" : actionId;
            this.targetId = targetId == null ? "" : targetId;
            this.payloadJson = payloadJson == null ? "" : payloadJson;
        }

        /**
         * Field order: request id, editor id, entity id, action id, target id, payload. decode
         * reads the same order.
         */
        private static void encode(
                AcknowledgedEditorActionPacket packet,
                FriendlyByteBuf buffer
        ) {
            buffer.writeLong(packet.requestId);
            writeShortString(buffer, packet.editorId, 128);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.actionId, 128);
            writeShortString(buffer, packet.targetId, 128);
            writeJsonString(buffer, packet.payloadJson);
        }

        private static AcknowledgedEditorActionPacket decode(FriendlyByteBuf buffer) {
            return new AcknowledgedEditorActionPacket(
                    buffer.readLong(),
                    readShortString(buffer, 128),
                    buffer.readInt(),
                    readShortString(buffer, 128),
                    readShortString(buffer, 128),
                    readJsonString(buffer)
            );
        }

        /**
         * Every known sender gets a result, even on a permission failure, where success stays
         * false and the message is "permission denied".
         */
        private static void handle(
                AcknowledgedEditorActionPacket packet,
                Supplier<NetworkEvent.Context> contextSupplier
        ) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                boolean success = false;
                String message = "permission denied";
                // success is true only when dispatch returns true. A thrown exception leaves it
                // false, with the exception's message or its simple class name.
                if (requireEditorPermission(sender, "editor action")) {
                    syncServerRoot(sender);
                    try {
                        success = EditorActionRegistry.dispatch(sender, packet.entityId,
                                packet.editorId, packet.actionId, packet.payloadJson);
                        message = success
                                ? ""
                                : "unknown editor action: "
                                        + packet.editorId + "/" + packet.actionId;
                    } catch (Exception exception) {
                        message = exception.getMessage() == null
                                ? exception.getClass().getSimpleName()
                                : exception.getMessage();
                    }
                }
                // Binding states are read after the action, so an apply or remove that succeeded
                // already shows in the reply.
                if (sender != null) {
                    List<ApplyBindingState> states =
                            ApplyBindingStateRegistry.snapshot(sender, packet.entityId);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender),
                            new EditorActionResultPacket(packet.requestId, packet.entityId,
                                    packet.editorId, packet.actionId, packet.targetId,
                                    success, message, states));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client result of an acknowledged action. The constructor turns null strings into
     * "" and copies the states.
     */
    public static final class EditorActionResultPacket {
        private final long requestId;
        private final int entityId;
        private final String editorId;
        private final String actionId;
        private final String targetId;
        private final boolean success;
        private final String message;
        private final List<ApplyBindingState> states;

        private EditorActionResultPacket(
                long requestId,
                int entityId,
                String editorId,
                String actionId,
                String targetId,
                boolean success,
                String message,
                List<ApplyBindingState> states
        ) {
            this.requestId = requestId;
            this.entityId = entityId;
            this.editorId = editorId == null ? "" : editorId;
            this.actionId = actionId == null ? "" : actionId;
            this.targetId = targetId == null ? "" : targetId;
            this.success = success;
            this.message = message == null ? "" : message;
            this.states = states == null ? List.of() : List.copyOf(states);
        }

        /**
         * The message is cut to 512 bytes. The states follow with their own count and limits.
         */
        private static void encode(EditorActionResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.editorId, 128);
            writeShortString(buffer, packet.actionId, 128);
            writeShortString(buffer, packet.targetId, 128);
            buffer.writeBoolean(packet.success);
            writeShortString(buffer, packet.message, 512);
            writeApplyBindingStates(buffer, packet.states);
        }

        private static EditorActionResultPacket decode(FriendlyByteBuf buffer) {
            return new EditorActionResultPacket(
                    buffer.readLong(),
                    buffer.readInt(),
                    readShortString(buffer, 128),
                    readShortString(buffer, 128),
                    readShortString(buffer, 128),
                    buffer.readBoolean(),
                    readShortString(buffer, 512),
                    readApplyBindingStates(buffer)
            );
        }

        private static void handle(
                EditorActionResultPacket packet,
                Supplier<NetworkEvent.Context> contextSupplier
        ) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientEditorActionResult(
                    packet.requestId,
                    packet.entityId,
                    packet.editorId,
                    packet.actionId,
                    packet.targetId,
                    packet.success,
                    packet.message,
                    packet.states
            ));
            context.setPacketHandled(true);
        }
    }

    // Rejects malformed packets before they can allocate an unbounded state list.
    private static final int MAX_APPLY_BINDING_STATE_COUNT = 256;

    /**
     * Throws instead of truncating when there are more than 256 states, so the count it writes is
     * always one the reader accepts. Each state is written as target id, group, applied flag,
     * source kind, path and display name, cut to 128, 128, 128, 1024 and 512 bytes;
     * readApplyBindingStates uses the same limits.
     */
    private static void writeApplyBindingStates(
            FriendlyByteBuf buffer,
            List<ApplyBindingState> states
    ) {
        List<ApplyBindingState> safeStates = states == null ? List.of() : states;
        if (safeStates.size() > MAX_APPLY_BINDING_STATE_COUNT) {
            throw new IllegalArgumentException(
                    "Too many apply binding states: " + safeStates.size());
        }
        buffer.writeInt(safeStates.size());
        for (ApplyBindingState state : safeStates) {
            writeShortString(buffer, state.targetId(), 128);
            writeShortString(buffer, state.bindingGroup(), 128);
            buffer.writeBoolean(state.applied());
            writeShortString(buffer, state.sourceKind(), 128);
            writeShortString(buffer, state.sourcePath(), 1024);
            writeShortString(buffer, state.displayName(), 512);
        }
    }

    /**
     * Reads the fields in the writer's order and rejects a count outside 0..256 before allocating.
     */
    private static List<ApplyBindingState> readApplyBindingStates(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_APPLY_BINDING_STATE_COUNT) {
            throw new IllegalArgumentException("Invalid apply binding state count: " + count);
        }
        // The capacity comes from a count already checked, so a forged count cannot force a large
        // allocation here.
        List<ApplyBindingState> states = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            states.add(new ApplyBindingState(
                    readShortString(buffer, 128),
                    readShortString(buffer, 128),
                    buffer.readBoolean(),
                    readShortString(buffer, 128),
                    readShortString(buffer, 1024),
                    readShortString(buffer, 512)
            ));
        }
        return List.copyOf(states);
    }

    /**
     * Client-to-server request for one physical currency item. The constructor trims the id.
     */
    public static final class RequestPhysicalCurrencyItemPacket {
        private final String currencyId;

        private RequestPhysicalCurrencyItemPacket(String currencyId) {
            this.currencyId = currencyId == null ? "" : currencyId.trim();
        }

        private static void encode(
                RequestPhysicalCurrencyItemPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.currencyId, 128);
        }

        private static RequestPhysicalCurrencyItemPacket decode(FriendlyByteBuf buffer) {
            return new RequestPhysicalCurrencyItemPacket(readShortString(buffer, 128));
        }

        /**
         * A player who fails canEdit gets no chat line: the request is dropped silently.
         */
        private static void handle(
                RequestPhysicalCurrencyItemPacket packet,
                Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender == null || !LorvifenGameEditorUtil.canEdit(sender)) {
                    return;
                }
                // The stack is built from whatever definition CurrencyStorage returns for the id.
                // An empty stack is reported as unavailable.
                CurrencyDefinition definition = CurrencyStorage.get(packet.currencyId);
                ItemStack stack = PhysicalCurrencyItemFactory.create(definition, 1);
                if (stack.isEmpty()) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.translatable(
                            "lorvifen_rpg_maker.currency.physical_item.unavailable"), false);
                    return;
                }
                // A refused add is reported as a full inventory, and nothing is dropped at the
                // player's feet.
                if (!sender.getInventory().add(stack)) {
                    DrmMinecraft.message(sender, LorvifenGameEditorText.translatable(
                            "lorvifen_rpg_maker.currency.physical_item.inventory_full"), false);
                    return;
                }
                // After the item is added, CurrencyInventoryScanner syncs the player's inventory.
                CurrencyInventoryScanner.syncPlayerInventory(sender);
                DrmMinecraft.message(sender, LorvifenGameEditorText.translatable(
                        "lorvifen_rpg_maker.currency.physical_item.issued"), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Writes a 4-byte length followed by the UTF-8 bytes, cutting anything past maxBytes. With a
     * limit of 4, "abcdef" is sent as "abcd". The reader must check against the same maxBytes,
     * because a longer write makes readShortString throw.
     */
    private static void writeShortString(FriendlyByteBuf buffer, String value, int maxBytes) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            byte[] trimmed = new byte[maxBytes];
            System.arraycopy(bytes, 0, trimmed, 0, maxBytes);
            bytes = trimmed;
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * A length below 0 or above maxBytes throws before the byte array is allocated, which aborts
     * the decode of the whole packet.
     */
    private static String readShortString(FriendlyByteBuf buffer, int maxBytes) {
        int length = buffer.readInt();
        if (length < 0 || length > maxBytes) {
            throw new IllegalArgumentException("Invalid short string size: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Uses the same 4-byte length prefix as short strings. Oversized input throws instead of being
     * cut, so a JSON text is either sent whole or not at all.
     */
    private static void writeJsonString(FriendlyByteBuf buffer, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_SERVER_JSON_BYTES) {
            throw new IllegalArgumentException("Server JSON packet is too large: " + bytes.length);
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * Rejects a length below 0 or above the 2 MiB cap before allocating.
     */
    private static String readJsonString(FriendlyByteBuf buffer) {
        int length = buffer.readInt();
        if (length < 0 || length > MAX_SERVER_JSON_BYTES) {
            throw new IllegalArgumentException("Invalid server JSON size: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Tooltip templates are reloaded for both the gui and item_tooltip_template kinds. For
     * item_tooltip_template, reloadStatItemDefinitions then reloads the same index again.
     */
    private static void reloadTooltipLayouts(String kind) {
        if ("gui".equals(kind) || "item_tooltip_template".equals(kind)) {
            TooltipTemplateDefinitionIndex.reload();
        }
    }
}
