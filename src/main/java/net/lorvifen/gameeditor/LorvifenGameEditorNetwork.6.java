package net.lorvifen.gameeditor;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.faction.FactionNetwork;
import net.lorvifen.gameeditor.faction.FactionViewTracker;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class LorvifenGameEditorNetwork {
    /**
     * One budget is shared by the list and load handlers. A list request costs 4 units and a load
     * costs 1, so a list counts as four loads. Saves, deletes and NPC requests do not draw from
     * it.
     */
    private static final ServerRequestBudget SERVER_JSON_READ_BUDGET = new ServerRequestBudget(5_000_000_000L, 20, 40L, 256);
    // Client and server must both report protocol version "12".
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            ResourceLocation.fromNamespaceAndPath("lorvifen_rpg_maker", "main"),
            () -> "12", given -> "12".equals(given), given -> "12".equals(given));

    /**
     * Client-to-server request for the entries of one kind. When the sender passes the permission
     * and budget checks, the server answers with a ServerJsonListPacket.
     */
    public static final class ServerJsonListRequestPacket {
        private final String kind;

        private ServerJsonListRequestPacket(String kind) {
            // Every constructor maps null to "" and trims. Decoded packets go through the same
            // constructor, so handlers never see null or padded strings.
            this.kind = kind == null ? "" : kind.trim();
        }

        private static void encode(ServerJsonListRequestPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
        }

        private static ServerJsonListRequestPacket decode(FriendlyByteBuf buffer) {
            return new ServerJsonListRequestPacket(readShortString(buffer, 64));
        }

        private static void handle(ServerJsonListRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON list")) {
                    return;
                }
                // A list request refused by the budget is dropped without any reply. Load
                // requests, by contrast, get a "rate limited" result.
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
     * Server-to-client list of entry names for one kind.
     */
    public static final class ServerJsonListPacket {
        private final String kind;
        private final List<String> entries;

        private ServerJsonListPacket(String kind, List<String> entries) {
            this.kind = kind == null ? "" : kind.trim();
            // List.copyOf throws on a null element, so the entries passed in must not contain
            // nulls.
            this.entries = entries == null ? List.of() : List.copyOf(entries);
        }

        private static void encode(ServerJsonListPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.kind, 64);
            // The count written must match the number of strings written after it. Both stop at
            // 4096, so a list of 5000 entries arrives as its first 4096.
            buffer.writeInt(Math.min(4096, packet.entries.size()));
            for (int i = 0; i < packet.entries.size() && i < 4096; i++) {
                writeShortString(buffer, packet.entries.get(i), 1024);
            }
        }

        private static ServerJsonListPacket decode(FriendlyByteBuf buffer) {
            String kind = readShortString(buffer, 64);
            // The count from the wire is clamped to 0..4096. A negative value reads no entries,
            // and 9000 reads only 4096.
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
     * Load request. The requestId is echoed back in the ServerJsonLoadResultPacket so the client
     * can match the reply to its request.
     */
    public static final class ServerJsonLoadRequestPacket {
        private final long requestId;
        private final String kind;
        private final String path;

        private ServerJsonLoadRequestPacket(long requestId, String kind, String path) {
            // Negative ids become 0, so a client that sends a negative id gets its result tagged
            // 0.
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

        private static void handle(ServerJsonLoadRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON load")) {
                    // A reply is only possible when a player is attached. Without a sender, the
                    // request ends silently.
                    if (sender != null) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", "permission denied"));
                    }
                    return;
                }
                // Unlike a list request, a refused load still answers with a failure result
                // carrying the same requestId.
                if (!SERVER_JSON_READ_BUDGET.tryAcquire(sender.getUUID(), 1L)) {
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(
                            packet.requestId, packet.kind, packet.path, false, "", "rate limited"));
                    return;
                }
                try {
                    syncServerRoot(sender);
                    // Both currency kinds are re-read from storage if they changed, so the
                    // returned JSON reflects edits made outside the editor.
                    if ("currency_index".equals(packet.kind) || "currency".equals(packet.kind)) {
                        CurrencyStorage.reloadIfChanged();
                    }
                    String json = ServerJsonStorage.load(packet.kind, packet.path);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, true, json, "loaded"));
                } catch (IOException | RuntimeException e) {
                    // Exceptions without a message are reported by their class name, so the client
                    // never receives an empty reason.
                    String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonLoadResultPacket(packet.requestId, packet.kind, packet.path, false, "", message));
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] server JSON load failed: " + message), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Reply to ServerJsonLoadRequestPacket. On failure, json is "" and message holds the reason.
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
     * Server-pushed document with no requestId. It is sent after saves to refresh data the client
     * did not ask for.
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
     * Save request. Its outcome comes back as exactly one ServerJsonSaveResultPacket with the same
     * requestId, once a player is attached.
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

        private static void handle(ServerJsonSavePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "server JSON save")) {
                    // sendSaveResult ignores a null player, so this call is harmless when there is
                    // no sender.
                    sendSaveResult(sender, packet, false, "permission denied");
                    return;
                }
                boolean acknowledged = false;
                try {
                    syncServerRoot(sender);
                    // Validation runs before the write, so a currency rejected here is never
                    // saved.
                    validateCurrencyPhysicalItemPolicy(packet.kind, packet.json);
                    ServerJsonStorage.save(packet.kind, packet.path, packet.json);
                    // These reloads run after the file is written but before the acknowledgement.
                    // If one of them throws, the client gets a failed result even though the file
                    // is already on disk.
                    reloadTooltipLayouts(packet.kind);
                    if ("currency".equals(packet.kind)) {
                        CurrencyStorage.reload();
                        sendCurrencyDefinitionSyncToOnlinePlayers(sender);
                    }
                    reloadStatItemDefinitions(sender, packet.kind);
                    // Once acknowledged, later failures only report to chat, not as a second result.
                    sendSaveResult(sender, packet, true, "saved");
                    acknowledged = true;
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] server JSON saved: " + packet.kind + "/" + packet.path), false);
                    // Everything from here runs after the success result has gone out. Failures in
                    // these follow-up syncs reach the player only through chat.
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
                    if ("currency".equals(packet.kind)) {
                        // A currency save also changes what "currency_index" loads to, so the
                        // refreshed index is pushed along with the list.
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("currency_index", "", ServerJsonStorage.load("currency_index", "")));
                    }
                    if ("settings".equals(packet.kind)) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("settings", "defaults.json", ServerJsonStorage.load("settings", "defaults.json")));
                    }
                    // Three kinds affect the currency HUD layout, and all of them resync every
                    // online player.
                    if ("currency_hud_layout".equals(packet.kind) || "currency_hud".equals(packet.kind) || "hud_active_set".equals(packet.kind)) {
                        sendCurrencyHudLayoutSyncToOnlinePlayers(sender);
                    }
                    // The faction views refresh on save for faction_settings and gui. On delete,
                    // the kinds are faction_preset and gui.
                    if ("faction_settings".equals(packet.kind) || "gui".equals(packet.kind)) {
                        FactionViewTracker.refreshAll(FactionNetwork::sendOverview);
                    }
                } catch (IOException | RuntimeException e) {
                    if (!acknowledged) {
                        sendSaveResult(sender, packet, false, e.getMessage());
                    }
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] server JSON save failed: " + e.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }

        private static void sendSaveResult(ServerPlayer player, ServerJsonSavePacket packet, boolean success, String message) {
            if (player == null) return;
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new ServerJsonSaveResultPacket(
                    packet.requestId, packet.kind, packet.path, success, message));
        }
    }

    /**
     * Runs only for the "currency" kind and throws IOException on the first rule broken. Every
     * conversion item must have a valid item ID and a positive unit value. Its item-and-NBT key
     * must not belong to any other currency. When the physical item is enabled, its ID must be
     * valid and not used by another currency.
     */
    private static void validateCurrencyPhysicalItemPolicy(String kind, String json) throws IOException {
        if (!"currency".equals(kind)) return;
        // Check uniqueness against freshly loaded currency definitions.
        CurrencyStorage.reload();
        CurrencyDefinition next = CurrencyDefinition.fromJson(json);
        if (next == null) throw new IOException("invalid currency JSON");
        for (CurrencyDefinition.ItemConversion candidate : next.conversionItems()) {
            if (!CurrencyStorage.isValidItemId(candidate.itemId()) || candidate.unitValue() <= 0L) {
                throw new IOException("invalid pickup conversion item");
            }
            // Conflicts are judged on the price key built from item ID and NBT, not on the item ID
            // alone.
            String candidateKey = CurrencyDefinition.itemPriceKey(candidate.itemId(), candidate.nbt());

            // A pickup conversion item may belong to only one currency.
            for (CurrencyDefinition existing : CurrencyStorage.all()) {
                // The currency being saved is skipped, so re-saving a currency with unchanged
                // conversion items does not clash with its own stored copy.
                if (existing.id().equals(next.id())) continue;
                for (CurrencyDefinition.ItemConversion currentConversion : existing.conversionItems()) {
                    if (candidateKey.equals(CurrencyDefinition.itemPriceKey(
                            currentConversion.itemId(), currentConversion.nbt()))) {
                        throw new IOException("pickup conversion item is already in use");
                    }
                }
            }
        }
        // The physical-item rules apply only when the physical item is enabled. A disabled
        // physical item ID is never checked.
        if (!next.physicalItemEnabled()) return;
        if (!CurrencyStorage.isValidCurrencyId(next.physicalItemId())) {
            throw new IOException("invalid physical currency item ID");
        }
        CurrencyDefinition existing = CurrencyStorage.getByPhysicalItemId(next.physicalItemId());
        // An existing match with the same currency id is the stored copy of this currency and is
        // allowed.
        if (existing != null && !existing.id().equals(next.id())) {
            throw new IOException("physical currency item ID is already in use");
        }
    }

    /**
     * Reply to ServerJsonSavePacket.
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
            // The message is cut to 256 characters here. Decoded packets pass through this
            // constructor too, so both ends hold at most 256 characters, well inside the 512 wire
            // limit.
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
     * Delete request. It has no requestId and no result packet; the outcome reaches the player
     * only as a chat line and a refreshed list.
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

        private static void handle(ServerJsonDeletePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Without permission, the request is dropped with no reply.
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
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] server JSON deleted: " + packet.kind + "/" + packet.path), false);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonListPacket(packet.kind, ServerJsonStorage.list(packet.kind)));
                    if ("currency".equals(packet.kind)) {
                        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new ServerJsonDataPacket("currency_index", "", ServerJsonStorage.load("currency_index", "")));
                    }
                    if ("faction_preset".equals(packet.kind) || "gui".equals(packet.kind)) {
                        FactionViewTracker.refreshAll(FactionNetwork::sendOverview);
                    }
                } catch (IOException | RuntimeException e) {
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] server JSON delete failed: " + e.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Asks the server for the basic data of the NPC with this entity id. The reply is an
     * NpcBasicDataPacket carrying the same id.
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

        private static void handle(RequestNpcBasicPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // The NPC lookup comes before the permission check. A player without permission
                // who targets something that is not an NPC sees the "not a CustomNPCs NPC" message
                // rather than a permission refusal.
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) sender.displayClientMessage(LorvifenGameEditorText.literal("[system] basic target is not a CustomNPCs NPC."), false);
                    return;
                }
                if (!requireEditorPermission(sender, "NPC basic edit")) return;
                // Data is read and sent only after acquireEditor succeeds for this NPC and sender.
                // Otherwise the request ends with no reply from this handler.
                if (!acquireEditor(npc, sender)) return;
                JsonObject data = NpcBasicDataBridge.read(npc);
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(packet.entityId, data.toString()));
            });
            context.setPacketHandled(true);
        }
    }

}
