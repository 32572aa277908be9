/*
 * Builds a client screen that edits the editor-wide defaults: the GUI JSON files that dialogue and
 * shop owners start from, and whether a default currency is enabled and which one. Every state
 * change ends in init(), which clears all widgets and rebuilds either the scrolling main form or a
 * picker flyout with a search box; the form's widgets are first copied so they stay drawn behind
 * the flyout. Server data arrives through the JSON pipeline's receive callbacks, which update
 * editorDefaults, the currency list or the picker entries and then rebuild. Saving folds the
 * fields into editorDefaults and sends it as settings/defaults.json.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class DefaultConfigsScreen extends LorvifenEditorScreen implements net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver {
    /**
     * Passed to the JSON pipeline and to EditorSelectScreen when the user leaves this screen.
     */
    private final int entityId;
    /**
     * Kept only to hand to EditorSelectScreen on leaving; the constructor stores document.copy(),
     * or an empty document when given null.
     */
    private final net.lorvifen.gameeditor.dialogue.DialogueDocument document;
    /**
     * Created with this screen as receiver, so replies to its list, load and save requests come
     * back through the ServerJsonClientReceiver methods below.
     */
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Rebuilt by each init; holds every button drawn by drawStyledButtons, including disabled ones
     * that have no widget.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    /**
     * Field key to live text box, cleared on each init; rawFieldOr reads these before falling back
     * to draftPaths.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final List<String> guiPickerEntries = new ArrayList<>();
    private final List<net.lorvifen.gameeditor.currency.CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<String> itemPickerEntries = new ArrayList<>();
    /**
     * Each EditorDefaultSettings.with* call returns the updated root, so the result is always
     * assigned back to this field.
     */
    private JsonObject editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.clientRoot();
    /**
     * Makes the settings request from init go out only once; Reload sets it back to false to ask
     * again.
     */
    private boolean serverDefaultsRequested;
    /**
     * Both flags false means the next hasCurrencyDefinitions or selectedCurrencyDefinition call
     * sends a currency index request; loaded also turns true after a failed load.
     */
    private boolean currencyIndexRequested;
    private boolean currencyIndexLoaded;
    private boolean currencyEnabled = true;
    private boolean guiPickerOpen;
    private boolean currencyPickerOpen;
    private boolean itemPickerOpen;
    /**
     * Only ever "dialogue" or "shop"; it picks the expected GUI type, the fallback file name and
     * which default is replaced.
     */
    private String guiPickerTarget = "dialogue";
    private String guiPickerSearch = "";
    /**
     * Folder being browsed, relative to the gui root, with no trailing slash; empty at the root.
     */
    private String guiPickerFolder = "";
    private String guiPickerSelectedPath = "";
    /**
     * When true the picker list shows breadcrumb folders instead of the entries of the current
     * folder.
     */
    private boolean guiPickerPathChoices;
    /**
     * Path sent for validation by selectGuiPickerEntry; gui data for any other path is ignored,
     * and empty means nothing is pending.
     */
    private String requestedGuiPickerPath = "";
    private int guiPickerScroll;
    private int guiPickerIndex;
    private boolean guiPickerScrollbarDragging;
    private int guiPickerScrollbarGrabOffsetY;
    private int currencyPickerScroll;
    private int itemPickerScroll;
    /**
     * Copies of the main form's buttons, fields and captions, taken when a picker opens so
     * renderObscuredDefaults can keep drawing them under the flyout.
     */
    private final List<StyledButton> obscuredButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFields = new ArrayList<>();
    private final List<EditorFormStyle.Caption> obscuredCaptions = new ArrayList<>();
    /**
     * Lays out and scrolls the main form; the add callbacks in init write the laid-out positions
     * back into the styles and widgets.
     */
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final net.lorvifen.gameeditor.api.client.EditorLabelList fullGuiRows = new net.lorvifen.gameeditor.api.client.EditorLabelList();
    private final net.lorvifen.gameeditor.api.client.EditorLabelList fullCurrencyRows = new net.lorvifen.gameeditor.api.client.EditorLabelList();
    private final List<EditorFormStyle.Caption> fullCaptions = new ArrayList<>();
    private String currencySearch = "";
    /**
     * Unsaved text of the two GUI path boxes, kept across rebuilds and while a picker hides the
     * boxes; cleared by Reload and by fresh server settings.
     */
    private final Map<String, String> draftPaths = new LinkedHashMap<>();

    private String status = "";

    DefaultConfigsScreen(int entityId, net.lorvifen.gameeditor.dialogue.DialogueDocument document) {
        // The title comes from the same defaults translation key used for the form's first
        // section.
        super(net.lorvifen.gameeditor.LorvifenGameEditorText.literal(defaultsText("title")));
        this.entityId = entityId;
        // The pipeline is created before any request; init only runs later, when the screen is
        // shown.
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? net.lorvifen.gameeditor.dialogue.DialogueDocument.empty() : document.copy();
    }

    @Override
    protected void init() {
        filePathBar.clear();
        // The snapshot is taken only when empty: a picker rebuild runs again on each search reply,
        // and by then styledButtons holds the picker's own widgets, not the form's.
        if (guiPickerOpen || currencyPickerOpen) {
            if (obscuredButtons.isEmpty()) {
                obscuredButtons.addAll(styledButtons);
                obscuredFields.addAll(fieldStyles);
                obscuredCaptions.addAll(fullCaptions);
            }
        } else { obscuredButtons.clear(); obscuredFields.clear(); obscuredCaptions.clear(); }
        // Clearing happens after the snapshot above, so the copied lists still refer to the form's
        // widgets.
        clearWidgets();
        styledButtons.clear();
        fieldStyles.clear();
        boxes.clear();
        fullCaptions.clear();
        // Drops any layout started by an earlier init before a new begin call.
        fullForms.cancelCapture();
        // These two calls send requests only the first time, or after a reset, because of the
        // flags they check.
        requestEditorDefaultsIfNeeded();
        requestCurrencyIndexIfNeeded();
        // Read back from editorDefaults on each rebuild, so a toggle stored with
        // withCurrencyEnabled shows up here.
        currencyEnabled = net.lorvifen.gameeditor.EditorDefaultSettings.currencyEnabled(editorDefaults);
        if (!guiPickerOpen && !currencyPickerOpen) {
            // Same panel math as renderScreen; e.g. with editorWidth 960 and editorHeight 540 this
            // gives w 720, h 410, x 120 and y 65.
            int w  = Math.min(720, editorWidth() - 48);
            int h  = Math.min(410, editorHeight() - 56);
            int x = (editorWidth() - w) / 2;
            int y = (editorHeight() - h) / 2;
            addButton(x + 18, y + 16, 90, defaultsText("editors"), b -> { syncFields(); EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document)); });
            // Reload throws away typed paths and allows the settings request again; the reply in
            // receiveServerJsonData rebuilds the form.
            addButton(x + w - 184, y + 16, 82, defaultsText("reload"), b -> { draftPaths.clear(); serverDefaultsRequested=false; requestEditorDefaultsIfNeeded(); });
            addButton(x + w - 94, y + 16, 76, defaultsText("save"), b -> saveDefaults());
            var form = new EditorFormStyle.Form(font, x + 24, y + 52, w - 48, fullCaptions);
            form.section(defaultsText("title")); form.note(defaultsText("subtitle"));
            JsonObject dialogue = net.lorvifen.gameeditor.EditorDefaultSettings.defaultDialogueGui(editorDefaults), shop = net.lorvifen.gameeditor.EditorDefaultSettings.defaultShopGui(editorDefaults);
            // The shown path is the unsaved draft if any, else the stored guiJsonPath, else the
            // built-in default file name.
            addDefaultPathRow(form, "dialogueGuiPath", defaultsText("dialogue"), draftPaths.getOrDefault("dialogueGuiPath", string(dialogue, "guiJsonPath", "default_dialogue_gui.json")), "dialogue");
            addDefaultPathRow(form, "shopGuiPath", defaultsText("shop"), draftPaths.getOrDefault("shopGuiPath", string(shop, "guiJsonPath", "default_shop_gui.json")), "shop");
            form.section(defaultsText("currency")); var row = form.row("", 220);
            // The switch shows on only when the stored id resolves to a loaded definition;
            // clicking it with no resolved currency opens the picker, otherwise it flips the flag
            // and saves at once.
            if (hasCurrencyDefinitions()) addSwitch(row.x(), row.y(), row.width(), defaultsText("enabled"), currencyEnabled && selectedCurrencyDefinition() != null, b -> { syncFields(); if (selectedCurrencyDefinition() == null) { openCurrencyPicker(); return; } currencyEnabled = !currencyEnabled; editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, currencyEnabled); saveDefaults(); });
            else addDisabledButton(row.x(), row.y(), row.width(), defaultsText("enabled"));
            var currency = selectedCurrencyDefinition(); row = form.row(defaultsText("currency_id"), 360);
            // Shows the selected id, the "none" text when definitions exist but none is chosen, or
            // "no_currency" when the list is empty or not loaded yet.
            String id = currency == null ? defaultsText(hasCurrencyDefinitions() ? "none" : "no_currency") : currency.id();
            // Read-only; only its find button, which opens the currency picker, changes the
            // currency.
            addDefaultReadonly("currencyIdView", row, id, () -> openCurrencyPicker());
            // No pick action here, so this read-only box gets the full row width and no button.
            row = form.row(defaultsText("item"), 360); addDefaultReadonly("currencyItemView", row, currency == null ? defaultsText("none") : currency.itemIcon(), null);
            // Scroll region is the panel below the top bar; captions are bound to the form origin
            // so they move with it.
            fullForms.begin("defaults"); fullForms.region(x+18,y+50,w-36,h-92); fullForms.bind("captions",x+24,y+52);
            // Each box is placed with the same 6 and 5 pixel inset addBox uses, and at least 12
            // pixels wide.
            for (var f : fieldStyles) fullForms.add(f.box(),f.x(),f.y(),f.width(),f.height(),f.height(),"",false,r->{f.y=r.y(); EditorOwnerFormFlow.widget(f.box(),new EditorOwnerFormFlow.Rect(r.x()+6,r.y()+5,Math.max(12,r.width()-12),10));});
            // Buttons above y+50 belong to the fixed top bar (Editors, Reload, Save) and stay out
            // of the scrolling form.
            for (var b : styledButtons) { if (b.y() < y+50) continue; int bh=EditorFormStyle.height(font,b.label(),b.width(),b.switchStyle()?EditorFormStyle.Role.SWITCH:EditorFormStyle.Role.ACTION);
                // A disabled button has no widget, so its StyledButton is used as the key;
                // drawStyledButtons clips with the same key.
                fullForms.add(b.button()==null?b:b.button(),b.x(),b.y(),b.width(),b.height(),bh,b.label(),false,r->{b.y=r.y(); b.height=r.height(); if(b.button()!=null) EditorOwnerFormFlow.widget(b.button(),r);}); }
            // Captions are replaced at their new y rather than changed in place; n is a copy of i
            // so the callback can capture it.
            for (int i=0;i<fullCaptions.size();i++){int n=i;var c=fullCaptions.get(i);fullForms.add(c,c.x(),c.y(),c.width(),10,10,c.text(),true,r->fullCaptions.set(n,new EditorFormStyle.Caption(c.x(),r.y(),r.width(),c.text(),c.section())));}
            // The return keeps the picker branch below from running when the form is shown.
            fullForms.finish(font); return;
        }
        // In picker mode only the search box and, for the GUI picker, the path controls are
        // widgets; rows are drawn and hit-tested by the label lists.
        net.lorvifen.gameeditor.api.client.EditorFlyoutUi.LoadLayout l = net.lorvifen.gameeditor.api.client.EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        if (guiPickerOpen) { addGuiPickerPathControls(l); }
        // The box key decides which branch of the responder in addBox keeps the search state in
        // sync.
        addBox(guiPickerOpen ? "guiPickerSearch" : "currencyPickerSearch", l.searchX(), l.searchY(), l.searchWidth(), guiPickerOpen ? guiPickerSearch : currencySearch, 128);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { renderScaled(graphics, mouseX, mouseY, partialTick); }

    @Override
    public List<? extends GuiEventListener> children() { return super.children(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { if (net.lorvifen.gameeditor.client.GuiComponentLabelViewport.dragged(this, mx, my, button)) return true; double x=mx/renderScale(), y=my/renderScale(); if(fullGuiRows.mouseDragged(x,y,button)||fullCurrencyRows.mouseDragged(x,y,button)) return true; return fullForms.drag(x,y,button); }
    @Override
    public boolean mouseReleased(double mx, double my, int button) { return net.lorvifen.gameeditor.client.GuiComponentLabelViewport.released(this, button) | fullGuiRows.mouseReleased(button) | fullCurrencyRows.mouseReleased(button) | fullForms.release(button); }
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A save shortcut is checked before any child can consume the key.
        if (EditorShortcutController.save(this,keyCode,modifiers,this::saveDefaults)) return true;
        // 256 = Escape: close an open picker first, otherwise go back to the editor selection
        if (keyCode == 256) { if (closePicker()) return true; EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document)); return true; }
        // Other keys go to the children in order until one consumes them.
        for (GuiEventListener listener : children()) if (net.lorvifen.gameeditor.client.compat.DrmInput.keyPressed(listener, keyCode, scanCode, modifiers)) return true;
        return false;
    }
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the children in order until one accepts them.
        for (GuiEventListener listener : children()) if (net.lorvifen.gameeditor.client.compat.DrmInput.charTyped(listener, codePoint, modifiers)) return true;
        return false;
    }
    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double delta) { if (net.lorvifen.gameeditor.client.GuiComponentLabelViewport.wheel(this, mx, my, delta)) return true; double x=mx/renderScale(), y=my/renderScale(); if(guiPickerOpen||currencyPickerOpen){layoutDefaultPicker();(guiPickerOpen?fullGuiRows:fullCurrencyRows).wheel(x,y,delta); return true;} return fullForms.wheel(x,y,delta); }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("gui".equals(kind) && guiPickerOpen) {
            // The current search text is kept, built-in defaults go in first, server paths are
            // normalized and deduplicated, e.g. "shops\\a" becomes "shops/a.json", then all are
            // sorted ignoring case and the scroll is clamped to the new size.
            guiPickerEntries.clear(); guiPickerSearch=rawFieldOr("guiPickerSearch",guiPickerSearch); addDefaultGuiEntries(guiPickerEntries); for(String entry : entries==null?List.<String>of():entries){String clean=normalizeJsonPath(entry); if(!guiPickerEntries.contains(clean)) guiPickerEntries.add(clean);} guiPickerEntries.sort(String.CASE_INSENSITIVE_ORDER); guiPickerScroll=clamp(guiPickerScroll,0,Math.max(0,guiPickerEntries.size()-1)); init();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Successful loads are ignored here because their payload arrives through
        // receiveServerJsonData. A failed settings load keeps the editor defaults and stays marked
        // as requested, so the init below does not send it again. A failed currency index counts
        // as loaded, so saving is not stuck on "still loading". Kinds not listed leave the status
        // untouched.
        if (success) return;
        if ("currency_index".equals(kind)) { currencyIndexRequested = false; currencyIndexLoaded = true; }
        else if ("gui".equals(kind)) requestedGuiPickerPath = "";
        else if (!"settings".equals(kind)) return;
        status = "JSON load failed: " + errorDetail(message);
        init();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"settings".equals(kind)) return;
        // Saves of other kinds leave this screen's status untouched.
        status = success ? "Default configs saved." : "Default configs save failed: " + errorDetail(message);
        // Rebuilding shows the new status line.
        init();
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("gui".equals(kind)) {
            // The path is normalized the same way as the requested one, so the comparison below
            // matches.
            String cleanPath = normalizeJsonPath(path);
            // Drops replies for paths that were never requested or that a later choice has
            // replaced.
            if (requestedGuiPickerPath.isBlank() || !requestedGuiPickerPath.equals(cleanPath)) return;
            // The shop target needs an "npc_shop" GUI, the dialogue target a "dialogue" GUI.
            String expectedType = "shop".equals(guiPickerTarget) ? "npc_shop" : "dialogue";
            // On a type mismatch the pending request is cleared and the picker stays open with the
            // reason shown.
            if (!net.lorvifen.gameeditor.api.client.EditorJsonViewer.matchesGuiTypeJson(json, expectedType)) { requestedGuiPickerPath=""; status="Selected GUI JSON is not a "+expectedType+" GUI: "+cleanPath; init(); return; }
            applyGuiPickerPath(cleanPath);
            return;
        }
        if (!"settings".equals(kind)) {
            if ("currency_index".equals(kind)) receiveCurrencyIndex(json);
            return;
        }
        // Fresh server settings replace all unsaved path drafts, so the boxes show the server
        // values.
        draftPaths.clear();
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.fromJson(json);
        // Stored with setClientRoot, where the field's initial value came from.
        net.lorvifen.gameeditor.EditorDefaultSettings.setClientRoot(editorDefaults);
        currencyEnabled = net.lorvifen.gameeditor.EditorDefaultSettings.currencyEnabled(editorDefaults);
        // Marked as requested so the init below does not ask for settings again.
        serverDefaultsRequested = true;
        status = "Server defaults loaded.";
        init();
    }

    /**
     * Gives the trimmed server message, or "unknown error" when it is null or blank.
     */
    private static String errorDetail(String message) { return message != null && !message.isBlank() ? message.trim() : "unknown error"; }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The label viewport frame begins before anything is drawn.
        net.lorvifen.gameeditor.client.GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        // Mouse positions become editor units; e.g. at scale 2.0 a mouse x of 301 gives 150.5,
        // which rounds to 151.
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.pose().pushMatrix();
        // The pose is scaled so every draw call below uses editor units; the pop restores it.
        graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mx, int my, float tick) {
        // Must match the panel math in init, or drawing and hit areas would not line up with the
        // form.
        int w = Math.min(720, editorWidth() - 48);
        int h = Math.min(410, editorHeight() - 56);
        int x = (editorWidth() - w) / 2, y = (editorHeight() - h) / 2;
        graphics.fill(0, 0, editorWidth(), editorHeight(), 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, x, y, w, h, 0xF0181D24, 0xFF6A7689);
        if (!guiPickerOpen && !currencyPickerOpen) {
            // Captions are clipped to the form region, then field backdrops, box text and buttons
            // are drawn, and the form flow draws last so it lies on top.
            boolean clip=fullForms.clip(graphics,"captions"); try{ EditorFormStyle.captions(graphics,font,fullCaptions);}finally{fullForms.unclip(graphics,clip);} drawFieldBackdrops(graphics); renderDefaultWidgets(graphics,mx,my,tick); drawStyledButtons(graphics,mx,my); fullForms.draw(graphics);
            // The saved-path note and the green status line sit in fixed rows at the panel bottom,
            // outside the scrolling form.
            defaultsLabel(graphics,"saved-path",defaultsText("saved_path"),x+24,y+h-36,w-48,16,DrmUiTextColors.secondary()); if(!status.isBlank()) defaultsLabel(graphics,"status",status,x+24,y+h-19,w-48,17,0xFFA7FF70); return;
        }
        // The hidden form is drawn first so the flyout covers it; begin and end are paired by the
        // try/finally even if drawing throws.
        renderObscuredDefaults(graphics,mx,my,tick); net.lorvifen.gameeditor.api.client.EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        try {
        net.lorvifen.gameeditor.api.client.EditorFlyoutUi.LoadLayout l = net.lorvifen.gameeditor.api.client.EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        net.lorvifen.gameeditor.api.client.EditorFlyoutUi.drawPanel(graphics, l.x(), l.y(), l.width(), l.height());
        // indexOf gives -1 when the selected path is hidden by the filter, so no row is
        // highlighted; entries ending in "/" get folder icons, and the currency list never
        // highlights a row.
        defaultsLabel(graphics,"picker-title",defaultsText(guiPickerOpen ? ("shop".equals(guiPickerTarget) ? "find_shop" : "find_dialogue") : "find_currency"),l.titleX(),l.titleY(),l.extensionWidth(),20,0xFFA7FF70); if(!guiPickerOpen) defaultsLabel(graphics,"picker-help",defaultsText("currency_help"),l.extensionX(),l.extensionY(),l.extensionWidth(),20,DrmUiTextColors.secondary()); layoutDefaultPicker(); if(guiPickerOpen){var entries=filteredGuiPickerEntries(); fullGuiRows.draw(graphics,font,entries.indexOf(guiPickerSelectedPath),mx,my); fullGuiRows.drawFileIcons(graphics,i->entries.get(i).endsWith("/"));} else fullCurrencyRows.draw(graphics,font,-1,mx,my); drawFieldBackdrops(graphics); renderDefaultWidgets(graphics,mx,my,tick); if(guiPickerOpen) drawStyledButtons(graphics,mx,my);
        if(guiPickerOpen) filePathBar.draw(graphics,mx,my);
        // Select is enabled only when a file is chosen and still visible in the filtered list.
        if(guiPickerOpen) EditorFormStyle.draw(graphics,font,l.primaryX(),l.footerY(),l.primaryWidth(),l.buttonHeight(),defaultsText("select"),EditorFormStyle.Role.ACTION,false,hasGuiPickerSelection(),inside(mx,my,l.primaryX(),l.footerY(),l.primaryWidth(),l.buttonHeight()));
        // Cancel is always enabled; a left click on it runs closePicker in handleMouseClicked.
        EditorFormStyle.draw(graphics,font,l.cancelX(),l.footerY(),l.cancelWidth(),l.buttonHeight(),defaultsText("cancel"),EditorFormStyle.Role.ACTION,false,true,inside(mx,my,l.cancelX(),l.footerY(),l.cancelWidth(),l.buttonHeight()));
        } finally { net.lorvifen.gameeditor.api.client.EditorFlyoutUi.end(graphics); }
    }

    /**
     * Draws the copied form as inactive: boxes get a mouse at -1000 so they show no hover, and
     * buttons are drawn without hover.
     */
    private void renderObscuredDefaults(GuiGraphicsExtractor g,int mx,int my,float tick){boolean c=fullForms.clip(g,"captions");try{EditorFormStyle.captions(g,font,obscuredCaptions);}finally{fullForms.unclip(g,c);}for(var f:obscuredFields){boolean m=fullForms.clip(g,f.box);try{DrmUiSkinRenderer.drawClientTextField(g,f.x(),f.y(),f.width(),f.height(),false);f.box().extractRenderState(g,-1000,-1000,tick);}finally{fullForms.unclip(g,m);}}for(var b:obscuredButtons){Object key=b.button()==null?b:b.button();boolean m=fullForms.clip(g,key);try{EditorFormStyle.draw(g,font,b.x(),b.y(),b.width(),b.height(),b.label(),b.switchStyle()?EditorFormStyle.Role.SWITCH:EditorFormStyle.Role.ACTION,b.active(),!b.disabled(),false);}finally{fullForms.unclip(g,m);}}}
    /**
     * Each box is drawn inside its own form clip so rows scrolled out of the region are hidden.
     */
    private void renderDefaultWidgets(GuiGraphicsExtractor g,int mx,int my,float tick){for(var f:fieldStyles){boolean c=fullForms.clip(g,f.box);try{f.box().extractRenderState(g,mx,my,tick);}finally{fullForms.unclip(g,c);}}}
    /**
     * Every screen text comes from the "lorvifen.defaults.full." key group.
     */
    private static String defaultsText(String key){return net.lorvifen.gameeditor.LorvifenGameEditorText.translate("lorvifen.defaults.full."+key);}
    /**
     * The box leaves 30 pixels for the 24-wide find button at the row's right edge; e.g. a
     * 380-wide row gives a 350-wide box and a button at x+356.
     */
    private void addDefaultPathRow(EditorFormStyle.Form form,String key,String label,String value,String target){var r=form.row(label,380);addBox(key,r.x(),r.y(),Math.max(80,r.width()-30),value,128);addButton(r.x()+r.width()-24,r.y(),24,net.lorvifen.gameeditor.layout.EditorControlStyle.findLabel(defaultsText("path")),b->openGuiPicker(target));}
    /**
     * Read-only boxes allow up to 2048 characters; the box is narrowed and a find button added
     * only when pick is given.
     */
    private void addDefaultReadonly(String key,EditorFormStyle.Rect r,String value,Runnable pick){var box=addBox(key,r.x(),r.y(),Math.max(80,r.width()-(pick==null?0:30)),value,2048);box.setEditable(false);if(pick!=null)addButton(r.x()+r.width()-24,r.y(),24,net.lorvifen.gameeditor.layout.EditorControlStyle.findLabel(defaultsText("currency")),b->pick.run());}
    private void defaultsLabel(GuiGraphicsExtractor g,Object key,String text,int x,int y,int w,int h,int color){net.lorvifen.gameeditor.client.GuiComponentLabelViewport.draw(g,font,key,text,x,y,w,h,color,1f,false,null);}
    /**
     * Matches the query, lowercased with Locale.ROOT, against name, id and item icon joined
     * together; e.g. "gold" matches id "gold_coin", and a blank query keeps every entry.
     */
    private List<net.lorvifen.gameeditor.currency.CurrencyDefinition> filteredDefaultCurrencies(){String q=rawFieldOr("currencyPickerSearch",currencySearch).trim().toLowerCase(java.util.Locale.ROOT);return currencyPickerEntries.stream().filter(v->q.isBlank()||(v.name()+" "+v.id()+" "+v.itemIcon()).toLowerCase(java.util.Locale.ROOT).contains(q)).toList();}
    /**
     * Rows are rebuilt from the current filter on every call, and draw, click and wheel all call
     * this first, so row indexes always match what is shown.
     */
    private void layoutDefaultPicker(){var l=net.lorvifen.gameeditor.api.client.EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight());if(guiPickerOpen){syncGuiPickerQuery();fullGuiRows.padding(15,0).entries(filteredGuiPickerEntries().stream().map(v->List.of(net.lorvifen.gameeditor.LorvifenGameEditorText.literal(guiPickerLabel(v)))).toList());fullGuiRows.bounds(font,l.listX(),l.listY(),l.listWidth(),l.listHeight());}else if(currencyPickerOpen){fullCurrencyRows.entries(filteredDefaultCurrencies().stream().map(v->List.of(net.lorvifen.gameeditor.LorvifenGameEditorText.literal(v.name()),net.lorvifen.gameeditor.LorvifenGameEditorText.literal(v.id()),net.lorvifen.gameeditor.LorvifenGameEditorText.literal(v.itemIcon()))).toList());fullCurrencyRows.bounds(font,l.listX(),l.listY(),l.listWidth(),l.listHeight());}}
    /**
     * The index points into the filtered list the user sees; choosing enables the currency and
     * closes the picker, but nothing is sent until a save.
     */
    private void selectDefaultCurrency(int index){var a=filteredDefaultCurrencies();if(index<0||index>=a.size())return;var v=a.get(index);editorDefaults=net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultCurrency(editorDefaults,v.id(),v.itemIcon());editorDefaults=net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults,true);currencyEnabled=true;currencyPickerOpen=false;init();}

    private void saveDefaults() {
        // The no-argument form shows the generic "Saving default configs..." status.
        saveDefaults(null);
    }

    private void saveDefaults(String successStatus) {
        // Typed paths are copied into the drafts first, so the rebuild at the end still shows
        // them.
        syncFields();
        // A currency problem stops the save before anything is sent; the rebuild shows the status
        // set by applyCurrencyFields.
        if (!applyCurrencyFields()) { init(); return; }
        // Reads the live box or its draft; a blank value falls back to the default file inside
        // guiObject.
        JsonObject dialogueGui = guiObject(rawFieldOr("dialogueGuiPath", "default_dialogue_gui.json"), "default_dialogue_gui.json");
        JsonObject shopGui = guiObject(rawFieldOr("shopGuiPath", "default_shop_gui.json"), "default_shop_gui.json");
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultDialogueGui(editorDefaults, dialogueGui);
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultShopGui(editorDefaults, shopGui);
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, currencyEnabled);
        // Stored on the client before sending, so the client copy already holds the new values
        // while the save is in flight.
        net.lorvifen.gameeditor.EditorDefaultSettings.setClientRoot(editorDefaults);
        status = successStatus == null ? "Saving default configs..." : "Saving " + successStatus + "...";
        // The outcome arrives later through receiveServerJsonSaveResult, which sets the final
        // status.
        jsonPipeline.save("settings", "defaults.json", net.lorvifen.gameeditor.EditorDefaultSettings.toJson(editorDefaults));
        init();
    }

    /**
     * Returns true when the save may go on: currency off, or a loaded definition matches the
     * stored id.
     */
    private boolean applyCurrencyFields() {
        if (!currencyEnabled) {
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, false);
            return true;
        }
        // Saving waits for the currency index; editorDefaults is not changed in this case.
        if (!currencyIndexLoaded) { status = "Currency list is still loading."; return false; }
        net.lorvifen.gameeditor.currency.CurrencyDefinition selected = selectedCurrencyDefinition();
        // With no match the currency is turned off and its id and item cleared in memory before
        // the save is abandoned.
        if (selected == null) {
            currencyEnabled = false;
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultCurrency(editorDefaults, "", "");
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, false);
            status = hasCurrencyDefinitions() ? "Choose a currency before enabling defaults." : "No currency JSON files. Create a currency first.";
            return false;
        }
        // Writes the id and item icon from the resolved definition, so a stale stored item icon is
        // replaced.
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultCurrency(editorDefaults, selected.id(), selected.itemIcon());
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, true);
        return true;
    }

    private void openGuiPicker(String target) {
        // Drafts are synced before the rebuild removes the path boxes.
        syncFields();
        // Any target other than "shop" becomes "dialogue".
        guiPickerTarget = "shop".equals(target) ? "shop" : "dialogue";
        guiPickerOpen = true;
        currencyPickerOpen = false;
        itemPickerOpen = false;
        guiPickerScroll = 0;
        guiPickerSearch = "";
        guiPickerSelectedPath = "";
        guiPickerFolder = "";
        guiPickerPathChoices = false;
        fullGuiRows.reset();
        // The built-in entries show at once; the server list merges in through
        // receiveServerJsonList.
        refreshGuiPickerEntries();
        // The rebuild copies the form into the obscured lists, then builds the picker.
        init();
    }

    /**
     * Returns false when no picker is open, so Escape falls through to leaving the screen.
     */
    private boolean closePicker() { if (!(guiPickerOpen || currencyPickerOpen || itemPickerOpen)) return false; guiPickerOpen = currencyPickerOpen = itemPickerOpen = false; guiPickerScroll = currencyPickerScroll = itemPickerScroll = 0; init(); return true; }
    private void closeGuiPicker() { closePicker(); }

    private void refreshGuiPickerEntries() {
        // Starts again from only the built-in defaults until the server list arrives.
        guiPickerEntries.clear();
        addDefaultGuiEntries(guiPickerEntries);
        status = "Loading GUI JSON list...";
        jsonPipeline.requestList("gui");
    }

    private void addDefaultGuiEntries(List<String> entries) {
        // LinkedHashSet keeps the dialogue default before the shop default.
        Set<String> defaults = new LinkedHashSet<>();
        defaults.add("default_dialogue_gui.json");
        defaults.add("default_shop_gui.json");
        for (String value : defaults) {
            // Normalized and only added if absent, so a server entry with the same path is not
            // listed twice.
            String clean = normalizeJsonPath(value);
            if (!entries.contains(clean)) entries.add(clean);
        }
    }

    private List<String> filteredGuiPickerEntries() {
        // In path-choice mode each breadcrumb becomes a folder entry; otherwise folders come back
        // with a trailing "/" and files as their full paths.
        if (guiPickerPathChoices) return EditorFileRows.crumbs(guiPickerFolder, "gui").stream().map(c -> c.path() + "/").toList();
        return EditorFileRows.browse(guiPickerEntries,v->v,v->"",guiPickerFolder,guiPickerSearch).stream().map(r->r.item()==null?r.path()+"/":r.item()).toList();
    }

    /**
     * Any change in the typed query leaves path-choice mode and clears the selection and row
     * state.
     */
    private void syncGuiPickerQuery() { String q=rawFieldOr("guiPickerSearch",guiPickerSearch); if(!q.equals(guiPickerSearch)) { guiPickerSearch=q; guiPickerPathChoices=false; guiPickerSelectedPath=""; fullGuiRows.reset(); } }

    private String guiPickerLabel(String value) {
        // Folder entries show their last part, e.g. "shops/npc/" shows "npc/", and the root entry
        // "/" shows "gui/".
        if (value.endsWith("/")) {
            String path = value.substring(0, value.length() - 1);
            return (path.isEmpty() ? "gui" : path.substring(path.lastIndexOf('/') + 1)) + "/";
        }
        // File entries lose the current folder prefix, e.g. "shops/a.json" in folder "shops" shows
        // "a.json"; this relies on entries under a folder starting with that folder plus "/".
        return guiPickerFolder.isEmpty() ? value : value.substring(guiPickerFolder.length() + 1);
    }

    /**
     * The selection counts only while it is still visible under the current filter.
     */
    private boolean hasGuiPickerSelection() { return !guiPickerSelectedPath.isEmpty() && filteredGuiPickerEntries().contains(guiPickerSelectedPath); }

    /**
     * A folder row opens that folder; a file row only becomes the selection until Select is
     * pressed.
     */
    private void chooseGuiPickerRow(int index) { List<String> v=filteredGuiPickerEntries(); if(index<0||index>=v.size())return; String e=v.get(index); if(e.endsWith("/")) navigateGuiPickerFolder(e.substring(0,e.length()-1)); else guiPickerSelectedPath=e; }
    /**
     * Nothing is applied here; the chosen path is validated when the server's gui data for it
     * reaches receiveServerJsonData.
     */
    private void selectGuiPickerEntry() { syncGuiPickerQuery(); if(!hasGuiPickerSelection())return; String p=normalizeJsonPath(guiPickerSelectedPath); requestedGuiPickerPath=p; status="Validating GUI JSON: "+p; jsonPipeline.requestLoad("gui",p); }

    private void addGuiPickerPathControls(net.lorvifen.gameeditor.api.client.EditorFlyoutUi.LoadLayout layout) {
        java.util.List<EditorFileRows.Crumb> crumbs = EditorFileRows.crumbs(guiPickerFolder, "gui");
        int x = layout.extensionX(); int y = layout.extensionY();
        // The parent is the second to last crumb, clamped to the first when fewer exist; the up
        // button is inactive at the root.
        String up="↑ "+net.lorvifen.gameeditor.LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.parent"); String parent=crumbs.get(Math.max(0,crumbs.size()-2)).path(); x=addGuiPickerPathButton(x,y,up,!guiPickerFolder.isEmpty(),()->navigateGuiPickerFolder(parent));
        // The path bar fills the rest of the extension width to the right of the up button.
        filePathBar.layout(font,x+4,y,layout.extensionX()+layout.extensionWidth()-x-4,"gui",guiPickerFolder,this::navigateGuiPickerFolder);
    }

    /**
     * Changing folder clears the search, the selection and the row state and rebuilds the picker.
     */
    private void navigateGuiPickerFolder(String path) { guiPickerFolder=path; guiPickerPathChoices=false; resetGuiPickerView(); }
    private void resetGuiPickerView() { guiPickerSearch=""; guiPickerSelectedPath=""; fullGuiRows.reset(); init(); }
    private int guiPickerPathWidth(String title) { return Math.max(24, font.width(title) + 20); }
    /**
     * The button is sized from its text plus 20, at least 24, and the next x is returned with a 4
     * pixel gap.
     */
    private int addGuiPickerPathButton(int x, int y, String title, boolean active, Runnable run) { int width=guiPickerPathWidth(title); addButton(x,y,width,title,button->run.run()).active=active; return x+width+4; }

    private void applyGuiPickerPath(String selected) {
        String fallback = "shop".equals(guiPickerTarget) ? "default_shop_gui.json" : "default_dialogue_gui.json";
        // Blank input falls back to the default file for the current target.
        String clean = net.lorvifen.gameeditor.api.client.EditorJsonViewer.normalizeRelativeJsonPath(selected, fallback);
        JsonObject gui = guiObject(clean, fallback);
        // The draft for this target is dropped so the rebuilt box shows the chosen path instead of
        // old typed text.
        draftPaths.remove("shop".equals(guiPickerTarget) ? "shopGuiPath" : "dialogueGuiPath");
        // Only the target's GUI default is replaced; nothing is sent to the server until Save.
        editorDefaults = "shop".equals(guiPickerTarget) ? net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultShopGui(editorDefaults, gui) : net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultDialogueGui(editorDefaults, gui);
        net.lorvifen.gameeditor.EditorDefaultSettings.setClientRoot(editorDefaults);
        guiPickerOpen = false;
        requestedGuiPickerPath = "";
        status = "Selected GUI JSON: " + clean;
        init();
    }

    private void openCurrencyPicker() {
        syncFields();
        guiPickerOpen = false;
        // The currency list is always reloaded when this picker opens.
        currencyPickerOpen = true;
        itemPickerOpen = false;
        currencyPickerScroll = 0;
        refreshCurrencyPickerEntries();
        init();
    }

    private void openItemPicker() {
        syncFields();
        itemPickerOpen = false;
        currencyPickerOpen = false;
        guiPickerOpen = false;
        // The other pickers are closed before the item picker opens; its result is written into a
        // "currencyItem" box when one exists.
        net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi.openItemPicker(this, "", pick -> { setBoxIfPresent("currencyItem", pick); syncFields(); init(); });
    }

    private void refreshCurrencyPickerEntries() {
        currencyPickerEntries.clear();
        status = "Loading currency definitions...";
        currencyIndexRequested = true;
        // Loaded is set back to false, so applyCurrencyFields blocks saving until the index reply
        // arrives.
        currencyIndexLoaded = false;
        jsonPipeline.requestLoad("currency_index", "");
    }

    private void refreshItemPickerEntries() {
        itemPickerEntries.clear();
        for (String id : EditorValueProvider.itemIds()) {
            // Only non-null ids containing ":" are kept, each once.
            if (id != null && id.contains(":") && !itemPickerEntries.contains(id)) itemPickerEntries.add(id);
        }
        status = itemPickerEntries.isEmpty() ? "No item registry entries found." : "Choose an item icon.";
    }

    private void receiveCurrencyIndex(String json) {
        currencyPickerEntries.clear();
        try {
            // Flags are set before parsing, so a malformed reply still counts as loaded.
            currencyIndexRequested = false;
            currencyIndexLoaded = true;
            // A null reply is read as "{}", which gives an empty list; a reply that is not a JSON
            // object throws and is caught below.
            JsonObject root = JsonParser.parseString(json == null ? "{}" : json).getAsJsonObject();
            JsonArray files = root == null ? new JsonArray() : array(root, "files");
            for (JsonElement element : files) {
                if (element == null || !element.isJsonObject()) continue;
                // Each definition is read from the "json" object inside a files entry; a missing
                // object becomes "{}", and a null result is skipped.
                net.lorvifen.gameeditor.currency.CurrencyDefinition def = net.lorvifen.gameeditor.currency.CurrencyDefinition.fromJson(arrayObject(element.getAsJsonObject(), "json").toString());
                if (def != null) currencyPickerEntries.add(def);
            }
            // Sorted by id so the picker order does not depend on the server's file order.
            currencyPickerEntries.sort(Comparator.comparing(net.lorvifen.gameeditor.currency.CurrencyDefinition::id));
            status = currencyPickerEntries.isEmpty() ? "No currency definitions found." : "Choose a currency.";
            // The rebuild shows the list in the picker, or the stored default currency in the form.
            init();
        } catch (RuntimeException e) {
            // The failure message is only stored; it shows once something else rebuilds the
            // screen.
            status = "Currency list failed: " + e.getMessage();
        }
    }

    private void requestCurrencyIndexIfNeeded() {
        // At most one index request is in flight, and none is sent once a reply has come in.
        if (currencyIndexRequested || currencyIndexLoaded) return;
        currencyIndexRequested = true;
        jsonPipeline.requestLoad("currency_index", "");
    }

    private boolean hasCurrencyDefinitions() {
        // Asking also starts the index request, so this stays false until the reply arrives.
        requestCurrencyIndexIfNeeded();
        return !currencyPickerEntries.isEmpty();
    }

    private net.lorvifen.gameeditor.currency.CurrencyDefinition selectedCurrencyDefinition() {
        String id = net.lorvifen.gameeditor.EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        // A blank stored id returns null without requesting the index.
        if (id.isBlank()) return null;
        requestCurrencyIndexIfNeeded();
        // A stored id that is not in the loaded list, or a list not loaded yet, also gives null.
        for (net.lorvifen.gameeditor.currency.CurrencyDefinition definition : currencyPickerEntries) if (definition != null && id.equals(definition.id())) return definition;
        return null;
    }

    private JsonObject guiObject(String path, String fallback) {
        // E.g. "menus\\shop" becomes "menus/shop.json", with file name "shop.json" and sub path
        // "menus"; guiSource is always "default".
        String clean = normalizeJsonPath(firstNonBlank(path, fallback));
        JsonObject object = new JsonObject();
        object.addProperty("guiSource", "default");
        object.addProperty("guiJsonPath", clean);
        object.addProperty("guiJsonFileName", fileName(clean));
        object.addProperty("guiJsonSubPath", subPath(clean));
        return object;
    }

    private void requestEditorDefaultsIfNeeded() {
        if (serverDefaultsRequested) return;
        // Set before sending, so a rebuild that runs before the reply does not send a second
        // request.
        serverDefaultsRequested = true;
        jsonPipeline.requestLoad("settings", "defaults.json");
    }

    /**
     * Only the two path boxes that exist right now are copied into drafts; while a picker hides
     * them the stored drafts stay as they are.
     */
    private void syncFields() { for (String key : List.of("dialogueGuiPath","shopGuiPath")) if(boxes.containsKey(key)) draftPaths.put(key,rawFieldOr(key,"")); }
    /**
     * Width comes from actionWidth, at least 24 and 20 high; find labels show their description as
     * the widget message, while the StyledButton keeps the raw label for custom drawing.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) { width=EditorControlStyle.actionWidth(label,width); int safeWidth=Math.max(24, width); Button button = (Button) this.addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press)); button.setMessage(net.lorvifen.gameeditor.LorvifenGameEditorText.literal(EditorControlStyle.isFind(label)?EditorControlStyle.description(label):label)); this.styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label == null ? "" : label, false, false, false)); return button; }
    /**
     * No widget is added, so the button is drawn but never receives clicks.
     */
    private void addDisabledButton(int x,int y,int width,String label){ width=EditorControlStyle.actionWidth(label,width); styledButtons.add(new StyledButton(null,x,y,Math.max(24,width),20,label==null?"":label,false,false,true));}
    /**
     * Switches are at least 72 wide, and active holds the on state drawn by the SWITCH role.
     */
    private Button addSwitch(int x,int y,int width,String label,boolean active,Button.OnPress press){int safeWidth=Math.max(72,width);Button b=(Button)this.addRenderableWidget(new EditorOwnerFormFlow.Control(x,y,safeWidth,20,press));b.setMessage(net.lorvifen.gameeditor.LorvifenGameEditorText.literal(EditorControlStyle.isFind(label)?EditorControlStyle.description(label):label));styledButtons.add(new StyledButton(b,x,y,safeWidth,20,label==null?"":label,true,active,false));return b;}

    /**
     * The box is borderless and inset by 6 and 5 because drawFieldBackdrops draws its frame; the
     * responder keeps drafts or the search state for its key in sync as the user types.
     */
    private EditBox addBox(String key,int x,int y,int width,String value,int maxLength){int safeWidth=Math.max(24,width);EditBox box=new EditBox(font,x+6,y+5,Math.max(12,safeWidth-12),10,net.lorvifen.gameeditor.LorvifenGameEditorText.literal(key));box.setBordered(false);box.setMaxLength(maxLength);box.setValue(value==null?"":value);boxes.put(key,box);box.setResponder(next->{if(key.equals("dialogueGuiPath")||key.equals("shopGuiPath"))draftPaths.put(key,next);else if(key.equals("guiPickerSearch")){if(!next.equals(guiPickerSearch)){guiPickerSearch=next;guiPickerPathChoices=false;guiPickerSelectedPath="";fullGuiRows.reset();}}else if(key.equals("currencyPickerSearch")){currencySearch=next;fullCurrencyRows.reset();}});fieldStyles.add(new FieldStyle(box,x,y,safeWidth,20));return (EditBox)this.addRenderableWidget(box);}

    @Override protected void clearWidgets() { super.clearWidgets(); }

    /**
     * Order is live box, then draft, then fallback; e.g. while a picker is open the
     * dialogueGuiPath box is gone, so its draft is returned.
     */
    private String rawFieldOr(String key,String fallback){EditBox b=boxes.get(key); return b==null?draftPaths.getOrDefault(key,fallback==null?"":fallback):b.getValue();}

    /**
     * In form mode the form flow gets the click first, then children it allows at that point, and
     * clicked boxes take focus; in picker mode the path bar, then the list, then the widgets are
     * tried.
     */
    private boolean handleMouseClicked(double rawX, double rawY, int button) { if(net.lorvifen.gameeditor.client.GuiComponentLabelViewport.clicked(this,rawX,rawY,button))return true; double x=rawX/renderScale(),y=rawY/renderScale(); if(guiPickerOpen && filePathBar.click(x,y,button))return true; if(!guiPickerOpen && !currencyPickerOpen){if(fullForms.click(x,y,button))return true;for(GuiEventListener c:children())if(fullForms.allows(c,x,y)&&net.lorvifen.gameeditor.client.compat.DrmInput.mouseClicked(c,x,y,button)){if(c instanceof EditBox)setFocused(c);return true;}return false;}layoutDefaultPicker();net.lorvifen.gameeditor.api.client.EditorLabelList list=guiPickerOpen?fullGuiRows:fullCurrencyRows;if(list.mouseClicked(x,y,button)) return true; for (GuiEventListener child : children()) if (net.lorvifen.gameeditor.client.compat.DrmInput.mouseClicked(child, x, y, button)) { if (button == 0 && guiPickerOpen && child == boxes.get("guiPickerSearch")) child.setFocused(true); return true; }
        // Left clicks on Cancel, Select or a row are handled here; every click in picker mode is
        // consumed so the hidden form never reacts.
        net.lorvifen.gameeditor.api.client.EditorFlyoutUi.LoadLayout l = net.lorvifen.gameeditor.api.client.EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight()); if(button == 0 && inside(x,y,l.cancelX(),l.footerY(),l.cancelWidth(),l.buttonHeight())) { closePicker(); return true; } if(button == 0 && guiPickerOpen && inside(x,y,l.primaryX(),l.footerY(),l.primaryWidth(),l.buttonHeight())) { selectGuiPickerEntry(); return true; } int index = list.at(x,y); if(button == 0 && index >= 0) { if(guiPickerOpen) chooseGuiPickerRow(index); else selectDefaultCurrency(index); } return true; }

    /**
     * Uses the skin renderer when it draws the field; otherwise a fill, a 3 pixel top highlight
     * and an outline are drawn, lighter when the box has focus.
     */
    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) { for (FieldStyle field : fieldStyles) { boolean clip=fullForms.clip(graphics,field.box()); try { boolean focused = field.box().isFocused(); int fill = focused ? 0xFF162538 : 0xFF141B25; int border = focused ? 0xFF9DC5FF : 0xFF5A6573; if (!net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused)) { graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), fill); graphics.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, focused ? 0x553A7BFF : 0x221F5C9A); graphics.outline(field.x(), field.y(), field.width(), field.height(), border); } } finally { fullForms.unclip(graphics,clip);} } }

    /**
     * Hover is shown only where the form allows the key at the mouse and the mouse is inside the
     * button.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mx, int my) { for (StyledButton b : styledButtons) { Object key=b.button()==null?b:b.button();boolean clip=fullForms.clip(graphics,key);try{EditorFormStyle.draw(graphics,font,b.x(),b.y(),b.width(),b.height(),b.label(),b.switchStyle()?EditorFormStyle.Role.SWITCH:EditorFormStyle.Role.ACTION,b.active(),!b.disabled(),fullForms.allows(key,mx,my)&&inside(mx,my,b.x(),b.y(),b.width(),b.height()));}finally{fullForms.unclip(graphics,clip);} } }

    /**
     * Uses the same fill and border colors as the main panel drawn in renderScreen.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) { DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xF0181D24, 0xFF6A7689); }

    /**
     * Centres a box no larger than the preferred size and at least 52 from the top; e.g. 600 by
     * 400 in a 960 by 540 editor gives x 180, y 70.
     */
    private int[] pickerRect(int preferredWidth,int preferredHeight){int w=Math.min(preferredWidth,Math.max(320,editorWidth()-96));int h=Math.min(preferredHeight,Math.max(220,editorHeight()-96));int x=(editorWidth()-w)/2;int y=Math.max(52,(editorHeight()-h)/2);return new int[]{x,y,w,h};}
    /**
     * Editor sizes and the render scale are all measured against a 960 by 540 base layout.
     */
    private int editorWidth() { return EditorScale.editorWidth(width, renderScale(), 960); }
    private int editorHeight() { return EditorScale.editorHeight(height, renderScale(), 540); }
    private double renderScale() { return EditorScale.renderScale(width, height, 960, 540); }

    private void setBoxIfPresent(String key, String value) { EditBox box = boxes.get(key); if (box != null) box.setValue(value == null ? "" : value); }

    /**
     * E.g. " \\shops//a " trims to "\\shops//a", becomes "/shops//a", then "shops//a", then
     * "shops/a", and finally "shops/a.json"; blank input always becomes the dialogue default,
     * whatever the target.
     */
    private static String normalizeJsonPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        while (value.contains("//")) value = value.replace("//", "/");
        if (value.isBlank()) value = "default_dialogue_gui.json";
        if (!value.toLowerCase(java.util.Locale.ROOT).endsWith(".json")) value += ".json";
        return value;
    }

    /**
     * Text after the last slash of the normalized path, or the whole path when it has no slash.
     */
    private static String fileName(String path) { String clean = normalizeJsonPath(path); int slash = clean.lastIndexOf('/'); return slash >= 0 ? clean.substring(slash + 1) : clean; }
    /**
     * Text before the last slash of the normalized path, or empty when the file sits at the root.
     */
    private static String subPath(String path) { String clean = normalizeJsonPath(path); int slash = clean.lastIndexOf('/'); return slash >= 0 ? clean.substring(0, slash) : ""; }
    /**
     * Lowercases and keeps only a-z, 0-9, "_", "-" and "."; e.g. "Gold Coin!" becomes "goldcoin".
     */
    private static String sanitizeId(String value) { String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT); StringBuilder out = new StringBuilder(clean.length()); for (int i = 0; i < clean.length(); i++) { char c = clean.charAt(i); if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') out.append(c); } return out.toString(); }
    /**
     * Keeps the lowercased value only when it contains ":", otherwise returns empty.
     */
    private static String sanitizeResource(String value) { String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT); return clean.contains(":") ? clean : ""; }
    /**
     * Returns the fallback for a null object, a missing key, a JSON null, or a value whose
     * getAsString throws.
     */
    private static String string(JsonObject object, String key, String fallback) { if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback; try { return object.get(key).getAsString(); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Missing keys and non-array values give a new empty array, so callers can loop without
     * checks.
     */
    private static JsonArray array(JsonObject object, String key) { JsonElement element = object == null ? null : object.get(key); return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray(); }
    /**
     * Missing keys and non-object values give a new empty object.
     */
    private static JsonObject arrayObject(JsonObject object, String key) { JsonElement element = object == null ? null : object.get(key); return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject(); }
    /**
     * Returns the first value that is not blank, trimmed, or empty when there is none.
     */
    private static String firstNonBlank(String... values) { if (values == null) return ""; for (String value : values) if (value != null && !value.trim().isBlank()) return value.trim(); return ""; }
    /**
     * Both edges count as inside, so a point on the right or bottom border matches.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) { return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    // Mutable: the form flow moves buttons and resizes them while laying out.
    private static final class StyledButton {
        /**
         * A disabled entry has no widget and is drawn greyed; x, y and height are rewritten by the
         * form flow callbacks in init.
         */
        Button button; int x; int y; int width; int height; String label; boolean switchStyle; boolean active; boolean disabled;
        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean switchStyle, boolean active, boolean disabled) { this.button = button; this.x = x; this.y = y; this.width = width; this.height = height; this.label = label; this.switchStyle = switchStyle; this.active = active; this.disabled = disabled; }
        Button button() { return button; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
        String label() { return label; }
        boolean switchStyle() { return switchStyle; }
        boolean active() { return active; }
        boolean disabled() { return disabled; }
    }

    private static final class FieldStyle {
        /**
         * y is moved by the form flow callback, and drawFieldBackdrops and the clip keys read it
         * from here.
         */
        EditBox box; int x; int y; int width; int height;
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }
}
