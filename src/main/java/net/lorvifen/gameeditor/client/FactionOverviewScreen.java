/*
 * Shows a searchable, scrollable list of factions from a FactionOverviewSnapshot, plus detail
 * panels (banner, icon, name, status, points, progress, next state, descriptions) for the selected
 * faction, all placed by a layout compiled from the snapshot's runtime GUI JSON. Each render pass
 * walks the compiled layout elements and records the live list and close-button rectangles, the
 * row metrics and the scrollbar geometry in fields. The mouse handlers then hit-test against those
 * fields, so input always reflects the last drawn frame. The search box writes the query, and
 * filteredEntries and ensureSelection derive the visible rows and the selected faction id from it.
 * applySnapshot swaps in new data while keeping the query and selection, and onClose notifies
 * FactionNetwork once.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.faction.FactionNetwork;
import net.lorvifen.gameeditor.faction.FactionOverviewSnapshot;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.faction.FactionTextStyleSupport;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiTextureOpacity;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class FactionOverviewScreen extends DrmCustomBackgroundScreen {
    /**
     * One shared layout renderer resolves element rectangles both while drawing and in
     * componentRect, so widget placement and drawn surfaces use the same geometry.
     */
    private static final net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer LAYOUT_RENDERER =
            net.lorvifen.gameeditor.layout.ScreenLayoutRuntimeRenderer.INSTANCE;

    /**
     * Image textures for backgrounds and media are loaded through this per-screen loader and
     * released in both onClose and removed.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("faction_runtime");
    private FactionOverviewSnapshot snapshot;
    private net.lorvifen.gameeditor.hud.CompiledLayout layout;
    private EditBox searchBox;
    /**
     * Kept outside the EditBox so init can rebuild the box and restore the typed text after a
     * snapshot refresh or resize.
     */
    private String query = "";
    /**
     * -1 means no selection; ensureSelection replaces it with the first filtered entry when the id
     * is not found in the snapshot.
     */
    private int selectedFactionId = -1;
    /**
     * Pixel offset into the list content, measured from the top of the first row; it is clamped
     * against factionMetrics whenever the list is drawn, wheeled or dragged.
     */
    private int scroll;
    /**
     * Reset to empty at the start of every frame and set only when a faction_list element is
     * drawn; an empty rect has zero size, so inside() rejects it and list clicks and wheel events
     * do nothing.
     */
    private net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect listRect = net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Like listRect, this is refreshed per frame by renderCloseButton and stays empty when the
     * layout has no close button, which disables the close click.
     */
    private net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect closeRect = net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Base row height; renderFactionList overwrites it from the element's rowHeight each frame,
     * clamped to 20..96.
     */
    private int listRowHeight = 42;
    /**
     * Per-row heights and gap computed in renderFactionList; click hit-testing, wheel clamping and
     * thumb dragging all read this last-drawn version.
     */
    private net.lorvifen.gameeditor.layout.LabelFlowLayout.Rows factionMetrics = new net.lorvifen.gameeditor.layout.LabelFlowLayout.Rows(java.util.List.of(), 0);
    /**
     * Geometry used only for hit-testing and dragging the list thumb; the visible bar itself is
     * painted by renderScrollbar.
     */
    private EditorFlyoutUi.Scrollbar factionBar = new EditorFlyoutUi.Scrollbar(0, 0, 0, 0, 0, 0, false);
    /**
     * Viewport group for the long description; beginFrame is called each render, and it gets first
     * chance at clicks, drags, releases and wheel events.
     */
    private final LabelViewportGroup fullDescriptions = new LabelViewportGroup();
    /**
     * Non-zero while the list thumb is being dragged; it is set by clickPixelBar and cleared on
     * any mouse release.
     */
    private int draggingPixelList;
    /**
     * Distance from the thumb's top to the point where it was grabbed, so dragging keeps the thumb
     * under the cursor instead of jumping.
     */
    private int pixelGrab;

    /**
     * Computes scrollbar geometry for a content height of total scrolled by offset. Example: rect
     * height 200, total 400, offset 100 gives track h 196, thumb max(14, 196*200/400) = 98, max
     * scroll 200 and thumb top y+2+(196-98)*100/200 = y+51; the bar is enabled only when max > 0.
     */
    private EditorFlyoutUi.Scrollbar pixelBar(
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            JsonObject source,
            int total,
            int offset) {
        // Track height leaves 2 px above and below, with a floor of 1 so a tiny rect still yields
        // a positive divisor.
        int h = Math.max(1, rect.height() - 4);
        // Width is clamped into the rect and the inset to the space left over, so the bar never
        // extends past the rect's right edge.
        int w = clamp(integer(source, "scrollbarWidth", 4), 1, Math.max(1, rect.width()));
        int inset = clamp(
                integer(source, "scrollbarRightInset", 2),
                0,
                Math.max(0, rect.width() - w));
        // The minimum thumb length is capped at the track height so the thumb can still fit.
        int min = clamp(integer(source, "scrollbarMinThumbHeight", 14), 1, h);
        // Thumb length is proportional to visible/total, at least the minimum and at most the
        // whole track.
        int thumb = Math.min(
                h,
                Math.max(min, h * Math.max(1, rect.height()) / Math.max(1, total)));
        // Maximum scroll offset; zero when content fits, which disables the bar and avoids the
        // division by zero below through the max(1, ...) guard.
        int max = Math.max(0, total - rect.height());
        return new EditorFlyoutUi.Scrollbar(
                rect.x() + rect.width() - w - inset,
                rect.y() + 2,
                w,
                h,
                rect.y() + 2 + (h - thumb) * offset / Math.max(1, max),
                thumb,
                max > 0);
    }

    /**
     * Draws a text label through GuiComponentLabelViewport inside the rect shrunk by 4 px on each
     * side and 2 px top and bottom, never below 1 px, using the current scaled render profile; the
     * key tells separate labels apart.
     */
    private void fullLabel(
            GuiGraphicsExtractor graphics,
            Object key,
            String text,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            int color,
            boolean centered) {
        GuiComponentLabelViewport.draw(
                graphics,
                font,
                key,
                text,
                rect.x() + 4,
                rect.y() + 2,
                Math.max(1, rect.width() - 8),
                Math.max(1, rect.height() - 4),
                color,
                1f,
                centered,
                runtimeRenderProfile());
    }

    /**
     * Compiles the layout right away and picks a selection, so the first render has data; widgets
     * are created later when the screen framework calls init.
     */
    FactionOverviewScreen(FactionOverviewSnapshot snapshot) {
        super(LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.faction_overview.title")));
        this.snapshot = snapshot;
        this.layout = compile(snapshot);
        // With a fresh screen and an empty query this selects the first snapshot entry, or -1 when
        // there are no entries.
        ensureSelection();
    }

    /**
     * Replaces the data shown on an open screen; a null snapshot is ignored so the old data stays
     * visible.
     */
    void applySnapshot(FactionOverviewSnapshot next) {
        if (next == null) {
            return;
        }
        int previousId = selectedFactionId;
        String previousQuery = query;
        snapshot = next;
        layout = compile(next);
        selectedFactionId = previousId;
        query = previousQuery;
        // If the previously selected faction is gone from the new snapshot, selection falls back
        // to the first entry that matches the query.
        ensureSelection();
        // Clamps against the metrics and list rect from the last frame; the next render clamps
        // again against the new rows.
        clampScroll();
        // Rebuilds the search box so its position follows the new layout and it shows the
        // preserved query.
        init();
    }

    @Override
    protected void init() {
        // Removes all existing widgets first so repeated init calls (resize, snapshot refresh) do
        // not stack search boxes.
        clearWidgets();
        // Uses the layout's search bar element if present; otherwise the design-space box 22,24
        // sized 292x24 is scaled into the stage.
        net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect = componentRect(
                "faction_search_bar",
                "faction_search_bar",
                22,
                24,
                292,
                24
        );
        // The box is inset 6 px horizontally and 5 px vertically inside the bar, with a floor of
        // 20x10 px.
        searchBox = new EditBox(
                font,
                rect.x() + 6,
                rect.y() + 5,
                Math.max(20, rect.width() - 12),
                Math.max(10, rect.height() - 10),
                LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.faction_overview.search")));
        setBoxBordered(searchBox, false);
        setBoxMaxLength(searchBox, 64);
        setBoxValue(searchBox, query);
        // Each edit resets scroll to the top because the filtered row set changes. Selection is
        // only replaced when the selected id is missing from the whole snapshot, so a faction
        // hidden by the filter keeps its detail panels.
        setBoxResponder(searchBox, value -> {
            query = value == null ? "" : value;
            scroll = 0;
            ensureSelection();
        });
        // Registered as a renderable child so super.render draws it over the layout and
        // handleMouseClicked can route clicks to it.
        addRenderableWidget(this.searchBox);
    }

    @Override
    public void render(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderScreen(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderScreenWithTilePolicy(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderScreenWithTilePolicy(
            GuiGraphicsExtractor guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Both label helpers get their per-frame reset before any label is drawn in this pass.
        GuiComponentLabelViewport.beginFrame(this);
        fullDescriptions.beginFrame();
        // Dims the whole screen behind the stage.
        guiGraphics.fill(0, 0, this.width, this.height, 0xD90B1016);
        // The context fixes the centered, scaled stage and carries the mouse position for the
        // renderer.
        net.lorvifen.gameeditor.layout.LayoutRenderContext context = renderContext(mouseX, mouseY);
        renderStageBackground(guiGraphics, context);
        // Cleared before the element loop so a rect from an older layout cannot be hit after the
        // layout changes.
        listRect = net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect.empty();
        closeRect = net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect.empty();
        // Elements draw in layout order, so later elements paint over earlier ones.
        for (CompiledLayoutElement element : layout.elements()) {
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT_RENDERER.rectFor(
                    layout,
                    element,
                    context
            );
            renderElement(guiGraphics, element, rect, mouseX, mouseY);
        }
        // Status messages are drawn over the layout, centered horizontally but never closer than
        // 12 px to the left edge.
        if (!snapshot.available()) {
            String message = I18n.get("screen.lorvifen.faction_overview.unavailable");
            int x = Math.max(12, (this.width - font.width(message)) / 2);
            guiGraphics.text(font, message, x, this.height / 2, 0xFFFFA870, false);
        } else if (snapshot.entries().isEmpty()) {
            String message = I18n.get("screen.lorvifen.faction_overview.empty");
            guiGraphics.text(
                    font,
                    message,
                    Math.max(12, (this.width - font.width(message)) / 2),
                    this.height / 2,
                    0xFFAEB7C5,
                    false
            );
        }
        // Called last so widgets such as the search box appear on top of the layout surfaces.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Paints the stage: if the skin draws a main surface nothing else is drawn; otherwise a color
     * fill, then a fitted background image, then an overlay color are layered in that order.
     */
    private void renderStageBackground(
            GuiGraphicsExtractor guiGraphics,
            net.lorvifen.gameeditor.layout.LayoutRenderContext context) {
        int x = context.stageX();
        int y = context.stageY();
        int w = context.stageWidth();
        int h = context.stageHeight();
        if (GuiSpriteComponentSkin.drawMainSurface(
                guiGraphics,
                runtimeRenderProfile(),
                x,
                y,
                w,
                h,
                layout.backgroundColor())) {
            return;
        }
        if (!layout.backgroundColorNone()) {
            guiGraphics.fill(x, y, x + w, y + h, layout.backgroundColor());
        }
        if (!layout.backgroundImage().isBlank()) {
            // A texture that the loader cannot provide is skipped silently, leaving just the color
            // layers.
            Identifier texture = imageAssetLoader.texture(layout.backgroundImage());
            int[] size = imageAssetLoader.size(layout.backgroundImage());
            if (texture != null) {
                net.lorvifen.gameeditor.layout.LayoutCrop crop = layout.backgroundImageCrop();
                GuiImageAssetLoader.drawFitted(
                        guiGraphics,
                        texture,
                        x,
                        y,
                        w,
                        h,
                        size,
                        crop.enabled(),
                        crop.x(),
                        crop.y(),
                        crop.width(),
                        crop.height(),
                        layout.backgroundImageFit(),
                        runtimeRenderProfile().spritePolicy().coordinateScale());
            }
        }
        // The overlay is drawn after the image, so it can tint the picture.
        if (!layout.backgroundOverlayColorNone()) {
            guiGraphics.fill(x, y, x + w, y + h, layout.backgroundOverlayColor());
        }
    }

    /**
     * Runs the element's drawing inside the tile policy derived from the layout's sprite policy
     * and the element's own JSON.
     */
    private void renderElement(
            GuiGraphicsExtractor guiGraphics,
            CompiledLayoutElement element,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX,
            int mouseY) {
        GuiImageAssetLoader.withTilePolicy(
                GuiImageAssetLoader.componentTilePolicy(layout.renderProfile().spritePolicy(), element.source()),
                () -> renderElementForComponentTile(guiGraphics, element, rect, mouseX, mouseY));
    }

    /**
     * Draws the skinned surface first, then type-specific content, then an outline. A textured
     * surface suppresses the outline; element types ending in "_button" are passed to the skin as
     * buttons.
     */
    private void renderElementForComponentTile(
            GuiGraphicsExtractor guiGraphics,
            CompiledLayoutElement element,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX,
            int mouseY) {
        String type = element.type();
        boolean texturedSurface = false;
        if (!element.fillNone()) {
            texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(
                    guiGraphics,
                    runtimeRenderProfile(),
                    type,
                    rect.x(),
                    rect.y(),
                    rect.width(),
                    rect.height(),
                    element.fillColor(),
                    type.endsWith("_button"),
                    false);
        }
        // Unknown element types fall through to renderGeneric, which shows the element's "text"
        // property.
        switch (type) {
            case "faction_search_bar" -> renderSearchBackground(guiGraphics, element, rect);
            case "faction_list" -> renderFactionList(guiGraphics, element, rect, mouseX, mouseY);
            case "faction_banner" -> renderBanner(guiGraphics, rect);
            case "faction_icon" -> renderSelectedIcon(guiGraphics, rect);
            // Name, status and points use the selected entry and render as empty strings when
            // nothing is selected.
            case "faction_name" -> renderSelectedText(
                    guiGraphics,
                    rect,
                    selected() == null ? "" : localized(selected().factionName()),
                    0xFFF1F5F9);
            case "faction_status" -> renderSelectedText(
                    guiGraphics,
                    rect,
                    selected() == null ? "" : localized(selected().stateName()),
                    selectedColor());
            case "faction_points" -> renderSelectedText(
                    guiGraphics,
                    rect,
                    selected() == null
                            ? ""
                            : I18n.get("screen.lorvifen.faction_overview.points",
                                    selected().points()),
                    0xFFD8DDE8);
            case "faction_progress" -> renderProgress(guiGraphics, element, rect);
            case "faction_next_state" -> renderNextState(guiGraphics, element, rect);
            case "faction_state_description" -> renderStateDescription(guiGraphics, element, rect);
            case "faction_description" -> renderDescription(guiGraphics, rect);
            case "faction_close_button" -> renderCloseButton(guiGraphics, element, rect, mouseX, mouseY);
            default -> renderGeneric(guiGraphics, element, rect);
        }
        // Outlines are drawn only for flat surfaces; a skin texture already provides its own
        // border.
        if (!element.borderNone() && !texturedSurface) {
            guiGraphics.outline(
                    rect.x(),
                    rect.y(),
                    rect.width(),
                    rect.height(),
                    element.borderColor()
            );
        }
    }

    private void renderSearchBackground(
            GuiGraphicsExtractor guiGraphics,
            CompiledLayoutElement element,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        // The component surface is already drawn by the skin in renderElementForComponentTile.
    }

    /**
     * Lays out and draws all filtered rows, recording listRect, listRowHeight, factionMetrics and
     * factionBar that input handling depends on. Row heights grow to fit wrapped name and status
     * text, and scroll is clamped to the new total before drawing.
     */
    private void renderFactionList(
            GuiGraphicsExtractor graphics,
            CompiledLayoutElement element,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX,
            int mouseY) {
        listRect = rect;
        JsonObject source = element.source();
        // Row height and icon size are clamped so the icon always fits with at least 6 px to spare
        // inside the minimum row.
        listRowHeight = clamp(integer(source, "rowHeight", 42), 20, 96);
        int iconSize = clamp(integer(source, "iconSize", 24), 8, Math.max(8, listRowHeight - 6));
        int gap = clamp(integer(source, "rowGap", 3), 0, 16);
        boolean showName = bool(source, "showName", true);
        boolean showStatus = bool(source, "showStatus", true);
        boolean showPoints = bool(source, "showPoints", true);
        List<FactionOverviewSnapshot.Entry> entries = filteredEntries();
        // Reserves a points column as wide as the widest points number plus 10 px, so all counts
        // line up; it is zero when the list is empty or points are hidden.
        int pointW = showPoints
                ? entries.stream().mapToInt(e -> font.width(Integer.toString(e.points()))).max().orElse(0) + 10
                : 0;
        // Example: rect width 300, icon 24, widest points 24 px (pointW 34) gives text width
        // 300-24-34-34 = 208; the fixed 34 px covers padding around the icon and text.
        int textWidth = Math.max(1, rect.width() - iconSize - pointW - 34);
        java.util.ArrayList<Integer> heights = new java.util.ArrayList<>();
        for (FactionOverviewSnapshot.Entry entry : entries) {
            int nameH = showName
                    ? EditorLabelUi.wrappedHeight(
                    font,
                    LorvifenGameEditorText.literal(localized(entry.factionName())),
                    textWidth)
                    : 0;
            int stateH = showStatus
                    ? EditorLabelUi.wrappedHeight(
                    font,
                    LorvifenGameEditorText.literal(localized(entry.stateName())),
                    textWidth)
                    : 0;
            // A row is at least the configured height; longer wrapped text adds 14 px of padding,
            // matching the 7 px top offset used when drawing.
            heights.add(Math.max(listRowHeight, nameH + stateH + 14));
        }
        factionMetrics = new net.lorvifen.gameeditor.layout.LabelFlowLayout.Rows(heights, gap);
        // Clamping here keeps scroll valid after filtering or a snapshot refresh shrinks the
        // content.
        scroll = factionMetrics.clampScroll(scroll, rect.height());
        // Clips row drawing to the list rect so rows scrolled partly out of view are cut off.
        GuiPoseScissor.push(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        for (int i = 0; i < entries.size(); i++) {
            FactionOverviewSnapshot.Entry entry = entries.get(i);
            int rowY = rect.y() + factionMetrics.top(i) - scroll;
            int h = factionMetrics.height(i);
            // Rows entirely above or below the visible band are skipped.
            if (rowY + h <= rect.y() || rowY >= rect.y() + rect.height()) {
                continue;
            }
            boolean selected = entry.factionId() == selectedFactionId;
            // The hover box is the visible part of the row, so a partly scrolled row cannot be
            // hovered from outside the list.
            boolean hovered = inside(
                    mouseX,
                    mouseY,
                    rect.x(),
                    Math.max(rowY, rect.y()),
                    rect.width(),
                    Math.min(rowY + h, rect.y() + rect.height()) - Math.max(rowY, rect.y()));
            // Background precedence is selected, then hovered, then the element fill; a fill of
            // none gives 0, a fully transparent color.
            int background = selected
                    ? parseColor(string(source, "selectedColor", "#4A4F57"), 0xFF4A4F57)
                    : hovered
                    ? parseColor(string(source, "hoverColor", "#2B3B50"), 0xFF2B3B50)
                    : element.fillNone() ? 0 : element.fillColor();
            // The skin's list card is used when it draws; otherwise a flat fill inset 2 px from
            // each side.
            if (!GuiSpriteComponentSkin.drawListCard(
                    graphics,
                    runtimeRenderProfile(),
                    rect.x() + 2,
                    rowY,
                    rect.width() - 4,
                    h,
                    selected,
                    hovered)) {
                graphics.fill(rect.x() + 2, rowY, rect.x() + rect.width() - 2, rowY + h, background);
            }
            int iconX = rect.x() + 8;
            int textX = iconX + iconSize + 8;
            // The icon is vertically centered in the row.
            renderIcon(graphics, entry, iconX, rowY + (h - iconSize) / 2, iconSize, iconSize);
            int ty = rowY + 7;
            if (showName) {
                // drawWrapped returns the height it used, so the status line starts directly below
                // however many lines the name wrapped into.
                ty += EditorLabelUi.drawWrapped(
                        graphics,
                        font,
                        LorvifenGameEditorText.literal(localized(entry.factionName())),
                        textX,
                        ty,
                        textWidth,
                        0xFFF1F5F9,
                        false);
            }
            if (showStatus) {
                EditorLabelUi.drawWrapped(
                        graphics,
                        font,
                        LorvifenGameEditorText.literal(localized(entry.stateName())),
                        textX,
                        ty,
                        textWidth,
                        parseColor(entry.stateColor(), 0xFFD8DDE8),
                        false);
            }
            if (showPoints) {
                String points = Integer.toString(entry.points());
                // Points are right-aligned 12 px from the list edge and vertically centered for a
                // 9 px line.
                graphics.text(
                        font,
                        points,
                        rect.x() + rect.width() - font.width(points) - 12,
                        rowY + (h - 9) / 2,
                        0xFFAEB7C5,
                        false);
            }
        }
        graphics.nextStratum();
        // Clipping ends before the scrollbar is drawn, so the bar is not cut by the row scissor.
        graphics.disableScissor();
        // Hit-test geometry is rebuilt from the same total and scroll as the painted bar.
        factionBar = pixelBar(rect, source, factionMetrics.totalHeight(), scroll);
        renderScrollbar(graphics, source, rect, factionMetrics.totalHeight(), rect.height());
    }

    /**
     * Paints the list scrollbar, or nothing when content fits. Example: rect height 200, total
     * 400, visible 200, scroll 100 gives thumb max(16, round(196*0.5)) = 98, max scroll 200 and
     * thumb top y+2+round(98*0.5) = y+51.
     */
    private void renderScrollbar(
            GuiGraphicsExtractor graphics,
            JsonObject source,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            int total,
            int visible) {
        if (total <= visible) {
            return;
        }
        int width = clamp(integer(source, "scrollbarWidth", 5), 2, 14);
        int x = rect.x() + rect.width() - width - 2;
        // A "#RRGGBB" value parses as fully opaque, so the default track is 0xFF202A36; the
        // semi-transparent fallback applies only when the configured string does not parse.
        int track = parseColor(string(source, "scrollbarTrackColor", "#202A36"), 0x88202A36);
        int thumb = parseColor(string(source, "scrollbarThumbColor", "#6FA8FF"), 0xFF6FA8FF);
        int thumbH = Math.max(
                clamp(integer(source, "scrollbarMinThumbHeight", 16), 6, rect.height()),
                Math.round((rect.height() - 4) * ((float) visible / total)));
        int maxScroll = Math.max(1, total - visible);
        int thumbY = rect.y() + 2 + Math.round(
                (rect.height() - 4 - thumbH) * ((float) scroll / maxScroll));
        // When the skin draws the scrollbar, the flat track and thumb fills are skipped.
        if (DrmUiSkinRenderer.drawScrollbar(
                graphics,
                runtimeRenderProfile(),
                x,
                rect.y() + 2,
                width,
                rect.height() - 4,
                thumbY,
                thumbH,
                true,
                false)) {
            return;
        }
        graphics.fill(x, rect.y() + 2, x + width, rect.y() + rect.height() - 2, track);
        graphics.fill(x, thumbY, x + width, thumbY + thumbH, thumb);
    }

    /**
     * The banner appears only for a selected faction; a missing or undrawable banner leaves the
     * area empty.
     */
    private void renderBanner(GuiGraphicsExtractor graphics,
                              net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        FactionOverviewSnapshot.Entry entry = selected();
        if (entry != null) {
            renderMedia(graphics, entry.bannerMedia(), rect.x(), rect.y(), rect.width(), rect.height());
        }
    }

    private void renderSelectedIcon(GuiGraphicsExtractor graphics,
                                    net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        FactionOverviewSnapshot.Entry entry = selected();
        if (entry != null) {
            renderIcon(graphics, entry, rect.x(), rect.y(), rect.width(), rect.height());
        }
    }

    /**
     * Draws the entry's icon media, or else the first character of the localized faction name,
     * upper-cased, centered in the box; a blank name shows "?".
     */
    private void renderIcon(
            GuiGraphicsExtractor graphics,
            FactionOverviewSnapshot.Entry entry,
            int x,
            int y,
            int w,
            int h) {
        if (renderMedia(graphics, entry.iconMedia(), x, y, w, h)) {
            return;
        }
        String factionName = localized(entry.factionName());
        // offsetByCodePoints takes a whole code point, so a name starting with a surrogate pair is
        // not cut in half.
        final int firstEnd = factionName.isBlank() ? 0 : factionName.offsetByCodePoints(0, 1);
        String initial = factionName.isBlank()
                ? "?"
                : factionName.substring(0, firstEnd).toUpperCase(Locale.ROOT);
        graphics.text(
                font,
                initial,
                x + Math.max(1, (w - font.width(initial)) / 2),
                y + Math.max(1, (h - 8) / 2),
                0xFFFFFFFF,
                false);
    }

    /**
     * The key includes the rect position, so each element drawn through here gets its own label
     * viewport.
     */
    private void renderSelectedText(
            GuiGraphicsExtractor graphics,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            String text,
            int color) {
        fullLabel(
                graphics,
                List.of("faction-text", rect.x(), rect.y()),
                text,
                rect,
                color,
                false);
    }

    /**
     * Fills the bar in proportion to progress, inset 1 px. Example: width 102 and progress 0.25
     * give round(100*0.25) = 25 px, colored with the state color or blue by default; a label is
     * then centered on top.
     */
    private void renderProgress(GuiGraphicsExtractor graphics,
                                CompiledLayoutElement element,
                                net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        FactionOverviewSnapshot.Entry entry = selected();
        double progress = entry == null ? 0.0D : entry.progress();
        int fill = (int) Math.round(Math.max(0, rect.width() - 2) * progress);
        if (fill > 0) {
            graphics.fill(
                    rect.x() + 1,
                    rect.y() + 1,
                    rect.x() + 1 + fill,
                    rect.y() + rect.height() - 1,
                    entry == null ? 0xFF6FA8FF : parseColor(entry.stateColor(), 0xFF6FA8FF));
        }
        JsonObject source = element.source();
        // An explicit labelMode wins; without it, the showRemaining flag picks "remaining"
        // (default) or "none".
        String labelMode = source.has("labelMode")
                ? string(source, "labelMode", "absolute")
                : bool(source, "showRemaining", true) ? "remaining" : "none";
        boolean showStateName = bool(source, "showStateName", true);
        boolean showAtMax = bool(source, "showAtMax", true);
        String text = progressText(entry, labelMode, showStateName, showAtMax);
        FactionLabelLayout.drawCentered(
                graphics,
                font,
                text,
                rect.x(),
                rect.y(),
                rect.width(),
                rect.height(),
                0xFFFFFFFF,
                2,
                runtimeRenderProfile());
    }

    /**
     * Builds the progress label. "none" or no selection gives "", a faction with no next threshold
     * or a blank next-state name gives the max-state text (or "" when showAtMax is off),
     * "remaining" shows points to next, and "tier" shows progress within the current state band;
     * any other mode is absolute.
     */
    private String progressText(FactionOverviewSnapshot.Entry entry, String labelMode,
                                boolean showStateName, boolean showAtMax) {
        if (entry == null || "none".equalsIgnoreCase(labelMode)) {
            return "";
        }
        if (entry.nextMinPoints() == null || entry.nextStateName().isBlank()) {
            return showAtMax ? I18n.get("screen.lorvifen.faction_overview.max_state") : "";
        }
        // Trimmed and lower-cased so " Tier " matches; a null mode means absolute.
        String mode = labelMode == null ? "absolute" : labelMode.trim().toLowerCase(Locale.ROOT);
        if ("remaining".equals(mode)) {
            return I18n.get("screen.lorvifen.faction_overview.to_next", entry.pointsToNext());
        }
        if ("tier".equals(mode) && entry.stateMinPoints() != null) {
            // Example: state minimum 100, next minimum 250 and 180 points give span 150 and
            // current 80; current is clamped into 0..span and span is at least 1.
            int span = Math.max(1, entry.nextMinPoints() - entry.stateMinPoints());
            int current = clamp(entry.points() - entry.stateMinPoints(), 0, span);
            return showStateName
                    ? I18n.get(
                    "screen.lorvifen.faction_overview.progress_tier_named",
                    localized(entry.stateName()),
                    current,
                    span)
                    : I18n.get("screen.lorvifen.faction_overview.progress_tier", current, span);
        }
        // Also used for "tier" when the entry has no state minimum.
        return showStateName
                ? I18n.get(
                "screen.lorvifen.faction_overview.progress_absolute_named",
                localized(entry.stateName()),
                entry.points(),
                entry.nextMinPoints())
                : I18n.get(
                "screen.lorvifen.faction_overview.progress_absolute",
                entry.points(),
                entry.nextMinPoints());
    }

    /**
     * Shows the next state name with the points still needed, or the max-state text when there is
     * no next step; at max with showAtMax off, nothing is drawn.
     */
    private void renderNextState(GuiGraphicsExtractor graphics,
                                 CompiledLayoutElement element,
                                 net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        FactionOverviewSnapshot.Entry entry = selected();
        if (entry == null) {
            return;
        }
        String text;
        int color;
        if (entry.nextStateName().isBlank() || entry.nextMinPoints() == null) {
            if (!bool(element.source(), "showAtMax", true)) {
                return;
            }
            text = I18n.get("screen.lorvifen.faction_overview.max_state");
            // At max the state's own color is used; otherwise the next state's color, falling back
            // to the element text color.
            color = parseColor(entry.stateColor(), element.textColor());
        } else {
            text = I18n.get(
                    "screen.lorvifen.faction_overview.next_state",
                    localized(entry.nextStateName()),
                    entry.pointsToNext());
            color = parseColor(entry.nextStateColor(), element.textColor());
        }
        FactionLabelLayout.drawCentered(
                graphics,
                font,
                text,
                rect.x(),
                rect.y(),
                rect.width(),
                rect.height(),
                color,
                2,
                runtimeRenderProfile());
    }

    /**
     * Nothing is drawn for a blank state description.
     */
    private void renderStateDescription(GuiGraphicsExtractor graphics,
                                        CompiledLayoutElement element,
                                        net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        FactionOverviewSnapshot.Entry entry = selected();
        String text = entry == null ? "" : localized(entry.stateDescription());
        if (text.isBlank()) {
            return;
        }
        renderWrappedPlainText(graphics, rect, text, element.textColor());
    }

    private void renderWrappedPlainText(GuiGraphicsExtractor graphics,
                                        net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
                                        String text,
                                        int color) {
        fullLabel(graphics, "faction-state-description", text, rect, color, false);
    }

    /**
     * Draws the selected faction's description as one styled rich-text component inside the rect
     * inset 6 px, aligned as the entry specifies (left when nothing is selected).
     */
    private void renderDescription(GuiGraphicsExtractor graphics,
                                   net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        FactionOverviewSnapshot.Entry entry = selected();
        DynamicDescription dynamic = dynamicDescription(entry);
        TextBoxAlignment alignment = entry == null
                ? TextBoxAlignment.LEFT
                : entry.descriptionAlignment();
        fullDescriptions.drawAligned(
                graphics,
                font,
                "faction-description",
                List.of(RichTextDrawSupport.component(
                        dynamic.text(),
                        commonStyles(dynamic.styles()),
                        0xFFD8DDE8)),
                rect.x() + 6,
                rect.y() + 6,
                Math.max(1, rect.width() - 12),
                Math.max(1, rect.height() - 12),
                0xFFD8DDE8,
                alignment == TextBoxAlignment.CENTER,
                alignment == TextBoxAlignment.RIGHT,
                runtimeRenderProfile(),
                1f);
    }

    private DynamicDescription dynamicDescription(FactionOverviewSnapshot.Entry entry) {
        if (entry == null || entry.description().isBlank()) {
            return new DynamicDescription(
                    I18n.get("screen.lorvifen.faction_overview.no_description"),
                    List.of());
        }
        String authored = entry.description();
        String source = localized(authored);
        // Styles are authored against the raw text; when localization changes the string, they are
        // mapped by resolvedFactionStyles instead of reused.
        List<FactionSettings.TextStyle> sourceStyles = resolvedFactionStyles(
                entry.descriptionStyles(),
                authored.length(),
                source.length(),
                !authored.equals(source));
        String playerName = currentPlayerName();
        // With no player (for example, outside a world) or no token present, the text and styles
        // pass through unchanged.
        if (playerName.isBlank() || !source.contains("@playername")) {
            return new DynamicDescription(source, sourceStyles);
        }
        // String.replace expands every occurrence, which remapDynamicIndex mirrors by walking all
        // occurrences.
        String expanded = source.replace("@playername", playerName);
        List<FactionSettings.TextStyle> remapped = new java.util.ArrayList<>();
        for (FactionSettings.TextStyle style : sourceStyles) {
            // Start and end are remapped separately, because a boundary inside the token snaps to
            // different edges of the replacement.
            int start = remapDynamicIndex(source, style.start(), playerName.length(), false);
            int end = remapDynamicIndex(source, style.end(), playerName.length(), true);
            // Ranges that collapse to nothing after remapping are dropped.
            if (end > start) {
                remapped.add(new FactionSettings.TextStyle(
                        start,
                        end,
                        style.color(),
                        style.bold(),
                        style.italic(),
                        style.underline(),
                        style.strikethrough()));
            }
        }
        return new DynamicDescription(expanded, List.copyOf(remapped));
    }

    /**
     * Null becomes "", and only strings that look like translation keys are translated.
     */
    private static String localized(String value) {
        String raw = value == null ? "" : value;
        return LorvifenGameEditorText.translateIfKey(
                raw,
                LorvifenGameEditorText.looksLikeTranslationKey(raw));
    }

    /**
     * Converts faction styles to the rich-text style type, dropping null and empty or reversed
     * ranges.
     */
    private static List<RichTextStyleSupport.Style> commonStyles(
            List<FactionSettings.TextStyle> styles) {
        if (styles == null || styles.isEmpty()) {
            return List.of();
        }
        List<RichTextStyleSupport.Style> result = new java.util.ArrayList<>();
        for (FactionSettings.TextStyle style : styles) {
            if (style == null || style.end() <= style.start()) {
                continue;
            }
            result.add(new RichTextStyleSupport.Style(
                    style.start(),
                    style.end(),
                    style.color(),
                    style.bold(),
                    style.italic(),
                    style.underline(),
                    style.strikethrough()));
        }
        return List.copyOf(result);
    }

    /**
     * Adapts authored style ranges to the displayed text. If localization changed the text, only
     * styles covering the whole authored string survive, stretched to the whole result; otherwise
     * ranges are clamped into the text. Example: authored length 20, resolved 30 turns 0..20 into
     * 0..30 and drops 5..10; unchanged text of length 20 turns 15..40 into 15..20.
     */
    private static List<FactionSettings.TextStyle> resolvedFactionStyles(
            List<FactionSettings.TextStyle> styles,
            int sourceLength,
            int resolvedLength,
            boolean sourceChanged) {
        // With no styles or empty text there is nothing to map.
        if (styles == null || styles.isEmpty() || resolvedLength <= 0) {
            return List.of();
        }
        List<FactionSettings.TextStyle> result = new java.util.ArrayList<>();
        for (FactionSettings.TextStyle style : styles) {
            if (style == null) {
                continue;
            }
            int start;
            int end;
            if (sourceChanged) {
                if (style.start() != 0 || style.end() < sourceLength) {
                    continue;
                }
                start = 0;
                end = resolvedLength;
            } else {
                start = clamp(style.start(), 0, resolvedLength);
                end = clamp(style.end(), start, resolvedLength);
            }
            if (end > start) {
                result.add(new FactionSettings.TextStyle(
                        start,
                        end,
                        style.color(),
                        style.bold(),
                        style.italic(),
                        style.underline(),
                        style.strikethrough()));
            }
        }
        return List.copyOf(result);
    }

    private static int remapDynamicIndex(
            String source,
            int index,
            int replacementLength,
            boolean endBoundary) {
        String token = "@playername";
        // Out-of-range indexes are clamped to the text before mapping.
        int safe = clamp(index, 0, source.length());
        int delta = 0;
        int search = 0;
        while (true) {
            int tokenStart = source.indexOf(token, search);
            // Stops at the first token at or after the index; earlier tokens have already added
            // their length change to delta.
            if (tokenStart < 0 || safe <= tokenStart) {
                return safe + delta;
            }
            int tokenEnd = tokenStart + token.length();
            if (safe < tokenEnd) {
                return tokenStart + delta
                        + (endBoundary ? replacementLength : 0);
            }
            // Each fully passed token shifts later offsets by the difference between name and
            // token lengths.
            delta += replacementLength - token.length();
            search = tokenEnd;
        }
    }

    private String currentPlayerName() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.player != null
                ? minecraft.player.getDisplayName().getString()
                : "";
    }

    /**
     * Greedily wraps text into half-open line ranges using styled widths. \n, \r and \r\n force
     * breaks; an overlong line breaks at its last whitespace, dropping that space, or at the
     * current character when there is none. The last range is always added, so empty text yields
     * one empty range.
     */
    private List<TextRange> wrapTextRanges(
            String text,
            List<FactionSettings.TextStyle> styles,
            int width) {
        List<TextRange> ranges = new java.util.ArrayList<>();
        String value = text == null ? "" : text;
        // Widths below 20 px are raised to 20 so a narrow box still fits a few characters.
        int maxWidth = Math.max(20, width);
        int lineStart = 0;
        int lastSpace = -1;
        int offset = 0;
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            int next = offset + Character.charCount(codePoint);
            if (codePoint == '\n' || codePoint == '\r') {
                ranges.add(new TextRange(lineStart, offset));
                if (codePoint == '\r' && next < value.length()
                        && value.charAt(next) == '\n') {
                    next++;
                }
                lineStart = next;
                lastSpace = -1;
                offset = next;
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                lastSpace = offset;
            }
            // The lineStart < offset test keeps at least one character per line, so a single
            // character wider than the line cannot loop forever.
            if (styledDescriptionWidth(value, lineStart, next, styles) > maxWidth
                    && lineStart < offset) {
                int end = lastSpace > lineStart ? lastSpace : offset;
                ranges.add(new TextRange(lineStart, end));
                lineStart = lastSpace > lineStart ? lastSpace + 1 : offset;
                lastSpace = -1;
                // offset is not advanced here; the same character is measured again against the
                // new line start.
                continue;
            }
            offset = next;
        }
        ranges.add(new TextRange(lineStart, value.length()));
        return ranges;
    }

    /**
     * Measures the text between start and end by splitting it into runs of identical style and
     * summing each run's width, since bold changes glyph widths. Bounds are clamped, and null text
     * gives 0.
     */
    private int styledDescriptionWidth(
            String text,
            int start,
            int end,
            List<FactionSettings.TextStyle> styles) {
        int safeStart = clamp(start, 0, text == null ? 0 : text.length());
        int safeEnd = clamp(end, safeStart, text == null ? 0 : text.length());
        int width = 0;
        int segmentStart = safeStart;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, safeStart);
        for (int offset = safeStart; offset < safeEnd; offset += Character.charCount(text.codePointAt(offset))) {
            FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, offset);
            if (!sameTextStyle(active, next)) {
                width += styledSegmentWidth(text.substring(segmentStart, offset), active);
                segmentStart = offset;
                active = next;
            }
        }
        if (segmentStart < safeEnd) {
            width += styledSegmentWidth(text.substring(segmentStart, safeEnd), active);
        }
        return width;
    }

    /**
     * Measures a segment with legacy formatting codes for bold, italic, underline and
     * strikethrough prepended, so the font measures it with that styling; color does not affect
     * width.
     */
    private int styledSegmentWidth(String segment, FactionSettings.TextStyle style) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        StringBuilder prefix = new StringBuilder();
        if (style != null) {
            if (style.bold()) {
                prefix.append('\u00A7').append('l');
            }
            if (style.italic()) {
                prefix.append('\u00A7').append('o');
            }
            if (style.underline()) {
                prefix.append('\u00A7').append('n');
            }
            if (style.strikethrough()) {
                prefix.append('\u00A7').append('m');
            }
        }
        return font.width(prefix + segment);
    }

    /**
     * Draws a range run by run, in the same way styledDescriptionWidth measures it, advancing the
     * x cursor by each run's drawn width so runs sit side by side.
     */
    private void drawStyledDescriptionRange(
            GuiGraphicsExtractor graphics,
            String text,
            int start,
            int end,
            List<FactionSettings.TextStyle> styles,
            int x,
            int y,
            int defaultColor) {
        int segmentStart = start;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, start);
        int cursorX = x;
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, offset);
            if (!sameTextStyle(active, next)) {
                cursorX += drawStyledSegment(
                        graphics,
                        text.substring(segmentStart, offset),
                        active,
                        cursorX,
                        y,
                        defaultColor);
                segmentStart = offset;
                active = next;
            }
        }
        if (segmentStart < end) {
            drawStyledSegment(
                    graphics,
                    text.substring(segmentStart, end),
                    active,
                    cursorX,
                    y,
                    defaultColor);
        }
    }

    /**
     * Draws one style run with its formatting codes and color (default color when unstyled),
     * returning its width. Underline and strikethrough are additionally drawn as 1 px fills at
     * y+10 and y+5 in the run color.
     */
    private int drawStyledSegment(
            GuiGraphicsExtractor graphics,
            String segment,
            FactionSettings.TextStyle style,
            int x,
            int y,
            int defaultColor) {
        if (segment.isEmpty()) {
            return 0;
        }
        StringBuilder prefix = new StringBuilder();
        if (style != null) {
            if (style.bold()) {
                prefix.append('\u00A7').append('l');
            }
            if (style.italic()) {
                prefix.append('\u00A7').append('o');
            }
            if (style.underline()) {
                prefix.append('\u00A7').append('n');
            }
            if (style.strikethrough()) {
                prefix.append('\u00A7').append('m');
            }
        }
        String render = prefix + segment;
        int color = style == null ? defaultColor : parseColor(style.color(), defaultColor);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Two styles are the same when both are null, the same object, or equal in color and all four
     * flags; ranges are ignored, so adjacent ranges that look identical are merged into one run.
     */
    private static boolean sameTextStyle(
            FactionSettings.TextStyle left,
            FactionSettings.TextStyle right) {
        return left == right || left != null && right != null
                && left.color().equals(right.color())
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    /**
     * Records closeRect for click handling, draws the skinned button when the element has a fill,
     * adds a light hover tint when it is not textured, and centers the localized close label.
     */
    private void renderCloseButton(
            GuiGraphicsExtractor graphics,
            CompiledLayoutElement element,
            net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX,
            int mouseY) {
        closeRect = rect;
        boolean hovered = inside(mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height());
        boolean textured = !element.fillNone() && DrmUiSkinRenderer.drawButton(
                graphics,
                runtimeRenderProfile(),
                rect.x(),
                rect.y(),
                rect.width(),
                rect.height(),
                true,
                hovered,
                UiTextureOpacity.colorAlpha(element.fillColor()));
        if (hovered && !textured) {
            graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), 0x22FFFFFF);
        }
        fullLabel(
                graphics,
                "faction-close",
                I18n.get("screen.lorvifen.faction_overview.close"),
                rect,
                0xFFF1F5F9,
                true);
    }

    /**
     * Shows the element's "text" property, localized, and draws nothing when it is blank.
     */
    private void renderGeneric(GuiGraphicsExtractor graphics,
                               CompiledLayoutElement element,
                               net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        String text = localized(string(element.source(), "text", ""));
        if (!text.isBlank()) {
            fullLabel(
                    graphics,
                    List.of("faction-generic", element.id()),
                    text,
                    rect,
                    element.textColor(),
                    false);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Starts a thumb drag when the press lands on the list scrollbar, storing the grab offset and
     * applying it at once so the list follows the initial press.
     */
    private boolean clickPixelBar(double x, double y) {
        if (!factionBar.contains(x, y)) {
            return false;
        }
        draggingPixelList = 1;
        pixelGrab = factionBar.grabOffset(y);
        dragPixelBar(y);
        return true;
    }

    /**
     * Maps the pointer y to a scroll offset. Example: bar top 102, track 196, thumb 98, grab 10,
     * max 200 and y 161 give (161-102-10)*200/98 = 100.
     */
    private void dragPixelBar(double y) {
        int max = factionMetrics.maxScroll(listRect.height());
        scroll = clamp((int) Math.round((y - factionBar.y() - pixelGrab) * max
                / Math.max(1, factionBar.height() - factionBar.thumbHeight())), 0, max);
    }

    /**
     * An active thumb drag takes every drag event; otherwise the description group, then the label
     * viewports, then the base screen get a chance.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (draggingPixelList != 0) {
            dragPixelBar(y);
            return true;
        }
        return fullDescriptions.dragged(x, y, button)
                || GuiComponentLabelViewport.dragged(this, x, y, button)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Any release ends a thumb drag, whichever button it is.
        boolean used = draggingPixelList != 0;
        draggingPixelList = 0;
        // The non-short-circuit | lets both label helpers see the release even when the first one
        // used it.
        used |= fullDescriptions.released(button)
                | GuiComponentLabelViewport.released(this, button);
        return used || super.mouseReleased(x, y, button);
    }

    /**
     * Routes a click in priority order: label viewports, list scrollbar, close button, list row
     * selection, then child widgets, which get focus when they accept.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (fullDescriptions.clicked(mouseX, mouseY, button)
                || GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && clickPixelBar(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && inside(
                mouseX,
                mouseY,
                closeRect.x(),
                closeRect.y(),
                closeRect.width(),
                closeRect.height())) {
            onClose();
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, listRect.x(), listRect.y(), listRect.width(), listRect.height())) {
            List<FactionOverviewSnapshot.Entry> filtered = filteredEntries();
            // Converts the pointer to content space. Example: mouseY 150, list top 100 and scroll
            // 40 give offset 90, which factionMetrics maps to a row index.
            int index = factionMetrics.at(mouseY - listRect.y() + scroll);
            // Clicks on the gap below the last row fall through to the widgets.
            if (index >= 0 && index < filtered.size()) {
                selectedFactionId = filtered.get(index).factionId();
                return true;
            }
        }
        // Iterates over a copy so a widget that changes the child list while handling the click
        // cannot break the loop.
        for (GuiEventListener listener : java.util.List.copyOf(children())) {
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * Label viewports get the wheel first; over the list, each wheel unit scrolls 24 px, with
     * positive delta moving toward the top, clamped to the content.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        if (fullDescriptions.wheelOverflow(mouseX, mouseY, delta)
                || GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) {
            return true;
        }
        if (inside(mouseX, mouseY, listRect.x(), listRect.y(), listRect.width(), listRect.height())) {
            scroll = factionMetrics.clampScroll(scroll - (int) Math.round(delta * 24.0), listRect.height());
            return true;
        }
        return false;
    }

    /**
     * Ensures FactionNetwork.closeOverview is sent only once even if onClose runs more than once.
     */
    private boolean closeSent;

    @Override
    public void onClose() {
        imageAssetLoader.clear();
        if (!closeSent) {
            closeSent = true;
            FactionNetwork.closeOverview();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        imageAssetLoader.clear();
        super.removed();
    }

    /**
     * Removes every current child, iterating over a copy because removeWidget changes the list,
     * and drops the searchBox reference.
     */
    @Override
    protected void clearWidgets() {
        for (GuiEventListener child : java.util.List.copyOf(super.children())) {
            removeWidget(child);
        }
        searchBox = null;
    }

    /**
     * Builds the layout's render profile at the scale between the design stage and the on-screen
     * stage, so skins and sprite coordinates match the drawn size.
     */
    private UiRenderProfile runtimeRenderProfile() {
        net.lorvifen.gameeditor.layout.LayoutRenderContext context = renderContext(-1, -1);
        double scale = Math.min(
                (double) context.stageWidth() / layout.stageWidth(),
                (double) context.stageHeight() / layout.stageHeight());
        return layout.renderProfile().atScale(scale);
    }

    /**
     * Fits the layout's stage into the screen with a 10 px margin, never enlarging and never
     * shrinking below 0.2, then centers it. Example: screen 480x270, stage 640x360 gives
     * min(460/640, 250/360) of about 0.694, a 444x250 stage at 18,10.
     */
    private net.lorvifen.gameeditor.layout.LayoutRenderContext renderContext(
            int mouseX,
            int mouseY) {
        int margin = 10;
        double scale = Math.min(
                (double) (width - margin * 2) / layout.stageWidth(),
                (double) (height - margin * 2) / layout.stageHeight());
        scale = Math.max(0.2D, Math.min(1.0D, scale));
        int w = Math.max(1, (int) Math.round(layout.stageWidth() * scale));
        int h = Math.max(1, (int) Math.round(layout.stageHeight() * scale));
        return new net.lorvifen.gameeditor.layout.LayoutRenderContext(
                (width - w) / 2,
                (height - h) / 2,
                w,
                h,
                width,
                height,
                1.0D,
                mouseX,
                mouseY
        );
    }

    /**
     * Returns the rect of the first element whose id or type matches; without a match, the given
     * design coordinates are scaled into the stage with a 4 px minimum size.
     */
    private net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect componentRect(
            String id,
            String type,
            int x,
            int y,
            int w,
            int h) {
        net.lorvifen.gameeditor.layout.LayoutRenderContext context = renderContext(0, 0);
        for (CompiledLayoutElement element : layout.elements()) {
            if (id.equals(element.id()) || type.equals(element.type())) {
                return LAYOUT_RENDERER.rectFor(layout, element, context);
            }
        }
        double sx = (double) context.stageWidth() / layout.stageWidth();
        double sy = (double) context.stageHeight() / layout.stageHeight();
        return new net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect(
                context.stageX() + (int) Math.round(x * sx),
                context.stageY() + (int) Math.round(y * sy),
                Math.max(4, (int) Math.round(w * sx)),
                Math.max(4, (int) Math.round(h * sy))
        );
    }

    /**
     * Case-insensitive substring search over the localized faction name, state name and category;
     * a blank query returns the snapshot's own list unfiltered.
     */
    private List<FactionOverviewSnapshot.Entry> filteredEntries() {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isBlank()) {
            return snapshot.entries();
        }
        List<FactionOverviewSnapshot.Entry> result = new java.util.ArrayList<>();
        for (FactionOverviewSnapshot.Entry entry : snapshot.entries()) {
            if (localized(entry.factionName()).toLowerCase(Locale.ROOT).contains(needle)
                    || localized(entry.stateName()).toLowerCase(Locale.ROOT).contains(needle)
                    || localized(entry.category()).toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Searches the whole snapshot, not the filtered list, so the detail panels keep showing a
     * faction the search currently hides.
     */
    private FactionOverviewSnapshot.Entry selected() {
        for (FactionOverviewSnapshot.Entry entry : snapshot.entries()) {
            if (entry.factionId() == selectedFactionId) {
                return entry;
            }
        }
        return null;
    }

    private int selectedColor() {
        FactionOverviewSnapshot.Entry entry = selected();
        return entry == null ? 0xFFD8DDE8 : parseColor(entry.stateColor(), 0xFFD8DDE8);
    }

    /**
     * Keeps a selection that still exists; otherwise picks the first filtered entry, or -1 when
     * the filter matches nothing.
     */
    private void ensureSelection() {
        if (selected() != null) {
            return;
        }
        List<FactionOverviewSnapshot.Entry> filtered = filteredEntries();
        selectedFactionId = filtered.isEmpty() ? -1 : filtered.get(0).factionId();
    }

    /**
     * Uses the metrics and list height from the last drawn frame.
     */
    private void clampScroll() {
        scroll = factionMetrics.clampScroll(scroll, listRect.height());
    }

    /**
     * Draws item or image media fitted into the box and returns true only when something was
     * drawn, so callers can draw a fallback. Item size is the smaller of the box side and itemSize
     * clamped to 8..256, centered.
     */
    private boolean renderMedia(GuiGraphicsExtractor graphics,
                                FactionSettings.Media media,
                                int x,
                                int y,
                                int width,
                                int height) {
        if (media == null || width <= 0 || height <= 0) {
            return false;
        }
        if ("item".equals(media.mode())) {
            Item item = itemFromId(media.itemId());
            if (item == null) {
                return false;
            }
            int size = Math.min(
                    Math.min(width, height),
                    clamp(media.itemSize(), 8, 256)
            );
            ItemRenderUtil.renderScaled(
                    graphics,
                    new ItemStack(item, media.itemCount()),
                    x + Math.max(0, (width - size) / 2),
                    y + Math.max(0, (height - size) / 2),
                    size);
            return true;
        }
        if (media.image().isBlank()) {
            return false;
        }
        Identifier texture = imageAssetLoader.texture(media.image());
        if (texture == null) {
            return false;
        }
        int[] size = imageAssetLoader.size(media.image());
        // When the loader has no size, the authored source dimensions are used if both are
        // positive.
        if (size == null && media.sourceW() > 0 && media.sourceH() > 0) {
            size = new int[]{media.sourceW(), media.sourceH()};
        }
        GuiImageAssetLoader.drawFitted(
                graphics,
                texture,
                x,
                y,
                width,
                height,
                size,
                media.cropEnabled(),
                media.cropX(),
                media.cropY(),
                media.cropW(),
                media.cropH(),
                media.imageFit(),
                runtimeRenderProfile().spritePolicy().coordinateScale());
        return true;
    }

    /**
     * Looks up an item by namespaced id, returning null for blank, unparsable or unregistered ids
     * and for any runtime exception during lookup.
     */
    private static Item itemFromId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            Identifier key = Identifier.tryParse(id);
            return key == null || !BuiltInRegistries.ITEM.containsKey(key) ? null : BuiltInRegistries.ITEM.getValue(key);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Blits a namespaced resource texture over the whole rect with 256 as the region and texture
     * size, returning false when the id is invalid or the resource is absent.
     */
    private boolean drawTexture(GuiGraphicsExtractor graphics, String raw,
                                net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer.RuntimeRect rect) {
        Identifier texture = resourceTexture(raw);
        if (texture == null || !ClientImageCompat.hasResource(texture)) {
            return false;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                texture,
                rect.x(),
                rect.y(),
                0.0F,
                0.0F,
                rect.width(),
                rect.height(),
                256,
                256,
                256,
                256
        );
        return true;
    }

    /**
     * Turns "namespace:path" into an Identifier after trimming and turning backslashes into
     * slashes; strings without a colon, with "..", or starting with "/" are rejected, and leading
     * slashes on the path are stripped. Example: " mod:/textures/a.png" gives mod and
     * textures/a.png.
     */
    private static Identifier resourceTexture(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        if (clean.isBlank() || clean.contains("..") || clean.startsWith("/") || !clean.contains(":")) {
            return null;
        }
        try {
            String[] split = clean.split(":", 2);
            String path = split[1];
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (split[0].isBlank() || path.isBlank()) {
                return null;
            }
            return Identifier.fromNamespaceAndPath(split[0], path);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Compiles the snapshot's runtime GUI JSON; when the result's guiType is not "faction", it
     * compiles an empty JSON object instead.
     */
    private static net.lorvifen.gameeditor.hud.CompiledLayout compile(FactionOverviewSnapshot snapshot) {
        JsonObject gui = snapshot == null ? new JsonObject() : snapshot.runtimeGui();
        net.lorvifen.gameeditor.hud.CompiledLayout compiled = net.lorvifen.gameeditor.hud.LayoutCompiler.compile(gui);
        if (!"faction".equals(compiled.guiType())) {
            compiled = net.lorvifen.gameeditor.hud.LayoutCompiler.compile(new JsonObject());
        }
        return compiled;
    }

    /**
     * Reads an int, returning the fallback for null objects, missing keys, non-primitive values or
     * values that fail to convert, such as "abc".
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Reads a boolean, falling back the same way as integer when the key is missing, non-primitive
     * or fails to convert.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Reads a string, falling back when the key is missing or the value is an object or array.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts only six hex digits, with an optional leading #, and forces full opacity: "#FF8800"
     * gives 0xFFFF8800. Three- or eight-digit strings and bad hex digits return the fallback.
     */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Half-open hit test: the right and bottom edges are outside, and zero-size rects never match,
     * which is how empty rects disable input.
     */
    private static boolean inside(double mouseX,
                                  double mouseY,
                                  int x,
                                  int y,
                                  int w,
                                  int h) {
        return w > 0 && h > 0
                && mouseX >= x
                && mouseY >= y
                && mouseX < x + w
                && mouseY < y + h;
    }

    /**
     * When min exceeds max, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private static boolean invokeMouseClicked(
            GuiEventListener listener,
            double mouseX,
            double mouseY,
            int button) {
        // A null listener never accepts the click.
        return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button);
    }

    private static void setBoxResponder(EditBox box, Consumer<String> responder) {
        box.setResponder(responder);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        // Null is stored as "", so the box always holds a string.
        box.setValue(value == null ? "" : value);
    }

    /**
     * Description text together with style ranges whose offsets index into that same text.
     */
    private record DynamicDescription(
            String text,
            List<FactionSettings.TextStyle> styles) {
    }

    /**
     * Half-open character offsets of one wrapped line: start inclusive, end exclusive.
     */
    private record TextRange(int start, int end) {
    }
}
