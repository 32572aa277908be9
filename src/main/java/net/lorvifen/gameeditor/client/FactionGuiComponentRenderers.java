/*
 * Draws the built-in faction GUI components with fixed sample data, both in the editor preview and
 * at runtime. register adds one renderer per component id to GuiComponentClientRegistry for each
 * mode, and every renderer calls render, which stores the context in shared static state and
 * dispatches on the id. The text helpers read that stored context for their viewport and render
 * profile, so they give correct results only while render is running. List and scrollbar options
 * come from the component's JSON element, and any missing or malformed value is replaced by a
 * default.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class FactionGuiComponentRenderers {
    /**
     * Twelve component ids; each is registered twice, so register makes 24 registry calls, and
     * render has a case for every id.
     */
    private static final List<String> COMPONENTS = List.of(
        "faction_search_bar", "faction_list", "faction_banner", "faction_icon", "faction_name",
        "faction_status", "faction_points", "faction_progress", "faction_next_state",
        "faction_state_description", "faction_description", "faction_close_button"
    );

    /**
     * Set only inside the synchronized register, so repeated calls add nothing.
     */
    private static boolean registered;
    /**
     * Set at the start of each render call and read by text, centered and wrappedText; it still
     * holds the last context after render returns.
     */
    private static GuiComponentRenderContext activeContext;

    private FactionGuiComponentRenderers() {
    }

    /**
     * The flag is set before the loop, so a second call returns at once. Each lambda captures its
     * own id so render can dispatch on it.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String id : COMPONENTS) {
            GuiComponentClientRegistry.registerPreview(id, "faction", context -> render(id, context));
            GuiComponentClientRegistry.registerRuntime(id, "faction", context -> render(id, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext context) {
        // This must come first, because the text helpers below take their bounds and render
        // profile from activeContext, not from parameters.
        activeContext = context;
        GuiGraphicsExtractor graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        int x = context.x();
        int y = context.y();
        int w = context.width();
        int h = context.height();
        switch(type) {
            // The vertical offset centres an 8 px line, with at least 2 px; for h = 20 it is (20 -
            // 8) / 2 = 6.
            case "faction_search_bar" -> text(graphics, font, I18n.get("screen.lorvifen.faction_overview.search"), x + 6, y + Math.max(2, (h - 8) / 2), 0xFFAEB7C5, w - 12);
            case "faction_list" -> renderList(graphics, font, context.element(), x, y, w, h, context.renderProfile());
            case "faction_name" -> text(graphics, font, I18n.get("lorvifen.gui_maker.preview.faction_name"), x + 4, y + Math.max(2, (h - 8) / 2), 0xFFF1F5F9, w - 8);
            case "faction_status" -> text(graphics, font, I18n.get("lorvifen.gui_maker.preview.faction_status"), x + 4, y + Math.max(2, (h - 8) / 2), 0xFF71C76B, w - 8);
            case "faction_points" -> text(graphics, font, I18n.get("screen.lorvifen.faction_overview.points", 850), x + 4, y + Math.max(2, (h - 8) / 2), 0xFFD8DDE8, w - 8);
            case "faction_progress" -> {
                // The bar is always drawn half full of the inner width: for w = 100 it fills (100
                // - 2) / 2 = 49 px, and never less than 1 px.
                graphics.fill(x + 1, y + 1, x + 1 + Math.max(1, (w - 2) / 2), y + h - 1, 0xFF71C76B);
                // labelMode picks the caption; any value other than none, remaining or tier,
                // including a missing key, gives the absolute form.
                String labelMode = string(context.element(), "labelMode", "absolute");
                String label = switch (labelMode) {
                    case "none" -> "";
                    case "remaining" -> I18n.get("screen.lorvifen.faction_overview.to_next", 150);
                    case "tier" -> I18n.get("screen.lorvifen.faction_overview.progress_tier", 850, 1000);
                    default -> I18n.get("screen.lorvifen.faction_overview.progress_absolute", 850, 1000);
                };
                FactionLabelLayout.drawCentered(graphics, font, label, x, y, w, h, 0xFFFFFFFF, 2, context.renderProfile());
            }
            case "faction_next_state" -> FactionLabelLayout.drawCentered(graphics, font, I18n.get("screen.lorvifen.faction_overview.next_state", "Sworn Ally", 150), x, y, w, h, 0xFF65B8FF, 2, context.renderProfile());
            case "faction_state_description" -> wrappedText(graphics, font, I18n.get("lorvifen.gui_maker.preview.faction_state_description"), x + 5, y + 5, Math.max(12, w - 10), Math.max(8, h - 8), 0xFFD8DDE8);
            case "faction_description" -> text(graphics, font, I18n.get("lorvifen.gui_maker.preview.faction_description"), x + 6, y + 7, 0xFFD8DDE8, w - 12);
            case "faction_close_button" -> centered(graphics, font, I18n.get("screen.lorvifen.faction_overview.close"), x, y, w, h, 0xFFF1F5F9);
            // Banner and icon draw nothing here.
            case "faction_banner", "faction_icon" -> {
            }
        }
    }

    /**
     * Renders up to four sample rows with icon, name, status and points, then a sample scrollbar
     * at the right edge.
     */
    private static void renderList(GuiGraphicsExtractor graphics, Font font, JsonObject source, int x, int y, int w, int h, UiRenderProfile renderProfile) {
        // Row sizes are clamped to fixed ranges; the icon is at most 6 px shorter than the row and
        // never below 8 px.
        int rowHeight = clamp(integer(source, "rowHeight", 42), 20, 96);
        int rowGap = clamp(integer(source, "rowGap", 3), 0, 16);
        int iconSize = clamp(integer(source, "iconSize", 24), 8, Math.max(8, rowHeight - 6));
        boolean showName = bool(source, "showName", true);
        boolean showStatus = bool(source, "showStatus", true);
        boolean showPoints = bool(source, "showPoints", true);
        // With the media preview on, the first row's placeholder icon is not filled.
        boolean mediaApplyPreview = bool(source, "factionMediaApplyPreview", false);
        // Counts the rows that fit, capped at the four sample entries: with h = 100, rowHeight 42
        // and rowGap 3 this is 103 / 45 = 2. At least one row is drawn even if it does not fit.
        int rows = Math.max(1, Math.min(4, (h + rowGap) / Math.max(1, rowHeight + rowGap)));
        String[] names = {"Royal Academy", "Adventurer Guild", "Northern Kingdom", "Free Merchants"};
        String[] states = {"Friendly", "Neutral", "Ally", "Unfriendly"};
        int[] colors = {0xFF71C76B, 0xFFD4D4D4, 0xFF65B8FF, 0xFFD94B4B};
        // Only a six-digit hex value is accepted; anything else gives the fallback colour.
        int selected = parseColor(string(source, "selectedColor", "#4A4F57"), 0xFF4A4F57);
        int rowY = y;
        // The scissor keeps row content inside the component rectangle; it is released before the
        // scrollbar is drawn.
        GuiPoseScissor.push(graphics, x, y, w, h);
        for (int i = 0; i < rows; i++) {
            int nameH = showName ? EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(names[i]), Math.max(1, w - iconSize - 70)) : 0;
            int stateH = showStatus ? EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(states[i]), Math.max(1, w - iconSize - 70)) : 0;
            // A row grows past rowHeight when the wrapped name and status text need more room,
            // which pushes later rows down.
            int actualH = Math.max(rowHeight, nameH + stateH + 14);
            // If the row no longer fits, clip it at the component's bottom edge.
            int bottom = Math.min(y + h, rowY + actualH);
            boolean selectedRow = i == 0;
            // The selected-colour fill is drawn only for the first row, and only when the skin
            // draws no card.
            if (!GuiSpriteComponentSkin.drawListCard(graphics, renderProfile, x + 2, rowY, w - 4, Math.max(1, bottom - rowY), selectedRow, false) && selectedRow) {
                graphics.fill(x + 2, rowY, x + w - 2, bottom, selected);
            }
            int iconX = x + 9;
            int iconY = rowY + Math.max(0, (actualH - iconSize) / 2);
            if (!mediaApplyPreview || i != 0) graphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, colors[i]);
            int textX = iconX + iconSize + 8;
            if (showName) EditorLabelUi.drawWrapped(graphics, font, LorvifenGameEditorText.literal(names[i]), textX, rowY + 6, Math.max(1, w - (textX - x) - 48), 0xFFF1F5F9, false);
            if (showStatus) EditorLabelUi.drawWrapped(graphics, font, LorvifenGameEditorText.literal(states[i]), textX, rowY + 6 + nameH, Math.max(1, w - (textX - x) - 48), colors[i], false);
            if (showPoints) {
                // Sample points fall by 250 per row: 850, 600, 350, 100.
                String points = Integer.toString(850 - i * 250);
                graphics.text(font, points, x + w - font.width(points) - 9, rowY + Math.max(2, (actualH - 8) / 2), 0xFFAEB7C5, false);
            }
            // The next row starts after this row's real height, not the configured one.
            rowY += actualH + rowGap;
        }
        graphics.nextStratum();
        graphics.disableScissor();

        // Sample scrollbar; plain fills are used when the skin renderer draws nothing.
        int barWidth = clamp(integer(source, "scrollbarWidth", 5), 2, 14);
        // The fallbacks apply only when the stored string is invalid; the default string #202A36
        // parses to the opaque 0xFF202A36.
        int track = parseColor(string(source, "scrollbarTrackColor", "#202A36"), 0x88202A36);
        int thumb = parseColor(string(source, "scrollbarThumbColor", "#6FA8FF"), 0xFF6FA8FF);
        int barX = x + w - barWidth - 2;
        int minThumb = clamp(integer(source, "scrollbarMinThumbHeight", 16), 6, Math.max(6, h - 4));
        int thumbY = y + 2;
        // The thumb is a third of the inner track but no shorter than minThumb; for h = 100 that
        // is 96 / 3 = 32 px. It always sits at the top of the track.
        int thumbH = Math.max(minThumb, Math.max(1, (h - 4) / 3));
        if (!DrmUiSkinRenderer.drawScrollbar(graphics, renderProfile, barX, y + 2, barWidth, h - 4, thumbY, thumbH, true, false)) {
            graphics.fill(barX, y + 2, barX + barWidth, y + h - 2, track);
            graphics.fill(barX, y + 2, barX + barWidth, y + 2 + thumbH, thumb);
        }
    }

    /** Centred within its component bounds. */
    private static void centered(GuiGraphicsExtractor graphics, Font font, String value, int x, int y, int w, int h, int color) {
        GuiComponentLabelViewport.draw(graphics, font, java.util.List.of("faction-center", x, y), value,
            x + 4, y + 2, Math.max(1, w - 8), Math.max(1, h - 4), color, 1.0F, true, activeContext.renderProfile());
    }

    /** Single label drawn in a viewport that spans the active component's height. */
    private static void text(GuiGraphicsExtractor graphics, Font font, String value, int x, int y, int color, int width) {
        // The y argument is not used; the viewport is the component height inset by 3 px on each side.
        int viewportY = activeContext.y() + 3;
        int viewportH = Math.max(1, activeContext.height() - 6);
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-text", x, activeContext.y()), value, x, viewportY,
            Math.max(1, width), viewportH, color, 1.0F, false, activeContext.renderProfile());
    }

    /**
     * Unlike text, this uses the given y and height, so the prose box is inset from the component
     * on every side.
     */
    private static void wrappedText(GuiGraphicsExtractor graphics, Font font, String value, int x, int y, int width, int height, int color) {
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-prose", x, y), value,
            x, y, width, height, color, 1.0F, false, activeContext.renderProfile());
    }

    /**
     * Returns the fallback when the object or key is absent, when the value is JSON null, or when
     * conversion throws, such as for a string that is not a number.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try { JsonElement value = object == null ? null : object.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Same fallback rules as integer; Gson reads a primitive other than a boolean through its
     * string form, so anything but true gives false rather than failing.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try { JsonElement value = object == null ? null : object.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String string(JsonObject object, String key, String fallback) {
        try { JsonElement value = object == null ? null : object.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsString(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Strips one leading # and requires exactly six hex digits, then forces full alpha, so #4A4F57
     * gives 0xFF4A4F57. Null, empty, three- or eight-digit input, or non-hex characters give the
     * fallback.
     */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) clean = clean.substring(1);
            return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback;
        } catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * If min exceeds max the result is min; callers here keep max at least as large as min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
