/*
 * Tracks, per player, the one shop screen that player has open on an NPC, and gates trade and
 * refresh requests against it. register checks that the player and NPC are alive and within 12
 * blocks, then records the dimension, NPC UUID and storage key; later authorization calls recheck
 * these and drop views that no longer pass. Views that share a storage key, dimension and NPC
 * count as one shop: broadcastShopUpdate pushes a changed document to all of them. tick groups
 * them the same way, loads each stored shop once, applies due restocks, saves, and resends the
 * result.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ShopRuntimeViewTracker {
    /**
     * tick runs a restock pass only on every twentieth call that finds views registered.
     */
    private static final int RESTOCK_CHECK_INTERVAL_TICKS = 20;
    /**
     * Delay, in game ticks, before a restock whose save failed is retried; also the minimum gap
     * between save-failure messages to one player.
     */
    private static final int SAVE_RETRY_TICKS = 100;
    /**
     * With MAX_TRADE_REQUESTS_PER_WINDOW this allows at most 20 trade requests per 20-tick window
     * per view.
     */
    private static final int TRADE_RATE_WINDOW_TICKS = 20;
    private static final int MAX_TRADE_REQUESTS_PER_WINDOW = 20;
    private static final int REFRESH_COOLDOWN_TICKS = 20;
    /**
     * Squared 12-block reach, compared directly with distanceToSqr so no square root is needed.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0D * 12.0D;
    /**
     * Keyed by player UUID, so a player holds at most one view and registering again replaces the
     * earlier one.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();
    /**
     * Shared countdown for all views, not kept per view.
     */
    private static int ticksUntilRestockCheck = RESTOCK_CHECK_INTERVAL_TICKS;

    private ShopRuntimeViewTracker() {
    }

    /**
     * Returns false and stores nothing when the player or NPC is missing, dead or out of reach.
     * Dimension and NPC UUID are not checked here because this call captures them. The schedule is
     * seeded from the document so the first restock pass knows when stock is next due.
     */
    public static boolean register(ServerPlayer player, int entityId, String shopTarget, ShopDocument document) {
        if (player == null || document == null) return false;
        net.minecraft.world.entity.LivingEntity npc = ShopRuntimeStore.findNpc(player, entityId);
        if (!validInteraction(player, npc, null, null)) return false;
        View view = new View(player, entityId, ShopRuntimeStore.normalizeTarget(shopTarget),
                dimensionId(player), npc.getUUID(), ShopRuntimeStore.storageKey(npc, shopTarget));
        view.updateRestockSchedule(document, ShopRuntimeStore.restockTime(player, document));
        VIEWS.put(player.getUUID(), view);
        return true;
    }

    /**
     * If the stored shop cannot be loaded, no view is registered and later authorize calls fail.
     */
    public static void register(ServerPlayer player, int entityId, String shopTarget) {
        ShopRuntimeStore.RuntimeShop runtime = ShopRuntimeStore.load(player, entityId, shopTarget);
        if (runtime != null) register(player, entityId, shopTarget, runtime.document());
    }

    /**
     * False when there is no valid matching view, or when this view has already used 20 trade
     * requests in the current window.
     */
    public static boolean authorizeTrade(ServerPlayer player, int entityId, String shopTarget) {
        View view = authorizedView(player, entityId, shopTarget);
        return view != null && view.consumeTradeRequest(ShopRuntimeStore.gameTime(player));
    }

    /**
     * Allows at most one refresh per 20 ticks per view.
     */
    public static boolean authorizeRefresh(ServerPlayer player, int entityId, String shopTarget) {
        View view = authorizedView(player, entityId, shopTarget);
        return view != null && view.consumeRefreshRequest(ShopRuntimeStore.gameTime(player));
    }

    public static boolean hasAuthorizedView(ServerPlayer player, int entityId, String shopTarget) {
        return authorizedView(player, entityId, shopTarget) != null;
    }

    /**
     * A view that is valid but for another shop is left in place. An invalid one is removed with
     * the two-argument remove, so a newer view stored under the same UUID in the meantime is kept.
     */
    private static View authorizedView(ServerPlayer player, int entityId, String shopTarget) {
        if (player == null) return null;
        View view = VIEWS.get(player.getUUID());
        if (view != null && view.matches(entityId, shopTarget) && view.valid()) return view;
        if (view != null && !view.valid()) VIEWS.remove(player.getUUID(), view);
        return null;
    }

    public static void unregister(ServerPlayer player, int entityId, String shopTarget) {
        if (player == null) return;
        String target = ShopRuntimeStore.normalizeTarget(shopTarget);
        // Returning null from computeIfPresent deletes the entry, so only a matching view is
        // removed and a view for another shop survives.
        VIEWS.computeIfPresent(player.getUUID(), (id, view) -> view.matches(entityId, target) ? null : view);
    }

    /**
     * Drops the player's view whatever shop it belongs to.
     */
    public static void releaseAll(ServerPlayer player) {
        if (player != null) VIEWS.remove(player.getUUID());
    }

    public static void broadcastShopUpdate(ServerPlayer anchor, int entityId, ShopDocument document,
            String shopTarget, RuntimeUpdateSender sender) {
        if (anchor == null || document == null || sender == null) return;
        String target = ShopRuntimeStore.normalizeTarget(shopTarget);
        View anchorView = VIEWS.get(anchor.getUUID());
        // Without a matching valid anchor view, the update goes to the anchor alone.
        if (anchorView == null || !anchorView.matches(entityId, target) || !anchorView.valid()) {
            if (anchorView != null) VIEWS.remove(anchor.getUUID(), anchorView);
            sender.send(anchor, entityId, document, target);
            return;
        }
        boolean sent = false;
        // Iterates a snapshot, so the removals inside the loop act on the live map only.
        for (View view : new ArrayList<>(VIEWS.values())) {
            if (!view.valid()) {
                VIEWS.remove(view.player.getUUID(), view);
                continue;
            }
            if (anchorView.sameRuntimeStore(view)) {
                view.updateRestockSchedule(document, ShopRuntimeStore.restockTime(view.player, document));
                sender.send(view.player, view.entityId, document, view.shopTarget);
                sent = true;
            }
        }
        // Covers the case where no view in the snapshot matched, for example when the anchor's
        // view changed between the check above and the loop.
        if (!sent) sender.send(anchor, entityId, document, target);
    }

    public static void tick(RuntimeUpdateSender sender) {
        if (sender == null || VIEWS.isEmpty()) return;
        // The counter starts at 20: calls 1 to 19 return here, and call 20 brings it to 0 and runs
        // the pass.
        if (--ticksUntilRestockCheck > 0) return;
        ticksUntilRestockCheck = RESTOCK_CHECK_INTERVAL_TICKS;

        // Grouping by ShopKey means a shop watched by several players is loaded and saved once;
        // LinkedHashMap keeps groups in first-seen order.
        Map<ShopKey, List<View>> grouped = new LinkedHashMap<>();
        for (View view : new ArrayList<>(VIEWS.values())) {
            if (!view.valid()) {
                VIEWS.remove(view.player.getUUID(), view);
                continue;
            }
            grouped.computeIfAbsent(view.key(), key -> new ArrayList<>()).add(view);
        }
        for (Map.Entry<ShopKey, List<View>> entry : grouped.entrySet()) {
            applyDueRestockForViewGroup(entry.getValue(), sender);
        }
    }

    /**
     * The first view represents the group for clock mode and loading; anyMatch stops at the first
     * due view, so later views keep their earlier lastRestockTime.
     */
    private static void applyDueRestockForViewGroup(List<View> views, RuntimeUpdateSender sender) {
        if (views == null || views.isEmpty()) return;
        View anchor = views.get(0);
        // Uses the clock mode cached on the view, because no document has been loaded yet.
        long checkTime = ShopRuntimeStore.restockTime(anchor.player, anchor.timeMode);
        // Read before restockDue, which overwrites lastRestockTime.
        long previousTime = anchor.lastRestockTime;
        boolean due = views.stream().anyMatch(view -> view.restockDue(checkTime));
        if (!due) return;
        ShopRuntimeStore.RuntimeShop runtime = ShopRuntimeStore.load(anchor.player, anchor.entityId, anchor.shopTarget);
        // If the shop can no longer be loaded, every view in the group is dropped.
        if (runtime == null || runtime.document() == null) {
            views.forEach(view -> VIEWS.remove(view.player.getUUID(), view));
            return;
        }
        ShopDocument document = runtime.document();
        long gameTime = ShopRuntimeStore.restockTime(anchor.player, document);
        // The clock went backwards since the last check: adjust the stored timers to the new time.
        if (gameTime < previousTime && anchor.timeMode == ShopRestockClock.of(document)) {
            // This adjustment only runs when the document's clock mode still matches the cached
            // one; restockClockChanged selects which of the two adjustments applies.
            if (document.restockClockChanged()) {
                ShopRestockClock.accountForObservedTime(document, previousTime, gameTime);
            } else {
                ShopRestockClock.rebaseTimers(document, previousTime, gameTime);
            }
        }
        boolean changed = ShopRestockService.applyDueRestocks(document, gameTime);
        if (changed) {
            // On a failed save, each view retries 100 ticks later by its own player's game time: a
            // failure at 5000 gives a retry at 5100, when restockDue returns true again.
            if (!runtime.save()) {
                for (View view : views) {
                    view.retryRestockAt(ShopRuntimeStore.gameTime(view.player) + SAVE_RETRY_TICKS);
                    view.notifySaveFailure(ShopRuntimeStore.gameTime(view.player));
                }
                return;
            }
            for (View view : views) {
                view.updateRestockSchedule(document, ShopRuntimeStore.restockTime(view.player, document));
                sender.send(view.player, view.entityId, document, view.shopTarget);
            }
            return;
        }
        // Nothing changed, so only the schedules are recomputed; this also clears any pending
        // retry.
        views.forEach(view -> view.updateRestockSchedule(document,
                ShopRuntimeStore.restockTime(view.player, document)));
    }

    /**
     * A null dimensionId or npcId skips that check, as register relies on. The reach test is
     * inclusive, so exactly 12 blocks passes.
     */
    private static boolean validInteraction(ServerPlayer player, net.minecraft.world.entity.LivingEntity npc,
            String dimensionId, UUID npcId) {
        if (player == null || npc == null || player.level() == null
                || !player.isAlive() || !npc.isAlive()) {
            return false;
        }
        if (dimensionId != null && !dimensionId.equals(dimensionId(player))) return false;
        if (npcId != null && !npcId.equals(npc.getUUID())) return false;
        return player.distanceToSqr(npc) <= MAX_INTERACTION_DISTANCE_SQUARED;
    }

    private static String dimensionId(ServerPlayer player) {
        // Empty string when there is no player or level, which never equals a recorded dimension.
        return player == null || player.level() == null ? "" : player.level().dimension().identifier().toString();
    }

    /**
     * Earliest nextGameTime among items that have restock configured and stock below maximum;
     * Long.MAX_VALUE means nothing to restock. An unset or non-positive nextGameTime counts as due
     * now: at gameTime 120, items with 300 and unset give min(300, 120) = 120.
     */
    private static long earliestRestockGameTime(ShopDocument document, long gameTime) {
        if (document == null) return Long.MAX_VALUE;
        long earliest = Long.MAX_VALUE;
        for (JsonElement element : document.items()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!ShopRestockService.restockConfigured(item)
                    || ShopRestockService.stock(item) >= ShopRestockService.maxStock(item)) {
                continue;
            }
            long next = ShopDocument.longValue(ShopRestockService.restock(item), "nextGameTime", 0L);
            earliest = Math.min(earliest, next > 0L ? next : Math.max(0L, gameTime));
        }
        return earliest;
    }

    @FunctionalInterface
    public interface RuntimeUpdateSender {
        void send(ServerPlayer player, int entityId, ShopDocument document, String shopTarget);
    }

    private static final class View {
        private final ServerPlayer player;
        private final int entityId;
        private final String shopTarget;
        private final String dimensionId;
        private final UUID npcId;
        private final String storageKey;
        /**
         * Long.MAX_VALUE means no restock is pending.
         */
        private long nextRestockGameTime = Long.MAX_VALUE;
        private long lastRestockTime;
        /**
         * 0 means no retry is pending; retryRestockAt keeps any set value at 1 or more.
         */
        private long retryGameTime;
        private ShopRestockClock timeMode = ShopRestockClock.REAL_TICKS;
        /**
         * Long.MIN_VALUE here and below marks "never happened".
         */
        private long tradeWindowStart = Long.MIN_VALUE;
        private int tradeRequests;
        private long lastRefreshGameTime = Long.MIN_VALUE;
        private long lastSaveFailureNotice = Long.MIN_VALUE;

        private View(ServerPlayer player, int entityId, String shopTarget, String dimensionId,
                UUID npcId, String storageKey) {
            this.player = player;
            this.entityId = entityId;
            this.shopTarget = shopTarget;
            this.dimensionId = dimensionId;
            this.npcId = npcId;
            this.storageKey = storageKey;
        }

        /**
         * Normalizes the argument because the stored target was normalized at registration.
         */
        private boolean matches(int entityId, String shopTarget) {
            return this.entityId == entityId
                    && this.shopTarget.equals(ShopRuntimeStore.normalizeTarget(shopTarget));
        }

        /**
         * Looks the entity up again on every call, so an NPC that is gone or has a different UUID
         * under the same id invalidates the view.
         */
        private boolean valid() {
            net.minecraft.world.entity.LivingEntity currentNpc =
                    ShopRuntimeStore.findNpc(player, entityId);
            return validInteraction(player, currentNpc, dimensionId, npcId);
        }

        /**
         * Fixed window that restarts when 20 ticks have passed or the clock went backwards:
         * starting at 100, up to 20 requests pass before 120, and at 120 the count resets.
         */
        private boolean consumeTradeRequest(long gameTime) {
            if (tradeWindowStart == Long.MIN_VALUE || gameTime < tradeWindowStart
                    || gameTime - tradeWindowStart >= TRADE_RATE_WINDOW_TICKS) {
                tradeWindowStart = gameTime;
                tradeRequests = 0;
            }
            if (tradeRequests >= MAX_TRADE_REQUESTS_PER_WINDOW) return false;
            tradeRequests++;
            return true;
        }

        private boolean consumeRefreshRequest(long gameTime) {
            // A clock that moved backwards does not block the refresh.
            if (lastRefreshGameTime != Long.MIN_VALUE && gameTime >= lastRefreshGameTime
                    && gameTime - lastRefreshGameTime < REFRESH_COOLDOWN_TICKS) {
                return false;
            }
            lastRefreshGameTime = gameTime;
            return true;
        }

        /**
         * Compares stored-shop identity only, ignoring entity id and target, so views reached
         * through different targets can still share a shop.
         */
        private boolean sameRuntimeStore(View other) {
            return other != null
                    && dimensionId.equals(other.dimensionId)
                    && npcId.equals(other.npcId)
                    && storageKey.equals(other.storageKey);
        }

        /**
         * Uses the same three fields as sameRuntimeStore, so grouping in tick agrees with
         * broadcast matching.
         */
        private ShopKey key() {
            return new ShopKey(storageKey, dimensionId, npcId);
        }

        private void updateRestockSchedule(ShopDocument document, long gameTime) {
            this.nextRestockGameTime = earliestRestockGameTime(document, gameTime);
            // Recorded so restockDue can detect a clock rollback.
            this.lastRestockTime = gameTime;
            this.retryGameTime = 0L;
            this.timeMode = ShopRestockClock.of(document);
        }

        // A pending save retry takes precedence; otherwise a clock rollback also counts as due.
        private boolean restockDue(long gameTime) {
            // A retry is measured on the player's game time, not on the restock clock passed in.
            if (retryGameTime > 0L) return ShopRuntimeStore.gameTime(player) >= retryGameTime;
            boolean rolledBack = gameTime < lastRestockTime;
            // Side effect: the next call compares against this check's time.
            lastRestockTime = gameTime;
            return nextRestockGameTime != Long.MAX_VALUE
                    && (rolledBack || gameTime >= nextRestockGameTime);
        }

        private void retryRestockAt(long gameTime) {
            retryGameTime = Math.max(1L, gameTime);
        }

        /**
         * Rate-limited to one message per 100 ticks per view.
         */
        private void notifySaveFailure(long gameTime) {
            if (lastSaveFailureNotice != Long.MIN_VALUE && gameTime >= lastSaveFailureNotice
                    && gameTime - lastSaveFailureNotice < SAVE_RETRY_TICKS) return;
            lastSaveFailureNotice = gameTime;
            DrmMinecraft.message(player, LorvifenGameEditorText.literal(
                    "[system] shop restock save failed; retrying later."), false);
        }
    }

    private record ShopKey(String storageKey, String dimensionId, UUID npcId) {
    }
}
