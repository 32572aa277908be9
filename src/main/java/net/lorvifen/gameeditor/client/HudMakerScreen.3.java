package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.hudmaker.DrmHudSkinRenderer;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();
    private final EditorLabelList currencyRows = new EditorLabelList();
    private int selectedCurrencyIndex;
    private HudComposition composition = HudComposition.defaults();
    private int labelMouseX;
    private int labelMouseY;
    /**
     * Starts at -1 so the first draw always reveals the initial selection.
     */
    private int lastCurrencySelection = -1;

    /**
     * Screen geometry shared by the workspace and inspector painters.
     */
    private record HudLayout(int screenWidth, int screenHeight, int panelBottom, int railX, int railY, int railW,
                     int mainX, int centerW, int inspectorX, int inspectorW) {
    }

    private void drawHudDefinitionInspector(GuiGraphics graphics, HudLayout layout) {
        JsonObject selected = selectedHudElement();
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.selected"), x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        if (selected == null) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.no_selection"), x, y + 16, -20368, false);
            return;
        }
        // A missing type is treated as GROUP, and case and surrounding spaces are ignored.
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        JsonObject bindingForSource = objectValue(selected, "binding");
        String source = hudBindingSource(bindingForSource);
        drawHudFormText(graphics, stringValue(selected, "id", "element") + " / " + type, x, y + 16, -5767312, false);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.transform"), x, y + 44, -7489537, false);
        int labelY = y + 59;
        drawHudFormText(graphics, "X", x, labelY, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, "Y", x + 118, labelY, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Subtracting -26 puts this row 26 pixels below the X/Y row.
        drawHudFormText(graphics, "W", x, labelY - -26, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, "H", x + 118, labelY - -26, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        int rendererY = y + 122;
        // Groups have no renderer fields, so the form ends after the transform.
        if ("GROUP".equals(type)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.group_hint"), x, rendererY, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.renderer"), x, rendererY, -7489537, false);
        if ("TEXT".equals(type)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.source"), x, rendererY + 7, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            int textLabelY = rendererY + 33;
            // A custom NPC binding adds three key rows, which moves the following labels down from
            // +33 to +111.
            if (isCustomNpcBinding(source)) {
                drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.data_key"), x, rendererY + 33,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_key"), x, rendererY + 59,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_value"), x, rendererY + 85,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                textLabelY = rendererY + 111;
            }
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.text"), x, textLabelY, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.color"), x, textLabelY - -26, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        if ("IMAGE".equals(type)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.skin"), x, rendererY + 7, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.image"), x, rendererY + 33, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.background"), x, rendererY + 59,
                    DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.border"), x, rendererY + 85, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.crop_rect"), x, rendererY + 137,
                    DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "X", x, rendererY + 167, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "Y", x + 118, rendererY + 167, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "W", x, rendererY + 193, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "H", x + 118, rendererY + 193, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        // Any type other than GROUP, TEXT and IMAGE gets the bar form.
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.source"), x, rendererY + 7, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        int barLabelY = rendererY + 33;
        // Same three extra rows as the text form, shifting the bar fields by 78 pixels.
        if (isCustomNpcBinding(source)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.data_key"), x, rendererY + 33, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_key"), x, rendererY + 59, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_value"), x, rendererY + 85, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            barLabelY = rendererY + 111;
        }
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.skin"), x, barLabelY, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.fill_mode"), x, barLabelY - -26, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.fill"), x, barLabelY - -52, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.loss"), x, barLabelY - -78, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.background"), x, barLabelY - -104, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.border"), x, barLabelY - -130, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.loss_delay"), x, barLabelY - -156, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.loss_duration"), x + 118, barLabelY - -156,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawHudDefinitionCanvas(GuiGraphics graphics, JsonObject draft, int x, int y, int width, int height) {
        final int stageW = 960;
        final int stageH = 540;
        // Fits the 960x540 stage into the area, clamped to 0.1..4. For a 480x400 area the scale is
        // min(0.5, 0.74) = 0.5, giving a 480x270 canvas offset 65 pixels down.
        float scale = Math.min((float) width / stageW, (float) height / stageH);
        scale = Math.max(0.1f, Math.min(4.0f, scale));
        int canvasW = Math.max(1, Math.round(stageW * scale));
        int canvasH = Math.max(1, Math.round(stageH * scale));
        int canvasX = x + Math.max(0, (width - canvasW) / 2);
        int canvasY = y + Math.max(0, (height - canvasH) / 2);
        graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, -15722718);
        graphics.renderOutline(canvasX, canvasY, canvasW, canvasH, -10853005);
        GuiPoseScissor.push(graphics, canvasX, canvasY, canvasW, canvasH);
        try {
            PreviewRect root = new PreviewRect(0, 0, stageW, stageH);
            List<HudEditorElement> elements = hudEditorElements();
            JsonObject selected = selectedHudElement();
            // Top-level elements are anchored to the full stage rect at origin, so their offsets
            // are in stage units and scaled afterwards.
            drawHudDefinitionSiblings(graphics, arrayValue(draft, "elements"), root, selected, canvasX, canvasY, scale);
            graphics.drawString(font, stageW + " x " + stageH, canvasX + 8, canvasY + 8,
                    DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            graphics.drawString(font, Integer.toString(elements.size()), canvasX + 8, canvasY + 20, -7489537, false);
        } finally {
            // Flushing before disabling the scissor makes batched draws go out while the clip is
            // still set, and finally clears it even if drawing throws.
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private void drawHudDefinitionElement(GuiGraphics graphics, JsonObject element, PreviewRect container,
                                  JsonObject selected, int canvasX, int canvasY, float scale, PreviewRect forcedRect) {
        // A forced rect replaces the one computed from the element's transform.
        PreviewRect rect = forcedRect == null ? hudPreviewRect(element, container) : forcedRect;
        String type = stringValue(element, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        int x = canvasX + Math.round(rect.x() * scale);
        int y = canvasY + Math.round(rect.y() * scale);
        // At least 2 pixels, so tiny elements still show an outline.
        int w = Math.max(2, Math.round(rect.width() * scale));
        int h = Math.max(2, Math.round(rect.height() * scale));
        JsonObject renderer = objectValue(element, "renderer");
        // Selection is matched by object identity, not by id, so a copy with equal content is not
        // highlighted.
        boolean isSelected = element == selected;
        if ("BAR".equals(type)) {
            int bg = hudColor(stringValue(renderer, "backgroundColor", "#221118"), -871294944);
            int fill = hudColor(stringValue(renderer, "fillColor", "#FF7070"), -36752);
            int frame = hudColor(stringValue(renderer, "frameColor", "#8848515F"), -2008526497);
            int loss = hudColor(stringValue(renderer, "lossColor", "#FFFFD45C"), -11172);
            boolean drmGauge = "DRM_GAUGE".equals(
                    DrmHudSkinRenderer.normalizeSkin(stringValue(renderer, "skin", "NONE")));
            // The plain box is drawn when the skin is not DRM_GAUGE or when drawGauge reports it
            // did not draw.
            if (!drmGauge || !DrmHudSkinRenderer.drawGauge(graphics, x, y, w, h, 0.72f, 0.84f,
                    stringValue(renderer, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT"), fill, bg, loss, frame)) {
                graphics.fill(x, y, x + w, y + h, bg);
                // The fallback preview fills 82 percent, at least 1 pixel; a 100-pixel bar fills
                // 82.
                graphics.fill(x, y, x + Math.max(1, Math.round(w * 0.82f)), y + h, fill);
                graphics.renderOutline(x, y, w, h, frame);
            }
        } else if ("TEXT".equals(type) || "NUMBER".equals(type)) {
            graphics.renderOutline(x, y, w, h, 1715108863);
            String text = hudDefinitionPreviewText(element);
            int textHeight = HudLabelFlow.measure(font, text, w, scale).height();
            // Text is centered vertically; when it is taller than the box the offset is 0 and it
            // starts at the top.
            HudLabelFlow.draw(graphics, font, text, x, y + Math.max(0, (h - textHeight) / 2), w,
                    scale, hudColor(stringValue(renderer, "color", "#FFFFFF"), -1),
                    boolValue(renderer, "shadow", false), stringValue(renderer, "align", "LEFT"));
        } else if ("IMAGE".equals(type)) {
            String skin = stringValue(renderer, "skin", "NONE");
            // The flat fill and outline are used only when drawImageSkin reports it did not draw
            // the skin.
            if (!DrmHudSkinRenderer.drawImageSkin(graphics, skin, x, y, w, h)) {
                graphics.fill(x, y, x + w, y + h,
                        hudColor(stringValue(renderer, "backgroundColor", "#221118"), 1713508632));
                graphics.renderOutline(x, y, w, h,
                        hudColor(stringValue(renderer, "frameColor", "#8848515F"), -2008526497));
            }
        } else {
            graphics.renderOutline(x, y, w, h, 1430802783);
        }
        // The highlight is drawn after the body and 1 pixel outside it so the element's own frame
        // stays visible.
        if (isSelected) {
            graphics.renderOutline(x - 1, y - 1, w + 2, h + 2, -20368);
        }
        // Children are laid out inside this element's rect and drawn after it, so they paint over
        // their parent.
        JsonArray children = arrayValue(element, "children");
        drawHudDefinitionSiblings(graphics, children, rect, selected, canvasX, canvasY, scale);
    }

    private PreviewRect hudPreviewRect(JsonObject element, PreviewRect container) {
        JsonObject transform = objectValue(element, "transform");
        String anchor = stringValue(transform, "anchor", "TOP_LEFT").trim().toUpperCase(Locale.ROOT);
        // Scale applies to width and height only; x and y offsets stay unscaled. Width 100 at
        // scale 0.5 gives 50, and CENTER with x -25 in a 960-wide container starts at 480 - 25 =
        // 455.
        float scale = Math.max(0.05f, floatValue(transform, "scale", 1.0f));
        int width = Math.max(1, Math.round(intValue(transform, "width", 1) * scale));
        int height = Math.max(1, Math.round(intValue(transform, "height", 1) * scale));
        int x = anchorBaseX(anchor, container) + intValue(transform, "x", 0);
        int y = anchorBaseY(anchor, container) + intValue(transform, "y", 0);
        return new PreviewRect(x, y, width, height);
    }

    /**
     * Unknown anchors fall back to the left edge. Integer division truncates, so a width of 5 puts
     * the center at x + 2.
     */
    private static int anchorBaseX(String anchor, PreviewRect container) {
        // A null container acts as an empty rect at the origin.
        PreviewRect safe = container == null ? new PreviewRect(0, 0, 0, 0) : container;
        return switch (anchor) {
            case "TOP_CENTER", "CENTER", "BOTTOM_CENTER" -> safe.x() + safe.width() / 2;
            case "TOP_RIGHT", "CENTER_RIGHT", "BOTTOM_RIGHT" -> safe.x() + safe.width();
            default -> safe.x();
        };
    }

    /**
     * Unknown anchors fall back to the top edge.
     */
    private static int anchorBaseY(String anchor, PreviewRect container) {
        PreviewRect safe = container == null ? new PreviewRect(0, 0, 0, 0) : container;
        return switch (anchor) {
            case "CENTER_LEFT", "CENTER", "CENTER_RIGHT" -> safe.y() + safe.height() / 2;
            case "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT" -> safe.y() + safe.height();
            default -> safe.y();
        };
    }

    private static int hudColor(String raw, int fallback) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        try {
            // Six digits get a fully opaque alpha, so "#FF7070" becomes 0xFFFF7070. Any other
            // length or a non-hex digit returns the fallback.
            if (clean.length() == 6) {
                return 0xff000000 | Integer.parseInt(clean, 16) & 0xffffff;
            }
            if (clean.length() == 8) {
                // Eight digits are read as AARRGGBB through a long because values such as FF000000
                // overflow Integer.parseInt; the cast keeps the low 32 bits.
                return (int) Long.parseLong(clean, 16);
            }
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    private void drawCompositionWorkspace(GuiGraphics graphics, HudLayout layout) {
        int x = layout.mainX() + 18, y = layout.railY() + 44, w = layout.centerW() - 36;
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.composition"), x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.creative_title"), x, y + 24, -7489537, false);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.creative_hint"), x, y + 40,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // One row per layer, tinted by whether it is enabled.
        drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.layers"), x, y + 78, -7489537, false);
        int rowY = y + 106;
        for (HudComposition.HudLayer layer : composition.layers()) {
            // Enabled and disabled layers use different fill and border colors.
            labelUi.decoration(x, rowY, w, 48, layer.enabled()
                    ? 857548338 : 858399261, layer.enabled() ? 1430802783 : 1442820208);
            // The order column is a quarter of the row width, held to 60..86; a 400-wide row gives
            // 86.
            int stateW = Math.min(86, Math.max(60, w / 4));
            int labelW = Math.max(10, (w - stateW - 22) / 6);
            drawHudFormText(graphics, layer.id() + " / " + layer.layout(), x, rowY + 6,
                    layer.enabled() ? -5767312 : -20368, false);
            drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.order") + ": " + layer.order(), x + w - stateW, rowY + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            // Each layer row is 48 pixels high with a 6-pixel gap.
            rowY += 48 + 6;
        }
        drawHudFormText(graphics, status(), x, layout.panelBottom() - 38, -5767312, false);
    }

    private void drawVanillaOverrideWorkspace(GuiGraphics graphics, HudLayout layout) {
        int x = layout.mainX() + 18, y = layout.railY() + 44, w = layout.centerW() - 36;
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.vanilla_hud"), x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.vanilla.safe_scope"), x, y + 176, DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, status(), x, layout.panelBottom() - 38, -5767312, false);
    }

    private void drawCurrencyInspector(GuiGraphics graphics, HudLayout layout) {
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 34;
        int width = layout.inspectorW() - 24;
        int listY = layout.railY() + 92;
        // The summary starts at least 80 pixels below the list top even on short panels.
        int summaryY = Math.max(listY + 80, layout.panelBottom() - 124);
        drawHudProse(graphics, "currency.search",
                tr("lorvifen.hud_maker.currency.search"),
                x, y, width, 14, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "currency.list.title",
                tr("lorvifen.hud_maker.currency.json_list"), x, layout.railY() + 76,
                width, 14, -7489537, false);
        List<CurrencyDefinitionService.Entry> entries = filteredCurrencyEntries();
        List<List<Component>> labels = new ArrayList<>();
        for (CurrencyDefinitionService.Entry entry : entries) {
            labels.add(List.of(
                    LorvifenGameEditorText.literal(
                            CurrencyDefinitionService.displayName(
                                    entry.root(), entry.id())),
                    LorvifenGameEditorText.literal(entry.fileName())));
        }
        // Rows are rebuilt from the filtered entries on every draw, so the list follows the
        // current filter.
        currencyRows.entries(labels);
        currencyRows.bounds(font, x, listY, width,
                Math.max(64, summaryY - listY - 12));
        currencyRows.draw(graphics, font, selectedCurrencyIndex, labelMouseX, labelMouseY);
        // Revealing only when the selection changes lets the list be scrolled freely between
        // changes instead of snapping back every frame.
        if (lastCurrencySelection != selectedCurrencyIndex) {
            lastCurrencySelection = selectedCurrencyIndex;
            currencyRows.reveal(selectedCurrencyIndex);
        }
        CurrencyDefinitionService.Draft draft = currencyDraftOrDefault();
        // Summary rows are collected between beginSummary and endSummary and drawn together at
        // summaryY.
        labelUi.beginSummary();
        labelUi.summary(tr("lorvifen.hud_maker.currency.current"), -7489537);
        labelUi.summary(draft.id(), -5767312);
        // A blank item icon shows the no-item text in the warning color instead of an empty line.
        labelUi.summary(draft.itemIcon().isBlank()
                        ? tr("lorvifen.hud_maker.currency.no_item") : draft.itemIcon(),
                draft.itemIcon().isBlank() ? -20368 : DrmUiTextColors.primary());
        labelUi.summary(draft.deathRule(), DrmUiTextColors.secondary());
        labelUi.summary(tr("lorvifen.hud_maker.currency.mode") + ": "
                + tr(serverJson()
                ? "lorvifen.hud_maker.currency.mode_server"
                : "lorvifen.hud_maker.currency.mode_local"), -7489537);
        labelUi.summary(tr("lorvifen.hud_maker.storage.currency"), DrmUiTextColors.secondary());
        labelUi.endSummary(graphics, font, "currency.summary", x, summaryY,
                width, Math.max(32,
                        layout.panelBottom() - summaryY - 12));
    }

    private void drawLayoutWorkspace(GuiGraphics graphics, HudLayout layout) {
        JsonObject draft = hudLayoutDraftOrDefault();
        int x = layout.mainX() + 18;
        int y = layout.railY() + 116;
        int w = layout.centerW() - 36;
        // The canvas panel keeps at least 120 pixels of height.
        int h = Math.max(120, layout.panelBottom() - y - 58);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.currency_layout"), x,
                layout.railY() + 92, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, x, y, w, h);
        drawHudProse(graphics, "drawLayoutWorkspace.545",
                tr("lorvifen.hud_maker.layout.canvas"), x + 10, y + 10,
                hudCaptionWidth(x + 10), 14, -7489537, false);
        // The preview is inset inside the panel, below the caption row.
        drawHudLayoutCanvasPreview(graphics, draft, x + 14, y + 30, w - 28, h - 44);
        drawHudProse(graphics, "drawLayoutWorkspace.742",
                status(), x, layout.panelBottom() - 38, hudCaptionWidth(x),
                14, -5767312, false);
        drawHudProse(graphics, "drawLayoutWorkspace.841",
                tr("lorvifen.hud_maker.layout.save_as_hint"), x,
                layout.panelBottom() - 22, hudCaptionWidth(x), 14,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawLayoutInspector(GuiGraphics graphics, HudLayout layout) {
        // paintLayoutInspector runs between beginSummary and endSummary so its rows land in this
        // summary box.
        labelUi.beginSummary();
        paintLayoutInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawLayoutInspector",
                layout.inspectorX() + 12,
                layout.railY() + 34,
                layout.inspectorW() - 24,
                layout.panelBottom() - layout.railY() - 46);
    }

    /**
     * Keeps the parent array and index alongside the object and its nesting depth.
     */
    private record HudEditorElement(JsonObject object, int depth, String id, String type,
                            JsonArray parent, int index) {
    }

    /**
     * Negative sizes are clamped to 0; x and y may still be negative for elements placed off the
     * container.
     */
    private record PreviewRect(int x, int y, int width, int height) {
        private PreviewRect {
            width = Math.max(0, width);
            height = Math.max(0, height);
        }
    }

}
