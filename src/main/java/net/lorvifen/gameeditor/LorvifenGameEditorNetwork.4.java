package net.lorvifen.gameeditor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueStorage;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.faction.FactionDialogueHoverInfo;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.lorvifen.gameeditor.runtime.EditorLockManager;
import net.lorvifen.gameeditor.shop.NpcShopStorage;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Network channel and packet types for the NPC dialogue and shop editors. Every payload is written
 * and read field by field, so each encode and its decode must keep the same field order and the
 * same string limits.
 */
public final class LorvifenGameEditorNetwork {
    /**
     * Keyed by method name plus parameter count, so two overloads with the same number of
     * parameters share one entry and whichever is looked up first is returned for both.
     */
    private static final Map<String, Method> CLIENT_METHOD_CACHE = new ConcurrentHashMap<>();
    private static Class<?> clientClass;
    // Client and server must both speak protocol version "12".
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(ResourceLocation.fromNamespaceAndPath("lorvifen_rpg_maker", "main"), () -> "12", given -> "12".equals(given), given -> "12".equals(given));

    private static void syncServerRoot(ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        if (sender.getServer() != null) {
            LorvifenGameEditorMod.configureServerRoot(sender.getServer());
        }
    }

    /**
     * Fresh lock for opening an editor. On failure the sender is told who currently holds it.
     */
    private static boolean acquireEditor(LivingEntity npc, ServerPlayer sender) {
        if (EditorLockManager.acquire(npc, sender)) {
            return true;
        }
        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] this NPC is being edited by " + EditorLockManager.ownerName(npc) + "."), false);
        return false;
    }

    /**
     * Used by save and clear. A player who already holds the lock passes, and a player who holds
     * none can still take a free lock here. So a save is accepted without a prior open request as
     * long as nobody else is editing.
     */
    private static boolean ownsOrAcquireEditor(LivingEntity npc, ServerPlayer sender) {
        if (EditorLockManager.owns(npc, sender) || EditorLockManager.acquire(npc, sender)) {
            return true;
        }
        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] this NPC is being edited by " + EditorLockManager.ownerName(npc) + "."), false);
        return false;
    }

    /**
     * A null sender is refused without any message. Other refusals tell the player which action
     * was denied.
     */
    private static boolean requireEditorPermission(ServerPlayer sender, String action) {
        if (sender == null) {
            return false;
        }
        if (LorvifenGameEditorUtil.canEdit(sender)) {
            return true;
        }
        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] OP permission required for " + action + "."), false);
        return false;
    }

    private static Method clientMethod(String name, Class<?>... parameterTypes) throws ReflectiveOperationException {
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Class<?> type = clientClass;
        // The client class is only looked up by name on the first call, so nothing here refers to
        // it until a client-bound packet is actually handled.
        if (type == null) {
            type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
            clientClass = type;
        }
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHOD_CACHE.put(key, method);
        return method;
    }

    public static final class RequestDialoguePacket {
        private final int entityId;

        private RequestDialoguePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestDialoguePacket decode(FriendlyByteBuf buffer) {
            return new RequestDialoguePacket(buffer.readInt());
        }

        /**
         * Server-bound. The order is fixed: resolve the target, check permission, take the lock,
         * then reply. Checking permission before the lock means a player without permission never
         * holds an NPC lock.
         */
        private static void handle(RequestDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // The lookup runs before the null-sender check, so it is passed whatever getSender
                // returned.
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue edit")) {
                    return;
                }
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                // The lock is taken before the reply, so only the lock holder receives the
                // editable documents. The reply carries the dialogue, the stored shop and whether
                // the NPC has a shop.
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new OpenDialoguePacket(packet.entityId, DialogueStorage.load(npc), NpcShopStorage.load(npc), NpcShopStorage.hasShop(npc)));
            });
            // Set right away. The queued work runs later and its result does not affect this flag.
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound payload that opens the dialogue editor. On the wire: entity id, dialogue, shop,
     * shop-enabled flag.
     */
    public static final class OpenDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final ShopDocument shop;
        private final boolean shopEnabled;

        /**
         * Shorter form that sends default shop data with the shop flag off.
         */
        private OpenDialoguePacket(int entityId, DialogueDocument document) {
            this(entityId, document, ShopDocument.defaults(), false);
        }

        private OpenDialoguePacket(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
            this.entityId = entityId;
            // Null documents become defaults here, so encode never has to handle null.
            this.document = document == null ? DialogueDocument.defaults() : document;
            this.shop = shop == null ? ShopDocument.defaults() : shop;
            this.shopEnabled = shopEnabled;
        }

        private static void encode(OpenDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            packet.shop.write(buffer);
            buffer.writeBoolean(packet.shopEnabled);
        }

        private static OpenDialoguePacket decode(FriendlyByteBuf buffer) {
            return new OpenDialoguePacket(buffer.readInt(), DialogueDocument.read(buffer), ShopDocument.read(buffer), buffer.readBoolean());
        }

        private static void handle(OpenDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientDialogue(packet.entityId, packet.document, packet.shop, packet.shopEnabled));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-bound save of an edited dialogue, together with where it came from (kind and path).
     */
    public static final class SaveDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final String sourceKind;
        private final String sourcePath;

        /**
         * With no source given, both source fields are empty strings.
         */
        private SaveDialoguePacket(int entityId, DialogueDocument document) {
            this(entityId, document, "", "");
        }

        private SaveDialoguePacket(int entityId, DialogueDocument document, String sourceKind, String sourcePath) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            // Normalisation runs in the constructor, so it is applied on the sending side and
            // again after decode. Kind is limited to 64 on the wire and path to 1024.
            this.sourceKind = sourceKind == null ? "" : sourceKind.trim();
            // Backslashes become forward slashes before trimming. For example, " npcs\\guard.json
            // " is stored as "npcs/guard.json".
            this.sourcePath = sourcePath == null ? "" : sourcePath.replace('\\', '/').trim();
        }

        private static void encode(SaveDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.sourceKind, 64);
            writeShortString(buffer, packet.sourcePath, 1024);
        }

        private static SaveDialoguePacket decode(FriendlyByteBuf buffer) {
            return new SaveDialoguePacket(buffer.readInt(), DialogueDocument.read(buffer), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        private static void handle(SaveDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                // The save happens before the lock is released. A save refused by the lock check
                // leaves storage untouched.
                DialogueStorage.save(npc, packet.document, packet.sourceKind, packet.sourcePath);
                // A successful save ends the edit session, so a second save has to acquire the
                // lock again.
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(LorvifenGameEditorText.literal("Dialogue saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    public static final class ClearDialoguePacket {
        private final int entityId;

        private ClearDialoguePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ClearDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ClearDialoguePacket decode(FriendlyByteBuf buffer) {
            return new ClearDialoguePacket(buffer.readInt());
        }

        private static void handle(ClearDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] remove target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "dialogue clear")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                // Clearing also ends the edit session, just like saving.
                DialogueStorage.clear(npc);
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(LorvifenGameEditorText.literal("Dialogue removed."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound payload that shows a dialogue to a player during play. It carries no editor
     * lock or permission data.
     */
    public static final class OpenRuntimeDialoguePacket {
        private final int entityId;
        private final DialogueDocument document;
        private final FactionDialogueHoverInfo factionHover;

        private OpenRuntimeDialoguePacket(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
            this.entityId = entityId;
            this.document = document == null ? DialogueDocument.defaults() : document;
            // A null hover becomes the disabled form, so encode can always call enabled().
            this.factionHover = factionHover == null ? FactionDialogueHoverInfo.disabled() : factionHover;
        }

        private static void encode(OpenRuntimeDialoguePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            // Presence flag. A disabled hover sends only this boolean and none of the six fields
            // below.
            buffer.writeBoolean(packet.factionHover.enabled());
            if (packet.factionHover.enabled()) {
                buffer.writeInt(packet.factionHover.factionId());
                writeShortString(buffer, packet.factionHover.factionName(), 256);
                writeShortString(buffer, packet.factionHover.factionColor(), 16);
                buffer.writeInt(packet.factionHover.points());
                writeShortString(buffer, packet.factionHover.relationName(), 256);
                writeShortString(buffer, packet.factionHover.relationColor(), 16);
            }
        }

        private static OpenRuntimeDialoguePacket decode(FriendlyByteBuf buffer) {
            int entityId = buffer.readInt();
            DialogueDocument document = DialogueDocument.read(buffer);
            FactionDialogueHoverInfo factionHover = FactionDialogueHoverInfo.disabled();
            // The fields must be read in the order they were written: faction id, name (256),
            // colour (16), points, relation name (256), relation colour (16).
            if (buffer.readBoolean()) {
                factionHover = new FactionDialogueHoverInfo(
                        true,
                        buffer.readInt(),
                        readShortString(buffer, 256),
                        readShortString(buffer, 16),
                        buffer.readInt(),
                        readShortString(buffer, 256),
                        readShortString(buffer, 16)
                );
            }
            return new OpenRuntimeDialoguePacket(entityId, document, factionHover);
        }

        private static void handle(OpenRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientRuntimeDialogue(packet.entityId, packet.document, packet.factionHover));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-bound request to open the shop editor. It takes the same lock as the dialogue editor,
     * so one player cannot edit an NPC's dialogue and shop at the same time as another player.
     */
    public static final class RequestShopPacket {
        private final int entityId;

        private RequestShopPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestShopPacket decode(FriendlyByteBuf buffer) {
            return new RequestShopPacket(buffer.readInt());
        }

        private static void handle(RequestShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] shop target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop edit")) {
                    return;
                }
                if (!acquireEditor(npc, sender)) {
                    return;
                }
                // The dialogue is sent along with the shop so the client has both documents for
                // the NPC.
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new OpenShopEditorPacket(packet.entityId, DialogueStorage.load(npc), NpcShopStorage.load(npc)));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound payload that opens the shop editor. On the wire: entity id, dialogue, shop.
     */
    public static final class OpenShopEditorPacket {
        private final int entityId;
        private final DialogueDocument dialogue;
        private final ShopDocument shop;

        private OpenShopEditorPacket(int entityId, DialogueDocument dialogue, ShopDocument shop) {
            this.entityId = entityId;
            this.dialogue = dialogue == null ? DialogueDocument.defaults() : dialogue;
            this.shop = shop == null ? ShopDocument.defaults() : shop;
        }

        private static void encode(OpenShopEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.dialogue.write(buffer);
            packet.shop.write(buffer);
        }

        private static OpenShopEditorPacket decode(FriendlyByteBuf buffer) {
            return new OpenShopEditorPacket(buffer.readInt(), DialogueDocument.read(buffer), ShopDocument.read(buffer));
        }

        private static void handle(OpenShopEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openClientShopEditor(packet.entityId, packet.dialogue, packet.shop));
            context.setPacketHandled(true);
        }
    }

    public static final class SaveShopPacket {
        private final int entityId;
        private final ShopDocument document;
        private final String sourceKind;
        private final String sourcePath;

        private SaveShopPacket(int entityId, ShopDocument document) {
            this(entityId, document, "", "");
        }

        /**
         * Same source normalisation and limits as the dialogue save: trimmed kind, and a path with
         * forward slashes.
         */
        private SaveShopPacket(int entityId, ShopDocument document, String sourceKind, String sourcePath) {
            this.entityId = entityId;
            this.document = document == null ? ShopDocument.defaults() : document;
            this.sourceKind = sourceKind == null ? "" : sourceKind.trim();
            this.sourcePath = sourcePath == null ? "" : sourcePath.replace('\\', '/').trim();
        }

        private static void encode(SaveShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.document.write(buffer);
            writeShortString(buffer, packet.sourceKind, 64);
            writeShortString(buffer, packet.sourcePath, 1024);
        }

        private static SaveShopPacket decode(FriendlyByteBuf buffer) {
            return new SaveShopPacket(buffer.readInt(), ShopDocument.read(buffer), readShortString(buffer, 64), readShortString(buffer, 1024));
        }

        private static void handle(SaveShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] shop save target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop save")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                // Saves before releasing the lock, just like the dialogue save.
                NpcShopStorage.save(npc, packet.document, packet.sourceKind, packet.sourcePath);
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(LorvifenGameEditorText.literal("Shop saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    public static final class ClearShopPacket {
        private final int entityId;

        private ClearShopPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ClearShopPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ClearShopPacket decode(FriendlyByteBuf buffer) {
            return new ClearShopPacket(buffer.readInt());
        }

        private static void handle(ClearShopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) {
                        sender.displayClientMessage(LorvifenGameEditorText.literal("[system] shop remove target is not a CustomNPCs NPC."), false);
                    }
                    return;
                }
                if (!requireEditorPermission(sender, "shop clear")) {
                    return;
                }
                if (!ownsOrAcquireEditor(npc, sender)) {
                    return;
                }
                NpcShopStorage.clear(npc);
                EditorLockManager.release(npc, sender);
                sender.displayClientMessage(LorvifenGameEditorText.literal("Shop removed."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-bound, sent when the client leaves an editor without saving. It needs no permission
     * check, and releasing a lock held by someone else is left to the lock manager.
     */
    public static final class ReleaseEditorPacket {
        private final int entityId;

        private ReleaseEditorPacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(ReleaseEditorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static ReleaseEditorPacket decode(FriendlyByteBuf buffer) {
            return new ReleaseEditorPacket(buffer.readInt());
        }

        private static void handle(ReleaseEditorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Runs before the NPC lookup, so the spawn target is cleared even if the entity no
                // longer resolves.
                clearCoreSpawnTarget(sender);
                LivingEntity npc = findNpc(sender, packet.entityId);
                // If the sender or NPC is missing, nothing is released and no message is shown.
                if (sender == null || npc == null) {
                    return;
                }
                EditorLockManager.release(npc, sender);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-bound choice made by a player inside a running dialogue. There is no permission or
     * lock check, because any player talking to the NPC sends it.
     */
    public static final class RuntimeChoicePacket {
        private final int entityId;
        private final String currentNode;
        private final int choiceIndex;

        private RuntimeChoicePacket(int entityId, String currentNode, int choiceIndex) {
            this.entityId = entityId;
            // A null node becomes an empty string. The node name is limited to 256 on the wire.
            this.currentNode = currentNode == null ? "" : currentNode;
            this.choiceIndex = choiceIndex;
        }

        private static void encode(RuntimeChoicePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            writeShortString(buffer, packet.currentNode, 256);
            buffer.writeInt(packet.choiceIndex);
        }

        private static RuntimeChoicePacket decode(FriendlyByteBuf buffer) {
            return new RuntimeChoicePacket(buffer.readInt(), readShortString(buffer, 256), buffer.readInt());
        }

        private static void handle(RuntimeChoicePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    return;
                }
                // The node the client showed and the index the player picked are both passed on.
                DialogueRuntimeManager.selectChoice(sender, npc, packet.currentNode, packet.choiceIndex);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound signal to close the runtime dialogue. It has no payload, so encode writes
     * nothing and decode reads nothing.
     */
    public static final class CloseRuntimeDialoguePacket {
        private static void encode(CloseRuntimeDialoguePacket packet, FriendlyByteBuf buffer) {
        }

        private static CloseRuntimeDialoguePacket decode(FriendlyByteBuf buffer) {
            return new CloseRuntimeDialoguePacket();
        }

        private static void handle(CloseRuntimeDialoguePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(LorvifenGameEditorNetwork::closeClientRuntimeDialogue);
            context.setPacketHandled(true);
        }
    }
}
