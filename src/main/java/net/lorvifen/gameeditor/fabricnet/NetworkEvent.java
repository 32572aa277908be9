package net.lorvifen.gameeditor.fabricnet;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** Namespace for the small network-context API used by DRM packets. */
public final class NetworkEvent {
    private NetworkEvent() {}

    /** Carries sender identity and a work executor for one inbound payload. */
    public static final class Context {
        private final ServerPlayer sender;
        private final Consumer<Runnable> executor;
        private final LorvifenNetworkDirection direction;
        /**
         * Starts false. LorvifenNetChannel throws once the handler returns unless the handler has set
         * this to true.
         */
        private boolean packetHandled;

        /**
         * A null sender is taken as clientbound and a non-null one as serverbound.
         */
        public Context(ServerPlayer sender, Consumer<Runnable> executor) {
            this(sender, executor,
                    sender == null ? LorvifenNetworkDirection.PLAY_TO_CLIENT : LorvifenNetworkDirection.PLAY_TO_SERVER);
        }

        public Context(
                ServerPlayer sender,
                Consumer<Runnable> executor,
                LorvifenNetworkDirection direction
        ) {
            this.sender = sender;
            this.executor = Objects.requireNonNull(executor, "executor");
            this.direction = Objects.requireNonNull(direction, "direction");
        }

        /** Hands the task to the executor. */
        public void enqueueWork(Runnable task) {
            // The task is passed on unchanged; whether and when it runs is up to the supplied
            // executor.
            executor.accept(Objects.requireNonNull(task, "task"));
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public LorvifenNetworkDirection getDirection() {
            return direction;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean isPacketHandled() {
            return packetHandled;
        }
    }
}
