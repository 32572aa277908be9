package net.lorvifen.gameeditor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.api.ApplyBindingStateRegistry;
import net.lorvifen.gameeditor.api.EditorActionRegistry;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyInventoryScanner;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.PhysicalCurrencyItemFactory;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the "lorvifen_rpg_maker:main" channel and every packet it carries. Each packet's encode and
 * decode must touch the same fields in the same order with the same byte limits. Any mismatch
 * shifts every later read in the buffer.
 */
public final class LorvifenGameEditorNetwork {
    /**
     * The version supplier and both acceptors compare against the same literal "12", so a peer
     * reporting any other version is refused. Change all three together.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            ResourceLocation.fromNamespaceAndPath("lorvifen_rpg_maker", "main"),
            () -> "12",
            version -> "12".equals(version),
            version -> "12".equals(version)
    );

    public static final class NpcBasicDataPacket {
        private final int entityId;
        private final String json;

        private NpcBasicDataPacket(int entityId, String json) {
            this.entityId = entityId;
            // A null body becomes "{}", so the receiver always gets a parseable JSON object.
            this.json = json == null ? "{}" : json;
        }

        private static void encode(NpcBasicDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeJsonString(buffer, packet.json);
        }

        private static NpcBasicDataPacket decode(FriendlyByteBuf buffer) {
            return new NpcBasicDataPacket(buffer.readInt(), readJsonString(buffer));
        }

        /**
         * Marks the packet handled whatever the queued update later does.
         */
        private static void handle(NpcBasicDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientNpcBasicData(packet.entityId, packet.json));
            context.setPacketHandled(true);
        }
    }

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
         * The checks run in a fixed order. The NPC must resolve, the sender must hold editor
         * permission, then own or acquire the editor, and only then is the lock tested. Each
         * failed check ends the save without touching the NPC.
         */
        private static void handle(SaveNpcBasicPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                // A null sender gets no message, since there is nobody to tell.
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] basic save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "NPC basic save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                if (NpcBasicDataBridge.editorLocked(npc)) {
                    sender.displayClientMessage(LorvifenGameEditorText.literal(
                                    "[system] "
                                    + NpcBasicDataBridge.editorLockMessage(npc)
                                    + " Delete and Clone are still available."),
                            false);
                    // On a locked NPC the client is sent the server's current data, so its view
                    // matches what is actually stored.
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender),
                            new NpcBasicDataPacket(packet.entityId, NpcBasicDataBridge.read(npc).toString()));
                    return;
                }
                try {
                    // getAsJsonObject throws if the body is valid JSON but not an object, such as
                    // "[]". That lands in the catch below, along with parse errors.
                    JsonObject data = JsonParser.parseString(packet.json).getAsJsonObject();
                    NpcBasicDataBridge.apply(npc, data);
                    sender.displayClientMessage(LorvifenGameEditorText.literal("NPC basic settings saved."), false);
                    // The reply is read back from the NPC after apply, so it reflects what the NPC
                    // holds rather than the submitted JSON.
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender),
                            new NpcBasicDataPacket(packet.entityId, NpcBasicDataBridge.read(npc).toString()));
                } catch (RuntimeException exception) {
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] NPC basic save failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class RequestNpcCloneListPacket {
        private RequestNpcCloneListPacket() {
        }

        /**
         * Carries no fields; the packet type alone is the request.
         */
        private static void encode(RequestNpcCloneListPacket packet, FriendlyByteBuf buffer) {
        }

        private static RequestNpcCloneListPacket decode(FriendlyByteBuf buffer) {
            return new RequestNpcCloneListPacket();
        }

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
                    sender.displayClientMessage(LorvifenGameEditorText.literal("[system] NPC clone list failed: " + exception.getMessage()), false);
                    CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcCloneListPacket(List.of()));
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class NpcCloneListPacket {
        private final List<String> entries;

        private NpcCloneListPacket(List<String> entries) {
            // A null list becomes empty. List.copyOf gives an unmodifiable copy and rejects null
            // entries.
            this.entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /**
         * The count is written unchecked. Lists over 2048 entries encode but fail decode at the
         * other end. Each entry is cut to 512 bytes.
         */
        private static void encode(NpcCloneListPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entries.size());
            for (String entry : packet.entries) {
                writeShortString(buffer, entry, 512);
            }
        }

        private static NpcCloneListPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readInt();
            // Bounds the list before reading it: 0 to 2048 entries of at most 512 bytes each. That
            // is at most 2048 * 512 = 1,048,576 bytes of text plus 2048 four-byte length prefixes.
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
     * The only reply is a chat line, and only for an unknown action or a failure.
     */
    public static final class EditorActionPacket {
        private final String editorId;
        private final int entityId;
        private final String actionId;
        private final String payloadJson;

        private EditorActionPacket(String editorId, int entityId, String actionId, String payloadJson) {
            // Null ids and payload become "", so encode never sees null.
            this.editorId = editorId == null ? "" : editorId;
            this.entityId = entityId;
            this.actionId = actionId == null ? "" : actionId;
            this.payloadJson = payloadJson == null ? "" : payloadJson;
        }

        private static void encode(EditorActionPacket packet, FriendlyByteBuf buffer) {
            // editorId and actionId are truncated to 128 bytes on write, so a longer id arrives
            // shortened.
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

        private static void handle(EditorActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (!requireEditorPermission(sender, "editor action")) {
                    return;
                }
                // This call sits outside the try below, so only dispatch failures are reported to
                // chat.
                syncServerRoot(sender);
                try {
                    // A false result means no registered handler matched editorId and actionId.
                    if (!EditorActionRegistry.dispatch(sender, packet.entityId, packet.editorId,
                            packet.actionId, packet.payloadJson)) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal(
                                "[system] unknown editor action: "
                                        + packet.editorId + "/" + packet.actionId), false);
                    }
                } catch (Exception exception) {
                    sender.displayClientMessage(LorvifenGameEditorText.literal(
                            "[system] editor action failed: " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Asks for the binding states of one entity. The reply is an ApplyBindingStatePacket carrying
     * the same entityId.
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
     * Unlike EditorActionPacket, the sender always receives an EditorActionResultPacket. It echoes
     * requestId, entityId, editorId, actionId and targetId unchanged and adds a fresh
     * binding-state snapshot.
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

        private static void handle(
                AcknowledgedEditorActionPacket packet,
                Supplier<NetworkEvent.Context> contextSupplier
        ) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Starts as a failure with "permission denied", which is exactly what is sent when
                // the permission check fails.
                boolean success = false;
                String message = "permission denied";
                if (requireEditorPermission(sender, "editor action")) {
                    syncServerRoot(sender);
                    try {
                        success = EditorActionRegistry.dispatch(sender, packet.entityId,
                                packet.editorId, packet.actionId, packet.payloadJson);
                        // A successful dispatch carries an empty message.
                        message = success
                                ? ""
                                : "unknown editor action: "
                                        + packet.editorId + "/" + packet.actionId;
                    } catch (Exception exception) {
                        // Some exceptions have no message. The simple class name, such as
                        // "NullPointerException", is sent instead so the message is never blank.
                        message = exception.getMessage() == null
                                ? exception.getClass().getSimpleName()
                                : exception.getMessage();
                    }
                }
                // The reply also goes out after a denial, as long as there is a sender. The
                // snapshot is taken after dispatch, so it shows the state after the action.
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

        private static void encode(EditorActionResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.requestId);
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.editorId, 128);
            writeShortString(buffer, packet.actionId, 128);
            writeShortString(buffer, packet.targetId, 128);
            buffer.writeBoolean(packet.success);
            // The message is cut to 512 bytes here, so long exception text arrives shortened.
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
     * More than 256 states throws instead of truncating, so well-formed output never trips the
     * reader's limit. The field order and per-field byte limits here must match
     * readApplyBindingStates.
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

    private static List<ApplyBindingState> readApplyBindingStates(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_APPLY_BINDING_STATE_COUNT) {
            throw new IllegalArgumentException("Invalid apply binding state count: " + count);
        }
        // Presizing is bounded because count was just checked to lie in 0..256.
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
        // Returns an unmodifiable list.
        return List.copyOf(states);
    }

    public static final class RequestPhysicalCurrencyItemPacket {
        private final String currencyId;

        private RequestPhysicalCurrencyItemPacket(String currencyId) {
            // Surrounding whitespace is trimmed on both construction and decode, so " gold " and
            // "gold" name the same currency.
            this.currencyId = currencyId == null ? "" : currencyId.trim();
        }

        private static void encode(
                RequestPhysicalCurrencyItemPacket packet, FriendlyByteBuf buffer) {
            writeShortString(buffer, packet.currencyId, 128);
        }

        private static RequestPhysicalCurrencyItemPacket decode(FriendlyByteBuf buffer) {
            return new RequestPhysicalCurrencyItemPacket(readShortString(buffer, 128));
        }

        private static void handle(
                RequestPhysicalCurrencyItemPacket packet,
                Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // A missing or refused sender is ignored without any message.
                if (sender == null || !LorvifenGameEditorUtil.canEdit(sender)) {
                    return;
                }
                CurrencyDefinition definition = CurrencyStorage.get(packet.currencyId);
                // Always issues a single item.
                ItemStack stack = PhysicalCurrencyItemFactory.create(definition, 1);
                if (stack.isEmpty()) {
                    sender.displayClientMessage(LorvifenGameEditorText.translatable(
                            "lorvifen_rpg_maker.currency.physical_item.unavailable"), false);
                    return;
                }
                // The inventory is synced only after a successful add, so a full inventory leaves
                // nothing to sync.
                if (!sender.getInventory().add(stack)) {
                    sender.displayClientMessage(LorvifenGameEditorText.translatable(
                            "lorvifen_rpg_maker.currency.physical_item.inventory_full"), false);
                    return;
                }
                CurrencyInventoryScanner.syncPlayerInventory(sender);
                sender.displayClientMessage(LorvifenGameEditorText.translatable(
                        "lorvifen_rpg_maker.currency.physical_item.issued"), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Values over maxBytes are cut to exactly maxBytes bytes rather than rejected, so the output
     * always fits the matching readShortString limit. Example: a 600-byte message with a 512 limit
     * is sent as its first 512 bytes. Null is written as an empty string with length 0.
     */
    private static void writeShortString(FriendlyByteBuf buffer, String value, int maxBytes) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            byte[] trimmed = new byte[maxBytes];
            System.arraycopy(bytes, 0, trimmed, 0, maxBytes);
            bytes = trimmed;
        }
        // The length prefix is a 4-byte int, not a varint, and readShortString expects the same.
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * A length outside 0..maxBytes throws before any array is allocated, failing decode of the
     * whole packet.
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
     * Unlike writeShortString, this throws over the limit instead of truncating, so a JSON body is
     * never cut short. The limit is 2 * 1024 * 1024 = 2,097,152 bytes of UTF-8.
     */
    private static void writeJsonString(FriendlyByteBuf buffer, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 2 * 1024 * 1024) {
            throw new IllegalArgumentException("Server JSON packet is too large: " + bytes.length);
        }
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    private static String readJsonString(FriendlyByteBuf buffer) {
        int length = buffer.readInt();
        // Same 2,097,152-byte bound as the writer, checked before allocating.
        if (length < 0 || length > 2 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid server JSON size: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void reloadTooltipLayouts(String kind) {
        if ("gui".equals(kind) || "item_tooltip_template".equals(kind)) {
            TooltipTemplateDefinitionIndex.reload();
        }
    }
}
