/*
 * Draws the content of the stat screen's layout elements from a JSON snapshot whose "stats" array
 * holds one object per stat. Each render call rebuilds the stat list and finds the stat whose "id"
 * equals selectedId, then branches on the element type. Text goes through runtimeLabels and list
 * rows through statRows, so both fields keep what the last frame drew. Colours are read from the
 * element's source JSON as hex strings and fall back to built-in values.
 */
package net.lorvifen.gameeditor.client;

import static net.lorvifen.gameeditor.stat.StatSetDefinition.bool;
import static net.lorvifen.gameeditor.stat.StatSetDefinition.integer;
import static net.lorvifen.gameeditor.stat.StatSetDefinition.longValue;
import static net.lorvifen.gameeditor.stat.StatSetDefinition.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the content of the stat allocation components from a stat runtime snapshot, laid out as
 * the GUI maker previews them (StatGuiComponentRenderers) and with the same colour keys. Labels
 * and list rows live here, so the screen hit-tests exactly what was drawn.
 */
final class StatGuiContentRenderer {
    /**
     * Label keys are "elementId:part" for plain labels and "button:x:y" for centred captions, so
     * each drawn piece has a stable identity across frames.
     */
    final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    /**
     * Reconfigured on every renderList call with the current profile, row metrics, entries and
     * bounds, so it always mirrors the last drawn list.
     */
    final EditorLabelList statRows = new EditorLabelList();

    /** Element types other than the six stat components draw nothing here. */
    void render(GuiGraphicsExtractor graphics, Font font, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
            JsonObject snapshot, String selectedId, String result, UiRenderProfile profile, int mouseX, int mouseY) {
        JsonObject source = element.source();
        int x = rect.x();
        int y = rect.y();
        int width = rect.width();
        int height = rect.height();
        // Recomputed on each call; a null snapshot or one without a "stats" array gives an empty
        // list, and then selected is null.
        List<JsonObject> stats = stats(snapshot);
        JsonObject selected = selected(stats, selectedId);
        switch (element.type()) {
            case "stat_header" -> {
                label(graphics, font, element, "title", I18n.get("screen.lorvifen.stat_runtime.title"), x + 14, y + 10, width / 2, 12,
                        color(source, "textColor", 0xFFF1F5F9), profile);
                graphics.fill(x + 12, y + 29, x + width - 12, y + 30, color(source, "separatorColor", 0xFF607D9F));
                // The result of the last investment, in words, replaces the set name until the next
                // view; a code without a translation is shown as it is.
                String subtitle = result == null || result.isBlank() ? string(snapshot, "setName", "")
                        : LorvifenGameEditorText.translateOrFallback("lorvifen.stat_runtime.result." + result, result);
                label(graphics, font, element, "subtitle", subtitle, x + 14, y + 36, width - 80, Math.max(1, height - 40),
                        color(source, "subtextColor", 0xFFAEB7C5), profile);
                String count = stats.size() + " " + I18n.get("lorvifen.stat_builder.stats");
                // The count is right-aligned: its left edge is the right edge minus 14 minus its
                // width capped at 96. For example, width 300 and a 40 px text put it at x + 246.
                label(graphics, font, element, "count", count, x + width - 14 - Math.min(96, font.width(count)), y + 10, 96, 12,
                        color(source, "accentColor", 0xFFA7FF70), profile);
            }
            case "stat_list" -> renderList(graphics, font, element, x, y, width, height, stats, selectedId, profile, mouseX, mouseY);
            case "stat_points" -> {
                // Without a selected stat this element stays empty.
                if (selected == null) return;
                // The upper bound is min(64, height - 34) but never below 18, so the clamp stays
                // ordered for short elements. For example, height 60 gives a bound of 26, so the
                // default 42 becomes 26.
                int iconSize = clamp(integer(source, "iconSize", 42), 18, Math.max(18, Math.min(64, height - 34)));
                int slotSize = iconSize + 12;
                int slotX = x + 14;
                int slotY = y + 14;
                GuiSpriteComponentSkin.drawItemSlot(graphics, profile, slotX, slotY, slotSize, slotSize);
                renderItem(graphics, string(selected, "iconItem", ""), slotX + 6, slotY + 6, iconSize);
                int textX = slotX + slotSize + 14;
                // This is the width right of the slot, less a 14 px margin. For example, iconSize
                // 42 gives slotSize 54 and textX = x + 82, so a 300 px element leaves 204.
                int textWidth = width - (textX - x) - 14;
                label(graphics, font, element, "name", translated(selected, "name", "nameTranslationKey"), textX, y + 15, textWidth, 20,
                        color(source, "textColor", 0xFFF1F5F9), profile);
                label(graphics, font, element, "value", I18n.get("lorvifen.stat_runtime.value") + "  " + integer(selected, "allocated", 0)
                        + " / " + integer(selected, "max", 99), textX, y + 39, textWidth, 18, color(source, "accentColor", 0xFFA7FF70), profile);
                label(graphics, font, element, "effective", I18n.get("lorvifen.stat_runtime.effective") + " " + integer(selected, "effective", 0),
                        textX, y + 60, textWidth, 18, color(source, "subtextColor", 0xFFAEB7C5), profile);
                graphics.fill(x + 12, y + 86, x + width - 12, y + 87, color(source, "separatorColor", 0xFF556172));
                label(graphics, font, element, "cost", costText(selected), x + 14, y + 101, width - 28, Math.max(1, height - 105),
                        color(source, "textColor", 0xFFF1F5F9), profile);
            }
            case "stat_description" -> {
                label(graphics, font, element, "heading", I18n.get("lorvifen.common.description"), x + 12, y + 12, width - 24, 16,
                        color(source, "headerColor", 0xFF8DB7FF), profile);
                graphics.fill(x + 10, y + 31, x + width - 10, y + 32, color(source, "separatorColor", 0xFF556172));
                // With no selection the body text is empty, and label skips blank text, so only
                // the heading and separator appear.
                String description = selected == null ? "" : translated(selected, "description", "descriptionTranslationKey");
                label(graphics, font, element, "body", description, x + 12, y + 43, width - 24, Math.max(1, height - 51),
                        color(source, "textColor", 0xFFCDD3DC), profile);
            }
            // The increase caption is dimmed while the selected stat cannot take a point.
            case "stat_increase_button" -> centered(graphics, font, I18n.get("lorvifen.stat_runtime.increase"), rect,
                    selected != null && bool(selected, "canInvest", false) ? color(source, "textColor", 0xFFF2F4F7) : 0xFF6F7A89, profile);
            case "stat_close_button" -> centered(graphics, font, I18n.get("lorvifen.stat_runtime.close"), rect,
                    color(source, "textColor", 0xFFF2F4F7), profile);
            default -> {
            }
        }
    }

    /** The heading with the stat count, then one row per stat: its name and its allocated and maximum points. */
    private void renderList(GuiGraphicsExtractor graphics, Font font, CompiledLayoutElement element, int x, int y, int width, int height,
            List<JsonObject> stats, String selectedId, UiRenderProfile profile, int mouseX, int mouseY) {
        JsonObject source = element.source();
        // Source values are clamped into fixed ranges, so extreme layout JSON cannot collapse or
        // blow up the rows.
        int rowHeight = clamp(integer(source, "rowHeight", 52), 24, 96);
        int rowGap = clamp(integer(source, "rowGap", 4), 0, 16);
        // The upper bound leaves room for at least one row under the header, but the header never
        // drops below 24 even when the element is too short.
        int headerHeight = clamp(integer(source, "headerHeight", 40), 24, Math.max(24, height - rowHeight));
        int padding = clamp(integer(source, "contentPadding", 8), 2, 20);
        label(graphics, font, element, "heading", I18n.get("lorvifen.stat_builder.stats"), x + 12, y + 12, width - 80, 14,
                color(source, "headingColor", 0xFF8DB7FF), profile);
        String count = Integer.toString(stats.size());
        label(graphics, font, element, "count", count, x + width - 14 - Math.min(48, font.width(count)), y + 12, 48, 14,
                color(source, "subtextColor", 0xFFAEB7C5), profile);
        graphics.fill(x + 10, y + headerHeight - 1, x + width - 10, y + headerHeight, color(source, "separatorColor", 0xFF556172));
        List<List<Component>> entries = new ArrayList<>();
        // This stays -1 when no stat's id matches selectedId.
        int selectedIndex = -1;
        for (int index = 0; index < stats.size(); index++) {
            JsonObject stat = stats.get(index);
            if (string(stat, "id", "").equals(selectedId)) selectedIndex = index;
            // Each row has two lines: the translated name, then "allocated / max" with the same
            // defaults as the points panel (0 and 99).
            entries.add(List.of(LorvifenGameEditorText.literal(translated(stat, "name", "nameTranslationKey")),
                    LorvifenGameEditorText.literal(I18n.get("lorvifen.stat_runtime.value") + "  " + integer(stat, "allocated", 0)
                            + " / " + integer(stat, "max", 99))));
        }
        statRows.profile(profile).rowMetrics(rowHeight, rowGap).entries(entries);
        // The rows sit inside the padding below the header, with width and height floored at 1 so
        // tiny elements still give a valid area.
        statRows.bounds(font, x + padding, y + headerHeight + padding, Math.max(1, width - padding * 2),
                Math.max(1, height - headerHeight - padding * 2));
        statRows.draw(graphics, font, selectedIndex, mouseX, mouseY);
    }

    private void label(GuiGraphicsExtractor graphics, Font font, CompiledLayoutElement element, String part, String text, int x, int y,
            int width, int height, int color, UiRenderProfile profile) {
        // Blank or null text draws nothing, so no label is registered for that part.
        if (text == null || text.isBlank()) return;
        runtimeLabels.draw(graphics, font, element.id() + ":" + part, text, x, y, Math.max(1, width), Math.max(1, height), color, false,
                false, profile);
    }

    private void centered(GuiGraphicsExtractor graphics, Font font, String value, LayoutRuntimeRenderer.RuntimeRect rect, int color,
            UiRenderProfile profile) {
        int textHeight = EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(value),
                Math.max(1, rect.width() - 18));
        // The caption is centred vertically but kept at least 2 px below the top. For example,
        // height 20 and a 9 px wrapped text give y + 5. The text is measured at the button width
        // minus 18.
        int y = rect.y() + Math.max(2, (rect.height() - textHeight) / 2);
        // The key comes only from the button's position, so two buttons at the same x and y would
        // share one label entry.
        runtimeLabels.draw(graphics, font, "button:" + rect.x() + ":" + rect.y(), value, rect.x() + 4, y, Math.max(1, rect.width() - 8),
                Math.max(1, rect.y() + rect.height() - y - 2), color, false, true, profile);
    }

    /** At the maximum, "Maximum"; otherwise the next cost and the balance of its resource. */
    private static String costText(JsonObject stat) {
        // Any allocation at or above max counts as maxed, so an over-allocated stat shows no cost.
        if (integer(stat, "allocated", 0) >= integer(stat, "max", 99)) return I18n.get("lorvifen.stat_runtime.maximum");
        // Item and currency costs name their resource by raw id, which may be blank. Every other
        // provider value, including a missing one, falls back to the translated experience label.
        String resource = switch (string(stat, "costProvider", "experience")) {
            case "item" -> string(stat, "costItemId", "");
            case "currency" -> string(stat, "currencyId", "");
            default -> I18n.get("lorvifen.stat_builder.cost_provider.experience");
        };
        // For example, nextCost 5 and balance 12 with experience give the cost word, " 5  |  ",
        // the balance word, " 12", then two spaces and the experience label. A blank resource adds
        // nothing after the balance.
        return I18n.get("lorvifen.stat_runtime.cost") + " " + longValue(stat, "nextCost", 0L)
                + "  |  " + I18n.get("lorvifen.stat_runtime.balance") + " " + longValue(stat, "balance", 0L)
                + (resource.isBlank() ? "" : "  " + resource);
    }

    /** The value, translated when its flag is set or it looks like a translation key. */
    private static String translated(JsonObject object, String key, String flag) {
        String value = string(object, key, "");
        // Translation is forced by the flag field, or applied when the raw value itself looks like
        // a translation key.
        return LorvifenGameEditorText.translateIfKey(value,
                bool(object, flag, false) || LorvifenGameEditorText.looksLikeTranslationKey(value));
    }

    private static void renderItem(GuiGraphicsExtractor graphics, String itemId, int x, int y, int size) {
        try {
            // A malformed id yields null and an unregistered one is skipped, so the slot frame is
            // drawn without an item.
            Identifier id = Identifier.tryParse(itemId);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item != null) ItemRenderUtil.renderScaled(graphics, new ItemStack(item), x, y, size);
        } catch (RuntimeException ignored) {
            // An unknown icon leaves the slot empty.
        }
    }

    private static List<JsonObject> stats(JsonObject snapshot) {
        List<JsonObject> result = new ArrayList<>();
        JsonElement stats = snapshot == null ? null : snapshot.get("stats");
        if (stats != null && stats.isJsonArray()) {
            // Null and non-object entries in the array are skipped silently, keeping the stats
            // list homogeneous.
            for (JsonElement element : stats.getAsJsonArray()) if (element != null && element.isJsonObject()) result.add(element.getAsJsonObject());
        }
        return result;
    }

    private static JsonObject selected(List<JsonObject> stats, String selectedId) {
        // The first stat with a matching id wins. A null selectedId never equals a string, so it
        // selects nothing.
        for (JsonObject stat : stats) if (string(stat, "id", "").equals(selectedId)) return stat;
        return null;
    }

    /** "#RRGGBB" or fewer digits are opaque, eight digits keep their alpha; anything else is the fallback. */
    private static int color(JsonObject object, String key, int fallback) {
        String value = string(object, key, "");
        // A leading '#' is optional. An empty or non-hex value throws inside parseLong and falls
        // back to the default.
        if (value.startsWith("#")) value = value.substring(1);
        try {
            long parsed = Long.parseLong(value, 16);
            // Six or fewer digits get full alpha ORed in, so "#FF0000" becomes 0xFFFF0000. Eight
            // digits keep their own alpha, so "#80FF0000" stays 0x80FF0000.
            return value.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        // If min exceeds max, min wins, because Math.max is applied last.
        return Math.max(min, Math.min(max, value));
    }
}
