/*
 * Edits one popup definition held as a JSON draft object, which is the source for saving, the live
 * preview and the other pickers. Widgets are seeded from the draft in buildContentWidgets, and
 * syncDraft copies their text back; it runs before every action that reads the draft and on every
 * render. The title, subtitle and text fields each keep a styles array beside their text, shifted
 * on each edit and rewritten by a style flyout, while a separate alignment flyout sets per-field
 * alignment and takes precedence when both overlays are involved. The preview draws the draft
 * inside a GUI JSON requested through the server load pipeline, falling back to a bundled
 * resource. A sound preview can be played and is stopped whenever state is reloaded or the screen
 * is removed.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.popup.PopupDefinition;
import net.lorvifen.gameeditor.popup.PopupSound;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Editor screen for one popup definition. */
final class PopupMakerScreen extends DatabaseJsonEditorScreen {
    /**
     * Pretty-printing serializer, used only by currentJson to turn the normalized draft into saved
     * text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The working definition; the fields below mirror parts of it and are refreshed from it by
     * pullState.
     */
    private JsonObject draft = PopupDefinition.defaults();
    private boolean enabled = true;
    /**
     * Conflict mode is edited through a choice list rather than a text box, so it is cached here
     * and copied into the draft by syncDraft.
     */
    private String conflict = "replace";
    /**
     * Used as the fallback when the channel box does not yield an id in syncDraft.
     */
    private String channel = "title";
    /**
     * Latest multiline text, kept so the value survives widget rebuilds; written by the box
     * listener and by syncDraft.
     */
    private String contentText = "";
    /**
     * GUI JSON passed to the preview renderer; it starts as the bundled default so the preview has
     * a frame before any load answers.
     */
    private JsonObject previewGui = bundledDefaultGui();
    /**
     * Path whose JSON currently sits in previewGui, or empty when previewGui is a blank
     * placeholder.
     */
    private String previewGuiPath = "default_popup_gui.json";
    /**
     * Last path sent to the load pipeline; responses for any other path are dropped, and resetting
     * it to empty makes the next render request again.
     */
    private String previewGuiRequestedPath = "";
    /**
     * Handle of the playing preview sound, or null when none is playing.
     */
    private SoundInstance activeSoundPreview;
    private final EditorRichTextStyleFlyout textStyleFlyout =
            new EditorRichTextStyleFlyout();
    private final EditorTextAlignmentControl textAlignment =
            new EditorTextAlignmentControl();

    PopupMakerScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "lorvifen.popup_maker.title");
    }

    @Override
    protected String jsonKind() {
        return "popup_definition";
    }

    @Override
    protected String titleText() {
        return tr("lorvifen.popup_maker.title");
    }

    @Override
    protected String subtitleText() {
        return tr("lorvifen.popup_maker.subtitle");
    }

    @Override
    protected boolean supportsSaveShortcut() {
        return true;
    }

    /**
     * Overlays are closed before the draft is replaced so neither keeps pointing at keys of the
     * discarded draft, and the requested path is cleared so the preview reloads its GUI.
     */
    @Override
    protected void resetDraft() {
        textStyleFlyout.close();
        textAlignment.close();
        draft = PopupDefinition.defaults();
        pullState();
        previewGuiRequestedPath = "";
    }

    /**
     * Copies every widget value into the draft, in place, so callers must run it before reading
     * the draft if the user may have typed since the last sync.
     */
    @Override
    protected void syncDraft() {
        // The draft's current name is the fallback, then "Popup".
        draft.addProperty("name", field("name", PopupDefinition.string(draft, "name", "Popup")));
        // The box text is wrapped by fieldRoot so PopupDefinition.id can read it like a JSON key;
        // the draft's existing id is the fallback.
        draft.addProperty("id", PopupDefinition.id(fieldRoot("id"), "value", PopupDefinition.id(draft, "id", "popup")));
        draft.addProperty("enabled", enabled);
        draft.addProperty("gui", PopupDefinition.jsonFile(
                field("gui", PopupDefinition.string(draft, "gui", "default_popup_gui.json")),
                "default_popup_gui.json"));
        draft.addProperty("channel", PopupDefinition.id(fieldRoot("channel"), "value", channel));
        draft.addProperty("conflict", conflict);
        // When the instance key box gives no id, the popup id is used, so a blank box keys
        // instances by popup.
        draft.addProperty("instanceKey", PopupDefinition.id(fieldRoot("instanceKey"), "value",
                PopupDefinition.id(draft, "id", "popup")));
        // Non-numeric priority text falls back to 100.
        draft.addProperty("priority", integer(field("priority", "100"), 100));
        JsonObject content = PopupDefinition.object(draft, "content");
        syncStyledContentField(content, "title",
                field("title", PopupDefinition.string(content, "title", "")));
        syncStyledContentField(content, "subtitle",
                field("subtitle", PopupDefinition.string(content, "subtitle", "")));
        // The cache is refreshed from the box first so the cache and the draft hold the same text.
        contentText = field("text", contentText);
        syncStyledContentField(content, "text", contentText);
        // Each timeline value is clamped to at least zero, so "-5" in the hold box is stored as 0,
        // while the fallbacks 10, 80 and 20 cover text that is not a number.
        JsonObject timeline = PopupDefinition.object(draft, "timeline");
        timeline.addProperty("fadeInTicks", Math.max(0,
                integer(field("fadeIn", "10"), 10)));
        timeline.addProperty("holdTicks", Math.max(0,
                integer(field("hold", "80"), 80)));
        timeline.addProperty("fadeOutTicks", Math.max(0,
                integer(field("fadeOut", "20"), 20)));
        // The previous sound is read first so unparseable volume or pitch text keeps the old
        // number, e.g. "loud" with a stored volume of 1.0 keeps 1.0.
        PopupSound before = PopupSound.from(draft, "sound");
        draft.add("sound", new PopupSound(field("soundId", before.id()),
                decimal(field("soundVolume", Float.toString(before.volume())), before.volume()),
                decimal(field("soundPitch", Float.toString(before.pitch())), before.pitch())).toJson());
    }

    /**
     * Wraps a box's text as {"value": text}, with an empty string when the box gives none, so
     * helpers that read from a JsonObject can validate raw box text.
     */
    private JsonObject fieldRoot(String key) {
        JsonObject root = new JsonObject();
        root.addProperty("value", field(key, ""));
        return root;
    }

    @Override
    protected String currentJson() {
        // The draft goes through PopupDefinition.from before printing, so the saved text is the
        // normalized form rather than the raw draft.
        return GSON.toJson(PopupDefinition.from(draft).root());
    }

    @Override
    protected String suggestedFileName() {
        // The file name comes from the popup id, with "popup" used when the id is empty or
        // unusable.
        return sanitizeFile(PopupDefinition.id(draft, "id", "popup"), "popup");
    }

    /**
     * A null string is parsed as empty, and any non-object result or RuntimeException leaves the
     * draft untouched and only sets the invalid JSON status; the path argument is not used.
     */
    @Override
    protected void applyLoadedJson(String path, String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) throw new IllegalArgumentException();
            draft = PopupDefinition.from(parsed.getAsJsonObject()).root();
            // Mirrors must be reloaded because they would still describe the previous draft.
            pullState();
            previewGuiRequestedPath = "";
        } catch (RuntimeException ignored) {
            status = tr("lorvifen.database_editor.status.invalid_json");
        }
    }

    @Override
    protected void addTopbarActions(int startX) {
        // Syncing before opening the policy screen hands it the current edits, and this screen is
        // passed along so it can be returned to.
        addButton(startX, 16, 76, tr("lorvifen.popup_maker.policy"), button -> {
            syncDraft();
            EditorGuiScaleGuard.openEditorScreen(
                    new PopupPolicyScreen(entityId, document, this));
        });
    }

    @Override
    protected void buildContentWidgets() {
        // pullState runs on each build, so every rebuild also stops a playing sound preview and
        // closes both overlays.
        pullState();
        // Cleared before the three registerAlignment calls below register the fields again.
        textAlignment.reset();
        addBox("name", 34, 138, 250, PopupDefinition.string(draft,"name","Popup"), 128);
        addBox("id", 34, 180, 250, PopupDefinition.id(draft,"id","popup"), 96);
        addSwitch(34, 212, 118, tr("lorvifen.common.enabled"), enabled, button -> {
            // Syncing first keeps typed text that would otherwise be lost when init rebuilds the
            // widgets after the toggle.
            syncDraft(); enabled = !enabled; draft.addProperty("enabled", enabled); init();
        });
        addBox("gui", 34, 256, 250,
                PopupDefinition.string(draft,"gui","default_popup_gui.json"), 160);
        addButton(34, 286, 120, EditorControlStyle.findLabel(tr("lorvifen.popup_maker.select_gui")),
                button -> openGuiPicker());

        JsonObject content = PopupDefinition.object(draft, "content");
        addBox("title", 330, 138, 278, PopupDefinition.string(content,"title",""),
                256,
                value -> updateStyledContent("title", value));
        addBox("subtitle", 330, 180, 278, PopupDefinition.string(content,"subtitle",""),
                256,
                value -> updateStyledContent("subtitle", value));
        addMultilineBox("text", 330, 222, 278, 64, contentText,
                2048, value -> {
                    contentText = value == null ? "" : value;
                    updateStyledContent("text", contentText);
                });
        // Buttons end at the content column's right edge (330 + 278 = 608) and sit one button
        // height above each box's top.
        int alignmentX = 608 - EditorTextAlignmentControl.buttonWidth();
        registerAlignment(content, "title", alignmentX,
                138 - EditorTextAlignmentControl.buttonHeight(), TextBoxAlignment.CENTER);
        registerAlignment(content, "subtitle", alignmentX,
                180 - EditorTextAlignmentControl.buttonHeight(), TextBoxAlignment.LEFT);
        registerAlignment(content, "text", alignmentX,
                222 - EditorTextAlignmentControl.buttonHeight(), TextBoxAlignment.LEFT);
        JsonObject timeline = PopupDefinition.object(draft, "timeline");
        // Timeline and priority boxes accept at most 8 characters, which bounds the numbers
        // integer has to parse.
        addBox("fadeIn", 330, 334, 76,
                Integer.toString(PopupDefinition.integer(timeline,"fadeInTicks",10)),8);
        addBox("hold", 424, 334, 76,
                Integer.toString(PopupDefinition.integer(timeline,"holdTicks",80)),8);
        addBox("fadeOut", 518, 334, 90,
                Integer.toString(PopupDefinition.integer(timeline,"fadeOutTicks",20)),8);

        addBox("channel", 654, 138, 250, PopupDefinition.string(draft,"channel","title"),96);
        addButton(654, 170, 250, tr("lorvifen.popup_maker.conflict")+": "+conflict,
                button -> openConflict());
        addBox("instanceKey", 654, 216, 250, PopupDefinition.string(draft,"instanceKey","popup"),96);
        addBox("priority", 654, 260, 90, Integer.toString(
                PopupDefinition.integer(draft,"priority",100)),8);
        PopupSound sound = PopupSound.from(draft, "sound");
        addBox("soundId", 654, 326, 250, sound.id(), 256);
        addButton(654, 354, 78,
                EditorControlStyle.findLabel(tr("lorvifen.popup_maker.sound.select")),
                button -> openSoundPicker());
        addButton(684, 354, 24, "▶", button -> playSoundPreview());
        addButton(714, 354, 24, "■", button -> stopSoundPreview());
        // Shown with Float.toString, so a stored volume of 1 appears as "1.0".
        addBox("soundVolume", 654, 398, 118, Float.toString(sound.volume()), 12);
        addBox("soundPitch", 786, 398, 118, Float.toString(sound.pitch()), 12);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Panel heights are editorHeight minus 140, clamped to at least 1; the right panel is
        // editorWidth minus 662 wide, so it ends 24 pixels from the right edge (638 + width =
        // editorWidth - 24).
        drawPanel(graphics, 24, 106, 276, Math.max(1, editorHeight()-140));
        drawPanel(graphics, 316, 106, 306, Math.max(1, editorHeight()-140));
        drawPanel(graphics, 638, 106, Math.max(1, editorWidth()-662), Math.max(1, editorHeight()-140));
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.section.identity"),
                34, 110, completeTextWidth(34), -7489537, false);
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.section.content"),
                330, 110, completeTextWidth(330), -7489537, false);
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.section.runtime"),
                654, 110, completeTextWidth(654), -7489537, false);
        label(graphics,"lorvifen.popup_maker.field.name",34,126);
        label(graphics,"lorvifen.popup_maker.field.id",34,168);
        label(graphics,"lorvifen.popup_maker.field.gui",34,244);
        label(graphics,"lorvifen.popup_maker.field.title",330,126);
        label(graphics,"lorvifen.popup_maker.field.subtitle",330,168);
        label(graphics,"lorvifen.popup_maker.field.text",330,210);
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.text_help"),
                330, 290, 278, DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.timeline"),
                330, 306, completeTextWidth(330), -5767312, false);
        label(graphics,"lorvifen.popup_maker.field.fade_in",330,322);
        label(graphics,"lorvifen.popup_maker.field.hold",424,322);
        label(graphics,"lorvifen.popup_maker.field.fade_out",518,322);
        label(graphics,"lorvifen.popup_maker.field.channel",654,126);
        label(graphics,"lorvifen.popup_maker.field.instance_key",654,204);
        label(graphics,"lorvifen.popup_maker.field.priority",654,248);
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.section.sound"),
                654, 298, completeTextWidth(654), -5767312, false);
        label(graphics,"lorvifen.popup_maker.field.sound_id",654,314);
        label(graphics,"lorvifen.popup_maker.field.volume",654,386);
        label(graphics,"lorvifen.popup_maker.field.pitch",786,386);
        labelContent("popup.alignment", 330, 120, 278, 1,
                r -> textAlignment.renderButtons(graphics, font, mouseX, mouseY));
        drawTextWithinWidth(graphics, tr("lorvifen.popup_maker.sound.command_help"),
                654, 426, 250, DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());

        // Syncing on every frame lets the preview show unsaved typing; ensurePreviewGui then sends
        // a load only when the GUI path has changed.
        syncDraft();
        ensurePreviewGui(field("gui", PopupDefinition.string(draft, "gui", "default_popup_gui.json")));
        labelContent("popup.preview", 340, 372, 258, 110,
                r -> PopupClientRuntime.renderEditorPreview(graphics, draft, previewGui,
                        r.x(), r.y(), r.width(), r.height()));
    }

    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        // Alignment buttons on the text field are checked first and accept any mouse button; a hit
        // closes the style flyout so only one overlay stays open.
        if (fieldAllows("text", mouseX, mouseY)
                && textAlignment.clickButton(mouseX, mouseY, button, editorWidth(), editorHeight())) {
            textStyleFlyout.close();
            return true;
        }
        // Style flyout opens on right click only
        if (button != 1) return false;
        // The single-line fields are tried before the multiline one; a click inside a field with
        // no selection returns false instead of opening an empty flyout.
        for (String key : List.of("title", "subtitle")) {
            EditBox box = boxes.get(key);
            if (!EditorRichTextLineFieldRenderer.contains(box, mouseX, mouseY)) continue;
            EditorRichTextLineFieldRenderer.Selection selection =
                    EditorRichTextLineFieldRenderer.selection(box);
            if (selection == null) return false;
            openTextStyleFlyout(key, selection.start(), selection.end(), mouseX, mouseY);
            return true;
        }
        MultiLineEditBox textBox = multilineBox("text");
        if (!EditorRichTextFieldRenderer.contains(textBox, mouseX, mouseY)) return false;
        EditorRichTextFieldRenderer.Selection selection =
                EditorRichTextFieldRenderer.selection(textBox);
        if (selection == null) return false;
        openTextStyleFlyout("text", selection.start(), selection.end(), mouseX, mouseY);
        return true;
    }

    @Override
    protected boolean contentOverlayOpen() {
        // Either overlay being open routes input to the overlay handlers below.
        return textStyleFlyout.isOpen() || textAlignment.isOpen();
    }

    @Override
    protected void renderContentOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                        float partialTick) {
        // Only one overlay is drawn per frame, and the alignment flyout wins when both are open.
        if (textAlignment.isOpen()) {
            textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
                    new EditorTextAlignmentControl.Labels(
                            tr("lorvifen.text_alignment.title"),
                            tr("lorvifen.text_alignment.left"),
                            tr("lorvifen.text_alignment.center"),
                            tr("lorvifen.text_alignment.right")));
            return;
        }
        textStyleFlyout.render(graphics, font, mouseX, mouseY,
                new EditorRichTextStyleFlyout.Labels(
                        tr("screen.lorvifen_rpg_maker.remnant.style.title"),
                        tr("screen.lorvifen_rpg_maker.remnant.style.apply"),
                        tr("screen.lorvifen_rpg_maker.remnant.style.clear"),
                        tr("screen.lorvifen_rpg_maker.remnant.style.close"),
                        tr("screen.lorvifen_rpg_maker.remnant.style.guide"),
                        tr("lorvifen.faction_editor.text.clear_pending")));
    }

    @Override
    protected boolean handleContentOverlayClick(double mouseX, double mouseY, int button) {
        // With the alignment flyout open it gets every click; otherwise the style flyout does, and
        // true is returned so clicks never fall through to the widgets under the overlay.
        if (textAlignment.isOpen()) return textAlignment.clickFlyout(mouseX, mouseY, button);
        EditorRichTextStyleFlyout.Action action =
                textStyleFlyout.click(mouseX, mouseY, button);
        if (action == EditorRichTextStyleFlyout.Action.APPLY) applyTextStyleSelection();
        return true;
    }

    @Override
    protected boolean handleContentOverlayDrag(double mouseX, double mouseY, int button,
                                               double dragX, double dragY) {
        // Drags follow the same precedence as clicks.
        if (textAlignment.isOpen()) {
            textAlignment.dragFlyout(mouseX, mouseY, button);
            return true;
        }
        return textStyleFlyout.drag(mouseX, mouseY, button);
    }

    @Override
    protected boolean closeContentOverlay() {
        // Each call closes one overlay, alignment first, so when both are open a second call is
        // needed to close the style flyout; it always reports success.
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return true;
        }
        textStyleFlyout.close();
        return true;
    }

    @Override
    protected boolean isRichTextField(String key) {
        return isPopupContentField(key);
    }

    @Override
    protected List<RichTextStyleSupport.Style> richTextStyles(String key, String text) {
        // Fields other than title, subtitle and text have no styles; a null text gives length 0 to
        // the style computation.
        if (!isPopupContentField(key)) return List.of();
        JsonObject content = PopupDefinition.object(draft, "content");
        return RichTextStyleSupport.styles(
                PopupDefinition.array(content, PopupDefinition.stylesKey(key)),
                text == null ? 0 : text.length());
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path,
                                            boolean success, String json, String message) {
        // Only "gui" loads are handled here; every other kind goes to the base screen.
        if (!"gui".equals(kind)) {
            super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message); return;
        }
        // The path is cleaned the same way as in ensurePreviewGui so it compares equal to the
        // requested path; answers for superseded requests are ignored.
        String cleanPath = PopupDefinition.jsonFile(clean(path), "default_popup_gui.json");
        if (!cleanPath.equals(previewGuiRequestedPath)) return;
        // On failure the default path falls back to the bundled GUI, while any other path gets a
        // blank object with an empty previewGuiPath.
        if (!success) {
            previewGui = "default_popup_gui.json".equals(cleanPath)
                    ? bundledDefaultGui() : new JsonObject();
            previewGuiPath = "default_popup_gui.json".equals(cleanPath) ? cleanPath : "";
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) throw new IllegalArgumentException();
            // A deep copy is stored so later changes to the parsed tree cannot reach the preview.
            previewGui = parsed.getAsJsonObject().deepCopy();
            previewGuiPath = cleanPath;
        } catch (RuntimeException ignored) {
            previewGui = "default_popup_gui.json".equals(cleanPath)
                    ? bundledDefaultGui() : new JsonObject();
            previewGuiPath = "default_popup_gui.json".equals(cleanPath) ? cleanPath : "";
        }
    }

    @Override
    protected void movedContentField(String key, int x, int y, int width, int height) {
        if (key.equals("title") || key.equals("subtitle") || key.equals("text")) {
            textAlignment.move(key,
                    x + width - EditorTextAlignmentControl.buttonWidth(),
                    y - EditorTextAlignmentControl.buttonHeight());
        }
    }

    private void label(GuiGraphicsExtractor g, String key, int x, int y) {
        drawTextWithinWidth(g, tr(key), x, y, completeTextWidth(x),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Stops the preview sound and closes both overlays, then reloads each mirror from the draft,
     * with defaults for missing values.
     */
    private void pullState() {
        stopSoundPreview();
        textStyleFlyout.close();
        textAlignment.close();
        enabled = PopupDefinition.bool(draft,"enabled",true);
        conflict = PopupDefinition.string(draft,"conflict","replace");
        channel = PopupDefinition.string(draft,"channel","title");
        contentText = PopupDefinition.string(PopupDefinition.object(
                draft,"content"),"text","");
    }

    /**
     * A null value is treated as an empty string before the styles are adjusted.
     */
    private void updateStyledContent(String key, String value) {
        JsonObject content = PopupDefinition.object(draft, "content");
        syncStyledContentField(content, key, value == null ? "" : value);
    }

    private void registerAlignment(JsonObject content, String key, int x, int y,
                                   TextBoxAlignment fallback) {
        TextBoxAlignment current = TextBoxAlignment.from(
                content, TextBoxAlignment.key(key), fallback);
        textAlignment.register(key, tr("lorvifen.popup_maker.field." + key), current, x, y,
                next -> {
                    // The content object is fetched again when the choice is made rather than
                    // using the captured one, since the draft may have been replaced after
                    // registration.
                    JsonObject target = PopupDefinition.object(draft, "content");
                    TextBoxAlignment.put(target, TextBoxAlignment.key(key), next);
                    status = tr("lorvifen.text_alignment.changed") + ": "
                            + tr("lorvifen.text_alignment." + next.serializedName());
                    init();
                });
    }

    /**
     * Writes a content field and its translation flag, shifting the field's styles when the text
     * changes.
     */
    private void syncStyledContentField(JsonObject content, String key, String value) {
        String before = PopupDefinition.string(content, key, "");
        String after = value == null ? "" : value;
        // Unchanged text keeps an earlier true flag or gains one if it now looks like a
        // translation key; changed text is judged only by its new value, so editing "Hello"
        // (flagged) to "Hello!" recomputes the flag from "Hello!".
        boolean translationKey = before.equals(after)
                ? PopupDefinition.bool(content, key + "TranslationKey", false)
                        || LorvifenGameEditorText.looksLikeTranslationKey(after)
                : LorvifenGameEditorText.looksLikeTranslationKey(after);
        // Styles are adjusted only on real edits, so calling this with the same text on each
        // render leaves style ranges intact.
        if (!before.equals(after)) {
            String stylesKey = PopupDefinition.stylesKey(key);
            content.add(stylesKey, RichTextStyleSupport.adjustForEdit(
                    PopupDefinition.array(content, stylesKey), before, after));
        }
        content.addProperty(key, after);
        content.addProperty(key + "TranslationKey", translationKey);
    }

    /**
     * Syncs first and reads the box text with the draft as fallback, so the flyout's styles match
     * the text the user sees.
     */
    private void openTextStyleFlyout(String key, int start, int end, double mouseX, double mouseY) {
        syncDraft();
        String value = field(key, PopupDefinition.string(
                PopupDefinition.object(draft, "content"), key, ""));
        textStyleFlyout.open(key, tr("lorvifen.popup_maker.field." + key), start, end,
                richTextStyles(key, value), mouseX, mouseY, editorWidth(), editorHeight());
    }

    /**
     * Applies the flyout's choice to its stored selection range, and a null replacement clears
     * styling in that range.
     */
    private void applyTextStyleSelection() {
        String key = textStyleFlyout.fieldKey();
        if (!isPopupContentField(key)) {
            textStyleFlyout.close();
            return;
        }
        JsonObject content = PopupDefinition.object(draft, "content");
        String text = PopupDefinition.string(content, key, "");
        String stylesKey = PopupDefinition.stylesKey(key);
        RichTextStyleSupport.Style replacement = textStyleFlyout.replacement();
        // The range comes from when the flyout opened, and normalize then trims the result to the
        // current text length.
        JsonArray updated = RichTextStyleSupport.replaceSelection(
                PopupDefinition.array(content, stylesKey),
                textStyleFlyout.start(), textStyleFlyout.end(), replacement);
        content.add(stylesKey, RichTextStyleSupport.normalize(updated, text.length()));
        status = replacement == null
                ? tr("screen.lorvifen_rpg_maker.remnant.style.clear")
                : tr("screen.lorvifen_rpg_maker.remnant.style.apply");
        textStyleFlyout.close();
    }

    private static boolean isPopupContentField(String key) {
        return "title".equals(key) || "subtitle".equals(key) || "text".equals(key);
    }

    /**
     * The chosen path is written directly and the requested path is cleared, so the preview
     * reloads on the next render.
     */
    private void openGuiPicker() {
        syncDraft();
        openJsonChoice("gui", tr("lorvifen.popup_maker.select_gui"), "gui/",
                PopupDefinition.string(draft,"gui","default_popup_gui.json"),
                path -> choice(path, path, "gui/"+path), path -> {
                    draft.addProperty("gui", path);
                    previewGuiRequestedPath = "";
                    init();
                });
    }

    /**
     * Offers five fixed conflict modes; the choice updates both the cache and the draft before
     * rebuilding.
     */
    private void openConflict() {
        syncDraft();
        openStringChoice(tr("lorvifen.popup_maker.conflict"),
                tr("lorvifen.popup_maker.section.runtime"), conflict,
                List.of("replace", "queue", "stack", "ignore", "refresh"),
                value -> {
                    conflict = value;
                    draft.addProperty("conflict", value);
                    init();
                });
    }

    /**
     * Sound ids are grouped by their namespace, the part before the colon, so
     * "minecraft:ui.button.click" falls under "minecraft".
     */
    private void openSoundPicker() {
        syncDraft();
        textStyleFlyout.close();
        PopupSound current = PopupSound.from(draft, "sound");
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries =
                PopupClientSoundPlayer.soundIds().stream().map(id -> choice(id, id,
                        id.substring(0, id.indexOf(':')))).toList();
        openChoice(tr("lorvifen.popup_maker.sound.select"),
                tr("lorvifen.popup_maker.sound.picker_help"), current.id(), entries,
                value -> {
                    // The chosen id replaces only the id; the stored volume and pitch are kept.
                    PopupSound before = PopupSound.from(draft, "sound");
                    draft.add("sound", new PopupSound(value, before.volume(), before.pitch()).toJson());
                    stopSoundPreview(); init();
                });
    }

    /**
     * Syncs first so the sound played uses the current box values, and stops any earlier preview
     * so only one plays at a time.
     */
    private void playSoundPreview() {
        syncDraft(); stopSoundPreview();
        PopupSound sound = PopupSound.from(draft, "sound");
        activeSoundPreview = PopupClientSoundPlayer.play(sound);
        // Status reports unavailable when the id is blank or the player returns no instance.
        status = !sound.id().isBlank() && activeSoundPreview != null
                ? tr("lorvifen.popup_maker.sound.preview_playing")
                : tr("lorvifen.popup_maker.sound.preview_unavailable");
    }

    private void stopSoundPreview() {
        PopupClientSoundPlayer.stop(activeSoundPreview); activeSoundPreview = null;
    }

    @Override
    public void removed() { stopSoundPreview(); super.removed(); }

    private void ensurePreviewGui(String rawPath) {
        // Backslashes become forward slashes, and text not ending in ".json" is ignored, so a
        // half-typed "my_gui.js" sends no request.
        String raw = clean(rawPath).replace('\\', '/');
        if (!raw.toLowerCase(Locale.ROOT).endsWith(".json")) return;
        String path = PopupDefinition.jsonFile(raw, "default_popup_gui.json");
        // The same path is requested only once until previewGuiRequestedPath is cleared.
        if (path.equals(previewGuiRequestedPath)) return;
        previewGuiRequestedPath = path;
        // When switching to a different file that is not the default, the old GUI is blanked so it
        // is not shown while the new one loads; the default path keeps whatever GUI is shown.
        if (!path.equals(previewGuiPath) && !"default_popup_gui.json".equals(path)) {
            previewGui = new JsonObject();
            previewGuiPath = "";
        }
        jsonPipeline.requestLoad("gui", path);
    }

    /**
     * Reads the default GUI from the classpath; a missing resource, read error, parse error or
     * non-object result each gives an empty object.
     */
    private static JsonObject bundledDefaultGui() {
        String resource = "lorvifen_rpg_maker_defaults/gui/default_popup_gui.json";
        try (InputStream stream = PopupMakerScreen.class.getClassLoader()
                .getResourceAsStream(resource)) {
            if (stream == null) return new JsonObject();
            JsonElement parsed = JsonParser.parseString(new String(
                    stream.readAllBytes(), StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject()
                    ? parsed.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Trims before parsing and rejects non-finite results, so "  0.5 " gives 0.5 while "NaN",
     * "Infinity" or a null value give the fallback.
     */
    private static float decimal(String value, float fallback) {
        try {
            float parsed = Float.parseFloat(value == null ? "" : value.trim());
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }

    @Override
    protected boolean handleContentOverlayScroll(double x, double y, double delta) {
        // The scroll counts as handled whenever either overlay is open, so it never reaches the
        // widgets beneath.
        return textAlignment.wheelFlyout(x, y, delta)
                || contentOverlayOpen();
    }

    @Override
    protected boolean handleContentOverlayRelease(double x, double y, int button) {
        // Release is consumed in the same way as scroll.
        return textAlignment.releaseFlyout(button)
                || contentOverlayOpen();
    }
}
