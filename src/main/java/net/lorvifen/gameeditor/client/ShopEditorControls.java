/*
 * Creates 20-pixel-high buttons whose look is chosen by Kind, with a BooleanSupplier read every
 * frame for the on or selected state. width sizes a control to its label text. Switches,
 * checkboxes and plain buttons first try the skin renderer and draw simple fills when it returns
 * false. Tabs use the form style, icons use the shared icon action, and choice and quiet controls
 * always draw their own fills.
 */
package net.lorvifen.gameeditor.client;

import java.util.function.BooleanSupplier;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

final class ShopEditorControls {
    enum Kind { ACTION, TAB, SWITCH, CHECKBOX, ROW_CHECKBOX, CHOICE, QUIET, ICON }

    static int width(String label) {
        // Adds 18 pixels of padding to the text width, with a minimum of 24, so a 40-pixel label
        // gives 58.
        return Math.max(24, Minecraft.getInstance().font.width(label) + 18);
    }

    static Button create(int x, int y, int w, String label, Kind kind, BooleanSupplier state, Button.OnPress action) {
        return new Control(x, y, w, label, kind, state, action);
    }

    private static final class Control extends Button {
        private final Kind kind;
        private final BooleanSupplier state;
        private final String glyph;

        Control(int x, int y, int w, String label, Kind kind, BooleanSupplier state, Button.OnPress action) {
            super(x, y, w, 20, LorvifenGameEditorText.literal(label), action, DEFAULT_NARRATION);
            this.kind = kind;
            this.state = state;
            // Keeps the raw label string for the ICON drawing.
            this.glyph = label;
        }

        @Override
        public ScreenRectangle getRectangle() {
            // Builds the rectangle from the current position and size each time it is asked.
            return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
        }

        @Override
        public void playDownSound(SoundManager sounds) {
            // Plays the click through the skin renderer's sound instead of the default button
            // sound.
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
            int x = getX(), y = getY(), w = getWidth();
            Font textFont = Minecraft.getInstance().font;
            // The state is read each frame, so the control follows outside changes without being
            // notified.
            boolean on = state.getAsBoolean();
            boolean hover = isHoveredOrFocused();
            // Inactive controls use a fixed grey text colour.
            int color = active ? DrmUiTextColors.primary() : 0xFF697480;
            switch (kind) {
                case TAB -> EditorFormStyle.draw(g, textFont, x, y, w, 20, getMessage().getString(),
                        EditorFormStyle.Role.PAGE, on, active, hover);
                case SWITCH -> {
                    // The 28-pixel switch sits at the right edge, and its knob moves to the right
                    // when the state is on.
                    int sx = x + w - 28;
                    if (!DrmUiSkinRenderer.drawClientSwitch(g, sx, y + 2, 28, 16, on, active)) {
                        g.fill(sx, y + 2, sx + 28, y + 18, on ? 0xFF487B69 : 0xFF354052);
                        g.fill(sx + (on ? 16 : 2), y + 4, sx + (on ? 26 : 12), y + 16, 0xFFA8D4C0);
                    }
                    g.text(textFont, getMessage().getString(), x, y + 6, DrmTextColor.legacy(color), false);
                }
                case CHECKBOX, ROW_CHECKBOX -> {
                    if (!DrmUiSkinRenderer.drawClientCheckbox(g, x, y, 20, 20, on)) {
                        g.outline(x + 4, y + 4, 12, 12, 0xFF9DCAC3);
                        if (on) {
                            g.fill(x + 7, y + 7, x + 13, y + 13, 0xFF9DCAC3);
                        }
                    }
                    // ROW_CHECKBOX draws the box only. The label is drawn only for CHECKBOX, at 26
                    // pixels to the right.
                    if (kind == Kind.CHECKBOX) {
                        g.text(textFont, getMessage().getString(), x + 26, y + 6, DrmTextColor.legacy(color), false);
                    }
                }
                case CHOICE -> {
                    if (hover) {
                        g.fill(x, y, x + w, y + 20, 0x223B766E);
                    }
                    g.fill(x, y + 19, x + w, y + 20, 0xFF617080);
                    g.text(textFont, getMessage().getString(), x + 4, y + 6, DrmTextColor.legacy(color), false);
                    // Draws a down-arrow 12 pixels from the right edge to mark a dropdown choice.
                    g.text(textFont, "▾", x + w - 12, y + 6, DrmTextColor.legacy(color), false);
                }
                case QUIET -> {
                    if (hover) {
                        g.fill(x, y, x + w, y + 20, 0x333B766E);
                    }
                    // Centres the label horizontally, and shows a hover tint only while the
                    // control is hovered or focused.
                    g.text(textFont, getMessage().getString(), x + (w - textFont.width(getMessage().getString())) / 2, y + 6, DrmTextColor.legacy(color), false);
                }
                case ICON -> EditorControlUi.drawIconAction(g, textFont, x, y, w, 20, glyph, active, hover);
                // ACTION has no case of its own, so it is drawn here as a plain button with a
                // centred label.
                default -> {
                    if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, 20, active, hover)) {
                        g.fill(x, y, x + w, y + 20, 0xFF273441);
                    }
                    g.text(textFont, getMessage().getString(), x + (w - textFont.width(getMessage().getString())) / 2, y + 6, DrmTextColor.legacy(color), false);
                }
            }
        }
    }

    private ShopEditorControls() {
    }
}
