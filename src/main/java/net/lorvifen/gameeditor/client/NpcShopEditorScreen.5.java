package net.lorvifen.gameeditor.client;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Editor screen for NPC shop JSON files, built from stacked overlays (load, save-as, GUI picker,
 * preview, currency pickers, barter, delete confirm) whose open flags are reset together by
 * closeShopOverlay.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
  private final EditorFilePathBar filePathBar = new EditorFilePathBar();

  private final LabelViewportGroup completeLabels =
      new LabelViewportGroup();

  private final Map<String, EditorLabelList> completeLists =
      new HashMap<>();

  private final List<EditorLabelList> activeCompleteLists =
      new ArrayList<>();

  private final List<ShopFileRow> shopFileRows = new ArrayList<>();

  private final List<CurrencyRow> currencyRows = new ArrayList<>();

  private final List<PreviewItemRow> previewItemRows = new ArrayList<>();

  private final List<OverlayButton> overlayButtons = new ArrayList<>();

  private boolean shopLoadOpen;

  private boolean shopSaveAsOpen;

  private boolean shopGuiPickerOpen;

  private boolean shopPreviewOpen;

  private boolean currencyModeFlyoutOpen;

  private String currencyModeFlyoutTarget = "shop";

  private boolean currencyPickerOpen;

  private boolean currencyItemPickerOpen;

  private boolean currencyJsonPickerOpen;

  private boolean barterOpen;

  /**
   * -1 means the currency item picker was not opened from a barter entry.
   */
  private int barterPickerIndex = -1;

  private String shopSaveAsName = "";

  private String shopLoadSearch = "";

  private String shopGuiSearch = "";

  private String currencyItemSearch = "";

  private String currencyJsonSearch = "";

  private String requestedShopGuiJsonPath = "";

  private String requestedCurrencyJsonPath = "";

  private int shopLoadIndex;

  private boolean shopLoadScrollbarDragging;

  private String shopGuiSelectedPath = "";

  private boolean shopGuiScrollbarDragging;

  private int currencyPickerIndex;

  private int currencyJsonPickerIndex;

  private final List<Path> shopLoadFiles = new ArrayList<>();

  private final List<CurrencyDefinition> currencyPickerEntries =
      new ArrayList<>();

  private boolean deleteConfirmOpen;

  /**
   * Null whenever the delete confirm dialog is closed.
   */
  private Path deleteConfirmPath;

  /**
   * "shop" or "gui" selects which delete runs when the dialog is confirmed.
   */
  private String deleteConfirmKind = "";
  private String deleteConfirmLabel = "";
  private int deleteConfirmX;
  private int deleteConfirmY;
  private int deleteConfirmW;
  private int deleteConfirmH;
  private int deleteConfirmYesX;
  private int deleteConfirmYesY;
  private int deleteConfirmYesW;
  private int deleteConfirmYesH;
  private int deleteConfirmCancelX;
  private int deleteConfirmCancelY;
  private int deleteConfirmCancelW;
  private int deleteConfirmCancelH;

  private record ShopFileRow(int x, int y, int width, int height,
      int index) {
    boolean contains(double mouseX, double mouseY) {
      return mouseX >= x && mouseX <= x + width && mouseY >= y
          && mouseY <= y + height;
    }
  }

  private record CurrencyRow(int x, int y, int width, int height,
      int index) {
    boolean contains(double mouseX, double mouseY) {
      return mouseX >= x && mouseX <= x + width && mouseY >= y
          && mouseY <= y + height;
    }
  }

  private void drawCloseConfirmButton(GuiGraphicsExtractor graphics,
      int x, int y, int width, int height, String label, int mouseX,
      int mouseY, int activeFill) {
    boolean hovered = inside(mouseX, mouseY, x, y, width, height);

    DrmUiSkinRenderer.drawClientControl(graphics, x, y, width,
        height, true, hovered);

    // Known labels map to translation keys. Any other label is used as its own key and falls back
    // to itself untranslated.
    String s = switch (label) {
      case "Discard" -> "lorvifen.editor.confirm.discard";
      case "Cancel" -> "gui.cancel";
      case "Delete" -> "selectWorld.delete";
      default -> label;
    };

    label = LorvifenGameEditorText.translateOrFallback(s, label);

    // Centred horizontally, but never closer than 4 px to the left edge when the label is wider
    // than the button.
    int textX = x + Math.max(4, (width - font.width(label)) / 2);

    graphics.text(font, label, textX, y + 6, DrmTextColor.legacy(0xFFFFFFFF),
        false);
  }

  private void layoutDeleteConfirm() {
    int screenWidth = editorWidth();

    int screenHeight = editorHeight();

    // A third of the screen, clamped to 340..440. A 1200-wide screen gives 400, 900 gives 340 and
    // 1500 gives 440.
    deleteConfirmW = Math.min(440, Math.max(340, screenWidth / 3));

    deleteConfirmH = 132;

    deleteConfirmX = (screenWidth - deleteConfirmW) / 2;

    deleteConfirmY = (screenHeight - deleteConfirmH) / 2;

    deleteConfirmYesW = 92;
    deleteConfirmYesH = 20;

    deleteConfirmCancelW = 88;

    deleteConfirmCancelH = 20;

    // Cancel ends 18 px from the right edge, matching the 18 px text inset. Yes ends at W-114,
    // leaving an 8 px gap before Cancel at W-106.
    deleteConfirmYesX = deleteConfirmX + deleteConfirmW - 206;

    // A 20 px button 34 px above the bottom leaves a 14 px bottom margin.
    deleteConfirmYesY = deleteConfirmY + deleteConfirmH - 34;

    deleteConfirmCancelX = deleteConfirmX + deleteConfirmW - 106;

    deleteConfirmCancelY = deleteConfirmYesY;
  }

  private void drawDeleteConfirm(GuiGraphicsExtractor graphics,
      int mouseX, int mouseY) {

    // Layout is recomputed on every draw and every click, so hit boxes follow the current screen
    // size without a separate resize step.
    layoutDeleteConfirm();

    EditorFlyoutUi.drawPanel(graphics, deleteConfirmX, deleteConfirmY,
        deleteConfirmW, deleteConfirmH);

    graphics.text(font,
        LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_json_"
            + "dfc79c"),
        deleteConfirmX + 18, deleteConfirmY + 16,
        DrmTextColor.legacy(0xFFFFB070), false);

    completeText(graphics, "delete-target", deleteConfirmLabel,
        deleteConfirmX + 18, deleteConfirmY + 38,
        deleteConfirmW - 36, 22, DrmUiTextColors.primary(),
        false);

    graphics.text(font,
        LorvifenGameEditorText.translate("lorvifen.editor.ui.this_will_"
            + "permanently_delete_the_selected_json_2045f4"),
        deleteConfirmX + 18, deleteConfirmY + 64,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    drawCloseConfirmButton(graphics, deleteConfirmYesX,
        deleteConfirmYesY, deleteConfirmYesW, deleteConfirmYesH,
        "Delete", mouseX, mouseY, -8_766_918);

    drawCloseConfirmButton(graphics, deleteConfirmCancelX,
        deleteConfirmCancelY, deleteConfirmCancelW,
        deleteConfirmCancelH, "Cancel", mouseX, mouseY,
        -14_337_190);
  }

  // The confirm dialog is modal: it consumes every click.
  private boolean handleDeleteConfirmClick(double mouseX,
      double mouseY) {

    layoutDeleteConfirm();

    if (inside(mouseX, mouseY, deleteConfirmYesX, deleteConfirmYesY,
        deleteConfirmYesW, deleteConfirmYesH)) {
      // Path and kind must be read before clearDeleteConfirm nulls them, or the delete would get a
      // null target.
      Path target = deleteConfirmPath;

      String kind = deleteConfirmKind;

      clearDeleteConfirm();

      // Any other kind just closes the dialog without deleting.
      if ("shop".equals(kind)) {
        deleteSelectedShopJsonConfirmed(target);
      } else if ("gui".equals(kind)) {
        deleteSelectedShopGuiJsonConfirmed(target);
      }

      return true;
    }

    if (inside(mouseX, mouseY, deleteConfirmCancelX,
        deleteConfirmCancelY, deleteConfirmCancelW,
        deleteConfirmCancelH)) {
      clearDeleteConfirm();

      return true;
    }

    return true;
  }

  private void clearDeleteConfirm() {
    deleteConfirmOpen = false;
    deleteConfirmPath = null;
    deleteConfirmKind = "";
    deleteConfirmLabel = "";
  }

  /**
   * Closing is staged. An open description style popup closes alone, and an item picker opened
   * from barter returns to barter. Only otherwise are all overlays torn down.
   */
  private void closeShopOverlay() {
    if (descriptionStyleOpen()) {
      descriptionField().closeStyle();

      return;
    }

    // barterPickerIndex >= 0 marks an item picker opened from the barter panel, so cancelling
    // reopens barter instead of leaving the screen.
    if (currencyItemPickerOpen && barterPickerIndex >= 0) {
      currencyItemPickerOpen = false;
      barterOpen = true;
      barterPickerIndex = -1;
      init();

      return;
    }

    barterOpen = false;
    barterPickerIndex = -1;
    shopLoadOpen = false;
    shopSaveAsOpen = false;
    shopGuiPickerOpen = false;
    shopPreviewOpen = false;
    currencyModeFlyoutOpen = false;
    currencyModeFlyoutTarget = "shop";
    currencyPickerOpen = false;
    currencyJsonPickerOpen = false;
    currencyItemPickerOpen = false;

    clearDeleteConfirm();

    shopFileRows.clear();
    currencyRows.clear();
    previewItemRows.clear();
    overlayButtons.clear();
    shopLoadScrollbarDragging = false;
    shopGuiScrollbarDragging = false;
    requestedShopGuiJsonPath = "";
    requestedCurrencyJsonPath = "";
    // Field text is read back before init() rebuilds the widgets, so typed input survives the
    // rebuild. Search strings are trimmed, but the save-as name is kept as typed.
    shopSaveAsName = rawFieldOr("shopSaveAsName", shopSaveAsName);
    shopLoadSearch = rawFieldOr("shopLoadSearch",
        shopLoadSearch).trim();
    shopGuiSearch = rawFieldOr("shopGuiSearch",
        shopGuiSearch).trim();
    currencyItemSearch = rawFieldOr("currencyItemSearch",
        currencyItemSearch).trim();
    currencyJsonSearch = rawFieldOr("currencyJsonSearch",
        currencyJsonSearch).trim();
    init();
  }

  private List<Component> completeParagraphs(String... text) {
    return Arrays.stream(text)
        .map(t -> LorvifenGameEditorText.literal(LegacyTextFormatting.render(t)))
        .toList();
  }

  private void completeText(GuiGraphicsExtractor graphics, Object key,
      String text, int x, int y, int width, int height, int color,
      boolean centered) {
    // Text is flowed 10 px narrower than the box (at least 1 px). The drawn height is the measured
    // height capped at the box height, then centred vertically. With box height 22 and measured 9,
    // it draws 9 px high at y + 6. Taller text fills the box from the top.
    int measured = ShopTextLayout.flow(text,
        Math.max(1, width - 10), 1.0F, font::width).height();
    int h = Math.min(Math.max(1, height), Math.max(1, measured));

    completeLabels.drawAligned(graphics, font, key,
        completeParagraphs(text), x,
        y + Math.max(0, (height - h) / 2), Math.max(1, width), h,
        color, centered, false, null, 1.0F);
  }

  private EditorLabelList completeList(GuiGraphicsExtractor graphics,
      String key, List<List<Component>> text, int x, int y,
      int width, int height, int selected, int mouseX, int mouseY,
      int leading) {
    // One list object per key is created once and reused on later frames, with only its entries
    // and bounds refreshed.
    EditorLabelList list = completeLists.computeIfAbsent(key,
        k -> new EditorLabelList());
    list.padding(leading, 0).entries(text);
    list.bounds(font, x, y, width, height);
    list.draw(graphics, font, selected, mouseX, mouseY);
    // Lists are recorded in draw order. Wheel and click handlers walk this backwards so the
    // last-drawn list gets the event first.
    activeCompleteLists.add(list);

    return list;
  }

  private boolean completeWheel(double x, double y,
      double delta) {
    // The label group takes the wheel before any list. The first handler that consumes it stops
    // the search.
    if (completeLabels.wheelOverflow(x, y, delta)) {
      return true;
    }

    for (int i = activeCompleteLists.size() - 1; i >= 0; i--) {
      if (activeCompleteLists.get(i).wheel(x, y, delta)) {
        return true;
      }
    }

    return false;
  }

  private boolean completeClick(double x, double y,
      int button) {
    if (completeLabels.clicked(x, y, button)) {
      return true;
    }

    for (int i = activeCompleteLists.size() - 1; i >= 0; i--) {
      if (activeCompleteLists.get(i).mouseClicked(x, y, button)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Hit rows are clipped to the list viewport, and rows with no visible height are dropped.
   * row.index() is a position in the displayed list and is mapped through source back to the
   * underlying index.
   */
  private void completeFileRows(EditorLabelList list,
      List<Integer> source, int x, int y, int width, int height) {
    shopFileRows.clear();

    for (LabelFlowLayout.Cell row : list.visibleRows()) {
      int top = Math.max(y, row.y());

      int bottom = Math.min(y + height,
          row.y() + row.height());

      if (bottom > top) {
        shopFileRows.add(new ShopFileRow(row.x(), top,
            row.width(), bottom - top,
            source.get(row.index())));
      }
    }
  }

  private void drawShopLoadOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    EditorFlyoutUi.LoadLayout layout = EditorJsonViewer
        .layout(editorWidth(), editorHeight());

    graphics.text(font,
        LorvifenGameEditorText.translate("lorvifen.editor.ui.load_"
            + "npc_shop_e87a35"),
        layout.titleX(), layout.titleY(),
        DrmTextColor.legacy(0xFFA7FF70), false);

    graphics.text(font,
        "Choose a shop JSON from "
        + LorvifenEditorPaths.display("npc_shops")
        + ".", layout.extensionX(), layout.extensionY() + 5,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    drawOverlayBox(graphics, "shopLoadSearch", mouseX, mouseY,
        0.0F);

    // The search is re-read every frame after its box is drawn, so filtering follows typing
    // immediately.
    shopLoadSearch = rawFieldOr("shopLoadSearch",
        shopLoadSearch).trim();

    List<Integer> source = filteredShopLoadIndices();

    // If the current selection is filtered out, the first match becomes selected. An empty result
    // leaves shopLoadIndex unchanged.
    if (!source.isEmpty() && !source.contains(shopLoadIndex)) {
      shopLoadIndex = source.get(0);
    }

    EditorLabelList list = completeList(graphics, "shop-load",
        source.stream()
            .map(i -> {
              Path file = shopLoadFiles.get(i);

              return completeParagraphs(
                  file.getFileName().toString());
            })
            .toList(),
        layout.listX(), layout.listY(),
        layout.listWidth(), layout.listHeight(),
        source.indexOf(shopLoadIndex), mouseX, mouseY, 0);

    completeFileRows(list, source, layout.listX(),
        layout.listY(), layout.listWidth(),
        layout.listHeight());

    if (source.isEmpty()) {
      completeText(graphics, "shop-load-empty",
          LorvifenGameEditorText.translate("lorvifen.editor.ui.no_shop_json_"
              + "files_found_b6a0d7"),
          layout.listX() + 10, layout.listY() + 10,
          layout.listWidth() - 20,
          layout.listHeight() - 20,
          DrmUiTextColors.secondary(), false);
    }

    addOverlayButtonRect(layout.destructiveX(),
        layout.footerY(), layout.destructiveWidth(),
        layout.buttonHeight(), "Delete",
        this::promptDeleteShopJson);

    addOverlayButtonRect(layout.primaryX(), layout.footerY(),
        layout.primaryWidth(), layout.buttonHeight(), "Load",
        this::loadSelectedShopJson);

    addOverlayButtonRect(layout.cancelX(), layout.footerY(),
        layout.cancelWidth(), layout.buttonHeight(), "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

  private void drawShopGuiPickerOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    EditorFlyoutUi.LoadLayout layout = EditorJsonViewer
        .layout(editorWidth(), editorHeight());

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "select_shop_gui_6945be"),
        layout.titleX(), layout.titleY(),
        DrmTextColor.legacy(0xFFA7FF70), false);

    syncShopGuiQuery();

    drawShopGuiPathControls(graphics, layout);

    filePathBar.draw(graphics, mouseX, mouseY);

    drawOverlayBox(graphics, "shopGuiSearch", mouseX, mouseY,
        0.0F);

    List<EditorFileRows.Row<Path>> rows = shopGuiRows();

    // Identity indices 0..n-1, so hit rows map straight to positions in rows.
    List<Integer> source = IntStream
        .range(0, rows.size()).boxed().toList();

    EditorLabelList list = completeList(graphics,
        "shop-gui",
        rows.stream()
            .map(row -> completeParagraphs(
                row.item() == null ? row.label() + "/" : row.label()))
            .toList(),
        layout.listX(), layout.listY(),
        layout.listWidth(), layout.listHeight(),
        source.stream()
            .filter(i -> rows.get(i).path()
                .equals(shopGuiSelectedPath))
            .findFirst()
            .orElse(-1),
        mouseX, mouseY, 15);

    list.drawFileIcons(graphics, index -> rows.get(index).item() == null);

    completeFileRows(list, source, layout.listX(),
        layout.listY(), layout.listWidth(),
        layout.listHeight());

    if (source.isEmpty()) {
      completeText(graphics, "shop-gui-empty",
          LorvifenGameEditorText.translate("lorvifen.editor.ui.no_gui_json_"
              + "files_found_3691a5"),
          layout.listX() + 10, layout.listY() + 10,
          layout.listWidth() - 20, layout.listHeight() - 20,
          DrmUiTextColors.secondary(), false);
    }

    addOverlayButtonRect(layout.destructiveX(),
        layout.footerY(), layout.destructiveWidth(),
        layout.buttonHeight(), "Delete",
        this::promptDeleteShopGuiJson);

    addOverlayButtonRect(layout.primaryX(), layout.footerY(),
        layout.primaryWidth(), layout.buttonHeight(), "Select",
        this::applySelectedShopGuiJson);

    addOverlayButtonRect(layout.cancelX(), layout.footerY(),
        layout.cancelWidth(), layout.buttonHeight(), "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

  private void drawCurrencyPickerOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    graphics.text(font, LorvifenGameEditorText.translate("screen.lorvifen."
        + "quest_editor.picker.currency"),
        x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "choose_a_lorvifen_rpg_maker_currency_definition_ef2b52"),
        x + 18, y + 40,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    int listX = x + 18;
    int listY = y + 66;
    int listW = w - 36;
    // The list runs from y+66 down to y+h-46, leaving room for the footer buttons at y+h-30.
    int listH = h - 112;

    List<CurrencyDefinition> entries = currencyPickerEntries;

    // Clamped into range. An empty list yields 0, so later code must check for entries before
    // using the index.
    currencyPickerIndex = clamp(currencyPickerIndex, 0,
        Math.max(0, entries.size() - 1));

    EditorLabelList list = completeList(graphics, "currency",
        entries.stream()
            .map(e -> completeParagraphs(
                currencyDisplayName(e) + "  [" + e.id() + "]",
                e.itemIcon()))
            .toList(),
        listX, listY, listW, listH,
        currencyPickerIndex, mouseX, mouseY, 0);

    // Currency entries are shown unfiltered, so the row index is already the entry index and needs
    // no source mapping.
    currencyRows.clear();

    for (LabelFlowLayout.Cell row : list.visibleRows()) {
      int top = Math.max(listY, row.y());

      int bottom = Math.min(listY + listH,
          row.y() + row.height());

      if (bottom > top) {
        currencyRows.add(new CurrencyRow(row.x(), top, row.width(),
            bottom - top, row.index()));
      }
    }

    // Same button geometry as the delete dialog: 206 and 106 px from the right edge, 92 and 88 px
    // wide.
    addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select",
        this::applySelectedCurrency);

    addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

  private void drawCurrencyJsonPickerOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "select_currency_json_bac6fd"),
        x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "choose_a_currency_json_file_for_this_shop_c24644"),
        x + 18, y + 40,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    graphics.text(font, LorvifenGameEditorText
        .translate("lorvifen.editor.select.search"), x + 18,
        y + 62, DrmTextColor.legacy(DrmUiTextColors.primary()),
        DrmUiTextColors.shadowEnabled());

    drawOverlayBox(graphics, "currencyJsonSearch", mouseX, mouseY,
        0.0F);

    int listX = x + 18;
    int listY = y + 104;
    int listW = w - 36;
    // The list starts below the search box at y+104 and ends at y+h-46, above the footer.
    int listH = h - 150;

    List<Path> entries = filteredCurrencyJsonFiles();

    currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0,
        Math.max(0, entries.size() - 1));

    EditorLabelList list = completeList(graphics, "currency-json",
        entries.stream()
            .map(e -> completeParagraphs(
                e.toString().replace('\\', '/')))
            .toList(),
        listX, listY, listW, listH,
        currencyJsonPickerIndex, mouseX, mouseY, 0);

    // This picker reuses shopFileRows. Indices here point into the filtered currency JSON list,
    // not into shopLoadFiles.
    shopFileRows.clear();

    for (LabelFlowLayout.Cell row : list.visibleRows()) {
      int top = Math.max(listY, row.y());

      int bottom = Math.min(listY + listH,
          row.y() + row.height());

      if (bottom > top) {
        shopFileRows.add(new ShopFileRow(row.x(), top,
            row.width(), bottom - top, row.index()));
      }
    }

    addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select",
        this::applySelectedCurrencyJson);

    addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

}
