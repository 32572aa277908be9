package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.hud.HudComponentStorage;
import net.lorvifen.gameeditor.hudmaker.HudMakerRuntime;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.HudCompositionStorage;

/**
 * Editor screen for currencies, the currency HUD layout, the HUD definition and the HUD
 * composition. Load, save, reset and create-new each act on the active tab, and server replies
 * arrive through the JSON receiver.
 */
final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final List<CurrencyDefinitionService.Entry> currencyEntries = new ArrayList<>();
    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    private String statusKey = "lorvifen.hud_maker.status.ready";
    private String statusText = "";
    private boolean dirty;

    private CurrencyDefinitionService.Draft currencyDraft = CurrencyDefinitionService.Draft.defaults("new_currency");
    private int selectedCurrencyIndex;
    private boolean serverCurrencyIndexRequested;
    private boolean serverCurrencyIndexLoaded;
    private JsonObject hudLayoutDraft;
    private boolean serverHudLayoutRequested;
    private boolean serverHudLayoutLoaded;
    private boolean layoutPreviewLiveBalances;
        /**
         * Only ever increases; it is shown in the status text so repeated preview refreshes can be
         * told apart.
         */
        private int previewRefreshSerial;
        private HudComposition composition = HudComposition.defaults();
    private boolean compositionLoaded;
    private JsonObject hudDefinitionDraft;
    private boolean hudDefinitionLoaded;
    private boolean serverHudDefinitionRequested;
    /**
     * Starts at 1 and is clamped against the element list whenever the definition is reset.
     */
    private int selectedHudElementIndex = 1;

    /**
     * On the currency tab a load always forces a fresh server index request. The other tabs reload
     * their own draft, and an unknown tab only updates the status.
     */
    private void handleLoad() {
        if (activeTab == HudTab.CURRENCY) {
            syncCurrencyFields();
            refreshCurrencyCatalog(true);
            statusText = tr("lorvifen.hud_maker.status.currency_select");
            init();
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            loadHudLayoutDraft(true);
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            loadHudDefinitionDraft(true);
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) {
            loadComposition();
            return;
        }
        markStatus("lorvifen.hud_maker.status.reloaded", false);
    }

    private void handleSave(boolean saveAs) {
        if (activeTab == HudTab.CURRENCY) {
            saveCurrencyDraft(saveAs);
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            // On the layout tab, "save as" opens the canvas editor instead of writing anything.
            if (saveAs) {
                openHudLayoutCanvas();
            } else {
                saveHudLayoutDraft();
            }
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            saveHudDefinitionDraft();
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) {
            saveComposition();
            return;
        }
        markStatus(saveAs ? "lorvifen.hud_maker.status.saved_as" : "lorvifen.hud_maker.status.saved", false);
    }

    private void handleReset() {
        if (activeTab == HudTab.CURRENCY) {
            resetCurrencyDraft();
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            resetHudLayoutDraft();
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            resetHudDefinitionDraft();
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) {
            resetComposition();
            return;
        }
        // Fallback for tabs without their own reset: it clears dirty and returns to the layout
        // tab.
        dirty = false;
        activeTab = HudTab.CURRENCY_LAYOUT;
        markStatus("lorvifen.hud_maker.status.reset", false);
        init();
    }

    private void handleCreateNew() {
        if (activeTab == HudTab.CURRENCY) {
            startNewCurrencyDraft();
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            resetHudLayoutDraft();
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            resetHudDefinitionDraft();
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) { resetComposition(); return; }
        activeTab = HudTab.CURRENCY_LAYOUT;
        resetHudLayoutDraft();
    }

    private void ensureCurrencyCatalog() {
        // Both flags must be false to send, so the index is requested at most once until a reply
        // or a forced refresh clears them.
        if (!serverCurrencyIndexRequested && !serverCurrencyIndexLoaded) {
            serverCurrencyIndexRequested = true;
            jsonPipeline.requestLoad("currency_index", "");
        }
        // A missing draft is built from the entries known so far, which may still be empty before
        // the server index arrives.
        if (currencyDraft == null) {
            currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
        }
    }

    private void refreshCurrencyCatalog(boolean forceServer) {
        if (forceServer || (!serverCurrencyIndexRequested && !serverCurrencyIndexLoaded)) {
            serverCurrencyIndexRequested = true;
            // A forced refresh clears "loaded" so the catalog counts as pending again until the
            // reply comes in.
            serverCurrencyIndexLoaded = false;
            jsonPipeline.requestLoad("currency_index", "");
        }
    }

    private void ensureHudLayoutDraft() {
        // Gives the editor a layout to show straight away, before the server reply replaces it.
        if (hudLayoutDraft == null) {
            hudLayoutDraft = CurrencyHudOverlay.editorHudLayout();
        }
        if (!serverHudLayoutRequested && !serverHudLayoutLoaded) {
            serverHudLayoutRequested = true;
            jsonPipeline.requestLoad("currency_hud_layout", draftHudSetPath());
        }
    }

    private void loadHudLayoutDraft(boolean forceServer) {
        if (forceServer || (!serverHudLayoutRequested && !serverHudLayoutLoaded)) {
            serverHudLayoutRequested = true;
            jsonPipeline.requestLoad("currency_hud_layout", draftHudSetPath());
            statusText = tr("lorvifen.hud_maker.status.layout_load_sent");
        }
    }

    /**
     * Parses a layout reply and replaces the editor draft with it. This clears dirty and the undo
     * boundary, so unsaved layout edits are discarded.
     */
    private void receiveHudLayoutJson(String path, String json) {
        try {
            // Draft loads only fill the editor; other loads are also applied to the live overlay.
            boolean draftLoad = path != null && path.trim().toLowerCase(Locale.ROOT)
                    .startsWith("draft:");
            if (!draftLoad) {
                CurrencyHudOverlay.applyServerHudJson(json);
            }
            var element = JsonParser.parseString(json);
            // A non-object reply passes a null root to the overlay, which then decides what layout
            // to produce.
            JsonObject root = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
            hudLayoutDraft = CurrencyHudOverlay.layoutFromHudRoot(root);
            serverHudLayoutRequested = false;
            serverHudLayoutLoaded = true;
            dirty = false;
            resetUndoBoundary();
            statusText = tr("lorvifen.hud_maker.status.layout_loaded") + " " + activeHudSetName();
            init();
        } catch (RuntimeException e) {
            // A failed parse still counts as loaded, so the ensure step does not request the same
            // broken layout again.
            serverHudLayoutRequested = false;
            serverHudLayoutLoaded = true;
            statusText = tr("lorvifen.hud_maker.status.layout_invalid") + " " + e.getMessage();
            init();
        }
    }

    private void saveHudLayoutDraft() {
        JsonObject layout = hudLayoutDraftOrDefault();
        JsonObject root = CurrencyHudOverlay.hudRootForLayout(layout);
        // Saves under the plain set name, while loads use the "draft:" path.
        jsonPipeline.save("currency_hud_layout", activeHudSetName(),
                CurrencyDefinitionService.toJson(root));
        // Pushes the saved layout to the live overlay immediately, without waiting for the server
        // to confirm.
        CurrencyHudOverlay.applyServerHudJson(CurrencyDefinitionService.toJson(root));
        dirty = false;
        statusText = tr("lorvifen.hud_maker.status.layout_save_sent");
        init();
    }

    private void resetHudLayoutDraft() {
        hudLayoutDraft = CurrencyHudOverlay.defaultHudLayout();
        dirty = true;
        statusText = tr("lorvifen.hud_maker.status.layout_default");
        init();
    }

    private void refreshHudPreview() {
        // Always sends a request, whatever the request and loaded flags say. For example, the
        // third refresh shows "#3" after the preview text.
        serverHudLayoutRequested = true;
        jsonPipeline.requestLoad("currency_hud_layout", draftHudSetPath());
        previewRefreshSerial++;
        statusKey = "lorvifen.hud_maker.status.preview";
        statusText = tr("lorvifen.hud_maker.status.preview") + " #" + previewRefreshSerial;
        init();
    }

    private void toggleLayoutPreviewSource() {
        layoutPreviewLiveBalances = !layoutPreviewLiveBalances;
        markStatus("lorvifen.hud_maker.status.layout_preview_mode", false);
        init();
    }

    private void openHudLayoutCanvas() {
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "currency_hud"));
    }

    private String activeHudSetName() {
        return HudComponentStorage.sanitizeSetName(CurrencyHudOverlay.activeHudSetName());
    }

    /**
     * The "draft:" prefix is what tells the receiver not to touch the live overlay.
     */
    private String draftHudSetPath() {
        return "draft:" + activeHudSetName();
    }

    /**
     * Reads the composition from disk once. Later edits stay in memory until they are saved.
     */
    private void ensureComposition() {
        if (!compositionLoaded) {
            composition = HudCompositionStorage.loadOrDefaults(gameDirectory());
            compositionLoaded = true;
        }
    }

    /**
     * Always rereads from disk, so edits made in memory are discarded.
     */
    private void loadComposition() { composition = HudCompositionStorage.loadOrDefaults(gameDirectory()); compositionLoaded = true; dirty = false; resetUndoBoundary(); statusText = tr("lorvifen.hud_maker.status.composition_loaded"); init(); }
    /**
     * On an I/O or runtime error, dirty stays set and the message is shown in the status text.
     */
    private void saveComposition() { ensureComposition(); try { HudCompositionStorage.save(gameDirectory(), composition); dirty = false; statusText = tr("lorvifen.hud_maker.status.composition_saved"); init(); } catch (IOException | RuntimeException e) { statusText = tr("lorvifen.hud_maker.status.composition_io_error") + " " + e.getMessage(); init(); } }
    private void resetComposition() { composition = HudComposition.defaults(); compositionLoaded = true; dirty = true; statusText = tr("lorvifen.hud_maker.status.composition_default"); init(); }
    /**
     * Only the first layer with a matching id is flipped. An unknown id changes nothing and does
     * not mark the composition as changed.
     */
    private void toggleLayerEnabled(String layerId) { ensureComposition(); for (HudComposition.HudLayer layer : composition.layers()) if (layer.id().equals(layerId)) { composition = composition.withLayer(layer.withEnabled(!layer.enabled())); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); return; } }
    private void toggleCreativeHudRendering() { ensureComposition(); composition = composition.withRenderSurvivalHudInCreative(!composition.renderSurvivalHudInCreative()); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Moves every layer whose id matches by delta, with no bounds check; for example, order 2 with
     * delta -1 becomes 1. The change is marked even if no id matched.
     */
    private void moveLayer(String layerId, int delta) { ensureComposition(); java.util.List<HudComposition.HudLayer> next = new java.util.ArrayList<>(); for (HudComposition.HudLayer layer : composition.layers()) next.add(layer.id().equals(layerId) ? layer.withOrder(layer.order() + delta) : layer); composition = composition.withLayers(next); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Each case flips exactly one of the nine flags and copies the rest in constructor order. An
     * unknown option keeps the current values but still marks a change.
     */
    private void toggleVanillaOption(String option) { ensureComposition(); HudComposition.VanillaOverrides current = composition.vanillaOverrides(); HudComposition.VanillaOverrides next = switch (option) { case "hideHealth" -> new HudComposition.VanillaOverrides(!current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideArmor" -> new HudComposition.VanillaOverrides(current.hideHealth(), !current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideFood" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), !current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideAir" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), !current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideExperienceBar" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), !current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideExperienceLevel" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), !current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideHotbar" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), !current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideCrosshair" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), !current.hideCrosshair(), current.hideBossBar()); case "hideBossBar" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), !current.hideBossBar()); default -> current; }; composition = composition.withVanillaOverrides(next); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Same rule as the vanilla toggles, for the two flags this record holds.
     */
    private void toggleModOption(String option) { ensureComposition(); HudComposition.ModOverrides current = composition.modOverrides(); HudComposition.ModOverrides next = switch (option) { case "hideIronsSpellbooksMana" -> new HudComposition.ModOverrides(!current.hideIronsSpellbooksMana(), current.hideCombatRollHud()); case "hideCombatRollHud" -> new HudComposition.ModOverrides(current.hideIronsSpellbooksMana(), !current.hideCombatRollHud()); default -> current; }; composition = composition.withModOverrides(next); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * An unknown option reads as not hidden.
     */
    private boolean vanillaOption(String option) { HudComposition.VanillaOverrides current = composition.vanillaOverrides(); return switch (option) { case "hideHealth" -> current.hideHealth(); case "hideArmor" -> current.hideArmor(); case "hideFood" -> current.hideFood(); case "hideAir" -> current.hideAir(); case "hideExperienceBar" -> current.hideExperienceBar(); case "hideExperienceLevel" -> current.hideExperienceLevel(); case "hideHotbar" -> current.hideHotbar(); case "hideCrosshair" -> current.hideCrosshair(); case "hideBossBar" -> current.hideBossBar(); default -> false; }; }
    private boolean modOption(String option) { HudComposition.ModOverrides current = composition.modOverrides(); return switch (option) { case "hideIronsSpellbooksMana" -> current.hideIronsSpellbooksMana(); case "hideCombatRollHud" -> current.hideCombatRollHud(); default -> false; }; }

    private void startNewCurrencyDraft() {
        syncCurrencySearchOnly();
        // The new draft is built from the current entries, and the selection moves back to the
        // first entry.
        currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
        selectedCurrencyIndex = 0;
        dirty = true;
        statusText = "";
        statusKey = "lorvifen.hud_maker.status.currency_new";
        init();
    }

    private void loadCurrencyEntry(CurrencyDefinitionService.Entry entry) {
        if (entry == null) {
            statusText = tr("lorvifen.hud_maker.status.currency_no_selection");
            return;
        }
        loadCurrencyRoot(entry.fileName(), entry.root(), false);
        statusText = tr("lorvifen.hud_maker.status.currency_loaded") + " " + entry.fileName();
        dirty = false;
        resetUndoBoundary();
        init();
    }

    /**
     * When upsert is set, the list is rebuilt and copied back into the final entries list in
     * place. A deep copy of the root is stored so later draft edits do not change the entry.
     */
    private void loadCurrencyRoot(String fileName, JsonObject root, boolean upsert) {
        currencyDraft = CurrencyDefinitionService.draftFromRoot(fileName, root);
        if (upsert) {
            List<CurrencyDefinitionService.Entry> updated = new ArrayList<>(CurrencyDefinitionService.withUpsert(
                    currencyEntries,
                    new CurrencyDefinitionService.Entry(currencyDraft.id(), currencyDraft.loadedFileName(), root.deepCopy())));
            currencyEntries.clear();
            currencyEntries.addAll(updated);
        }
        selectedCurrencyIndex = CurrencyDefinitionService.indexOfFile(currencyEntries, currencyDraft.loadedFileName());
        dirty = false;
    }

    /**
     * Fields are synced first so the save plan sees the current text. A rejected plan sends
     * nothing and leaves the draft as it was.
     */
    private void saveCurrencyDraft(boolean saveAs) {
        syncCurrencyFields();
        CurrencyDefinitionService.SavePlan plan = CurrencyDefinitionService.planSave(currencyEntries, currencyDraft, saveAs);
        if (!plan.ok()) {
            statusText = saveError(plan.status());
            init();
            return;
        }
        // The overlay receives the definition before the server save is sent.
        CurrencyHudOverlay.upsertDefinitionJson(plan.json());
        jsonPipeline.save("currency", plan.fileName(), plan.json());
        currencyDraft = CurrencyDefinitionService.draftFromRoot(plan.fileName(), plan.root());
        List<CurrencyDefinitionService.Entry> updated = new ArrayList<>(CurrencyDefinitionService.withUpsert(
                currencyEntries,
                new CurrencyDefinitionService.Entry(plan.id(), plan.fileName(), plan.root().deepCopy())));
        currencyEntries.clear();
        currencyEntries.addAll(updated);
        selectedCurrencyIndex = CurrencyDefinitionService.indexOfFile(currencyEntries, plan.fileName());
        dirty = false;
        statusText = tr("lorvifen.hud_maker.status.currency_save_sent") + " " + plan.fileName();
        init();
    }

    private void resetCurrencyDraft() {
        syncCurrencyFields();
        // A blank loaded file name means the draft was never saved, so reset starts a new draft
        // instead of reloading.
        if (currencyDraftOrDefault().loadedFileName().isBlank()) {
            startNewCurrencyDraft();
            return;
        }
        String fileName = currencyDraft.loadedFileName();
        // Reset only sends the request here. The draft and dirty flag stay as they are until the
        // reply arrives.
        jsonPipeline.requestLoad("currency", fileName);
        statusText = tr("lorvifen.hud_maker.status.currency_reload_sent") + " " + fileName;
    }

    private void ensureHudDefinitionDraft() {
        if (!hudDefinitionLoaded) {
            loadHudDefinitionDraft(false);
        }
    }

    private void loadHudDefinitionDraft(boolean refreshScreen) {
        // Without refreshScreen the definition is requested once. With it, the request is always
        // resent and the screen rebuilt.
        if (refreshScreen || !serverHudDefinitionRequested) {
            serverHudDefinitionRequested = true;
            jsonPipeline.requestLoad(
                    "hud_definition",
                    "vanilla/health_bar.json");
            statusText = tr("lorvifen.hud_maker.status.hud_load_sent");
        }
        if (refreshScreen) {
            init();
        }
    }

    private void saveHudDefinitionDraft() {
        // Makes sure a draft exists or has been requested before its fields are synced into it.
        ensureHudDefinitionDraft();
        syncHudDefinitionFields();
        try {
            JsonObject draft = hudDefinitionDraftOrDefault();
            // Marks the draft object itself, so the flag stays on the in-memory draft after
            // saving.
            draft.addProperty("userManaged", true);
            jsonPipeline.save(
                    "hud_definition",
                    "vanilla/health_bar.json",
                    CurrencyDefinitionService.toJson(draft));
            statusText = tr("lorvifen.hud_maker.status.hud_save_sent")
                    + " "
                    + "vanilla/health_bar.json";
            // Tells the runtime to drop what it built from the previous definition.
            HudMakerRuntime.invalidate();
            dirty = false;
            init();
        } catch (RuntimeException e) {
            statusText = tr("lorvifen.hud_maker.status.hud_io_error") + " " + e.getMessage();
            init();
        }
    }

    private void resetHudDefinitionDraft() {
        hudDefinitionDraft = loadBundledHudDefinition();
        hudDefinitionLoaded = true;
        // Selecting 1 and then clamping means an empty element list, as in the built-in fallback,
        // ends up at index 0.
        selectedHudElementIndex = 1;
        clampSelectedHudElement();
        dirty = true;
        statusText = tr("lorvifen.hud_maker.status.hud_default");
        init();
    }

    private Path hudDefinitionFile() {
        return LorvifenEditorPaths
                .hudVanillaDefinitions(gameDirectory())
                .resolve("health_bar.json");
    }

    private JsonObject hudDefinitionDraftOrDefault() {
        if (hudDefinitionDraft == null) {
            hudDefinitionDraft = loadBundledHudDefinition();
            hudDefinitionLoaded = true;
        }
        return hudDefinitionDraft;
    }

    /**
     * Any failure to read or parse the bundled resource falls through to the built-in definition,
     * without reporting an error.
     */
    private JsonObject loadBundledHudDefinition() {
        try (InputStream input = HudMakerScreen.class.getClassLoader().getResourceAsStream(
                "lorvifen_rpg_maker_defaults/hud/definitions/vanilla/health_bar.json")) {
            if (input != null) {
                return parseHudDefinitionRoot(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Built-in definition used when the bundled resource is missing or unreadable.
        JsonObject fallback = new JsonObject();
        fallback.addProperty("id", "lorvifen_rpg_maker:custom_health_bar");
        fallback.addProperty("name", "Custom Health Bar");
        fallback.addProperty("mode", "VANILLA_REPLACEMENT");
        fallback.addProperty("replaceVanilla", "HEALTH");
        fallback.addProperty("version", 1);
        fallback.addProperty("enabled", false);
        fallback.add("elements", new JsonArray());
        return fallback;
    }

    private JsonObject parseHudDefinitionRoot(String json) {
        var element = JsonParser.parseString(json == null ? "" : json);
        // Only a JSON object is accepted as a definition root; anything else throws.
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("invalid hud json");
        }
        return element.getAsJsonObject().deepCopy();
    }

    private void clampSelectedHudElement() {
        List<HudEditorElement> elements = hudEditorElements();
        // The upper bound never drops below 0. For example, 3 elements allow indexes 0 to 2, and
        // an empty list allows only 0.
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, Math.max(0, elements.size() - 1));
    }

    private record HudEditorElement(
            JsonObject object,
            int depth,
            String id,
            String type,
            JsonArray parent,
            int index) {
    }

}
