/*
 * Defines one network channel for remnant message markers and its eight packet types. Three go
 * from server to client to open the setter, viewer and world-list screens; five go from client to
 * server to save, list, edit, delete or teleport to a marker. The server-side openers build
 * packets from either a live RemnantMsgEntity or a stored RemnantMarkerRecord. Each server handler
 * looks the UUID up first as a loaded entity in every level, then as a saved record. Client
 * handlers open screens through reflection. register() assigns the ids every packet type travels
 * under, so it has to run before anything is sent.
 */
package net.lorvifen.gameeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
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
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.lorvifen.gameeditor.remnant.RemnantMarkerDisplaySettings;
import net.lorvifen.gameeditor.remnant.RemnantMarkerInteractionService;
import net.lorvifen.gameeditor.remnant.RemnantMarkerRecord;
import net.lorvifen.gameeditor.remnant.RemnantMarkerRemovalService;
import net.lorvifen.gameeditor.remnant.RemnantMarkerSavedData;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgEntity;
import net.lorvifen.gameeditor.remnant.RemnantMsgPolicy;
import net.lorvifen.gameeditor.remnant.RemnantMsgPolicyCache;
import net.lorvifen.gameeditor.remnant.RemnantMsgStorage;
import net.lorvifen.gameeditor.remnant.RemnantMsgWorldListService;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class RemnantMsgNetwork {
    /**
     * Both acceptance predicates pass only on an exact string match, so both sides must carry the
     * same value for the channel to connect.
     */
    private static final String PROTOCOL = "6";
    /**
     * These caps are passed to both writeUtf and readUtf for the same field, so a field's write
     * limit and read limit always agree; changing one changes both sides together.
     */
    private static final int MAX_MESSAGE_LENGTH = 4096;
    private static final int MAX_SHORT_LENGTH = 512;
    private static final int MAX_GUI_JSON_LENGTH = 32767;
    private static final int MAX_STYLE_JSON_LENGTH = 32767;
    /**
     * Per-player budget checked before each world-list request is answered; a request costs its
     * page size clamped to 1..100 units, so a 20-entry page costs 20 units.
     */
    private static final ServerRequestBudget WORLD_LIST_BUDGET =
            new ServerRequestBudget(5_000_000_000L, 12, 1_200L, 256);
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "remnant_msg"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol),
            protocol -> PROTOCOL.equals(protocol)
    );

    /**
     * Post-incremented once per registerMessage call, so the eight types get ids 0 through 7 in
     * the order they are registered; reordering those calls changes the ids.
     */
    private static int packetId;
    /**
     * Set before registering so a second call to the synchronized register() returns at once
     * instead of registering every type again under new ids.
     */
    private static boolean registered;

    private RemnantMsgNetwork() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The Optional direction marks which side each type is meant to travel to: the first three
        // are server-to-client, the other five client-to-server.
        CHANNEL.registerMessage(packetId++, OpenSetterPacket.class, OpenSetterPacket::encode, OpenSetterPacket::decode, OpenSetterPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, OpenViewPacket.class, OpenViewPacket::encode, OpenViewPacket::decode, OpenViewPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, OpenWorldListPacket.class, OpenWorldListPacket::encode, OpenWorldListPacket::decode, OpenWorldListPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SaveMarkerPacket.class, SaveMarkerPacket::encode, SaveMarkerPacket::decode, SaveMarkerPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestWorldListPacket.class, RequestWorldListPacket::encode, RequestWorldListPacket::decode, RequestWorldListPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, RequestMarkerEditPacket.class, RequestMarkerEditPacket::encode, RequestMarkerEditPacket::decode, RequestMarkerEditPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, DeleteMarkerPacket.class, DeleteMarkerPacket::encode, DeleteMarkerPacket::decode, DeleteMarkerPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, TeleportMarkerPacket.class, TeleportMarkerPacket::encode, TeleportMarkerPacket::decode, TeleportMarkerPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Builds the setter packet for a live entity. JSON and trigger rights are true only when the
     * player can edit and the entity's policy grants them; non-editors always get false for both.
     * Appearance fields are fixed defaults ("default", "", scale 1.0, "fixed", "fixed"), and the
     * last flag is false, unlike the record variant.
     */
    public static void openSetter(ServerPlayer player, RemnantMsgEntity entity) {
        if (player == null || entity == null) {
            return;
        }
        boolean admin = LorvifenGameEditorUtil.canEdit(player);
        // The entity variant reads the policy through RemnantMsgStorage.loadPolicy, while the
        // record variant below goes through RemnantMsgPolicyCache.
        RemnantMsgPolicy policy = RemnantMsgStorage.loadPolicy(entity.getPolicyFile());
        RemnantMsgDefinition definition = entity.definition();
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenSetterPacket(
                entity.getUUID(),
                definition.message(),
                definition.messageStyles().toString(),
                definition.messageAlignment().serializedName(),
                entity.getMessageFile(),
                entity.getPolicyFile(),
                "default",
                "",
                admin,
                admin && policy.adminCanUseJson(),
                admin && policy.adminCanUseTriggers(),
                RemnantMsgStorage.messageFiles(),
                RemnantMsgStorage.policyFiles(),
                1.0F,
                "fixed",
                "fixed",
                false
        ));
    }

    /**
     * Same packet as the entity variant, but the appearance type, id, scale, billboard and item
     * transform come from the stored record, and the last flag is true.
     */
    public static void openSetter(ServerPlayer player, RemnantMarkerRecord record) {
        if (player == null || record == null) {
            return;
        }
        boolean admin = LorvifenGameEditorUtil.canEdit(player);
        RemnantMsgPolicy policy = RemnantMsgPolicyCache.load(record.policyFile());
        RemnantMsgDefinition definition = RemnantMarkerInteractionService.definition(record);
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenSetterPacket(
                record.id(),
                definition.message(),
                definition.messageStyles().toString(),
                definition.messageAlignment().serializedName(),
                record.messageFile(),
                record.policyFile(),
                record.appearanceType(),
                record.appearanceId(),
                admin,
                admin && policy.adminCanUseJson(),
                admin && policy.adminCanUseTriggers(),
                RemnantMsgStorage.messageFiles(),
                RemnantMsgStorage.policyFiles(),
                record.appearanceScale(),
                record.appearanceBillboard(),
                record.appearanceItemTransform(),
                true
        ));
    }

    /**
     * Loads the GUI JSON named by the definition and clips it to MAX_GUI_JSON_LENGTH, so its
     * length never exceeds the cap encode passes to writeUtf.
     */
    public static void openView(ServerPlayer player, RemnantMsgEntity entity, RemnantMsgDefinition definition) {
        if (player == null || entity == null || definition == null) {
            return;
        }
        String guiJson = RemnantMsgStorage.loadGuiJson(definition.gui());
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenViewPacket(
                definition.message(),
                definition.messageStyles().toString(),
                definition.messageAlignment().serializedName(),
                definition.gui(),
                clipString(guiJson, MAX_GUI_JSON_LENGTH)
        ));
    }

    /**
     * Identical to the entity overload apart from the second argument type; the packet is built
     * only from the definition and the loaded GUI JSON.
     */
    public static void openView(ServerPlayer player, RemnantMarkerRecord record, RemnantMsgDefinition definition) {
        if (player == null || record == null || definition == null) {
            return;
        }
        String guiJson = RemnantMsgStorage.loadGuiJson(definition.gui());
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenViewPacket(
                definition.message(),
                definition.messageStyles().toString(),
                definition.messageAlignment().serializedName(),
                definition.gui(),
                clipString(guiJson, MAX_GUI_JSON_LENGTH)
        ));
    }

    /**
     * Opens the first page with 20 entries and no filter; DeleteMarkerPacket uses this after every
     * delete.
     */
    public static void openWorldList(ServerPlayer player) {
        openWorldList(player, 0, 20, "");
    }

    /**
     * Non-editors get no reply at all. The page, page size and filter sent back come from the
     * query result rather than the arguments, so the client sees whatever values the service
     * settled on.
     */
    public static void openWorldList(ServerPlayer player, int page, int pageSize, String filter) {
        if (player == null || !LorvifenGameEditorUtil.canEdit(player)) {
            return;
        }
        RemnantMsgWorldListService.Result result = RemnantMsgWorldListService.query(player, page, pageSize, filter);
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenWorldListPacket(
                collectEntries(result),
                result.page(),
                result.pageSize(),
                result.total(),
                result.filter()
        ));
    }

    /**
     * Delegates with appearance type "default" and an empty appearance id.
     */
    public static void saveMarker(UUID uuid, String message, String messageFile, String policyFile) {
        saveMarker(uuid, message, messageFile, policyFile, "default", "");
    }

    /**
     * Fills scale, billboard and item transform from the defaults for the given appearance type.
     */
    public static void saveMarker(UUID uuid, String message, String messageFile, String policyFile, String appearanceType, String appearanceId) {
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.defaults(appearanceType);
        saveMarker(uuid, message, messageFile, policyFile, appearanceType, appearanceId,
                display.scale(), display.billboard(), display.itemTransform());
    }

    public static void saveMarker(UUID uuid, String message, String messageFile, String policyFile,
                                  String appearanceType, String appearanceId, float appearanceScale,
                                  String appearanceBillboard, String appearanceItemTransform) {
        // Supplies "[]" as the style JSON, an empty style list.
        saveMarker(uuid, message, "[]", messageFile, policyFile, appearanceType, appearanceId,
                appearanceScale, appearanceBillboard, appearanceItemTransform);
    }

    public static void saveMarker(UUID uuid, String message, String messageStylesJson, String messageFile, String policyFile,
                                  String appearanceType, String appearanceId, float appearanceScale,
                                  String appearanceBillboard, String appearanceItemTransform) {
        // Supplies left alignment before the final overload sends the packet.
        saveMarker(uuid, message, messageStylesJson, TextBoxAlignment.LEFT.serializedName(), messageFile, policyFile,
                appearanceType, appearanceId, appearanceScale, appearanceBillboard, appearanceItemTransform);
    }

    public static void saveMarker(UUID uuid, String message, String messageStylesJson, String messageAlignment, String messageFile, String policyFile,
                                  String appearanceType, String appearanceId, float appearanceScale,
                                  String appearanceBillboard, String appearanceItemTransform) {
        // Every saveMarker overload ends here. This is the only one that sends; the server decides
        // permissions, so the packet carries no admin flag.
        CHANNEL.sendToServer(new SaveMarkerPacket(uuid, message, messageStylesJson, messageAlignment, messageFile, policyFile,
                appearanceType, appearanceId, appearanceScale, appearanceBillboard, appearanceItemTransform));
    }

    public static void requestWorldList() {
        requestWorldList(0, 20, "");
    }

    /**
     * Sent raw; the server clamps the page size only to price the request against
     * WORLD_LIST_BUDGET.
     */
    public static void requestWorldList(int page, int pageSize, String filter) {
        CHANNEL.sendToServer(new RequestWorldListPacket(page, pageSize, filter));
    }

    public static void requestMarkerEdit(UUID uuid) {
        CHANNEL.sendToServer(new RequestMarkerEditPacket(uuid));
    }

    public static void deleteMarker(UUID uuid) {
        CHANNEL.sendToServer(new DeleteMarkerPacket(uuid));
    }

    public static void teleportMarker(UUID uuid) {
        CHANNEL.sendToServer(new TeleportMarkerPacket(uuid));
    }

    /**
     * Converts each service entry into the wire record in result order.
     */
    private static List<WorldEntry> collectEntries(RemnantMsgWorldListService.Result result) {
        List<WorldEntry> entries = new ArrayList<>();
        for (RemnantMsgWorldListService.Entry entry : result.entries()) {
            entries.add(WorldEntry.from(entry));
        }
        return entries;
    }

    /**
     * Scans every server level and returns the first RemnantMsgEntity with this UUID. It returns
     * null when either argument is null, when the player has no server, or when the UUID belongs
     * to some other kind of entity.
     */
    private static RemnantMsgEntity findMarker(ServerPlayer player, UUID uuid) {
        if (player == null || uuid == null) {
            return null;
        }
        if (player.getServer() == null) {
            return null;
        }
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof RemnantMsgEntity remnant) {
                return remnant;
            }
        }
        return null;
    }

    /**
     * For each level in turn, calls cleanupOrphans and then queries the saved marker data. The
     * search stops at the first level holding the UUID, so later levels are neither cleaned nor
     * searched. The level is returned with the record so callers can act in it.
     */
    private static MarkerLookup findMarkerRecord(ServerPlayer player, UUID uuid) {
        if (player == null || uuid == null) {
            return null;
        }
        if (player.getServer() == null) {
            return null;
        }
        for (ServerLevel level : player.getServer().getAllLevels()) {
            RemnantMarkerRemovalService.cleanupOrphans(level);
            RemnantMarkerRecord record = RemnantMarkerSavedData.get(level).get(uuid);
            if (record != null) {
                return new MarkerLookup(level, record);
            }
        }
        return null;
    }

    /**
     * Null becomes "". The cap is the policy maximum clamped to 64..8192: max 200 gives 200, max
     * 10 gives 64, max 20000 gives 8192. Length counts UTF-16 chars, so substring cuts by char
     * count.
     */
    private static String cleanMessage(String value, int max) {
        String clean = value == null ? "" : value;
        int limit = Math.max(64, Math.min(8192, max));
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }

    /**
     * Like cleanMessage but with no upper clamp: max 32767 keeps 32767, and any max under 64 still
     * keeps 64.
     */
    private static String clipString(String value, int max) {
        String clean = value == null ? "" : value;
        int limit = Math.max(64, max);
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }

    /**
     * Null or blank input parses as "[]". A JSON value that is not an array is replaced by an
     * empty array, and a parse failure (a RuntimeException) also yields an empty array. A negative
     * text length is raised to 0 before normalizing.
     */
    private static JsonArray cleanMessageStyles(String value, int textLength) {
        try {
            JsonElement parsed = JsonParser.parseString(value == null || value.isBlank() ? "[]" : value);
            return RichTextStyleSupport.normalize(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray(), Math.max(0, textLength));
        } catch (RuntimeException ignored) {
            return new JsonArray();
        }
    }

    /**
     * Line breaks become spaces and the result is trimmed. Anything over 72 chars is cut to 72 and
     * gets "...", so a 100-char message becomes a 75-char preview.
     */
    private static String previewText(String value) {
        String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 72 ? clean.substring(0, 72) + "..." : clean;
    }

    /**
     * getMethod matches the Class array exactly, so it must equal the screen method's parameter
     * list. The arguments follow that list, not the record order: the file names come before the
     * style JSON and alignment here.
     */
    private static void openSetterClient(OpenSetterPacket packet) {
        invokeClient("net.lorvifen.gameeditor.client.RemnantMsgSetterScreen", "open",
                new Class<?>[]{UUID.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, boolean.class, boolean.class, boolean.class, List.class, List.class, float.class, String.class, String.class, boolean.class},
                packet.uuid, packet.message, packet.messageFile, packet.policyFile, packet.messageStylesJson, packet.messageAlignment, packet.appearanceType, packet.appearanceId,
                packet.admin, packet.canUseJson, packet.canUseTriggers, packet.messageFiles, packet.policyFiles,
                packet.appearanceScale, packet.appearanceBillboard, packet.appearanceItemTransform, packet.displaySettingsAvailable);
    }

    private static void openViewClient(OpenViewPacket packet) {
        // Forwards the five view fields in packet order to a static open method found by exact
        // signature.
        invokeClient("net.lorvifen.gameeditor.client.RemnantMsgViewScreen", "open", new Class<?>[]{String.class, String.class, String.class, String.class, String.class},
                packet.message, packet.messageStylesJson, packet.messageAlignment, packet.gui, packet.guiJson);
    }

    private static void openWorldListClient(OpenWorldListPacket packet) {
        // The entries list is passed as a plain List, matching List.class in the signature array.
        invokeClient("net.lorvifen.gameeditor.client.RemnantMsgWorldListScreen", "open", new Class<?>[]{List.class, int.class, int.class, int.class, String.class},
                packet.entries, packet.page, packet.pageSize, packet.total, packet.filter);
    }

    // Client screens are reached by reflection so this class never links client-only code directly.
    private static void invokeClient(String className, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        // Exceptions thrown inside the screen method arrive wrapped in InvocationTargetException,
        // a ReflectiveOperationException, so they are logged here too. Nothing is rethrown, so a
        // failed dispatch only produces a log line.
        try {
            Class<?> type = Class.forName(className);
            Method method = type.getMethod(methodName, parameterTypes);
            // The null target works only for a static method; an instance method would throw
            // NullPointerException, which the catch also logs.
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LorvifenGameEditorMod.log("Remnant client packet dispatch failed: "
                    + className + "#" + methodName + " / " + exception.getClass().getSimpleName()
                    + ": " + exception.getMessage());
        }
    }

    /**
     * Every field the setter screen needs. The record component order is the order decode reads
     * the fields in.
     */
    private record OpenSetterPacket(UUID uuid, String message, String messageStylesJson, String messageAlignment, String messageFile, String policyFile,
                                    String appearanceType, String appearanceId,
                                    boolean admin,
                                    boolean canUseJson, boolean canUseTriggers, List<String> messageFiles, List<String> policyFiles,
                                    float appearanceScale, String appearanceBillboard, String appearanceItemTransform,
                                    boolean displaySettingsAvailable) {
        /**
         * Null strings are written as "", except alignment, which falls back to "left". The style
         * JSON is clipped before writing so it fits its cap. The field order here must match
         * decode exactly.
         */
        static void encode(OpenSetterPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.uuid);
            buffer.writeUtf(packet.message == null ? "" : packet.message, MAX_MESSAGE_LENGTH);
            buffer.writeUtf(clipString(packet.messageStylesJson, MAX_STYLE_JSON_LENGTH), MAX_STYLE_JSON_LENGTH);
            buffer.writeUtf(packet.messageAlignment == null ? "left" : packet.messageAlignment, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.messageFile == null ? "" : packet.messageFile, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.policyFile == null ? "" : packet.policyFile, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.appearanceType == null ? "" : packet.appearanceType, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.appearanceId == null ? "" : packet.appearanceId, MAX_SHORT_LENGTH);
            buffer.writeBoolean(packet.admin);
            buffer.writeBoolean(packet.canUseJson);
            buffer.writeBoolean(packet.canUseTriggers);
            writeList(buffer, packet.messageFiles);
            writeList(buffer, packet.policyFiles);
            buffer.writeFloat(packet.appearanceScale);
            buffer.writeUtf(packet.appearanceBillboard == null ? "" : packet.appearanceBillboard, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.appearanceItemTransform == null ? "" : packet.appearanceItemTransform, MAX_SHORT_LENGTH);
            buffer.writeBoolean(packet.displaySettingsAvailable);
        }

        /**
         * Java evaluates constructor arguments left to right, so the reads happen in parameter
         * order and mirror the writes in encode.
         */
        static OpenSetterPacket decode(FriendlyByteBuf buffer) {
            return new OpenSetterPacket(buffer.readUUID(), buffer.readUtf(MAX_MESSAGE_LENGTH), buffer.readUtf(MAX_STYLE_JSON_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH),
                    buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH),
                    buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), readList(buffer), readList(buffer),
                    buffer.readFloat(), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readBoolean());
        }

        /**
         * Opening the screen is queued through enqueueWork rather than done in the handler itself,
         * and the packet is marked handled straight away.
         */
        static void handle(OpenSetterPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openSetterClient(packet));
            context.setPacketHandled(true);
        }
    }

    private record OpenViewPacket(String message, String messageStylesJson, String messageAlignment, String gui, String guiJson) {
        static void encode(OpenViewPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.message == null ? "" : packet.message, MAX_MESSAGE_LENGTH);
            buffer.writeUtf(clipString(packet.messageStylesJson, MAX_STYLE_JSON_LENGTH), MAX_STYLE_JSON_LENGTH);
            buffer.writeUtf(packet.messageAlignment == null ? "left" : packet.messageAlignment, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.gui == null ? "" : packet.gui, MAX_SHORT_LENGTH);
            // A non-null GUI JSON is clipped again here, so packets built elsewhere still fit
            // MAX_GUI_JSON_LENGTH.
            buffer.writeUtf(packet.guiJson == null ? "" : clipString(packet.guiJson, MAX_GUI_JSON_LENGTH), MAX_GUI_JSON_LENGTH);
        }

        static OpenViewPacket decode(FriendlyByteBuf buffer) {
            return new OpenViewPacket(buffer.readUtf(MAX_MESSAGE_LENGTH), buffer.readUtf(MAX_STYLE_JSON_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_GUI_JSON_LENGTH));
        }

        static void handle(OpenViewPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openViewClient(packet));
            context.setPacketHandled(true);
        }
    }

    private record OpenWorldListPacket(List<WorldEntry> entries, int page, int pageSize, int total, String filter) {
        static void encode(OpenWorldListPacket packet, FriendlyByteBuf buffer) {
            // Writes the entry count first so decode knows how many entries to read before the
            // paging ints.
            buffer.writeInt(packet.entries.size());
            for (WorldEntry entry : packet.entries) {
                WorldEntry.encode(entry, buffer);
            }
            buffer.writeInt(packet.page);
            buffer.writeInt(packet.pageSize);
            buffer.writeInt(packet.total);
            buffer.writeUtf(packet.filter == null ? "" : packet.filter, MAX_SHORT_LENGTH);
        }

        static OpenWorldListPacket decode(FriendlyByteBuf buffer) {
            // The count is clamped to 0..2048, so a negative value reads no entries. The page is
            // raised to at least 0, the page size clamped to 1..100 (500 becomes 100, 0 becomes
            // 1), and the total raised to at least 0.
            int count = Math.max(0, Math.min(2048, buffer.readInt()));
            List<WorldEntry> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                entries.add(WorldEntry.decode(buffer));
            }
            return new OpenWorldListPacket(entries, Math.max(0, buffer.readInt()), Math.max(1, Math.min(100, buffer.readInt())),
                    Math.max(0, buffer.readInt()), buffer.readUtf(MAX_SHORT_LENGTH));
        }

        static void handle(OpenWorldListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> openWorldListClient(packet));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries the edited values only; whether the sender may apply them is decided in handle.
     */
    private record SaveMarkerPacket(UUID uuid, String message, String messageStylesJson, String messageAlignment, String messageFile, String policyFile,
                                    String appearanceType, String appearanceId, float appearanceScale,
                                    String appearanceBillboard, String appearanceItemTransform) {
        static void encode(SaveMarkerPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.uuid);
            buffer.writeUtf(packet.message == null ? "" : packet.message, MAX_MESSAGE_LENGTH);
            buffer.writeUtf(clipString(packet.messageStylesJson, MAX_STYLE_JSON_LENGTH), MAX_STYLE_JSON_LENGTH);
            buffer.writeUtf(packet.messageAlignment == null ? "left" : packet.messageAlignment, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.messageFile == null ? "" : packet.messageFile, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.policyFile == null ? "" : packet.policyFile, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.appearanceType == null ? "" : packet.appearanceType, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.appearanceId == null ? "" : packet.appearanceId, MAX_SHORT_LENGTH);
            buffer.writeFloat(packet.appearanceScale);
            buffer.writeUtf(packet.appearanceBillboard == null ? "" : packet.appearanceBillboard, MAX_SHORT_LENGTH);
            buffer.writeUtf(packet.appearanceItemTransform == null ? "" : packet.appearanceItemTransform, MAX_SHORT_LENGTH);
        }

        static SaveMarkerPacket decode(FriendlyByteBuf buffer) {
            return new SaveMarkerPacket(buffer.readUUID(), buffer.readUtf(MAX_MESSAGE_LENGTH), buffer.readUtf(MAX_STYLE_JSON_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH),
                    buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readFloat(),
                    buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH));
        }

        /**
         * Styles and alignment are cleaned first. A live entity takes priority over a stored
         * record. Record saves are handed to RemnantMarkerInteractionService; entity saves apply
         * the policy rules here, may rewrite the message file, and only then update the entity.
         */
        static void handle(SaveMarkerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // This pass normalizes styles against the unclipped packet message length, because
                // the policy cap is not known yet.
                JsonArray cleanStyles = cleanMessageStyles(packet.messageStylesJson, packet.message == null ? 0 : packet.message.length());
                TextBoxAlignment cleanAlignment = TextBoxAlignment.from(packet.messageAlignment, TextBoxAlignment.LEFT);
                RemnantMsgEntity entity = findMarker(sender, packet.uuid);
                // findMarker already returns null for a null sender, so checking here, after the
                // lookup, is still in time.
                if (sender == null) {
                    return;
                }
                if (entity == null) {
                    // For a stored marker, the raw packet values are passed on with the cleaned
                    // styles and alignment; any permission checks and clipping for records happen
                    // inside saveFromSetter.
                    MarkerLookup lookup = findMarkerRecord(sender, packet.uuid);
                    if (lookup != null) {
                        RemnantMarkerInteractionService.saveFromSetter(sender, lookup.level(), lookup.record(), packet.message,
                                packet.messageFile, packet.policyFile, packet.appearanceType, packet.appearanceId,
                                packet.appearanceScale, packet.appearanceBillboard, packet.appearanceItemTransform, cleanStyles, cleanAlignment);
                    }
                    return;
                }
                boolean admin = LorvifenGameEditorUtil.canEdit(sender);
                // An editor's own policy choice decides the rules; anyone else is held to the
                // policy already stored on the entity.
                RemnantMsgPolicy policy = RemnantMsgStorage.loadPolicy(admin ? packet.policyFile : entity.getPolicyFile());
                if (!admin && !policy.generalUseAllowed()) {
                    return;
                }
                // Only an editor whose policy allows JSON keeps the requested file. Anyone else
                // gets "", which stores no file link on the entity.
                String messageFile = admin && policy.adminCanUseJson() ? packet.messageFile : "";
                String cleanMessage = cleanMessage(packet.message, policy.maxMessageLength());
                if (!messageFile.isBlank()) {
                    try {
                        // The returned name replaces the requested one and is what the entity
                        // stores. On IOException the method returns before any setter runs, so the
                        // entity stays unchanged.
                        messageFile = RemnantMsgStorage.updateMessageText(messageFile, cleanMessage, RichTextStyleSupport.normalize(cleanStyles, cleanMessage.length()), cleanAlignment);
                    } catch (IOException exception) {
                        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] remnant message file save failed."), false);
                        return;
                    }
                }
                entity.setMessageFile(messageFile);
                // A non-editor cannot change the policy; the entity's existing file is written
                // back.
                entity.setPolicyFile(admin ? packet.policyFile : entity.getPolicyFile());
                entity.setMessage(cleanMessage);
                // Normalized again against the clipped length. The first pass used the packet
                // length, and a 5000-char message capped to 1000 must have its styles fitted to
                // the shorter text.
                entity.setMessageStyles(RichTextStyleSupport.normalize(cleanStyles, cleanMessage.length()));
                entity.setMessageAlignment(cleanAlignment);
                DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] remnant message saved."), false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Decode keeps page and page size exactly as sent; only the budget cost is clamped in handle.
     */
    private record RequestWorldListPacket(int page, int pageSize, String filter) {
        static void encode(RequestWorldListPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.page);
            buffer.writeInt(packet.pageSize);
            buffer.writeUtf(packet.filter == null ? "" : packet.filter, MAX_SHORT_LENGTH);
        }

        static RequestWorldListPacket decode(FriendlyByteBuf buffer) {
            return new RequestWorldListPacket(buffer.readInt(), buffer.readInt(), buffer.readUtf(MAX_SHORT_LENGTH));
        }

        static void handle(RequestWorldListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                // Cost in budget units: page size 20 costs 20, 0 costs 1, 1000 costs 100.
                long units = Math.max(1, Math.min(100, packet.pageSize));
                // When the budget refuses, or there is no sender, the request is dropped without
                // any reply to the client.
                if (sender != null && WORLD_LIST_BUDGET.tryAcquire(sender.getUUID(), units)) {
                    openWorldList(sender, packet.page, packet.pageSize, packet.filter);
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record RequestMarkerEditPacket(UUID uuid) {
        static void encode(RequestMarkerEditPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.uuid);
        }

        static RequestMarkerEditPacket decode(FriendlyByteBuf buffer) {
            return new RequestMarkerEditPacket(buffer.readUUID());
        }

        /**
         * Editors only. A live entity gets the entity setter; otherwise a stored record gets the
         * record setter; an unknown UUID gets no reply.
         */
        static void handle(RequestMarkerEditPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender == null || !LorvifenGameEditorUtil.canEdit(sender)) {
                    return;
                }
                RemnantMsgEntity entity = findMarker(sender, packet.uuid);
                if (entity != null) {
                    openSetter(sender, entity);
                    return;
                }
                MarkerLookup lookup = findMarkerRecord(sender, packet.uuid);
                if (lookup != null) {
                    openSetter(sender, lookup.record());
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record DeleteMarkerPacket(UUID uuid) {
        static void encode(DeleteMarkerPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.uuid);
        }

        static DeleteMarkerPacket decode(FriendlyByteBuf buffer) {
            return new DeleteMarkerPacket(buffer.readUUID());
        }

        /**
         * A live entity is discarded directly; otherwise a stored record is removed through
         * RemnantMarkerRemovalService in the level it was found in.
         */
        static void handle(DeleteMarkerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender == null || !LorvifenGameEditorUtil.canEdit(sender)) {
                    return;
                }
                RemnantMsgEntity entity = findMarker(sender, packet.uuid);
                if (entity != null) {
                    entity.discard();
                } else {
                    MarkerLookup lookup = findMarkerRecord(sender, packet.uuid);
                    if (lookup != null) {
                        RemnantMarkerRemovalService.remove(lookup.level(), lookup.record().id(), true);
                    }
                }
                // Runs whether or not anything was found, and always sends page 0 with 20 entries
                // and no filter, not the page the client was viewing.
                openWorldList(sender);
            });
            context.setPacketHandled(true);
        }
    }

    private record TeleportMarkerPacket(UUID uuid) {
        static void encode(TeleportMarkerPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.uuid);
        }

        static TeleportMarkerPacket decode(FriendlyByteBuf buffer) {
            return new TeleportMarkerPacket(buffer.readUUID());
        }

        /**
         * Keeps the player's yaw and pitch. A live entity is checked first; if its level is not a
         * ServerLevel, the code falls through to the stored-record lookup.
         */
        static void handle(TeleportMarkerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender == null || !LorvifenGameEditorUtil.canEdit(sender)) {
                    return;
                }
                RemnantMsgEntity entity = findMarker(sender, packet.uuid);
                if (entity != null) {
                    Level entityLevel = entity.level();
                    if (entityLevel instanceof ServerLevel targetLevel) {
                        // Lands 0.6 blocks above the entity's position.
                        sender.teleportTo(targetLevel, entity.getX(), entity.getY() + 0.6, entity.getZ(), sender.getYRot(), sender.getXRot());
                        return;
                    }
                }
                MarkerLookup lookup = findMarkerRecord(sender, packet.uuid);
                if (lookup != null) {
                    BlockPos pos = lookup.record().markerPos();
                    // Centres the player on the block and lifts them 0.8: marker block (10, 64,
                    // -3) gives (10.5, 64.8, -2.5).
                    sender.teleportTo(lookup.level(), RemnantMarkerRecord.blockX(pos) + 0.5,
                            RemnantMarkerRecord.blockY(pos) + 0.8,
                            RemnantMarkerRecord.blockZ(pos) + 0.5,
                            sender.getYRot(), sender.getXRot());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * One row of the world list. It can be built from a live entity, a stored record or a service
     * entry; only the last is used in this class, by collectEntries.
     */
    public record WorldEntry(UUID uuid, String dimension, int x, int y, int z, Direction face, String messageFile, String preview) {
        static WorldEntry from(RemnantMsgEntity entity, String dimension) {
            RemnantMsgDefinition definition = entity.definition();
            return new WorldEntry(entity.getUUID(), dimension, entity.getBlockX(), entity.getBlockY(), entity.getBlockZ(), entity.getAttachFace(), entity.getMessageFile(), previewText(definition.message()));
        }

        static WorldEntry from(RemnantMarkerRecord record) {
            RemnantMsgDefinition definition = RemnantMarkerInteractionService.definition(record);
            BlockPos pos = record.markerPos();
            return new WorldEntry(record.id(), record.dimension().identifier().toString(),
                    RemnantMarkerRecord.blockX(pos), RemnantMarkerRecord.blockY(pos), RemnantMarkerRecord.blockZ(pos),
                    record.face(), record.messageFile(), previewText(definition.message()));
        }

        static WorldEntry from(RemnantMsgWorldListService.Entry entry) {
            return new WorldEntry(entry.id(), entry.dimension(), entry.x(), entry.y(), entry.z(), entry.face(), entry.messageFile(), entry.preview());
        }

        /**
         * The dimension is written without a null fallback, unlike messageFile and preview. Field
         * order must match decode.
         */
        static void encode(WorldEntry entry, FriendlyByteBuf buffer) {
            buffer.writeUUID(entry.uuid);
            buffer.writeUtf(entry.dimension, MAX_SHORT_LENGTH);
            buffer.writeInt(entry.x);
            buffer.writeInt(entry.y);
            buffer.writeInt(entry.z);
            // writeEnum writes the constant's ordinal, so both sides need the same Direction
            // order.
            buffer.writeEnum(entry.face);
            buffer.writeUtf(entry.messageFile == null ? "" : entry.messageFile, MAX_SHORT_LENGTH);
            buffer.writeUtf(entry.preview == null ? "" : entry.preview, MAX_SHORT_LENGTH);
        }

        static WorldEntry decode(FriendlyByteBuf buffer) {
            return new WorldEntry(buffer.readUUID(), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readEnum(Direction.class), buffer.readUtf(MAX_SHORT_LENGTH), buffer.readUtf(MAX_SHORT_LENGTH));
        }
    }

    /**
     * Keeps the level a record was found in, so delete and teleport act in that same level.
     */
    private record MarkerLookup(ServerLevel level, RemnantMarkerRecord record) {
    }

    /**
     * A null list is sent as empty, and null items as "". At most 2048 items are written, and the
     * count written matches that cap.
     */
    private static void writeList(FriendlyByteBuf buffer, List<String> values) {
        List<String> safe = values == null ? List.of() : values;
        buffer.writeInt(Math.min(2048, safe.size()));
        for (int i = 0; i < safe.size() && i < 2048; i++) {
            buffer.writeUtf(safe.get(i) == null ? "" : safe.get(i), MAX_SHORT_LENGTH);
        }
    }

    private static List<String> readList(FriendlyByteBuf buffer) {
        // The count is clamped to 0..2048 the same way writeList caps it, so a negative count
        // yields an empty list.
        int count = Math.max(0, Math.min(2048, buffer.readInt()));
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(buffer.readUtf(MAX_SHORT_LENGTH));
        }
        return values;
    }
}
