package net.lorvifen.gameeditor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import net.lorvifen.gameeditor.currency.BankBalanceStorage;
import net.lorvifen.gameeditor.currency.BankerStorage;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopRuntimeResult;
import net.lorvifen.gameeditor.shop.ShopRuntimeStore;
import net.lorvifen.gameeditor.shop.ShopRuntimeViewTracker;
import net.lorvifen.gameeditor.shop.ShopTradeService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Holds the shop, inventory, currency and bank packets. Each packet's encode and decode must read
 * and write the same fields in the same order, because the buffer carries no field tags.
 */
public final class LorvifenGameEditorNetwork {

    /**
     * The included flags let a snapshot leave out balances or definitions. An empty collection
     * means nothing to show, while an excluded part means it was not sent.
     */
    private record CurrencySnapshot(
            Map<String, Long> balances,
            boolean balancesIncluded,
            List<String> definitions,
            boolean definitionsIncluded,
            boolean flashChanges
    ) {
    }

    public static final class OpenShopRuntimePacket {
        private final int entityId;
        private final ShopDocument document;
        private final String shopTarget;
        private final Map<String, Long> currencyBalances;
        private final List<String> currencyDefinitions;
        private final boolean flashCurrencyChanges;
        private final String runtimeGuiJson;
        private final long serverGameTime;

        private OpenShopRuntimePacket(int entityId, ShopDocument document, String shopTarget) {
            // A shop opened without currency data carries an empty balance map, no definitions and
            // no flash.
            this(entityId, document, shopTarget, Map.of(), List.of(), false);
        }

        private OpenShopRuntimePacket(
                int entityId,
                ShopDocument document,
                String shopTarget,
                Map<String, Long> currencyBalances,
                List<String> currencyDefinitions,
                boolean flashCurrencyChanges
        ) {
            this(entityId, document, shopTarget, currencyBalances, currencyDefinitions, flashCurrencyChanges, "", 0L);
        }

        private OpenShopRuntimePacket(
                int entityId,
                ShopDocument document,
                String shopTarget,
                Map<String, Long> currencyBalances,
                List<String> currencyDefinitions,
                boolean flashCurrencyChanges,
                String runtimeGuiJson,
                long serverGameTime
        ) {
            this.entityId = entityId;
            // A null document falls back to ShopDocument.defaults(). A null or blank target
            // becomes "bound", and any other target is trimmed. Later code never has to null-check
            // these fields.
            this.document = document == null ? ShopDocument.defaults() : document;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
            // Balances are copied into a LinkedHashMap so later changes to the caller's map do not
            // reach the packet, and insertion order is kept for encoding.
            this.currencyBalances = currencyBalances == null ? Map.of() : new LinkedHashMap<>(currencyBalances);
            this.currencyDefinitions = currencyDefinitions == null ? List.of() : List.copyOf(currencyDefinitions);
            this.flashCurrencyChanges = flashCurrencyChanges;
            this.runtimeGuiJson = runtimeGuiJson == null ? "" : runtimeGuiJson;
            this.serverGameTime = Math.max(0L, serverGameTime);
        }

        /**
         * The field order here is the wire format, and decode reads it back in the same order. The
         * server game time goes before the currency snapshot, and the GUI JSON comes last.
         */
        private static void encode(OpenShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            packet.document.write(buf);
            writeShortString(buf, packet.shopTarget, 256);
            buf.writeLong(packet.serverGameTime);
            writeCurrencySnapshot(
                    buf,
                    packet.currencyBalances,
                    packet.currencyDefinitions,
                    packet.flashCurrencyChanges
            );
            writeJsonString(buf, packet.runtimeGuiJson);
        }

        /**
         * Decoding goes back through the full constructor, so received values get the same
         * defaults and copies as locally built ones.
         */
        private static OpenShopRuntimePacket decode(FriendlyByteBuf buf) {
            int entityId = buf.readInt();
            ShopDocument document = ShopDocument.read(buf);
            String shopTarget = readShortString(buf, 256);
            // A negative game time from the buffer is clamped to 0, and the constructor clamps it
            // again.
            long serverGameTime = Math.max(0L, buf.readLong());
            CurrencySnapshot currencySnapshot = readCurrencySnapshot(buf);
            String runtimeGuiJson = readJsonString(buf);
            return new OpenShopRuntimePacket(
                    entityId,
                    document,
                    shopTarget,
                    currencySnapshot.balances(),
                    currencySnapshot.definitions(),
                    currencySnapshot.flashChanges(),
                    runtimeGuiJson,
                    serverGameTime
            );
        }

        private static void handle(OpenShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Both steps run inside one queued task, so the currency HUD is updated before the
            // shop runtime is opened. The packet is marked handled right away, not after the task
            // runs.
            context.enqueueWork(() -> {
                updateClientCurrencyHud(packet.currencyBalances, packet.currencyDefinitions, packet.flashCurrencyChanges);
                openClientShopRuntime(
                        packet.entityId,
                        packet.document,
                        packet.shopTarget,
                        packet.runtimeGuiJson,
                        packet.serverGameTime
                );
            });
            context.setPacketHandled(true);
        }
    }

    public static final class UpdateShopRuntimePacket {
        private final int entityId;
        private final ShopDocument document;
        private final String shopTarget;
        private final long serverGameTime;

        private UpdateShopRuntimePacket(int entityId, ShopDocument document, String shopTarget, long serverGameTime) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
            this.serverGameTime = Math.max(0L, serverGameTime);
        }

        private static void encode(UpdateShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            packet.document.write(buf);
            writeShortString(buf, packet.shopTarget, 256);
            buf.writeLong(packet.serverGameTime);
        }

        private static UpdateShopRuntimePacket decode(FriendlyByteBuf buf) {
            int entityId = buf.readInt();
            ShopDocument document = ShopDocument.read(buf);
            String shopTarget = readShortString(buf, 256);
            long serverGameTime = Math.max(0L, buf.readLong());
            return new UpdateShopRuntimePacket(entityId, document, shopTarget, serverGameTime);
        }

        private static void handle(UpdateShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateClientShopRuntime(
                    packet.entityId,
                    packet.document,
                    packet.shopTarget,
                    packet.serverGameTime
            ));
            context.setPacketHandled(true);
        }
    }

    public static final class RefreshShopRuntimePacket {
        private final int entityId;
        private final String shopTarget;

        private RefreshShopRuntimePacket(int entityId, String shopTarget) {
            this.entityId = entityId;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(RefreshShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static RefreshShopRuntimePacket decode(FriendlyByteBuf buf) {
            return new RefreshShopRuntimePacket(buf.readInt(), readShortString(buf, 256));
        }

        /**
         * The sender's view is checked before any refresh work. A failed check drops the packet
         * silently, with no message.
         */
        private static void handle(RefreshShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeRefresh(player, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.refresh(player, packet.entityId, packet.shopTarget);
                handleShopRuntimeResult(player, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    public static final class BuyShopItemPacket {
        private final int entityId;
        private final int itemIndex;
        private final int quantity;
        private final String shopTarget;

        private BuyShopItemPacket(int entityId, int itemIndex, int quantity, String shopTarget) {
            this.entityId = entityId;
            this.itemIndex = itemIndex;
            this.quantity = quantity;
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(BuyShopItemPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            buf.writeInt(packet.itemIndex);
            buf.writeInt(packet.quantity);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static BuyShopItemPacket decode(FriendlyByteBuf buf) {
            return new BuyShopItemPacket(buf.readInt(), buf.readInt(), buf.readInt(), readShortString(buf, 256));
        }

        /**
         * Only the trade authorization gates the purchase. Index and quantity go to
         * ShopTradeService exactly as received.
         */
        private static void handle(BuyShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeTrade(player, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.buy(player, packet.entityId, packet.itemIndex, packet.quantity, packet.shopTarget);
                handleShopRuntimeResult(player, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * A null player or result is ignored. Shop updates are fanned out through the view tracker,
     * which calls sendShopRuntimeUpdate for each recipient, and a blank message is not shown.
     */
    private static void handleShopRuntimeResult(ServerPlayer player, int entityId, ShopRuntimeResult result) {
        if (player == null || result == null) {
            return;
        }
        if (result.shouldUpdateShop()) {
            ShopRuntimeViewTracker.broadcastShopUpdate(
                    player,
                    entityId,
                    result.runtimeUpdateShop(),
                    result.runtimeUpdateTarget(),
                    LorvifenGameEditorNetwork::sendShopRuntimeUpdate
            );
        }
        if (result.message() != null && !result.message().isBlank()) {
            player.displayClientMessage(LorvifenGameEditorText.literal(result.message()), false);
        }
    }

    public static final class SellShopItemPacket {
        private final int entityId;
        private final int sellItemIndex;
        private final int slotIndex;
        private final int quantity;
        private final String shopTarget;

        private SellShopItemPacket(int entityId, int sellItemIndex, int slotIndex, int quantity, String shopTarget) {
            this.entityId = entityId;
            this.sellItemIndex = sellItemIndex;
            this.slotIndex = slotIndex;
            // Quantity is clamped to 1..999999 in the constructor, so it holds both when sending
            // and after decoding. For example, 0 becomes 1 and 5000000 becomes 999999.
            this.quantity = Math.max(1, Math.min(999999, quantity));
            this.shopTarget = shopTarget == null || shopTarget.isBlank() ? "bound" : shopTarget.trim();
        }

        private static void encode(SellShopItemPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            buf.writeInt(packet.sellItemIndex);
            buf.writeInt(packet.slotIndex);
            buf.writeInt(packet.quantity);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static SellShopItemPacket decode(FriendlyByteBuf buf) {
            return new SellShopItemPacket(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), readShortString(buf, 256));
        }

        private static void handle(SellShopItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (!ShopRuntimeViewTracker.authorizeTrade(player, packet.entityId, packet.shopTarget)) {
                    return;
                }
                ShopRuntimeResult result = ShopTradeService.sell(
                        player,
                        packet.entityId,
                        packet.sellItemIndex,
                        packet.slotIndex,
                        packet.quantity,
                        packet.shopTarget
                );
                handleShopRuntimeResult(player, packet.entityId, result);
            });
            context.setPacketHandled(true);
        }
    }

    public static final class CloseShopRuntimePacket {
        private final int entityId;
        private final String shopTarget;

        private CloseShopRuntimePacket(int entityId, String shopTarget) {
            this.entityId = entityId;
            // Unlike the other packets, the target here is normalized by
            // ShopRuntimeStore.normalizeTarget, so the unregister key uses that store's form.
            this.shopTarget = ShopRuntimeStore.normalizeTarget(shopTarget);
        }

        private static void encode(CloseShopRuntimePacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            writeShortString(buf, packet.shopTarget, 256);
        }

        private static CloseShopRuntimePacket decode(FriendlyByteBuf buf) {
            return new CloseShopRuntimePacket(buf.readInt(), readShortString(buf, 256));
        }

        private static void handle(CloseShopRuntimePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Closing needs no authorization, because it only removes the sender's own view
                // registration.
                ShopRuntimeViewTracker.unregister(player, packet.entityId, packet.shopTarget);
            });
            context.setPacketHandled(true);
        }
    }

    public static final class MoveInventorySlotPacket {
        private final int fromSlot;
        private final int toSlot;

        private MoveInventorySlotPacket(int fromSlot, int toSlot) {
            this.fromSlot = fromSlot;
            this.toSlot = toSlot;
        }

        private static void encode(MoveInventorySlotPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.fromSlot);
            buf.writeInt(packet.toSlot);
        }

        private static MoveInventorySlotPacket decode(FriendlyByteBuf buf) {
            return new MoveInventorySlotPacket(buf.readInt(), buf.readInt());
        }

        private static void handle(MoveInventorySlotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                Inventory inventory = player.getInventory();
                // Only slots 0..35 are accepted, and each is also checked against the list size.
                // Identical slots are rejected, because a move from a slot onto itself would
                // otherwise clear that slot.
                if (
                        packet.fromSlot < 0 || packet.fromSlot >= 36
                                || packet.toSlot < 0 || packet.toSlot >= 36
                                || packet.fromSlot >= inventory.items.size()
                                || packet.toSlot >= inventory.items.size()
                                || packet.fromSlot == packet.toSlot
                ) {
                    return;
                }

                ItemStack from = inventory.items.get(packet.fromSlot);
                ItemStack to = inventory.items.get(packet.toSlot);
                // An empty source slot has nothing to move, and the inventory is not synced.
                if (from == null || from.isEmpty()) {
                    return;
                }

                // Move into an empty slot, merge matching stacks, otherwise swap.
                if (to == null || to.isEmpty()) {
                    inventory.items.set(packet.toSlot, from);
                    inventory.items.set(packet.fromSlot, ItemStack.EMPTY);
                } else if (ItemStack.isSameItemSameComponents(from, to)) {
                    // Moves only what fits under the target's max stack size. For example, a
                    // target holding 60 of 64 and a source of 10 moves 4 and leaves 6 in the
                    // source. A full target gives 0, and nothing changes.
                    int moveCount = Math.min(from.getCount(), Math.max(0, to.getMaxStackSize() - to.getCount()));
                    if (moveCount > 0) {
                        to.grow(moveCount);
                        from.shrink(moveCount);
                    }
                } else {
                    // Different items swap places, and both stacks keep their counts.
                    inventory.items.set(packet.toSlot, from);
                    inventory.items.set(packet.fromSlot, to);
                }
                // The inventory is marked changed before the sync so the client receives the new
                // slot contents.
                inventory.setChanged();
                syncPlayerInventory(player);
            });
            context.setPacketHandled(true);
        }
    }

    public static final class CurrencySnapshotPacket {
        private final Map<String, Long> balances;
        private final boolean balancesIncluded;
        private final List<String> definitions;
        private final boolean definitionsIncluded;
        private final boolean flashChanges;

        private CurrencySnapshotPacket(Map<String, Long> balances, List<String> definitions) {
            // The two-argument form flashes changes by default and marks both parts as included.
            this(balances, definitions, true);
        }

        private CurrencySnapshotPacket(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
            this(new CurrencySnapshot(balances, true, definitions, true, flashChanges));
        }

        private CurrencySnapshotPacket(CurrencySnapshot snapshot) {
            // A null snapshot becomes an empty packet with every flag false, so the handler passes
            // null for both parts.
            this.balances = snapshot == null || snapshot.balances() == null
                    ? Map.of()
                    : new LinkedHashMap<>(snapshot.balances());
            this.balancesIncluded = snapshot != null && snapshot.balancesIncluded();
            this.definitions = snapshot == null || snapshot.definitions() == null
                    ? List.of()
                    : List.copyOf(snapshot.definitions());
            this.definitionsIncluded = snapshot != null && snapshot.definitionsIncluded();
            this.flashChanges = snapshot != null && snapshot.flashChanges();
        }

        private static void encode(CurrencySnapshotPacket packet, FriendlyByteBuf buf) {
            writeCurrencySnapshot(
                    buf,
                    new CurrencySnapshot(
                            packet.balances,
                            packet.balancesIncluded,
                            packet.definitions,
                            packet.definitionsIncluded,
                            packet.flashChanges
                    )
            );
        }

        private static CurrencySnapshotPacket decode(FriendlyByteBuf buf) {
            return new CurrencySnapshotPacket(readCurrencySnapshot(buf));
        }

        private static void handle(CurrencySnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // An excluded part is passed as null, so the receiver can tell it apart from an empty
            // collection.
            context.enqueueWork(() -> updateClientCurrencyHud(
                    packet.balancesIncluded ? packet.balances : null,
                    packet.definitionsIncluded ? packet.definitions : null,
                    packet.flashChanges
            ));
            context.setPacketHandled(true);
        }
    }

    public static final class BankActionPacket {
        private final int entityId;
        private final String action;
        private final String currencyId;
        private final long amount;

        private BankActionPacket(int entityId, String action, String currencyId, long amount) {
            this.entityId = entityId;
            // The action is lowercased with Locale.ROOT so that "Deposit" matches the literals
            // below whatever the default locale is.
            this.action = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
            this.currencyId = currencyId == null ? "" : currencyId.trim();
            // The constructor only rejects negatives. The 1..999999 range is applied in the
            // handler.
            this.amount = Math.max(0L, amount);
        }

        private static void encode(BankActionPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            // The 32 and 128 limits must match those in decode, or the reads lose alignment with
            // the writes.
            writeShortString(buf, packet.action, 32);
            writeShortString(buf, packet.currencyId, 128);
            buf.writeLong(packet.amount);
        }

        private static BankActionPacket decode(FriendlyByteBuf buf) {
            return new BankActionPacket(
                    buf.readInt(),
                    readShortString(buf, 32),
                    readShortString(buf, 128),
                    buf.readLong()
            );
        }

        private static void handle(BankActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                LivingEntity npc = findNpc(player, packet.entityId);
                // Both the player and the NPC must exist and be alive before any bank work is
                // done.
                if (player == null || npc == null || !player.isAlive() || !npc.isAlive()) {
                    return;
                }
                // Compares squared distances to avoid a square root. 12 blocks squared gives 144.
                if (player.distanceToSqr(npc) > 12.0D * 12.0D) {
                    return;
                }
                if (!BankerStorage.isBanker(npc)) {
                    player.displayClientMessage(LorvifenGameEditorText.literal("[system] target is not a banker."), false);
                    return;
                }

                // A blank currency id falls back to the first defined currency. If no currency is
                // defined, the id stays blank and the action stops here.
                String currencyId = packet.currencyId.isBlank() ? firstCurrencyId() : packet.currencyId;
                if (currencyId.isBlank()) {
                    player.displayClientMessage(LorvifenGameEditorText.literal("[system] no currency loaded."), false);
                    return;
                }

                // Zero becomes 1 and anything above 999999 is capped. For example, a request for
                // 2000000 moves 999999.
                long amount = Math.max(1L, Math.min(999_999L, packet.amount));
                try {
                    if ("deposit".equals(packet.action)) {
                        BankBalanceStorage.deposit(player, npc, currencyId, amount);
                    } else if ("withdraw".equals(packet.action)) {
                        BankBalanceStorage.withdraw(player, npc, currencyId, amount);
                    } else {
                        player.displayClientMessage(LorvifenGameEditorText.literal("[system] unknown bank action."), false);
                        return;
                    }
                    // Balances are read after the deposit or withdraw, so the message shows the
                    // amounts after the change. The balance sync is sent before the message.
                    long wallet = CurrencyBalanceStorage.getBalance(player, currencyId);
                    long bank = BankBalanceStorage.getBalance(player, npc, currencyId);
                    sendCurrencyBalanceSync(player);
                    player.displayClientMessage(LorvifenGameEditorText.literal("[system] bank " + packet.action + " complete. wallet=" + wallet + " bank=" + bank), false);
                } catch (IllegalArgumentException exception) {
                    player.displayClientMessage(LorvifenGameEditorText.literal("[system] " + exception.getMessage()), false);
                }
            });
            context.setPacketHandled(true);
        }

        /**
         * Returns the id of the first definition in the iteration order of CurrencyStorage.all(),
         * or "" when no currency is defined.
         */
        private static String firstCurrencyId() {
            for (CurrencyDefinition definition : CurrencyStorage.all()) {
                return definition.id();
            }
            return "";
        }
    }

}
