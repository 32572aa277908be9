/*
 * Keeps the setter's choices in plain fields and rebuilds every widget from them in init, which
 * each cycle action calls after changing a field. render draws the skins and labels over the
 * invisible buttons kept in actions. Choosing a message file sends a load request through the JSON
 * pipeline. The reply reaches receiveServerJsonLoadResult, which copies in the file's message,
 * styles and alignment, then asks for the file's GUI layout so the preview box can take its
 * proportions. jsonRequest holds one pending request, and a reply that does not match it is
 * ignored. Save parses the scale, sends every field through RemnantMsgNetwork.saveMarker and
 * closes the screen.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.lorvifen.gameeditor.remnant.RemnantMarkerDisplaySettings;
import net.lorvifen.gameeditor.remnant.RemnantMarkerRecord;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

/**
 * The setter's marker editor: the message text and alignment, and for editors the message JSON
 * file, the policy and the marker's model and display settings. Save sends everything to the
 * server, which applies the policy again.
 */
public final class RemnantMsgSetterScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final String MESSAGE_KIND = "remnant_msg";
    private static final String GUI_KIND = "gui";
    /**
     * Passed to the message box as its character limit.
     */
    private static final int MAX_MESSAGE_LENGTH = 4096;

    private final UUID uuid;
    private final boolean admin;
    /**
     * Controls whether the JSON file row is shown.
     */
    private final boolean canUseJson;
    /**
     * Controls whether the model, scale, billboard and item view rows are shown. When false,
     * scaleBox stays null.
     */
    private final boolean displaySettingsAvailable;
    /**
     * Copied from the constructor's argument and treated as "none" when null. The cycle methods
     * read these lists.
     */
    private final List<String> messageFiles;
    private final List<String> policyFiles;
    private final EditorJsonPipeline jsonPipeline = EditorJsonPipeline.serverOnly(this);
    /**
     * Remembers the single pending request by id, tag and path. begin replaces it and clear drops
     * it.
     */
    private final RemnantJsonRequest jsonRequest = new RemnantJsonRequest();
    /**
     * Emptied and refilled on each init. render draws each entry, because the buttons themselves
     * are invisible.
     */
    private final List<Action> actions = new ArrayList<>();

    private String message;
    /**
     * Style ranges over the message's characters, shifted on every edit by messageEdited.
     */
    private JsonArray messageStyles;
    private TextBoxAlignment messageAlignment;
    private String messageFile;
    private String policyFile;
    private String appearanceType;
    private String appearanceId;
    /**
     * Kept as text so a half-typed value survives a rebuild by init. It is parsed only in save.
     */
    private String scaleText;
    private String billboard;
    private String itemTransform;
    /** The GUI layout of the loaded message file; blank until one is loaded, which previews the fallback panel. */
    private String previewGui = "";
    private String previewGuiJson = "";
    private String status = "";
    private MultiLineEditBox messageBox;
    /**
     * Null when display settings are unavailable; render checks it before drawing the Scale label.
     */
    private EditBox scaleBox;

    /**
     * Keeps a button together with its bounds and label, so render can test hover and draw the
     * text.
     */
    private record Action(Button button, int x, int y, int width, int height, String label) {
    }

    private RemnantMsgSetterScreen(UUID uuid, String message, String messageFile, String policyFile,
                                   String messageStylesJson, String messageAlignment, String appearanceType,
                                   String appearanceId, boolean admin, boolean canUseJson, List<String> messageFiles,
                                   List<String> policyFiles, float appearanceScale, String appearanceBillboard,
                                   String appearanceItemTransform, boolean displaySettingsAvailable) {
        super(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.remnant_msg_setter"));
        this.uuid = uuid;
        this.message = message == null ? "" : message;
        // Bad or non-array JSON becomes an empty array in parseStyles before it is normalized
        // against the message length.
        this.messageStyles = RichTextStyleSupport.normalize(parseStyles(messageStylesJson), this.message.length());
        this.messageAlignment = TextBoxAlignment.from(messageAlignment, TextBoxAlignment.LEFT);
        this.messageFile = messageFile == null ? "" : messageFile.trim();
        // A null or blank policy falls back to default_policy.json, the same name cyclePolicyFile
        // offers when the server lists no policy files.
        this.policyFile = policyFile == null || policyFile.isBlank() ? "default_policy.json" : policyFile.trim();
        this.admin = admin;
        this.canUseJson = canUseJson;
        this.displaySettingsAvailable = displaySettingsAvailable;
        this.messageFiles = new ArrayList<>(messageFiles == null ? List.of() : messageFiles);
        this.policyFiles = new ArrayList<>(policyFiles == null ? List.of() : policyFiles);
        this.appearanceType = RemnantMarkerRecord.normalizeAppearanceType(appearanceType);
        this.appearanceId = appearanceId == null ? "" : appearanceId;
        // The stored settings are split into three fields so each cycle and the scale box can
        // change one of them alone.
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.stored(this.appearanceType, appearanceScale, appearanceBillboard, appearanceItemTransform);
        this.scaleText = Float.toString(display.scale());
        this.billboard = display.billboard();
        this.itemTransform = display.itemTransform();
    }

    /**
     * Reached by reflection from RemnantMsgNetwork when the server opens the setter. Triggers are
     * not edited here (canUseTriggers); they belong to the message editor.
     */
    public static void open(UUID uuid, String message, String messageFile, String policyFile, String messageStylesJson,
                            String messageAlignment, String appearanceType, String appearanceId, boolean admin,
                            boolean canUseJson, boolean canUseTriggers, List<String> messageFiles, List<String> policyFiles,
                            float appearanceScale, String appearanceBillboard, String appearanceItemTransform,
                            boolean displaySettingsAvailable) {
        // Replaces whatever screen is open.
        Minecraft.getInstance().setScreen(new RemnantMsgSetterScreen(uuid, message, messageFile, policyFile,
                messageStylesJson, messageAlignment, appearanceType, appearanceId, admin, canUseJson, messageFiles,
                policyFiles, appearanceScale, appearanceBillboard, appearanceItemTransform, displaySettingsAvailable));
    }

    private int panelWidth() {
        // At most 560 wide, with a 14-pixel margin each side, and never below 1. A 400-wide window
        // gives 372.
        return Math.max(1, Math.min(560, width - 28));
    }

    private int panelHeight() {
        // At most 320 tall, with a 10-pixel margin top and bottom. A 200-tall window gives 180.
        return Math.max(1, Math.min(320, height - 20));
    }

    @Override
    protected void init() {
        // init runs again after every change, so the widgets are rebuilt from the fields.
        clearWidgets();
        actions.clear();
        int w = panelWidth();
        int h = panelHeight();
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        // The message column takes 11/20 of the panel, at least 120. A 560 panel gives 308 and
        // leaves a 214-wide side column.
        int messageW = Math.max(120, w * 11 / 20);
        int sideX = x + 14 + messageW + 10;
        int sideW = Math.max(60, x + w - 14 - sideX);
        int footerY = footerY(y, h);

        // The box runs from y+42 down to 52 pixels above the footer, at least 40 tall. That leaves
        // room for the alignment button at footerY-44.
        messageBox = addRenderableWidget(new MultiLineEditBox(font, x + 14, y + 42, messageW, Math.max(40, footerY - 52 - (y + 42)),
                LorvifenGameEditorText.literal(tr("screen.lorvifen_rpg_maker.remnant.message", "Message")),
                LorvifenGameEditorText.literal(tr("screen.lorvifen_rpg_maker.remnant.message", "Message"))));
        messageBox.setCharacterLimit(MAX_MESSAGE_LENGTH);
        messageBox.setValue(message);
        // The listener is attached after setValue, so filling the box does not count as an edit.
        messageBox.setValueListener(this::messageEdited);
        addAction(x + 14, footerY - 44, Math.min(messageW, 160), alignmentLabel(), this::cycleAlignment);

        // Rows stack 26 pixels apart and appear only for what this user may change, so hidden rows
        // let the later ones move up.
        int rowY = y + 42;
        if (canUseJson) {
            addAction(sideX, rowY, sideW, "JSON: " + (messageFile.isBlank() ? tr("screen.lorvifen_rpg_maker.remnant.setter.generated", "(marker)") : messageFile), this::cycleMessageFile);
            rowY += 26;
        }
        if (admin) {
            addAction(sideX, rowY, sideW, tr("screen.lorvifen_rpg_maker.remnant.setter.policy", "Policy") + ": " + policyFile, this::cyclePolicyFile);
            rowY += 26;
        }
        if (displaySettingsAvailable) {
            addAction(sideX, rowY, sideW, tr("screen.lorvifen_rpg_maker.remnant.model", "Model") + ": " + modelText(), this::openModelPicker);
            rowY += 26;
            // The scale box takes the right half of its row. render puts the Scale label in the
            // left half.
            scaleBox = addRenderableWidget(new EditBox(font, sideX + sideW / 2, rowY, sideW - sideW / 2, 20,
                    LorvifenGameEditorText.literal(tr("screen.lorvifen_rpg_maker.remnant.setter.scale", "Scale"))));
            scaleBox.setMaxLength(12);
            scaleBox.setValue(scaleText);
            // Typed text goes straight into scaleText, so the next init puts it back in the box.
            scaleBox.setResponder(value -> scaleText = value);
            rowY += 26;
            addAction(sideX, rowY, sideW, tr("screen.lorvifen_rpg_maker.remnant.setter.billboard", "Billboard") + ": " + billboard, this::cycleBillboard);
            rowY += 26;
            // The item view row exists only for item models.
            if (RemnantMarkerRecord.APPEARANCE_ITEM.equals(appearanceType)) {
                addAction(sideX, rowY, sideW, tr("screen.lorvifen_rpg_maker.remnant.setter.item_transform", "Item view") + ": " + itemTransform, this::cycleItemTransform);
            }
        } else {
            scaleBox = null;
        }

        // The three footer buttons share the panel width less the margins and two 6-pixel gaps. A
        // 560 panel gives 173 each.
        int buttonW = Math.max(48, (w - 28 - 12) / 3);
        addAction(x + 14, footerY, buttonW, tr("screen.lorvifen_rpg_maker.remnant.setter.preview", "Preview"), this::openPreview);
        addAction(x + 14 + buttonW + 6, footerY, buttonW, tr("lorvifen.editor.button.save", "Save"), this::save);
        addAction(x + 14 + (buttonW + 6) * 2, footerY, buttonW, tr("lorvifen.controls.cancel", "Cancel"), this::onClose);
    }

    private void addAction(int x, int y, int w, String label, Runnable press) {
        // InvisibleButton takes the clicks and focus; its look comes from render, using the
        // matching Action.
        Button button = addRenderableWidget(new InvisibleButton(x, y, w, 20, ignored -> press.run()));
        button.setMessage(LorvifenGameEditorText.literal(label));
        actions.add(new Action(button, x, y, w, 20, label));
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int w = panelWidth();
        int h = panelHeight();
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        RemnantScreenRenderHelper.drawScrim(graphics, width, height);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, x, y, w, h, 0xF0181D24, 0xFF8DB7FF);
        EditorLabelUi.draw(graphics, font, getTitle(), x + 14, y + 12, w - 28, 0xFFA7FF70, DrmUiTextColors.shadowEnabled());
        // This repeats init's column layout, so a change to one must be made in the other too.
        int messageW = Math.max(120, w * 11 / 20);
        graphics.text(font, tr("screen.lorvifen_rpg_maker.remnant.message", "Message"), x + 14, y + 30, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        int sideX = x + 14 + messageW + 10;
        int sideW = Math.max(60, x + w - 14 - sideX);
        if (scaleBox != null) {
            graphics.text(font, tr("screen.lorvifen_rpg_maker.remnant.setter.scale", "Scale"), sideX, scaleBox.getY() + 6, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
        // The preview sits 10 pixels above the footer, at the bottom of the side column.
        drawPreview(graphics, sideX, footerY(y, h) - 10 - previewHeight(h), sideW, previewHeight(h));
        if (!status.isBlank()) {
            graphics.text(font, status, x + 14, y + h - 16, DrmUiTextColors.secondary(), false);
        }
        for (Action action : actions) {
            // The hover test uses half-open bounds, so a shared edge counts for only one button.
            boolean hovered = mouseX >= action.x && mouseX < action.x + action.width && mouseY >= action.y && mouseY < action.y + action.height;
            DrmUiSkinRenderer.drawClientControl(graphics, action.x, action.y, action.width, action.height, true, hovered || getFocused() == action.button);
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(action.label), action.x, action.y, action.width, action.height, 6, true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
        // Widgets are drawn last, on top of the panel and control skins.
        RemnantScreenRenderHelper.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    /** The footer buttons sit above one line kept for the status. */
    private static int footerY(int panelY, int panelHeight) {
        // With the panel at y 0 and h 320, the footer is at 278 and the status line at 304.
        return panelY + panelHeight - 42;
    }

    private int previewHeight(int panelHeight) {
        // A third of the panel height, clamped to 40 to 110. A 320 panel gives 106.
        return Math.max(40, Math.min(110, panelHeight / 3));
    }

    /**
     * A small copy of the view: a box with the stage's proportions and the message wrapped into
     * it, aligned as it will be shown.
     */
    private void drawPreview(GuiGraphicsExtractor graphics, int x, int y, int maxW, int maxH) {
        RemnantMsgRenderHelper.RuntimeGui gui = RemnantMsgPreviewRenderer.parsePreviewGui(previewGuiJson);
        // These two lines fit the stage's aspect into the space. A 320 by 180 stage in 214 by 106
        // gives boxW min(214, 188) = 188 and boxH min(106, 105) = 105. The max(1, …) guards
        // protect against zero stage sizes.
        int boxW = Math.max(1, Math.min(maxW, maxH * gui.stageWidth / Math.max(1, gui.stageHeight)));
        int boxH = Math.max(1, Math.min(maxH, boxW * gui.stageHeight / Math.max(1, gui.stageWidth)));
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, boxW, boxH, 0xAA111820, 0xFF3A3F4A);
        int textW = Math.max(1, boxW - 8);
        int lineY = y + 4;
        // Characters per line are estimated from the width of "M". A 180-pixel text width with a
        // 6-pixel M gives 30.
        for (String line : RemnantMsgPreviewRenderer.fallbackPreviewLines(message, textW / Math.max(1, font.width("M")))) {
            // Drawing stops before a line would cross 2 pixels above the box bottom.
            if (lineY + font.lineHeight > y + boxH - 2) break;
            graphics.text(font, line, messageAlignment.x(x + 4, textW, font.width(line)), lineY, DrmUiTextColors.primary(), false);
            lineY += font.lineHeight + 1;
        }
    }

    private void messageEdited(String value) {
        String after = value == null ? "" : value;
        // Style ranges follow the edit, so they keep covering the same words.
        messageStyles = RichTextStyleSupport.adjustForEdit(messageStyles, message, after);
        // adjustForEdit needs the old text still in message, so message is replaced only
        // afterwards.
        message = after;
    }

    private void cycleAlignment() {
        TextBoxAlignment[] values = TextBoxAlignment.values();
        // Steps to the next constant, wrapping from the last back to the first.
        messageAlignment = values[(messageAlignment.ordinal() + 1) % values.length];
        init();
    }

    /**
     * Steps through "(marker)" and the server's message files. A chosen file is loaded, and its
     * text replaces the message here.
     */
    private void cycleMessageFile() {
        List<String> options = new ArrayList<>();
        // The blank entry comes first and stands for the marker's own message.
        options.add("");
        options.addAll(messageFiles);
        messageFile = next(options, messageFile);
        status = "";
        if (!messageFile.isBlank()) {
            // begin records this request, so only its reply is accepted; choosing again replaces
            // it.
            jsonRequest.begin(jsonPipeline.requestLoad(MESSAGE_KIND, messageFile), "load", messageFile);
            status = tr("screen.lorvifen_rpg_maker.remnant.setter.loading", "Loading...");
        } else {
            // Going back to the marker drops any pending request and the preview layout. Text
            // loaded earlier stays in message.
            jsonRequest.clear();
            previewGui = "";
            previewGuiJson = "";
        }
        init();
    }

    private void cyclePolicyFile() {
        List<String> options = new ArrayList<>(policyFiles);
        if (options.isEmpty()) options.add("default_policy.json");
        policyFile = next(options, policyFile);
        init();
    }

    private void openModelPicker() {
        RegistryAssetPickerScreen.openMarker(this, appearanceType, appearanceId, (type, id) -> {
            String normalized = RemnantMarkerRecord.normalizeAppearanceType(type);
            // Display settings reset only when the model type changes. Picking another id of the
            // same type keeps scale, billboard and item view.
            if (!normalized.equals(appearanceType)) {
                // A new kind of model starts from that kind's display defaults.
                RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.defaults(normalized);
                scaleText = Float.toString(display.scale());
                billboard = display.billboard();
                itemTransform = display.itemTransform();
            }
            appearanceType = normalized;
            appearanceId = id == null ? "" : id;
        });
    }

    private void cycleBillboard() {
        // next wraps from the last value to the first, and moves an unrecognized current value to
        // the first.
        billboard = next(List.of(RemnantMarkerDisplaySettings.billboardValues()), billboard);
        init();
    }

    private void cycleItemTransform() {
        itemTransform = next(List.of(RemnantMarkerDisplaySettings.itemTransformValues()), itemTransform);
        init();
    }

    private void openPreview() {
        // Styles go over as a JSON string, along with the layout name and any layout JSON already
        // loaded.
        RemnantMsgViewScreen.openPreview(this, message, messageStyles.toString(), messageAlignment.serializedName(), previewGui, previewGuiJson);
    }

    /**
     * The server checks the scale again; text that is not a number sends NaN, which the server
     * refuses as an invalid model setting.
     */
    private void save() {
        float scale;
        try {
            scale = Float.parseFloat(scaleText.trim());
        } catch (NumberFormatException exception) {
            scale = Float.NaN;
        }
        // Styles are normalized again against the final text length before sending.
        RemnantMsgNetwork.saveMarker(uuid, message, RichTextStyleSupport.normalize(messageStyles, message.length()).toString(),
                messageAlignment.serializedName(), messageFile, policyFile, appearanceType, appearanceId, scale, billboard, itemTransform);
        // The screen closes without waiting for a server reply.
        onClose();
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String detail) {
        // A message load is checked against the "load" tag and any other kind against "gui". A
        // reply whose id, tag or path differs from the pending request is ignored.
        if (!jsonRequest.accepts(requestId, MESSAGE_KIND.equals(kind) ? "load" : "gui", path)) {
            return;
        }
        // The slot is cleared first, so the GUI request begun below becomes the new pending one.
        jsonRequest.clear();
        if (!success) {
            status = detail == null || detail.isBlank() ? "JSON load failed." : detail.trim();
            init();
            return;
        }
        // A GUI reply only stores the layout JSON. No rebuild is needed, because drawPreview
        // parses previewGuiJson on each frame.
        if (GUI_KIND.equals(kind)) {
            previewGuiJson = json == null ? "" : json;
            status = "";
            return;
        }
        try {
            // If selectionFromJson throws, it does so before any field changes, and only the
            // status is set.
            RemnantMsgSetterSelection.Selection selection = RemnantMsgSetterSelection.selectionFromJson(json, path);
            message = selection.message();
            messageStyles = selection.messageStyles();
            messageAlignment = selection.messageAlignment();
            previewGui = guiOf(json);
            // The old layout JSON is cleared until the new one arrives.
            previewGuiJson = "";
            status = "";
            // The message's GUI layout gives the preview its proportions.
            jsonRequest.begin(jsonPipeline.requestLoad(GUI_KIND, previewGui), "gui", previewGui);
        } catch (RuntimeException exception) {
            status = "Invalid remnant message JSON: " + path;
        }
        init();
    }

    private static String guiOf(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            // Returns the gui of a message JSON object. Non-objects and any parse error give a
            // blank name.
            return parsed != null && parsed.isJsonObject()
                    ? RemnantMsgDefinition.from(parsed.getAsJsonObject()).gui()
                    : "";
        } catch (RuntimeException exception) {
            return "";
        }
    }

    private String alignmentLabel() {
        return tr("screen.lorvifen_rpg_maker.remnant.setter.alignment", "Alignment") + ": " + messageAlignment.serializedName();
    }

    private String modelText() {
        return appearanceId.isBlank() ? appearanceType : appearanceType + " " + appearanceId;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static JsonArray parseStyles(String json) {
        try {
            // Null or blank input parses as an empty array. Bad JSON or a non-array gives a new
            // empty array.
            JsonElement parsed = JsonParser.parseString(json == null || json.isBlank() ? "[]" : json);
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException exception) {
            return new JsonArray();
        }
    }

    /** The value after current in the list, case-insensitive, wrapping round; the first when current is not listed. */
    private static String next(List<String> values, String current) {
        // An empty list keeps current. With [a, b, c], "B " gives c, "c" gives a, and "x" gives a.
        if (values.isEmpty()) return current;
        String clean = current == null ? "" : current.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).trim().toLowerCase(Locale.ROOT).equals(clean)) return values.get((i + 1) % values.size());
        }
        return values.getFirst();
    }

    private static String tr(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(key, fallback);
    }
}
