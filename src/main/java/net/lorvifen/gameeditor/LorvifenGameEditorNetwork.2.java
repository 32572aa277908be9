package net.lorvifen.gameeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.currency.CurrencySnapshotFactory;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.faction.FactionDialogueHoverInfo;
import net.lorvifen.gameeditor.hud.HudComponentStorage;
import net.lorvifen.gameeditor.item.DrmItemStackFactory;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemEditorSettingsIndex;
import net.lorvifen.gameeditor.item.ItemSetDefinitionIndex;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.runtime.EditorLockManager;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.lorvifen.gameeditor.shop.ShopRuntimeStore;
import net.lorvifen.gameeditor.shop.ShopRuntimeViewTracker;
import net.lorvifen.gameeditor.stat.StatEquipmentEvents;
import net.lorvifen.gameeditor.stat.StatNpcBindingStorage;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.lorvifen.gameeditor.teleporter.TeleporterBindingStorage;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class LorvifenGameEditorNetwork {
    private static final String PROTOCOL = "12";
    /**
     * Client and server each accept only the exact string "12", so any change to a packet's
     * encoding here needs PROTOCOL bumped, or old and new sides would misread each other's bytes.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            ResourceLocation.fromNamespaceAndPath("lorvifen_rpg_maker", "main"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol),
            protocol -> PROTOCOL.equals(protocol));

    /**
     * The two *Included flags tell the client which half a packet carries: a balance sync leaves
     * definitions out and a definition sync leaves balances out, so empty collections alone do not
     * mean "cleared".
     */
    private record CurrencySnapshot(
            Map<String, Long> balances,
            boolean balancesIncluded,
            List<String> definitions,
            boolean definitionsIncluded,
            boolean flashChanges) {
    }

    /**
     * An entity id that does not resolve to a custom NPC still opens the dialogue, with a null NPC
     * passed to the hover info.
     */
    public static void openRuntimeDialogue(ServerPlayer player, int entityId, DialogueDocument document) {
        if (player == null || document == null) {
            return;
        }
        FactionDialogueHoverInfo factionHover = FactionDialogueHoverInfo.create(player, findNpc(player, entityId));
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenRuntimeDialoguePacket(entityId, document, factionHover));
    }

    public static void closeRuntimeDialogue(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new CloseRuntimeDialoguePacket());
    }

    public static void openShopRuntime(ServerPlayer player, int entityId, ShopDocument document) {
        // Callers without an explicit target open the shop as "bound".
        openShopRuntime(player, entityId, document, "bound");
    }

    public static void openShopRuntime(ServerPlayer player, int entityId, ShopDocument document, String shopTarget) {
        if (player == null || document == null) {
            return;
        }
        // Nothing is sent unless the view tracker accepts the player for this NPC and target; on
        // refusal the player only gets the chat notice.
        if (!ShopRuntimeViewTracker.register(player, entityId, shopTarget, document)) {
            player.displayClientMessage(LorvifenGameEditorText.literal("[system] shop is too far away or no longer available."), false);
            return;
        }
        // Opening a shop always takes a full snapshot without flash, so the shop starts with both
        // balances and currency definitions.
        CurrencySnapshot snapshot = currencySnapshot(player);
        // An empty string here means no custom GUI: either no path is configured or the file could
        // not be read.
        String runtimeGuiJson = loadRuntimeShopGuiJson(document);
        long serverGameTime = ShopRuntimeStore.restockTime(player, document);
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenShopRuntimePacket(entityId, document, shopTarget, snapshot.balances(), snapshot.definitions(), false, runtimeGuiJson, serverGameTime));
    }

    public static void sendShopRuntimeUpdate(ServerPlayer player, int entityId, ShopDocument document, String shopTarget) {
        if (player == null || document == null) {
            return;
        }
        long serverGameTime = ShopRuntimeStore.restockTime(player, document);
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new UpdateShopRuntimePacket(entityId, document, shopTarget, serverGameTime));
    }

    private static String loadRuntimeShopGuiJson(ShopDocument document) {
        if (document == null) {
            return "";
        }
        JsonObject gui = ShopDocument.object(document.root(), "shopDefaultGui");
        // Keys are tried in this order and the first non-blank value wins, so guiJsonFileName is
        // read only when both guiJsonPath and guiOffset are blank.
        String raw = firstNonBlankValue(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiOffset", ""),
                ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return "";
        }
        // Any read or parse failure falls back to no GUI so the shop still opens.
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

    private static String firstNonBlankValue(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Despite the name this sends balances only, with flashing on by default.
     */
    public static void sendCurrencySnapshot(ServerPlayer player) {
        sendCurrencyBalanceSync(player, true);
    }

    public static void sendCurrencySnapshot(ServerPlayer player, boolean flashChanges) {
        sendCurrencyBalanceSync(player, flashChanges);
    }

    /**
     * A full sync defaults to no flash, unlike the balance sync.
     */
    public static void sendCurrencyFullSync(ServerPlayer player) {
        sendCurrencyFullSync(player, false);
    }

    /**
     * A full sync also pushes the HUD layout, so the client has both currency data and its layout
     * after one call.
     */
    public static void sendCurrencyFullSync(ServerPlayer player, boolean flashChanges) {
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.full(player, flashChanges));
        sendCurrencyHudLayoutSync(player);
    }

    public static void sendCurrencyBalanceSync(ServerPlayer player) {
        sendCurrencyBalanceSync(player, true);
    }

    public static void sendCurrencyBalanceSync(ServerPlayer player, boolean flashChanges) {
        if (player == null) {
            return;
        }
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.balances(player, flashChanges));
    }

    /**
     * Definitions carry no player data and never flash; a null player is dropped in
     * sendCurrencySnapshotPacket.
     */
    public static void sendCurrencyDefinitionSync(ServerPlayer player) {
        sendCurrencySnapshotPacket(player, CurrencySnapshotFactory.definitions(false));
    }

    private static CurrencySnapshot currencySnapshot(ServerPlayer player) {
        return currencySnapshot(CurrencySnapshotFactory.full(player, false));
    }

    private static void sendCurrencySnapshotPacket(ServerPlayer player, CurrencySnapshotFactory.Snapshot snapshot) {
        if (player == null || snapshot == null) {
            return;
        }
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new CurrencySnapshotPacket(currencySnapshot(snapshot)));
    }

    private static CurrencySnapshot currencySnapshot(CurrencySnapshotFactory.Snapshot snapshot) {
        return new CurrencySnapshot(snapshot.balances(), snapshot.balancesIncluded(), snapshot.definitions(), snapshot.definitionsIncluded(), snapshot.flashChanges());
    }

    private static void sendCurrencyDefinitionSyncToOnlinePlayers(ServerPlayer anchor) {
        forOnlinePlayers(anchor, LorvifenGameEditorNetwork::sendCurrencyDefinitionSync);
    }

    private static void sendCurrencyHudLayoutSyncToOnlinePlayers(ServerPlayer anchor) {
        forOnlinePlayers(anchor, LorvifenGameEditorNetwork::sendCurrencyHudLayoutSync);
    }

    /**
     * The active HUD set name is read after syncServerRoot. Any read failure silently skips the
     * packet, so the client keeps its previous layout.
     */
    public static void sendCurrencyHudLayoutSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        try {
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
        // sent stays false when the anchor has no server or the player list is empty; the anchor
        // then gets the action once, and it is never run twice for the anchor.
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

    private static void refreshOnlineStatItems(ServerPlayer anchor) {
        forOnlinePlayers(anchor, StatEquipmentEvents::onLogin);
    }

    /**
     * Only these five kinds trigger reloads; other kinds return before online players are
     * refreshed.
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
        // ItemDefinitionIndex is reloaded last, after the stat and settings indexes it is also
        // refreshed for. An item set or tooltip template change alone does not reload it.
        if (itemChanged || statChanged || itemSettingsChanged) {
            ItemDefinitionIndex.reload();
        }
        // Re-running the login equipment handling for everyone online applies the reloaded
        // definitions to items already held.
        refreshOnlineStatItems(sender);
    }

    private static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The open container is broadcast separately only when it differs from the inventory menu,
        // so the same menu is never broadcast twice.
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    private static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(entityId);
        // Null when the id is unknown, not a living entity, or not a custom NPC.
        return entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) ? living : null;
    }

    /**
     * The editor lock is taken before the payload is parsed. A blank serverJsonKind is accepted,
     * and the document must load and parse before binding, so an unreadable file is never bound.
     */
    private static void applyTeleporterBinding(ServerPlayer sender, int entityId, String payloadJson) throws IOException {
        LivingEntity npc = requireTeleporterNpc(sender, entityId);
        JsonObject payload = parseEditorActionPayload(payloadJson);
        String sourceKind = jsonString(payload, "serverJsonKind");
        if (!sourceKind.isBlank() && !"teleporter_set".equals(sourceKind)) {
            throw new IOException("invalid teleporter JSON kind");
        }
        String path = TeleporterBindingStorage.normalize(jsonString(payload, "path"));
        if (path.isBlank()) {
            throw new IOException("invalid teleporter JSON path");
        }
        String json = ServerJsonStorage.load("teleporter_set", path);
        if (TeleporterDocument.fromRuntimeJson(json) == null) {
            throw new IOException("invalid teleporter JSON document");
        }
        TeleporterBindingStorage.bind(npc, path);
    }

    private static void giveDatabaseItem(ServerPlayer player, String payloadJson) {
        if (player == null) {
            throw new IllegalArgumentException("Player is required.");
        }
        // A null payload is parsed as empty text, which fails the object check.
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Item test payload is not an object.");
        }
        String id = parsed.getAsJsonObject().has("id") ? parsed.getAsJsonObject().get("id").getAsString() : "";
        // Reloading first means the item is built from the latest saved definitions.
        ItemDefinitionIndex.reload();
        ItemStack stack = DrmItemStackFactory.create(id, 1);
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Unknown DRM item definition: " + id);
        }
        // When the stack cannot be inserted it is dropped in the world instead of being lost.
        if (!ShopInventoryService.insertStack(player, stack)) {
            player.drop(stack, false);
        }
        player.displayClientMessage(LorvifenGameEditorText.translatable("lorvifen.item_editor.status.test_given"), false);
    }

    /**
     * A null player still changes the active set; only the refresh of online players and the
     * status message are skipped.
     */
    private static void setActiveStatSet(ServerPlayer player, String payloadJson) throws IOException {
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "" : payloadJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Stat set payload is not an object.");
        }
        String id = parsed.getAsJsonObject().has("id") ? parsed.getAsJsonObject().get("id").getAsString() : "";
        StatSetIndex.reload();
        StatSetIndex.setActive(id);
        if (player != null && player.getServer() != null) {
            for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
                StatEquipmentEvents.onLogin(online);
            }
        }
        if (player != null) {
            player.displayClientMessage(LorvifenGameEditorText.translatable("lorvifen.stat_builder.status.active_set"), false);
        }
    }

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
        // Oversized catalogs are rejected before anything is applied, so the catalog is applied
        // whole or not at all.
        if (catalog.size() > 4096) {
            throw new IllegalArgumentException("Faction catalog exceeds 4096 entries.");
        }
        NpcBasicDataBridge.applyGlobalFactions(catalog);
    }

    private static void removeTeleporterBinding(ServerPlayer sender, int entityId) {
        TeleporterBindingStorage.clear(requireTeleporterNpc(sender, entityId));
    }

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
        if (definition == null || !StatSetDefinition.isValidId(definition.id())) {
            throw new IOException("invalid Stat Builder JSON document");
        }
        StatNpcBindingStorage.bind(npc, path);
    }

    private static void removeStatBuilderBinding(ServerPlayer sender, int entityId) {
        StatNpcBindingStorage.clear(requireStatBuilderNpc(sender, entityId));
    }

    private static LivingEntity requireTeleporterNpc(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        if (npc == null) {
            throw new IllegalArgumentException("teleporter target is not a CustomNPCs NPC");
        }
        // Fails unless the sender already holds the editor lock or can take it now.
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("teleporter target is locked by another editor");
        }
        return npc;
    }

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

    private static List<ApplyBindingState> teleporterBindingState(ServerPlayer player, int entityId) {
        LivingEntity npc = findNpc(player, entityId);
        String path = TeleporterBindingStorage.path(npc);
        // A blank stored path is reported as no binding.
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

    private static JsonObject parseEditorActionPayload(String payloadJson) {
        // Null or blank payloads count as an empty object, so callers then fail on a blank path
        // rather than on parsing.
        JsonElement parsed = JsonParser.parseString(payloadJson != null && !payloadJson.isBlank() ? payloadJson : "{}");
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("editor action payload must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static String jsonString(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        // Missing keys, nulls, objects and arrays all read as ""; numbers and booleans come back
        // as their text.
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    private static void deleteNpcBasic(ServerPlayer sender, int entityId) {
        LivingEntity npc = findNpc(sender, entityId);
        // A null sender is ignored silently; a sender targeting a non-NPC gets a chat notice.
        if (sender == null || npc == null) {
            if (sender != null) {
                sender.displayClientMessage(LorvifenGameEditorText.literal("[system] delete target is not a CustomNPCs NPC."), false);
            }
            return;
        }
        // Another editor's lock makes the delete a silent no-op.
        if (!ownsOrAcquireEditor(npc, sender)) {
            return;
        }
        EditorLockManager.release(npc, sender);
        npc.discard();
        sender.displayClientMessage(LorvifenGameEditorText.literal("NPC deleted."), false);
    }

    private static void applyNpcModel(ServerPlayer sender, int entityId, String payloadJson) {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            throw new IllegalArgumentException("NPC model target is unavailable.");
        }
        if (!ownsOrAcquireEditor(npc, sender)) {
            throw new IllegalStateException("NPC model editor lock could not be acquired.");
        }
        // This is a second, separate lock from NpcBasicDataBridge, checked after
        // EditorLockManager, and its message is passed on as the error text.
        if (NpcBasicDataBridge.editorLocked(npc)) {
            throw new IllegalStateException(NpcBasicDataBridge.editorLockMessage(npc));
        }
        // Only null becomes "{}"; a blank string still fails the object check below.
        JsonElement parsed = JsonParser.parseString(payloadJson == null ? "{}" : payloadJson);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("NPC model payload must be a JSON object");
        }
        NpcModelApi.ApplyResult result = NpcModelApi.saveSettingsChecked(npc, NpcModelSettings.fromJson(parsed.getAsJsonObject()));
        if (!result.success()) {
            throw new IllegalArgumentException(result.message());
        }
    }

    private static void previewNpcModelAnimation(ServerPlayer sender, int entityId, String payloadJson) {
        LivingEntity npc = findNpc(sender, entityId);
        // Unlike applyNpcModel, a missing target or unavailable lock ends the preview silently
        // rather than throwing.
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
        // Duration defaults to 600 ticks and is clamped to 1..600, so 0 becomes 1 and 1200 becomes
        // 600; speed is not clamped.
        int durationTicks = object.has("durationTicks") ? object.get("durationTicks").getAsInt() : 600;
        durationTicks = Math.max(1, Math.min(600, durationTicks));
        // "model" resolves to the concrete provider the NPC's saved model settings use.
        if ("model".equals(provider)) {
            provider = NpcModelSettingsStore.loadExplicit(npc).usesModdedEntity() ? "entity" : "geckolib";
        }
        if (!NpcModelApi.playAnimation(npc, provider, animation, playback, speed, durationTicks)) {
            throw new IllegalArgumentException("animation preview could not be played");
        }
    }

    public static final class CloseRuntimeDialoguePacket {
        /**
         * The packet has no fields, so nothing is written or read.
         */
        private static void encode(CloseRuntimeDialoguePacket packet, FriendlyByteBuf buffer) {
        }

        private static CloseRuntimeDialoguePacket decode(FriendlyByteBuf buffer) {
            return new CloseRuntimeDialoguePacket();
        }

        /**
         * The close runs on the queued work thread rather than the network thread, and the packet
         * is marked handled right away.
         */
        private static void handle(CloseRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(LorvifenGameEditorNetwork::closeClientRuntimeDialogue);
            context.setPacketHandled(true);
        }
    }

}
