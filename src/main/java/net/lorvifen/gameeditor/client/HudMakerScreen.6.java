package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.layout.HudComposition;

final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Starts at flat position 1, which the first lookup clamps to the tree's size.
     */
    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    private String statusText = "";
    private boolean dirty;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private String savedUndoSnapshot = "";

    private CurrencyDefinitionService.Draft currencyDraft = CurrencyDefinitionService.Draft.defaults("new_currency");
    private JsonObject hudLayoutDraft;
    private HudComposition composition = HudComposition.defaults();
    private boolean compositionLoaded;
    private JsonObject hudDefinitionDraft;
    private boolean hudDefinitionLoaded;
    private boolean serverHudDefinitionRequested;
    private String pendingExternalGaugeSource = "";
    private int selectedHudElementIndex = 1;

    /**
     * Flattens the element tree depth-first, each parent before its children.
     * selectedHudElementIndex is a position in this flat list. The list is rebuilt from the draft
     * on every call, so any edit to the tree makes earlier flat indices stale.
     */
    private List<HudEditorElement> hudEditorElements() {
        JsonObject draft = hudDefinitionDraftOrDefault();
        List<HudEditorElement> elements = new ArrayList<>();
        JsonArray rootElements = mutableArray(draft, "elements");
        for (int index = 0; index < rootElements.size(); index++) {
            JsonElement element = rootElements.get(index);
            if (element != null && element.isJsonObject()) {
                collectHudElements(elements, element.getAsJsonObject(), 0, rootElements, index);
            }
        }
        return elements;
    }

    private void collectHudElements(List<HudEditorElement> out, JsonObject element, int depth, JsonArray parent, int index) {
        if (element == null) {
            return;
        }
        String id = stringValue(element, "id", "element");
        String type = stringValue(element, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        out.add(new HudEditorElement(element, depth, id, type, parent, index));
        JsonArray children = mutableArray(element, "children");
        for (int childIndex = 0; childIndex < children.size(); childIndex++) {
            JsonElement child = children.get(childIndex);
            if (child != null && child.isJsonObject()) {
                collectHudElements(out, child.getAsJsonObject(), depth + 1, children, childIndex);
            }
        }
    }

    private JsonObject selectedHudElement() {
        List<HudEditorElement> elements = hudEditorElements();
        if (elements.isEmpty()) {
            return null;
        }
        // The clamped value is written back, so the stored selection stays within the current
        // tree.
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, elements.size() - 1);
        return elements.get(selectedHudElementIndex).object();
    }

    private HudEditorElement selectedHudEditorElement() {
        List<HudEditorElement> elements = hudEditorElements();
        if (elements.isEmpty()) {
            return null;
        }
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, elements.size() - 1);
        return elements.get(selectedHudElementIndex);
    }

    private void addHudElement(String type) {
        syncHudDefinitionFields();
        String cleanType = type == null ? "TEXT" : type.trim().toUpperCase(Locale.ROOT);
        JsonObject selected = selectedHudElement();
        // When a GROUP is selected, the new element becomes its last child. Otherwise it is
        // appended to the root list.
        JsonArray target = selected != null && "GROUP".equals(stringValue(selected, "type", "").trim().toUpperCase(Locale.ROOT))
                ? mutableArray(selected, "children")
                : mutableArray(hudDefinitionDraftOrDefault(), "elements");
        // The ordinal is the flat count plus one. For example, with 3 existing elements, ordinal 4
        // gives id "hud_text_4" and position (16, 16).
        JsonObject next = defaultHudElement(cleanType, hudEditorElements().size() + 1);
        target.add(next);
        selectedHudElementIndex = indexOfHudObject(next);
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    private void openExternalGauge(String source) {
        if (!isExternalGaugeShortcutSource(source)) {
            return;
        }
        syncActiveFields();
        activeTab = HudTab.HUD_DEFINITION;
        // While the definition is not loaded, or a server copy is still expected, the shortcut is
        // only remembered. Otherwise the element would be created in a draft that the server
        // response then replaces.
        if (hudDefinitionLoaded && !serverHudDefinitionRequested) {
            selectOrCreateExternalGauge(source);
        } else {
            pendingExternalGaugeSource = source;
            ensureHudDefinitionDraft();
            this.init();
        }
    }

    /**
     * The pending source is cleared before it is checked. A request that cannot be applied yet is
     * dropped, not retried.
     */
    private boolean applyPendingExternalGauge() {
        String source = pendingExternalGaugeSource;
        pendingExternalGaugeSource = "";
        if (!isExternalGaugeShortcutSource(source) || !hudDefinitionLoaded) {
            return false;
        }
        activeTab = HudTab.HUD_DEFINITION;
        selectOrCreateExternalGauge(source);
        return true;
    }

    /**
     * Reuses the first BAR already bound to this source rather than adding a second gauge. Only
     * selecting marks nothing dirty. A new gauge always goes to the root list, even when a group
     * is selected.
     */
    private void selectOrCreateExternalGauge(String source) {
        List<HudEditorElement> elements = hudEditorElements();
        for (int index = 0; index < elements.size(); index++) {
            JsonObject element = elements.get(index).object();
            if ("BAR".equals(stringValue(element, "type", "").trim().toUpperCase(Locale.ROOT))
                    && source.equals(hudBindingSource(objectValue(element, "binding")))) {
                selectedHudElementIndex = index;
                markStatus("lorvifen.hud_maker.status.hud_selected", false);
                this.init();
                return;
            }
        }
        JsonObject next = defaultHudElement("BAR", elements.size() + 1);
        next.addProperty("id", uniqueHudElementId(externalGaugeElementId(source)));
        JsonObject binding = mutableObject(next, "binding");
        binding.addProperty("type", source);
        binding.addProperty("field", "ratio");
        mutableArray(hudDefinitionDraftOrDefault(), "elements").add(next);
        selectedHudElementIndex = indexOfHudObject(next);
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    private String externalGaugeShortcutLabel(String source) {
        // The "> " prefix marks the shortcut whose source the selected element is bound to.
        String selectedPrefix = activeTab == HudTab.HUD_DEFINITION && selectedHudElementUsesSource(source) ? "> " : "";
        return selectedPrefix + hudBindingSourceLabel(source);
    }

    private boolean selectedHudElementUsesSource(String source) {
        // Returns false when no draft is loaded, before any selection lookup happens.
        if (hudDefinitionDraft == null || !isExternalGaugeShortcutSource(source)) {
            return false;
        }
        JsonObject selected = selectedHudElement();
        return selected != null && source.equals(hudBindingSource(objectValue(selected, "binding")));
    }

    private static boolean isExternalGaugeShortcutSource(String source) {
        return "IRONS_SPELLBOOKS_MANA".equals(source) || "COMBAT_ROLL_STAMINA".equals(source);
    }

    /**
     * Every source other than mana maps to the stamina id. Callers pass only sources accepted by
     * isExternalGaugeShortcutSource.
     */
    private static String externalGaugeElementId(String source) {
        return "IRONS_SPELLBOOKS_MANA".equals(source) ? "irons_spellbooks_mana_bar" : "combat_roll_stamina_bar";
    }

    private void duplicateSelectedHudElement() {
        syncHudDefinitionFields();
        HudEditorElement selected = selectedHudEditorElement();
        if (selected == null || selected.parent() == null) {
            return;
        }
        // The deep copy carries the whole subtree. Only the top-level copy gets a new unique id,
        // and it is appended at the end of the same parent, not next to the original.
        JsonObject copy = selected.object().deepCopy();
        copy.addProperty("id", uniqueHudElementId(stringValue(copy, "id", "element") + "_copy"));
        selected.parent().add(copy);
        selectedHudElementIndex = indexOfHudObject(copy);
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    private void deleteSelectedHudElement() {
        syncHudDefinitionFields();
        HudEditorElement selected = selectedHudEditorElement();
        // The last remaining root element cannot be deleted. An only child inside a group can be.
        // After removal, selection moves to the previous flat position, clamped to 0.
        if (selected == null || selected.parent() == null || (selected.parent().size() <= 1 && selected.depth() == 0)) {
            statusText = tr("lorvifen.hud_maker.status.hud_keep_root");
            this.init();
            return;
        }
        selected.parent().remove(selected.index());
        selectedHudElementIndex = clamp(selectedHudElementIndex - 1, 0, Math.max(0, hudEditorElements().size() - 1));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    private void moveSelectedHudElement(int delta) {
        syncHudDefinitionFields();
        HudEditorElement selected = selectedHudEditorElement();
        if (selected == null || selected.parent() == null) {
            return;
        }
        int nextIndex = selected.index() + delta;
        if (nextIndex < 0 || nextIndex >= selected.parent().size()) {
            return;
        }
        JsonElement current = selected.parent().get(selected.index());
        JsonElement other = selected.parent().get(nextIndex);
        selected.parent().set(selected.index(), other);
        selected.parent().set(nextIndex, current);
        // Follow the moved element; siblings with children shift the flat index by more than delta.
        selectedHudElementIndex = indexOfHudObject(selected.object());
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Any type other than BAR, IMAGE or GROUP becomes TEXT. The switch needs a non-null type,
     * which all callers supply. Each new element is offset 2 pixels per ordinal: ordinal 3 gives x
     * = y = 14 and zIndex 3.
     */
    private JsonObject defaultHudElement(String type, int ordinal) {
        JsonObject element = new JsonObject();
        String cleanType = switch (type) {
            case "BAR", "IMAGE", "GROUP" -> type;
            default -> "TEXT";
        };
        element.addProperty("id", uniqueHudElementId("hud_" + cleanType.toLowerCase(Locale.ROOT) + "_" + ordinal));
        element.addProperty("type", cleanType);
        JsonObject transform = new JsonObject();
        transform.addProperty("anchor", "TOP_LEFT");
        transform.addProperty("x", 8 + ordinal * 2);
        transform.addProperty("y", 8 + ordinal * 2);
        transform.addProperty("width", "TEXT".equals(cleanType) ? 80 : 96);
        transform.addProperty("height", "TEXT".equals(cleanType) ? 12 : 16);
        transform.addProperty("scale", 1.0F);
        transform.addProperty("rotation", 0.0F);
        transform.addProperty("zIndex", ordinal);
        element.add("transform", transform);
        if ("BAR".equals(cleanType)) {
            JsonObject binding = new JsonObject();
            binding.addProperty("type", "VANILLA_HEALTH");
            binding.addProperty("field", "ratio");
            element.add("binding", binding);
        }
        JsonObject renderer = new JsonObject();
        renderer.addProperty("type", cleanType);
        if ("BAR".equals(cleanType)) {
            renderer.addProperty("skin", "DRM_GAUGE");
            renderer.addProperty("fillMode", "HORIZONTAL_LEFT_TO_RIGHT");
            renderer.addProperty("backgroundColor", "#CC111820");
            renderer.addProperty("fillColor", "#FFFF7070");
            renderer.addProperty("frameColor", "#8848515F");
            renderer.addProperty("lossColor", "#FFFFD45C");
            renderer.addProperty("lossDelayTicks", 4);
            renderer.addProperty("lossDurationTicks", 10);
        } else if ("IMAGE".equals(cleanType)) {
            renderer.addProperty("skin", "NONE");
            renderer.addProperty("backgroundColor", "#66221118");
            renderer.addProperty("frameColor", "#8848515F");
        } else {
            renderer.addProperty("text", "");
            renderer.addProperty("color", "#FFFFFF");
            renderer.addProperty("shadow", true);
        }
        element.add("renderer", renderer);
        if ("GROUP".equals(cleanType)) {
            element.add("children", new JsonArray());
        }
        return element;
    }

    /**
     * Blank bases become "hud_element" and spaces become underscores. Collisions get suffixes
     * starting at 2, so "bar", "bar_2", "bar_3".
     */
    private String uniqueHudElementId(String base) {
        String clean = base == null || base.isBlank() ? "hud_element" : base.trim().replace(' ', '_');
        List<HudEditorElement> elements = hudEditorElements();
        String candidate = clean;
        int suffix = 2;
        while (hudElementIdExists(elements, candidate)) {
            candidate = clean + "_" + suffix++;
        }
        return candidate;
    }

    private boolean hudElementIdExists(List<HudEditorElement> elements, String id) {
        for (HudEditorElement element : elements) {
            if (element != null && element.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by identity, not equality: a duplicated element has the same JSON content as its
     * source, so an equality match could select the wrong one. If the object is not found, this
     * falls back to the last flat index, or 0 when the tree is empty.
     */
    private int indexOfHudObject(JsonObject object) {
        List<HudEditorElement> elements = hudEditorElements();
        for (int index = 0; index < elements.size(); index++) {
            if (elements.get(index).object() == object) {
                return index;
            }
        }
        return Math.max(0, elements.size() - 1);
    }

    private void syncActiveFields() {
        if (activeTab == HudTab.CURRENCY) {
            syncCurrencyFields();
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            syncHudDefinitionFields();
        }
    }

    /**
     * Every part is deep-copied and serialized so later edits cannot change a stored snapshot.
     * Composition is always written, using defaults when it is null, so two snapshots compare
     * equal as strings only when all parts match.
     */
    private String currentUndoSnapshot() {
        JsonObject root = new JsonObject();
        if (hudLayoutDraft != null) {
            root.add("layout", hudLayoutDraft.deepCopy());
        }
        if (hudDefinitionDraft != null) {
            root.add("definition", hudDefinitionDraft.deepCopy());
        }
        if (currencyDraft != null) {
            root.add("currency", CurrencyDefinitionService.rootFromDraft(currencyDraft));
        }
        root.add("composition", composition == null ? HudComposition.defaults().toRoot() : composition.toRoot());
        return root.toString();
    }

    private void resetUndoBoundary() {
        savedUndoSnapshot = currentUndoSnapshot();
        undoHistory.reset(savedUndoSnapshot);
    }

    /**
     * Pending text-box values are synced first, so the snapshot handed to the history includes
     * them.
     */
    private void undoEditorChange() {
        syncActiveFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncActiveFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    /**
     * A null or blank snapshot means there is nothing to restore. A parse error leaves every field
     * as it was. The flag marks the restore so that changes made while rebuilding are not recorded
     * as new edits.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            restoringUndoSnapshot = true;
            JsonObject root = parsed.getAsJsonObject();
            hudLayoutDraft = root.has("layout") && root.get("layout").isJsonObject()
                    ? root.getAsJsonObject("layout").deepCopy()
                    : null;
            hudDefinitionDraft = root.has("definition") && root.get("definition").isJsonObject()
                    ? root.getAsJsonObject("definition").deepCopy()
                    : null;
            hudDefinitionLoaded = hudDefinitionDraft != null;
            if (root.has("currency") && root.get("currency").isJsonObject()) {
                // The snapshot does not store the loaded file name, so the current draft's name is
                // carried over. If the snapshot has no currency, the current currency draft is
                // kept.
                String fileName = currencyDraft == null ? "" : currencyDraft.loadedFileName();
                currencyDraft = CurrencyDefinitionService.draftFromRoot(fileName, root.getAsJsonObject("currency"));
            }
            composition = root.has("composition") && root.get("composition").isJsonObject()
                    ? HudComposition.fromRoot(root.getAsJsonObject("composition"))
                    : HudComposition.defaults();
            compositionLoaded = true;
            // Dirty is recomputed against the last saved snapshot, so undoing back to the saved
            // state clears it.
            dirty = !currentUndoSnapshot().equals(savedUndoSnapshot);
            clampSelectedHudElement();
            this.init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private void handleActiveBoxInput(String key) {
        if (activeTab == HudTab.CURRENCY) {
            handleCurrencyBoxInput(key);
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            handleHudDefinitionBoxInput(key);
        }
    }

    /**
     * Runs only on the HUD definition tab, where the hud* fields belong to the selected element.
     * Each field is read with the element's current value as fallback. Width, height and crop size
     * are kept at 1 or more.
     */
    private void syncHudDefinitionFields() {
        if (activeTab != HudTab.HUD_DEFINITION) {
            return;
        }
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject transform = mutableObject(selected, "transform");
        transform.addProperty("x",
                parseInt(rawFieldOr("hudX", Integer.toString(intValue(transform, "x", 0))), intValue(transform, "x", 0)));
        transform.addProperty("y",
                parseInt(rawFieldOr("hudY", Integer.toString(intValue(transform, "y", 0))), intValue(transform, "y", 0)));
        transform.addProperty("width", Math.max(1,
                parseInt(rawFieldOr("hudW", Integer.toString(intValue(transform, "width", 1))), intValue(transform, "width", 1))));
        transform.addProperty("height", Math.max(1,
                parseInt(rawFieldOr("hudH", Integer.toString(intValue(transform, "height", 1))), intValue(transform, "height", 1))));
        // Groups carry only a transform, so they stop here.
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        if ("GROUP".equals(type)) {
            return;
        }
        JsonObject bindingConfig = objectValue(selected, "binding");
        String bindingSource = hudBindingSource(bindingConfig);
        if (!bindingSource.isBlank()) {
            JsonObject mutableBinding = mutableObject(selected, "binding");
            mutableBinding.addProperty("type", bindingSource);
            if ("BAR".equals(type)) {
                mutableBinding.addProperty("field", "ratio");
            }
            // Custom NPC bindings also take key, maxKey and max from their own fields. max is
            // stored as trimmed text, with "100" as the fallback.
            if (isCustomNpcBinding(bindingSource)) {
                JsonObject params = mutableObject(mutableBinding, "params");
                params.addProperty("key", rawFieldOr("hudBindingKey", stringValue(params, "key", "")).trim());
                params.addProperty("maxKey", rawFieldOr("hudBindingMaxKey", stringValue(params, "maxKey", "")).trim());
                params.addProperty("max", rawFieldOr("hudBindingMax", stringValue(params, "max", "100")).trim());
            }
        }
        JsonObject renderer = mutableObject(selected, "renderer");
        renderer.addProperty("type", type);
        if ("TEXT".equals(type)) {
            String currentText = stringValue(objectValue(selected, "binding"), "format", stringValue(renderer, "text", ""));
            String text = rawFieldOr("hudText", currentText);
            JsonObject binding = objectValue(selected, "binding");
            // Bound text elements keep their text as the binding's format string.
            if (!stringValue(binding, "type", "").isBlank()) {
                mutableObject(selected, "binding").addProperty("format", text);
            } else {
                renderer.addProperty("text", text);
            }
            renderer.addProperty("color", rawFieldOr("hudTextColor", stringValue(renderer, "color", "#FFFFFF")).trim());
            return;
        }
        if ("IMAGE".equals(type)) {
            renderer.addProperty("skin", stringValue(renderer, "skin", "NONE"));
            renderer.addProperty("image", rawFieldOr("hudImage", stringValue(renderer, "image", "")).trim());
            renderer.addProperty("backgroundColor",
                    rawFieldOr("hudBackgroundColor", stringValue(renderer, "backgroundColor", "#221118")).trim());
            renderer.addProperty("frameColor",
                    rawFieldOr("hudFrameColor", stringValue(renderer, "frameColor", "#8848515F")).trim());
            JsonObject crop = mutableObject(renderer, "imageCrop");
            crop.addProperty("x",
                    parseInt(rawFieldOr("hudCropX", Integer.toString(intValue(crop, "x", 0))), intValue(crop, "x", 0)));
            crop.addProperty("y",
                    parseInt(rawFieldOr("hudCropY", Integer.toString(intValue(crop, "y", 0))), intValue(crop, "y", 0)));
            crop.addProperty("w", Math.max(1,
                    parseInt(rawFieldOr("hudCropW", Integer.toString(intValue(crop, "w", 256))), intValue(crop, "w", 256))));
            crop.addProperty("h", Math.max(1,
                    parseInt(rawFieldOr("hudCropH", Integer.toString(intValue(crop, "h", 256))), intValue(crop, "h", 256))));
            return;
        }
        if ("BAR".equals(type)) {
            renderer.addProperty("skin", stringValue(renderer, "skin", "NONE"));
            renderer.addProperty("fillColor",
                    rawFieldOr("hudFillColor", stringValue(renderer, "fillColor", "#FF7070")).trim());
            renderer.addProperty("lossColor",
                    rawFieldOr("hudLossColor", stringValue(renderer, "lossColor", "#FFFFD45C")).trim());
            renderer.addProperty("backgroundColor",
                    rawFieldOr("hudBackgroundColor", stringValue(renderer, "backgroundColor", "#221118")).trim());
            renderer.addProperty("frameColor",
                    rawFieldOr("hudFrameColor", stringValue(renderer, "frameColor", "#8848515F")).trim());
            // Loss delay may be 0, but duration is kept at 1 or more.
            renderer.addProperty("lossDelayTicks", Math.max(0,
                    parseInt(rawFieldOr("hudLossDelay", Integer.toString(intValue(renderer, "lossDelayTicks", 4))),
                            intValue(renderer, "lossDelayTicks", 4))));
            renderer.addProperty("lossDurationTicks", Math.max(1,
                    parseInt(rawFieldOr("hudLossDuration", Integer.toString(intValue(renderer, "lossDurationTicks", 10))),
                            intValue(renderer, "lossDurationTicks", 10))));
        }
    }

    private void handleHudDefinitionBoxInput(String key) {
        // Only fields whose key starts with "hud" belong to this tab's element.
        if (activeTab == HudTab.HUD_DEFINITION && key != null && key.startsWith("hud")) {
            syncHudDefinitionFields();
            markStatus("lorvifen.hud_maker.status.hud_changed", true);
        }
    }

    private void toggleHudImageCrop() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject crop = mutableObject(mutableObject(selected, "renderer"), "imageCrop");
        crop.addProperty("enabled", !boolValue(crop, "enabled", false));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    private void cycleHudFillMode() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject renderer = mutableObject(selected, "renderer");
        String current = stringValue(renderer, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT").trim().toUpperCase(Locale.ROOT);
        List<String> modes = List.of("HORIZONTAL_LEFT_TO_RIGHT", "HORIZONTAL_RIGHT_TO_LEFT", "VERTICAL_BOTTOM_TO_TOP",
                "VERTICAL_TOP_TO_BOTTOM");
        int index = modes.indexOf(current);
        // Adding size keeps the index non-negative. An unknown mode has indexOf -1, giving (-1 + 1
        // + 4) % 4 = 0, the first mode. The last mode wraps to the first.
        renderer.addProperty("fillMode", modes.get((index + 1 + modes.size()) % modes.size()));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * parent and index point into the live JSON array that holds the object. They stay valid only
     * until that array is changed, which is why callers look the element up again after each edit.
     */
    private record HudEditorElement(JsonObject object, int depth, String id, String type, JsonArray parent, int index) {
    }
}
