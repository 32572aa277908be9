/*
 * Shows a client-side teleporter menu built from two JSON strings: a snapshot of categories and
 * destinations, and a GUI layout that is compiled once in the constructor. The player can filter
 * destinations by search text and by category, pick one, and ask to travel there. Each frame,
 * render walks the layout elements in order. The list and button renderers store their screen
 * rectangles, row metrics and scrollbar geometry in fields, and the mouse handlers read those
 * fields for hit testing and scrolling. The search query, chosen category and chosen destination
 * are fields that ensureSelection reconciles after every change. Travel and close requests go out
 * through TeleporterNetwork, gated by the transitionRequested and closeSent flags.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.layout.LayoutCrop;
import net.lorvifen.gameeditor.layout.LayoutRenderContext;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.ScreenLayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiTextureOpacity;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.lorvifen.gameeditor.teleporter.TeleporterNetwork;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class TeleporterRuntimeScreen extends DrmCustomBackgroundScreen {
    /**
     * One shared renderer turns each compiled element into a screen rectangle for a given render
     * context.
     */
    private static final LayoutRuntimeRenderer LAYOUT_RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;

    /**
     * Both onClose and removed clear this loader, so images loaded for this screen live only as
     * long as the screen.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("teleporter_runtime");
    private final long sessionId;
    /**
     * Never null, because parseObject returns an empty object for missing or malformed JSON. Its
     * "categories" and "destinations" arrays are re-read by every list and filter helper.
     */
    private final JsonObject snapshot;
    private final CompiledLayout layout;
    private EditBox searchBox;
    /**
     * The trimmed, lower-cased query is matched against destination names and descriptions; an
     * empty query matches everything.
     */
    private String query = "";
    /**
     * An empty id stands for the built-in "All" category, which is always the first entry from
     * categories().
     */
    private String selectedCategory = "";
    /**
     * Holds a destination id. ensureSelection keeps it pointing at a destination in the filtered
     * list, or empty when that list is empty.
     */
    private String selectedDestination = "";
    /**
     * Pixel offsets into each list's content. They are clamped against fresh row metrics on every
     * render and on every wheel step.
     */
    private int categoryScroll;
    private int destinationScroll;
    /**
     * Overwritten from the element's JSON on every render; this initial value only covers clicks
     * that arrive before the first frame.
     */
    private int categoryRowHeight = 28;
    /**
     * Rebuilt on every render from the current rows. It starts empty, so clicks before the first
     * frame map to no row.
     */
    private LabelFlowLayout.Rows categoryMetrics = new LabelFlowLayout.Rows(List.of(), 0);
    private LabelFlowLayout.Rows destinationMetrics = new LabelFlowLayout.Rows(List.of(), 0);
    /**
     * Geometry saved by pixelBar during the last render. clickPixelBar and dragPixelBar use it, so
     * it must match what was drawn.
     */
    private EditorFlyoutUi.Scrollbar categoryBar = new EditorFlyoutUi.Scrollbar(0, 0, 0, 0, 0, 0, false);
    private EditorFlyoutUi.Scrollbar destinationBar = new EditorFlyoutUi.Scrollbar(0, 0, 0, 0, 0, 0, false);
    private int destinationRowHeight = 42;
    private int destinationRowGap = 3;
    /**
     * Set by init from the search element; the placeholder label is drawn over this rectangle.
     */
    private LayoutRuntimeRenderer.RuntimeRect searchRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private String searchPlaceholder = "";
    private int searchPlaceholderColor = 0xFFAEB7C5;
    /**
     * Recorded as each list or button is drawn and reset to empty at the start of every frame. The
     * mouse handlers hit-test against these rectangles.
     */
    private LayoutRuntimeRenderer.RuntimeRect categoryRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect destinationRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect travelRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * A viewport group only for the selected destination's description. It takes part in frame
     * setup and in click, drag, release and wheel routing.
     */
    private final LabelViewportGroup fullDescriptions = new LabelViewportGroup();
    /**
     * 0 when no scrollbar is held, 1 for the category bar, 2 for the destination bar.
     */
    private int draggingPixelList;
    /**
     * The distance from the thumb's top to the press point, taken at press time so the thumb does
     * not jump under the cursor while dragging.
     */
    private int pixelGrab;
    /**
     * Keeps onClose from sending a second close message for this session.
     */
    private boolean closeSent;
    /**
     * Set when a travel request is sent. It disables the travel button, blocks further requests
     * and suppresses the close message; only rejectSelection clears it.
     */
    private boolean transitionRequested;

    /** Builds the draggable scrollbar geometry for a pixel-scrolled list. */
    private EditorFlyoutUi.Scrollbar pixelBar(LayoutRuntimeRenderer.RuntimeRect rect, JsonObject source, int total, int offset) {
        // The track is the rect height minus 2 pixels top and bottom. Width and right inset are
        // clamped so the bar stays inside the rect, and the minimum thumb height cannot exceed the
        // track.
        int h = Math.max(1, rect.height() - 4); int w = clamp(integer(source, "scrollbarWidth", 4), 1, Math.max(1, rect.width()));
        int inset = clamp(integer(source, "scrollbarRightInset", 2), 0, Math.max(0, rect.width() - w)); int min = clamp(integer(source, "scrollbarMinThumbHeight", 14), 1, h);
        // Example: rect height 100 and total 300 give track 96 and thumb 96*100/300 = 32. Then max
        // = 200, and offset 100 puts the thumb top at y+2+(96-32)*100/200 = y+34. The last
        // argument hides the bar when the content fits (max 0).
        int thumb = Math.min(h, Math.max(min, h * Math.max(1, rect.height()) / Math.max(1, total))); int max = Math.max(0, total - rect.height());
        return new EditorFlyoutUi.Scrollbar(rect.x() + rect.width() - w - inset, rect.y() + 2, w, h, rect.y() + 2 + (h - thumb) * offset / Math.max(1, max), thumb, max > 0);
    }

    /**
     * Insets the text 4 pixels left and right and 2 top and bottom. The key lets the viewport
     * helper keep per-label state across frames.
     */
    private void fullLabel(GuiGraphicsExtractor graphics, Object key, String text, LayoutRuntimeRenderer.RuntimeRect rect, int color, boolean centered) {
        GuiComponentLabelViewport.draw(graphics, font, key, text, rect.x() + 4, rect.y() + 2, Math.max(1, rect.width() - 8), Math.max(1, rect.height() - 4), color, 1.0F, centered, runtimeRenderProfile());
    }

    /**
     * The snapshot and layout must be in place before ensureSelection, which reads the snapshot to
     * pick the first visible destination.
     */
    TeleporterRuntimeScreen(long sessionId, String snapshotJson, String guiJson) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.teleporter_runtime.title"));
        this.sessionId = sessionId;
        this.snapshot = parseObject(snapshotJson);
        this.layout = compile(guiJson);
        ensureSelection();
    }

    /**
     * Ignores rejections for other sessions. A matching one re-enables the travel button and lets
     * the player pick again.
     */
    void rejectSelection(long rejectedSessionId) {
        if (sessionId == rejectedSessionId) transitionRequested = false;
    }

    /** Only a screen whose travel request is out takes the fade that starts the transition. */
    boolean acceptsTransition() {
        return transitionRequested;
    }

    @Override
    protected void init() {
        // init can run again, for example on window resize. Old widgets are removed first so a
        // second search box is not stacked on the first.
        clearTeleporterWidgets();
        CompiledLayoutElement searchElement = findComponent("teleporter_search", "teleporter_search_bar");
        // Without a search component no box is built, but the stored query still filters the
        // destination list.
        if (searchElement == null) {
            searchRect = LayoutRuntimeRenderer.RuntimeRect.empty();
            return;
        }
        // Rect geometry comes from the screen size alone; the mouse position passed here is a
        // placeholder.
        LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT_RENDERER.rectFor(layout, searchElement, renderContext(0, 0));
        searchRect = rect;
        // The placeholder text and colour are stored now and drawn by render only while the query
        // is blank.
        searchPlaceholder = sourceText(searchElement.source(), "placeholder", "screen.lorvifen.teleporter_runtime.search");
        searchPlaceholderColor = parseColor(string(searchElement.source(), "placeholderColor", "#AEB7C5"), 0xFFAEB7C5);
        // The box sits 6 pixels in from the left and 5 from the top of its rect, with a minimum
        // size of 20x10. Its border is turned off so the layout's own surface shows instead.
        searchBox = new EditBox(font, rect.x() + 6, rect.y() + 5, Math.max(20, rect.width() - 12), Math.max(10, rect.height() - 10), LorvifenGameEditorText.translatable("screen.lorvifen.teleporter_runtime.search"));
        setBoxBordered(searchBox, false);
        setBoxMaxLength(searchBox, clamp(integer(searchElement.source(), "maxLength", 96), 1, 256));
        setBoxTextColor(searchBox, searchElement.textColor());
        // Restores the current query so the typed text survives a re-init.
        setBoxValue(searchBox, query);
        // Each edit resets the destination scroll to the top and re-checks the selection, so the
        // chosen destination stays inside the new filtered list.
        setBoxResponder(searchBox, value -> {
            query = value == null ? "" : value;
            destinationScroll = 0;
            ensureSelection();
        });
        addRenderableWidget(searchBox);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreenWithTilePolicy(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreenWithTilePolicy(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Both label viewport systems start their frame before any label is drawn, so their
        // per-frame tracking covers every label drawn this frame.
        GuiComponentLabelViewport.beginFrame(this); fullDescriptions.beginFrame();
        if (!layout.screenBackdropColorNone()) graphics.fill(0, 0, width, height, layout.screenBackdropColor());
        LayoutRenderContext context = renderContext(mouseX, mouseY);
        renderStageBackground(graphics, context);
        // Cleared before drawing so a component missing from this frame's layout keeps no hit area
        // from an earlier frame.
        categoryRect = destinationRect = travelRect = closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        for (CompiledLayoutElement element : layout.elements()) {
            LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT_RENDERER.rectFor(layout, element, context);
            renderElement(graphics, element, rect, mouseX, mouseY);
        }
        // super.render draws the widgets after the layout, so the search box sits on top of its
        // panel. The placeholder is drawn after that so it shows over the empty box.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (searchBox != null && query.isBlank() && !searchPlaceholder.isBlank()) fullLabel(graphics, "teleporter-search-placeholder", searchPlaceholder, searchRect, searchPlaceholderColor, false);
    }

    private void renderStageBackground(GuiGraphicsExtractor graphics, LayoutRenderContext context) {
        // Layers are drawn in a fixed order: the base colour or material, then the fitted image,
        // then the overlay colour across the whole stage.
        int x = context.stageX(); int y = context.stageY(); int w = context.stageWidth(); int h = context.stageHeight();
        if (!layout.backgroundColorNone()) {
            // A material named "none" means a flat fill. Any other name goes to the material
            // renderer tinted with the background colour.
            if ("none".equals(layout.backgroundMaterial())) graphics.fill(x, y, x + w, y + h, layout.backgroundColor());
            else GuiBackgroundRenderer.drawMaterial(graphics, x, y, w, h, layout.backgroundColor(), layout.backgroundMaterial());
        }
        if (!layout.backgroundImage().isBlank()) {
            Identifier texture = imageAssetLoader.texture(layout.backgroundImage());
            int[] size = imageAssetLoader.size(layout.backgroundImage());
            // When the texture cannot be loaded, the image layer is skipped and the colour layers
            // still draw.
            if (texture != null) {
                LayoutCrop crop = layout.backgroundImageCrop();
                GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, x, y, w, h, size, crop.enabled(), crop.x(), crop.y(), crop.width(), crop.height(), layout.backgroundImageFit(), layout.backgroundImageOpacity(), layout.backgroundBlur(), runtimeRenderProfile().spritePolicy().coordinateScale());
            }
        }
        if (!layout.backgroundOverlayColorNone()) graphics.fill(x, y, x + w, y + h, layout.backgroundOverlayColor());
    }

    private void renderElement(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // The tile policy from the element's JSON applies only while this element draws.
        GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(layout.renderProfile().spritePolicy(), element.source()), () -> renderElementForComponentTile(graphics, element, rect, mouseX, mouseY));
    }

    private void renderElementForComponentTile(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // The surface fill is drawn before any type-specific content so the content sits on top of
        // it.
        if (!element.fillNone()) DrmUiSkinRenderer.drawSurfaceBackground(graphics, runtimeRenderProfile(), rect.x(), rect.y(), rect.width(), rect.height(), element.fillColor());
        // Only the list and button renderers record hit rectangles. Unknown types fall back to
        // plain text from the "text" field.
        switch (element.type()) {
            case "teleporter_search_bar" -> { /* EditBox remains the source of truth. */ }
            case "teleporter_category_list" -> renderCategories(graphics, element, rect, mouseX, mouseY);
            case "teleporter_destination_list" -> renderDestinations(graphics, element, rect, mouseX, mouseY);
            case "teleporter_destination_name" -> renderSelectedName(graphics, element, rect);
            case "teleporter_destination_description" -> renderSelectedDescription(graphics, element, rect);
            case "teleporter_destination_icon" -> renderSelectedIcon(graphics, element, rect);
            case "teleporter_action_button" -> renderTravel(graphics, element, rect, mouseX, mouseY);
            case "teleporter_close_button" -> renderClose(graphics, element, rect, mouseX, mouseY);
            case "image" -> renderImage(graphics, element, rect);
            default -> renderGeneric(graphics, element, rect);
        }
        // With texture-style rendering, the two button types skip the outline, because their skin
        // supplies the frame.
        boolean textureButton = layout.renderStyle().texture() && ("teleporter_action_button".equals(element.type()) || "teleporter_close_button".equals(element.type()));
        if (!element.borderNone() && !textureButton) graphics.outline(rect.x(), rect.y(), rect.width(), rect.height(), element.borderColor());
    }

    private void renderCategories(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // The row height is clamped to 18..64, and the icon is clamped to at most 4 pixels less
        // than a row. The text width subtracts the icon and 26 pixels of padding.
        categoryRect = rect; categoryRowHeight = clamp(integer(element.source(), "rowHeight", 28), 18, 64);
        List<CategoryView> entries = categories(); int iconSize = clamp(integer(element.source(), "iconSize", 18), 0, categoryRowHeight - 4);
        int textWidth = Math.max(1, rect.width() - iconSize - 26);
        // Each row is as tall as its wrapped name plus 10 pixels, but never shorter than the
        // configured row height.
        categoryMetrics = new LabelFlowLayout.Rows(entries.stream().map(e -> Math.max(categoryRowHeight, EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(e.name()), textWidth) + 10)).toList(), 0);
        // Clamped every frame because the window or the category count may have shrunk since the
        // last scroll.
        categoryScroll = categoryMetrics.clampScroll(categoryScroll, rect.height());
        GuiPoseScissor.push(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        for (int i = 0; i < entries.size(); i++) {
            CategoryView category = entries.get(i); int rowY = rect.y() + categoryMetrics.top(i) - categoryScroll; int h = categoryMetrics.height(i);
            // Rows entirely above or below the viewport are skipped; partly visible rows are drawn
            // and clipped by the scissor.
            if (rowY + h <= rect.y() || rowY >= rect.y() + rect.height()) continue;
            boolean selected = selectedCategory.equals(category.id());
            // Hover uses only the visible part of the row, so a clipped row cannot be hovered from
            // outside the list.
            boolean hovered = inside(mouseX, mouseY, rect.x(), Math.max(rowY, rect.y()), rect.width(), Math.min(rowY + h, rect.y() + rect.height()) - Math.max(rowY, rect.y()));
            int fill = parseColor(string(element.source(), selected ? "selectedColor" : "hoverColor", selected ? "#345A78" : "#2B3B50"), selected ? 0xFF345A78 : 0xFF2B3B50);
            // A skinned list card is tried first. The flat colour fill is the fallback, used only
            // when no card was drawn and the row is selected or hovered.
            if (!GuiSpriteComponentSkin.drawListCard(graphics, runtimeRenderProfile(), rect.x() + 2, rowY, rect.width() - 4, h, selected, hovered)
                    && (selected || hovered)) graphics.fill(rect.x() + 2, rowY, rect.x() + rect.width() - 2, rowY + h, fill);
            renderMedia(graphics, category.media(), rect.x() + 5, rowY + (h - iconSize) / 2, iconSize, iconSize);
            // The text colour key is chosen by state: selected, then hovered, then normal. If the
            // key is absent, the #FFFFFF or #E5EAF2 default is used; a present but invalid value
            // falls back to the element's text colour.
            int textX = rect.x() + 12 + iconSize; int color = parseColor(string(element.source(), selected ? "selectedTextColor" : hovered ? "hoverTextColor" : "textColor", selected || hovered ? "#FFFFFF" : "#E5EAF2"), element.textColor());
            EditorLabelUi.drawWrappedControl(graphics, font, LorvifenGameEditorText.literal(category.name()), textX, rowY, textWidth, h, 2, true, color, false);
        }
        // Clipping ends before the scrollbar, so the bar is not cut by the list scissor. The saved
        // bar geometry uses the same total and offset that are drawn.
        graphics.nextStratum(); graphics.disableScissor(); categoryBar = pixelBar(rect, element.source(), categoryMetrics.totalHeight(), categoryScroll);
        drawScrollbar(graphics, element.source(), rect, categoryMetrics.totalHeight(), rect.height(), categoryScroll);
    }

    private void renderDestinations(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // The row height is clamped to 22..96 and the gap between rows to 0..16. Both are stored
        // for later frames and clicks.
        destinationRect = rect; destinationRowHeight = clamp(integer(element.source(), "rowHeight", 42), 22, 96); destinationRowGap = clamp(integer(element.source(), "rowGap", 3), 0, 16);
        List<JsonObject> destinations = filteredDestinations(); int iconSize = clamp(integer(element.source(), "iconSize", 26), 0, destinationRowHeight - 6);
        int textWidth = Math.max(1, rect.width() - 22 - iconSize); int minHeight = destinationRowHeight;
        // Each row's height comes from its name and description wrapped to the text width, with
        // the configured row height as the minimum.
        destinationMetrics = new LabelFlowLayout.Rows(destinations.stream().map(destination -> TeleporterListText.height(font, translated(destination, "name"), translated(destination, "description"), textWidth, minHeight)).toList(), destinationRowGap);
        destinationScroll = destinationMetrics.clampScroll(destinationScroll, rect.height());
        int selectedColor = parseColor(string(element.source(), "selectedColor", "#4A4F57"), 0xFF4A4F57), hoverColor = parseColor(string(element.source(), "hoverColor", "#2B3B50"), 0xFF2B3B50), lockedColor = parseColor(string(element.source(), "lockedColor", "#59616D"), 0xFF59616D), rowFillColor = parseColor(string(element.source(), "rowFillColor", "#18202B"), 0xFF18202B);
        int textColor = element.textColor(), subtextColor = parseColor(string(element.source(), "subtextColor", "#AEB7C5"), 0xFFAEB7C5), lockedTextColor = parseColor(string(element.source(), "lockedTextColor", "#949CA8"), 0xFF949CA8), lockedSubtextColor = parseColor(string(element.source(), "lockedSubtextColor", "#7E8793"), 0xFF7E8793);
        // A percentage used to fade locked rows. The default 47 gives alpha round(47*2.55) = 120.
        int dimmedOpacity = clamp(integer(element.source(), "dimmedOpacity", 47), 0, 100);
        GuiPoseScissor.push(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        for (int row = 0; row < destinations.size(); row++) { JsonObject destination = destinations.get(row); int rowY = rect.y() + destinationMetrics.top(row) - destinationScroll; int rowHeight = destinationMetrics.height(row); if (rowY + rowHeight <= rect.y() || rowY >= rect.y() + rect.height()) continue;
            // A destination without "available" is treated as locked.
            boolean selected = selectedDestination.equals(string(destination, "id", "")); boolean hovered = inside(mouseX, mouseY, rect.x(), rowY, rect.width(), rowHeight); boolean available = bool(destination, "available", false);
            // Fill priority is selected, then hovered, then available, then locked. Locked rows in
            // the default "dimmed" mode have the chosen fill's alpha replaced by the dimmed
            // opacity, even when selected or hovered.
            int fill = selected ? selectedColor : hovered ? hoverColor : available ? rowFillColor : lockedColor; if (!available && "dimmed".equals(string(destination, "lockedMode", "dimmed"))) fill = withOpacity(fill, dimmedOpacity);
            graphics.fill(rect.x() + 2, rowY, rect.x() + rect.width() - 2, rowY + rowHeight, fill); int color = available ? textColor : lockedTextColor; boolean icon = renderMedia(graphics, TeleporterMedia.from(destination, "iconMedia", "icon"), rect.x() + 6, rowY + Math.max(2, (rowHeight - iconSize) / 2), iconSize, iconSize);
            // Without usable media, the skin's lock icon is tried in the same slot, with a flag
            // for whether the row is locked. Its result decides whether the text is shifted.
            if (!icon) icon = DrmUiSkinRenderer.drawLockIcon(graphics, runtimeRenderProfile(), rect.x() + 6, rowY + Math.max(2, (rowHeight - iconSize) / 2), iconSize, iconSize, !available);
            // Text starts past the icon only when one of the two icon draws succeeded; otherwise
            // it starts 8 pixels in.
            int textX = rect.x() + 8 + (icon ? iconSize + 6 : 0);
            TeleporterListText.draw(graphics, font, translated(destination, "name"), translated(destination, "description"), textX, rowY + 7, Math.max(1, rect.x() + rect.width() - textX - 8), color, available ? subtextColor : lockedSubtextColor);
        }
        graphics.nextStratum(); graphics.disableScissor(); destinationBar = pixelBar(rect, element.source(), destinationMetrics.totalHeight(), destinationScroll); drawScrollbar(graphics, element.source(), rect, destinationMetrics.totalHeight(), rect.height(), destinationScroll);
    }

    private void renderSelectedName(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // With no selection, the name slot shows a translated "select destination" prompt.
        JsonObject selected = selected();
        String value = selected == null ? I18n.get("screen.lorvifen.teleporter_runtime.select_destination") : translated(selected, "name");
        fullLabel(graphics, "teleporter-selected-name", value, rect, element.textColor(), false);
    }

    private void renderSelectedDescription(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Both the raw description and its translated form are kept, because the style ranges are
        // defined against the raw text.
        JsonObject selected = selected(); String source = selected == null ? "" : string(selected, "description", ""); String value = selected == null ? "" : translated(selected, "description");
        // The styles are resolved against both lengths, with a flag telling the resolver that the
        // translation changed the text.
        List<RichTextStyleSupport.Style> styles = RichTextStyleSupport.resolvedStyles(selected == null ? new JsonArray() : array(selected, "descriptionStyles"), source.length(), value.length(), !source.equals(value));
        // The alignment is read per destination from its description alignment key, defaulting to
        // left.
        TextBoxAlignment alignment = selected == null ? TextBoxAlignment.LEFT : TextBoxAlignment.from(selected, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT);
        fullDescriptions.drawAligned(graphics, font, "teleporter-description", List.of(RichTextDrawSupport.component(value, styles, element.textColor())), rect.x() + 7, rect.y() + 6, Math.max(1, rect.width() - 14), Math.max(1, rect.height() - 12), element.textColor(), alignment == TextBoxAlignment.CENTER, alignment == TextBoxAlignment.RIGHT, runtimeRenderProfile(), 1F);
    }

    /**
     * Splits text into character ranges that fit maxWidth, breaking at the last whitespace when
     * one exists. For "ab cd" with room for "ab c" only, it yields ranges (0,2) and (3,5),
     * dropping the space. A word with no break point ends after the code point that overflowed,
     * which keeps start advancing.
     */
    private List<TextRange> wrapRanges(String value, int maxWidth) {
        String text = value == null ? "" : value;
        if (text.isEmpty()) return List.of();

        List<TextRange> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            // A newline at the start of a line yields an empty range, so blank lines are kept.
            if (text.charAt(start) == '\n') {
                lines.add(new TextRange(start, start));
                start++;
                continue;
            }

            int cursor = start;
            int lastBreak = -1;
            while (cursor < text.length() && text.charAt(cursor) != '\n') {
                int next = cursor + Character.charCount(text.codePointAt(cursor));
                if (Character.isWhitespace(text.charAt(cursor))) lastBreak = cursor;
                if (font.width(text.substring(start, next)) > maxWidth) {
                    // lastBreak must be past start; a break at start itself would give an empty
                    // line and no progress.
                    int end = lastBreak > start ? lastBreak : Math.max(cursor, next);
                    lines.add(new TextRange(start, end));
                    start = lastBreak > start ? lastBreak + 1 : end;
                    break;
                }
                cursor = next;
            }
            // When the inner loop stops at a newline, the line ends there and the newline is
            // consumed. After an overflow break neither branch runs, and the outer loop continues
            // from the new start.
            if (cursor < text.length() && text.charAt(cursor) == '\n') {
                lines.add(new TextRange(start, cursor));
                start = cursor + 1;
            } else if (cursor >= text.length()) {
                lines.add(new TextRange(start, cursor));
                start = cursor;
            }
        }
        return List.copyOf(lines);
    }

    private void drawStyledRange(GuiGraphicsExtractor graphics, String text, int start, int end, List<RichTextStyleSupport.Style> styles, int x, int y, int defaultColor) {
        // Walks code points and draws a segment each time the style changes. Each segment starts
        // where the previous one ended, measured by its drawn width.
        int segmentStart = start;
        int cursorX = x;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            if (sameStyle(active, next)) continue;
            cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
            segmentStart = offset;
            active = next;
        }
        // The last open segment is drawn after the loop, because the loop draws only on a style
        // change.
        if (segmentStart < end) drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
    }

    private int drawStyledSegment(GuiGraphicsExtractor graphics, String segment, RichTextStyleSupport.Style style, int x, int y, int defaultColor) {
        // Returns 0 width for empty segments so the caller's x does not move.
        if (segment == null || segment.isEmpty()) return 0;
        // Bold and italic are applied as inline formatting codes. Colour, underline and
        // strikethrough are handled separately below.
        String render = stylePrefix(style) + segment;
        int color = RichTextStyleSupport.color(style, defaultColor);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        int width = font.width(render);
        // Underline and strikethrough are 1-pixel fills at rows 9 and 5 below y, spanning the
        // measured width of the prefixed text.
        if (style != null && style.underline()) graphics.fill(x, y + 9, x + width, y + 10, color);
        if (style != null && style.strikethrough()) graphics.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    private static boolean sameStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        // Reference equality also covers both styles being null; otherwise every field that
        // affects drawing must match.
        return left == right || (left != null && right != null && left.color().equals(right.color()) && left.bold() == right.bold() && left.italic() == right.italic() && left.underline() == right.underline() && left.strikethrough() == right.strikethrough());
    }

    private static String stylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) return "";
        StringBuilder prefix = new StringBuilder();
        // Section-sign codes: 'l' for bold, 'o' for italic.
        if (style.bold()) prefix.append('\u00A7').append('l');
        if (style.italic()) prefix.append('\u00A7').append('o');
        return prefix.toString();
    }

    private void renderSelectedIcon(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // The inset is capped at a third of the smaller side so the viewport keeps some area.
        // Example: for a 90x60 rect the cap is 20, and the default 10 leaves a 70x40 viewport.
        int maxInset = Math.max(0, Math.min(rect.width(), rect.height()) / 3);
        int inset = clamp(integer(element.source(), "mediaInset", 10), 0, maxInset);
        int viewportX = rect.x() + inset;
        int viewportY = rect.y() + inset;
        int viewportWidth = Math.max(1, rect.width() - inset * 2);
        int viewportHeight = Math.max(1, rect.height() - inset * 2);
        graphics.fill(viewportX, viewportY, viewportX + viewportWidth, viewportY + viewportHeight, parseColor(string(element.source(), "viewportColor", "#0B1016"), 0xFF0B1016));

        JsonObject selected = selected();
        if (selected != null) {
            // The media fills a clamped 16..100 percent of the viewport. At 72% a 70x40 viewport
            // gives round(50.4) = 50 by round(28.8) = 29, centred 10 and 5 pixels in.
            int scalePercent = clamp(integer(element.source(), "itemViewportPercent", 72), 16, 100);
            int mediaWidth = Math.max(1, Math.round(viewportWidth * (scalePercent / 100.0F)));
            int mediaHeight = Math.max(1, Math.round(viewportHeight * (scalePercent / 100.0F)));
            int mediaX = viewportX + (viewportWidth - mediaWidth) / 2;
            int mediaY = viewportY + (viewportHeight - mediaHeight) / 2;
            // fillItemViewport lets an item use the full computed area instead of its authored
            // item size.
            renderMedia(graphics, TeleporterMedia.from(selected, "iconMedia", "icon"), mediaX, mediaY, mediaWidth, mediaHeight, true);
        }
    }

    private boolean renderMedia(GuiGraphicsExtractor graphics, TeleporterMedia media, int x, int y, int width, int height) {
        return renderMedia(graphics, media, x, y, width, height, false);
    }

    private boolean renderMedia(GuiGraphicsExtractor graphics, TeleporterMedia media, int x, int y, int width, int height, boolean fillItemViewport) {
        // Returns whether anything was drawn, so callers can fall back, as the destination row
        // does with the lock icon.
        if (media == null || width <= 0 || height <= 0) return false;
        if ("item".equals(media.mode())) {
            Item item = itemFromId(media.itemId());
            if (item == null) return false;
            int available = Math.min(width, height);
            // The authored item size is clamped to 8..256. In list rows it is also capped by the
            // smaller side of the slot; the item is then centred.
            int authored = clamp(media.itemSize(), 8, 256);
            int size = fillItemViewport ? available : Math.min(available, authored);
            ItemRenderUtil.renderScaled(graphics, new ItemStack(item, media.itemCount()), x + Math.max(0, (width - size) / 2), y + Math.max(0, (height - size) / 2), size);
            return true;
        }
        if (media.image().isBlank()) return false;
        Identifier texture = imageAssetLoader.texture(media.image());
        if (texture == null) return false;
        int[] size = imageAssetLoader.size(media.image());
        // When the loader knows no image size, the media's own source size is used if both
        // dimensions are positive.
        if (size == null && media.sourceW() > 0 && media.sourceH() > 0) size = new int[]{media.sourceW(), media.sourceH()};
        GuiImageAssetLoader.drawFitted(graphics, texture, x, y, width, height, size, media.cropEnabled(), media.cropX(), media.cropY(), media.cropW(), media.cropH(), media.imageFit(), runtimeRenderProfile().spritePolicy().coordinateScale());
        return true;
    }

    private static Item itemFromId(String id) {
        // Returns null for blank ids, unparseable ids, ids missing from the item registry, and
        // parsing exceptions.
        if (id == null || id.isBlank()) return null;
        try {
            Identifier itemId = Identifier.tryParse(id);
            return itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId) ? null : BuiltInRegistries.ITEM.getValue(itemId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void renderTravel(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        travelRect = rect; JsonObject selected = selected();
        // The button is enabled only for an available selection with no travel request already
        // out; hover is shown only when enabled.
        boolean enabled = selected != null && bool(selected, "available", false) && !transitionRequested;
        boolean hovered = enabled && inside(mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height());
        // The skinned button is drawn only when the element has a fill, with its alpha taken from
        // the fill colour. The flat hover overlay is used only when no skin was drawn.
        boolean textured = !element.fillNone() && DrmUiSkinRenderer.drawButton(graphics, runtimeRenderProfile(), rect.x(), rect.y(), rect.width(), rect.height(), enabled, hovered, UiTextureOpacity.colorAlpha(element.fillColor()));
        if (hovered && !textured) graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), hoverOverlay(element.source()));
        // The label falls back to the translated "travel" text, and a separate colour is used
        // while disabled.
        String label = sourceText(element.source(), "text", "screen.lorvifen.teleporter_runtime.travel"); int disabledTextColor = parseColor(string(element.source(), "disabledTextColor", "#7F8896"), 0xFF7F8896);
        drawCentered(graphics, label, rect, enabled ? element.textColor() : disabledTextColor);
    }

    private void renderClose(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, int mouseX, int mouseY) {
        // Close is always enabled, so hover always applies.
        closeRect = rect; boolean hovered = inside(mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height());
        boolean textured = !element.fillNone() && DrmUiSkinRenderer.drawButton(graphics, runtimeRenderProfile(), rect.x(), rect.y(), rect.width(), rect.height(), true, hovered, UiTextureOpacity.colorAlpha(element.fillColor()));
        if (hovered && !textured) graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), hoverOverlay(element.source()));
        drawCentered(graphics, sourceText(element.source(), "text", "screen.lorvifen.teleporter_runtime.close"), rect, element.textColor());
    }

    private void renderImage(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // The "image" field is tried before "imagePath", and nothing is drawn when no texture
        // loads. Fit defaults to "stretch".
        String path = firstNonBlank(string(element.source(), "image", ""), string(element.source(), "imagePath", "")); Identifier texture = imageAssetLoader.texture(path);
        if (texture != null) { LayoutCrop crop = LayoutCrop.fromJson(DialogueDocument.object(element.source(), "imageCrop")); GuiImageAssetLoader.drawFitted(graphics, texture, rect.x(), rect.y(), rect.width(), rect.height(), imageAssetLoader.size(path), crop.enabled(), crop.x(), crop.y(), crop.width(), crop.height(), string(element.source(), "imageFit", "stretch"), runtimeRenderProfile().spritePolicy().coordinateScale()); }
    }

    private void renderGeneric(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        String text = sourceText(element.source(), "text", "");
        // The key includes the element id so each generic label keeps its own viewport state.
        if (!text.isBlank()) fullLabel(graphics, List.of("teleporter-generic", element.id()), text, rect, element.textColor(), false);
    }

    private void drawCentered(GuiGraphicsExtractor graphics, String value, LayoutRuntimeRenderer.RuntimeRect rect, int color) {
        // Keyed by position, so each button's label keeps separate viewport state.
        fullLabel(graphics, List.of("teleporter-action", rect.x(), rect.y()), value, rect, color, true);
    }

    private boolean clickPixelBar(double x, double y) {
        // The category bar (1) is tried before the destination bar (2). The grab offset is stored
        // and the drag applied at once, so pressing on the track moves the thumb there.
        for (int id = 1; id <= 2; id++) { var b = id == 1 ? categoryBar : destinationBar; if (b.contains(x, y)) { draggingPixelList = id; pixelGrab = b.grabOffset(y); dragPixelBar(y); return true; } }
        return false;
    }

    private void dragPixelBar(double y) {
        // The maximum scroll is recomputed from the stored metrics and the viewport height, not
        // taken from the bar.
        var b = draggingPixelList == 1 ? categoryBar : destinationBar; var rows = draggingPixelList == 1 ? categoryMetrics : destinationMetrics; int viewport = draggingPixelList == 1 ? categoryRect.height() : destinationRect.height(); int max = rows.maxScroll(viewport);
        // Maps the thumb's top within its free travel onto 0..max. Example: track 96, thumb 32,
        // max 200; a thumb top 32 pixels down gives 32*200/64 = 100.
        int next = clamp((int) Math.round((y - b.y() - pixelGrab) * max / Math.max(1, b.height() - b.thumbHeight())), 0, max);
        if (draggingPixelList == 1) categoryScroll = next; else destinationScroll = next;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // While a bar is held, every drag goes to it, even when the pointer leaves the bar.
        if (draggingPixelList != 0) { dragPixelBar(y); return true; }
        return fullDescriptions.dragged(x, y, button) || GuiComponentLabelViewport.dragged(this, x, y, button) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The non-short-circuit | makes sure both label systems receive the release, even when the
        // scrollbar drag was already handled.
        boolean used = draggingPixelList != 0; draggingPixelList = 0; used |= fullDescriptions.released(button) | GuiComponentLabelViewport.released(this, button);
        return used || super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Click priority: label viewports, scrollbars, close, travel, category rows, destination
        // rows, then ordinary widgets such as the search box.
        if (fullDescriptions.clicked(mouseX, mouseY, button) || GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if (button == 0 && clickPixelBar(mouseX, mouseY)) return true;
        if (button == 0 && inside(mouseX, mouseY, closeRect.x(), closeRect.y(), closeRect.width(), closeRect.height())) { onClose(); return true; }
        JsonObject selected = selected();
        // The same conditions that enable the button are re-checked here, because the stored
        // travel rect is hit-tested whether or not the button was drawn as enabled.
        if (button == 0 && !transitionRequested && selected != null && bool(selected, "available", false) && inside(mouseX, mouseY, travelRect.x(), travelRect.y(), travelRect.width(), travelRect.height())) {
            // The flag is set before sending so further clicks cannot send again until
            // rejectSelection clears it.
            transitionRequested = true; TeleporterNetwork.selectDestination(sessionId, string(selected, "id", "")); return true;
        }
        if (button == 0 && inside(mouseX, mouseY, categoryRect.x(), categoryRect.y(), categoryRect.width(), categoryRect.height())) {
            // The click's y is moved into content space by adding the scroll, then mapped to a row
            // index by the stored metrics.
            List<CategoryView> categories = categories(); int index = categoryMetrics.at(mouseY - categoryRect.y() + categoryScroll);
            // A new category resets the destination scroll and moves the selection into the new
            // filtered list.
            if (index >= 0 && index < categories.size()) { selectedCategory = categories.get(index).id(); destinationScroll = 0; ensureSelection(); return true; }
        }
        if (button == 0 && inside(mouseX, mouseY, destinationRect.x(), destinationRect.y(), destinationRect.width(), destinationRect.height())) {
            List<JsonObject> destinations = filteredDestinations(); int index = destinationMetrics.at(mouseY - destinationRect.y() + destinationScroll);
            if (index >= 0 && index < destinations.size()) { selectedDestination = string(destinations.get(index), "id", ""); return true; }
        }
        // The child list is copied so a listener that changes the widgets does not disturb the
        // loop. The widget that handles the click takes focus.
        for (GuiEventListener listener : List.copyOf(children())) if (invokeMouseClicked(listener, mouseX, mouseY, button)) { invokeFocus(listener); return true; }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (fullDescriptions.wheelOverflow(mouseX, mouseY, verticalAmount) || GuiComponentLabelViewport.wheel(this, mouseX, mouseY, verticalAmount)) return true;
        // Each wheel step moves 24 pixels; a positive vertical amount scrolls toward the top. The
        // result is clamped to the list's range.
        if (inside(mouseX, mouseY, categoryRect.x(), categoryRect.y(), categoryRect.width(), categoryRect.height())) { categoryScroll = categoryMetrics.clampScroll(categoryScroll - (int) Math.round(verticalAmount * 24D), categoryRect.height()); return true; }
        if (inside(mouseX, mouseY, destinationRect.x(), destinationRect.y(), destinationRect.width(), destinationRect.height())) { destinationScroll = destinationMetrics.clampScroll(destinationScroll - (int) Math.round(verticalAmount * 24D), destinationRect.height()); return true; }
        return false;
    }

    /**
     * Sends the close message at most once per screen. It is not sent while a travel request is
     * pending, and the image loader is cleared either way.
     */
    @Override public void onClose() { imageAssetLoader.clear(); if (!closeSent && !transitionRequested) { closeSent = true; TeleporterNetwork.closeRuntime(sessionId); } super.onClose(); }
    @Override public void removed() { imageAssetLoader.clear(); super.removed(); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Escape does not close this screen.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }

    /**
     * The "All" entry with an empty id always comes first, so row 0 clears the category filter.
     * Entries that are not objects are skipped.
     */
    private List<CategoryView> categories() { List<CategoryView> result = new ArrayList<>(); result.add(new CategoryView("", I18n.get("screen.lorvifen.teleporter_runtime.all"), TeleporterMedia.empty())); for (JsonElement element : array(snapshot, "categories")) if (element != null && element.isJsonObject()) { JsonObject category = element.getAsJsonObject(); result.add(new CategoryView(string(category, "id", ""), translated(category, "name"), TeleporterMedia.from(category, "iconMedia", "icon"))); } return result; }
    /**
     * Filtering uses the trimmed, lower-cased query against the translated name and description,
     * lower-cased with Locale.ROOT. The category check is skipped when "All" is chosen.
     */
    private List<JsonObject> filteredDestinations() { String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT); List<JsonObject> result = new ArrayList<>(); for (JsonElement element : array(snapshot, "destinations")) { if (element == null || !element.isJsonObject()) continue; JsonObject destination = element.getAsJsonObject(); if (!selectedCategory.isBlank() && !selectedCategory.equals(string(destination, "categoryId", ""))) continue; String name = translated(destination, "name").toLowerCase(Locale.ROOT); String description = translated(destination, "description").toLowerCase(Locale.ROOT); if (!needle.isBlank() && !name.contains(needle) && !description.contains(needle)) continue; result.add(destination); } return result; }
    /**
     * Scans the whole snapshot rather than the filtered list and returns the first destination
     * whose id matches.
     */
    private JsonObject selected() { for (JsonElement element : array(snapshot, "destinations")) if (element != null && element.isJsonObject()) { JsonObject destination = element.getAsJsonObject(); if (selectedDestination.equals(string(destination, "id", ""))) return destination; } return null; }
    /**
     * Keeps the current selection if it is still in the filtered list; otherwise it picks the
     * first filtered destination, or empty when none match.
     */
    private void ensureSelection() { JsonObject selected = selected(); if (selected != null && filteredDestinations().contains(selected)) return; List<JsonObject> filtered = filteredDestinations(); selectedDestination = filtered.isEmpty() ? "" : string(filtered.get(0), "id", ""); }
    /**
     * The render profile is scaled by the same stage-to-screen ratio that renderContext uses.
     */
    private UiRenderProfile runtimeRenderProfile() { LayoutRenderContext context = renderContext(-1, -1); double scale = Math.min((double) context.stageWidth() / layout.stageWidth(), (double) context.stageHeight() / layout.stageHeight()); return layout.renderProfile().atScale(scale); }
    /**
     * Fits the stage inside the screen with a 10-pixel margin, scaled between 0.2 and 1 so it is
     * never enlarged, then centred. Example: a 400x300 screen and a 500x300 stage give scale
     * min(380/500, 280/300) = 0.76, a 380x228 stage and an origin of (10, 36).
     */
    private LayoutRenderContext renderContext(int mouseX, int mouseY) { int margin = 10; double scale = Math.min((double) (width - margin * 2) / layout.stageWidth(), (double) (height - margin * 2) / layout.stageHeight()); scale = Math.max(0.2D, Math.min(1.0D, scale)); int width = Math.max(1, (int) Math.round(layout.stageWidth() * scale)); int height = Math.max(1, (int) Math.round(layout.stageHeight() * scale)); return new LayoutRenderContext((this.width - width) / 2, (this.height - height) / 2, width, height, this.width, this.height, 1D, mouseX, mouseY); }
    /**
     * Returns the first element, in layout order, that matches either the id or the type.
     */
    private CompiledLayoutElement findComponent(String id, String type) { for (CompiledLayoutElement element : layout.elements()) if (id.equals(element.id()) || type.equals(element.type())) return element; return null; }
    private void drawScrollbar(GuiGraphicsExtractor graphics, JsonObject source, LayoutRuntimeRenderer.RuntimeRect rect, int total, int visible, int scroll) {
        // Nothing is drawn when the content fits. The width and inset rules match pixelBar, so the
        // drawn bar lines up with the hit area.
        if (total <= visible) return; int width = clamp(integer(source, "scrollbarWidth", 4), 1, Math.max(1, rect.width())); int inset = clamp(integer(source, "scrollbarRightInset", 2), 0, Math.max(0, rect.width() - width)); int x = rect.x() + rect.width() - width - inset;
        int verticalInset = 2; int trackHeight = Math.max(1, rect.height() - verticalInset * 2); int minimumThumb = clamp(integer(source, "scrollbarMinThumbHeight", 14), 1, trackHeight); int thumbHeight = Math.max(minimumThumb, Math.round(trackHeight * ((float) visible / total))); thumbHeight = Math.min(trackHeight, thumbHeight);
        int thumbY = rect.y() + verticalInset + Math.round((trackHeight - thumbHeight) * ((float) scroll / Math.max(1, total - visible))); int trackColor = parseColor(string(source, "scrollbarTrackColor", "#111820"), 0xFF111820); int thumbColor = parseColor(string(source, "scrollbarThumbColor", "#6FA8FF"), 0xFF6FA8FF);
        // The skin renderer is tried first; the flat track and thumb fills are drawn only when it
        // reports nothing drawn.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, runtimeRenderProfile(), x, rect.y() + verticalInset, width, trackHeight, thumbY, thumbHeight, true, false)) return;
        graphics.fill(x, rect.y() + verticalInset, x + width, rect.y() + rect.height() - verticalInset, trackColor); graphics.fill(x, thumbY, x + width, thumbY + thumbHeight, thumbColor);
    }

    private record CategoryView(String id, String name, TeleporterMedia media) {}
    private record TextRange(int start, int end) {}

    /**
     * Removes every child widget and drops the search box reference so init can rebuild cleanly.
     */
    private void clearTeleporterWidgets() { for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child); searchBox = null; }
    /**
     * A layout whose compiled gui type is not "teleporter" is replaced by the registered
     * teleporter default. If no default is registered, an empty object is compiled.
     */
    private static CompiledLayout compile(String guiJson) { JsonObject gui = parseObject(guiJson); CompiledLayout compiled = LayoutCompiler.compile(gui); if ("teleporter".equals(compiled.guiType())) return compiled; JsonObject fallback = GuiTypeRegistry.get("teleporter").map(descriptor -> descriptor.defaultLayout()).orElse(new JsonObject()); return LayoutCompiler.compile(fallback); }
    /**
     * Null, malformed or non-object JSON all become an empty object, so callers never need null
     * checks.
     */
    private static JsonObject parseObject(String json) { try { JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json); return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject(); } catch (RuntimeException ignored) { return new JsonObject(); } }
    private static JsonArray array(JsonObject object, String key) { JsonElement value = object == null ? null : object.get(key); return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray(); }
    /**
     * A missing key, JSON null, or a value that cannot be read as a string all give the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) { try { JsonElement value = object == null ? null : object.get(key); return value != null && !value.isJsonNull() ? value.getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static boolean bool(JsonObject object, String key, boolean fallback) { try { JsonElement value = object == null ? null : object.get(key); return value != null && !value.isJsonNull() ? value.getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static int integer(JsonObject object, String key, int fallback) { try { JsonElement value = object == null ? null : object.get(key); return value != null && !value.isJsonNull() ? value.getAsInt() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    /**
     * An optional "<key>TranslationKey" boolean overrides the guess about whether the raw text is
     * a translation key. Blank text falls back to the translated default key, or to empty.
     */
    private static String sourceText(JsonObject source, String key, String fallbackTranslationKey) { String raw = string(source, key, ""); if (!raw.isBlank()) return LorvifenGameEditorText.translateIfKey(raw, bool(source, key + "TranslationKey", LorvifenGameEditorText.looksLikeTranslationKey(raw))); return fallbackTranslationKey == null || fallbackTranslationKey.isBlank() ? "" : I18n.get(fallbackTranslationKey); }
    private static String translated(JsonObject source, String key) { String raw = string(source, key, ""); return LorvifenGameEditorText.translateIfKey(raw, bool(source, key + "TranslationKey", LorvifenGameEditorText.looksLikeTranslationKey(raw))); }
    /**
     * The hover overlay defaults to white at 13%, which gives alpha round(13*2.55) = 33.
     */
    private static int hoverOverlay(JsonObject source) { int color = parseColor(string(source, "hoverOverlayColor", "#FFFFFF"), 0xFFFFFFFF); return withOpacity(color, clamp(integer(source, "hoverOverlayOpacity", 13), 0, 100)); }
    /**
     * Replaces the colour's alpha with opacity percent times 2.55, rounded; 100 gives 255.
     */
    private static int withOpacity(int color, int opacity) { int alpha = Math.round(clamp(opacity, 0, 100) * 2.55F); return (color & 0x00FFFFFF) | (alpha << 24); }
    /**
     * Only 6 hex digits, with or without a leading '#', are accepted, and the result is always
     * fully opaque. 3- or 8-digit forms and bad hex return the fallback.
     */
    private static int parseColor(String value, int fallback) { String clean = value == null ? "" : value.trim(); try { if (clean.startsWith("#")) clean = clean.substring(1); return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Wraps by character count, splitting at the last space within the column limit, or at the
     * limit when there is none. Each line break in the input starts a new paragraph.
     */
    private static List<String> wrap(String value, int columns) { String text = value == null ? "" : value.trim(); if (text.isBlank()) return List.of(); List<String> result = new ArrayList<>(); for (String paragraph : text.split("\\R", -1)) { String remaining = paragraph; while (remaining.length() > columns) { int split = remaining.lastIndexOf(' ', columns); if (split <= 0) split = columns; result.add(remaining.substring(0, split).trim()); remaining = remaining.substring(split).trim(); } result.add(remaining); } return result; }
    private static String firstNonBlank(String... values) { for (String value : values) if (value != null && !value.isBlank()) return value.trim(); return ""; }
    /**
     * The test is half-open, and zero or negative sizes never contain the point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) { return w > 0 && h > 0 && mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Thin wrappers that keep each EditBox call in one place.
     */
    @SuppressWarnings("DataFlowIssue") private static void setBoxBordered(EditBox box, boolean value) { box.setBordered(value); }
    @SuppressWarnings("DataFlowIssue") private static void setBoxMaxLength(EditBox box, int value) { box.setMaxLength(value); }
    @SuppressWarnings("DataFlowIssue") private static void setBoxTextColor(EditBox box, int value) { box.setTextColor(value); }
    @SuppressWarnings("DataFlowIssue") private static void setBoxValue(EditBox box, String value) { box.setValue(value == null ? "" : value); }
    @SuppressWarnings("DataFlowIssue") private static void setBoxResponder(EditBox box, Consumer<String> responder) { box.setResponder(responder); }
    /**
     * A null target is treated as not handling the click.
     */
    @SuppressWarnings("DataFlowIssue") private static boolean invokeMouseClicked(GuiEventListener target, double x, double y, int button) { return target != null && DrmInput.mouseClicked(target, x, y, button); }
    @SuppressWarnings("DataFlowIssue") private void invokeFocus(GuiEventListener target) { setFocused(target); }
}
