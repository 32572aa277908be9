/*
 * Lets the user place and tune the currency HUD on screen. A live preview is drawn from a settings
 * value, a bottom panel holds a summary and seven action buttons, and dragging the preview moves
 * it. Each edit replaces the settings value and pushes it to CurrencyHudOverlay at once, but only
 * the save button writes it to disk. Mouse input goes first to the summary label, then to the
 * footer flow, then to the widgets the footer allows, and only after that to HUD dragging.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

final class CurrencyHudEditScreen extends LorvifenEditorScreen {
    private static String tr(String key, Object... args) {
        return I18n.get("lorvifen.currency_hud.editor." + key, args);
    }
    private final int entityId;
    private final DialogueDocument document;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Working copy of the HUD settings. Each change makes a new value through the with... methods
     * and is mirrored into CurrencyHudOverlay, so the live HUD matches the preview before anything
     * is saved.
     */
    private CurrencyHudOverlay.HudSettings settings;
    private boolean draggingHud;
    /**
     * Distance from the HUD's top-left corner to the pointer at press time. It keeps the HUD from
     * jumping so its corner sits under the cursor while dragging.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Result of the last save. Only saveHud sets it and init never clears it, so it stays in the
     * summary across button-driven rebuilds.
     */
    private String status = "";
    /**
     * Top edge of the bottom panel. Clicks at or below it never start a HUD drag, and wheel events
     * there are consumed.
     */
    private int barY;
    private final EditorOwnerFormFlow footer = new EditorOwnerFormFlow();
    private final EditorLabelDocument summary = new EditorLabelDocument();

    CurrencyHudEditScreen(int entityId, DialogueDocument document) {
        super(LorvifenGameEditorText.translatable("lorvifen.currency_hud.editor.title"));
        this.entityId = entityId;
        // The document is copied, and null becomes an empty document, so the back button reopens
        // the layout editor with this screen's own copy.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        CurrencyStorage.reload();
        this.settings = CurrencyHudOverlay.settingsSnapshot();
    }

    @Override
    protected void init() {
        // init runs again after every settings button press, so old widgets and paint records are
        // dropped first; without this each rebuild would stack duplicate buttons.
        clearWidgets();
        styledButtons.clear();
        footer.begin("currency-hud");
        // The order of these labels fixes the index used in the switch below. The third label
        // shows the current visibility, which is why presses at index 2 and up rebuild the screen.
        List<String> labels = List.of(tr("back"), tr("save"), tr(settings.visible() ? "visible" : "hidden"),
                tr("scale_down"), tr("scale_up"), tr("alpha_down"), tr("alpha_up"));
        LabelFlowLayout.Flow layout = LabelFlowLayout.actions(
                labels, 0, 0, Math.max(1, width - 40), 6, 36, 180, font::width);
        // The panel is the flow's height plus 64 pixels for the summary, capped at the screen
        // height minus 16. For example, height 240 and layout.bottom() 40 give panelHeight 104,
        // barY 128 and buttons starting at top 176.
        int panelHeight = Math.min(Math.max(1, height - 16), layout.bottom() + 64);
        barY = Math.max(8, height - 8 - panelHeight);
        int top = barY + 48;
        footer.region(12, top, Math.max(1, width - 24), Math.max(1, height - top - 14));
        for (LabelFlowLayout.Cell cell : layout.cells()) {
            int index = cell.index();
            String label = labels.get(index);
            Button button = addButton(16 + cell.x(), top + cell.y(), cell.width(), cell.height(), label, b -> {
                switch (index) {
                    case 0 -> EditorGuiScaleGuard.openEditorScreen(
                            HudMakerScreen.openCurrencyLayout(entityId, document));
                    case 1 -> saveHud();
                    case 2 -> settings = settings.withVisible(!settings.visible());
                    case 3 -> settings = settings.withScale(settings.scale() - .1F);
                    case 4 -> settings = settings.withScale(settings.scale() + .1F);
                    case 5 -> settings = settings.withAlpha(settings.alpha() - .1F);
                    case 6 -> settings = settings.withAlpha(settings.alpha() + .1F);
                    default -> {
                    }
                }
                // Back and save leave the settings unchanged. Indexes 2 to 6 push the new settings
                // to the overlay and rebuild, so the visibility label stays in step.
                if (index >= 2) {
                    CurrencyHudOverlay.setSettings(settings);
                    init();
                }
            });
            // addButton has just appended this button's StyledButton, so the last list entry is
            // its paint record.
            StyledButton paint = styledButtons.get(styledButtons.size() - 1);
            footer.add(button, paint.x, paint.y, paint.width, paint.height, paint.height, label, false,
                    r -> {
                EditorOwnerFormFlow.widget(button, r);
                paint.x = r.x();
                paint.y = r.y();
                paint.width = r.width();
                paint.height = r.height();
            });
        }
        footer.finish(font);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        CurrencyHudOverlay.renderEditorPreview(graphics, settings);
        int w = CurrencyHudOverlay.hudPixelWidth(settings), h = CurrencyHudOverlay.hudPixelHeight(settings);
        int border = draggingHud || inside(mouseX, mouseY, settings.x(), settings.y(), w, h)
                ? 0xFFA7FF70 : 0xFF9DC5FF;
        graphics.outline(settings.x(), settings.y(), w, h, border);
        DrmUiSkinRenderer.drawClientPanel(graphics, 8, barY, Math.max(1, width - 16),
                Math.max(1, height - barY - 8), 0xEE111820, 0xFF3A3F4A);
        List<Component> text = new ArrayList<>();
        text.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(
                tr("title")), 0xFFA7FF70));
        text.add(LorvifenGameEditorText.literal(hudSummary()));
        if (!status.isBlank()) {
            text.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(status), 0xFFA7FF70));
        }
        summary.text(text);
        // The summary bounds are recomputed every frame from the current width and barY, so a
        // rebuild or resize is picked up with no extra state.
        summary.bounds(font, 16, barY + 8, Math.max(1, width - 32), 32);
        summary.draw(graphics, font, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false);
        drawStyledButtons(graphics, mouseX, mouseY);
        footer.draw(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // The summary and the footer can each claim the click first. Only if both decline do
        // children the footer allows get it, and only after that is HUD dragging considered.
        if (!summary.mouseClicked(mouseX, mouseY, button)
                && !footer.click(mouseX, mouseY, button)) {
            for (GuiEventListener listener : children()) {
                if (footer.allows(listener, mouseX, mouseY)
                        && DrmInput.mouseClicked(listener, mouseX, mouseY, button)) {
                    setFocused(listener);
                    return true;
                }
            }
            // An unhandled click on the panel is still consumed, so it cannot start a drag on a
            // HUD lying under the panel.
            if (mouseY >= barY) return true;
            if (button == 0 && inside(mouseX, mouseY, settings.x(), settings.y(),
                    CurrencyHudOverlay.hudPixelWidth(settings), CurrencyHudOverlay.hudPixelHeight(settings))) {
                draggingHud = true;
                // For example, a HUD at x 100 and a press at 130.4 give dragOffsetX 30, which is
                // kept for the whole drag.
                dragOffsetX = (int) Math.round(mouseX) - settings.x();
                dragOffsetY = (int) Math.round(mouseY) - settings.y();
                return true;
            }
            return false;
        } else return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!summary.mouseDragged(mouseX, mouseY, button)
                && !footer.drag(mouseX, mouseY, button)) {
            if (draggingHud && button == 0) {
                // Each axis is clamped so the whole HUD stays on screen. For example, screen width
                // 320 and HUD width 80 limit x to 0..240. Math.max(0, …) keeps the upper bound at
                // least 0 when the HUD is wider than the screen.
                int nextX = clamp((int) Math.round(mouseX) - dragOffsetX, 0,
                        Math.max(0, width - CurrencyHudOverlay.hudPixelWidth(settings)));
                int nextY = clamp((int) Math.round(mouseY) - dragOffsetY, 0,
                        Math.max(0, height - CurrencyHudOverlay.hudPixelHeight(settings)));
                settings = settings.withPosition(nextX, nextY);
                // Moves reach the overlay live but are written to disk only by saveHud.
                CurrencyHudOverlay.setSettings(settings);
                return true;
            }
            return false;
        } else return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        // The non-short-circuit | lets both the summary and the footer end their own drags, even
        // when the first one already reports a release.
        boolean released = summary.mouseReleased(button) | footer.release(button);
        if (released) {
            return true;
        }
        if (button == 0 && draggingHud) {
            draggingHud = false;
            return true;
        }
        return false;
    }

    private void saveHud() {
        try {
            // A failing save leaves the in-memory settings as they are, and the exception's
            // message goes into the status line.
            settings.save();
            CurrencyHudOverlay.setSettings(settings);
            status = tr("saved");
        } catch (IOException | RuntimeException e) {
            status = tr("save_failed", e.getMessage());
        }
    }

    private String hudSummary() {
        // Locale.ROOT keeps a dot as the decimal separator, so a scale of 1.5 shows as 1.5 in any
        // client language.
        return tr("summary", settings.x(), settings.y(), String.format(Locale.ROOT, "%.1f", settings.scale()), String.format(Locale.ROOT, "%.1f", settings.alpha()));
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press) {
        // The widget added here takes input, while its look comes from the StyledButton record
        // that drawStyledButtons paints.
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, height, press));
        button.setMessage(LorvifenGameEditorText.literal(label));
        styledButtons.add(new StyledButton(button, x, y, width, height, label));
        return button;
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            // Each button is clipped to the footer's region, and the finally block restores
            // clipping even if drawing throws.
            boolean clipped = footer.clip(graphics, button.control);
            try {
                // Hover needs both the footer's permission and the painted rectangle, so a button
                // the footer rules out is not highlighted.
                boolean hovered = footer.allows(button.control, mouseX, mouseY)
                        && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                DrmUiSkinRenderer.drawClientControl(graphics, button.x, button.y, button.width, button.height,
                        true, hovered || getFocused() == button.control);
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(button.label), button.x,
                        button.y, button.width, button.height, 6, true, DrmUiTextColors.primary(),
                        DrmUiTextColors.shadowEnabled());
            } finally {
                footer.unclip(graphics, clipped);
            }
        }
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Edges are inclusive: a box at left 10 with width 20 accepts x from 10 to 30.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    private static int clamp(int value, int min, int max) {
        // Expects min <= max, which callers ensure by passing 0 and a bound wrapped in Math.max(0,
        // …).
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Paint record for one button. Its position and size follow the footer's layout callback,
     * while the control and label are fixed when it is created.
     */
    private static final class StyledButton {
        final Button control;
        final String label;
        int x;
        int y;
        int width;
        int height;

        StyledButton(Button control, int x, int y, int width, int height, String label) {
            this.control = control;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Wheel events go to the summary, then to the footer. Any left over on the panel are
        // consumed, while those above the panel return false.
        return summary.wheel(x, y, dy)
                || footer.wheel(x, y, dy) || y >= barY;
    }
}
