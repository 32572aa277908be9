/*
 * Carries quest editor and quest journal traffic over one channel. Client-side helpers build
 * request records, and the server queues each request as work. The server checks editor permission
 * or updates journal state, then replies with a response or snapshot record. That record's handler
 * passes its strings to client methods found by reflection. register must run before any send so
 * the four packet ids line up on both sides; it also installs notifyProgress as the progress
 * notifier, which pushes snapshots only to players in the shared viewer set that journal requests
 * add to and remove from.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.api.QuestImportAdapter;
import net.lorvifen.gameeditor.api.QuestImportAdapterRegistry;
import net.lorvifen.gameeditor.api.QuestImportEntry;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Owns quest networking; client-side handlers are looked up reflectively. */
public final class QuestNetwork {
    /**
     * Serves as both the advertised version and the acceptance test on each side, so a peer is
     * accepted only when its version string equals this one.
     */
    private static final String PROTOCOL = "1";
    /**
     * Length caps handed to writeUtf and readUtf; a longer string makes encoding or decoding fail
     * in the buffer. MAX_ACTION also bounds the response code, and MAX_PAYLOAD is 2 * 1024 * 1024
     * characters for pack, report and journal JSON.
     */
    private static final int MAX_ACTION = 32, MAX_TARGET = 192, MAX_REVISION = 96, MAX_MESSAGE = 512, MAX_PAYLOAD = 2_097_152;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * UUIDs of players whose journal is open. notifyProgress checks membership here, so progress
     * pushes reach only these players; close requests and closeViewer remove entries.
     */
    private static final Set<UUID> JOURNAL_VIEWERS = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by method name plus "#" plus parameter count, e.g. "receiveQuestJournal#1".
     */
    private static final ConcurrentHashMap<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "quests"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Incremented once per registerMessage call, so the call order in register fixes the ids at 0
     * through 3; changing that order changes the wire ids.
     */
    private static int packetId;
    /**
     * Guards register so a second call does nothing.
     */
    private static boolean registered;
    /**
     * Resolved on the first client dispatch only, which happens only when a client-bound packet is
     * handled, so server-side code paths never load the client class.
     */
    private static Class<?> clientClass;

    private QuestNetwork() {
    }

    /**
     * Synchronized together with the flag so concurrent or repeated calls register once: 0 editor
     * request, 1 editor response, 2 journal request, 3 journal snapshot.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, EditorRequestPacket.class, EditorRequestPacket::encode,
                EditorRequestPacket::decode, EditorRequestPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, EditorResponsePacket.class, EditorResponsePacket::encode,
                EditorResponsePacket::decode, EditorResponsePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, JournalRequestPacket.class, JournalRequestPacket::encode,
                JournalRequestPacket::decode, JournalRequestPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, JournalSnapshotPacket.class, JournalSnapshotPacket::encode,
                JournalSnapshotPacket::decode, JournalSnapshotPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        QuestProgressService.setNotifier(QuestNetwork::notifyProgress);
    }

    /**
     * Each editor helper below sends one request and fills unused fields with empty strings; the
     * record constructor then trims every field and lowercases the action.
     */
    public static void requestPackList() {
        CHANNEL.sendToServer(new EditorRequestPacket("list", "", "", ""));
    }

    public static void requestScoreTargets() {
        CHANNEL.sendToServer(new EditorRequestPacket("score_targets", "", "", ""));
    }

    public static void requestCatalog() {
        CHANNEL.sendToServer(new EditorRequestPacket("catalog", "", "", ""));
    }

    public static void requestPack(String packId) {
        CHANNEL.sendToServer(new EditorRequestPacket("load", packId, "", ""));
    }

    /**
     * The full pack JSON travels as the payload, bounded by MAX_PAYLOAD.
     */
    public static void validatePack(String snapshotJson) {
        CHANNEL.sendToServer(new EditorRequestPacket("validate", "", "", snapshotJson));
    }

    /**
     * expectedRevision reaches QuestPackStorage.save on the server together with the parsed
     * snapshot.
     */
    public static void savePack(String expectedRevision, String snapshotJson) {
        CHANNEL.sendToServer(new EditorRequestPacket("save", "", expectedRevision, snapshotJson));
    }

    public static void deletePack(String packId, String expectedRevision) {
        CHANNEL.sendToServer(new EditorRequestPacket("delete", packId, expectedRevision, ""));
    }

    /**
     * With no payload the server's selection is empty, so it calls adapter.preview() for the whole
     * source.
     */
    public static void requestImportPreview(String adapterId) {
        CHANNEL.sendToServer(new EditorRequestPacket("import_preview", adapterId, "", ""));
    }

    public static void requestImportCatalog(String adapterId) {
        CHANNEL.sendToServer(new EditorRequestPacket("import_catalog", adapterId, "", ""));
    }

    /**
     * Builds {"selected":[...]} from non-null, non-blank ids in sorted order, e.g. {"b", " ", "a"}
     * becomes ["a","b"]. A null or empty set sends an empty array, which the server treats like
     * the one-argument overload and answers with a full preview.
     */
    public static void requestImportPreview(String adapterId, Set<String> sourceIds) {
        JsonObject root = new JsonObject();
        JsonArray selected = new JsonArray();
        if (sourceIds != null) {
            sourceIds.stream().filter(value -> value != null && !value.isBlank()).sorted().forEach(selected::add);
        }
        root.add("selected", selected);
        CHANNEL.sendToServer(new EditorRequestPacket("import_preview", adapterId, "", GSON.toJson(root)));
    }

    /**
     * Journal helpers: open, refresh, track, abandon and accept each make the server add the
     * sender to the viewer set before it replies with a snapshot.
     */
    public static void openJournal() {
        CHANNEL.sendToServer(new JournalRequestPacket("open", ""));
    }

    public static void refreshJournal() {
        CHANNEL.sendToServer(new JournalRequestPacket("refresh", ""));
    }

    public static void trackQuest(String questId) {
        CHANNEL.sendToServer(new JournalRequestPacket("track", questId));
    }

    public static void abandonQuest(String questId) {
        CHANNEL.sendToServer(new JournalRequestPacket("abandon", questId));
    }

    public static void acceptQuest(String questId) {
        CHANNEL.sendToServer(new JournalRequestPacket("accept", questId));
    }

    /**
     * Removes the sender from the viewer set on the server; no snapshot is sent back.
     */
    public static void closeJournal() {
        CHANNEL.sendToServer(new JournalRequestPacket("close", ""));
    }

    /**
     * Server-side way to drop a viewer without a packet; a null player is ignored.
     */
    public static void closeViewer(ServerPlayer player) {
        if (player != null) JOURNAL_VIEWERS.remove(player.getUUID());
    }

    /**
     * Installed as the QuestProgressService notifier by register. Players without an open journal
     * get nothing.
     */
    public static void notifyProgress(ServerPlayer player) {
        if (player != null && JOURNAL_VIEWERS.contains(player.getUUID())) sendJournal(player);
    }

    /**
     * Builds a fresh snapshot from the player's current state for each send.
     */
    private static void sendJournal(ServerPlayer player) {
        if (player != null) {
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                    new JournalSnapshotPacket(QuestJournalSnapshot.create(player)));
        }
    }

    /**
     * Responses are addressed to the given player; with a null player nothing is sent.
     */
    private static void sendEditor(ServerPlayer player, String action, boolean success, String code,
                                    String message, String payload) {
        if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                new EditorResponsePacket(action, success, code, message, payload));
    }

    /**
     * Denied players also get a chat message; handleEditor then sends the failure response. A null
     * player returns false with no message.
     */
    private static boolean requireEditor(ServerPlayer player) {
        if (player != null && LorvifenGameEditorUtil.canEdit(player)) return true;
        if (player != null) DrmMinecraft.message(player, LorvifenGameEditorText.translatable(
                "message.lorvifen.quest.editor_permission"), false);
        return false;
    }

    /**
     * Runs as queued work on the server. Every case ends by calling sendEditor with its action
     * name, and any exception becomes an "io" failure response, so the client hears back about the
     * action it sent.
     */
    private static void handleEditor(ServerPlayer player, EditorRequestPacket packet) {
        if (!requireEditor(player)) {
            sendEditor(player, packet.action, false, "permission", "OP permission required.", "");
            return;
        }
        try {
            switch (packet.action) {
                // Lists stored pack summaries under "packs".
                case "list" -> {
                    JsonObject root = new JsonObject();
                    JsonArray packs = new JsonArray();
                    for (QuestPackStorage.PackSummary summary : QuestPackStorage.list()) {
                        packs.add(summary.toJson());
                    }
                    root.add("packs", packs);
                    sendEditor(player, "list", true, "ok", "", GSON.toJson(root));
                }
                // Score target catalog built from the player's server.
                case "score_targets" -> sendEditor(player, "score_targets", true, "ok", "",
                        GSON.toJson(QuestScoreTargets.catalog(player.getServer())));
                // Flattens every registered quest into id, title, description, chapter and leaf
                // objectives. When the pack lookup finds nothing, the chapter stays "".
                case "catalog" -> {
                    JsonObject root = new JsonObject();
                    JsonArray quests = new JsonArray();
                    for (QuestDefinition quest : QuestRegistry.all()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", quest.fullId());
                        entry.addProperty("title", quest.title());
                        entry.addProperty("description", quest.description());
                        QuestPackSnapshot pack = QuestRegistry.pack(quest.packId()).orElse(null);
                        String chapter = "";
                        if (pack != null) {
                            // Chapter comes from the pack's questIndex keyed by the short quest
                            // id, e.g. questIndex {"q1":{"chapter":"intro"}} gives quest q1
                            // chapter "intro".
                            JsonObject index = QuestJson.object(pack.pack(), "questIndex");
                            chapter = QuestJson.string(QuestJson.object(index, quest.id()), "chapter", "");
                        }
                        entry.addProperty("chapter", chapter);
                        JsonArray objectives = new JsonArray();
                        // Only leaf objectives are listed, in depth-first order; group nodes add
                        // just their children.
                        appendObjectiveCatalog(quest.objectives(), objectives);
                        entry.add("objectives", objectives);
                        quests.add(entry);
                    }
                    root.add("quests", quests);
                    sendEditor(player, "catalog", true, "ok", "", GSON.toJson(root));
                }
                case "load" -> sendEditor(player, "load", true, "ok", "",
                        QuestPackStorage.load(packet.target).toJson());
                // The report's valid flag doubles as the success flag, with code "validation" when
                // invalid; the report JSON is the payload either way.
                case "validate" -> {
                    QuestValidationReport report = QuestValidator.validate(QuestPackSnapshot.parse(packet.payload));
                    sendEditor(player, "validate", report.valid(), report.valid() ? "ok" : "validation",
                            report.summary(), GSON.toJson(report.toJson()));
                }
                // The payload is the stored snapshot JSON when the result carries a snapshot,
                // otherwise the validation report. The client tells the two apart by success and
                // code.
                case "save" -> {
                    QuestPackStorage.SaveResult result = QuestPackStorage.save(
                            QuestPackSnapshot.parse(packet.payload), packet.revision);
                    String payload = result.snapshot() == null ? GSON.toJson(result.validation().toJson())
                            : result.snapshot().toJson();
                    sendEditor(player, "save", result.success(), result.code(), result.message(), payload);
                }
                case "delete" -> {
                    // Delete reuses SaveResult for success, code and message and sends no payload.
                    QuestPackStorage.SaveResult result = QuestPackStorage.delete(packet.target, packet.revision);
                    sendEditor(player, "delete", result.success(), result.code(), result.message(), "");
                }
                // Checks in order: unknown adapter id, adapter not available, then preview. An
                // empty selection (no payload, blank or malformed JSON, or no usable ids) falls
                // back to a full preview.
                case "import_preview" -> {
                    QuestImportAdapter adapter = QuestImportAdapterRegistry.find(packet.target).orElse(null);
                    if (adapter == null) {
                        sendEditor(player, "import_preview", false, "missing_adapter",
                                "Quest import adapter is not registered: " + packet.target, "");
                    } else if (!adapter.available()) {
                        sendEditor(player, "import_preview", false, "source_unavailable",
                                adapter.label() + " is not installed on this server.", "");
                    } else {
                        Set<String> selected = importSelection(packet.payload);
                        QuestImportPreview preview = selected.isEmpty()
                                ? adapter.preview() : adapter.preview(selected);
                        sendEditor(player, "import_preview", true, "ok", "",
                                GSON.toJson(preview.toJson()));
                    }
                }
                // The break statements leave the switch early after a failure reply. Entries carry
                // id, category, title and description from the adapter.
                case "import_catalog" -> {
                    QuestImportAdapter adapter = QuestImportAdapterRegistry.find(packet.target).orElse(null);
                    if (adapter == null) {
                        sendEditor(player, "import_catalog", false, "missing_adapter",
                                "Quest import adapter is not registered: " + packet.target, "");
                        break;
                    }
                    if (!adapter.available()) {
                        sendEditor(player, "import_catalog", false, "source_unavailable",
                                adapter.label() + " is not installed on this server.", "");
                        break;
                    }
                    JsonObject root = new JsonObject();
                    root.addProperty("adapter", adapter.id());
                    root.addProperty("label", adapter.label());
                    JsonArray entries = new JsonArray();
                    for (QuestImportEntry source : adapter.entries()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", source.id());
                        entry.addProperty("category", source.category());
                        entry.addProperty("title", source.title());
                        entry.addProperty("description", source.description());
                        entries.add(entry);
                    }
                    root.add("entries", entries);
                    sendEditor(player, "import_catalog", true, "ok", "", GSON.toJson(root));
                }
                // Actions arrive trimmed and lowercased, so "LIST" matches "list". Anything else,
                // e.g. "rename", gets "invalid_action".
                default -> sendEditor(player, packet.action, false, "invalid_action",
                        "Unknown quest editor action.", "");
            }
        } catch (Exception exception) {
            // Every exception maps to code "io", including JSON parse errors. A null message
            // becomes the text "null" through String.valueOf.
            sendEditor(player, packet.action, false, "io", String.valueOf(exception.getMessage()), "");
        }
    }

    /**
     * Uses getMethod, so only public methods are found. The result is cached under name and
     * parameter count, so later calls skip reflection.
     */
    private static Method clientMethod(String name, Class<?>... parameterTypes) throws ReflectiveOperationException {
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) return cached;
        Class<?> type = clientClass;
        if (type == null) {
            type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
            clientClass = type;
        }
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Static methods are invoked with a null receiver. Lookup failures, and exceptions thrown
     * inside the client method (wrapped as InvocationTargetException), are logged rather than
     * rethrown.
     */
    private static void invokeClient(String method, Class<?>[] parameterTypes, Object... args) {
        try {
            clientMethod(method, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LorvifenGameEditorMod.log("quest client dispatch failed: " + method + ": " + exception);
        }
    }

    /**
     * The compact constructor runs both when a client builds a request and when the server decodes
     * one, so the server always sees a trimmed, lowercased action. The payload is left untrimmed
     * so the JSON passes through unchanged.
     */
    private record EditorRequestPacket(String action, String target, String revision, String payload) {
        EditorRequestPacket {
            action = clean(action).toLowerCase();
            target = clean(target);
            revision = clean(revision);
            payload = payload == null ? "" : payload;
        }

        /**
         * Field order here must match the read order in decode.
         */
        static void encode(EditorRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.action, MAX_ACTION);
            buffer.writeUtf(packet.target, MAX_TARGET);
            buffer.writeUtf(packet.revision, MAX_REVISION);
            buffer.writeUtf(packet.payload, MAX_PAYLOAD);
        }

        static EditorRequestPacket decode(FriendlyByteBuf buffer) {
            return new EditorRequestPacket(buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_TARGET),
                    buffer.readUtf(MAX_REVISION), buffer.readUtf(MAX_PAYLOAD));
        }

        /**
         * Defers the work to the queued task and reads the sender inside it; handleEditor copes
         * with a null sender by sending nothing.
         */
        static void handle(EditorRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> handleEditor(context.getSender(), packet));
            context.setPacketHandled(true);
        }
    }

    /**
     * No compact constructor: encode applies clean instead, so null fields from server code are
     * written as empty strings. The code shares the MAX_ACTION cap.
     */
    private record EditorResponsePacket(String action, boolean success, String code,
                                        String message, String payload) {
        static void encode(EditorResponsePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(clean(packet.action), MAX_ACTION);
            buffer.writeBoolean(packet.success);
            buffer.writeUtf(clean(packet.code), MAX_ACTION);
            buffer.writeUtf(clean(packet.message), MAX_MESSAGE);
            buffer.writeUtf(packet.payload == null ? "" : packet.payload, MAX_PAYLOAD);
        }

        static EditorResponsePacket decode(FriendlyByteBuf buffer) {
            return new EditorResponsePacket(buffer.readUtf(MAX_ACTION), buffer.readBoolean(),
                    buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_MESSAGE),
                    buffer.readUtf(MAX_PAYLOAD));
        }

        /**
         * Forwards the five fields to the client's receiveQuestEditorResponse(String, boolean,
         * String, String, String). boolean.class matches the primitive parameter, and invoke
         * unboxes the boxed flag.
         */
        static void handle(EditorResponsePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("receiveQuestEditorResponse",
                    new Class<?>[]{String.class, boolean.class, String.class, String.class, String.class},
                    packet.action, packet.success, packet.code, packet.message, packet.payload));
            context.setPacketHandled(true);
        }
    }

    /**
     * The target carries a quest id for track, abandon and accept and is empty otherwise.
     */
    private record JournalRequestPacket(String action, String target) {
        JournalRequestPacket {
            action = clean(action).toLowerCase();
            target = clean(target);
        }

        static void encode(JournalRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.action, MAX_ACTION);
            buffer.writeUtf(packet.target, MAX_TARGET);
        }

        static JournalRequestPacket decode(FriendlyByteBuf buffer) {
            return new JournalRequestPacket(buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_TARGET));
        }

        /**
         * A null sender stops the task. Unknown actions are dropped with no reply. Track, abandon
         * and accept mark the player as a viewer, apply the change, then send a snapshot so the
         * client sees the result.
         */
        static void handle(JournalRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) return;
                switch (packet.action) {
                    case "open", "refresh" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        sendJournal(player);
                    }
                    case "track" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        QuestProgressService.track(player, packet.target);
                        sendJournal(player);
                    }
                    case "abandon" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        QuestProgressService.abandon(player, null, packet.target);
                        sendJournal(player);
                    }
                    case "accept" -> {
                        JOURNAL_VIEWERS.add(player.getUUID());
                        QuestProgressService.startFromJournal(player, packet.target);
                        sendJournal(player);
                    }
                    case "close" -> JOURNAL_VIEWERS.remove(player.getUUID());
                    default -> {
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * A null payload is written as "{}" so the client always receives a JSON object string.
     */
    private record JournalSnapshotPacket(String payload) {
        static void encode(JournalSnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.payload == null ? "{}" : packet.payload, MAX_PAYLOAD);
        }

        static JournalSnapshotPacket decode(FriendlyByteBuf buffer) {
            return new JournalSnapshotPacket(buffer.readUtf(MAX_PAYLOAD));
        }

        /**
         * Forwards the snapshot JSON to the client's receiveQuestJournal(String).
         */
        static void handle(JournalSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("receiveQuestJournal",
                    new Class<?>[]{String.class}, packet.payload));
            context.setPacketHandled(true);
        }
    }

    /**
     * Maps null to "" so writeUtf and string switches never see null.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Reads ids from the "selected" array, trimmed, without blanks, de-duplicated in first-seen
     * order, e.g. ["a"," a ","b"] gives [a, b]. Any RuntimeException (not JSON, not an object, a
     * non-primitive element) stops parsing and keeps the ids collected so far.
     */
    private static Set<String> importSelection(String payload) {
        Set<String> out = new LinkedHashSet<>();
        if (payload == null || payload.isBlank()) return out;
        try {
            JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
            for (JsonElement element : QuestJson.array(root, "selected")) {
                String id = clean(element.getAsString());
                if (!id.isBlank()) out.add(id);
            }
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    /**
     * Recurses through groups so only leaves are emitted. The title is the plain text of the
     * source's "title", falling back to the objective id.
     */
    private static void appendObjectiveCatalog(QuestDefinition.Objective objective, JsonArray out) {
        if (objective.group()) {
            for (QuestDefinition.Objective child : objective.children()) appendObjectiveCatalog(child, out);
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", objective.id());
        entry.addProperty("title", QuestJson.plainText(objective.source().get("title"), objective.id()));
        out.add(entry);
    }

}
