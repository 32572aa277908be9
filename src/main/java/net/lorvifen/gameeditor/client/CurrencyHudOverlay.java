/*
 * Holds the client's currency balances and the currency definitions sent by the server, and draws
 * them, along with player stat gauges, as a HUD overlay. The update methods and clearServerState
 * change shared static state: balances, server definitions, the change tracker behind gain and
 * loss flashes, and the gauge loss trails. Definition lookups use the server map once any
 * definition list has arrived, and fall back to CurrencyStorage before that. NeoForge events
 * registered by registerNeoForgeCallbacks lead to render, which passes the work to HUD_RENDERER;
 * renderBalances places compiled layout elements by anchor and stage scale, reflows them with
 * HudLabelFlow.place, then draws each by type. The static helpers near the end normalize HUD
 * layout JSON (root defaults, z order, currency-list fields) and read JSON values leniently,
 * falling back to defaults.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionIndex;
import net.lorvifen.gameeditor.currency.CurrencyDisplayFormatter;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.hud.CurrencyHudChangeTracker;
import net.lorvifen.gameeditor.hud.CurrencyHudElementPolicy;
import net.lorvifen.gameeditor.hud.CurrencyHudListLayout;
import net.lorvifen.gameeditor.hud.CurrencyHudRenderModel;
import net.lorvifen.gameeditor.hud.PlayerHeadLayout;
import net.lorvifen.gameeditor.hudmaker.CustomNpcScriptHudValueProvider;
import net.lorvifen.gameeditor.hudmaker.DrmHudSkinRenderer;
import net.lorvifen.gameeditor.hudmaker.HudBinding;
import net.lorvifen.gameeditor.hudmaker.HudMakerRuntime;
import net.lorvifen.gameeditor.hudmaker.HudValue;
import net.lorvifen.gameeditor.hudmaker.HudValueProvider;
import net.lorvifen.gameeditor.hudmaker.HudValueProviderRegistry;
import net.lorvifen.gameeditor.layout.HudCreativeModePolicy;
import net.lorvifen.gameeditor.layout.HudRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class CurrencyHudOverlay {
    /**
     * Parses the server definition index and turns each nested definition object back into a JSON
     * string, because CurrencyDefinition.fromJson takes strings.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Last balances received, kept in insertion order; update replaces the whole map and snapshot
     * hands out copies of it.
     */
    private static final Map<String, Long> BALANCES = new LinkedHashMap<>();
    /**
     * Server definitions keyed by id. update replaces the whole map when it gets a list, and
     * upsertDefinitionJson changes one entry. Lookups read this map only while
     * serverDefinitionsLoaded is true.
     */
    private static final Map<String, CurrencyDefinition> SERVER_DEFINITIONS =
            new LinkedHashMap<>();
    /**
     * Records per-currency balance deltas so gain and loss text can flash; renderEntries prunes it
     * on every call.
     */
    private static final CurrencyHudChangeTracker CHANGE_TRACKER = new CurrencyHudChangeTracker();
    /**
     * Loss-trail state for each player gauge element, keyed "type:elementId"; clearServerState
     * empties it together with the rest of the per-server state.
     */
    private static final Map<String, PlayerGaugeTrail> PLAYER_GAUGE_TRAILS = new HashMap<>();
    private static final Map<String, Identifier> IMAGE_TEXTURES = new HashMap<>();
    private static final Map<String, int[]> IMAGE_SIZES = new HashMap<>();
    /**
     * The loader is handed the two maps above and fills them, keyed by image path, with textures
     * and their pixel sizes.
     */
    private static final GuiImageAssetLoader IMAGE_LOADER =
            new GuiImageAssetLoader("currency_hud", IMAGE_TEXTURES, IMAGE_SIZES);
    private static final HudOverlayManager HUD_MANAGER = new HudOverlayManager();
    private static final HudOverlayRenderer HUD_RENDERER = new HudOverlayRenderer();

    /**
     * Alpha threshold used throughout: alpha() clears a colour's alpha byte at or below it, flash
     * alphas at or below it drop to 0, and elements or icons faded that far are skipped.
     */
    private static final float FLASH_ALPHA_CUTOFF = 0.08f;
    /**
     * Time of the last CurrencyStorage.reload triggered from rendering, so that reload runs at
     * most once per second while no definitions exist.
     */
    private static long lastDefinitionLoadMs;
    /**
     * Set when update receives a definition list, even an empty one. From then on every runtime
     * lookup reads SERVER_DEFINITIONS instead of CurrencyStorage.
     */
    private static boolean serverDefinitionsLoaded;
    /**
     * Bumped on each change to the server definitions and on clearServerState;
     * definitionRevision() folds it into the value it returns.
     */
    private static long definitionRevision;
    /**
     * Set on the first registerNeoForgeCallbacks call so that later calls add no listeners.
     */
    private static boolean fabricCallbacksRegistered;

    private CurrencyHudOverlay() {
    }

    /**
     * Balance-only update: a null definition list leaves the current definitions as they are, and
     * changes still flash.
     */
    public static void update(Map<String, Long> balances) {
        update(balances, null);
    }

    public static void update(Map<String, Long> balances, List<String> definitions) {
        update(balances, definitions, true);
    }

    /**
     * A null balances map skips balance handling and a null definitions list skips definition
     * handling, so either part can be sent alone. Example: previous {gold=10}, new {gold=25,
     * gem=3} records +15 for gold and +3 for gem. A currency present before but absent now records
     * the negative of its old amount, so silver=7 that disappears records -7.
     */
    public static void update(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        // Any non-null list, including an empty one, clears every server definition and marks them
        // loaded, which also stops lookups from falling back to local CurrencyStorage definitions.
        if (definitions != null) {
            SERVER_DEFINITIONS.clear();
            for (String json : definitions) {
                CurrencyDefinition definition =
                        CurrencyDefinition.fromJson(json);
                // Entries that fail to parse or have a blank id are dropped. When two entries
                // share an id, the later one replaces the earlier.
                if (definition != null && !definition.id().isBlank()) {
                    SERVER_DEFINITIONS.put(definition.id(), definition);
                }
            }
            serverDefinitionsLoaded = true;
            definitionRevision++;
            LorvifenGameEditorMod.log("currency-hud server-definitions count="
                    + SERVER_DEFINITIONS.size() + " ids=" + SERVER_DEFINITIONS.keySet());
        }
        if (balances != null) {
            // Takes a copy before clearing, because the deltas below need the old amounts.
            Map<String, Long> previous = new LinkedHashMap<>(BALANCES);
            BALANCES.clear();
            BALANCES.putAll(balances);
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> entry : BALANCES.entrySet()) {
                String id = entry.getKey() == null ? "" : entry.getKey();
                if (id.isBlank()) {
                    continue;
                }
                // Null and negative amounts count as zero on both sides, so a change from -5 to 3
                // records +3, not +8.
                long current = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
                long before = Math.max(0L, previous.getOrDefault(id, 0L));
                if (flashChanges) {
                    // Every non-blank id in the new map is passed, including unchanged ones whose
                    // delta is 0.
                    recordFlash(id, current - before, now);
                }
            }
            // Second pass for currencies that were in the old map but are missing from the new
            // one.
            for (Map.Entry<String, Long> entry : previous.entrySet()) {
                String id = entry.getKey() == null ? "" : entry.getKey();
                if (!id.isBlank() && !BALANCES.containsKey(id) && flashChanges) {
                    long before = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
                    recordFlash(id, -before, now);
                }
            }
        }
    }

    /**
     * Runs on both login and logout. It wipes balances, definitions, flashes, gauge trails, the
     * server HUD and the image cache, and invalidates the hud-maker and creative policy caches.
     * lastDefinitionLoadMs goes back to 0 so the next rendered frame may reload CurrencyStorage at
     * once. The revision bump makes definitionRevision() return a new value.
     */
    public static void clearServerState() {
        BALANCES.clear();
        SERVER_DEFINITIONS.clear();
        CHANGE_TRACKER.clear();
        PLAYER_GAUGE_TRAILS.clear();
        CustomNpcScriptHudValueProvider.clearCache();
        serverDefinitionsLoaded = false;
        lastDefinitionLoadMs = 0L;
        definitionRevision++;
        HUD_MANAGER.clearServerHud();
        HudMakerRuntime.invalidate();
        HudCreativeModePolicy.invalidate();
        IMAGE_LOADER.clear();
    }

    /**
     * With server definitions loaded this is the plain counter. Otherwise the local index version
     * is mixed in, so a change to local definitions also changes the result. Example: counter 3
     * and index version 7 give 3*31+7 = 100.
     */
    public static long definitionRevision() {
        return serverDefinitionsLoaded
                ? definitionRevision
                : definitionRevision * 31L
                        + CurrencyDefinitionIndex.version();
    }

    private static void recordFlash(String id, long delta, long now) {
        CHANGE_TRACKER.record(id, delta, now);
    }

    /**
     * Callers get a read-only copy, so later updates do not show through it.
     */
    public static Map<String, Long> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(BALANCES));
    }

    /**
     * A null or blank id, a missing id and a negative stored amount all give 0.
     */
    public static long balanceForId(String id) {
        return id == null || id.isBlank() ? 0L : Math.max(0L, BALANCES.getOrDefault(id, 0L));
    }

    public static CurrencyDefinition definitionForId(String id) {
        return definitionFor(id);
    }

    /**
     * Reads the server map whether or not a server list has been received, unlike
     * runtimeDefinitionForId.
     */
    public static CurrencyDefinition serverDefinitionForId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return SERVER_DEFINITIONS.get(id);
    }

    public static boolean hasServerDefinitions() {
        return serverDefinitionsLoaded;
    }

    public static CurrencyDefinition runtimeDefinitionForId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return serverDefinitionsLoaded
                ? SERVER_DEFINITIONS.get(id)
                : CurrencyStorage.get(id);
    }

    /**
     * Linear scan that returns the first definition whose physical item is enabled and whose
     * physical item id matches exactly. The server map is scanned in insertion order.
     */
    public static CurrencyDefinition runtimeDefinitionForPhysicalItemId(String physicalItemId) {
        if (physicalItemId == null || physicalItemId.isBlank()) {
            return null;
        }
        Iterable<CurrencyDefinition> definitions =
                serverDefinitionsLoaded ? SERVER_DEFINITIONS.values() : CurrencyStorage.all();
        for (CurrencyDefinition definition : definitions) {
            if (definition != null
                    && definition.physicalItemEnabled()
                    && physicalItemId.equals(definition.physicalItemId())) {
                return definition;
            }
        }
        return null;
    }

    public static CurrencyDefinition runtimeDefinitionForItemIcon(String itemId) {
        return runtimeDefinitionForItemIcon(itemId, "");
    }

    /**
     * Trims both inputs; a blank item id gives null. Server definitions go through
     * firstDefinitionByItemIcon, local ones through CurrencyStorage.firstByItemIcon.
     */
    public static CurrencyDefinition runtimeDefinitionForItemIcon(String itemId, String itemNbt) {
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) {
            return null;
        }
        return serverDefinitionsLoaded
                ?   firstDefinitionByItemIcon(SERVER_DEFINITIONS.values(), clean, cleanNbt)
                : CurrencyStorage.firstByItemIcon(clean, cleanNbt);
    }

    /**
     * Adds or replaces one server definition and bumps the revision, but does not set
     * serverDefinitionsLoaded. Before any full list arrives, the entry is stored but lookups still
     * go to CurrencyStorage. Parse failures that throw a RuntimeException leave the state
     * unchanged.
     */
    public static void upsertDefinitionJson(String json) {
        try {
            CurrencyDefinition definition =
                    CurrencyDefinition.fromJson(json);
            if (definition != null && !definition.id().isBlank()) {
                SERVER_DEFINITIONS.put(definition.id(), definition);
                definitionRevision++;
                LorvifenGameEditorMod.log("currency-hud upsert id=" + definition.id()
                        + " name=" + definition.name()
                        + " itemIcon=" + definition.itemIcon()
                        + " itemNbt=" + definition.itemNbt()
                        + " itemBacked=" + definition.itemBacked());
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Expects an object shaped like {"files":[{"json":{...}}, ...]}; file entries without an
     * object under "json" are skipped. A missing or non-array "files" still results in an empty
     * list, which clears the server definitions and marks them loaded. A RuntimeException while
     * parsing leaves the state unchanged.
     */
    public static void applyServerDefinitionIndexJson(String json) {
        List<String> definitions = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            JsonElement filesElement = root == null ? null : root.get("files");
            JsonArray files = filesElement != null && filesElement.isJsonArray()
                    ? filesElement.getAsJsonArray()
                    : new JsonArray();
            for (JsonElement element : files) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonElement definitionElement = element.getAsJsonObject().get("json");
                if (definitionElement != null && definitionElement.isJsonObject()) {
                    definitions.add(GSON.toJson(definitionElement.getAsJsonObject()));
                }
            }
            // Passes a copy of the current balances, because update clears BALANCES before copying
            // from its argument. flashChanges is false, so reapplying the same balances records no
            // flashes.
            update(snapshot(), definitions, false);
        } catch (RuntimeException ignored) {
        }
    }

    public static CurrencyDefinition definitionForItemIcon(String itemId) {
        return definitionForItemIcon(itemId, "");
    }

    /**
     * Unlike runtimeDefinitionForItemIcon, this scans the server map in every case and then
     * chooses between that result and CurrencyStorage by the loaded flag.
     */
    public static CurrencyDefinition definitionForItemIcon(String itemId, String itemNbt) {
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) {
            return null;
        }
        CurrencyDefinition serverDefinition =
                firstDefinitionByItemIcon(SERVER_DEFINITIONS.values(), clean, cleanNbt);
        return serverDefinitionsLoaded
                ? serverDefinition
                : CurrencyStorage.firstByItemIcon(clean, cleanNbt);
    }

    /**
     * Only item-backed definitions with the same icon id take part. One with non-blank NBT matches
     * only on exactly equal NBT, and the first such match is returned at once. Otherwise the first
     * matching definition without NBT is the fallback. Example: A(gold_ingot, nbt "") before
     * B(gold_ingot, nbt "{x:1}"): a query with "{x:1}" returns B, and a query with "" or "{y:2}"
     * returns A.
     */
    private static CurrencyDefinition firstDefinitionByItemIcon(
            Iterable<CurrencyDefinition> definitions, String itemId, String itemNbt) {
        CurrencyDefinition idOnlyMatch = null;
        for (CurrencyDefinition definition : definitions) {
            if (definition == null || !definition.itemBacked()
                    || !itemId.equals(definition.itemIcon())) {
                continue;
            }
            String definitionNbt = definition.itemNbt();
            if (!definitionNbt.isBlank()) {
                if (definitionNbt.equals(itemNbt)) {
                    return definition;
                }
                continue;
            }
            if (idOnlyMatch == null) {
                idOnlyMatch = definition;
            }
        }
        if (idOnlyMatch != null) {
            return idOnlyMatch;
        }
        return null;
    }

    private static CurrencyDefinition definitionById(
            Iterable<CurrencyDefinition> definitions, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (CurrencyDefinition definition : definitions) {
            if (definition != null && id.equals(definition.id())) {
                return definition;
            }
        }
        return null;
    }

    public static HudSettings settingsSnapshot() {
        return HUD_MANAGER.settingsSnapshot();
    }

    public static void setSettings(HudSettings value) {
        HUD_MANAGER.setSettings(value);
    }

    public static void renderEditorPreview(GuiGraphicsExtractor graphics, HudSettings value) {
        HUD_RENDERER.renderEditorPreview(graphics, value, HUD_MANAGER);
    }

    public static int hudPixelWidth(HudSettings value) {
        return HUD_RENDERER.hudPixelWidth(value, HUD_MANAGER);
    }

    public static int hudPixelHeight(HudSettings value) {
        return HUD_RENDERER.hudPixelHeight(value, HUD_MANAGER);
    }

    public static JsonObject editorHudLayout() {
        return HUD_MANAGER.editorHudLayout();
    }

    public static void saveHudLayout(JsonObject nextLayout) throws IOException {
        HUD_MANAGER.saveHudLayout(nextLayout);
    }

    public static JsonObject hudRootForLayout(JsonObject nextLayout) {
        return HUD_MANAGER.hudRootForLayout(nextLayout);
    }

    public static String activeHudSetName() {
        return HUD_MANAGER.activeHudSetName();
    }

    /**
     * Accepts either a full HUD root or a bare layout, because normalizeHudRoot wraps a bare
     * layout. The layout is cleaned before it is returned.
     */
    public static JsonObject layoutFromHudRoot(JsonObject root) {
        JsonObject normalized = normalizeHudRoot(root);
        JsonElement element = normalized.get("layout");
        if (element != null && element.isJsonObject()
                && hasCurrencyHudLayout(element.getAsJsonObject())) {
            return cleanHudLayout(element.getAsJsonObject());
        }
        return defaultHudLayout();
    }

    public static void applyServerHudJson(String json) {
        HUD_MANAGER.applyServerHudJson(json);
    }

    public static void applyLocalHudRoot(JsonObject root) {
        HUD_MANAGER.applyLocalHudRoot(root);
    }

    /**
     * Public form of the runtime gate; the currency HUD and the custom HUD use the same rule.
     */
    public static boolean shouldRenderCustomHud() {
        return shouldRenderCustomHud(Minecraft.getInstance());
    }

    private static boolean shouldRenderCurrencyHud(Minecraft minecraft) {
        return shouldRenderRuntimeHud(minecraft);
    }

    private static boolean shouldRenderCustomHud(Minecraft minecraft) {
        return shouldRenderRuntimeHud(minecraft);
    }

    /**
     * Drawing needs a local player, a hidden debug screen and a non-spectator player. Creative
     * mode is handled later, per element.
     */
    private static boolean shouldRenderRuntimeHud(Minecraft minecraft) {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        return player != null
                && !isDebugOverlayVisible(minecraft)
                && !isSpectatorLike(player);
    }

    public static boolean isDebugOverlayVisible() {
        return isDebugOverlayVisible(Minecraft.getInstance());
    }

    private static boolean isDebugOverlayVisible(Minecraft minecraft) {
        return minecraft != null
                && minecraft.getDebugOverlay() != null
                && minecraft.getDebugOverlay().showDebugScreen();
    }

    private static boolean isSpectatorLike(LocalPlayer player) {
        return player != null && player.isSpectator();
    }

    /**
     * Counts the instabuild ability as well as creative mode, because that ability can be granted
     * outside creative.
     */
    private static boolean isCreativeLike(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        return player.isCreative() || player.getAbilities().instabuild;
    }

    private static void render(GuiGraphicsExtractor graphics, boolean inventoryContext) {
        HUD_RENDERER.render(graphics, inventoryContext, HUD_MANAGER);
    }

    /**
     * Returns early without a player or settings, in the inventory when nothing is listed, and
     * when there is neither a list nor a compiled layout. A compiled model with elements is drawn
     * by renderCompiledLayoutBalances at full flash alpha. The fixed built-in panel further down
     * draws at most six rows, and only when no render model was passed.
     */
    static void renderBalances(GuiGraphicsExtractor graphics, HudSettings value, CurrencyHudRenderModel renderModel,
            Map<String, Long> balances, boolean inventoryContext, boolean editorPreview) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || value == null) {
            return;
        }
        boolean hasCompiledElements = renderModel != null && renderModel.hasElements();
        List<CurrencyRenderEntry> entries =
                renderEntries(balances, inventoryContext, editorPreview, hasCompiledElements);
        if (inventoryContext && entries.isEmpty()) {
            return;
        }
        if (entries.isEmpty() && !hasCompiledElements) {
            return;
        }
        if (hasCompiledElements) {
            renderCompiledLayoutBalances(graphics, value, entries, renderModel, 1.0f,
                    inventoryContext, editorPreview);
            return;
        }
        HudSettings drawSettings = value;
        int rows = entries.isEmpty() ? 0 : Math.min(6, entries.size());
        if (rows <= 0 && !hasCompiledElements) {
            return;
        }
        // When the HUD is set invisible outside the editor, its alpha follows the strongest active
        // flash, so a balance change briefly shows it. A visible HUD or the editor preview draws
        // at full alpha.
        float flashAlpha = !drawSettings.visible() && !editorPreview
                ? entries.isEmpty() ? 0.0f : maxFlashAlpha(entries, System.currentTimeMillis()) : 1.0f;
        if (!editorPreview && !drawSettings.visible() && flashAlpha <= FLASH_ALPHA_CUTOFF) {
            return;
        }
        if (renderModel != null) {
            return;
        }
        int width = 164;
        // The title row is at least 14 high, measured with the title wrapped to the panel width
        // minus 12. Each currency row is at least 18 high, or its wrapped name and amount height
        // plus 4.
        int titleHeight = Math.max(14, HudLabelFlow.measure(minecraft.font,
                hudText("title", "Currency"), width - 12, 1.0f).height());
        int height = titleHeight + 10;
        for (int i = 0; i < rows; i++) {
            CurrencyRenderEntry entry = entries.get(i);
            height += Math.max(18, HudLabelFlow.pair(minecraft.font,
                    currencyDisplayName(entry.definition(), entry.id()),
                    formatAmount(entry.definition(), entry.amount()), width - 32, 1.0f, 1.0f,
                    true, true).height() + 4);
        }

        graphics.pose().pushMatrix();
        graphics.pose().scale(drawSettings.scale, drawSettings.scale);
        // Divides the position by the scale because the pose is already scaled. Example: x=40 at
        // scale 2 draws at 20 virtual units, which lands at screen pixel 40.
        int drawX = Math.round(drawSettings.x / drawSettings.scale);
        int drawY = Math.round(drawSettings.y / drawSettings.scale);
        float drawAlpha = !editorPreview && !drawSettings.visible
                ? drawSettings.alpha * flashAlpha
                : drawSettings.alpha;
        // Background and outline keep their built-in alpha bytes multiplied by drawAlpha; alpha()
        // clears them when drawAlpha falls to the cutoff.
        graphics.fill(drawX, drawY, drawX + width, drawY + height, alpha(0xB51F2228, drawAlpha));
        graphics.outline(drawX, drawY, width, height, alpha(0xFF3A3F4A, drawAlpha));

        HudLabelFlow.draw(graphics, minecraft.font, hudText("title", "Currency"),
                drawX + 6, drawY + 6, width - 12, 1.0f, alpha(0xFF8DB7FF, drawAlpha),
                false, "LEFT");

        int rowY = drawY + titleHeight + 8;
        int index = 0;
        for (CurrencyRenderEntry entry : entries) {
            if (index >= rows) {
                break;
            }
            CurrencyDefinition definition = entry.definition();
            // Icons are skipped while the panel has faded to near invisibility.
            if (drawAlpha > FLASH_ALPHA_CUTOFF) {
                drawCurrencyIcon(graphics, definition, drawX + 6, rowY - 3);
            }
            String label = currencyDisplayName(definition, entry.id());
            String amount = formatAmount(definition, entry.amount());
            HudLabelFlow.Pair pair = HudLabelFlow.pair(minecraft.font, label, amount,
                    width - 32, 1.0f, 1.0f, true, true);
            HudLabelFlow.draw(graphics, minecraft.font, label, drawX + 26, rowY - 1,
                    pair.nameWidth(), 1.0f, alpha(0xFFD8DDE8, drawAlpha), false, "LEFT");
            HudLabelFlow.draw(graphics, minecraft.font, amount, drawX + 26 + pair.amountX(),
                    rowY - 1 + pair.amountY(), pair.amountWidth(), 1.0f,
                    alpha(0xFFA7FF70, drawAlpha), false, "LEFT");

            // An active burst draws its signed delta above the row, green for a gain and red
            // otherwise, faded by its own flash alpha rather than the panel alpha.
            CurrencyHudChangeTracker.ChangeBurst flash = activeFlash(entry.id(), System.currentTimeMillis());
            if (flash != null) {
                graphics.text(minecraft.font, formatDelta(flash.delta()), drawX + 96, rowY - 11,
                        alpha(flash.delta() > 0 ? 0xFFA7FF70 : 0xFFFF7070,
                                drawSettings.alpha * flashAlpha(flash, System.currentTimeMillis())), false);
            }
            rowY += Math.max(18, pair.height() + 4);
            index++;
        }
        graphics.pose().popMatrix();
    }

    /**
     * Works in two passes. The first builds a box in virtual coordinates and a measured content
     * height for each visible element, and HudLabelFlow.place reflows those boxes. The second pass
     * draws the elements in model order using each one's resolved box. Both passes use the same
     * filter, so every element that is drawn has a box.
     */
    private static void renderCompiledLayoutBalances(GuiGraphicsExtractor graphics, HudSettings value,
            List<CurrencyRenderEntry> entries, CurrencyHudRenderModel renderModel, float flashAlpha,
            boolean inventoryContext, boolean editorPreview) {
        if (renderModel == null || !renderModel.hasElements()) {
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale(value.scale, value.scale);
        // The virtual size is the GUI-scaled screen divided by the HUD scale, with the scale
        // floored at 0.05 to avoid dividing by nearly zero. Example: a 480x270 GUI at scale 2
        // gives 240x135.
        int virtualWidth = Math.max(1, Math.round(guiWidth() / Math.max(0.05f, value.scale)));
        int virtualHeight = Math.max(1, Math.round(guiHeight() / Math.max(0.05f, value.scale)));
        // Stages narrower than 320 keep raw coordinates. The default 960x540 stage on a 240x135
        // virtual screen scales by 0.25 on both axes.
        float layoutScaleX = layoutCoordinateScale(renderModel.stageWidth(), virtualWidth);
        float layoutScaleY = layoutCoordinateScale(renderModel.stageHeight(), virtualHeight);
        LocalPlayer player = Minecraft.getInstance() == null ? null : Minecraft.getInstance().player;
        // In creative mode, player gauge and head elements are dropped unless the creative policy
        // asks for the survival HUD; the editor preview ignores this rule.
        boolean hideSurvivalHudInCreative = !editorPreview
                        && isCreativeLike(player)
                        && !HudCreativeModePolicy.renderSurvivalHudInCreative(gameDirectory());
        List<HudLabelFlow.Box> originals = new ArrayList<>();
        List<Integer> measured = new ArrayList<>();
        List<CurrencyHudRenderModel.Element> visibleElements = new ArrayList<>();
        for (CurrencyHudRenderModel.Element element : renderModel.elements()) {
            String type = element.type();
            if ((inventoryContext && !isInventoryCurrencyElement(type))
                    || (hideSurvivalHudInCreative && isPlayerHudPart(type))) {
                continue;
            }
            String anchor = normalizeAnchor(element.anchor());
            int w = scaledLayoutSize(element.width(), layoutScaleX);
            int h = scaledLayoutSize(element.height(), layoutScaleY);
            // The box origin is the anchor point plus the scaled offset. Example: anchor
            // bottom_right on a 240x135 virtual screen with x=-100 and scale 0.25 gives x = 240 -
            // 25 = 215.
            originals.add(new HudLabelFlow.Box(
                    anchorOriginX(anchor, virtualWidth) + Math.round(element.x() * layoutScaleX),
                    anchorOriginY(anchor, virtualHeight) + Math.round(element.y() * layoutScaleY), w, h));
            // The measured height lets the flow step grow a box whose text wraps beyond its
            // authored size.
            measured.add(hudContentHeight(type, entries, element.source(), w, h,
                    HudRenderProfile.usesBundledHudAtlas(renderModel.renderProfile())));
            visibleElements.add(element);
        }
        List<HudLabelFlow.Box> flowed = HudLabelFlow.place(originals, measured);
        // Keyed by object identity, so each element instance keeps its own box even if two
        // elements compare equal.
        Map<CurrencyHudRenderModel.Element, HudLabelFlow.Box> resolved = new IdentityHashMap<>();
        for (int i = 0; i < visibleElements.size(); i++) {
            resolved.put(visibleElements.get(i), flowed.get(i));
        }
        for (CurrencyHudRenderModel.Element element : renderModel.elements()) {
            String type = element.type();
            if ((inventoryContext && !isInventoryCurrencyElement(type))
                    || (hideSurvivalHudInCreative && isPlayerHudPart(type))) {
                continue;
            }
            HudLabelFlow.Box rect = resolved.get(element);
            if (rect == null) {
                continue;
            }
            int x = rect.x();
            int y = rect.y();
            int w = rect.width();
            int h = rect.height();
            int fill = element.fillColor();
            int border = element.borderColor();
            JsonObject object = element.source();
            List<CurrencyRenderEntry> elementEntries = entries;
            float elementAlpha = 1.0f;
            // Currency elements are narrowed to the entries their policy lets through and get that
            // policy's alpha. Outside the editor, an element faded to the cutoff is skipped
            // entirely.
            if ("currency_list".equals(type) || isCurrencyHudPart(type)) {
                CurrencyElementRenderState state =
                        currencyElementRenderState(
                                entries, object, inventoryContext, editorPreview,
                                System.currentTimeMillis());
                elementEntries = state.entries();
                elementAlpha = state.alpha();
                if (!editorPreview && elementAlpha <= FLASH_ALPHA_CUTOFF) {
                    continue;
                }
            }
            float drawAlpha = value.alpha * elementAlpha;
            // A registered runtime component renderer gets the first chance; when it reports the
            // element as handled, none of the built-in drawing below runs. The supplier defers
            // building the context.
            if (GuiComponentClientRegistry.renderRuntimeLazy(
                    element.type(), "currency_hud",
                    () -> new GuiComponentRenderContext(graphics, object, x, y, w, h,
                            renderModel.renderProfile()))) {
                continue;
            }
            // A sprite skin surface from the render profile replaces the plain background and
            // outline when it draws.
            boolean hudSurface = HudSpriteComponentSkin.drawComponentSurface(graphics,
                    renderModel.renderProfile(), type, x, y, w, h, !element.fillNone(),
                    !element.borderNone(), drawAlpha);
            if (!hudSurface && !element.fillNone()) {
                DrmUiSkinRenderer.drawSurfaceBackground(graphics, renderModel.renderStyle(), x, y, w, h,
                        alpha(fill, drawAlpha), drawAlpha);
            }
            // The player head draws its background image further down under a tint, so it is left
            // out here.
            if (drawAlpha > FLASH_ALPHA_CUTOFF && !"player_head".equals(type)) {
                drawLayoutImage(graphics, object, x, y, w, h);
            }
            if (!hudSurface && !element.borderNone()) {
                graphics.outline(x, y, w, h, alpha(border, drawAlpha));
            }
            boolean bundledHudAtlas = HudRenderProfile.usesBundledHudAtlas(renderModel.renderProfile());
            if ("currency_list".equals(type)) {
                drawCurrencyList(graphics, value, elementEntries, object, x, y, w, h,
                        elementAlpha, bundledHudAtlas);
            } else if (isCurrencyHudPart(type)) {
                drawCurrencyHudPart(graphics, value, elementEntries, object, type, x, y, w, h,
                        elementAlpha, editorPreview, bundledHudAtlas);
            } else if ("player_head".equals(type)) {
                if (drawAlpha > FLASH_ALPHA_CUTOFF) {
                    // Tint only the head's background image, then restore the white multiplier.
                    DrmGuiTint.set(graphics, 1.0f, 1.0f, 1.0f, drawAlpha);
                    try {
                        drawLayoutImage(graphics, object, x, y, w, h);
                    } finally {
                        DrmGuiTint.set(graphics, 1.0f, 1.0f, 1.0f, 1.0f);
                    }
                }
                // The head rectangle is resolved from the element's authored size and its final
                // flowed box, so the head follows any growth from the flow step.
                PlayerHeadLayout.Rect head = PlayerHeadLayout.from(object).resolve(
                        element.width(), element.height(), w, h);
                PlayerHeadHudRenderer.draw(graphics, x + head.x(), y + head.y(),
                        head.width(), head.height(), value.alpha);
            } else if (isPlayerHudPart(type)) {
                // Player gauges use alpha multiplier 1, so currency flash fading does not affect
                // them.
                drawPlayerHudPart(graphics, value, object, type, x, y, w, h, 1.0f);
            }
        }
        graphics.pose().popMatrix();
    }

    /**
     * Inside the inventory screen only currency list and currency part elements are drawn.
     */
    private static boolean isInventoryCurrencyElement(String type) {
        return "currency_list".equals(type) || isCurrencyHudPart(type);
    }

    private static boolean isCurrencyHudPart(String type) {
        return "currency_icon".equals(type)
                || "currency_amount".equals(type)
                || "currency_delta".equals(type)
                || "currency_name".equals(type)
                || "currency_title".equals(type);
    }

    private static boolean isPlayerHudPart(String type) {
        return "player_head".equals(type)
                || "player_health".equals(type)
                || "player_food".equals(type)
                || "player_armor".equals(type)
                || "player_air".equals(type)
                || "player_xp_level".equals(type)
                || "irons_spellbooks_mana".equals(type)
                || "combat_roll_stamina".equals(type)
                || "custom_npcs_tempdata".equals(type)
                || "custom_npcs_storeddata".equals(type);
    }

    /**
     * Draws one currency part for the first entry that passes the element's currency filter.
     * textSize is clamped to 6..24. Colours are parsed at full opacity and then multiplied by the
     * settings alpha times the element alpha.
     */
    private static void drawCurrencyHudPart(GuiGraphicsExtractor graphics, HudSettings settings,
            List<CurrencyRenderEntry> entries, JsonObject element, String type, int x, int y,
            int width, int height, float alphaMultiplier, boolean editorPreview,
            boolean bundledHudAtlas) {
        if (entries.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        CurrencyRenderEntry entry = firstEntryForElement(entries, element);
        if (entry == null) {
            return;
        }
        CurrencyDefinition definition = entry.definition();
        int textSize = Math.max(6, Math.min(24, intValue(element, "textSize", 6)));
        int textColor = argb(stringValue(element, "textColor", "#D8DDE8"), 100, 0xD8DDE8);
        int amountColor = argb(stringValue(element, "amountColor", "#A7FF70"), 100, 0xA7FF70);
        int gainColor = argb(stringValue(element, "deltaGainColor", "#A7FF70"), 100, 0xA7FF70);
        int lossColor = argb(stringValue(element, "deltaLossColor", "#FF7070"), 100, 0xFF7070);
        float baseAlpha = settings.alpha * clampFloat(alphaMultiplier, 0.0f, 1.0f);
        int textY = y + Math.max(1, (height - Math.max(8, textSize)) / 2);
        if ("currency_icon".equals(type)) {
            if (baseAlpha <= FLASH_ALPHA_CUTOFF) {
                return;
            }
            // With the bundled atlas the icon is fitted inside the atlas image's content area;
            // otherwise the whole box is used. The icon is the smaller side clamped to 8..256 and
            // centred. Example: a 30x20 area gives a 20-pixel icon offset 5 across and 0 down.
            DrmHudSkinRenderer.ContentRect content = bundledHudAtlas
                    ? DrmHudSkinRenderer.imageContentRect("DRM_CURRENCY_ICON", x, y, width, height)
                    : new DrmHudSkinRenderer.ContentRect(x, y, Math.max(1, width), Math.max(1, height));
            int iconSize = iconSizeForBox(content.width(), content.height());
            drawCurrencyIcon(graphics, definition,
                    content.x() + Math.max(0, (content.width() - iconSize) / 2),
                    content.y() + Math.max(0, (content.height() - iconSize) / 2), iconSize);
            return;
        }
        if ("currency_amount".equals(type)) {
            CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
            drawWrappedHudText(graphics, minecraft.font,
                    policy.formatAmount(definition, entry.amount()),
                    x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4),
                    alpha(amountColor, baseAlpha), textSize);
            return;
        }
        // A delta shows only while a change burst for this currency is active and the policy shows
        // changes. The editor preview draws a "+20" placeholder in the gain colour so the element
        // stays visible.
        if ("currency_delta".equals(type)) {
            CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
            long now = System.currentTimeMillis();
            CurrencyHudChangeTracker.ChangeBurst flash = policy.showOnChange()
                    ? activeFlash(entry.id(), now, policy.changeTicks())
                    : null;
            if (flash == null && !editorPreview) {
                return;
            }
            String text = flash == null ? "+20" : formatDelta(flash.delta());
            int color = flash == null ? gainColor : flash.delta() < 0 ? lossColor : gainColor;
            float deltaAlpha = flash == null
                    ? baseAlpha
                    : settings.alpha * flashAlpha(flash, now, policy.changeTicks());
            drawWrappedHudText(graphics, minecraft.font, text, x + 2, y + 2, Math.max(1, width - 4),
                    Math.max(1, height - 4), alpha(color, deltaAlpha), textSize);
            return;
        }
        if ("currency_name".equals(type)) {
            String label = currencyDisplayName(definition, entry.id());
            drawWrappedHudText(graphics, minecraft.font, label, x + 2, y + 2,
                    Math.max(1, width - 4), Math.max(1, height - 4),
                    alpha(textColor, baseAlpha), textSize);
            return;
        }
        // Any remaining currency part type, such as currency_title, draws the element's own text
        // or the translated "Currency" fallback.
        String title = layoutText(element, hudText("title", "Currency"));
        drawWrappedHudText(graphics, minecraft.font, title, x + 2, y + 2,
                Math.max(1, width - 4), Math.max(1, height - 4),
                alpha(textColor, baseAlpha), textSize);
    }

    /**
     * A gauge bar is drawn for every type except player_xp_level when the box is at least 32x14.
     * The bar is a quarter of the height clamped to 4..8, pinned to the bottom with 2-pixel
     * margins. Example: an 80x24 box gives a 6-high bar from y+16 to y+22, and the text above
     * loses 10 pixels of height.
     */
    private static void drawPlayerHudPart(GuiGraphicsExtractor graphics, HudSettings settings, JsonObject element,
            String type, int x, int y, int width, int height, float alphaMultiplier) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        LocalPlayer player = minecraft.player;
        int textSize = Math.max(6, Math.min(24, intValue(element, "textSize", 6)));
        int textColor = argb(stringValue(element, "textColor", "#D8DDE8"), 100, 0xD8DDE8);
        int amountColor = argb(stringValue(element, "amountColor", playerHudColor(type)), 100,
                playerHudRgb(type));
        float baseAlpha = settings.alpha * clampFloat(alphaMultiplier, 0.0f, 1.0f);
        String label = layoutText(element, playerHudLabel(type));
        PlayerHudSnapshot snapshot = playerHudSnapshot(type, player, element);
        String value = snapshot.text();
        int textY = y + Math.max(1, (height - Math.max(8, textSize)) / 2);
        if (!"player_xp_level".equals(type) && height >= 14 && width >= 32) {
            int barH = clamp(Math.max(4, height / 4), 4, 8);
            int barX = x + 2;
            int barY = y + height - barH - 2;
            int barW = Math.max(4, width - 4);
            float ratio = snapshot.ratio();
            float trailRatio = playerHudTrailRatio(element, type, ratio);
            int lossColor = argb(stringValue(element, "hudLossColor", "#FFD45C"), 100, 0xFFD45C);
            // The atlas gauge is used only when the skin normalizes to DRM_GAUGE and drawGauge
            // reports success. Otherwise the plain bar is drawn: a dark track, a fill of at least
            // one pixel sized by the ratio, and an outline. The plain bar has no loss trail.
            boolean atlasGauge = "DRM_GAUGE".equals(
                            DrmHudSkinRenderer.normalizeSkin(
                                    stringValue(element, "hudSkin", "DRM_GAUGE")))
                    && DrmHudSkinRenderer.drawGauge(graphics, barX, barY, barW, barH, ratio,
                            trailRatio, "HORIZONTAL_LEFT_TO_RIGHT", amountColor,
                            0xCC111820, lossColor, 0, baseAlpha);
            if (!atlasGauge) {
                graphics.fill(barX, barY, barX + barW, barY + barH, alpha(0xCC111820, baseAlpha));
                graphics.fill(barX, barY, barX + Math.max(1, Math.round(barW * ratio)),
                        barY + barH, alpha(amountColor, baseAlpha));
                graphics.outline(barX, barY, barW, barH, alpha(0x8848515F, baseAlpha));
            }
            textY = y + 2;
        }
        // The text colour "none" hides the label and value; the bar is still drawn.
        if (!"none".equalsIgnoreCase(stringValue(element, "textColor", "#D8DDE8").trim())) {
            int reserve = !"player_xp_level".equals(type) && height >= 14 && width >= 32
                    ? clamp(Math.max(4, height / 4), 4, 8) + 4
                    : 0;
            drawWrappedHudText(graphics, minecraft.font, label + " " + value, x + 2, y + 2,
                     Math.max(1, width - 4), Math.max(1, height - 4 - reserve),
                    alpha(textColor, baseAlpha), textSize);
        }
    }

    private static String playerHudLabel(String type) {
        return switch (type) {
            case "player_health" -> "HP";
            case "player_food" -> "Food";
            case "player_armor" -> "Armor";
            case "player_air" -> "Air";
            case "player_xp_level" -> "Lv";
            case "irons_spellbooks_mana" -> "Mana";
            case "combat_roll_stamina" -> "Stamina";
            case "custom_npcs_tempdata" -> "Tempdata";
            case "custom_npcs_storeddata" -> "Storeddata";
            default -> "HUD";
        };
    }

    /**
     * Health divides by max health floored at 1; food and armor divide by 20 and air by 300, each
     * clamped to 0..1. Example: health 7 of 20 gives "7/20" with ratio 0.35. The XP level has no
     * ratio, so it uses 1.
     */
    private static PlayerHudSnapshot playerHudSnapshot(String type, LocalPlayer player, JsonObject element) {
        return switch (type) {
            case "player_health" -> new PlayerHudSnapshot(
                    Math.round(Math.max(0.0f, player.getHealth())) + "/"
                            + Math.round(Math.max(1.0f, player.getMaxHealth())),
                    clampFloat(Math.max(0.0f, player.getHealth()) / Math.max(1.0f, player.getMaxHealth()), 0.0f, 1.0f)
            );
            case "player_food" -> new PlayerHudSnapshot(
                    player.getFoodData().getFoodLevel() + "/20",
                    clampFloat(player.getFoodData().getFoodLevel() / 20.0f, 0.0f, 1.0f)
            );
            case "player_armor" -> new PlayerHudSnapshot(
                    player.getArmorValue() + "/20",
                    clampFloat(player.getArmorValue() / 20.0f, 0.0f, 1.0f)
            );
            case "player_air" -> new PlayerHudSnapshot(
                    Math.max(0, player.getAirSupply()) + "/300",
                    clampFloat(Math.max(0, player.getAirSupply()) / 300.0f, 0.0f, 1.0f)
            );
            case "player_xp_level" -> new PlayerHudSnapshot(String.valueOf(player.experienceLevel), 1.0f);
            case "irons_spellbooks_mana", "combat_roll_stamina", "custom_npcs_tempdata", "custom_npcs_storeddata" ->
                    externalPlayerHudSnapshot(type, player, element);
            default -> new PlayerHudSnapshot("", 0.0f);
        };
    }

    /**
     * An element's "binding" object can replace the default provider source; its field defaults to
     * "formatted". A missing provider, a value whose "available" field is not "1", or an error
     * from an absent optional mod API all give a "--" placeholder with ratio 0.
     */
    private static PlayerHudSnapshot externalPlayerHudSnapshot(
            String type, LocalPlayer player, JsonObject element) {
        String defaultSource =
                switch (type) {
                    case "irons_spellbooks_mana" -> "IRONS_SPELLBOOKS_MANA";
                    case "combat_roll_stamina" -> "COMBAT_ROLL_STAMINA";
                    case "custom_npcs_tempdata" -> "CUSTOM_NPCS_TEMPDATA";
                    case "custom_npcs_storeddata" -> "CUSTOM_NPCS_STOREDDATA";
                    default -> "";
                };
        HudBinding configured = HudBinding.from(object(element, "binding"));
        String source = configured.type().isBlank() ? defaultSource : configured.type();
        HudValueProvider provider = HudValueProviderRegistry.get(source);
        if (provider == null) {
            return new PlayerHudSnapshot("--", 0.0f);
        }
        try {
            HudBinding binding = configured.present()
                    ? new HudBinding(source,
                            configured.field().isBlank() ? "formatted" : configured.field(),
                            configured.params(), configured.format())
                    : new HudBinding(source, "formatted", Map.of(), "");
            HudValue value = provider.getValue(player, binding, null);
            if (!"1".equals(value.field("available"))) {
                return new PlayerHudSnapshot("--", 0.0f);
            }
            return new PlayerHudSnapshot(value.text(), clampFloat(value.number(), 0.0f, 1.0f));
        } catch (RuntimeException | LinkageError ignored) {
            // Optional mod APIs may be missing; show a placeholder instead.
            return new PlayerHudSnapshot("--", 0.0f);
        }
    }

    private static PlayerHudSnapshot customNpcPlayerHudSnapshot(
            String type, LocalPlayer player, JsonObject element) {
        String defaultSource =
                "custom_npcs_storeddata".equals(type)
                        ? "CUSTOM_NPCS_STOREDDATA"
                        : "CUSTOM_NPCS_TEMPDATA";
        HudBinding configured = HudBinding.from(object(element, "binding"));
        String source = configured.type().isBlank() ? defaultSource : configured.type();
        HudValueProvider provider = HudValueProviderRegistry.get(source);
        if (provider == null) {
            return new PlayerHudSnapshot("--", 0.0f);
        }
        try {
            HudBinding binding = configured.present()
                    ? new HudBinding(
                            source,
                            configured.field().isBlank() ? "formatted" : configured.field(),
                            configured.params(),
                            configured.format())
                    : new HudBinding(source, "formatted", Map.of(), "");
            HudValue value = provider.getValue(player, binding, null);
            if (!"1".equals(value.field("available"))) {
                return new PlayerHudSnapshot("--", 0.0f);
            }
            return new PlayerHudSnapshot(
                    value.text(), clampFloat(value.number(), 0.0f, 1.0f));
        } catch (RuntimeException | LinkageError ignored) {
            // Optional mod APIs may be missing; show a placeholder instead.
            return new PlayerHudSnapshot("--", 0.0f);
        }
    }

    /**
     * The trail key is the type plus the element id, and the id defaults to the type, so same-type
     * elements without ids share one trail. Delay defaults to 4 ticks and duration to 10, at 50 ms
     * per tick, so 200 ms and 500 ms.
     */
    private static float playerHudTrailRatio(JsonObject element, String type, float currentRatio) {
        float current = clampFloat(currentRatio, 0.0f, 1.0f);
        String elementId = stringValue(element, "id", type);
        String key = type + ":" + elementId;
        int delayTicks = clamp(intValue(element, "hudLossDelayTicks", 4), 0, 1200);
        int durationTicks = clamp(intValue(element, "hudLossDurationTicks", 10), 1, 1200);
        return PLAYER_GAUGE_TRAILS
                .computeIfAbsent(key, ignored -> new PlayerGaugeTrail(current))
                .update(current, System.currentTimeMillis(), delayTicks, durationTicks);
    }

    /**
     * Hex colour written as the default amountColor string for each gauge type.
     */
    private static String playerHudColor(String type) {
        return switch (type) {
            case "player_health" -> "#FF7070";
            case "player_food" -> "#FFB45C";
            case "player_armor" -> "#8DB7FF";
            case "player_air" -> "#7EE7FF";
            case "player_xp_level" -> "#A7FF70";
            case "irons_spellbooks_mana" -> "#C967FF";
            case "combat_roll_stamina" -> "#58D8FF";
            case "custom_npcs_tempdata" -> "#A7FF70";
            case "custom_npcs_storeddata" -> "#FFD45C";
            default -> "#A7FF70";
        };
    }

    /**
     * Fallback RGB used by argb when the amountColor string is not six hex digits; types not
     * listed fall to the default green.
     */
    private static int playerHudRgb(String type) {
        return switch (type) {
            case "player_health" -> 0xFF7070;
            case "player_food" -> 0xFFB45C;
            case "player_armor" -> 0x8DB7FF;
            case "player_air" -> 0x7EE7FF;
            case "player_xp_level", "custom_npcs_tempdata" -> 0xA7FF70;
            case "custom_npcs_storeddata" -> 0xFFD45C;
            default -> 0xA7FF70;
        };
    }

    /**
     * Draws up to maxRows rows (1..12, default 1) of the entries that pass the element's currency
     * filter. With the bundled atlas, the first row puts its icon in the panel's icon well and
     * starts its text at the panel body. Later rows, and every row without the atlas, lay the icon
     * out inline before the text.
     */
    private static void drawCurrencyList(GuiGraphicsExtractor graphics, HudSettings settings,
            List<CurrencyRenderEntry> entries, JsonObject element, int x, int y, int width,
            int height, float alphaMultiplier, boolean bundledHudAtlas) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean showTitle = boolValue(element, "showTitle", false);
        boolean showIcon = boolValue(element, "showIcon", true);
        boolean showName = boolValue(element, "showName", false);
        boolean showAmount = boolValue(element, "showAmount", true);
        int maxRows = Math.max(1, Math.min(12, intValue(element, "maxRows", 1)));
        CurrencyHudListLayout listLayout = CurrencyHudListLayout.fromJson(element);
        int textSize = listLayout.baseTextSize();
        int amountTextSize = listLayout.amountTextSize();
        int deltaTextSize = listLayout.deltaTextSize();
        int iconSize = listLayout.iconSize();
        int iconAmountGap = listLayout.iconAmountGap();
        int amountOffsetX = listLayout.amountOffsetX();
        int amountOffsetY = listLayout.amountOffsetY();
        int deltaOffsetX = listLayout.deltaOffsetX();
        int deltaOffsetY = listLayout.deltaOffsetY();
        // The title colour comes from titleColor, then from textColor, then from the built-in
        // blue.
        int titleColor = argb(firstNonBlank(stringValue(element, "titleColor", ""), stringValue(element, "textColor", "")), 100, 0x8DB7FF);
        int textColor = argb(stringValue(element, "textColor", "#D8DDE8"), 100, 0xD8DDE8);
        int amountColor = argb(stringValue(element, "amountColor", "#A7FF70"), 100, 0xA7FF70);
        int deltaGainColor = argb(stringValue(element, "deltaGainColor", "#A7FF70"), 100, 0xA7FF70);
        int deltaLossColor = argb(stringValue(element, "deltaLossColor", "#FF7070"), 100, 0xFF7070);
        float baseAlpha = settings.alpha * clampFloat(alphaMultiplier, 0.0f, 1.0f);

        // Baseline row height. Example: textSize 6, amountTextSize 9 and iconSize 16 give
        // max(max(18,14), max(17,18)) = 18.
        int rowHeight = Math.max(Math.max(18, textSize + 8), Math.max(amountTextSize + 8, iconSize + 2));
        int rowY = y + 8;
        if (showTitle) {
            String title = layoutText(element, hudText("title", "Currency"));
            int fullTitleHeight = HudLabelFlow.draw(graphics, minecraft.font, title, x + 6, rowY,
                    Math.max(1, width - 12), textScale(textSize), alpha(titleColor, baseAlpha),
                    false, "LEFT");
            rowY += Math.max(16, fullTitleHeight + 6);
        }
        List<CurrencyRenderEntry> elementEntries = entriesForElement(entries, element);
        int rows = Math.min(maxRows, elementEntries.size());
        DrmHudSkinRenderer.CurrencyPanelLayout panelLayout = bundledHudAtlas
                ? DrmHudSkinRenderer.currencyPanelLayout(x, y, width, height)
                : null;
        int index = 0;
        for (CurrencyRenderEntry entry : elementEntries) {
            if (index >= rows) {
                break;
            }
            CurrencyDefinition definition = entry.definition();
            // The name and amount pair is measured against the width from the row's text start to
            // the element's right edge, minus 6.
            HudLabelFlow.Pair fullPair = currencyPair(minecraft.font, entry, element,
                    Math.max(1, x + width - currencyListTextX(element, x, y, width,
                            height, index, bundledHudAtlas) - 6));
            // A row grows to fit the wrapped pair plus any positive amount Y offset and 8 pixels
            // of padding.
            int completeRowHeight = Math.max(rowHeight, fullPair.height()
                    + Math.max(0, amountOffsetY) + 8);
            int textX = panelLayout != null && panelLayout.bodyContent().width() > 0
                    ? panelLayout.bodyContent().x() + 3
                    : x + 6;
            if (showIcon) {
                if (baseAlpha > FLASH_ALPHA_CUTOFF) {
                    CurrencyHudListLayout.IconRect content = panelLayout != null && index == 0
                            ? listLayout.iconRectInWell(panelLayout.iconContent().x(),
                                    panelLayout.iconContent().y(),
                                    panelLayout.iconContent().width(),
                                    panelLayout.iconContent().height())
                            : listLayout.iconRectInRow(x + 6, rowY, completeRowHeight);
                    drawCurrencyIcon(graphics, definition, content.x(), content.y(), content.width());
                }
                // Text moves right past the icon only when the icon sits inline; an icon in the
                // panel well takes no row width.
                if (panelLayout == null || index > 0) {
                    textX += iconSize + iconAmountGap + 2;
                }
            }

            String label = currencyDisplayName(definition, entry.id());
            CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
            String amount = policy.formatAmount(definition, entry.amount());
            int amountX = textX + fullPair.amountX() + amountOffsetX;
            int amountY = rowY + fullPair.amountY() + amountOffsetY;
            if (showName) {
                HudLabelFlow.draw(graphics, minecraft.font, label, textX, rowY, fullPair.nameWidth(),
                        textScale(textSize), alpha(textColor, baseAlpha), false, "LEFT");
            }
            if (showAmount) {
                HudLabelFlow.draw(graphics, minecraft.font, amount, amountX,
                        amountY, Math.max(1, fullPair.amountWidth()), textScale(amountTextSize),
                        alpha(amountColor, baseAlpha), false, "LEFT");
            }

            CurrencyHudChangeTracker.ChangeBurst flash = policy.showOnChange()
                    ? activeFlash(entry.id(), now, policy.changeTicks())
                    : null;
            // The delta draws relative to the amount with its own offsets and fades by the flash
            // alpha over the policy's change ticks. The row grows so the next row starts below the
            // delta text.
            if (flash != null) {
                int color = flash.delta() > 0 ? deltaGainColor : deltaLossColor;
                int deltaHeight = HudLabelFlow.draw(graphics, minecraft.font, formatDelta(flash.delta()),
                        amountX + deltaOffsetX, amountY + deltaOffsetY,
                        Math.max(1, x + width - amountX - deltaOffsetX - 6),
                        textScale(deltaTextSize),
                        alpha(color, settings.alpha * flashAlpha(flash, now, policy.changeTicks())),
                        false, "LEFT");
                completeRowHeight = Math.max(completeRowHeight,
                        amountY - rowY + deltaOffsetY + deltaHeight + 4);
            }
            rowY += completeRowHeight;
            index++;
        }
    }

    private static CurrencyRenderEntry firstEntryForElement(List<CurrencyRenderEntry> entries, JsonObject element) {
        List<CurrencyRenderEntry> filtered = entriesForElement(entries, element);
        return filtered.isEmpty() ? null : filtered.get(0);
    }

    /**
     * The filter id is the first non-blank of currencyId, targetCurrencyId and currency. With no
     * filter the input list itself is returned, and a null list becomes an empty list.
     */
    private static List<CurrencyRenderEntry> entriesForElement(List<CurrencyRenderEntry> entries, JsonObject element) {
        String currencyId = firstNonBlank(stringValue(element, "currencyId", ""), stringValue(element, "targetCurrencyId", ""), stringValue(element, "currency", ""));
        if (currencyId.isBlank()) {
            return entries == null ? List.of() : entries;
        }
        List<CurrencyRenderEntry> out = new ArrayList<>();
        for (CurrencyRenderEntry entry : entries == null ? List.<CurrencyRenderEntry>of() : entries) {
            if (entry != null && currencyId.equals(entry.id())) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * In the editor preview every filtered entry shows, dimmed to 0.35 when the policy is
     * disabled. At runtime a disabled policy shows nothing, and in the inventory the policy must
     * allow inventory display. An entry that is always visible, or shown in the inventory, is
     * persistent and makes the alpha 1. Other entries show only while a change burst is active,
     * and the alpha becomes the strongest flash alpha unless a persistent entry already set it to
     * 1.
     */
    private static CurrencyElementRenderState currencyElementRenderState(
            List<CurrencyRenderEntry> entries, JsonObject element, boolean inventoryContext,
            boolean editorPreview, long now) {
        List<CurrencyRenderEntry> candidates = entriesForElement(entries, element);
        CurrencyHudElementPolicy policy = CurrencyHudElementPolicy.from(element);
        if (editorPreview) {
            return new CurrencyElementRenderState(candidates, policy.enabled() ? 1.0f : 0.35f);
        }
        List<CurrencyRenderEntry> visible = new ArrayList<>();
        float alpha = 0.0f;
        for (CurrencyRenderEntry entry : candidates) {
            if (entry == null || !policy.enabled() || (inventoryContext && !policy.showInInventory())) {
                continue;
            }
            boolean persistent = policy.alwaysVisible() || (inventoryContext && policy.showInInventory());
            CurrencyHudChangeTracker.ChangeBurst flash = policy.showOnChange()
                    ? activeFlash(entry.id(), now, policy.changeTicks())
                    : null;
            if (!persistent && flash == null) {
                continue;
            }
            visible.add(entry);
            alpha = persistent ? 1.0f : Math.max(alpha, flashAlpha(flash, now, policy.changeTicks()));
        }
        return new CurrencyElementRenderState(List.copyOf(visible), alpha);
    }

    private record CurrencyElementRenderState(
            List<CurrencyRenderEntry> entries, float alpha) {
    }

    /**
     * Pairs a layout element with its array position so the z sort can break ties by position.
     */
    private record HudElementOrder(JsonObject object, int index) {
    }

    /**
     * The image path is the first non-blank of four keys. Nothing is drawn when the loader returns
     * no texture or size. Crop values come from the "imageCrop" object and apply only when its
     * "enabled" flag is true.
     */
    private static void drawLayoutImage(GuiGraphicsExtractor graphics, JsonObject element, int x, int y, int width, int height) {
        String image = firstNonBlank(
                stringValue(element, "image", ""),
                stringValue(element, "imagePath", ""),
                stringValue(element, "dialogImage", ""),
                stringValue(element, "dialogImagePath", "")
        );
        if (image.isBlank()) {
            return;
        }
        Identifier texture = IMAGE_LOADER.texture(image);
        int[] size = IMAGE_LOADER.size(image);
        if (texture == null || size == null) {
            return;
        }
        JsonObject crop = object(element, "imageCrop");
        boolean cropEnabled = boolValue(crop, "enabled", false);
        String imageFit = normalizeImageFit(stringValue(element, "imageFit", "stretch"));
        GuiImageAssetLoader.drawFitted(graphics, texture, x, y, width, height, size,
                cropEnabled, intValue(crop, "x", 0), intValue(crop, "y", 0),
                intValue(crop, "w", 0), intValue(crop, "h", 0), imageFit);
    }

    /**
     * Prunes expired flashes and may reload local definitions first. Each known definition yields
     * an entry, with balance 0 when it has none, in definition order. Balances with no definition
     * follow; they are listed only in the preview, when a compiled layout is present, or while
     * their default 80-tick flash is active.
     */
    private static List<CurrencyRenderEntry> renderEntries(
            Map<String, Long> balances, boolean inventoryContext, boolean editorPreview,
            boolean hudElementPolicy) {
        long now = System.currentTimeMillis();
        clearExpiredFlashes(now);
        ensureCurrencyDefinitionsLoaded(now);
        Map<String, Long> safeBalances = balances == null ? Map.of() : balances;
        List<CurrencyRenderEntry> out = new ArrayList<>();
        for (CurrencyDefinition definition : allDefinitions()) {
            if (definition == null || definition.id().isBlank()) {
                continue;
            }
            out.add(new CurrencyRenderEntry(definition.id(), definition, Math.max(0L, safeBalances.getOrDefault(definition.id(), 0L))));
        }
        for (Map.Entry<String, Long> entry : safeBalances.entrySet()) {
            String id = entry.getKey() == null ? "" : entry.getKey();
            if (!id.isBlank() && definitionFor(id) == null) {
                boolean flashing = activeFlash(id, now) != null;
                if (editorPreview || hudElementPolicy || flashing) {
                    out.add(new CurrencyRenderEntry(id, null, Math.max(0L, entry.getValue() == null ? 0L : entry.getValue())));
                }
            }
        }
        return out;
    }

    /**
     * Runs the reload only when both the server map and local storage are empty, and at most once
     * per second. After clearServerState the stored time is 0, so the next frame can reload at
     * once.
     */
    private static void ensureCurrencyDefinitionsLoaded(long now) {
        if (!SERVER_DEFINITIONS.isEmpty() || !CurrencyStorage.all().isEmpty()) {
            return;
        }
        if (now - lastDefinitionLoadMs < 1000L) {
            return;
        }
        lastDefinitionLoadMs = now;
        CurrencyStorage.reload();
    }

    /**
     * Returns a fresh list, so callers can iterate it while update changes the maps.
     */
    static List<CurrencyDefinition> allDefinitions() {
        if (serverDefinitionsLoaded) {
            return new ArrayList<>(SERVER_DEFINITIONS.values());
        }
        return new ArrayList<>(CurrencyStorage.all());
    }

    private static CurrencyDefinition definitionFor(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return serverDefinitionsLoaded ? SERVER_DEFINITIONS.get(id) : CurrencyStorage.get(id);
    }

    private static void clearExpiredFlashes(long now) {
        CHANGE_TRACKER.prune(now);
    }

    private static boolean hasActiveFlash() {
        long now = System.currentTimeMillis();
        return CHANGE_TRACKER.hasActive(now, 80);
    }

    /**
     * Uses the same default of 80 change ticks that flashAlpha uses without a policy.
     */
    private static CurrencyHudChangeTracker.ChangeBurst activeFlash(String id, long now) {
        return CHANGE_TRACKER.active(id, now, 80);
    }

    private static CurrencyHudChangeTracker.ChangeBurst activeFlash(String id, long now, int changeTicks) {
        return CHANGE_TRACKER.active(id, now, changeTicks);
    }

    /**
     * Takes the strongest flash alpha among the entries; a result at or below the cutoff becomes
     * 0.
     */
    private static float maxFlashAlpha(List<CurrencyRenderEntry> entries, long now) {
        float out = 0.0f;
        for (CurrencyRenderEntry entry : entries) {
            CurrencyHudChangeTracker.ChangeBurst flash = activeFlash(entry.id(), now);
            if (flash != null) {
                out = Math.max(out, flashAlpha(flash, now));
            }
        }
        return out <= FLASH_ALPHA_CUTOFF ? 0.0f : out;
    }

    private static float flashAlpha(CurrencyHudChangeTracker.ChangeBurst flash, long now) {
        return flashAlpha(flash, now, 80);
    }

    /**
     * Duration is the change ticks clamped to 1..1200 times 50 ms, and each fade lasts 22% of it.
     * The alpha is the smaller of the fade-in since the start and the fade-out before the end.
     * Example: 80 ticks gives 4000 ms and an 880 ms fade, so 440 ms after the start the alpha is
     * 0.5, mid-burst it is 1, and near the end it drops to 0 once it reaches the cutoff.
     */
    private static float flashAlpha(CurrencyHudChangeTracker.ChangeBurst flash, long now, int changeTicks) {
        if (flash == null) {
            return 0.0f;
        }
        long durationMs = Math.max(1L, Math.max(1, Math.min(1200, changeTicks)) * 50L);
        long fadeDurationMs = Math.max(1L, Math.round(durationMs * 0.22f));
        float fadeIn = clampFloat((float) Math.max(0L, now - flash.startMs()) / fadeDurationMs, 0.0f, 1.0f);
        float fadeOut = clampFloat((float) Math.max(0L, flash.endMs() - now) / fadeDurationMs, 0.0f, 1.0f);
        float alpha = Math.min(fadeIn, fadeOut);
        return alpha <= FLASH_ALPHA_CUTOFF ? 0.0f : alpha;
    }

    /**
     * Zero shows as "+0". Example: -1500 gives "-1.5k".
     */
    private static String formatDelta(long delta) {
        String sign = delta >= 0L ? "+" : "-";
        return sign + compactAmount(Math.abs(delta));
    }

    private record CurrencyRenderEntry(String id, CurrencyDefinition definition, long amount) {
    }

    private static void drawCurrencyIcon(GuiGraphicsExtractor graphics, CurrencyDefinition definition, int x, int y) {
        drawCurrencyIcon(graphics, definition, x, y, 16);
    }

    /**
     * The icon item comes from the definition's item id in the item registry; a null definition or
     * an id that does not resolve draws nothing. The definition's NBT is applied to a new stack
     * before drawing.
     */
    private static void drawCurrencyIcon(GuiGraphicsExtractor graphics, CurrencyDefinition definition, int x, int y, int size) {
        if (definition == null) {
            return;
        }
        Item item = itemFromId(definition.itemIcon());
        if (item != null) {
            ItemStack stack = stackWithNbt(new ItemStack(item), definition.itemNbt());
            ItemRenderUtil.renderScaled(graphics, stack, x, y, Math.max(1, size));
        }
    }

    private static int iconSizeForBox(int width, int height) {
        return Math.max(8, Math.min(256, Math.min(width, height)));
    }

    private static Item itemFromId(String itemId) {
        Identifier id = Identifier.tryParse(itemId == null ? "" : itemId.trim());
        return id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    /**
     * Applies the tag to the passed stack in place and returns that same stack; an empty stack or
     * blank NBT is returned unchanged.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static String formatAmount(CurrencyDefinition definition, long amount) {
        return CurrencyDisplayFormatter.format(definition, amount);
    }

    /**
     * Example: 999 gives "999", 1000 gives "1k", 1250 gives "1.2k" and 2500000 gives "2.5m".
     */
    private static String compactAmount(long amount) {
        if (amount >= 1_000_000L) {
            return compactDecimal(amount, 1_000_000L, "m");
        }
        if (amount >= 1_000L) {
            return compactDecimal(amount, 1_000L, "k");
        }
        return String.valueOf(amount);
    }

    /**
     * One decimal is kept by truncating, not rounding, so 1290 gives (290*10)/1000 = 2, which is
     * "1.2k", and a zero decimal is left out.
     */
    private static String compactDecimal(long amount, long unit, String suffix) {
        long whole = amount / unit;
        long decimal = (amount % unit) * 10L / unit;
        return decimal <= 0L ? whole + suffix : whole + "." + decimal + suffix;
    }

    private static String fullAmount(long amount) {
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    /**
     * Nine pixels maps to scale 1, clamped to 0.5..3; textSize 6 gives about 0.67.
     */
    private static float textScale(int textSize) {
        return Math.max(0.5f, Math.min(3.0f, textSize / 9.0f));
    }

    /**
     * Scales the colour's own alpha byte instead of replacing it. Example: 0xB5 (181) at
     * multiplier 0.5 rounds 90.5 up to 91, which is 0x5B. At or below the cutoff the alpha byte
     * becomes 0.
     */
    private static int alpha(int color, float multiplier) {
        if (multiplier <= FLASH_ALPHA_CUTOFF) {
            return color & 0x00FFFFFF;
        }
        int originalAlpha = color >>> 24 & 0xFF;
        int adjusted = Math.max(0, Math.min(255, Math.round(originalAlpha * multiplier)));
        return color & 0x00FFFFFF | adjusted << 24;
    }

    /**
     * Adds only the keys that are missing, with the same values as HudSettings.defaults, so
     * existing settings are left untouched.
     */
    static void ensureHudRootDefaults(JsonObject root) {
        if (root == null) {
            return;
        }
        if (!root.has("hudX")) {
            root.addProperty("hudX", 8);
        }
        if (!root.has("hudY")) {
            root.addProperty("hudY", 8);
        }
        if (!root.has("hudScale")) {
            root.addProperty("hudScale", 1.0f);
        }
        if (!root.has("hudAlpha")) {
            root.addProperty("hudAlpha", 1.0f);
        }
        if (!root.has("hudVisible")) {
            root.addProperty("hudVisible", false);
        }
    }

    /**
     * Works on a deep copy, so the caller's object is not modified. If the input is itself a
     * currency HUD layout, it becomes the "layout" of a new root with default settings. Otherwise
     * missing settings are filled in, and a missing or foreign layout is replaced by the default
     * layout.
     */
    static JsonObject normalizeHudRoot(JsonObject raw) {
        JsonObject root = raw == null ? new JsonObject() : raw.deepCopy();
        if (hasCurrencyHudLayout(root)) {
            JsonObject wrapper = new JsonObject();
            ensureHudRootDefaults(wrapper);
            wrapper.add("layout", cleanHudLayout(root));
            return wrapper;
        }
        ensureHudRootDefaults(root);
        JsonElement element = root.get("layout");
        if (element == null || !element.isJsonObject() || !hasCurrencyHudLayout(element.getAsJsonObject())) {
            root.add("layout", defaultHudLayout());
        }
        return root;
    }

    /**
     * Works on a copy. It forces the guiType, fills currency-list defaults, then renumbers z.
     */
    static JsonObject cleanHudLayout(JsonObject nextLayout) {
        JsonObject cleanLayout = nextLayout == null ? defaultHudLayout() : nextLayout.deepCopy();
        cleanLayout.addProperty("guiType", "currency_hud");
        normalizeCurrencyListElements(cleanLayout);
        normalizeElementOrder(cleanLayout);
        return cleanLayout;
    }

    /**
     * Rewrites the elements array in sorted order with z renumbered 1..n; entries that are not
     * objects are dropped.
     */
    private static void normalizeElementOrder(JsonObject hudLayout) {
        List<JsonObject> ordered = orderedElements(hudLayout);
        JsonArray next = new JsonArray();
        for (int i = 0; i < ordered.size(); i++) {
            JsonObject object = ordered.get(i);
            object.addProperty("z", i + 1);
            next.add(object);
        }
        hudLayout.add("elements", next);
    }

    /**
     * Sorts by z, where a missing z counts as the element's position plus 1, and breaks ties by
     * original position. Example: [A z=5, B no z, C z=2] gives keys 5, 2 and 2, so the order is B,
     * C, A.
     */
    private static List<JsonObject> orderedElements(JsonObject hudLayout) {
        JsonArray elements = array(hudLayout, "elements");
        List<HudElementOrder> ordered = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            if (element != null && element.isJsonObject()) {
                ordered.add(new HudElementOrder(element.getAsJsonObject(), i));
            }
        }
        ordered.sort(Comparator
                .comparingInt((HudElementOrder order) -> intValue(order.object(), "z", order.index() + 1))
                .thenComparingInt(HudElementOrder::index));
        List<JsonObject> out = new ArrayList<>();
        for (HudElementOrder entry : ordered) {
            out.add(entry.object());
        }
        return out;
    }

    private static void splitLegacyCurrencyList(JsonObject hudLayout) {
        JsonArray elements = array(hudLayout, "elements");
        JsonObject list = null;
        int listIndex = -1;
        boolean hasSplitParts = false;
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String type = stringValue(object, "type", "");
            if (isCurrencyHudPart(type)) {
                hasSplitParts = true;
                break;
            }
            if (list == null && "currency_list".equals(type)) {
                list = object;
                listIndex = i;
            }
        }
        if (hasSplitParts || list == null || listIndex < 0) {
            return;
        }

        JsonArray next = new JsonArray();
        for (int i = 0; i < elements.size(); i++) {
            if (i != listIndex) {
                next.add(elements.get(i));
                continue;
            }
            int baseX = intValue(list, "x", 0);
            int baseY = intValue(list, "y", 0);
            int width = Math.max(24, intValue(list, "w", 99));
            int height = Math.max(18, intValue(list, "h", 24));
            String anchor = normalizeAnchor(stringValue(list, "anchor", "top_left"));
            int textSize = Math.max(6, Math.min(24, intValue(list, "textSize", 6)));
            int amountOffsetX = clamp(intValue(list, "amountOffsetX", 0), -128, 128);
            int amountOffsetY = clamp(intValue(list, "amountOffsetY", 0), -64, 64);
            int deltaOffsetX = clamp(intValue(list, "deltaOffsetX", 0), -128, 128);
            int deltaOffsetY = clamp(intValue(list, "deltaOffsetY", -10), -64, 64);
            boolean showName = boolValue(list, "showName", false);

            JsonObject panel = new JsonObject();
            panel.addProperty("id", firstNonBlank(stringValue(list, "id", ""), "currency") + "_panel");
            panel.addProperty("type", "panel");
            panel.addProperty("x", baseX);
            panel.addProperty("y", baseY);
            panel.addProperty("w", width);
            panel.addProperty("h", height);
            panel.addProperty("anchor", anchor);
            panel.addProperty("fillColor", stringValue(list, "fillColor", stringValue(list, "fill", "#1F2228")));
            panel.addProperty("fillOpacity", intValue(list, "fillOpacity", intValue(list, "opacity", 74)));
            panel.addProperty("borderColor", stringValue(list, "borderColor", stringValue(list, "border", "#3A3F4A")));
            next.add(panel);

            if (boolValue(list, "showIcon", true)) {
                next.add(splitHudPart("currency_icon", "currency_icon", baseX + 4, baseY + 3, 18, 18, anchor, textSize, list));
            }
            if (showName) {
                next.add(splitHudPart("currency_name", "currency_name", baseX + 24, baseY + 4, Math.max(40, width - 74), 18, anchor, textSize, list));
            }
            if (boolValue(list, "showAmount", true)) {
                int amountX = showName ? baseX + Math.max(34, width - 50) : baseX + 28;
                int amountY = baseY + 4;
                JsonObject amount = splitHudPart("currency_amount", "currency_amount", amountX + amountOffsetX, amountY + amountOffsetY, 48, 18, anchor, textSize, list);
                next.add(amount);
                next.add(splitHudPart("currency_delta", "currency_delta", amountX + amountOffsetX + deltaOffsetX, amountY + amountOffsetY + deltaOffsetY, 48, 18, anchor, textSize, list));
            }
        }
        hudLayout.add("elements", next);
    }

    private static JsonObject splitHudPart(String id, String type, int x, int y, int w, int h,
            String anchor, int textSize, JsonObject source) {
        JsonObject part = defaultHudPart(id, type, x, y, w, h);
        part.addProperty("anchor", anchor);
        part.addProperty("textSize", textSize);
        part.addProperty("textColor", stringValue(source, "textColor", "#D8DDE8"));
        part.addProperty("amountColor", stringValue(source, "amountColor", "#A7FF70"));
        part.addProperty("deltaGainColor", stringValue(source, "deltaGainColor", "#A7FF70"));
        part.addProperty("deltaLossColor", stringValue(source, "deltaLossColor", "#FF7070"));
        return part;
    }

    /**
     * A currency_list that has none of iconAmountGap, textColor or amountColor is treated as the
     * older compact form and forced to one untitled, nameless row at textSize 6. After that, list
     * layout defaults and colours are added only where they are missing.
     */
    private static void normalizeCurrencyListElements(JsonObject hudLayout) {
        for (JsonElement element : array(hudLayout, "elements")) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            if (!"currency_list".equals(stringValue(object, "type", ""))) {
                continue;
            }
            boolean legacyHudList = !object.has("iconAmountGap")
                    && !object.has("textColor")
                    && !object.has("amountColor");
            if (legacyHudList) {
                object.addProperty("showTitle", false);
                object.addProperty("showName", false);
                object.addProperty("maxRows", 1);
                object.addProperty("textSize", 6);
            }
            CurrencyHudListLayout.applyDefaults(object);
            if (!object.has("titleColor")) {
                object.addProperty("titleColor", "#8DB7FF");
            }
            if (!object.has("textColor")) {
                object.addProperty("textColor", "#D8DDE8");
            }
            if (!object.has("amountColor")) {
                object.addProperty("amountColor", "#A7FF70");
            }
            if (!object.has("deltaGainColor")) {
                object.addProperty("deltaGainColor", "#A7FF70");
            }
            if (!object.has("deltaLossColor")) {
                object.addProperty("deltaLossColor", "#FF7070");
            }
        }
    }

    static boolean hasCurrencyHudLayout(JsonObject value) {
        return value != null && "currency_hud".equals(stringValue(value, "guiType", ""));
    }

    /**
     * Drives the lagging loss bar behind a player gauge. The displayed value holds at "from" until
     * startMs, eases linearly to "target" by endMs, and then stays there.
     */
    private static final class PlayerGaugeTrail {
        private float from;
        private float target;
        private long startMs;
        private long endMs;

        private PlayerGaugeTrail(float initial) {
            from = initial;
            target = initial;
        }

        /**
         * A value at or above the displayed one snaps the trail to it at once. A new lower value
         * restarts the trail from the higher of current and displayed after the delay. Repeated
         * calls with the same target keep the running trail. Example: a drop from 1.0 to 0.6 at
         * t=0 with delay 4 and duration 10 runs from 200 to 700 ms, showing 0.8 at 450 ms.
         */
        private float update(float current, long now, int delayTicks, int durationTicks) {
            float displayed = displayed(now);
            if (current >= displayed - 0.0001f) {
                from = current;
                target = current;
                startMs = now;
                endMs = now;
                return current;
            }
            if (Math.abs(current - target) > 0.0001f) {
                from = Math.max(current, displayed);
                target = current;
                startMs = now + (long) delayTicks * 50L;
                endMs = startMs + (long) Math.max(1, durationTicks) * 50L;
            }
            // The result never goes below the current value, so the trail stays behind the real
            // bar.
            return Math.max(current, displayed(now));
        }

        private float displayed(long now) {
            if (now <= startMs) {
                return from;
            }
            if (now >= endMs || endMs <= startMs) {
                return target;
            }
            float progress = (float) (now - startMs) / (float) (endMs - startMs);
            return from + (target - from) * clampFloat(progress, 0.0f, 1.0f);
        }
    }

    private static Identifier textureForImage(String imagePath) {
        return IMAGE_LOADER.texture(imagePath);
    }

    private static Identifier cachePackagedTexture(String key, Identifier location) {
        if (location == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getResourceManager().getResource(location).isEmpty()) {
            return null;
        }
        int width = 256;
        int height = 256;
        try (InputStream input = minecraft.getResourceManager().open(location);
             NativeImage image = NativeImage.read(input)) {
            width = Math.max(1, image.getWidth());
            height = Math.max(1, image.getHeight());
        } catch (IOException | LinkageError | RuntimeException ignored) {
            // Keep the 256x256 fallback size when the image cannot be decoded.
        }
        IMAGE_SIZES.put(key, new int[]{width, height});
        IMAGE_TEXTURES.put(key, location);
        return location;
    }

    private static boolean isResourcePackImagePath(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank() || isWindowsDrivePath(clean)) {
            return false;
        }
        return clean.contains(":") || clean.startsWith("assets/") || clean.startsWith("textures/");
    }

    private static boolean isWindowsDrivePath(String value) {
        return value != null
                && value.length() >= 3
                && Character.isLetter(value.charAt(0))
                && value.charAt(1) == ':'
                && value.charAt(2) == '/';
    }

    private static Identifier resourceLocationForImage(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank() || isWindowsDrivePath(clean)) {
            return null;
        }
        try {
            if (clean.contains(":")) {
                String[] split = clean.split(":", 2);
                if (split.length == 2 && !split[0].isBlank() && !split[1].isBlank()) {
                    String path = split[1].startsWith("textures/") ? split[1] : "textures/" + split[1];
                    return Identifier.tryBuild(split[0], path);
                }
            }
            if (clean.startsWith("assets/")) {
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank() && split[2].startsWith("textures/")) {
                    return Identifier.tryBuild(split[1], split[2]);
                }
            }
            if (clean.startsWith("textures/")) {
                return Identifier.tryBuild("lorvifen_rpg_maker", clean);
            }
            if (!clean.endsWith(".png")) {
                return null;
            }
            return Identifier.tryBuild("lorvifen_rpg_maker", "textures/item/" + clean.substring(clean.lastIndexOf('/') + 1));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Path resolveImagePath(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank() || isResourcePackImagePath(clean)) {
            return null;
        }
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null && Files.exists(direct)) {
            return direct;
        }
        Path candidate = LorvifenSafePaths.resolve(gameDirectory(), clean);
        if (candidate != null && Files.exists(candidate)) {
            return candidate;
        }
        candidate = LorvifenSafePaths.resolve(LorvifenEditorPaths.editorRoot(gameDirectory()), clean);
        if (candidate != null && Files.exists(candidate)) {
            return candidate;
        }
        return null;
    }

    /**
     * Falls back to the working directory when there is no client instance.
     */
    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * Returns at least 1, so the HUD scale division never produces a zero-sized virtual screen.
     */
    private static int guiWidth() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        return window == null ? 1 : Math.max(1, window.getGuiScaledWidth());
    }

    private static int guiHeight() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        return window == null ? 1 : Math.max(1, window.getGuiScaledHeight());
    }

    /**
     * Anchors ending in "_center", and "center" itself, use half the width; anchors ending in
     * "_right" use the full width; left anchors use 0.
     */
    private static int anchorOriginX(String anchor, int width) {
        String clean = normalizeAnchor(anchor);
        if (clean.endsWith("_center") || "center".equals(clean)) {
            return width / 2;
        }
        if (clean.endsWith("_right")) {
            return width;
        }
        return 0;
    }

    /**
     * Anchors starting with "middle_", and "center", use half the height; "bottom_" anchors use
     * the full height; top anchors use 0.
     */
    private static int anchorOriginY(String anchor, int height) {
        String clean = normalizeAnchor(anchor);
        if (clean.startsWith("middle_") || "center".equals(clean)) {
            return height / 2;
        }
        if (clean.startsWith("bottom_")) {
            return height;
        }
        return 0;
    }

    /**
     * Lower-cases the name and turns hyphens and spaces into underscores, so "Top-Right" becomes
     * "top_right". Any name outside the nine accepted ones becomes top_left.
     */
    private static String normalizeAnchor(String anchor) {
        String clean = anchor == null ? "" : anchor.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "top_center", "top_right", "middle_left", "center", "middle_right",
                    "bottom_left", "bottom_center", "bottom_right" -> clean;
            default -> "top_left";
        };
    }

    /**
     * Maps the accepted aliases to "contain" or "tile"; anything else, including blank, means
     * "stretch".
     */
    private static String normalizeImageFit(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "contain", "keep_ratio", "keep-ratio", "ratio" -> "contain";
            case "tile", "repeat" -> "tile";
            default -> "stretch";
        };
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads the stage width with a default of 164 and a minimum of 16.
     */
    static int layoutStageWidth(JsonObject value) {
        return Math.max(16, intValue(object(value, "stage"), "width", 164));
    }

    static int layoutStageHeight(JsonObject value) {
        return Math.max(16, intValue(object(value, "stage"), "height", 74));
    }

    /**
     * Only stages at least 320 wide are scaled to the virtual screen; smaller stages use their
     * coordinates as pixels. The factor is clamped to 0.05..4.
     */
    private static float layoutCoordinateScale(int stageSize, int virtualSize) {
        if (stageSize < 320 || virtualSize <= 0) {
            return 1.0f;
        }
        return clampFloat((float) virtualSize / stageSize, 0.05f, 4.0f);
    }

    /**
     * Sizes below 1 count as 1 and the result is at least 4. Example: 100 at scale 0.25 gives 25.
     */
    private static int scaledLayoutSize(int size, float scale) {
        return Math.max(4, Math.round(Math.max(1, size) * Math.max(0.05f, scale)));
    }

    /**
     * The 960x540 stage is at least 320 wide, so elements added to this layout are scaled to the
     * player's virtual screen.
     */
    public static JsonObject defaultHudLayout() {
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "currency_hud");
        root.addProperty("designPreset", "standard");
        root.addProperty("id", "hud_components");
        JsonObject stage = new JsonObject();
        stage.addProperty("width", 960);
        stage.addProperty("height", 540);
        JsonObject grid = new JsonObject();
        grid.addProperty("width", 8);
        grid.addProperty("height", 8);
        stage.add("grid", grid);
        root.add("stage", stage);
        root.add("elements", new JsonArray());
        return root;
    }

    private static JsonObject defaultHudPart(String id, String type, int x, int y, int w, int h) {
        JsonObject part = new JsonObject();
        part.addProperty("id", id);
        part.addProperty("type", type);
        part.addProperty("x", x);
        part.addProperty("y", y);
        part.addProperty("w", w);
        part.addProperty("h", h);
        part.addProperty("anchor", "top_left");
        part.addProperty("fillNone", true);
        part.addProperty("borderNone", true);
        part.addProperty("fillOpacity", 0);
        part.addProperty("textSize", 6);
        part.addProperty("textColor", "#D8DDE8");
        if ("player_health".equals(type)
                || "player_food".equals(type)
                || "player_armor".equals(type)
                || "player_air".equals(type)
                || "custom_npcs_tempdata".equals(type)
                || "custom_npcs_storeddata".equals(type)) {
            part.addProperty("hudSkin", "DRM_GAUGE");
            part.addProperty("hudLossColor", "#FFD45C");
            part.addProperty("hudLossDelayTicks", 4);
            part.addProperty("hudLossDurationTicks", 10);
        }
        return part;
    }

    /**
     * Null text becomes empty and the ratio is clamped to 0..1, so gauge code can use both without
     * checks.
     */
    private record PlayerHudSnapshot(String text, float ratio) {
        private PlayerHudSnapshot {
            text = text == null ? "" : text;
            ratio = clampFloat(ratio, 0.0f, 1.0f);
        }
    }

    /**
     * A missing or non-object value gives a new empty object, so writes into the result are not
     * stored in the parent.
     */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * A missing key gives the default, as does a value that Gson cannot read as an int, such as a
     * JSON object.
     */
    private static int intValue(JsonObject object, String key, int defaultValue) {
        try {
            return object == null || !object.has(key) ? defaultValue : object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static boolean boolValue(JsonObject object, String key, boolean defaultValue) {
        try {
            return object == null || !object.has(key) ? defaultValue : object.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * A JSON null or a non-primitive value makes getAsString throw, which gives the default;
     * numbers come back as their text.
     */
    private static String stringValue(JsonObject object, String key, String defaultValue) {
        try {
            String value = object == null || !object.has(key) ? defaultValue : object.get(key).getAsString();
            return value == null ? defaultValue : value;
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Without a definition the trimmed fallback id is shown. With one, the translated name is
     * preferred, then the definition id, then the fallback.
     */
    private static String currencyDisplayName(CurrencyDefinition definition, String fallbackId) {
        if (definition == null) {
            return fallbackId == null ? "" : fallbackId.trim();
        }
        String translated = LorvifenGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey());
        return firstNonBlank(translated, definition.id(), fallbackId);
    }

    /**
     * The element's "text" is translated when it is a key, or when textTranslationKey is true, and
     * the fallback is used when the result is blank.
     */
    private static String layoutText(JsonObject element, String fallback) {
        String text = stringValue(element, "text", "");
        boolean explicitKey = boolValue(element, "textTranslationKey", false);
        return firstNonBlank(LorvifenGameEditorText.translateIfKey(text, explicitKey), fallback);
    }

    private static String hudText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.runtime.currency." + key, fallback);
    }

    /**
     * Returns the first non-blank value, trimmed, or the empty string when every value is blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Accepts "#RRGGBB" or "RRGGBB"; any other length, such as "none", keeps the fallback. Invalid
     * hex digits also fall back. Opacity is a percentage clamped to 0..100 and scaled by 2.55 then
     * rounded, so 100 gives 255 and 50 gives 128.
     */
    private static int argb(String hex, int opacity, int fallbackRgb) {
        int rgb = fallbackRgb;
        try {
            String clean = hex == null ? "" : hex.trim();
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            if (clean.length() == 6) {
                rgb = Integer.parseInt(clean, 16);
            }
        } catch (RuntimeException ignored) {
            rgb = fallbackRgb;
        }
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacity)) * 2.55f)));
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Position, scale, alpha and visibility of the HUD. fromRoot and the with-methods clamp scale
     * to 0.5..3 and alpha to 0.05..1; the canonical constructor does not clamp.
     */
    public record HudSettings(int x, int y, float scale, float alpha, boolean visible) {
        public static HudSettings defaults() {
            return new HudSettings(8, 8, 1.0f, 1.0f, false);
        }

        public static HudSettings load() {
            return HUD_MANAGER.settingsSnapshot();
        }

        /**
         * Missing or unreadable keys fall back one by one to the same values defaults() uses.
         */
        public static HudSettings fromRoot(JsonObject root) {
            JsonObject safeRoot = root == null ? new JsonObject() : root;
            try {
                return new HudSettings(
                        intValue(safeRoot, "hudX", 8),
                        intValue(safeRoot, "hudY", 8),
                        clampFloat(floatValue(safeRoot, "hudScale", 1.0f), 0.5f, 3.0f),
                        clampFloat(floatValue(safeRoot, "hudAlpha", 1.0f), 0.05f, 1.0f),
                        boolValue(safeRoot, "hudVisible", false)
                );
            } catch (RuntimeException ignored) {
                return defaults();
            }
        }

        /**
         * Writes the clamped values into the manager's active HUD root and passes that root back
         * to saveHudRoot. IOException from saving propagates to the caller.
         */
        public void save() throws IOException {
            JsonObject root = HUD_MANAGER.activeHudRoot();
            root.addProperty("hudX", x);
            root.addProperty("hudY", y);
            root.addProperty("hudScale", clampFloat(scale, 0.5f, 3.0f));
            root.addProperty("hudAlpha", clampFloat(alpha, 0.05f, 1.0f));
            root.addProperty("hudVisible", visible);
            HUD_MANAGER.saveHudRoot(root);
        }

        /**
         * Negative coordinates are raised to 0.
         */
        public HudSettings withPosition(int nextX, int nextY) {
            return new HudSettings(Math.max(0, nextX), Math.max(0, nextY), scale, alpha, visible);
        }

        public HudSettings withScale(float nextScale) {
            return new HudSettings(x, y, clampFloat(nextScale, 0.5f, 3.0f), alpha, visible);
        }

        public HudSettings withAlpha(float nextAlpha) {
            return new HudSettings(x, y, scale, clampFloat(nextAlpha, 0.05f, 1.0f), visible);
        }

        public HudSettings withVisible(boolean nextVisible) {
            return new HudSettings(x, y, scale, alpha, nextVisible);
        }

        /**
         * These helpers assume a non-null object; fromRoot guarantees that by substituting an
         * empty object.
         */
        private static int intValue(JsonObject object, String key, int defaultValue) {
            try {
                return object.has(key) ? object.get(key).getAsInt() : defaultValue;
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }

        private static float floatValue(JsonObject object, String key, float defaultValue) {
            try {
                return object.has(key) ? object.get(key).getAsFloat() : defaultValue;
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }

        private static boolean boolValue(JsonObject object, String key, boolean defaultValue) {
            try {
                return object.has(key) ? object.get(key).getAsBoolean() : defaultValue;
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }

        private static float clampFloat(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Synchronized together with the flag, so concurrent or repeated calls add each listener only
     * once.
     */
    public static synchronized void registerNeoForgeCallbacks() {
        if (fabricCallbacksRegistered) {
            return;
        }
        fabricCallbacksRegistered = true;
        NeoForge.EVENT_BUS.addListener(CurrencyHudOverlay::onLogin);
        NeoForge.EVENT_BUS.addListener(CurrencyHudOverlay::onLogout);
        NeoForge.EVENT_BUS.addListener(CurrencyHudOverlay::onRenderGui);
        NeoForge.EVENT_BUS.addListener(CurrencyHudOverlay::onRenderScreen);
    }

    /**
     * State is wiped on both login and logout, so balances and definitions from one server do not
     * carry over to the next.
     */
    private static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        clearServerState();
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearServerState();
    }

    /**
     * Skips drawing whenever any screen is open; the inventory case is drawn by onRenderScreen.
     * The currency overlay is drawn first, then the hud-maker runtime with the frame's partial
     * tick.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.screen != null) {
            return;
        }
        if (shouldRenderCurrencyHud(minecraft)) {
            render(event.getGuiGraphics(), false);
        }
        if (shouldRenderCustomHud(minecraft)) {
            HudMakerRuntime.render(event.getGuiGraphics(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    /**
     * Draws over the inventory screen with inventoryContext set, which limits the layout to
     * currency elements.
     */
    private static void onRenderScreen(ScreenEvent.Render.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getScreen() instanceof InventoryScreen && shouldRenderCurrencyHud(minecraft)) {
            render(event.getGuiGraphics(), true);
        }
    }

    public static boolean isSpectatorMode() {
        Minecraft minecraft = Minecraft.getInstance();
        return isSpectatorLike(minecraft == null ? null : minecraft.player);
    }

    /**
     * The available width is reduced by a positive amount X offset, so the shifted amount still
     * fits inside the element.
     */
    private static HudLabelFlow.Pair currencyPair(
            Font font, CurrencyRenderEntry entry, JsonObject element, int width) {
        CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(element);
        return HudLabelFlow.pair(
                font,
                currencyDisplayName(entry.definition(), entry.id()),
                CurrencyHudElementPolicy.from(element)
                        .formatAmount(entry.definition(), entry.amount()),
                Math.max(1, width - Math.max(0, layout.amountOffsetX())),
                textScale(layout.baseTextSize()),
                textScale(layout.amountTextSize()),
                boolValue(element, "showName", false),
                boolValue(element, "showAmount", true));
    }

    /**
     * With the bundled atlas and a non-empty panel body, text starts 3 pixels into the body.
     * Otherwise it starts 6 pixels in, plus the icon size, the gap and 2 more pixels when the icon
     * is shown.
     */
    private static int currencyListTextX(
            JsonObject element, int x, int y, int width, int height, int index,
            boolean bundledHudAtlas) {
        if (bundledHudAtlas) {
            DrmHudSkinRenderer.CurrencyPanelLayout panelLayout =
                    DrmHudSkinRenderer.currencyPanelLayout(x, y, width, height);
            if (panelLayout.bodyContent().width() > 0) {
                return panelLayout.bodyContent().x() + 3;
            }
        }
        CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(element);
        int textLeft = x + 6;
        if (boolValue(element, "showIcon", true)) {
            textLeft += layout.iconSize() + layout.iconAmountGap() + 2;
        }
        return textLeft;
    }

    /**
     * Repeats up to six times because the atlas text start depends on the box height, which the
     * row measurement changes; the loop stops once the height stops changing. The result is never
     * below the authored height. When changes are shown, each row reserves room for a delta built
     * from Long.MAX_VALUE, so the box does not jump when a delta appears.
     */
    private static int currencyListHeight(
            List<CurrencyRenderEntry> entries, JsonObject element, int width, int originalHeight,
            boolean bundledHudAtlas) {
        Font font = Minecraft.getInstance().font;
        CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(element);
        int height = originalHeight;
        for (int pass = 0; pass < 6; pass++) {
            int total = 8;
            if (boolValue(element, "showTitle", false)) {
                total += Math.max(16, HudLabelFlow.measure(font,
                        layoutText(element, hudText("title", "Currency")), Math.max(1, width - 12),
                        textScale(layout.baseTextSize())).height() + 6);
            }
            int maxRows = Math.max(1, Math.min(12, intValue(element, "maxRows", 1)));
            int index = 0;
            for (CurrencyRenderEntry entry : entriesForElement(entries, element)) {
                if (index >= maxRows) {
                    break;
                }
                int left = currencyListTextX(element, 0, 0, width, height, index,
                        bundledHudAtlas);
                HudLabelFlow.Pair pair = currencyPair(font, entry, element,
                        Math.max(1, width - left - 6));
                int row = Math.max(layout.iconSize() + 2,
                        Math.max(18, pair.height() + Math.max(0, layout.amountOffsetY()) + 8));
                if (CurrencyHudElementPolicy.from(element).showOnChange()) {
                    row = Math.max(row, pair.amountY() + Math.max(0, layout.amountOffsetY())
                            + Math.max(0, layout.deltaOffsetY())
                            + HudLabelFlow.measure(font, formatDelta(Long.MAX_VALUE),
                                            Math.max(1, pair.amountWidth()
                                                    - Math.max(0, layout.deltaOffsetX())),
                                            textScale(layout.deltaTextSize())).height() + 4);
                }
                total += row;
                index++;
            }
            int next = Math.max(originalHeight, total + 4);
            if (next == height) {
                return height;
            }
            height = next;
        }
        return height;
    }

    /**
     * Currency lists use currencyListHeight. Currency text parts and player gauges measure their
     * text, with gauges adding their bar height plus 2. Icons, player heads and other types keep
     * the authored height. Because the result is at least the given height, the flow step can grow
     * a box but not shrink it.
     */
    private static int hudContentHeight(String type, List<CurrencyRenderEntry> entries,
                                        JsonObject element, int width, int height,
                                        boolean bundledHudAtlas) {
        Font font = Minecraft.getInstance().font;
        int size = Math.max(6, Math.min(24, intValue(element, "textSize", 6)));
        if ("currency_list".equals(type)) {
            return currencyListHeight(entries, element, width, height, bundledHudAtlas);
        }
        String text = "";
        if (isCurrencyHudPart(type) && !"currency_icon".equals(type)) {
            CurrencyRenderEntry entry = firstEntryForElement(entries, element);
            if (entry == null) {
                return height;
            }
            text = switch (type) {
                case "currency_amount" -> CurrencyHudElementPolicy.from(element)
                        .formatAmount(entry.definition(), entry.amount());
                case "currency_name" -> currencyDisplayName(entry.definition(), entry.id());
                // Measures the largest positive delta rather than the current one, so the box
                // keeps one height whether or not a delta is showing.
                case "currency_delta" -> formatDelta(Long.MAX_VALUE);
                default -> layoutText(element, hudText("title", "Currency"));
            };
        } else if (isPlayerHudPart(type) && !"player_head".equals(type)
                && Minecraft.getInstance().player != null) {
            text = layoutText(element, playerHudLabel(type)) + " "
                    + playerHudSnapshot(type, Minecraft.getInstance().player, element).text();
        } else {
            return height;
        }
        int measured = HudLabelFlow.measure(font, text, Math.max(1, width - 4),
                textScale(size)).height() + 4;
        if (isPlayerHudPart(type) && !"player_xp_level".equals(type)
                && height >= 14 && width >= 32) {
            measured += clamp(Math.max(4, height / 4), 4, 8) + 2;
        }
        return Math.max(height, measured);
    }

    /**
     * Centres the wrapped text vertically in the box; text taller than the box starts at the top
     * instead of above it.
     */
    private static void drawWrappedHudText(GuiGraphicsExtractor g, Font font, String text, int x, int y,
                                           int width, int height, int color, int size) {
        int measured = HudLabelFlow.measure(font, text, Math.max(1, width),
                textScale(size)).height();
        HudLabelFlow.draw(g, font, text, x,
                y + Math.max(0, (height - measured) / 2), Math.max(1, width),
                textScale(size), color, false, "LEFT");
    }
}
