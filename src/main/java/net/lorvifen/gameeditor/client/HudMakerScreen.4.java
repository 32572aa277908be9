package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.CurrencyHudListLayout;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.LayoutStorageResolver;
import net.minecraft.client.gui.GuiGraphics;

final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * This order is the button order in the rail and sets the rail height used by
     * externalGaugeRailTitleY.
     */
    private static final List<HudTab> VISIBLE_TABS = List.of(HudTab.CURRENCY_LAYOUT, HudTab.HUD_DEFINITION,
            HudTab.VANILLA_HUD, HudTab.PREVIEW);

    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();

    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    private boolean layoutPreviewLiveBalances;
    private int previewRefreshSerial;
    private HudComposition composition = HudComposition.defaults();

    private float previewDrawingScale = 1F;

    private record HudLayout(int screenWidth, int screenHeight, int panelBottom, int railX, int railY, int railW,
                             int mainX, int centerW, int inspectorX, int inspectorW) {
    }

    /**
     * Labels and values come in pairs 14 px apart, with groups every 44 px. The hint is anchored
     * to the panel bottom instead of the running y.
     */
    private void paintLayoutInspector(GuiGraphics graphics, HudLayout layout) {
        JsonObject draft = hudLayoutDraftOrDefault();
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.profile"), x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.hud_overlay_hud_27c208"), x, y + 14, 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.storage_kind"), x, y + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, "hud/sets", x, y + 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.stage"), x, y + 88, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, layoutStageWidth(draft) + " x " + layoutStageHeight(draft), x, y + 102, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.elements"), x, y + 132, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, Integer.toString(layoutElements(draft).size()), x, y + 146, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.currency_list"), x, y + 176, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, Integer.toString(countHudPlaceholderElements(draft)), x, y + 190, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.preview_source"), x, y + 220, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr(layoutPreviewLiveBalances ? "lorvifen.hud_maker.layout.preview_live" : "lorvifen.hud_maker.layout.preview_sample"), x, y + 234, layoutPreviewLiveBalances ? 0xFF8DB7FF : 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.open_canvas_hint"), x, layout.panelBottom() - 42, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawCompositionInspector(GuiGraphics graphics, HudLayout layout) {
        labelUi.beginSummary();
        // The paint step must run between beginSummary and endSummary. The box given to endSummary
        // starts 34 below the rail top, with 12 px side padding and 12 px kept free at the panel
        // bottom.
        paintCompositionInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawCompositionInspector", layout.inspectorX() + 12, layout.railY() + 34,
                layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 46);
    }

    private void paintCompositionInspector(GuiGraphics graphics, HudLayout layout) {
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.schema"), x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, composition.id(), x, y + 14, 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.path"), x, y + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, "hud/hud_composition.json", x, y + 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.layer_count"), x, y + 88, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, Integer.toString(composition.layers().size()), x, y + 102, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.runtime_scope"), x, y + 132, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.runtime_scope_value"), x, y + 146, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.render_in_creative"), x, y + 176, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr(composition.renderSurvivalHudInCreative() ? "lorvifen.hud_maker.value.on" : "lorvifen.hud_maker.value.off"), x, y + 190, composition.renderSurvivalHudInCreative() ? 0xFFA7FF70 : 0xFFFFB070, false);
    }

    private void drawVanillaInspector(GuiGraphics graphics, HudLayout layout) {
        labelUi.beginSummary();
        paintVanillaInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawVanillaInspector", layout.inspectorX() + 12, layout.railY() + 34,
                layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 46);
    }

    private void paintVanillaInspector(GuiGraphics graphics, HudLayout layout) {
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        HudComposition.VanillaOverrides overrides = composition.vanillaOverrides();
        int enabled = 0;
        enabled += overrides.hideHealth() ? 1 : 0;
        enabled += overrides.hideArmor() ? 1 : 0;
        enabled += overrides.hideFood() ? 1 : 0;
        enabled += overrides.hideAir() ? 1 : 0;
        enabled += overrides.hideExperienceBar() ? 1 : 0;
        enabled += overrides.hideExperienceLevel() ? 1 : 0;
        enabled += overrides.hideHotbar() ? 1 : 0;
        enabled += overrides.hideCrosshair() ? 1 : 0;
        enabled += overrides.hideBossBar() ? 1 : 0;
        collectHudSummary(graphics, tr("lorvifen.hud_maker.vanilla.enabled_count"), x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // The total is always out of the nine override flags counted above. It turns orange as
        // soon as any vanilla element is hidden.
        collectHudSummary(graphics, enabled + " / 9", x, y + 14, enabled > 0 ? 0xFFFFB070 : 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.path"), x, y + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, "hud/hud_composition.json", x, y + 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.vanilla.safe_scope"), x, y + 92, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawPreviewWorkspace(GuiGraphics graphics, HudLayout layout) {
        JsonObject draft = hudLayoutDraftOrDefault();
        int x = layout.mainX() + 18;
        int y = layout.railY() + 116;
        int w = layout.centerW() - 36;
        // The preview box is at least 130 px tall, even if that runs past the panel bottom on
        // short screens.
        int h = Math.max(130, layout.panelBottom() - y - 52);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.preview"), x, layout.railY() + 92, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, x, y, w, h);
        // The outline color alternates with the parity of previewRefreshSerial, so each refresh
        // visibly flips it.
        graphics.renderOutline(x, y, w, h, (previewRefreshSerial & 1) == 0 ? 0xFF2C3442 : 0xFF9DC5FF);
        drawHudLayoutCanvasPreview(graphics, draft, x + 12, y + 12, w - 24, h - 24);
        drawHudProse(graphics, "drawPreviewWorkspace.725", status(), x, layout.panelBottom() - 34, hudCaptionWidth(x), 14, 0xFFA7FF70, false);
    }

    private void drawPreviewInspector(GuiGraphics graphics, HudLayout layout) {
        labelUi.beginSummary();
        paintPreviewInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawPreviewInspector", layout.inspectorX() + 12, layout.railY() + 34,
                layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 46);
    }

    /**
     * The preview tab shows the same inspector as the layout tab.
     */
    private void paintPreviewInspector(GuiGraphics graphics, HudLayout layout) {
        paintLayoutInspector(graphics, layout);
    }

    private void drawHudLayoutCanvasPreview(GuiGraphics graphics, JsonObject draft, int x, int y, int width, int height) {
        CompiledLayout compiled = LayoutCompiler.compile(draft);
        // Clamping to at least 1 keeps the scale division below from dividing by zero when the
        // layout declares no stage size.
        int stageW = Math.max(1, compiled.stageWidth());
        int stageH = Math.max(1, compiled.stageHeight());
        // Fit the whole stage inside the area, keeping its aspect ratio, then clamp to 0.1–4. For
        // example, a 320x180 stage in a 640x270 area gives min(2.0, 1.5) = 1.5.
        float scale = Math.min((float) width / stageW, (float) height / stageH);
        scale = Math.max(0.1F, Math.min(4F, scale));
        int canvasW = Math.max(1, Math.round(stageW * scale));
        int canvasH = Math.max(1, Math.round(stageH * scale));
        // Centers the canvas in the area. When the 0.1 floor makes the canvas larger than the
        // area, max(0) pins it to the top-left corner instead of a negative offset.
        int canvasX = x + Math.max(0, (width - canvasW) / 2);
        int canvasY = y + Math.max(0, (height - canvasH) / 2);
        // The fills stack in order: a dark base, then the layout background, then the overlay.
        // Reordering them changes which color shows through translucent layers.
        graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, 0xFF101722);
        if (!compiled.backgroundColorNone()) {
            graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, compiled.backgroundColor());
        }
        if (!compiled.backgroundOverlayColorNone()) {
            graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, compiled.backgroundOverlayColor());
        }
        graphics.renderOutline(canvasX, canvasY, canvasW, canvasH, 0xFF5A6573);
        GuiPoseScissor.push(graphics, canvasX, canvasY, canvasW, canvasH);
        try {
        // Element and bar drawing read this field for their own scaling, so it must be set before
        // any element is drawn.
        previewDrawingScale = scale;
        List<HudLabelFlow.Box> authored = new ArrayList<>();
        List<Integer> fullHeights = new ArrayList<>();
        for (CompiledLayoutElement element : compiled.elements()) {
            // Boxes are kept in stage units: the anchor origin for this stage size plus the
            // authored offset. They are converted to screen pixels only after flowing.
            authored.add(new HudLabelFlow.Box(element.anchorOriginX(stageW) + element.x(),
                    element.anchorOriginY(stageH) + element.y(), element.width(), element.height()));
            fullHeights.add(compiledPreviewHeight(element));
        }
        // Flow the authored boxes so elements taller than authored push the ones below them down.
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(authored, fullHeights);
        // The placed list is read by index, parallel to compiled.elements(). It relies on place()
        // returning one box per element, in the same order.
        for (int elementIndex = 0; elementIndex < compiled.elements().size(); elementIndex++) {
            CompiledLayoutElement element = compiled.elements().get(elementIndex);
            HudLabelFlow.Box actual = placed.get(elementIndex);
                int ex = canvasX + Math.round(actual.x() * scale);
                int ey = canvasY + Math.round(actual.y() * scale);
                // Sizes are floored at 2 px so tiny elements still show as a visible box at small
                // scales.
                int ew = Math.max(2, Math.round(actual.width() * scale));
                int eh = Math.max(2, Math.round(actual.height() * scale));
                if (!element.fillNone()) {
                    DrmUiSkinRenderer.drawSurfaceBackground(graphics,
                            compiled.renderStyle(), ex, ey, ew, eh, element.fillColor());
                }
                if (!element.borderNone()) {
                    graphics.renderOutline(ex, ey, ew, eh, element.borderColor());
                }
                drawHudPreviewElement(graphics, element, ex, ey, ew, eh);
            }
        } finally {
            // Pending draws are flushed while the scissor is still active, so they stay clipped.
            // Doing it in finally lifts the clip even if an element throws.
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private void drawHudPreviewElement(GuiGraphics graphics, CompiledLayoutElement element,
                                       int x, int y, int width, int height) {
        // Boxes of 8 px or less keep the fill and border drawn by the caller but get no contents.
        if (width <= 8 || height <= 8) {
            return;
        }
        String type = element.type();
        JsonObject source = element.source();
        // A text color of exactly 0 is treated the same as none, and falls back to the primary
        // text color wherever it is used below.
        int textColor = element.textColorNone() ? 0 : element.textColor();
        float canvasScale = Math.max(0.001F, previewDrawingScale);
        // The text size defaults to 6. It is multiplied by the canvas scale so text shrinks and
        // grows with the preview.
        float fontScale = hudAuthoredTextScale(intValue(source, "textSize", 6)) * canvasScale;
        if ("currency_list".equals(type)) {
            CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(source);
            boolean showIcon = boolValue(source, "showIcon", true);
            boolean showName = boolValue(source, "showName", false);
            boolean showAmount = boolValue(source, "showAmount", true);
            // Left inset in stage units: 6 padding, plus icon, gap and 2 more when the icon is
            // shown. For example, iconSize 16 and gap 4 give 6 + 16 + 4 + 2 = 28.
            int left = 6 + (showIcon ? layout.iconSize() + layout.iconAmountGap() + 2 : 0);
            int logicalWidth = element.width();
            // The name and amount are measured in unscaled stage units. The available width
            // subtracts the left inset, 6 of right padding and any positive amount offset. Every
            // result from the pair is multiplied by canvasScale when drawn.
            HudLabelFlow.Pair pair = HudLabelFlow.pair(font, previewCurrencyName(),
                    formatPreviewAmount(previewCurrencyAmount()),
                    Math.max(1, logicalWidth - left - 6 - Math.max(0, layout.amountOffsetX())),
                    hudAuthoredTextScale(layout.baseTextSize()),
                    hudAuthoredTextScale(layout.amountTextSize()), showName, showAmount);
            int rowY = y + Math.round(6 * canvasScale);
            if (boolValue(source, "showTitle", false)) {
                // draw() returns the height it used. The title pushes the row down by that height
                // plus 6 units of spacing.
                rowY += HudLabelFlow.draw(graphics, font, stringValue(source, "text", "Currency"),
                        x + Math.round(6 * canvasScale), rowY, Math.max(1, width - Math.round(12 * canvasScale)),
                        hudAuthoredTextScale(layout.baseTextSize()) * canvasScale,
                        textColor == 0 ? DrmUiTextColors.primary() : textColor, false,
                        "LEFT") + Math.round(6 * canvasScale);
            }
            // Row height in stage units is the larger of icon + 2 and max(18, pair height +
            // positive Y offset + 8), then scaled. For example, icon 16 and pair height 9 give
            // max(18, max(18, 17)) = 18.
            int rowHeight = Math.round(Math.max(layout.iconSize() + 2,
                    Math.max(18, pair.height() + Math.max(0, layout.amountOffsetY()) + 8)) * canvasScale);
            if (showIcon) {
                int size = Math.max(1, Math.round(layout.iconSize() * canvasScale));
                int ix = x + Math.round((6 + layout.iconOffsetX()) * canvasScale);
                // Centers the icon vertically in the row, then applies the authored offset. Only
                // the centering term is clamped, so a negative offset can still lift the icon.
                int iy = rowY + Math.max(0, (rowHeight - size) / 2)
                        + Math.round(layout.iconOffsetY() * canvasScale);
                graphics.fill(ix, iy, ix + size, iy + size, 0xFF3A7B45);
                graphics.renderOutline(ix, iy, size, size, 0xFFA7FF70);
            }
            int textX = x + Math.round(left * canvasScale);
            if (showName) {
                HudLabelFlow.draw(graphics, font, previewCurrencyName(), textX, rowY,
                        Math.max(1, Math.round(pair.nameWidth() * canvasScale)),
                        hudAuthoredTextScale(layout.baseTextSize()) * canvasScale,
                        textColor == 0 ? DrmUiTextColors.primary() : textColor, false, "LEFT");
            }
            if (showAmount) {
                HudLabelFlow.draw(graphics, font, formatPreviewAmount(previewCurrencyAmount()),
                        textX + Math.round((pair.amountX() + layout.amountOffsetX()) * canvasScale),
                        rowY + Math.round((pair.amountY() + layout.amountOffsetY()) * canvasScale),
                        Math.max(1, Math.round(pair.amountWidth() * canvasScale)),
                        hudAuthoredTextScale(layout.amountTextSize()) * canvasScale,
                        hudLayoutPreviewColor(stringValue(source, "amountColor", "#A7FF70"), 0xFFA7FF70),
                        false, "LEFT");
            }
            return;
        }
        if ("currency_icon".equals(type)) {
            // The early return guarantees both sides are at least 9, so the icon is never smaller
            // than 6 and leaves at least 2 px on each side.
            int size = Math.max(6, Math.min(width, height) - 4);
            int iconX = x + Math.max(2, (width - size) / 2);
            int iconY = y + Math.max(2, (height - size) / 2);
            graphics.fill(iconX, iconY, iconX + size, iconY + size, 0xFF3A7B45);
            graphics.renderOutline(iconX, iconY, size, size, 0xFFA7FF70);
            return;
        }
        String label;
        if ("player_health".equals(type)) {
            // Bars use fixed sample values, and each ratio matches its label, here 18/20 = 0.90.
            drawPreviewBar(graphics, x, y, width, height, "HP 18/20", 0.90F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#FF7070"), 0xFFFF7070), fontScale);
            return;
        }
        if ("player_food".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "Food 16/20", 0.80F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#FFB45C"), 0xFFFFB45C), fontScale);
            return;
        }
        if ("player_armor".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "Armor 12", 0.60F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#8DB7FF"), 0xFF8DB7FF), fontScale);
            return;
        }
        if ("player_air".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "Air 300", 0.75F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#7EE7FF"), 0xFF7EE7FF), fontScale);
            return;
        }
        // Types without a dedicated preview show their type name, so unknown elements stay visible
        // on the canvas.
        label = switch (type) {
            case "currency_name" -> previewCurrencyName();
            case "currency_amount" -> formatPreviewAmount(previewCurrencyAmount());
            case "currency_delta" -> "+20";
            case "player_xp_level" -> "Lv 12";
            default -> type;
        };
        HudLabelFlow.draw(graphics, font, label, x + Math.round(2 * canvasScale),
                y + Math.round(2 * canvasScale),
                Math.max(1, width - Math.round(4 * canvasScale)), fontScale,
                textColor == 0 ? DrmUiTextColors.primary() : textColor, false, "LEFT");
    }

    // Accepts RRGGBB (made opaque) or AARRGGBB, with an optional leading '#'.
    private static int hudLayoutPreviewColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            if (clean.length() == 6) {
                // Six hex digits fit in an int with no sign trouble; the alpha is then forced to
                // fully opaque.
                return 0xFF000000 | Integer.parseInt(clean, 16);
            }
            if (clean.length() != 8) {
                return fallback;
            }
            // Parsed as a long because alpha values from 80 upward overflow Integer.parseInt. The
            // cast keeps the low 32 bits as the ARGB int.
            return (int) Long.parseLong(clean, 16);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void drawPreviewBar(GuiGraphics graphics, int x, int y, int width, int height, String label, float ratio,
                                int color, float labelScale) {
        // The bar is a third of the box height, kept between 4 and 8 px. For example, a height of
        // 30 gives 8 and a height of 15 gives 5. The bar sits 3 px above the bottom edge.
        int barH = Math.max(4, Math.min(8, height / 3));
        int barY = y + height - barH - 3;
        graphics.fill(x + 3, barY, x + width - 3, barY + barH, 0xCC111820);
        // The fill length is the inner width, after 3 px insets on each side, times the ratio. The
        // inner width is floored at 1 so a narrow box still gets a sliver.
        graphics.fill(x + 3, barY, x + 3 + Math.round(Math.max(1, width - 6) * ratio), barY + barH, color);
        HudLabelFlow.draw(graphics, font, label, x + Math.round(2 * previewDrawingScale),
                y + Math.round(2 * previewDrawingScale), Math.max(1, width - Math.round(4 * previewDrawingScale)),
                labelScale, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), "LEFT");
    }

    private String tabButtonLabel(HudTab tab) {
        return (tab == activeTab ? "> " : "") + tr(tab.key);
    }

    /**
     * The title goes below the tab buttons: 34 px of header, then 28 px per visible tab, then an 8
     * px gap. With four tabs that is railY + 154.
     */
    private static int externalGaugeRailTitleY(HudLayout layout) {
        return layout.railY() + 34 + VISIBLE_TABS.size() * 28 + 8;
    }

    private void drawCenterSummary(GuiGraphics graphics, int x, int y, int width) {
        labelUi.beginSummary();
        labelUi.summary(tr(activeTab.summaryKey), DrmUiTextColors.primary());
        labelUi.summary(tr("lorvifen.hud_maker.surface.currency"), DrmUiTextColors.secondary());
        labelUi.summary(tr("lorvifen.hud_maker.storage.currency"), DrmUiTextColors.secondary());
        labelUi.summary(status(), 0xFFA7FF70);
        labelUi.endSummary(graphics, font, "center.summary", x, y, width,
                Math.max(32, hudLayout().panelBottom() - y - 12));
    }

    private void drawInspector(GuiGraphics graphics, int x, int y, int width) {
        drawHudProse(graphics, "drawInspector.88", tr("lorvifen.hud_maker.inspector.active"), x, y, hudCaptionWidth(x), 14,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.234", tr(activeTab.key), x, y + 14, hudCaptionWidth(x), 14,
                0xFFA7FF70, false);
        drawHudProse(graphics, "drawInspector.323", tr("lorvifen.hud_maker.inspector.domain"), x, y + 44, hudCaptionWidth(x), 14,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Locale.ROOT keeps the lower-cased enum names the same under every default locale.
        drawHudProse(graphics, "drawInspector.474",
                LayoutStorageResolver.profileForGuiType("currency_hud").domain().name().toLowerCase(Locale.ROOT), x, y + 58,
                hudCaptionWidth(x), 14, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.701", tr("lorvifen.hud_maker.inspector.surface"), x, y + 88, hudCaptionWidth(x), 14,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.853",
                LayoutStorageResolver.profileForGuiType("currency_hud").surfaceKind().name().toLowerCase(Locale.ROOT), x, y + 102,
                hudCaptionWidth(x), 14, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }
}
