/*
 * Static drawing helpers and factories for the editor's compact find icon, text action and colour
 * swatch buttons. Each factory returns a private Button subclass whose extractContents override
 * calls a draw helper with the widget's current bounds, active flag and hover-or-focus state, so
 * the widgets hold no drawing state of their own. Frames first ask DrmUiSkinRenderer for a skinned
 * button and paint flat fills and outlines only when it returns false. Labels and hover
 * descriptions come from EditorControlStyle, and parseColor turns hex text into ARGB ints for the
 * swatches.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.function.IntSupplier;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;

public final class EditorControlUi {

    /**
     * Wraps EditorControlStyle's string label lookup so callers pass and receive Components.
     */
    public static Component findLabel(Component description) {
        return Component.literal(EditorControlStyle.findLabel(description.getString()));
    }

    /**
     * Draws only when EditorControlStyle classes the label as a find action; otherwise it returns
     * false and paints nothing, leaving callers to draw another way.
     */
    public static boolean drawFindAction(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            String label,
            boolean active,
            boolean hovered,
            boolean help) {
        if (!EditorControlStyle.isFind(label)) {
            return false;
        }
        drawIconAction(g, font, x, y, w, h, "\ud83d\udd0d", active, hovered);
        return true;
    }

    public static void drawIconAction(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            String glyph,
            boolean active,
            boolean hovered) {
        // The skin renderer reports whether it drew the frame; the flat fallback is painted only
        // on false, so the two are not layered.
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h, active, hovered)) {
            // The fill brightens only when hovered and active; the outline is dim when inactive,
            // which takes precedence, and bright on hover.
            g.fill(x, y, x + w, y + h, hovered && active ? 0xFF30464C : 0xFF1B2932);
            g.outline(x, y, w, h, !active ? 0xFF3C4650 : hovered ? 0xFF9DCAC3 : 0xFF526471);
        }
        // Centres the glyph assuming an 8-pixel height: with w 24, a glyph 10 wide and h 20 it
        // lands at x + 7, y + 6.
        g.text(
                font,
                glyph,
                x + (w - font.width(glyph)) / 2,
                y + (h - 8) / 2,
                active ? 0xFFE5EAF1 : 0xFF697480,
                false);
    }

    public static void findHelp(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            String label) {
        // Skips find-style labels, the reverse of drawFindAction's test, so icon buttons get no
        // hover description from here.
        if (EditorControlStyle.isFind(label)) {
            return;
        }
        Screen screen = Minecraft.getInstance().screen;
        Matrix3x2f matrix = g.pose();
        // Converts screen size into the pose's units by dividing by its x and y scale, clamped to
        // at least 0.01 to avoid dividing by zero; width 480 at scale 2 gives 240. Without an open
        // screen it uses 960 by 540.
        int viewportWidth = screen == null
                ? 960
                : (int) Math.ceil(screen.width / Math.max(0.01F, Math.abs(matrix.m00())));
        int viewportHeight = screen == null
                ? 540
                : (int) Math.ceil(screen.height / Math.max(0.01F, Math.abs(matrix.m11())));
        EditorHoverTextUi.drawBelow(
                g,
                font,
                EditorControlStyle.description(label),
                x,
                y,
                w,
                h,
                viewportWidth,
                viewportHeight);
    }

    /**
     * Paints a state-coloured border, a black inner panel, then a checkerboard of 4-pixel tiles
     * each composited with argb.
     */
    public static void drawSwatch(
            GuiGraphicsExtractor g,
            int x,
            int y,
            int w,
            int h,
            int argb,
            boolean active,
            boolean hovered) {
        g.fill(x, y + 1, x + w, y + h - 1,
                !active ? 0xFF56616D : hovered ? 0xFFE5F3EB : 0xFF9DCAC3);
        g.fill(x + 1, y + 2, x + w - 1, y + h - 2, 0xFF111111);
        // Tiles start 3 in and 4 down, stop before the matching inset and alternate by
        // column-plus-row parity; with w 28 and h 20 that gives three rows of six, the last column
        // clipped to 2 pixels by Math.min.
        for (int cy = y + 4; cy < y + h - 4; cy += 4) {
            for (int cx = x + 3; cx < x + w - 3; cx += 4) {
                int tile = ((((cx - x - 3) / 4) + ((cy - y - 4) / 4)) & 1) == 0
                        ? 0xFFCCCCCC : 0xFF777777;
                g.fill(cx, cy, Math.min(cx + 4, x + w - 3), Math.min(cy + 4, y + h - 4),
                        EditorControlStyle.composite(argb, tile));
            }
        }
    }

    public static Button findButton(
            int x,
            int y,
            Component description,
            Button.OnPress action) {
        // The label is derived from the message on every draw, so a message that is not find-style
        // makes drawFindAction return false and the button shows nothing.
        return new Control(x, y, 24, description, action) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                drawFindAction(
                        g,
                        Minecraft.getInstance().font,
                        getX(),
                        getY(),
                        getWidth(),
                        getHeight(),
                        EditorControlStyle.findLabel(getMessage().getString()),
                        active,
                        isHoveredOrFocused(),
                        true);
            }
        };
    }

    public static Button actionButton(
            int x,
            int y,
            int width,
            Component label,
            Button.OnPress action) {
        return new Control(x, y, width, label, action) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                Font font = Minecraft.getInstance().font;
                int x = getX();
                int y = getY();
                int w = getWidth();
                int h = getHeight();
                // Same skin-or-fallback frame as drawIconAction, except this outline does not
                // change on hover.
                if (!DrmUiSkinRenderer.drawClientButton(
                        g,
                        x,
                        y,
                        w,
                        h,
                        active,
                        isHoveredOrFocused())) {
                    g.fill(
                            x,
                            y,
                            x + w,
                            y + h,
                            active && isHoveredOrFocused()
                                    ? 0xFF30464C
                                    : 0xFF1B2932);
                    g.outline(x, y, w, h, !active ? 0xFF3C4650 : 0xFF526471);
                }
                EditorLabelUi.drawControl(
                        g,
                        font,
                        getMessage(),
                        x,
                        y,
                        w,
                        h,
                        6,
                        true,
                        active ? 0xFFE5EAF1 : 0xFF697480,
                        false);
            }
        };
    }

    public static Button swatchButton(
            int x,
            int y,
            IntSupplier color,
            Component description,
            Button.OnPress action) {
        // The colour supplier is read on every draw, so the swatch follows the current value
        // without rebuilding the button.
        return new Control(x, y, 28, description, action) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                drawSwatch(
                        g,
                        getX(),
                        getY(),
                        getWidth(),
                        getHeight(),
                        color.getAsInt(),
                        active,
                        isHoveredOrFocused());
                if (isHoveredOrFocused()) {
                    findHelp(
                            g,
                            Minecraft.getInstance().font,
                            getX(),
                            getY(),
                            getWidth(),
                            getHeight(),
                            getMessage().getString());
                }
            }
        };
    }

    /**
     * Accepts six or eight hex digits after trimming, removing every '#' and one leading 0x or 0X;
     * six digits get opaque alpha, so "#3366CC" gives 0xFF3366CC while "80FF0000" keeps 0x80
     * alpha.
     */
    public static int parseColor(String value, int fallback) {
        try {
            String hex = value.trim().replace("#", "");
            if (hex.startsWith("0x") || hex.startsWith("0X")) {
                hex = hex.substring(2);
            }
            // Any other length, empty input included, returns fallback before parsing.
            if (hex.length() != 6 && hex.length() != 8) {
                return fallback;
            }
            // Parsed as a long because eight digits such as FFFFFFFF exceed int range; the cast
            // keeps the low 32 bits.
            long color = Long.parseLong(hex, 16);
            return hex.length() == 6 ? 0xFF000000 | (int) color : (int) color;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Fixed height 20 and default narration; the click sound goes through the skin renderer.
     */
    private static abstract class Control extends Button {
        Control(int x, int y, int w, Component label, OnPress action) {
            super(x, y, w, 20, label, action, DEFAULT_NARRATION);
        }

        @Override
        public void playDownSound(SoundManager sounds) {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }
    }

    private EditorControlUi() {
    }
}
