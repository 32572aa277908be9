package net.lorvifen.gameeditor.fabricnet;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Small target container matching the project call shape. */
public final class LorvifenPlayerPackets {
    public static final PlayerDistributor PLAYER = new PlayerDistributor();

    private LorvifenPlayerPackets() {}

    public static final class PlayerDistributor {
        /** Validates and freezes the supplied player for the subsequent send operation. */
        public PlayerTarget with(Supplier<ServerPlayer> supplier) {
            Objects.requireNonNull(supplier, "supplier");
            // The supplier is called once, here, so a null player fails now rather than at send
            // time.
            return new PlayerTarget(Objects.requireNonNull(supplier.get(), "player"));
        }
    }

    /** Immutable target returned by the player distributor. */
    public record PlayerTarget(ServerPlayer player) {
        public PlayerTarget {
            Objects.requireNonNull(player, "player");
        }
    }
}
