package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.components.EditBox;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keyed by ActionRow instance rather than by value, so two rows with equal coordinates still
     * keep separate label and control lists.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();


    /**
     * Option order for the FX type selector.
     */
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};
    private final int entityId;
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private int page;
    private int choiceIndex;
    private int actionIndex;
    private int addActionListEditor(int x, int y, int width, JsonArray actions) {
        actionIndex = clampIndex(actionIndex, actions.size());
        int selected = actionIndex;
        // List width is a third of the width, clamped to 190..280. Width 900 gives 280 and width
        // 450 gives 190.
        int listWidth = Math.min(280, Math.max(190, width / 3));
        int rowHeight = 38;
        // At most five rows set the viewport height, with at least one so an empty list still
        // reserves space.
        int visible = Math.max(1, Math.min(actions.size(), 5));
        int first = 0;
        addSelectionCheck(x, y - 5, actions);
        labels.add(new Label(x + 30, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_list_67f349"), 0x8DB7FF));
        if (actions.size() > visible) {
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + actions.size(), 0xD8DDE8));
        }
        int rowY = y + 16;
        rowViewport("action", x, rowY, listWidth, Math.max(34, visible * rowHeight), false);
        for (int i = 0; i < actions.size(); i++) {
            // Label and button counts before this row, so the subList below takes exactly what
            // this iteration added. List.copyOf takes a snapshot, so later additions for other
            // rows and the editor pane are not attached to this row.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject action = objectAt(actions, index, DialogueDocument.defaultAction("goto", ""));
            boolean active = index == selected;
            int by = rowY + i * rowHeight;
            actionRows.add(new ActionRow(x, by, listWidth, rowHeight - 4, index, active));
            // Rendering the list also repairs the document: a type that normalises to something
            // else, or is missing, is written back before the row labels are built.
            String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
            if (!type.equals(DialogueDocument.string(action, "type", ""))) {
                action.addProperty("type", type);
            }
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("action.type", type), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, actionSummary(action), active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = actionRows.get(actionRows.size() - 1);
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));

        }
        int editorX = x + listWidth + 16;
        // At least 120 wide, and never past the main area's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_action_9d298b"), 0x8DB7FF));
        labels.add(new Label(editorX + 124, y, countLabel(selected, actions.size()), 0xD8DDE8));
        addActionFields(editorX, y + 28, editorWidth, objectAt(actions, selected, DialogueDocument.defaultAction("goto", "")));
        // Reserves at least 190 pixels. Five visible rows give 26 + 5 * 38 = 216.
        return y + Math.max(190, 26 + visible * rowHeight);
    }

    private int buildChoiceFxInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;
        JsonObject fx = choice.has("fx") && choice.get("fx").isJsonObject() ? choice.get("fx").getAsJsonObject() : null;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_fx_9c9b89"), 0x8DB7FF));
        // Fields are synced before the toggle because reopen rebuilds the screen and unsynced text
        // would be lost. Turning FX on starts with enabled=true and an empty items list.
        addButton(x + 86, y - 5, 82, fx == null ? "FX OFF" : "FX ON", button -> {
            syncVisibleFields();
            if (choice.has("fx") && choice.get("fx").isJsonObject()) {
                choice.remove("fx");
            } else {
                JsonObject next = new JsonObject();
                next.addProperty("enabled", true);
                next.add("items", new JsonArray());
                choice.add("fx", next);
            }
            reopen(page);
        });

        if (fx == null) {
            return y + 28;
        }
        // May write editorType into fx as a side effect when it was missing or not recognised.
        String fxType = choiceFxEditorType(fx);
        addSelectButton("choiceFx.editorType", x + 178, y - 5, 134, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), fx, "editorType", CHOICE_FX_TYPES, fxType);
        if ("image".equals(fxType) || "entity".equals(fxType)) {
            // Image and entity FX have no inline fields. Editing happens in GuiMakerScreen, which
            // receives the current choice index.
            addButton(x + 322, y - 5, 126, fxType.equals("entity") ? "Entity Manager" : "Image Manager", button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            labels.add(new Label(x, y + 28, fxType.equals("entity") ? "Entity render FX uses Apply Manager targets only." : "Image render FX uses Apply Manager targets only.", 0xAEB7C5));
            return y + 56;
        }
        if ("item".equals(fxType)) {
            // Building the UI can change the draft: if there is no item entry, a default one is
            // appended to fx.items.
            JsonObject item = firstChoiceItemFx(fx);
            addButton(x + 322, y - 5, 126, LorvifenGameEditorText.translate("lorvifen.editor.ui.target_manager_cf274f"), button -> {
                syncVisibleFields();
                EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, draft, true, currentName(), choiceIndex));
            });
            // itemId wins when non-blank, otherwise the item key, otherwise minecraft:stone. The
            // same precedence applies to count over itemCount.
            String itemId = firstNonBlank(DialogueDocument.string(item, "itemId", ""), DialogueDocument.string(item, "item", "minecraft:stone"));
            String count = firstNonBlank(DialogueDocument.string(item, "count", ""), DialogueDocument.string(item, "itemCount", "1"));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.item_id")));
            // Item box width is clamped to 140..320. Width 400 gives 232.
            int itemBoxW = Math.min(320, Math.max(140, width - 168));
            addBox("choiceFxItemId", x + 70, y - 4, itemBoxW, itemId, 256);
            addPickerButton("choiceFx.itemId", x + 78 + itemBoxW, y - 5, 72, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, "Count"));
            addBox("choiceFxItemCount", x + 70, y - 4, 64, count, 16);
            labels.add(new Label(x + 148, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.shown_through_the_choice_item_target_29d1e1"), 0xAEB7C5));
            return y + 30;
        }

        JsonObject sound = firstChoiceSoundFx(fx);
        y += 28;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.sound_id_e284f0")));
        // Sound box width is clamped to 140..300 and leaves room for the picker, play and stop
        // buttons to its right.
        int soundBoxW = Math.min(300, Math.max(140, width - 256));
        addBox("choiceFxSoundId", x + 70, y - 4, soundBoxW, firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")), 256);
        addPickerButton("choiceSound.soundId", x + 78 + soundBoxW, y - 5, 72, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
        addButton(x + 108 + soundBoxW, y - 5, 24, "▶", button -> playSoundFromFields("choiceFxSoundId", "choiceFxSoundVolume", "choiceFxSoundPitch"));
        addButton(x + 138 + soundBoxW, y - 5, 24, "■", button -> stopSoundPreview());
        y += 28;
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.sound.volume")));
        addBox("choiceFxSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "volume", "1"), 16);
        labels.add(new Label(x + 142, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.pitch")));
        addBox("choiceFxSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
        return y + 30;
    }

    /**
     * Precedence is a recognised editorType, then the first object item whose fxType, or failing
     * that type, normalises to a known kind, then "image". The two fallbacks store their result in
     * editorType.
     */
    private String choiceFxEditorType(JsonObject fx) {
        String raw = DialogueDocument.string(fx, "editorType", "");
        if (isChoiceFxType(raw)) {
            return normalizeChoiceFxType(raw);
        }
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) continue;
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(element.getAsJsonObject(), "fxType", ""), DialogueDocument.string(element.getAsJsonObject(), "type", "")));
            if (isChoiceFxType(type)) {
                fx.addProperty("editorType", type);
                return type;
            }
        }
        fx.addProperty("editorType", "image");
        return "image";
    }

    /**
     * Trims and lowercases with Locale.ROOT and maps aliases to canonical names, for example "
     * EntityRender " gives "entity". Unknown values pass through normalised, and null gives "".
     */
    private static String normalizeChoiceFxType(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "entity_render", "entityrender", "npc" -> "entity";
            case "image_render", "imagerender" -> "image";
            case "item_render", "itemrender" -> "item";
            default -> value;
        };
    }

    private static boolean isChoiceFxType(String raw) {
        String type = normalizeChoiceFxType(raw);
        return "image".equals(type) || "entity".equals(type) || "item".equals(type) || "sound".equals(type);
    }

    /**
     * Only an entry whose raw fxType is exactly "sound" matches. The type key and aliases are not
     * consulted. With no match, a default sound entry is appended and returned.
     */
    private JsonObject firstChoiceSoundFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                if ("sound".equals(DialogueDocument.string(item, "fxType", ""))) {
                    return item;
                }
            }
        }
        // The sound id goes under both soundId and id, and readers here prefer soundId and fall
        // back to id.
        JsonObject sound = new JsonObject();
        sound.addProperty("fxType", "sound");
        sound.addProperty("soundMode", "playsound");
        sound.addProperty("soundId", "minecraft:block.note_block.pling");
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("volume", 1);
        sound.addProperty("pitch", 1);
        items.add(sound);
        return sound;
    }


    private JsonObject firstChoiceItemFx(JsonObject fx) {
        JsonArray items = DialogueDocument.array(fx, "items");
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            String type = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""), DialogueDocument.string(item, "type", "")));
            if ("item".equals(type)) {
                return item;
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("fxType", "item");
        item.addProperty("type", "item");
        item.addProperty("renderType", "item");
        item.addProperty("itemId", "minecraft:stone");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("itemCount", 1);
        String target = defaultDialogueItemTargetKey();
        if (!target.isBlank()) {
            writeItemApplyTarget(item, target);
        }
        items.add(item);
        return item;
    }

    private void syncChoiceFx(JsonObject choice) {
        if (!choice.has("fx") || !choice.get("fx").isJsonObject()) {
            return;
        }
        JsonObject fx = choice.get("fx").getAsJsonObject();
        // The default argument runs before the read, and choiceFxEditorType rewrites an
        // unrecognised editorType with the inferred one, so the value read here is already
        // repaired.
        String fxType = normalizeChoiceFxType(DialogueDocument.string(fx, "editorType", choiceFxEditorType(fx)));
        if (!isChoiceFxType(fxType)) {
            fxType = choiceFxEditorType(fx);
        }
        fx.addProperty("editorType", fxType);
        // Pruning comes before the lookup below, so only entries of the chosen type remain and the
        // lookup reuses one of them instead of matching a stale entry. Non-object entries are
        // never pruned.
        pruneChoiceFxItems(fx, fxType);

        if ("sound".equals(fxType)) {
            JsonObject sound = firstChoiceSoundFx(fx);
            String id = fieldOr("choiceFxSoundId", firstNonBlank(DialogueDocument.string(sound, "soundId", ""), DialogueDocument.string(sound, "id", "")));
            DialogueDocument.putString(sound, "fxType", "sound");
            DialogueDocument.putString(sound, "soundMode", "playsound");
            DialogueDocument.putString(sound, "soundId", id);
            DialogueDocument.putString(sound, "id", id);
            putNumberOrString(sound, "volume", fieldOr("choiceFxSoundVolume", DialogueDocument.string(sound, "volume", "1")));
            putNumberOrString(sound, "pitch", fieldOr("choiceFxSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            return;
        }
        if ("item".equals(fxType)) {
            JsonObject item = firstChoiceItemFx(fx);
            DialogueDocument.putString(item, "fxType", "item");
            DialogueDocument.putString(item, "type", "item");
            DialogueDocument.putString(item, "renderType", "item");
            DialogueDocument.putString(item, "itemId", fieldOr("choiceFxItemId", DialogueDocument.string(item, "itemId", "minecraft:stone")));
            putNumberOrString(item, "count", fieldOr("choiceFxItemCount", DialogueDocument.string(item, "count", "1")));
        }
    }

    private void pruneChoiceFxItems(JsonObject fx, String fxType) {
        JsonArray items = DialogueDocument.array(fx, "items");
        // Walks backwards so removing index i never shifts entries not yet visited. An item with a
        // blank or different type is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String itemType = normalizeChoiceFxType(firstNonBlank(DialogueDocument.string(item, "fxType", ""), DialogueDocument.string(item, "type", "")));
            if (!fxType.equals(itemType)) {
                items.remove(i);
            }
        }
    }

    private JsonObject textFxObject(JsonObject node, boolean create) {
        if (node == null) {
            return null;
        }
        JsonElement element = node.get("textFx");
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        if (!create) {
            return null;
        }
        JsonObject textFx = new JsonObject();
        node.add("textFx", textFx);
        return textFx;
    }

    private boolean hasTextSoundFx(JsonObject textFx) {
        // A missing or non-array sound value counts as no sound, and nothing is created.
        JsonArray sounds = optionalArray(textFx, "sound");
        return sounds != null && sounds.size() > 0;
    }

    private JsonArray optionalArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Returns the first object entry. With none, a default sound with delay 0 is appended to
     * textFx.sound.
     */
    private JsonObject firstTextSoundFx(JsonObject textFx) {
        JsonArray sounds = DialogueDocument.array(textFx, "sound");
        for (JsonElement element : sounds) {
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }
        JsonObject sound = new JsonObject();
        sound.addProperty("id", "minecraft:block.note_block.pling");
        sound.addProperty("vol", 1);
        sound.addProperty("pitch", 1);
        sound.addProperty("delay", 0);
        sounds.add(sound);
        return sound;
    }

    private void removeTextSoundFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) {
            return;
        }
        // The sound key is kept as an empty array rather than removed, and cleanupTextFx then
        // decides what to drop.
        textFx.add("sound", new JsonArray());
        cleanupTextFx(node);
    }

    private void syncTextFx(JsonObject node) {
        // Item media is removed from textFx on every sync, whether or not sound fields are shown.
        removeTextItemMediaFx(node);
        // Sound values are written only while the sound fields exist on screen, so a hidden editor
        // leaves stored sound data alone.
        if (boxes.containsKey("textSoundId")) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            DialogueDocument.putString(sound, "id", fieldOr("textSoundId", DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling")));
            putNumberOrString(sound, "vol", fieldOr("textSoundVolume", DialogueDocument.string(sound, "vol", "1")));
            putNumberOrString(sound, "pitch", fieldOr("textSoundPitch", DialogueDocument.string(sound, "pitch", "1")));
            putInt(sound, "delay", fieldOr("textSoundDelay", DialogueDocument.string(sound, "delay", "0")));
        }
        cleanupTextFx(node);
    }


    private void removeTextItemMediaFx(JsonObject node) {
        JsonObject textFx = textFxObject(node, false);
        if (textFx == null) return;
        textFx.remove("item");
        JsonArray items = optionalArray(textFx, "items");
        if (items == null) return;
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            // The type is taken from the first non-blank of fxType, type and renderType.
            String type = normalizeChoiceFxType(firstNonBlank(
                    DialogueDocument.string(item, "fxType", ""),
                    DialogueDocument.string(item, "type", ""),
                    DialogueDocument.string(item, "renderType", "")));
            if ("item".equals(type)) {
                items.remove(i);
            }
        }
    }

    private void writeItemApplyTarget(JsonObject item, String target) {
        if (item == null || target == null || target.isBlank()) return;
        item.addProperty("target", target.trim());
        item.addProperty("targetType", "gui_target");
        item.addProperty("targetProperty", "item");
    }

    /**
     * A target is preselected only when exactly one exists. With zero or several the result is "",
     * and no target is written.
     */
    private String defaultDialogueItemTargetKey() {
        List<DialogueItemTarget> targets = dialogueItemTargets();
        return targets.size() == 1 ? targets.get(0).key : "";
    }

    private List<DialogueItemTarget> dialogueItemTargets() {
        JsonObject gui = currentDialogueGuiJson();
        JsonArray elements = optionalArray(gui, "elements");
        if (elements == null || elements.size() == 0) {
            return List.of();
        }
        Map<String, DialogueItemTarget> targets = new LinkedHashMap<>();
        // Keys are deduplicated, the first wins and document order is kept. An element without an
        // id gets a 1-based position name, so the third element becomes "item_3.item".
        for (int i = 0; i < elements.size(); i++) {
            JsonElement elementValue = elements.get(i);
            if (elementValue == null || !elementValue.isJsonObject()) continue;
            JsonObject element = elementValue.getAsJsonObject();
            String type = DialogueDocument.string(element, "type", "").trim().toLowerCase(Locale.ROOT);
            if (!"item".equals(type)) continue;
            String id = DialogueDocument.string(element, "id", "").trim();
            if (id.isBlank()) {
                id = "item_" + (i + 1);
            }
            String key = id + ".item";
            String label = firstNonBlank(DialogueDocument.string(element, "text", ""), id) + " - Item Render";
            targets.putIfAbsent(key, new DialogueItemTarget(key, label));
        }
        return new ArrayList<>(targets.values());
    }

    /**
     * Lookup order: dialogueDefaultGui, then guiMakerDraft, then a file on disk, then the bundled
     * copy. An object without elements is skipped.
     */
    private JsonObject currentDialogueGuiJson() {
        JsonObject root = draft.root();
        JsonObject gui = optionalObject(root, "dialogueDefaultGui");
        if (hasElements(gui)) return gui;
        JsonObject guiDraft = optionalObject(root, "guiMakerDraft");
        if (hasElements(guiDraft)) return guiDraft;
        JsonObject file = loadDialogueGuiJsonFile(gui);
        if (file != null) return file;
        return loadBundledDialogueGuiJson();
    }

    private JsonObject loadDialogueGuiJsonFile(JsonObject gui) {
        // Path precedence is guiJsonPath, guiOffset, then subpath joined with file name, then the
        // file name alone, ending in "default_dialogue_gui.json" when all are blank.
        String raw = firstNonBlank(
                firstNonBlank(
                        DialogueDocument.string(gui, "guiJsonPath", ""),
                        DialogueDocument.string(gui, "guiOffset", ""),
                        joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", ""))),
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"),
                "default_dialogue_gui.json");
        // The first candidate that is a regular file, parses and has elements wins. Read or parse
        // failures move on to the next candidate, and null means none qualified.
        for (Path candidate : dialogueGuiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) continue;
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (hasElements(parsed)) return parsed;
            } catch (IOException | RuntimeException ignored) {
                // Unreadable or malformed candidates are skipped.
            }
        }
        return null;
    }


    private static final class DialogueItemTarget {
        final String key;
        final String label;

        DialogueItemTarget(String key, String label) {
            // A null key becomes "", and a null or blank label falls back to the key.
            this.key = key == null ? "" : key;
            this.label = label == null || label.isBlank() ? this.key : label;
        }
    }

    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Bounds are inclusive on every edge.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * A 16x16 delete box, inset 6 from the right edge and 5 from the top of the row.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * The default width is large so hit tests cover any label text.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }
}
