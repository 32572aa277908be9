/*
 * Builds and sends the server-side stat allocation view for a player and remembers which NPC-bound
 * stat set, if any, each player has open. Every entry point (opening the active set, opening a
 * bound set, the keybind, investing a point) ends in sendView. sendView pairs a freshly built JSON
 * snapshot of the set's enabled stats with the set's GUI JSON and hands both to StatNetwork.
 * currentDefinition decides which set an action applies to: the stored path while that set still
 * loads and is enabled, otherwise the active set. release drops a player's stored path.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class StatRuntimeViewService {
    /**
     * HTML escaping is disabled so characters such as <, > or = in stat names and descriptions
     * stay literal in the snapshot JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Maps a player UUID to the normalized path of the NPC-bound set they opened. A missing entry
     * means actions fall back to the active set.
     */
    private static final Map<UUID, String> OPEN_SET_PATHS = new ConcurrentHashMap<>();

    private StatRuntimeViewService() {}

    public static void open(ServerPlayer player) {
        if (player == null) return;
        // The stored path is cleared first so that later invest calls resolve to the active set
        // rather than to a previously opened NPC set.
        OPEN_SET_PATHS.remove(player.getUUID());
        sendView(player, StatSetIndex.active(), "", "");
    }

    /**
     * Opens one NPC-bound stat set. The stored path is cleared when the set cannot be loaded
     * or is disabled, so later views fall back to the active set.
     */
    public static boolean open(ServerPlayer player, String setPath) {
        if (player == null) return false;
        // The same normalized string is both loaded now and stored, so currentDefinition later
        // reloads exactly this path.
        String path = StatNpcBindingStorage.normalize(setPath);
        StatSetDefinition definition = loadDefinition(path);
        if (definition == null || !definition.enabled()) {
            OPEN_SET_PATHS.remove(player.getUUID());
            return false;
        }
        // The path is stored only after a successful load, so subsequent invest calls target this
        // set.
        OPEN_SET_PATHS.put(player.getUUID(), path);
        sendView(player, definition, "", "");
        return true;
    }

    static void openFromKeybind(ServerPlayer player) {
        if (player == null) return;
        StatSetDefinition definition = StatSetIndex.active();
        // Only the active set's flag is checked, and open(player) then clears any stored NPC path.
        if (!definition.allowKeybindOpen()) return;
        open(player);
    }

    static void invest(ServerPlayer player, String rawStatId) {
        if (player == null) return;
        String statId = StatSetDefinition.normalizeId(rawStatId);
        StatSetDefinition definition = currentDefinition(player);
        // Invests exactly one point in whichever set currently applies. The resulting message is
        // resent as feedback along with the stat id.
        StatCostService.InvestResult result = StatCostService.invest(player, definition, statId, 1);
        sendView(player, definition, statId, result.message());
    }

    static String snapshot(ServerPlayer player) {
        return snapshot(player, currentDefinition(player));
    }

    /** Builds a view snapshot for the given stat set. */
    private static String snapshot(ServerPlayer player, StatSetDefinition definition) {
        var root = new JsonObject();
        root.addProperty("format", "lorvifen_rpg_maker.stat_runtime_snapshot");
        root.addProperty("version", 1);
        root.addProperty("setId", definition.id());
        root.addProperty("setName", definition.name());
        var stats = new JsonArray();
        for (JsonElement element : definition.stats()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            // Disabled stats are left out of the snapshot, and a stat with no "enabled" field
            // counts as enabled.
            if (!StatSetDefinition.bool(source, "enabled", true)) continue;
            String id = StatSetDefinition.string(source, "id", "");
            int allocated = StatValueService.allocated(player, definition.id(), id);
            int bonus = StatValueService.equipmentBonus(player, definition.id(), id);
            int max = StatSetDefinition.integer(source, "max", 99);
            JsonObject cost = StatSetDefinition.object(source, "cost");
            // Once a stat is at or above its max, the cost is forced to 0. For example, with
            // allocated 99 and the default max 99, total becomes 0 and canInvest is false.
            long total = allocated >= max ? 0L
                    : StatCostService.totalCost(cost, allocated, 1);
            String provider = StatSetDefinition.string(cost, "provider", "experience");
            String configuredCurrencyId = StatSetDefinition.string(cost, "currencyId", "");
            String configuredItemId = StatSetDefinition.string(cost, "itemId", "");
            long balance = balance(player, provider, configuredCurrencyId, configuredItemId);
            // All three conditions must hold. For example, allocated 3, max 10, a cost of 50 and a
            // balance of 40 gives false. A cost below 1 also blocks investing.
            boolean canInvest = allocated < max && total >= 1L && balance >= total;
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            copy(source, item, "name");
            copy(source, item, "nameTranslationKey");
            copy(source, item, "description");
            copy(source, item, "descriptionTranslationKey");
            copy(source, item, "iconItem");
            item.addProperty("min", StatSetDefinition.integer(source, "min", 0));
            item.addProperty("max", max);
            item.addProperty("allocated", allocated);
            item.addProperty("equipmentBonus", bonus);
            item.addProperty("effective", StatValueService.effective(player, definition.id(), id));
            item.addProperty("costProvider", provider);
            item.addProperty("currencyId", configuredCurrencyId);
            item.addProperty("costItemId", configuredItemId);
            // Clamped so that a negative total from the cost service is reported as 0.
            item.addProperty("nextCost", Math.max(0L, total));
            item.addProperty("balance", balance);
            item.addProperty("canInvest", canInvest);
            stats.add(item);
        }
        root.add("stats", stats);
        return GSON.toJson(root);
    }

    private static long balance(ServerPlayer player, String provider, String configuredCurrencyId,
            String configuredItemId) {
        // For the experience provider, the balance is counted in experience levels, not points,
        // and is never negative.
        if ("experience".equals(provider)) return Math.max(0, player.experienceLevel);
        if ("item".equals(provider)) {
            Item item;
            try {
                // An unparsable id or a failing registry lookup is treated as a zero balance
                // rather than an error.
                item = LorvifenRegistryUtil.item(
                        Identifier.tryParse(configuredItemId));
            } catch (RuntimeException ignored) {
                return 0L;
            }
            if (item == null) return 0L;
            long total = 0L;
            // Counts stacks of this exact item from the non-equipment inventory list, then adds
            // stacks held in the offhand.
            for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                if (stack != null && !stack.isEmpty() && stack.getItem() == item) total += stack.getCount();
            }
            for (ItemStack stack : DrmInventory.offhand(player.getInventory())) {
                if (stack != null && !stack.isEmpty() && stack.getItem() == item) total += stack.getCount();
            }
            return total;
        }
        try {
            // Any provider other than experience, item or currency, an unknown currency, or an
            // IllegalArgumentException from the lookup all yield 0.
            return "currency".equals(provider)
                    && CurrencyStorage.exists(configuredCurrencyId)
                    ? CurrencyBalanceStorage.getBalance(player,
                    configuredCurrencyId)
                    : 0L;
        } catch (IllegalArgumentException ignored) {
            return 0L;
        }
    }

    public static void release(ServerPlayer player) { if (player != null) OPEN_SET_PATHS.remove(player.getUUID()); }

    private static void sendView(
            ServerPlayer player,
            StatSetDefinition definition,
            String statId,
            String feedback) {
        // The snapshot is rebuilt on every send, so a view sent right after an invest shows the
        // updated allocations and balances.
        StatNetwork.sendView(player, snapshot(player, definition), loadGui(definition), statId, feedback);
    }

    /** Uses the open NPC-bound set while it is still valid, otherwise the active set. */
    private static StatSetDefinition currentDefinition(ServerPlayer player) {
        if (player == null) return StatSetIndex.active();
        String path = OPEN_SET_PATHS.get(player.getUUID());
        if (path == null || path.isBlank()) return StatSetIndex.active();
        StatSetDefinition definition = loadDefinition(path);
        if (definition != null && definition.enabled()) return definition;
        // A stale path is removed so later calls stop reloading a set that is missing or disabled.
        OPEN_SET_PATHS.remove(player.getUUID());
        return StatSetIndex.active();
    }

    private static StatSetDefinition loadDefinition(String path) {
        if (path == null || path.isBlank()) return null;
        try {
            // Missing files, unreadable JSON or parse failures all become null, which callers
            // handle the same way as a disabled set.
            return StatSetDefinition.fromJson(ServerJsonStorage.load("stat_set", path));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** Loads the set's GUI JSON, falling back to the default GUI and then to an empty object. */
    private static String loadGui(StatSetDefinition definition) {
        // Without a definition, the default GUI file is used directly.
        String fileName = definition == null ? "default_stat_gui.json" : definition.gui();
        try {
            return ServerJsonStorage.load("gui", fileName);
        } catch (IOException | RuntimeException ignored) {
            // The fallback is skipped when the default file itself just failed, so it is not
            // loaded twice.
            if (!"default_stat_gui.json".equals(fileName)) {
                try { return ServerJsonStorage.load("gui", "default_stat_gui.json"); }
                catch (IOException | RuntimeException ignoredFallback) { return "{}"; }
            }
            return "{}";
        }
    }

    private static void copy(JsonObject source, JsonObject target, String field) {
        JsonElement value = source.get(field);
        // Absent or JSON-null fields are omitted. Present fields are deep-copied so the snapshot
        // does not share JSON nodes with the definition.
        if (value != null && !value.isJsonNull()) target.add(field, value.deepCopy());
    }
}
