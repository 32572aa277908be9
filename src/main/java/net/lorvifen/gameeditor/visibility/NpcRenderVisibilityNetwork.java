/*
 * Carries per-NPC render visibility summaries from the server to individual clients over one
 * channel with a single message type. The server calls send with a list of entries. The list is
 * capped at MAX_ENTRIES and written field by field by encode. On the receiving side, decode
 * rebuilds the entries and handle queues them for applyClient. applyClient looks up a static
 * apply(List) method by reflection and invokes it. register installs the message as index 0 in the
 * client-bound direction, and later calls do nothing.
 */
package net.lorvifen.gameeditor.visibility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-client synchronization for NPC render visibility.
 *
 * <p>Each entry carries the entity ID and UUID together with a complete
 * mode/condition summary; the condition data itself stays in the server-side
 * persistent profile.</p>
 */
public final class NpcRenderVisibilityNetwork {

    /**
     * Both acceptance checks compare the peer's value with this string, so only a peer reporting
     * the same protocol value matches.
     */
    private static final String PROTOCOL = "1";
    /**
     * Upper bound on entries per batch: send truncates to it, encode truncates again, and decode
     * rejects any larger count.
     */
    private static final int MAX_ENTRIES = 4096;
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "npc_render_visibility"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);
    /**
     * Set inside the synchronized register so the message is registered on the channel only once.
     */
    private static boolean registered;
    /**
     * Filled by applyClient on its first successful lookup and reused for every later batch.
     */
    private static Method clientApplyMethod;

    private NpcRenderVisibilityNetwork() { }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(
                0,
                VisibilityBatchPacket.class,
                VisibilityBatchPacket::encode,
                VisibilityBatchPacket::decode,
                VisibilityBatchPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Returns true when there is nothing to send (null player, null or empty list) and when a
     * batch was handed to the channel. Returns false only when the player has no session on this
     * channel; the server treats false by forgetting its last-sent state so the data is resent
     * later. Only the first MAX_ENTRIES entries go out, so a list of 5000 sends entries 0 to 4095.
     */
    public static boolean send(ServerPlayer player, List<Entry> entries) {
        if (player == null || entries == null || entries.isEmpty()) return true;
        if (!CHANNEL.hasServerSession(player)) return false;

        int count = Math.min(entries.size(), MAX_ENTRIES);
        CHANNEL.send(
                LorvifenPlayerPackets.PLAYER.with(() -> player),
                new VisibilityBatchPacket(List.copyOf(entries.subList(0, count))));
        return true;
    }

    /**
     * The client class is resolved by name instead of being referenced directly. A missing class
     * or method, or an access failure, becomes IllegalStateException. An exception thrown inside
     * apply arrives wrapped in InvocationTargetException; it is unwrapped to its cause, or kept as
     * is when there is no cause, and rethrown as IllegalStateException.
     */
    private static void applyClient(List<Entry> entries) {
        try {
            Method method = clientApplyMethod;
            if (method == null) {
                Class<?> client = Class.forName("net.lorvifen.gameeditor.client.NpcRenderVisibilityClient");
                method = client.getMethod("apply", List.class);
                clientApplyMethod = method;
            }
            // apply is static, so the receiver argument is null.
            method.invoke(null, entries);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ex) {
            throw new IllegalStateException(
                    "DRM client render visibility cache is unavailable", ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            throw new IllegalStateException("DRM client render visibility update failed", cause);
        }
    }

    /**
     * One NPC's summary as a client receives it: entityId and entityUuid together identify the
     * NPC, and the remaining fields mirror the server's last computed state. A null UUID is
     * rejected here because encode writes it unconditionally.
     */
    public record Entry(int entityId, UUID entityUuid, boolean managed, int mode,
                        boolean inverted, boolean conditionVisible, long revision) {
        public Entry {
            if (entityUuid == null) {
                throw new IllegalArgumentException("NPC render visibility entry UUID is null");
            }
        }

        /**
         * Sent when a player stops tracking an NPC or the NPC vanishes: unmanaged, mode 0, not
         * inverted, condition visible, revision 0.
         */
        public static Entry removed(int entityId, UUID entityUuid) {
            return new Entry(entityId, entityUuid, false, 0, false, true, 0L);
        }
    }

    /**
     * The compact constructor turns a null list into an empty one and otherwise keeps an immutable
     * copy, so later changes to the caller's list do not reach the packet.
     */
    private record VisibilityBatchPacket(List<Entry> entries) {
        private VisibilityBatchPacket {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /**
         * Wire layout per entry: var-int id, UUID, managed flag, mode as one byte, inverted flag,
         * conditionVisible flag, var-long revision; decode must read in exactly this order. Mode
         * travels as a single byte and is read back unsigned, so only values 0 to 255 survive
         * unchanged; profile modes are clamped to 0 to 3.
         */
        private static void encode(VisibilityBatchPacket packet, FriendlyByteBuf buffer) {
            int count = Math.min(packet.entries.size(), MAX_ENTRIES);
            buffer.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                Entry entry = packet.entries.get(i);
                buffer.writeVarInt(entry.entityId);
                buffer.writeUUID(entry.entityUuid);
                buffer.writeBoolean(entry.managed);
                buffer.writeByte(entry.mode);
                buffer.writeBoolean(entry.inverted);
                buffer.writeBoolean(entry.conditionVisible);
                buffer.writeVarLong(entry.revision);
            }
        }

        /**
         * The count is checked before the list is allocated, so a negative or oversized value
         * fails with IllegalArgumentException instead of sizing an ArrayList from untrusted input.
         */
        private static VisibilityBatchPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException(
                        "Invalid NPC render visibility batch size: " + count);
            }
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new Entry(
                        buffer.readVarInt(),
                        buffer.readUUID(),
                        buffer.readBoolean(),
                        buffer.readUnsignedByte(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readVarLong()));
            }
            return new VisibilityBatchPacket(entries);
        }

        /**
         * The packet is marked handled at once, and applyClient runs later through enqueueWork
         * instead of inline in the handler.
         */
        private static void handle(VisibilityBatchPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            ctx.enqueueWork(() -> applyClient(packet.entries));
            ctx.setPacketHandled(true);
        }
    }
}
