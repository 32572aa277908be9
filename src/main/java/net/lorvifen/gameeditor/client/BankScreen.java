/*
 * Edits one bank document at a time through an EditorJsonPipeline. The screen asks the server for
 * the bank file list once, loads a file when its button is pressed, and saves the four edited
 * values as JSON. Server replies arrive through the receiver methods, which ignore any kind other
 * than the bank kind and any load or save reply whose id does not match the pending request. The
 * path, name, text and gui strings hold the real state, and the edit boxes are rebuilt on every
 * init. So each action first copies typed values back with syncFields, and a step that nulls the
 * boxes makes the next init show the stored strings instead.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.bank.BankService;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Editor for bank JSON files (server kind "bank"): the name and text the bank shows and the GUI
 * layout whose bank buttons move money. The source mode picks the start: create_new begins from
 * a blank bank, use_default loads default_bank.json, load_existing starts on the file list.
 * Binding a saved bank to an NPC is done from the NPC apply screen.
 */
final class BankScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final String DEFAULT_FILE = "default_bank.json";
    /**
     * Number of file buttons shown at once; the scroll offset is kept so that at most this many
     * rows follow it.
     */
    private static final int VISIBLE_FILES = 8;

    private final String sourceMode;
    private final EditorJsonPipeline pipeline;
    private final List<String> files = new ArrayList<>();
    private String path = "";
    private String name = "Bank";
    private String text = "";
    private String gui = "";
    private String status = "";
    private int fileScroll;
    /**
     * Ids of the pending load and save. A pending -2 accepts any reply id (see matches); any other
     * value must equal the reply's id.
     */
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    /**
     * Set on the first init, so the list request and the start-mode action run once and not on
     * every rebuild.
     */
    private boolean initialized;
    private EditBox pathField;
    private EditBox nameField;
    private EditBox textField;
    private EditBox guiField;

    BankScreen(int objectId, String sourceMode) {
        super(tr("title"));
        // A null mode counts as create_new; other values are trimmed and lower-cased, so
        // "Use_Default " still loads the default file.
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
        this.pipeline = EditorJsonPipeline.forEditor(objectId, this);
    }

    @Override
    protected void init() {
        // init runs again on resize, so typed values are kept before the widgets are rebuilt.
        syncFields();
        clearWidgets();
        if (!initialized) {
            initialized = true;
            pipeline.requestList(BankService.JSON_KIND);
            if ("use_default".equals(sourceMode)) load(DEFAULT_FILE);
            else if ("load_existing".equals(sourceMode)) status = tr("status.pick").getString();
        }
        int left = panelLeft();
        int top = panelTop();
        // Adds up to VISIBLE_FILES buttons starting at fileScroll; with 10 files and fileScroll 2
        // these are files 2 to 9.
        for (int i = 0; i < VISIBLE_FILES && fileScroll + i < files.size(); i++) {
            String file = files.get(fileScroll + i);
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal(file), b -> load(file))
                    .bounds(left + 10, top + 40 + i * 22, 150, 20).build());
        }
        // Each arrow appears only when there are files to scroll to in that direction.
        if (fileScroll > 0) {
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal("^"), b -> scrollFiles(-1)).bounds(left + 164, top + 40, 20, 20).build());
        }
        if (fileScroll + VISIBLE_FILES < files.size()) {
            addRenderableWidget(Button.builder(LorvifenGameEditorText.literal("v"), b -> scrollFiles(1)).bounds(left + 164, top + 40 + (VISIBLE_FILES - 1) * 22, 20, 20).build());
        }
        int fieldX = left + 290;
        pathField = field(fieldX, top + 40, 256, path);
        nameField = field(fieldX, top + 66, 128, name);
        textField = field(fieldX, top + 92, 1024, text);
        guiField = field(fieldX, top + 118, 256, gui);
        int buttonY = top + 156;
        addRenderableWidget(Button.builder(tr("new"), b -> newBank()).bounds(left + 200, buttonY, 80, 20).build());
        addRenderableWidget(Button.builder(tr("save"), b -> save()).bounds(left + 286, buttonY, 80, 20).build());
        addRenderableWidget(Button.builder(tr("close"), b -> onClose()).bounds(left + 372, buttonY, 80, 20).build());
    }

    /**
     * Every field is 200 wide; maxLength caps what can be typed, and setValue comes after it so
     * the limit also applies to the starting value.
     */
    private EditBox field(int x, int y, int maxLength, String value) {
        EditBox box = new EditBox(font, x, y, 200, 20, Component.empty());
        box.setMaxLength(maxLength);
        box.setValue(value);
        return addRenderableWidget(box);
    }

    /**
     * Path, name and gui are trimmed, but text keeps its spaces. A null box, as after newBank, a
     * load or a save, leaves its string untouched.
     */
    private void syncFields() {
        if (pathField != null) path = pathField.getValue().trim();
        if (nameField != null) name = nameField.getValue().trim();
        if (textField != null) text = textField.getValue();
        if (guiField != null) gui = guiField.getValue().trim();
    }

    private void scrollFiles(int delta) {
        syncFields();
        // Clamps to 0 through files.size() - VISIBLE_FILES: with 12 files the offset stays between
        // 0 and 4, and with 8 or fewer it stays 0.
        fileScroll = Math.max(0, Math.min(Math.max(0, files.size() - VISIBLE_FILES), fileScroll + delta));
        init();
    }

    private void newBank() {
        path = "";
        name = "Bank";
        text = "";
        gui = "";
        // With the boxes nulled, init's syncFields cannot copy the old typed values back over the
        // reset strings.
        pathField = nameField = textField = guiField = null;
        status = tr("status.new").getString();
        init();
    }

    private void load(String file) {
        syncFields();
        // -2 accepts a reply that arrives before requestLoad returns its id.
        loadRequest = -2L;
        loadRequest = pipeline.requestLoad(BankService.JSON_KIND, file);
        status = tr("status.loading", file).getString();
    }

    private void save() {
        syncFields();
        // The blank check runs on the normalized path, so a path that normalizes to blank is
        // rejected before any request is sent.
        String file = BankService.normalize(path);
        if (file.isBlank()) {
            status = tr("status.path_required").getString();
            return;
        }
        path = file;
        // Only the path box is dropped, so init shows the normalized path while the other boxes
        // keep their text through syncFields.
        pathField = null;
        saveRequest = -2L;
        saveRequest = pipeline.save(BankService.JSON_KIND, file, toJson());
        status = tr("status.saving", file).getString();
        init();
    }

    /** The document BankService reads: type "bank", the name, the text and the GUI path. */
    private String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("type", BankService.JSON_KIND);
        root.addProperty("name", name);
        root.addProperty("text", text);
        root.addProperty("gui", gui);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> paths) {
        if (!BankService.JSON_KIND.equals(kind)) return;
        files.clear();
        // Null and blank entries are dropped and the rest are sorted ignoring case before being
        // shown.
        if (paths != null) paths.stream().filter(p -> p != null && !p.isBlank()).sorted(String.CASE_INSENSITIVE_ORDER).forEach(files::add);
        // Keeps the current scroll but pulls it back if the list shrank: offset 12 with a new list
        // of 10 files becomes 2.
        fileScroll = Math.max(0, Math.min(fileScroll, Math.max(0, files.size() - VISIBLE_FILES)));
        init();
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String file, boolean success, String json, String message) {
        // Replies of another kind, or for a load other than the pending one, are ignored.
        if (!BankService.JSON_KIND.equals(kind) || !matches(loadRequest, requestId)) return;
        // A successful reply whose JSON BankService.document rejects is reported as "not a bank",
        // just like a failed load.
        JsonObject bank = success ? BankService.document(json) : null;
        if (bank == null) {
            status = tr("status.load_failed", success ? "not a bank" : String.valueOf(message)).getString();
            return;
        }
        // Fields missing from the document become empty strings, and the boxes are nulled so init
        // shows the loaded values.
        path = BankService.normalize(file);
        name = DialogueDocument.string(bank, "name", "");
        text = DialogueDocument.string(bank, "text", "");
        gui = DialogueDocument.string(bank, "gui", "");
        pathField = nameField = textField = guiField = null;
        status = tr("status.loaded", path).getString();
        init();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String file, boolean success, String message) {
        if (!BankService.JSON_KIND.equals(kind) || !matches(saveRequest, requestId)) return;
        // Only the status line changes; the fields already hold what was sent.
        status = success ? tr("status.saved", file).getString() : tr("status.save_failed", String.valueOf(message)).getString();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = panelTop();
        // The 470 by 210 backdrop matches panelLeft and panelTop; super.render draws the widgets
        // over it.
        graphics.fill(left, top, left + 470, top + 210, 0xE0111820);
        graphics.text(font, title, left + 10, top + 10, 0xFF8DB7FF, false);
        graphics.text(font, tr("files"), left + 10, top + 28, 0xFFCCCCCC, false);
        graphics.text(font, tr("file"), left + 200, top + 46, 0xFFCCCCCC, false);
        graphics.text(font, tr("name"), left + 200, top + 72, 0xFFCCCCCC, false);
        graphics.text(font, tr("text"), left + 200, top + 98, 0xFFCCCCCC, false);
        graphics.text(font, tr("gui"), left + 200, top + 124, 0xFFCCCCCC, false);
        graphics.text(font, status, left + 10, top + 190, 0xFFA7FF70, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static boolean matches(long pending, long response) {
        return pending == -2L || pending == response;
    }

    /**
     * Centres the 470-wide panel and pins it to 0 on a narrower screen; an 854-wide screen gives
     * 192.
     */
    private int panelLeft() {
        return Math.max(0, (width - 470) / 2);
    }

    private int panelTop() {
        return Math.max(0, (height - 210) / 2);
    }

    /**
     * Keys live under lorvifen.bank_editor., so tr("save") reads lorvifen.bank_editor.save.
     */
    private static Component tr(String key, Object... arguments) {
        return LorvifenGameEditorText.translatable("lorvifen.bank_editor." + key, arguments);
    }
}
