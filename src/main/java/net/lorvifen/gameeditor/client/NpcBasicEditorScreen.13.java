package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.npcmodel.NpcAnimationClientRuntime;
import net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
private final EditorFilePathBar filePathBar = new EditorFilePathBar();
private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
private boolean collectingCaptions;
private final EditorLabelList completeFlyoutRows = new EditorLabelList();
private EditBox completeSearchBox;
private Flyout completeSearchOwner;
private Flyout flyout;
private int flyoutScroll;
private String flyoutSearch = "";
private Flyout modelFileFlyout;
private String modelFileFolder = "";
private boolean modelFileAncestors;
private List<String> modelFileCatalog = List.of();
private boolean flyoutSearchFocused;
private boolean flyoutScrollbarDragging;
private int flyoutScrollbarGrabOffsetY;
private int colorPickerR = 255;
private int colorPickerG = 255;
private int colorPickerB = 255;
private String texturePickerTarget = "";
private final TextureFolderCatalog textureFileCatalog = new TextureFolderCatalog();
private String textureFileFolder = "";
private boolean textureFileAncestors;
private boolean textureFileLoading;
/**
 * filePath and directory matter only in the file browsers. The three-argument form sets "" and
 * false.
 */
private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
    FlyoutRow(String label, String detail, Runnable action) {
        this(label, detail, action, "", false);
    }
}

/**
 * Runs in two passes. While collectingCaptions is set, it only registers a 14x14 rect with the
 * caption flow and draws nothing. On the later pass it draws at wherever the flow moved that rect.
 */
private void drawColorSwatch(GuiGraphicsExtractor graphics, int x, int y, String color) {
    // The key uses the original coordinates so that the flow callback and the draw pass find the
    // same entry, even after the rect has been moved.
    String key = x + ":" + y;
    if (collectingCaptions) {
        var rect = new EditorOwnerFormFlow.Rect(x, y, 14, 14);
        swatchGeometry.put(key, rect);
        captionFlow.add(key, x, y, 14, 14, 14, "", false,
                r -> swatchGeometry.put(key, r));
        return;
    }
    var moved = swatchGeometry.get(key);
    if (moved != null) {
        x = moved.x();
        y = moved.y();
    }
    // Unparseable colors fall back to white, and alpha is forced opaque.
    int rgb = parseColor(color, 0xFFFFFF);
    graphics.fill(x, y, x + 14, y + 14, 0xFF000000 | rgb);
    graphics.outline(x, y, 14, 14, 0xFF9DC5FF);
    graphics.outline(x + 1, y + 1, 12, 12, 0x66111820);
}

private void renderColorPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    int sw = editorWidth();
    int sh = editorHeight();
    // Example: screen width 700 gives a width of min(640, 580) = 580.
    int w = Math.min(640, sw - 120), h = 360, x = (sw - w) / 2, y = (sh - h) / 2;
    EditorFlyoutUi.drawScrim(graphics, sw, sh);
    drawModalPanel(graphics, x, y, w, h);
    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.faction_editor.text.palette"), x + 18, y + 18, DrmTextColor.legacy(0xFFA7FF70), false);
    graphics.text(font, "Target: " + colorPickerLabel(), x + 18, y + 38, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    graphics.text(font, "R " + colorPickerR + "   G " + colorPickerG + "   B " + colorPickerB, x + 18, y + 70, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());

    int preview = colorPickerArgb();
    int swatchX = x + w - 184, swatchY = y + 58;
    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.hud_maker.hud.selected"), swatchX, swatchY - 14, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
    graphics.fill(swatchX, swatchY, x + w - 28, swatchY + 46, preview);
    graphics.outline(swatchX, swatchY, x + w - 28 - swatchX, 46, 0xFF9DC5FF);
    graphics.text(font, colorPickerHex(), swatchX + 10, swatchY + 18, DrmTextColor.legacy(colorPickerReadableTextColor()), false);

    // The spectrum is sampled in 3 px cells. Math.min trims the last cell so it stays inside the
    // palette; with h = 360 the palette is 154 px tall.
    int paletteX = x + 18, paletteY = y + 112, paletteW = w - 36, paletteH = h - 206, step = 3;
    for (int py = 0; py < paletteH; py += step)
        for (int px = 0; px < paletteW; px += step) {
            int rgb = colorFromPalette(px, py, paletteW, paletteH);
            graphics.fill(paletteX + px, paletteY + py, paletteX + Math.min(paletteW, px + step), paletteY + Math.min(paletteH, py + step), 0xFF000000 | rgb);
        }
    graphics.outline(paletteX, paletteY, paletteW, paletteH, 0xFF9DC5FF);
    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.pick_from_the_spectrum_apply_or_clear_to_default_white_60598f"), x + 18, y + h - 58, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    drawSimpleButton(graphics, "Clear", x + w - 304, y + h - 38, 88, 24, inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24));
    drawSimpleButton(graphics, "Apply", x + w - 204, y + h - 38, 88, 24, inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24));
    drawSimpleButton(graphics, "Cancel", x + w - 104, y + h - 38, 88, 24, inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24));
}

private void renderFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    int w = flyoutWidth();
    int previewW = flyoutPreviewWidth();
    int h = flyoutHeight();
    int x = (editorWidth() - w) / 2;
    int y = (editorHeight() - h) / 2;
    int offset = flyoutContentOffset();
    EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
    drawModalPanel(graphics, x, y, w, h);
    EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(NpcBasicEditorScreen.basicText(flyout.title)), x + 26, y + 18, w - 166, 0xFFA7FF70, false);
    drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
    if (isFileAssetFlyout()) {
        List<ModelPathButton> pathControls = modelFileNavigation(x + 26, y + 46, w - 52);
        filePathBar.draw(graphics, mouseX, mouseY);
        for (ModelPathButton control : pathControls) {
            DrmUiSkinRenderer.drawClientControl(graphics, control.x(), control.y(), control.width(), 20, control.available(), control.available() && control.contains(mouseX, mouseY));
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(control.caption()), control.x(), control.y(), control.width(), 20, 4, true, DrmUiTextColors.primary(), false);
        }
    }
    if (flyout.searchable()) {
        int sx = x + 96, sy = y + 56 + offset, sw = Math.max(120, w - 240 - previewW);
        ensureCompleteSearch(sx, sy, sw);
        completeSearchBox.setFocused(flyoutSearchFocused);
        completeSearchBox.extractRenderState(graphics, mouseX, mouseY, 0);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(NpcBasicEditorScreen.basicText("Search")), x + 26, sy + 4, 64, DrmUiTextColors.primary(), false);
    }
    int lx = x + 26, ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset, lw = Math.max(160, w - 52 - previewW), lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
    List<FlyoutRow> rows = prepareCompleteFlyoutRows();
    completeFlyoutRows.draw(graphics, font, -1, mouseX, mouseY);
    if (isFileAssetFlyout()) completeFlyoutRows.drawFileIcons(graphics, index -> rows.get(index).directory());
    // An empty texture list shows a loading hint while the catalog loads, and otherwise a
    // no-matches hint.
    if (isTextureFileFlyout() && rows.isEmpty()) {
        String hint = textureFileLoading
                ? LorvifenGameEditorText.translate("lorvifen_rpg_maker.gui_maker.image_picker_loading")
                : LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.no_matches");
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(hint), lx + 10, ly + 10, lw - 20, DrmUiTextColors.secondary(), false);
    }
    if (previewW > 0) renderNpcPreviewAt(graphics, x + w - previewW + 8, ly, previewW - 34, lh, mouseX, mouseY);
}

private List<FlyoutRow> prepareCompleteFlyoutRows() {
    int w = flyoutWidth();
    int previewW = flyoutPreviewWidth();
    int h = flyoutHeight();
    int x = (editorWidth() - w) / 2;
    int y = (editorHeight() - h) / 2;
    int offset = flyoutContentOffset();
    // This layout arithmetic repeats renderFlyout and updateFlyoutScrollbarDrag, so all three must
    // change together or hit-testing drifts from the drawing. Example: 8 visible rows give lh = 8
    // * 46 - 4 = 364.
    int lx = x + 26, ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset, lw = Math.max(160, w - 52 - previewW), lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
    List<FlyoutRow> values = filteredFlyoutRows();
    // File browsers leave room on the left for the folder/file icons
    completeFlyoutRows.padding(isFileAssetFlyout() ? 19 : 0, 0).entries(values.stream()
            .map(row -> row.detail() != null && !row.detail().isBlank()
                    ? List.of(LorvifenGameEditorText.literal(row.label()), LorvifenGameEditorText.literal(row.detail()))
                    : List.of(LorvifenGameEditorText.literal(row.label())))
            .toList());
    completeFlyoutRows.bounds(font, lx, ly, lw, lh);
    return values;
}

private void ensureCompleteSearch(int x, int y, int width) {
    // The search box is rebuilt whenever a different flyout is open. resetModelBrowserView clears
    // the owner to force a rebuild with the emptied query.
    if (completeSearchOwner != flyout || completeSearchBox == null) {
        completeSearchOwner = flyout;
        EditorTextField field = new EditorTextField(font, x, y, Math.max(24, width), 18,
                LorvifenGameEditorText.literal(NpcBasicEditorScreen.basicText("Search")));
        field.limit(80);
        field.value(flyoutSearch);
        // Typing leaves the breadcrumb view and resets the list so results start from the top.
        field.responder(value -> {
            flyoutSearch = value;
            if (isModelFileFlyout()) modelFileAncestors = false;
            if (isTextureFileFlyout()) textureFileAncestors = false;
            completeFlyoutRows.reset();
        });
        completeSearchBox = field;
    }
    EditorOwnerFormFlow.widget(completeSearchBox, new EditorOwnerFormFlow.Rect(x, y, Math.max(24, width), 18));
}

@Override
public void tick() {
    super.tick();
    // The texture catalog is refreshed every tick unless the blank-query breadcrumb view is
    // showing, which does not use the catalog.
    if (isTextureFileFlyout() && (!textureFileAncestors || !flyoutSearch.isBlank())) {
        List<String> pinned = NpcBundledModelCatalog.all().stream()
                .flatMap(preset -> preset.textureIds().stream())
                .toList();
        textureFileCatalog.refresh(pinned, textureFileFolder, flyoutSearch, false, "", "");
    }
}

private List<FlyoutRow> filteredTextureFileRows() {
    // The breadcrumb list is shown only while the query is blank; any search text switches back to
    // catalog results.
    if (textureFileAncestors && flyoutSearch.isBlank()) {
        return EditorFileRows.crumbs(textureFileFolder, "textures").stream()
                .map(crumb -> textureFolderRow(crumb.path(), crumb.label()))
                .toList();
    }
    TextureFolderCatalog.View view = textureFileCatalog.view(textureFileFolder, flyoutSearch, false, "", "");
    textureFileLoading = view.loading();
    return view.rows().stream().map(row -> {
        if (row.item() == null) return textureFolderRow(row.path(), row.label());
        String asset = row.item();
        return new FlyoutRow(row.label(), "", () -> chooseTextureValue(flyout.title(), texturePickerTarget, asset), asset, false);
    }).toList();
}

private FlyoutRow textureFolderRow(String path, String label) {
    return new FlyoutRow(label + "/", "", () -> navigateTextureFileFolder(path), path, true);
}

private void navigateTextureFileFolder(String path) {
    textureFileFolder = path;
    // Moving to a folder leaves the breadcrumb view and clears the search.
    textureFileAncestors = false;
    resetModelBrowserView();
}

private boolean isModelFileFlyout() {
    return flyout != null && flyout == modelFileFlyout;
}

private void openModelFileFlyout(String title, List<FlyoutRow> entries) {
    // Each opening starts at the model root with no breadcrumb view.
    modelFileFolder = "";
    modelFileAncestors = false;
    openFlyout(title, entries, true);
    // Recorded after openFlyout so that the identity check in isModelFileFlyout matches the flyout
    // now open.
    modelFileFlyout = flyout;
    completeFlyoutRows.reset();
}

private List<FlyoutRow> filteredModelFileRows() {
    List<String> catalog = NpcAnimationClientRuntime.assetList();
    // The catalog is compared by identity, so the model rows are rebuilt only when the runtime
    // hands back a different list instance; changes made in place to the same list are not picked
    // up here.
    if (catalog != modelFileCatalog) {
        modelFileCatalog = catalog;
        flyout.rows().clear();
        flyout.rows().addAll(NpcBasicEditorScreen.this.modelFileEntries());
    }
    if (modelFileAncestors) {
        return EditorFileRows.crumbs(modelFileFolder, "mobs").stream()
                .map(crumb -> modelFolderRow(crumb.path(), crumb.label()))
                .toList();
    }
    return EditorFileRows.browse(flyout.rows(), FlyoutRow::filePath,
            row -> row.label().equals(row.filePath()) ? "" : row.label(),
            modelFileFolder, flyoutSearch).stream()
            .map(row -> {
                if (row.item() == null) return NpcBasicEditorScreen.this.modelFolderRow(row.path(), row.label());
                FlyoutRow file = row.item();
                // When the label is just the path or its last segment, the browse label is shown
                // with no detail. Otherwise the custom label stays and the browse label becomes
                // the detail line.
                if (file.label().equals(file.filePath()) || file.filePath().endsWith("/" + file.label()))
                    return new FlyoutRow(row.label(), "", file.action(), file.filePath(), false);
                return new FlyoutRow(file.label(), row.label(), file.action(), file.filePath(), false);
            })
            .toList();
}

private FlyoutRow modelFolderRow(String path, String label) {
    return new FlyoutRow(label + "/", "", () -> navigateModelFolder(path), path, true);
}

private void navigateModelFolder(String folder) {
    modelFileFolder = folder;
    modelFileAncestors = false;
    resetModelBrowserView();
}

private void resetModelBrowserView() {
    flyoutSearch = "";
    flyoutSearchFocused = false;
    completeSearchOwner = null;
    completeFlyoutRows.reset();
}

private record ModelPathButton(int x, int y, int width, String caption, boolean available, Runnable choose) {
    boolean contains(double mouseX, double mouseY) {
        // Bounds are half-open, and every path button is 20 px tall.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
    }
}

private List<ModelPathButton> modelFileNavigation(int x, int y, int width) {
    boolean texture = isTextureFileFlyout();
    String root = texture ? "textures" : "mobs";
    String folder = texture ? textureFileFolder : modelFileFolder;
    Consumer<String> navigate = texture ? this::navigateTextureFileFolder : this::navigateModelFolder;
    List<EditorFileRows.Crumb> crumbs = EditorFileRows.crumbs(folder, root);
    ArrayList<ModelPathButton> controls = new ArrayList<>();
    String up = "↑ " + LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.parent");
    // The parent is the second-to-last crumb. With a single crumb the Math.max keeps the index at
    // 0. Example: crumbs root, a, a/b gives parent a.
    String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
    int end = x + width;
    // The up button is disabled at the root, where the folder is empty.
    x = addModelPathControl(controls, x, y, up, !folder.isEmpty(), () -> navigate.accept(parent));
    // The path bar takes the remaining width after the up button and its 4 px gap.
    filePathBar.layout(font, x + 4, y, end - x - 4, root, folder, navigate);
    return controls;
}

private int modelPathWidth(String caption) {
    return Math.max(24, font.width(caption) + 20);
}

private int addModelPathControl(List<ModelPathButton> controls, int x, int y,
                                String caption, boolean available, Runnable choose) {
    int width = modelPathWidth(caption);
    controls.add(new ModelPathButton(x, y, width, caption, available, choose));
    // Returns the x for the next control after a 4 px gap.
    return x + width + 4;
}

private int flyoutRowHeight() {
    return 46;
}

private int flyoutPreviewWidth() {
    return texturePreviewFlyout() ? 230 : 0;
}

private int flyoutWidth() {
    // Example: editor width 1000 gives available 840, so a plain flyout is 760 wide and a
    // texture-preview flyout is 840.
    int available = Math.max(420, editorWidth() - 160);
    return Math.min(texturePreviewFlyout() ? 980 : 760, available);
}

private int flyoutTopSpace() {
    // Base 110 px, plus 24 for the search row, plus 26 for the file path bar.
    return (flyout != null && flyout.searchable() ? 134 : 110) + flyoutContentOffset();
}

private int flyoutContentOffset() {
    return isFileAssetFlyout() ? 26 : 0;
}

private int flyoutVisibleRows() {
    int topSpace = flyoutTopSpace();
    // Rows are clamped to 3..8. Example: height 600 and top space 134 give (600 - 120 - 134) / 46
    // = 7.
    int maxRows = Math.max(3, (editorHeight() - 120 - topSpace) / flyoutRowHeight());
    return Math.max(3, Math.min(8, maxRows));
}

private int flyoutHeight() {
    return flyoutTopSpace() + flyoutVisibleRows() * flyoutRowHeight();
}

private List<FlyoutRow> filteredFlyoutRows() {
    if (flyout == null) return new ArrayList<>();
    if (isModelFileFlyout()) return filteredModelFileRows();
    if (isTextureFileFlyout()) return filteredTextureFileRows();
    // Flyouts that are not searchable ignore any leftover query text.
    String query = flyout.searchable() ? flyoutSearch.trim().toLowerCase(Locale.ROOT) : "";
    // A blank query returns the flyout's own row list rather than a filtered list.
    if (query.isBlank()) return flyout.rows();
    List<FlyoutRow> rows = new ArrayList<>();
    for (FlyoutRow row : flyout.rows()) {
        // Parent-folder rows stay visible whatever the query
        boolean parent = row.label() != null && row.label().startsWith("↑");
        String label = row.label() == null ? "" : row.label().toLowerCase(Locale.ROOT);
        String detail = row.detail() == null ? "" : row.detail().toLowerCase(Locale.ROOT);
        if (!parent && !label.contains(query) && !detail.contains(query)) continue;
        rows.add(row);
    }
    return rows;
}

/**
 * Always returns true, so every key is consumed while the search is focused. Delete clears the
 * whole query, and Enter only drops focus.
 */
private boolean editFlyoutSearchKey(int keyCode) {
    if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
        if (!flyoutSearch.isEmpty()) {
            flyoutSearch = flyoutSearch.substring(0, flyoutSearch.length() - 1);
            flyoutScroll = 0;
        }
        return true;
    }
    if (keyCode == GLFW.GLFW_KEY_DELETE) {
        flyoutSearch = "";
        flyoutScroll = 0;
        return true;
    }
    if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
        flyoutSearchFocused = false;
        return true;
    }
    return true;
}

private boolean editFlyoutSearchChar(char codePoint) {
    // Only printable characters are accepted, excluding DEL, and the query is capped at 80 to
    // match the field limit.
    if (codePoint >= 32 && codePoint != 127 && flyoutSearch.length() < 80) {
        flyoutSearch += codePoint;
        flyoutScroll = 0;
    }
    return true;
}

private void drawFlyoutScrollBar(GuiGraphicsExtractor graphics, int listX, int listY, int listW, int visible, int rowH, int total) {
    // No bar is drawn when every row fits.
    if (total <= visible || visible <= 0) return;
    int listH = visible * rowH - 4, trackX = listX + listW - 10;
    // The thumb is proportional to the visible share but at least 18 px tall. Example: listH 364,
    // 8 of 20 rows visible gives 364 * 8 / 20 = 145.
    int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(total, 1));
    int travel = Math.max(1, listH - thumbH);
    // Maps scroll 0..total-visible linearly onto the thumb travel. The Math.max guards stop
    // division by zero.
    int thumbY = listY + travel * flyoutScroll / Math.max(1, total - visible);
    // A true result means the skin renderer drew the bar, and the flat fallback below is skipped.
    if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, listY, 6, listH,
            thumbY, thumbH, true, flyoutScrollbarDragging)) return;
    graphics.fill(trackX, listY, trackX + 6, listY + listH, 0xAA0B111A);
    graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, flyoutScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
}

private boolean flyoutScrollbarContains(double mouseX, double mouseY, List<FlyoutRow> rows, int visible, int listX, int listY, int listW, int rowH) {
    if (rows.size() <= visible) return false;
    int listH = visible * rowH - 4;
    // The hit area is 16 px wide from 14 px left of the edge, which is wider than the 6 px drawn
    // track at edge-10, so the thumb is easier to grab.
    int trackX = listX + listW - 14;
    return inside(mouseX, mouseY, trackX, listY, 16, listH);
}

private void updateFlyoutScrollbarDrag(double mouseY) {
    // With no flyout open, a drag in progress simply ends.
    if (flyout == null) {
        flyoutScrollbarDragging = false;
        return;
    }
    int rowH = flyoutRowHeight();
    // Called to get the row count and to keep the list bounds current before the scroll is mapped.
    List<FlyoutRow> rows = prepareCompleteFlyoutRows();
    int h = flyoutHeight();
    int y = (editorHeight() - h) / 2;
    int listY = y + 92 + (flyout.searchable() ? 24 : 0) + flyoutContentOffset();
    int visible = flyoutVisibleRows();
    int maxScroll = Math.max(0, rows.size() - visible);
    if (maxScroll <= 0) {
        flyoutScroll = 0;
        return;
    }
    int listH = visible * rowH - 4;
    int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(rows.size(), 1));
    int travel = Math.max(1, listH - thumbH);
    // The grab offset is clamped to the thumb and the result to the travel, so dragging past
    // either end pins the scroll at 0 or maxScroll.
    int relative = clamp((int) Math.round(mouseY) - listY - clamp(flyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
    // Inverse of the thumb placement. Example: travel 219, maxScroll 12, relative 110 gives
    // round(1320 / 219) = 6.
    flyoutScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
}

private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
    basicCaption(graphics, NpcBasicEditorScreen.basicText(text), x, y, 0xFFD8DDE8, false);
}

private void help(GuiGraphicsExtractor graphics, String text, int x, int y) {
    basicCaption(graphics, text, x, y, 0xFF8F9AAA, false);
}

private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
    return addRoleButton(x, y, width, NpcBasicEditorScreen.basicText(label), EditorFormStyle.Role.ACTION, false, press);
}
}
