package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private Button choiceAnchor;
    /**
     * Identity-based so two drafts with identical JSON stay separately checkable. JsonElement
     * equality is structural, so a plain HashSet would merge them. The lookup in
     * deleteCheckedGlobalFactions depends on the same object identity.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int globalFactionIndex;
    private String texturePickerTarget = "";
    private Flyout textureFileFlyout;
    private String textureFileFolder = "";
    private boolean textureFileAncestors;
    private String status = "Loading NPC basic data...";

    private record Choice(int value, String label, String detail) {
    }

    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {
    }

    private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
        FlyoutRow(String label, String detail, Runnable action) {
            this(label, detail, action, "", false);
        }
    }

    /**
     * Appends an unsaved faction with id -1. A negative id marks a draft: deleting a draft removes
     * it outright, while saved factions are only flagged for deletion.
     */
    private void addGlobalFactionDraft() {
        syncFields();
        JsonArray factions = globalFactions();
        int next = 1;
        String name;
        // Takes the first free numeric suffix, compared case-insensitively. If new_faction_1
        // already exists, this yields new_faction_2.
        do {
            name = "new_faction_" + next++;
        } while (globalFactionNameExists(name));
        JsonObject entry = new JsonObject();
        entry.addProperty("id", -1);
        entry.addProperty("name", name);
        entry.addProperty("color", 16777215);
        entry.addProperty("defaultPoints", 0);
        entry.addProperty("neutralPoints", 0);
        entry.addProperty("friendlyPoints", 0);
        entry.addProperty("hidden", false);
        entry.addProperty("attackedByMobs", false);
        entry.add("hostileIds", new JsonArray());
        factions.add(entry);
        // Selects the last visible row; the draft was just appended to the end of the array.
        globalFactionIndex = visibleGlobalFactionIndexes().size() - 1;
        status = "New global faction draft added. Save applies it to CustomNPCs.";
        init();
    }

    private boolean globalFactionNameExists(String name) {
        for (JsonElement element : globalFactions())
            if (element != null && element.isJsonObject() && name.equalsIgnoreCase(text(element.getAsJsonObject(), "name", "")))
                return true;
        return false;
    }

    private void deleteCheckedGlobalFactions() {
        syncFields();
        JsonArray factions = globalFactions();
        // Walks backwards so removing index i does not shift the entries still to be visited.
        for (int i = factions.size() - 1; i >= 0; i--) {
            if (checkedGlobalFactions.contains(factions.get(i))) {
                JsonObject row = factions.get(i).getAsJsonObject();
                // Drafts never reached the server, so they are dropped. Saved factions get a
                // "delete" flag that Save applies.
                if (intFrom(row, "id", -1) < 0) factions.remove(i);
                else row.addProperty("delete", true);
            }
        }
        // Checked entries are either gone or flagged, so the selection is cleared before the index
        // is re-synced.
        checkedGlobalFactions.clear();
        syncGlobalFactionIndex();
        init();
    }

    private void deleteSelectedGlobalFaction() {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null) return;
        int id = intFrom(selected, "id", -1);
        if (id < 0) {
            JsonArray factions = globalFactions();
            List<Integer> indexes = visibleGlobalFactionIndexes();
            // globalFactionIndex is a visible-row index, so it is mapped to the real array index
            // before removal.
            if (!indexes.isEmpty()) factions.remove(indexes.get(globalFactionIndex).intValue());
        } else selected.addProperty("delete", true);
        // Keeps the selection in range after the visible list shrinks. With no rows left it
        // becomes 0.
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, visibleGlobalFactionIndexes().size() - 1));
        status = "Global faction delete marked. Save applies it to CustomNPCs.";
        init();
    }

    private void toggleGlobalFactionBool(String key) {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null) return;
        selected.addProperty(key, !boolFrom(selected, key, false));
        init();
    }

    private void syncGlobalFactionField(String key, String raw) {
        JsonObject selected = selectedGlobalFaction();
        if (selected == null) return;
        // key must carry the "globalFaction." prefix; the remainder names the JSON field.
        String field = key.substring("globalFaction.".length());
        if ("name".equals(field)) selected.addProperty("name", raw == null ? "" : raw.trim());
        else if ("color".equals(field)) selected.addProperty("color", parseColor(raw, intFrom(selected, "color", 16777215)));
        else if ("defaultPoints".equals(field) || "neutralPoints".equals(field) || "friendlyPoints".equals(field)) selected.addProperty(field, parseInt(raw, intFrom(selected, field, 0)));
        else if ("hostileIds".equals(field)) {
            JsonArray ids = new JsonArray();
            // Splits on any run of commas or whitespace, so "3, 5 7" gives [3, 5, 7]. Blank parts,
            // such as the one produced by a leading separator, are skipped. Null input clears the
            // list.
            for (String part : (raw == null ? "" : raw).split("[,\\s]+")) if (!part.isBlank()) ids.add(parseInt(part, 0));
            selected.add("hostileIds", ids);
        }
    }

    private String hostileIdsText(JsonObject selected) {
        JsonArray ids = array(selected, "hostileIds");
        List<String> values = new ArrayList<>();
        for (JsonElement element : ids) {
            // Entries that are not numbers make getAsInt throw and are left out of the text.
            try {
                values.add(Integer.toString(element.getAsInt()));
            } catch (RuntimeException ignored) {
            }
        }
        return String.join(", ", values);
    }

    private void openTextureModeFlyout() {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        // The Native option is offered only for the entity model provider.
        if ("entity".equals(modelSettings().provider)) rows.add(new FlyoutRow(modelText("texture.native", "Native Entity"), modelText("texture.native_detail", "Use the modded entity's original renderer texture."), () -> selectTextureMode("native")));
        rows.add(new FlyoutRow("Texture", "CustomNPCs texture/resource path", () -> selectTextureMode("texture")));
        rows.add(new FlyoutRow("URL", "Skin URL", () -> selectTextureMode("url")));
        rows.add(new FlyoutRow("Player Skin", "Minecraft player skin name", () -> selectTextureMode("player")));
        openFlyout("Texture Type", rows, false);
    }

    private void selectTextureMode(String mode) {
        syncFields();
        NpcModelSettings settings = modelSettings();
        if ("entity".equals(settings.provider)) {
            // For the entity provider, native versus override lives in modelRenderer, not in
            // display.textureMode.
            settings.entityTextureMode = "native".equalsIgnoreCase(mode) ? "native" : "override";
            section("display").add("modelRenderer", settings.toJson());
        }
        // Native is never written to textureMode. The previous mode therefore survives for when an
        // override is chosen again.
        if (!"native".equalsIgnoreCase(mode)) set("display.textureMode", mode);
        flyout = null;
        if ("entity".equals(settings.provider)) applyModelImmediately(false);
        init();
    }

    private void openTextureSelector(String title, String path) {
        syncFields();
        texturePickerTarget = path;
        String current = value(path, "");
        String texture = TextureFolderCatalog.path(current);
        int slash = texture.lastIndexOf('/');
        // A start folder is derived only from a .png value that contains a slash. For example,
        // "textures/npc/a.png" opens in "textures/npc". Anything else starts at the root.
        textureFileFolder = !current.isBlank() && current.toLowerCase(Locale.ROOT).endsWith(".png") && slash >= 0 ? texture.substring(0, slash) : "";
        textureFileAncestors = false;
        textureFileFlyout = null;
        openTexturePickerFlyout(title);
    }

    private void openTexturePickerFlyout(String title) {
        // Re-entering while the picker is open keeps its folder, scroll and search state.
        if (isTextureFileFlyout()) return;
        // searchable is true, so this always builds a panel rather than an inline dropdown.
        openFlyout(title, List.of(), true);
        // Recorded so isTextureFileFlyout can recognise this exact Flyout instance.
        textureFileFlyout = flyout;
        completeFlyoutRows.reset();
    }

    private void openFactionFlyout(String title, String idPath, String namePath) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                setInt(idPath, id);
                if (namePath != null) set(namePath, name);
                flyout = null;
                init();
            }));
        }
        // With no factions, no flyout opens and only the status text reports it.
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout(title, rows, false);
    }

    private void openChoiceFlyout(String title, String path, Choice[] choices) {
        syncFields();
        // When an anchor button is set, an inline dropdown replaces the panel. Option values are
        // the choice numbers as strings and are parsed back on selection.
        if (choiceAnchor != null) {
            List<EditorInlineDropdown.Option> options = Arrays.stream(choices)
                .map(choice -> new EditorInlineDropdown.Option(Integer.toString(choice.value), basicText(choice.label)))
                .toList();
            EditorDropdownLayer.open(this, font, choiceAnchor, options, Integer.toString(intValue(path, 0)),
                editorWidth(), editorHeight(), renderScale(), value -> {
                    setInt(path, Integer.parseInt(value));
                    init();
                });
            return;
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (Choice choice : choices) rows.add(new FlyoutRow(choice.label, choice.detail, () -> {
            setInt(path, choice.value);
            flyout = null;
            init();
        }));
        openFlyout(title, rows, false);
    }

    private void openFlyout(String title, List<FlyoutRow> rows, boolean searchable) {
        // The dropdown is keyed by row index. Searchable or empty lists always fall through to the
        // panel.
        if (!searchable && choiceAnchor != null && !rows.isEmpty()) {
            ArrayList<EditorInlineDropdown.Option> options = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++)
                options.add(new EditorInlineDropdown.Option(Integer.toString(i), rows.get(i).label));
            EditorDropdownLayer.open(this, font, choiceAnchor, options, "", editorWidth(),
                editorHeight(), renderScale(), value -> rows.get(Integer.parseInt(value)).action.run());
            return;
        }
        // Each new flyout starts unscrolled, with an empty and unfocused search.
        flyout = new Flyout(title, rows, searchable);
        flyoutScroll = 0;
        flyoutSearch = "";
        flyoutSearchFocused = false;
        flyoutScrollbarDragging = false;
    }

    private void openCreatureFlyout() {
        openChoiceFlyout("Creature Type", "combat.creatureType", creatureChoices());
    }

    private void openLootModeFlyout() {
        openChoiceFlyout("Loot Mode", "inventory.lootMode", lootChoices());
    }

    private void setStringChoice(String path, String value) {
        set(path, value);
        refreshPreviewEntity();
        flyout = null;
        init();
    }

    private void chooseTextureValue(String title, String path, String value) {
        set(path, value);
        // The asset is reloaded before the preview refresh so the new texture is visible
        // immediately.
        DrmTextureAssetCache.reload(value);
        refreshPreviewEntity();
        status = "Previewing " + value + ". Save applies it to the NPC.";
        // Display textures keep the picker open so further files can be previewed. Other targets
        // close it.
        if (path != null && path.startsWith("display.")) {
            openTexturePickerFlyout(title);
            return;
        }
        flyout = null;
        init();
    }

    private boolean texturePreviewFlyout() {
        return isTextureFileFlyout() && texturePickerTarget.startsWith("display.");
    }

    private boolean isTextureFileFlyout() {
        // The null check stops two null fields from counting as an open texture picker.
        return flyout != null && flyout == textureFileFlyout;
    }

    private boolean isFileAssetFlyout() {
        return isModelFileFlyout() || isTextureFileFlyout();
    }

    private void refreshPreviewEntity() {
        Entity entity = clientEntity();
        if (entity instanceof LivingEntity living) {
            applyPreviewDisplay(living);
            applyPreviewEquipment(living);
        }
    }

    void receiveDrmTextureAssetPage() {
        receiveDrmTextureAssetList();
    }

    void receiveDrmTextureAssetList() {
    }

    void receiveDrmTextureAssetData(String id) {
        refreshPreviewEntity();
        GeckoLibCompat.restartPreview();
    }

    private Identifier parseResourceLocation(String value) {
        // Values starting with "http" are URLs, not resource identifiers. They yield null, which
        // the helpers below turn into "".
        if (value == null || value.isBlank() || value.startsWith("http")) return null;
        return Identifier.tryParse(value);
    }

    private String resourceNamespace(Identifier location) {
        return location == null ? "" : location.getNamespace();
    }

    private String resourcePath(Identifier location) {
        return location == null ? "" : location.getPath();
    }

    private String activeTextureMode(NpcModelSettings settings) {
        // An entity provider without a texture override reports native, whatever textureMode
        // holds.
        if (settings != null && "entity".equals(settings.provider) && !settings.usesEntityTextureOverride()) return "native";
        return value("display.textureMode", "texture");
    }

    private String textureModeLabel() {
        String mode = activeTextureMode(modelSettings());
        if ("native".equals(mode)) return modelText("texture.native", "Native Entity");
        if ("url".equals(mode)) return "URL";
        if ("player".equals(mode)) return "Player";
        return "Texture";
    }

    private String creatureTypeLabel() {
        return choiceLabel("Creature", "combat.creatureType", creatureChoices());
    }

    private String lootModeLabel() {
        return choiceLabel("Loot", "inventory.lootMode", lootChoices());
    }

    private String choiceLabel(String label, String path, Choice[] choices) {
        // An unset value defaults to the first choice. A stored number matching no choice is
        // labelled "Custom".
        int value = intValue(path, choices.length == 0 ? 0 : choices[0].value);
        for (Choice choice : choices) if (choice.value == value) return basicText(label) + ": " + basicText(choice.label);
        return basicText(label) + ": " + basicText("Custom");
    }

    private static Choice[] movingChoices() {
        return new Choice[] {
            new Choice(0, "Standing", "NPC stays around its home point."),
            new Choice(1, "Wandering", "NPC wanders within range."),
            new Choice(2, "Moving Path", "Uses CustomNPCs moving path data.")
        };
    }

    private static Choice[] standingChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Default idle behavior."),
            new Choice(1, "Manual", "Keeps the configured facing."),
            new Choice(2, "Rotation", "Rotates while idle.")
        };
    }

    private static Choice[] animationChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Default living animation."),
            new Choice(1, "Sitting", "Sitting pose."),
            new Choice(2, "Lying", "Lying pose."),
            new Choice(3, "Sneaking", "Sneaking pose."),
            new Choice(4, "Dancing", "Dancing animation."),
            new Choice(5, "Crawling", "Crawling pose.")
        };
    }

    private static Choice[] retaliateChoices() {
        return new Choice[] {
            new Choice(0, "Retaliate", "Attacks back when attacked."),
            new Choice(1, "Panic", "Runs from enemies."),
            new Choice(2, "Ignore", "Does not react to enemies.")
        };
    }

    private static Choice[] doorChoices() {
        return new Choice[] {
            new Choice(0, "Disabled", "Does not use doors."),
            new Choice(1, "Open", "Can open doors."),
            new Choice(2, "Break", "Can break doors if supported.")
        };
    }

    private static Choice[] shelterChoices() {
        return new Choice[] {
            new Choice(0, "Disabled", "No shelter behavior."),
            new Choice(1, "Sun", "Shelters from sun."),
            new Choice(2, "Dark", "Shelters from darkness.")
        };
    }

    private static Choice[] creatureChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "CustomNPCs normal creature type."),
            new Choice(1, "Undead", "Undead creature type."),
            new Choice(2, "Arthropod", "Arthropod creature type.")
        };
    }

    private static Choice[] lootChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Uses CustomNPCs normal inventory drops."),
            new Choice(1, "Keep", "Keeps inventory items if supported."),
            new Choice(2, "Drop All", "Drops all configured items if supported.")
        };
    }

    private Choice[] renderVisibilityChoices() {
        return new Choice[] {
            new Choice(0, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.always", "Always"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.always.help", "Render for the local player at all times.")),
            new Choice(1, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.night", "Night"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.night.help", "Render while local world time is night.")),
            new Choice(2, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.day", "Day"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.day.help", "Render while local world time is day.")),
            new Choice(3, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.conditions", "Conditions"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.conditions.help", "Render from the synchronized per-player condition result."))
        };
    }

    private String renderInversionLabel() {
        String title = LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.result", "Result");
        String value = boolValue("display.renderVisibility.inverted", false)
            ? LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.result.fail", "Fail")
            : LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.result.pass", "Pass");
        return title + ": " + value;
    }

    private static Choice[] nameplateChoices() {
        return new Choice[] {
            new Choice(0, "Shown", "Render the NPC nameplate."),
            new Choice(1, "Hidden", "Do not render the nameplate."),
            new Choice(2, "When Attacking", "Render the nameplate while the NPC is attacking.")
        };
    }

    private static Choice[] bossbarChoices() {
        return new Choice[] {
            new Choice(0, "Hidden", "Do not show a boss bar."),
            new Choice(1, "Shown", "Always show the boss bar when supported."),
            new Choice(2, "When Hit", "Show the boss bar after this NPC takes damage.")
        };
    }

    private static Choice[] hitboxChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Use the normal CustomNPCs hitbox."),
            new Choice(1, "Small", "Use a smaller hitbox profile."),
            new Choice(2, "Large", "Use a larger hitbox profile.")
        };
    }

    /**
     * Out-of-range indexes are ignored; this never grows the drops array.
     */
    private void setDropChance(int index, String value) {
        if (index < 0) return;
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        if (index >= drops.size()) return;
        // A non-object entry is replaced by a new object that holds only the chance.
        JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
        // Chance is stored as a string, and null becomes "100".
        drop.addProperty("chance", value == null ? "100" : value.trim());
        drops.set(index, drop);
    }

    private void setStackTarget(String target, JsonObject stack) {
        JsonObject inventory = section("inventory");
        // Stores a deep copy so the carried stack or the caller's object is never shared with the
        // inventory JSON.
        JsonObject copy = stack == null ? emptyStack() : stack.deepCopy();
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            if (index >= 0 && index < armor.size()) armor.set(index, copy);
        } else if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            if (index >= 0 && index < drops.size()) {
                JsonObject existing = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                // Replacing a drop's item keeps its existing chance, or sets "100" when it has
                // none.
                if (existing.has("chance")) copy.add("chance", existing.get("chance").deepCopy());
                else copy.addProperty("chance", "100");
                drops.set(index, copy);
            }
        } else inventory.add(target, copy);
    }

    private JsonObject getStackTarget(String target) {
        JsonObject inventory = section("inventory");
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            // Out-of-range or non-object slots return a fresh empty stack that is not written
            // back.
            return index >= 0 && index < armor.size() && armor.get(index).isJsonObject() ? armor.get(index).getAsJsonObject() : emptyStack();
        }
        if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            return index >= 0 && index < drops.size() && drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : emptyStack();
        }
        JsonElement element = inventory.get(target);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : emptyStack();
    }

    /**
     * The canonical empty slot: blank item, count 0, blank nbt. A blank item is what the click
     * logic treats as empty.
     */
    private JsonObject emptyStack() {
        JsonObject object = new JsonObject();
        object.addProperty("item", "");
        object.addProperty("count", 0);
        object.addProperty("nbt", "");
        return object;
    }

    /**
     * Right-click (button 1) picks the slot's stack up into carriedStack and empties the slot. Any
     * click while carrying an item places it, replacing whatever the slot held. A left-click with
     * nothing carried opens the item picker.
     */
    private void clickTargetSlot(String target, int button) {
        syncFields();
        if (button == 1) {
            JsonObject existing = getStackTarget(target);
            if (!text(existing, "item", "").isBlank()) {
                carriedStack = existing.deepCopy();
                setStackTarget(target, emptyStack());
                status = "Picked from " + targetLabel(target) + ".";
            }
            init();
            return;
        }
        // Read before any placement so the picker callback edits the slot as it was at click time.
        JsonObject existing = getStackTarget(target);
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            String itemName = text(carriedStack, "item", "");
            // setStackTarget stores a copy, so clearing carriedStack afterwards is safe.
            setStackTarget(target, carriedStack);
            carriedStack = null;
            status = "Assigned " + itemName + " to " + targetLabel(target) + ".";
            init();
            return;
        }
        if (button == 0 && carriedStack == null) {
            EditorItemPickerScreen.open(this, new EditorItemPickerScreen.Selection(
                text(existing, "item", ""), text(existing, "nbt", ""), Math.max(1, intFrom(existing, "count", 1))), chosen -> {
                    // Copying the existing object preserves fields other than item, nbt and count.
                    JsonObject copy = existing.deepCopy();
                    copy.addProperty("item", chosen.itemId());
                    copy.addProperty("nbt", chosen.nbt());
                    copy.addProperty("count", chosen.count());
                    setStackTarget(target, copy);
                    init();
                });
            return;
        }
        // Reached for other buttons, or when carriedStack holds a blank item. A non-empty slot is
        // then picked up, replacing the carried value.
        if (!text(existing, "item", "").isBlank()) {
            carriedStack = existing.deepCopy();
            setStackTarget(target, emptyStack());
            status = "Picked from " + targetLabel(target) + ".";
            init();
        }
    }
}
