/*
 * Carries the NPC spawner editor's requests and replies between client and server. Client helpers
 * such as assign or clearing a spawner wrap their arguments in packets sent to the server. Each
 * server handler queues work that checks the target block with target(), changes the
 * NpcSpawnerBlockEntity, and answers with a StatePacket holding a full state snapshot, or with an
 * ErrorPacket when no valid target exists. The two client-bound packets are passed to a client
 * class found by reflection, and its methods are cached in a shared map. registerServer must run
 * before any packet is sent, because it assigns the packet ids.
 */
package net.lorvifen.gameeditor.spawner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class NpcSpawnerNetworking {
    /**
     * Channel version string; both version predicates accept only this exact value, so a peer with
     * any other protocol string is refused.
     */
    private static final String PROTOCOL = "3";
    /**
     * Cache of reflected client methods, keyed by name plus "#" plus parameter count, for example
     * "openNpcSpawner#5".
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "npc_spawner"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );
    /**
     * Discriminator counter, raised once per registerMessage call; the order of those calls sets
     * the wire ids, so both sides must register in the same order.
     */
    private static int packetId;
    /**
     * Set on the first registerServer call so later calls return without registering the messages
     * again.
     */
    private static boolean registered;
    /**
     * Client class loaded lazily by name on the first client dispatch, then reused.
     */
    private static Class<?> clientClass;

    private NpcSpawnerNetworking() {
    }

    /**
     * Registers all eight packets, client-bound ones included, with ids 0 to 7 in call order:
     * Assign 0, SetEnabled 1, UpdateSettings 2, Clear 3, State 4, Error 5, RemoveSource 6,
     * UpdateSourceWeight 7. Synchronization and the flag keep concurrent or repeated calls from
     * registering twice.
     */
    public static synchronized void registerServer() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, AssignPacket.class, AssignPacket::encode, AssignPacket::decode,
                AssignPacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SetEnabledPacket.class, SetEnabledPacket::encode, SetEnabledPacket::decode,
                SetEnabledPacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, UpdateSettingsPacket.class, UpdateSettingsPacket::encode, UpdateSettingsPacket::decode,
                UpdateSettingsPacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ClearPacket.class, ClearPacket::encode, ClearPacket::decode,
                ClearPacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, StatePacket.class, StatePacket::encode, StatePacket::decode,
                StatePacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ErrorPacket.class, ErrorPacket::encode, ErrorPacket::decode,
                ErrorPacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RemoveSourcePacket.class, RemoveSourcePacket::encode, RemoveSourcePacket::decode,
                RemoveSourcePacket::handle, java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, UpdateSourceWeightPacket.class, UpdateSourceWeightPacket::encode,
                UpdateSourceWeightPacket::decode, UpdateSourceWeightPacket::handle,
                java.util.Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Server-side entry that opens the editor: an invalid target gets an error packet, and a valid
     * one gets the current state with success true and no message key.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        sendState(player, target.spawner(), true, "", "");
    }

    /**
     * Client-side sender; it does no checks of its own, because every rule is applied by
     * assignServer after the packet arrives.
     */
    public static void assign(BlockPos pos, String sourceId) {
        CHANNEL.sendToServer(new AssignPacket(pos, sourceId));
    }

    public static void setEnabled(BlockPos pos, boolean enabled) {
        CHANNEL.sendToServer(new SetEnabledPacket(pos, enabled));
    }

    public static void updateSettings(BlockPos pos, NpcSpawnerSettings settings) {
        CHANNEL.sendToServer(new UpdateSettingsPacket(pos, settings));
    }

    public static void clear(BlockPos pos) {
        CHANNEL.sendToServer(new ClearPacket(pos));
    }

    public static void removeSource(BlockPos pos, String sourceId) {
        CHANNEL.sendToServer(new RemoveSourcePacket(pos, sourceId));
    }

    public static void updateSourceWeight(BlockPos pos, String sourceId, int weight) {
        CHANNEL.sendToServer(new UpdateSourceWeightPacket(pos, sourceId, weight));
    }

    /**
     * Runs on the server thread. It supports two kinds of source id: "soulstone/<slot>" captures a
     * snapshot of the player's soul stone in that slot, and any other id loads a stored library
     * template. Every outcome sends a state reply.
     */
    private static void assignServer(ServerPlayer player, BlockPos pos, String sourceId) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        try {
            if (sourceId != null && sourceId.startsWith("soulstone/")) {
                // Capacity is checked with an empty id, because the source id is known only once
                // the snapshot exists.
                if (!target.spawner().canAddSource("")) {
                    sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_limit", "");
                    return;
                }
                // For "soulstone/3" the slot is 3; a suffix that is not a number throws
                // NumberFormatException, which the catch below reports as source_missing.
                int slot = Integer.parseInt(sourceId.substring("soulstone/".length()));
                NpcSpawnerSourceRef captured = NpcSpawnerSoulStoneAdapter.snapshot(player, slot);
                NpcSpawnerTemplate snapshot = captured.resolve();
                if (!target.spawner().addSource(target.level(), captured, sourceLabel(snapshot))) {
                    // The spawner refused the snapshot, so the snapshot captured for it is
                    // discarded through deleteIfOwnedSnapshot before the limit error is reported.
                    captured.deleteIfOwnedSnapshot();
                    sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_limit", "");
                    return;
                }
                sendState(player, target.spawner(), true, "lorvifen.npc_spawner.result.source_added", sourceId);
                return;
            }
            // For library ids the capacity check is passed the real id, before the template is
            // loaded from storage.
            if (!target.spawner().canAddSource(sourceId)) {
                sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_limit", "");
                return;
            }
            NpcSpawnerTemplate template = NpcSpawnerTemplateStorage.load(sourceId);
            NpcSpawnerSourceRef source = new NpcSpawnerSourceRef(template.sourceId(), template.classificationId(),
                    NpcSpawnerSourceRef.Origin.LIBRARY);
            if (!target.spawner().addSource(target.level(), source, sourceLabel(template))) {
                sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_limit", "");
                return;
            }
            sendState(player, target.spawner(), true, "lorvifen.npc_spawner.result.source_added", sourceId);
        } catch (IOException | IllegalArgumentException exception) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_missing", "");
        }
    }

    /**
     * Changes only the enabled flag. It copies the current settings with withEnabled and saves
     * them through applySettings, which reports a rejection as invalid_appearance.
     */
    private static void setEnabledServer(ServerPlayer player, BlockPos pos, boolean enabled) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!target.spawner().applySettings(target.level(), target.spawner().settings().withEnabled(enabled))) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.invalid_appearance", "");
            return;
        }
        sendState(player, target.spawner(), true, enabled
                ? "lorvifen.npc_spawner.result.enabled" : "lorvifen.npc_spawner.result.disabled", "");
    }

    /**
     * Replaces the whole settings object with the one sent by the client; a rejection from
     * applySettings is reported as invalid_appearance.
     */
    private static void updateSettingsServer(ServerPlayer player, BlockPos pos, NpcSpawnerSettings settings) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!target.spawner().applySettings(target.level(), settings)) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.invalid_appearance", "");
            return;
        }
        sendState(player, target.spawner(), true, "lorvifen.npc_spawner.result.settings_saved", "");
    }

    private static void clearServer(ServerPlayer player, BlockPos pos) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        // A false result from clearSource is reported to the client as runtime_owned.
        if (!target.spawner().clearSource(target.level())) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.runtime_owned", "");
            return;
        }
        sendState(player, target.spawner(), true, "lorvifen.npc_spawner.result.cleared", "");
    }

    private static void removeSourceServer(ServerPlayer player, BlockPos pos, String sourceId) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!target.spawner().removeSource(target.level(), sourceId)) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_missing", "");
            return;
        }
        sendState(player, target.spawner(), true, "lorvifen.npc_spawner.result.source_removed", sourceId);
    }

    /**
     * The weight is checked before the source is looked up, so an out-of-range weight is reported
     * as invalid_weight even when the source id does not exist.
     */
    private static void updateSourceWeightServer(ServerPlayer player, BlockPos pos, String sourceId, int weight) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "lorvifen.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!NpcSpawnerSourceEntry.validWeight(weight)) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.invalid_weight", "");
            return;
        }
        if (!target.spawner().updateSourceWeight(sourceId, weight)) {
            sendState(player, target.spawner(), false, "lorvifen.npc_spawner.error.source_missing", "");
            return;
        }
        sendState(player, target.spawner(), true, "lorvifen.npc_spawner.result.weight_updated", sourceId);
    }

    /**
     * Returns null when an argument is null, when the player may not edit, when the player is more
     * than 8 blocks from the block's centre, or when the block entity is not a spawner. Every
     * server handler starts with this check.
     */
    private static Target target(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !LorvifenGameEditorUtil.canEdit(player)) {
            return null;
        }
        // Distance is squared and measured from the block centre. A player 8 blocks away along one
        // axis gives 64, which is not greater than 64, so that player still passes.
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 8.0D * 8.0D) {
            return null;
        }
        if (!(player.level() instanceof ServerLevel level) || !(level.getBlockEntity(pos) instanceof NpcSpawnerBlockEntity spawner)) {
            return null;
        }
        return new Target(level, spawner);
    }

    /**
     * Builds the full snapshot the client editor shows and sends it only to this player. A reply
     * is sent for failed actions too, so the client always gets fresh state. Null arguments send
     * nothing.
     */
    private static void sendState(ServerPlayer player, NpcSpawnerBlockEntity spawner, boolean success, String key,
                                  String detail) {
        if (player == null || spawner == null) {
            return;
        }
        CompoundTag data = new CompoundTag();
        ListTag entries = new ListTag();
        try {
            // Entries lists the library templates first and then this player's soul stone entries.
            NpcSpawnerTemplateStorage.list().forEach(summary -> entries.add(summary.toTag()));
            NpcSpawnerSoulStoneAdapter.list(player).forEach(summary -> entries.add(summary.toTag()));
        } catch (IOException exception) {
            // A listing failure overrides the caller's result and key but keeps its detail.
            // Entries may already hold the summaries added before the exception.
            success = false;
            key = "lorvifen.npc_spawner.error.library";
        }
        data.put("Entries", entries);
        data.put("Sources", sourceStateTags(spawner.sources()));
        // Source is written only when the spawner has a current source, so the client must allow
        // for it to be absent.
        if (spawner.source() != null) {
            data.put("Source", spawner.source().toTag());
        }
        data.put("Settings", spawner.settings().toTag());
        data.putInt("ActiveCount", spawner.activeCount());
        data.putBoolean("TargetPresent", spawner.targetPresent());
        data.putString("LastReason", spawner.lastReason());
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                new StatePacket(spawner.getBlockPos(), success, key, detail, data));
    }

    /**
     * Sends only a key and detail, with no spawner state. A null position is replaced by
     * BlockPos.ZERO because the encoder always writes a position.
     */
    private static void sendError(ServerPlayer player, BlockPos pos, String key, String detail) {
        if (player != null) {
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                    new ErrorPacket(pos == null ? BlockPos.ZERO : pos, key, detail));
        }
    }

    /**
     * Finds a public static method on the client class and caches it by name and parameter count.
     * Two threads may both resolve the same method and store it; both store the same result, so
     * the race does no harm.
     */
    private static Method clientMethod(String name, Class<?>... parameters) throws ReflectiveOperationException {
        String key = name + "#" + parameters.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) {
            return cached;
        }
        Class<?> owner = clientClass;
        if (owner == null) {
            owner = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
            clientClass = owner;
        }
        Method method = owner.getMethod(name, parameters);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Calls the method with a null receiver, so the target must be static. Reflective and runtime
     * failures are logged and not rethrown, so a failed dispatch ends inside the queued task.
     */
    private static void invokeClient(String name, Class<?>[] parameters, Object... arguments) {
        try {
            clientMethod(name, parameters).invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LorvifenGameEditorMod.log("npc spawner client dispatch failed: " + name + ": " + exception);
        }
    }

    /**
     * Pairs the server level with the spawner found at the requested position, so handlers can
     * pass both on.
     */
    private record Target(ServerLevel level, NpcSpawnerBlockEntity spawner) {
    }

    /**
     * Request to add a source; the compact constructor trims the id and cuts it to the same
     * 160-character limit that encode and decode use.
     */
    private record AssignPacket(BlockPos pos, String sourceId) {
        AssignPacket {
            sourceId = NpcSpawnerNetworking.safe(sourceId, 160);
        }

        static void encode(AssignPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.sourceId, 160);
        }

        static AssignPacket decode(FriendlyByteBuf buffer) {
            return new AssignPacket(buffer.readBlockPos(), buffer.readUtf(160));
        }

        /**
         * Queues assignServer on the main thread with the sending player from the context, then
         * marks the packet handled.
         */
        static void handle(AssignPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> assignServer(lorvifenContext.getSender(), packet.pos, packet.sourceId));
            lorvifenContext.setPacketHandled(true);
        }
    }

    private record SetEnabledPacket(BlockPos pos, boolean enabled) {
        static void encode(SetEnabledPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeBoolean(packet.enabled);
        }

        static SetEnabledPacket decode(FriendlyByteBuf buffer) {
            return new SetEnabledPacket(buffer.readBlockPos(), buffer.readBoolean());
        }

        static void handle(SetEnabledPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> setEnabledServer(lorvifenContext.getSender(), packet.pos, packet.enabled));
            lorvifenContext.setPacketHandled(true);
        }
    }

    /**
     * A null settings value becomes NpcSpawnerSettings.DEFAULT, so encode can always call toTag.
     */
    private record UpdateSettingsPacket(BlockPos pos, NpcSpawnerSettings settings) {
        UpdateSettingsPacket {
            settings = settings == null ? NpcSpawnerSettings.DEFAULT : settings;
        }

        static void encode(UpdateSettingsPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeNbt(packet.settings.toTag());
        }

        static UpdateSettingsPacket decode(FriendlyByteBuf buffer) {
            return new UpdateSettingsPacket(buffer.readBlockPos(),
                    NpcSpawnerSettings.fromTag(buffer.readNbt()));
        }

        static void handle(UpdateSettingsPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> updateSettingsServer(lorvifenContext.getSender(), packet.pos, packet.settings));
            lorvifenContext.setPacketHandled(true);
        }
    }

    private record ClearPacket(BlockPos pos) {
        static void encode(ClearPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
        }

        static ClearPacket decode(FriendlyByteBuf buffer) {
            return new ClearPacket(buffer.readBlockPos());
        }

        static void handle(ClearPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> clearServer(lorvifenContext.getSender(), packet.pos));
            lorvifenContext.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client snapshot. Key and detail are trimmed and capped at 160 and 256 characters
     * to match their read and write limits. The data tag is deep-copied, or replaced by an empty
     * tag when null, so later edits to the caller's tag do not change the packet.
     */
    private record StatePacket(BlockPos pos, boolean success, String messageKey, String detail, CompoundTag data) {
        StatePacket {
            messageKey = NpcSpawnerNetworking.safe(messageKey, 160);
            detail = NpcSpawnerNetworking.safe(detail, 256);
            data = data == null ? new CompoundTag() : data.copy();
        }

        static void encode(StatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeBoolean(packet.success);
            buffer.writeUtf(packet.messageKey, 160);
            buffer.writeUtf(packet.detail, 256);
            buffer.writeNbt(packet.data);
        }

        static StatePacket decode(FriendlyByteBuf buffer) {
            return new StatePacket(buffer.readBlockPos(), buffer.readBoolean(),
                    buffer.readUtf(160), buffer.readUtf(256), buffer.readNbt());
        }

        /**
         * Calls the client's openNpcSpawner with exactly these five parameter types; the primitive
         * boolean.class must match the client method's declared signature.
         */
        static void handle(StatePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> invokeClient("openNpcSpawner",
                    new Class<?>[]{BlockPos.class, boolean.class, String.class, String.class, CompoundTag.class},
                    packet.pos, packet.success, packet.messageKey, packet.detail, packet.data));
            lorvifenContext.setPacketHandled(true);
        }
    }

    /**
     * Client-bound error without state; its key and detail are capped like those of StatePacket.
     */
    private record ErrorPacket(BlockPos pos, String messageKey, String detail) {
        ErrorPacket {
            messageKey = NpcSpawnerNetworking.safe(messageKey, 160);
            detail = NpcSpawnerNetworking.safe(detail, 256);
        }

        static void encode(ErrorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.messageKey, 160);
            buffer.writeUtf(packet.detail, 256);
        }

        static ErrorPacket decode(FriendlyByteBuf buffer) {
            return new ErrorPacket(buffer.readBlockPos(), buffer.readUtf(160), buffer.readUtf(256));
        }

        static void handle(ErrorPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            // Calls the client's reportNpcSpawnerError(BlockPos, String, String) by reflection.
            lorvifenContext.enqueueWork(() -> invokeClient("reportNpcSpawnerError",
                    new Class<?>[]{BlockPos.class, String.class, String.class},
                    packet.pos, packet.messageKey, packet.detail));
            lorvifenContext.setPacketHandled(true);
        }
    }

    private record RemoveSourcePacket(BlockPos pos, String sourceId) {
        RemoveSourcePacket {
            sourceId = NpcSpawnerNetworking.safe(sourceId, 160);
        }

        static void encode(RemoveSourcePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.sourceId, 160);
        }

        static RemoveSourcePacket decode(FriendlyByteBuf buffer) {
            return new RemoveSourcePacket(buffer.readBlockPos(), buffer.readUtf(160));
        }

        static void handle(RemoveSourcePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> removeSourceServer(lorvifenContext.getSender(), packet.pos, packet.sourceId));
            lorvifenContext.setPacketHandled(true);
        }
    }

    /**
     * The weight travels as a VarInt with no range check here; updateSourceWeightServer checks it
     * with validWeight.
     */
    private record UpdateSourceWeightPacket(BlockPos pos, String sourceId, int weight) {
        UpdateSourceWeightPacket {
            sourceId = NpcSpawnerNetworking.safe(sourceId, 160);
        }

        static void encode(UpdateSourceWeightPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.sourceId, 160);
            buffer.writeVarInt(packet.weight);
        }

        static UpdateSourceWeightPacket decode(FriendlyByteBuf buffer) {
            return new UpdateSourceWeightPacket(buffer.readBlockPos(), buffer.readUtf(160), buffer.readVarInt());
        }

        static void handle(UpdateSourceWeightPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context lorvifenContext = context.get();
            lorvifenContext.enqueueWork(() -> updateSourceWeightServer(lorvifenContext.getSender(), packet.pos,
                    packet.sourceId, packet.weight));
            lorvifenContext.setPacketHandled(true);
        }
    }

    /**
     * Prefers the display name and falls back to the plain name when the display name is blank; a
     * null template gives an empty label.
     */
    private static String sourceLabel(NpcSpawnerTemplate template) {
        if (template == null) {
            return "";
        }
        return template.displayName().isBlank() ? template.name() : template.displayName();
    }

    /**
     * Copies each source entry into a tag. Entries with a blank display name are given a label by
     * resolving their source when the state is sent. Resolution is tried again on every send, and
     * a failure keeps the stored entry.
     */
    private static ListTag sourceStateTags(List<NpcSpawnerSourceEntry> sources) {
        ListTag result = new ListTag();
        for (NpcSpawnerSourceEntry entry : sources) {
            NpcSpawnerSourceEntry stateEntry = entry;
            if (entry.displayName().isBlank()) {
                try {
                    stateEntry = new NpcSpawnerSourceEntry(entry.source(), entry.weight(),
                            sourceLabel(entry.source().resolve()));
                } catch (IOException | RuntimeException ignored) {
                    // Falls back to the stored entry without a label.
                }
            }
            result.add(stateEntry.toTag());
        }
        return result;
    }

    /**
     * Turns null into an empty string, strips surrounding whitespace, and cuts the result to max
     * characters; "  abcdef  " with max 3 gives "abc".
     */
    private static String safe(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
