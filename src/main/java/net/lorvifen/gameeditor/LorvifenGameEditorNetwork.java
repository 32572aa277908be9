package net.lorvifen.gameeditor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import net.lorvifen.gameeditor.api.ApplyBindingStateRegistry;
import net.lorvifen.gameeditor.api.EditorActionRegistry;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class LorvifenGameEditorNetwork {
    private static final String PROTOCOL = "12";
    private static final String TELEPORTER_APPLY_TARGET = "teleporter";
    private static final String TELEPORTER_BINDING_GROUP = "teleporter";
    private static final String STAT_BUILDER_APPLY_TARGET = "stat_builder";
    private static final String STAT_BUILDER_BINDING_GROUP = "stat_builder";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int MAX_SERVER_JSON_BYTES = 2 * 1024 * 1024;
    /**
     * At most 256 currency entries in a snapshot.
     */
    private static final int MAX_CURRENCY_SNAPSHOT_ENTRIES = 256;
    /**
     * One static budget instance serves all server JSON reads in this class.
     */
    private static final ServerRequestBudget SERVER_JSON_READ_BUDGET = new ServerRequestBudget(5_000_000_000L, 20, 40L, 256);
    private static final Map<String, Method> CLIENT_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds at most one spawn target per player UUID. A new remember call replaces the old entry.
     * An entry stays until clearCoreSpawnTarget removes it.
     */
    private static final Map<UUID, CoreSpawnTarget> CORE_SPAWN_TARGETS = new ConcurrentHashMap<>();
    /**
     * Ids come from incrementAndGet, so the first is 1 and none is 0 until the long wraps. Loads
     * and saves draw from this one counter, so their ids never repeat each other within one run.
     * The count starts over when the class loads again.
     */
    private static final AtomicLong SERVER_JSON_REQUEST_IDS = new AtomicLong();
    /**
     * A separate sequence from the server JSON ids, so an editor action id may equal a JSON
     * request id.
     */
    private static final AtomicLong EDITOR_ACTION_REQUEST_IDS = new AtomicLong();
    private static Class<?> clientClass;
    private static boolean coreEditorActionsRegistered;
    private static boolean networkRegistered;
    /**
     * Client and server must both report exactly this protocol string. Each side accepts the other
     * only on an equal value, so a changed PROTOCOL rejects peers still on the old string.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(ResourceLocation.fromNamespaceAndPath("lorvifen_rpg_maker", "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Packet ids are handed out by registration order, starting at 0 for the first message. Both
     * sides must run register() with the same list in the same order. Inserting, removing or
     * reordering a line shifts every later id, so new messages belong at the end.
     */
    private static int packetId;

    private LorvifenGameEditorNetwork() {
    }

    /**
     * Synchronized and guarded, so only the first call registers anything. The flag is set before
     * any registration, so if a registration throws partway, later calls do not retry and the
     * channel stays half filled.
     */
    public static synchronized void register() {
        if (networkRegistered) return;
        networkRegistered = true;
        // Editor actions and binding state providers are put in their registries before the
        // channel learns any message type.
        registerCoreEditorActions();
        // RequestDialoguePacket takes id 0. Each later line takes the next id, so
        // EditorActionResultPacket, the 40th message, gets id 39.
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
     * This has its own flag, apart from networkRegistered, so it stays a one-time step even when
     * reached by another path.
     */
    private static synchronized void registerCoreEditorActions() {
        if (coreEditorActionsRegistered) return;
        coreEditorActionsRegistered = true;
        EditorActionRegistry.register("npc_basic", "delete", context -> deleteNpcBasic(context.player(), context.entityId()));
        EditorActionRegistry.register("npc_basic", "clone", context -> cloneNpcBasic(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register("npc_basic", "apply_model", context -> applyNpcModel(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register("npc_basic", "preview_model_animation", context -> previewNpcModelAnimation(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register("npc_basic", "spawn_npc", context -> spawnNpcBasic(context.player()));
        EditorActionRegistry.register("npc_basic", "spawn_clone", context -> spawnNpcClone(context.player(), context.payloadJson()));
        EditorActionRegistry.register("faction", "apply_catalog", context -> applyFactionCatalog(context.payloadJson()));
        EditorActionRegistry.register("item_editor", "give_test", context -> giveDatabaseItem(context.player(), context.payloadJson()));
        EditorActionRegistry.register("stat_builder", "set_active", context -> setActiveStatSet(context.player(), context.payloadJson()));
        // The apply target and the binding group are separate constants that now hold equal
        // strings. Changing one leaves the other as it is.
        EditorActionRegistry.register(TELEPORTER_APPLY_TARGET, "apply_npc_binding", context -> applyTeleporterBinding(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(TELEPORTER_APPLY_TARGET, "remove_npc_binding", context -> removeTeleporterBinding(context.player(), context.entityId()));
        EditorActionRegistry.register(STAT_BUILDER_APPLY_TARGET, "apply_npc_binding", context -> applyStatBuilderBinding(context.player(), context.entityId(), context.payloadJson()));
        EditorActionRegistry.register(STAT_BUILDER_APPLY_TARGET, "remove_npc_binding", context -> removeStatBuilderBinding(context.player(), context.entityId()));
        // Binding group keys carry the "lorvifen_rpg_maker:" prefix, the same namespace as the
        // channel id. A lookup by the bare group name will not match.
        ApplyBindingStateRegistry.register("lorvifen_rpg_maker:" + TELEPORTER_BINDING_GROUP, LorvifenGameEditorNetwork::teleporterBindingState);
        ApplyBindingStateRegistry.register("lorvifen_rpg_maker:" + STAT_BUILDER_BINDING_GROUP, LorvifenGameEditorNetwork::statBuilderBindingState);
    }

    public static void requestDialogue(int entityId) {
        CHANNEL.sendToServer(new RequestDialoguePacket(entityId));
    }

    public static void openLocalEditor() {
        openClientDialogue(-1, null, ShopDocument.defaults(), false);
    }

    public static void saveDialogue(int entityId, DialogueDocument document) {
        // Passes an empty source kind and path rather than null.
        saveDialogue(entityId, document, "", "");
    }

    public static void saveDialogue(int entityId, DialogueDocument document, String sourceKind, String sourcePath) {
        CHANNEL.sendToServer(new SaveDialoguePacket(entityId, document, sourceKind, sourcePath));
    }

    public static void clearDialogue(int entityId) {
        CHANNEL.sendToServer(new ClearDialoguePacket(entityId));
    }

    public static void requestShop(int entityId) {
        CHANNEL.sendToServer(new RequestShopPacket(entityId));
    }

    public static void saveShop(int entityId, ShopDocument document) {
        // Passes an empty source kind and path rather than null.
        saveShop(entityId, document, "", "");
    }

    public static void saveShop(int entityId, ShopDocument document, String sourceKind, String sourcePath) {
        CHANNEL.sendToServer(new SaveShopPacket(entityId, document, sourceKind, sourcePath));
    }

    public static void clearShop(int entityId) {
        CHANNEL.sendToServer(new ClearShopPacket(entityId));
    }

    public static void releaseEditor(int entityId) {
        CHANNEL.sendToServer(new ReleaseEditorPacket(entityId));
    }

    public static void rememberCoreSpawnTarget(ServerPlayer player, BlockPos pos) {
        // A null player or position is ignored, since the concurrent map accepts no null key or
        // value.
        if (player == null || pos == null) return;
        int x = pos.getX();
        // Only Y is clamped, to at least 0. X and Z are kept as given. For example, a position at
        // y = -12 is stored as y = 0.
        int y = Math.max(0, pos.getY());
        int z = pos.getZ();
        CORE_SPAWN_TARGETS.put(player.getUUID(), new CoreSpawnTarget(x, y, z));
    }

    public static void clearCoreSpawnTarget(ServerPlayer player) {
        if (player == null) return;
        CORE_SPAWN_TARGETS.remove(player.getUUID());
    }

    public static void selectRuntimeChoice(int entityId, String currentNode, int choiceIndex) {
        CHANNEL.sendToServer(new RuntimeChoicePacket(entityId, currentNode, choiceIndex));
    }

    public static void buyShopItem(int entityId, int itemIndex) {
        // Defaults to a quantity of 1 and the shop target "bound".
        buyShopItem(entityId, itemIndex, 1, "bound");
    }

    public static void buyShopItem(int entityId, int itemIndex, int quantity) {
        // Only the quantity is chosen by the caller. The target is still "bound".
        buyShopItem(entityId, itemIndex, quantity, "bound");
    }

    public static void buyShopItem(int entityId, int itemIndex, int quantity, String shopTarget) {
        CHANNEL.sendToServer(new BuyShopItemPacket(entityId, itemIndex, quantity, shopTarget));
    }

    public static void refreshShopRuntime(int entityId, String shopTarget) {
        CHANNEL.sendToServer(new RefreshShopRuntimePacket(entityId, shopTarget));
    }

    public static void closeShopRuntime(int entityId, String shopTarget) {
        CHANNEL.sendToServer(new CloseShopRuntimePacket(entityId, shopTarget));
    }

    public static void sellShopItem(int entityId, int sellItemIndex, int slotIndex, int quantity, String shopTarget) {
        CHANNEL.sendToServer(new SellShopItemPacket(entityId, sellItemIndex, slotIndex, quantity, shopTarget));
    }

    public static void moveInventorySlot(int fromSlot, int toSlot) {
        CHANNEL.sendToServer(new MoveInventorySlotPacket(fromSlot, toSlot));
    }

    public static void bankAction(int entityId, String action, String currencyId, long amount) {
        CHANNEL.sendToServer(new BankActionPacket(entityId, action, currencyId, amount));
    }

    public static void requestPhysicalCurrencyItem(String currencyId) {
        CHANNEL.sendToServer(new RequestPhysicalCurrencyItemPacket(currencyId));
    }

    public static void requestServerJsonList(String kind) {
        CHANNEL.sendToServer(new ServerJsonListRequestPacket(kind));
    }

    /**
     * A fresh id goes into the request, and the same value is returned to the caller.
     */
    public static long requestServerJsonLoad(String kind, String path) {
        long requestId = SERVER_JSON_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new ServerJsonLoadRequestPacket(requestId, kind, path));
        return requestId;
    }

    /**
     * Takes its id from the same counter as loads, so a save id never matches an earlier load id.
     */
    public static long saveServerJson(String kind, String path, String json) {
        long requestId = SERVER_JSON_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new ServerJsonSavePacket(requestId, kind, path, json));
        return requestId;
    }

    /**
     * Unlike load and save, a delete sends no request id, so nothing in its packet ties it to a
     * request id.
     */
    public static void deleteServerJson(String kind, String path) {
        CHANNEL.sendToServer(new ServerJsonDeletePacket(kind, path));
    }

    public static void requestNpcBasic(int entityId) {
        CHANNEL.sendToServer(new RequestNpcBasicPacket(entityId));
    }

    public static void requestNpcCloneList() {
        CHANNEL.sendToServer(new RequestNpcCloneListPacket());
    }

    public static void saveNpcBasic(int entityId, String json) {
        CHANNEL.sendToServer(new SaveNpcBasicPacket(entityId, json));
    }

    public static void editorAction(String editorId, int entityId, String actionId, String payloadJson) {
        CHANNEL.sendToServer(new EditorActionPacket(editorId, entityId, actionId, payloadJson));
    }

    public static void requestApplyBindingState(int entityId) {
        CHANNEL.sendToServer(new RequestApplyBindingStatePacket(entityId));
    }

    /**
     * The returned id is the one placed in the packet. It comes from the editor action counter,
     * not the JSON counter.
     */
    public static long editorActionAcknowledged(String editorId, int entityId, String actionId, String targetId, String payloadJson) {
        long requestId = EDITOR_ACTION_REQUEST_IDS.incrementAndGet();
        CHANNEL.sendToServer(new AcknowledgedEditorActionPacket(requestId, editorId, entityId, actionId, targetId, payloadJson));
        return requestId;
    }

    /**
     * Holds whole block coordinates. X and Z are read back at the block centre and Y at the block
     * floor. For example, block (10, 64, -3) gives (10.5, 64.0, -2.5).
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
     * Carries no fields. encode writes nothing and decode always builds a new empty instance, so
     * the message is its own signal.
     */
    public static final class CloseRuntimeDialoguePacket {
        private static void encode(CloseRuntimeDialoguePacket packet, FriendlyByteBuf buf) {
        }

        private static CloseRuntimeDialoguePacket decode(FriendlyByteBuf buf) {
            return new CloseRuntimeDialoguePacket();
        }

        private static void handle(CloseRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The close is handed to enqueueWork instead of running in the handler itself. The
            // packet is then marked handled, which does not wait for that queued work to finish.
            context.enqueueWork(LorvifenGameEditorNetwork::closeClientRuntimeDialogue);
            context.setPacketHandled(true);
        }
    }
}
