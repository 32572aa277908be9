/*
 * Collects packet channels in a lock-guarded map keyed by base id, in creation order, and hands
 * them to the NeoForge payload registration event. The factory method validates its inputs, builds
 * a channel and rejects duplicate ids. register installs one listener on the mod bus. When that
 * event fires, the registry freezes: no more channels may be created, and each channel's packet
 * registrations are sealed before its payloads are registered. Channels must therefore be created
 * before the event or any direct freeze call.
 */
package net.lorvifen.gameeditor.fabricnet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Keeps DRM packet channels and registers their payloads through the NeoForge payload event. */
public final class LorvifenNetworkRegistry {
    /**
     * Guards CHANNELS and both flags; every read and write of them happens inside a synchronized
     * block on it.
     */
    private static final Object LOCK = new Object();
    /**
     * LinkedHashMap keeps insertion order, so snapshots and payload registration follow channel
     * creation order.
     */
    private static final Map<Identifier, LorvifenNetChannel> CHANNELS = new LinkedHashMap<>();
    private static boolean payloadListenerRegistered;
    private static boolean clientRegistrationFrozen;

    private LorvifenNetworkRegistry() {}

    /**
     * Creates a simple channel and defers concrete payload registration until the payload registration
     * event. Channels cannot be created once registrations have been frozen.
     */
    public static LorvifenNetChannel newLorvifenNetChannel(Identifier id, Supplier<String> localVersion,
            Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(localVersion, "localVersion");
        Objects.requireNonNull(clientAccepted, "clientAccepted");
        Objects.requireNonNull(serverAccepted, "serverAccepted");
        // The supplier is called once here. A result of " 1 " is stored as "1", a null result
        // throws, and a result that is blank after trimming is rejected below.
        String protocol = Objects.requireNonNull(localVersion.get(), "local protocol").trim();
        if (protocol.isEmpty()) {
            throw new IllegalArgumentException("Network protocol cannot be blank for " + id);
        }
        LorvifenNetChannel channel = new LorvifenNetChannel(id, protocol, clientAccepted, serverAccepted);
        registerChannel(channel);
        return channel;
    }

    private static void registerChannel(LorvifenNetChannel channel) {
        synchronized (LOCK) {
            if (clientRegistrationFrozen) {
                throw new IllegalStateException(
                        "Cannot create network channel after client receivers were initialized: "
                                + channel.baseId()
                );
            }
            // putIfAbsent keeps the first channel for an id; a later channel with the same id
            // throws and is not stored.
            LorvifenNetChannel previous = CHANNELS.putIfAbsent(channel.baseId(), channel);
            if (previous != null) {
                throw new IllegalStateException("Duplicate DRM network channel: " + channel.baseId());
            }
        }
    }

    /** Adds the payload-registration listener to the mod bus once. */
    public static void register(IEventBus modBus) {
        Objects.requireNonNull(modBus, "modBus");
        synchronized (LOCK) {
            if (payloadListenerRegistered) {
                return;
            }
            // Set before adding the listener, so a repeated call with any bus returns early and
            // the handler is installed at most once.
            payloadListenerRegistered = true;
            modBus.addListener(LorvifenNetworkRegistry::registerPayloads);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Freezing first means no channel can be added while payloads are registered.
        for (LorvifenNetChannel channel : freezeForClientRegistration()) {
            channel.registerPayloads(event);
        }
    }

    /** Returns channels in registration order. */
    public static List<LorvifenNetChannel> channelsSnapshot() {
        synchronized (LOCK) {
            return List.copyOf(CHANNELS.values());
        }
    }

    /** Stops further channel creation and seals the packet registrations of every channel. */
    public static List<LorvifenNetChannel> freezeForClientRegistration() {
        synchronized (LOCK) {
            clientRegistrationFrozen = true;
            // Sealing iterates this copy, and callers get an unmodifiable list; a repeated freeze
            // calls seal on each channel again.
            List<LorvifenNetChannel> channels = new ArrayList<>(CHANNELS.values());
            for (LorvifenNetChannel channel : channels) {
                channel.sealPacketRegistrations();
            }
            return List.copyOf(channels);
        }
    }
}
