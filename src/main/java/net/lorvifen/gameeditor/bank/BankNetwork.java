package net.lorvifen.gameeditor.bank;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The bank's channel. It carries the bank view to the client, which shows it in the runtime
 * dialogue screen; deposits and withdrawals from that screen go through the main channel's
 * BankActionPacket. The client is reached by reflection, so this class has no compile-time
 * reference to client code.
 */
public final class BankNetwork {
    private static final String PROTOCOL = "1";
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
        Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "bank"), () -> PROTOCOL,
        PROTOCOL::equals, PROTOCOL::equals);
    private static int packetId;
    private static boolean registered;
    private static Method openMethod;

    private BankNetwork() {}

    /**
     * Repeat calls do nothing. Packet ids follow the order of these calls, so new packets go at
     * the end.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, OpenBankPacket.class, OpenBankPacket::encode, OpenBankPacket::decode, OpenBankPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }

    static void sendOpen(ServerPlayer player, int entityId, DialogueDocument view) {
        if (player != null && view != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenBankPacket(entityId, view));
    }

    private static void openOnClient(int entityId, DialogueDocument view) {
        try {
            Method method = openMethod;
            if (method == null) {
                method = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient")
                    .getMethod("openRuntimeDialogueScreen", int.class, DialogueDocument.class);
                openMethod = method;
            }
            method.invoke(null, entityId, view);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LorvifenGameEditorMod.log("bank client dispatch failed: " + e);
        }
    }

    private record OpenBankPacket(int entityId, DialogueDocument view) {
        /** The view is written as a dialogue document, with its size limit. */
        static void encode(OpenBankPacket m, FriendlyByteBuf b) { b.writeInt(m.entityId); m.view.write(b); }
        static OpenBankPacket decode(FriendlyByteBuf b) { return new OpenBankPacket(b.readInt(), DialogueDocument.read(b)); }
        static void handle(OpenBankPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> openOnClient(m.entityId, m.view)); c.setPacketHandled(true); }
    }
}
