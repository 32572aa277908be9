/*
 * Carries the admin editor's traffic over one channel. On the client, static calls wrap each
 * action in a RequestPacket. On the server, handle dispatches each request by kind after rate
 * limiting and permission checks, and replies go back as ResponsePackets that the client forwards
 * by reflection to its receiver. VIEWERS records which target each open viewer is watching, so a
 * successful mutation can push fresh snapshots to every other viewer of that target. Batch
 * mutations only acknowledge and park a refresh in DEFERRED_REFRESHES. Tick later sends it, or a
 * plain mutation, an open or snapshot of the same target, or a closing viewer brings it forward.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DrmAdminNetwork {
    /**
     * Per-field string limits shared by encode and decode. MAX_TARGET of 40 covers the
     * 36-character UUID text and also caps the policy request id, which travels in the same field.
     */
    private static final String PROTOCOL = "1"; private static final int MAX_KIND = 32, MAX_TARGET = 40, MAX_SECTION = 32, MAX_ACTION = 32, MAX_KEY = 256, MAX_VALUE = 256 * 1024, MAX_PAYLOAD = 4 * 1024 * 1024;
    /**
     * The channel reports PROTOCOL as its version and accepts a peer on either side only when the
     * peer's version equals that string.
     */
    private static final net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "admin"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Maps each viewing player's UUID to the target UUID whose snapshot they have open. Entries
     * are dropped on close or disconnect, or when a refresh finds the viewer offline or no longer
     * permitted.
     */
    private static final Map<UUID, UUID> VIEWERS = new ConcurrentHashMap<>();
    /**
     * Last request time per player, for the 500 ms limit on every kind except close and
     * trainer_detail.
     */
    private static final Map<UUID, Long> REQUEST_TIMES = new ConcurrentHashMap<>();
    /**
     * Last trainer_detail time per player, kept apart so previews have their own 250 ms limit.
     */
    private static final Map<UUID, Long> PREVIEW_TIMES = new ConcurrentHashMap<>();
    /**
     * Per server, the targets with a parked batch refresh and the nanoTime deadline at which tick
     * sends it. Weak keys let a stopped server's entry be collected.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> DEFERRED_REFRESHES = new WeakHashMap<>();
    private static final long BATCH_REFRESH_TIMEOUT = TimeUnit.SECONDS.toNanos(30);
    /**
     * clientClass caches the reflected client receiver, and packetId numbers messages in
     * registration order.
     */
    private static volatile Class<?> clientClass; private static int packetId; private static boolean registered;
    private DrmAdminNetwork() { }

    /**
     * Only the first call has an effect: it registers the request message as id 0 and the response
     * as id 1, and later calls return at once. The ids come only from this order, so it has to
     * stay the same on client and server.
     */
    public static synchronized void register() {
        if (registered) return; registered = true;
        CHANNEL.registerMessage(packetId++, RequestPacket.class, RequestPacket::encode, RequestPacket::decode, RequestPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ResponsePacket.class, ResponsePacket::encode, ResponsePacket::decode, ResponsePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }
    /**
     * Sends an empty target, and the server opens the viewer on the sending player.
     */
    public static void open() { CHANNEL.sendToServer(new RequestPacket("open", "", 0, "", "", "", "")); }
    /**
     * The trainer id travels in the key field. A null target is sent as empty text, which the
     * server parses back to null.
     */
    public static void requestTrainerDetail(UUID target, String trainerUuid) {
        CHANNEL.sendToServer(new RequestPacket("trainer_detail", target == null ? "" : target.toString(), 0, "", "", trainerUuid, ""));
    }
    public static void requestSnapshot(UUID target) {
        CHANNEL.sendToServer(new RequestPacket("snapshot", target == null ? "" : target.toString(), 0, "", "", "", ""));
    }
    public static void mutate(UUID target, long revision, String section, String action, String key, String value) { CHANNEL.sendToServer(new RequestPacket("mutate", target == null ? "" : target.toString(), revision, section, action, key, value)); }
    /**
     * Takes the same fields as mutate, but the server only acknowledges the change and defers the
     * viewer refresh for the target.
     */
    public static void mutateBatch(UUID target, long revision, String section, String action, String key, String value) { CHANNEL.sendToServer(new RequestPacket("batch_mutate", target == null ? "" : target.toString(), revision, section, action, key, value)); }
    /**
     * Each call resets the deadline to 30 s from now, so a steady stream of batch mutations keeps
     * pushing the refresh back. Putting an existing key again leaves its place in the
     * LinkedHashMap order unchanged.
     */
    private static void deferRefresh(MinecraftServer server, UUID target) { DEFERRED_REFRESHES.computeIfAbsent(server, ignored -> new LinkedHashMap<>()).put(target, System.nanoTime() + BATCH_REFRESH_TIMEOUT); }
    /**
     * Returns true only when a refresh was pending for the target, and removes it so the caller's
     * own refresh replaces it.
     */
    private static boolean finishRefresh(MinecraftServer server, UUID target) { final Map<UUID, Long> pending = DEFERRED_REFRESHES.get(server); return pending != null && pending.remove(target) != null; }
    /**
     * Sends at most one due refresh per call, choosing the first due entry in insertion order, and
     * drops the server's map once it is empty. If admin is disabled in the config, all pending
     * refreshes are discarded instead.
     */
    public static void tick(MinecraftServer server) {
        final Map<UUID, Long> pending = DEFERRED_REFRESHES.get(server); if (pending == null || pending.isEmpty()) return;
        if (!DrmAdminConfig.get(server).enabled()) { DEFERRED_REFRESHES.remove(server); return; }
        final long now = System.nanoTime(); UUID due = null;
        // Comparing the difference with zero, rather than the two values, keeps the check right if
        // nanoTime wraps. For example, deadline 100 and now 130 give 30 ≥ 0, so that entry is due.
        for (final var entry : pending.entrySet()) if (now - entry.getValue() >= 0) { due = entry.getKey(); break; }
        if (due != null) { pending.remove(due); refreshViewers(server, due, "ok"); }
        if (pending.isEmpty()) DEFERRED_REFRESHES.remove(server);
    }
    /**
     * The request id rides in the target field and the policy JSON in value. The server echoes the
     * id back so the client can match replies to requests.
     */
    public static void policy(String requestId, boolean save, long revision, String payload) { CHANNEL.sendToServer(new RequestPacket(save ? "policy_set" : "policy_get", requestId, revision, "", "", "", payload)); }
    public static void close() { CHANNEL.sendToServer(new RequestPacket("close", "", 0, "", "", "", "")); }
    public static void refreshViewers(MinecraftServer server, UUID target, String code) { refreshViewers(server, target, code, null, ""); }
    /**
     * Pushes a snapshot of the target to every other viewer of it. Snapshots are cached per
     * mayManageAll value, so at most two are built per call and shared among viewers with the same
     * value. When an initiator is given, its own payload seeds the cache entry for its value.
     */
    private static void refreshViewers(MinecraftServer server, UUID target, String code, ServerPlayer initiator, String initiatingPayload) {
        if (server == null || target == null || !DrmAdminConfig.get(server).enabled()) return;
        // A blank initiating payload means the initiator's snapshot already failed. In that case
        // no viewer gets a new attempt; each receives snapshot_error with an empty payload, and
        // the same happens for all later viewers once any built snapshot comes back blank.
        final Map<Boolean, String> snapshots = new HashMap<>(); boolean initiatingFailed = initiator != null && initiatingPayload.isBlank();
        if (initiator != null) snapshots.put(DrmAdminAuthorization.mayManageAll(initiator), initiatingPayload);
        // Walks a copy of the entries, so removals inside the loop do not affect the iteration.
        for (var link : new ArrayList<>(VIEWERS.entrySet())) {
            // Skips viewers of other targets and the initiator, who has already been answered.
            if (!target.equals(link.getValue()) || initiator != null && link.getKey().equals(initiator.getUUID())) continue;
            final ServerPlayer actor = server.getPlayerList().getPlayer(link.getKey());
            // A viewer who has logged off or lost permission for the target is unregistered
            // instead of being sent anything.
            if (actor == null || !DrmAdminAuthorization.mayTarget(actor, target)) { VIEWERS.remove(link.getKey()); continue; }
            final boolean manageAll = DrmAdminAuthorization.mayManageAll(actor);
            String payload = initiatingFailed ? "" : snapshots.get(manageAll); if (payload == null) { payload = safeSnapshot(actor, target); snapshots.put(manageAll, payload); initiatingFailed = payload.isBlank(); }
            send(actor, "snapshot", !payload.isBlank(), payload.isBlank() ? "snapshot_error" : code, payload);
        }
    }
    /**
     * Unregisters the viewer. If its target had a parked batch refresh, the deadline moves to now,
     * so the next tick sends it to the remaining viewers.
     */
    public static void closeViewer(ServerPlayer player) {
        if (player == null) return; final UUID target = VIEWERS.remove(player.getUUID());
        final Map<UUID, Long> pending = DEFERRED_REFRESHES.get(player.getServer());
        if (pending != null && target != null && pending.containsKey(target)) pending.put(target, System.nanoTime());
    }
    /**
     * Also forgets both rate-limit timestamps, so a player who reconnects starts unthrottled.
     */
    public static void disconnected(ServerPlayer player) { closeViewer(player); if (player != null) REQUEST_TIMES.remove(player.getUUID()); if (player != null) PREVIEW_TIMES.remove(player.getUUID()); }

    /**
     * Dispatches server-side in a fixed order. close needs no checks, and trainer_detail has its
     * own throttle and is answered by the trainer service. Every other kind passes the shared
     * throttle, then policy requests go to the policy service ahead of the enabled and mayOpen
     * checks, so they are answered even while admin is disabled.
     */
    private static void handle(ServerPlayer actor, RequestPacket packet) {
        if (actor == null) return; if ("close".equals(packet.kind())) { closeViewer(actor); return; }
        if ("trainer_detail".equals(packet.kind())) {
            // The timestamp is stored even when the request is then dropped without a reply. With
            // requests at 0, 200 and 400 ms, only the first is answered, because 400 − 200 = 200
            // is still under 250.
            final UUID target = parseUuid(packet.target()); final long now = System.nanoTime(); final Long last = PREVIEW_TIMES.put(actor.getUUID(), now);
            if (last != null && now - last < TimeUnit.MILLISECONDS.toNanos(250)) return;
            final JsonObject result = CobbleTrainerAdminService.detail(actor, target, packet.key());
            final boolean ok = result.get("success").getAsBoolean(); send(actor, "trainer_detail", ok, ok ? "ok" : "trainer_unavailable", result.toString()); return;
        }
        // As with previews, every attempt refreshes the timestamp. Requests at 0, 300 and 600 ms
        // get only the first answered, since 600 − 300 = 300 is under 500.
        final long now = System.nanoTime(); final Long last = REQUEST_TIMES.put(actor.getUUID(), now);
        // Policy rejections carry the request id in a JSON body so the client can pair them with
        // requests. Other kinds get an empty result.
        if (last != null && now - last < TimeUnit.MILLISECONDS.toNanos(500)) { if (packet.kind().startsWith("policy_")) { final JsonObject response = new JsonObject(); response.addProperty("requestId", packet.target()); send(actor, "policy", false, "rate_limited", response.toString()); } else send(actor, "result", false, "rate_limited", ""); return; }
        if ("policy_get".equals(packet.kind()) || "policy_set".equals(packet.kind())) { final var result = DrmAdminPolicyService.request(actor, "policy_set".equals(packet.kind()), packet.revision(), packet.value(), packet.target()); send(actor, "policy", result.success(), result.code(), result.payload()); return; }
        // Finding admin disabled also closes any viewer this player had open.
        if (!DrmAdminConfig.get(actor.getServer()).enabled()) { closeViewer(actor); DrmMinecraft.message(actor, LorvifenGameEditorText.translatable("screen.lorvifen.admin.status.admin_disabled"), false); send(actor, "denied", false, "admin_disabled", ""); return; }
        if (!DrmAdminAuthorization.mayOpen(actor)) { DrmMinecraft.message(actor, LorvifenGameEditorText.translatable("message.lorvifen.admin.permission"), false); send(actor, "denied", false, "permission", ""); return; }
        switch (packet.kind()) {
            // Open views the actor's own data, with no mayTarget check.
            case "open" -> { final UUID target = actor.getUUID(); VIEWERS.put(actor.getUUID(), target); sendSnapshot(actor, "open", target); }
            case "snapshot" -> {
                final UUID target = parseUuid(packet.target());
                if (!DrmAdminAuthorization.mayTarget(actor, target)) { send(actor, "snapshot", false, "permission", ""); return; }
                // Refreshes the player directory first, so an offline player seen only in
                // usercache.json or the playerdata files counts as known.
                final DrmAdminSavedData data = DrmAdminSavedData.get(actor.getServer()); DrmAdminPlayerDirectory.refresh(actor.getServer(), data);
                // Fails only when the target is neither recorded in saved data nor online.
                if (!data.known(target) && DrmAdminPlayerDirectory.online(actor.getServer(), target) == null) { send(actor, "snapshot", false, "unknown_player", ""); return; }
                VIEWERS.put(actor.getUUID(), target); sendSnapshot(actor, "snapshot", target);
            }
            case "mutate", "batch_mutate" -> {
                final UUID target = parseUuid(packet.target());
                final var result = DrmAdminMutationService.mutate(actor, target, packet.revision(), packet.section(), packet.action(), packet.key(), packet.value());
                if ("batch_mutate".equals(packet.kind())) {
                    final JsonObject acknowledgement = new JsonObject();
                    acknowledgement.addProperty("targetId", target == null ? "" : target.toString()); acknowledgement.addProperty("section", packet.section());
                    // The acknowledgement carries both the revision the client sent and the one
                    // after the mutation.
                    acknowledgement.addProperty("key", packet.key()); acknowledgement.addProperty("previousRevision", packet.revision()); acknowledgement.addProperty("revision", result.revision());
                    // Batch mutations only acknowledge; viewer snapshots are deferred until the batch finishes or times out.
                    if (result.success() && target != null) deferRefresh(actor.getServer(), target);
                    send(actor, "batch_result", result.success(), result.code(), acknowledgement.toString());
                } else {
                    // A snapshot is built after success and also after a revision conflict, so the
                    // client gets current data to retry against. Otherwise, or when the actor may
                    // not target this player, the payload is empty.
                    final String payload = (result.success() || "revision_conflict".equals(result.code())) && target != null && DrmAdminAuthorization.mayTarget(actor, target) ? safeSnapshot(actor, target) : "";
                    // A change that was applied but whose snapshot failed is reported as
                    // applied_snapshot_error, with success still true.
                    send(actor, "result", result.success(), result.success() && payload.isBlank() ? "applied_snapshot_error" : result.code(), payload);
                    // A direct mutation cancels any parked batch refresh and refreshes the other
                    // viewers at once. Viewers with the same mayManageAll value as the actor reuse
                    // the actor's payload.
                    if (result.success() && target != null) { finishRefresh(actor.getServer(), target); refreshViewers(actor.getServer(), target, result.code(), actor, payload); }
                }
            }
            default -> send(actor, "result", false, "invalid_request", "");
        }
    }
    /**
     * Sends the actor a snapshot under the given kind; a blank payload becomes snapshot_error plus
     * a chat message. If a batch refresh was pending for the target, this call takes it over and
     * pushes the same payload to the other viewers.
     */
    private static void sendSnapshot(ServerPlayer actor, String kind, UUID target) { final boolean finishingBatch = finishRefresh(actor.getServer(), target); final String payload = safeSnapshot(actor, target); if (payload.isBlank()) DrmMinecraft.message(actor, LorvifenGameEditorText.translatable("screen.lorvifen.admin.status.snapshot_error"), false); send(actor, kind, !payload.isBlank(), payload.isBlank() ? "snapshot_error" : "ok", payload); if (finishingBatch) refreshViewers(actor.getServer(), target, "ok", actor, payload); }
    /**
     * Runs the snapshot inside a read budget that is closed on every path. Any runtime or linkage
     * failure is logged and turned into an empty string, which every caller treats as the failure
     * signal.
     */
    private static String safeSnapshot(ServerPlayer actor, UUID target) { try (DrmAdminReadBudget budget = DrmAdminReadBudget.begin()) { return DrmAdminSnapshotService.snapshot(actor, target); } catch (RuntimeException | LinkageError exception) { LorvifenGameEditorMod.log("DRM Admin snapshot failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage()); return ""; } }
    private static void send(ServerPlayer player, String kind, boolean success, String code, String payload) { if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new ResponsePacket(kind, success, code, payload)); }
    /**
     * Null, blank or malformed text yields null rather than an exception.
     */
    private static UUID parseUuid(String value) { try { return UUID.fromString(value == null ? "" : value.trim()); } catch (IllegalArgumentException ignored) { return null; } }
    private static void receiveClient(ResponsePacket packet) {
        // The client receiver is found by name at runtime and cached in clientClass after the
        // first lookup, so this class holds no compile-time link to it. Lookup or invocation
        // failures are logged, and the response is dropped.
        try { Class<?> type = clientClass; if (type == null) { type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient"); clientClass = type; }
            type.getMethod("receiveAdminResponse", String.class, boolean.class, String.class, String.class).invoke(null, packet.kind(), packet.success(), packet.code(), packet.payload()); }
        catch (ReflectiveOperationException | RuntimeException exception) { LorvifenGameEditorMod.log("DRM Admin client dispatch failed: " + exception.getMessage()); }
    }
    private static String clean(String value) { return value == null ? "" : value.trim(); }
    private record RequestPacket(String kind, String target, long revision, String section, String action, String key, String value) {
        /**
         * Normalizes both when sending and after decode. Kind, section and action are trimmed and
         * lower-cased, and target is trimmed; key and value are kept verbatim, apart from null
         * becoming empty.
         */
        RequestPacket { kind = clean(kind).toLowerCase(Locale.ROOT); target = clean(target); section = clean(section).toLowerCase(Locale.ROOT); action = clean(action).toLowerCase(Locale.ROOT); key = key == null ? "" : key; value = value == null ? "" : value; }
        /**
         * Field order and limits here have to match decode exactly.
         */
        static void encode(RequestPacket packet, FriendlyByteBuf buffer) { buffer.writeUtf(packet.kind(), MAX_KIND); buffer.writeUtf(packet.target(), MAX_TARGET); buffer.writeLong(packet.revision()); buffer.writeUtf(packet.section(), MAX_SECTION); buffer.writeUtf(packet.action(), MAX_ACTION); buffer.writeUtf(packet.key(), MAX_KEY); buffer.writeUtf(packet.value(), MAX_VALUE); }
        static RequestPacket decode(FriendlyByteBuf buffer) { return new RequestPacket(buffer.readUtf(MAX_KIND), buffer.readUtf(MAX_TARGET), buffer.readLong(), buffer.readUtf(MAX_SECTION), buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_KEY), buffer.readUtf(MAX_VALUE)); }
        /**
         * Takes the sender from the context and runs the handler through enqueueWork, not inside
         * this call.
         */
        static void handle(RequestPacket packet, Supplier<NetworkEvent.Context> supplier) { final NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> DrmAdminNetwork.handle(context.getSender(), packet)); context.setPacketHandled(true); }
    }
    private record ResponsePacket(String kind, boolean success, String code, String payload) {
        /**
         * code shares the 32-character MAX_KIND limit in encode and decode, while payload may be
         * up to MAX_PAYLOAD.
         */
        ResponsePacket { kind = clean(kind); code = clean(code); payload = payload == null ? "" : payload; }
        static void encode(ResponsePacket packet, FriendlyByteBuf buffer) { buffer.writeUtf(packet.kind(), MAX_KIND); buffer.writeBoolean(packet.success()); buffer.writeUtf(packet.code(), MAX_KIND); buffer.writeUtf(packet.payload(), MAX_PAYLOAD); }
        static ResponsePacket decode(FriendlyByteBuf buffer) { return new ResponsePacket(buffer.readUtf(MAX_KIND), buffer.readBoolean(), buffer.readUtf(MAX_KIND), buffer.readUtf(MAX_PAYLOAD)); }
        static void handle(ResponsePacket packet, Supplier<NetworkEvent.Context> supplier) { final NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> DrmAdminNetwork.receiveClient(packet)); context.setPacketHandled(true); }
    }
}
