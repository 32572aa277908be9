/*
 * Registers preview renderers for a fixed set of quest-journal GUI components and draws each one
 * with sample localized text instead of real quest entries. register adds one preview callback per
 * component id to GuiComponentClientRegistry, and each callback goes through render, which
 * switches on that id and hands off to layout helpers for the filter tabs, quest list, objective
 * rows, text blocks and buttons. The element JSON may supply colors, sizes and icon settings,
 * which are read through lenient helpers that fall back to built-in defaults on missing or
 * malformed values. The image loader and the objective target renderer are static instances shared
 * by every preview draw.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.quest.QuestJournalUiProfile;
import net.lorvifen.gameeditor.quest.QuestJournalViewModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class QuestJournalGuiComponentRenderers {
	/**
	 * Each id here is registered as a preview and needs a matching case in render, otherwise its
	 * preview falls to the default branch and draws nothing.
	 */
	private static final List<String> COMPONENTS = List.of(
			"quest_tabs", "quest_search", "quest_list", "quest_title", "quest_description",
			"quest_objectives", "quest_rewards", "quest_track_button", "quest_accept_button",
			"quest_abandon_button", "quest_refresh_button", "quest_close_button");
	private static final GuiImageAssetLoader IMAGE_LOADER = new GuiImageAssetLoader("quest_journal_preview");
	private static final QuestObjectiveTargetRenderer TARGET_RENDERER = new QuestObjectiveTargetRenderer();
	/**
	 * Set once inside the synchronized register, so repeated or concurrent calls cannot register
	 * the previews twice.
	 */
	private static boolean registered;

	private QuestJournalGuiComponentRenderers() {
	}

	static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		for (String id : COMPONENTS) {
			// Each lambda captures its own id, which is how render later knows which component it
			// is drawing for a given context.
			GuiComponentClientRegistry.registerPreview(id, "quest_journal", context -> render(id, context));
		}
	}

	/**
	 * The switch picks the drawing routine by component id, and each literal color argument is the
	 * ARGB default used when the element has no valid override.
	 */
	private static void render(String type, GuiComponentRenderContext context) {
		GuiGraphicsExtractor graphics = context.graphics();
		Font font = Minecraft.getInstance().font;
		JsonObject element = context.element();
		int x = context.x();
		int y = context.y();
		int w = context.width();
		int h = context.height();
		switch (type) {
			case "quest_tabs" -> renderFilters(graphics, font, element, x, y, w, h, context.renderProfile());
			// Vertically centers an 8-pixel text line but keeps it at least 2 pixels down. With h
			// = 20, the offset is max(2, 6) = 6; with h = 10, it is max(2, 1) = 2.
			case "quest_search" -> text(graphics, font,
					I18n.get("screen.lorvifen.quest_journal.search"), x + 7,
					y + Math.max(2, (h - 8) / 2),
					color(element, "placeholderColor", -7498075), w - 14);
			case "quest_list" -> renderList(graphics, font, element, x, y, w, h, context.renderProfile());
			case "quest_title" -> GuiComponentLabelViewport.drawParagraphs(graphics, font, element,
					List.of(LorvifenGameEditorText.literal(I18n.get("lorvifen.gui_maker.preview.quest_title")), LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.quest_journal.state.active"))),
					x + 8, y + 7, w - 16, h - 12,
					color(element, "textColor", -789000), 1.0F, false, context.renderProfile());
			case "quest_description" -> wrapped(graphics, font,
					I18n.get("lorvifen.gui_maker.preview.quest_description"),
					x + 8, y + 7, w - 16, h - 12,
					color(element, "textColor", -3288100));
			case "quest_objectives" -> renderObjectives(graphics, font, element, x, y, w, h);
			case "quest_rewards" -> GuiComponentLabelViewport.drawParagraphs(graphics, font, element,
					List.of(LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.quest_journal.rewards")), LorvifenGameEditorText.literal("+ " + I18n.get("lorvifen.gui_maker.preview.quest_reward"))),
					x + 8, y + 7, w - 16, h - 12,
					color(element, "textColor", -3288100), 1.0F, false, context.renderProfile());
			case "quest_track_button" -> centered(graphics, font,
					I18n.get("screen.lorvifen.quest_journal.track"), x, y, w, h,
					color(element, "textColor", -854793));
			case "quest_accept_button" -> centered(graphics, font,
					I18n.get("screen.lorvifen.quest_journal.accept"), x, y, w, h,
					color(element, "textColor", -854793));
			case "quest_abandon_button" -> centered(graphics, font,
					I18n.get("screen.lorvifen.quest_journal.abandon"), x, y, w, h,
					color(element, "textColor", -854793));
			case "quest_refresh_button" -> centered(graphics, font,
					I18n.get("screen.lorvifen.quest_journal.refresh"), x, y, w, h,
					color(element, "textColor", -854793));
			case "quest_close_button" -> centered(graphics, font,
					I18n.get("screen.lorvifen.quest_journal.close"), x, y, w, h,
					color(element, "textColor", -854793));
			default -> { }
		}
	}

	private static void renderObjectives(
			GuiGraphicsExtractor graphics,
			Font font,
			JsonObject element,
			int x,
			int y,
			int w,
			int h) {
		text(graphics, font,
				I18n.get("screen.lorvifen.quest_journal.objectives"), x + 8, y + 7,
				color(element, "headingColor", -1586823), w - 16);
		// Row geometry is clamped to safe ranges, and the target box is kept at least 4 pixels
		// shorter than the row. With the defaults, rowHeight 34 and render size 30 give targetSize
		// min(30, 30) = 30.
		int rowHeight = clamp(integer(element, "targetRowHeight", 34), 24, 80);
		int rowGap = clamp(integer(element, "rowGap", 2), 0, 12);
		int targetSize = Math.min(rowHeight - 4, clamp(integer(element, "targetRenderSize", 30), 16, 64));
		int gap = clamp(integer(element, "targetTextGap", 6), 0, 20);
		int rowX = x + 8;
		int rowWidth = Math.max(12, w - 18);
		// Rows start 20 pixels down so they sit below the heading drawn at y + 7.
		int rowY = y + 20;
		// Called before any row is drawn, so both preview rows share one frame of the target
		// renderer.
		TARGET_RENDERER.beginFrame();
		renderObjectivePreviewRow(graphics, font, element,
				new QuestJournalViewModel.TargetVisual("entity", "minecraft:zombie"),
				"[ ] " + I18n.get("lorvifen.gui_maker.preview.quest_objective"),
				rowX, rowY, rowWidth, rowHeight, targetSize, gap,
				color(element, "textColor", -3288100));
		rowY += rowHeight + rowGap;
		// The second row is drawn only if it fits above a 3-pixel bottom margin. With y = 0 and
		// defaults, rowY becomes 20 + 36 = 56, so h = 100 fits (90 <= 97) but h = 80 does not (90
		// > 77).
		if (rowY + rowHeight <= y + h - 3) {
			renderObjectivePreviewRow(graphics, font, element,
					new QuestJournalViewModel.TargetVisual("item", "minecraft:apple"),
					"[✓] " + I18n.get("lorvifen.gui_maker.preview.quest_objective_done"),
					rowX, rowY, rowWidth, rowHeight, targetSize, gap,
					color(element, "completeColor", -9384052));
		}
	}

	private static void renderObjectivePreviewRow(
			GuiGraphicsExtractor graphics,
			Font font,
			JsonObject element,
			QuestJournalViewModel.TargetVisual visual,
			String label,
			int x,
			int y,
			int width,
			int height,
			int targetSize,
			int gap,
			int textColor) {
		// Centers the target box in the row. With height 34 and targetSize 30, the box starts 2
		// pixels down; the max keeps it from moving above the row.
		int targetY = y + Math.max(0, (height - targetSize) / 2);
		graphics.fill(x, targetY, x + targetSize, targetY + targetSize,
				color(element, "targetFillColor", -15656928));
		graphics.outline(x, targetY, targetSize, targetSize,
				color(element, "targetBorderColor", -12037793));
		// Inset by one pixel so the rendered target sits inside the outline, and the max keeps the
		// size at least 1 even for tiny boxes.
		TARGET_RENDERER.render(graphics, visual, x + 1, targetY + 1,
				Math.max(1, targetSize - 2), Math.max(1, targetSize - 2), -1, -1);
		int textX = x + targetSize + gap;
		// The id string includes the row position, so the two objective rows pass different ids.
		// The text width is whatever remains to the right of the target and gap.
		GuiComponentLabelViewport.draw(graphics, font,
				"quest-objective:" + x + ":" + y, label, textX, y + 2,
				Math.max(1, width - (textX - x)), Math.max(1, height - 4),
				textColor, 1.0F, false, null);
	}

	private static void renderFilters(
			GuiGraphicsExtractor graphics,
			Font font,
			JsonObject element,
			int x,
			int y,
			int w,
			int h,
			UiRenderProfile renderProfile) {
		int padding = clamp(integer(element, "padding", 2), 0, 24);
		int columnGap = clamp(integer(element, "columnGap", 4), 0, 24);
		int rowGap = clamp(integer(element, "rowGap", 4), 0, 24);
		// Columns are limited to between 1 and the number of filters, and rows uses ceiling
		// division. For example, 5 filters in 3 columns give (5 + 2) / 3 = 2 rows.
		int columns = clamp(integer(element, "columns", 3), 1, QuestJournalUiProfile.FILTERS.size());
		int rows = (QuestJournalUiProfile.FILTERS.size() + columns - 1) / columns;
		// Cells share the space left after padding and gaps. With w = 200, padding 2, gap 4 and 3
		// columns, each is (200 - 4 - 8) / 3 = 62 wide; the 24 and 16 minimums can push cells past
		// a narrow box.
		int cellW = Math.max(24, (w - padding * 2 - columnGap * (columns - 1)) / columns);
		int cellH = Math.max(16, (h - padding * 2 - rowGap * (rows - 1)) / rows);
		for (int index = 0; index < QuestJournalUiProfile.FILTERS.size(); index++) {
			String filter = QuestJournalUiProfile.FILTERS.get(index);
			int cellX = x + padding + (index % columns) * (cellW + columnGap);
			int cellY = y + padding + (index / columns) * (cellH + rowGap);
			// The preview always shows the first filter as the selected one.
			boolean selected = index == 0;
			int fill = selected
					? color(element, "activeFillColor", -13346184)
					: color(element, "inactiveFillColor", -14998223);
			int border = selected
					? color(element, "activeBorderColor", -7489537)
					: color(element, "inactiveBorderColor", -12037793);
			// If the skin renderer reports it did not draw a button, a plain fill and outline in
			// the element's colors is drawn instead.
			if (!DrmUiSkinRenderer.drawButton(graphics, renderProfile, cellX, cellY, cellW, cellH, true, selected)) {
				graphics.fill(cellX, cellY, cellX + cellW, cellY + cellH, fill);
				graphics.outline(cellX, cellY, cellW, cellH, border);
			}
			// The label gets a 1-based position suffix, so the first filter reads as its name
			// followed by "(1)".
			String label = I18n.get("screen.lorvifen.quest_journal.filter." + filter)
					+ " (" + (index + 1) + ")";
			drawFilterContent(graphics, font, element, filter, label, cellX, cellY, cellW, cellH,
					selected ? color(element, "activeTextColor", -1) : color(element, "inactiveTextColor", -2564632));
		}
	}

	private static void drawFilterContent(
			GuiGraphicsExtractor graphics,
			Font font,
			JsonObject element,
			String filter,
			String label,
			int x,
			int y,
			int w,
			int h,
			int textColor) {
		// Each filter reads its own icon settings from keys prefixed with the filter name, such as
		// the IconMode key. The mode is lowercased, so "Item" and "item" behave the same.
		String mode = string(element, filter + "IconMode", "none").toLowerCase(Locale.ROOT);
		// The icon size is clamped to 8–64 and then capped by the cell height minus 4 and a third
		// of the width. With h = 16 and w = 60, that gives min(min(12, 14), 20) = 12; very short
		// cells can reach zero or below, which disables the icon.
		int iconSize = Math.min(Math.min(h - 4, clamp(integer(element, "iconSize", 14), 8, 64)), Math.max(0, w / 3));
		int gap = clamp(integer(element, "iconGap", 4), 0, 24);
		boolean icon = iconSize > 0 && ("image".equals(mode) || "item".equals(mode));
		int groupW = font.width(label) + (icon ? iconSize + gap : 0);
		// Centers the icon and label together as one group. If the group is wider than the cell,
		// it stays 3 pixels from the left edge and the label is confined by the width passed to
		// draw.
		int startX = x + Math.max(3, (w - groupW) / 2);
		if (icon) {
			int iconY = y + Math.max(1, (h - iconSize) / 2);
			if ("item".equals(mode)) {
				renderItem(graphics, string(element, filter + "IconItem", ""), startX, iconY, iconSize);
			} else {
				renderImage(graphics, string(element, filter + "IconImage", ""), startX, iconY, iconSize, iconSize);
			}
			// Moves the label start past the icon so the two do not overlap.
			startX += iconSize + gap;
		}
		// The label width stops 3 pixels before the right edge, and the max keeps it at least 1
		// even when the icon fills the cell.
		GuiComponentLabelViewport.draw(graphics, font, "quest-filter:" + filter, label,
				startX, y + 2, Math.max(1, x + w - startX - 3), Math.max(1, h - 4),
				textColor, 1.0F, true, null);
	}

	private static void renderList(
			GuiGraphicsExtractor graphics,
			Font font,
			JsonObject element,
			int x,
			int y,
			int w,
			int h,
			UiRenderProfile renderProfile) {
		// Shows three sample quests, each followed by a state line: active, available and
		// completed.
		GuiComponentLabelViewport.drawParagraphs(graphics, font, element, List.of(
				LorvifenGameEditorText.literal("★ " + I18n.get("lorvifen.gui_maker.preview.quest_title")), LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.quest_journal.state.active")),
				LorvifenGameEditorText.literal(I18n.get("lorvifen.gui_maker.preview.quest_title_two")), LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.quest_journal.state.available")),
				LorvifenGameEditorText.literal(I18n.get("lorvifen.gui_maker.preview.quest_title_three")), LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.quest_journal.state.completed"))),
				x + 8, y + 6, w - 16, h - 12,
				color(element, "textColor", -920071), 1.0F, false, renderProfile);
	}

	/**
	 * Each known state has its own fallback color, and an element key formed from the state plus
	 * "Color" overrides it. Unknown states use the neutral default.
	 */
	private static int stateColor(JsonObject element, String state) {
		int fallback = switch (state) {
			case "active" -> -12185;
			case "available" -> -8407553;
			case "ready" -> -9249645;
			case "completed" -> -8865632;
			case "failed" -> -34953;
			default -> -7498075;
		};
		return color(element, state + "Color", fallback);
	}

	private static void renderImage(
			GuiGraphicsExtractor graphics,
			String asset,
			int x,
			int y,
			int w,
			int h) {
		// A blank asset draws nothing. Likewise, if the loader returns no texture, nothing is
		// drawn.
		if (asset == null || asset.isBlank()) {
			return;
		}
		Identifier texture = IMAGE_LOADER.texture(asset);
		if (texture != null) {
			// Scaled with the "contain" mode into the given box, using the size reported by the
			// loader.
			GuiImageAssetLoader.drawFitted(graphics, texture, x, y, w, h,
					IMAGE_LOADER.size(asset), false, 0, 0, 0, 0, "contain");
		}
	}

	private static void renderItem(
			GuiGraphicsExtractor graphics,
			String itemId,
			int x,
			int y,
			int size) {
		// Runtime exceptions from parsing the id or rendering the stack are swallowed, so a bad
		// item id just leaves the cell without an icon. Blank ids and ids with no registry value
		// also draw nothing.
		try {
			Item item = itemId == null || itemId.isBlank()
					? null
					: BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId.trim()));
			if (item != null) {
				ItemRenderUtil.renderScaled(graphics, new ItemStack(item), x, y, size);
			}
		} catch (RuntimeException ignored) {
		}
	}

	private static void centered(
			GuiGraphicsExtractor graphics,
			Font font,
			String value,
			int x,
			int y,
			int w,
			int h,
			int color) {
		// Insets the text by 3 pixels horizontally and 2 vertically and passes true for centering.
		// The id is built from the box position.
		GuiComponentLabelViewport.draw(graphics, font,
				"quest-preview:" + x + ":" + y, value, x + 3, y + 2,
				Math.max(1, w - 6), Math.max(1, h - 4), color, 1.0F, true, null);
	}

	private static void text(
			GuiGraphicsExtractor graphics,
			Font font,
			String value,
			int x,
			int y,
			int color,
			int width) {
		// A single line with a fixed 12-pixel height; only the width comes from the caller.
		GuiComponentLabelViewport.draw(graphics, font,
				"quest-preview:" + x + ":" + y, value, x, y,
				Math.max(1, width), 12, color, 1.0F, false, null);
	}

	private static void wrapped(
			GuiGraphicsExtractor graphics,
			Font font,
			String value,
			int x,
			int y,
			int width,
			int height,
			int color) {
		// Unlike text, the height comes from the caller, so the description can use the whole box
		// below its inset.
		GuiComponentLabelViewport.draw(graphics, font,
				"quest-preview:" + x + ":" + y, value, x, y,
				Math.max(1, width), Math.max(1, height),
				color, 1.0F, false, null);
	}

	/**
	 * Accepts exactly six hex digits with an optional leading '#' and forces full opacity. For
	 * example, "#336699" becomes 0xFF336699, while "fff", eight-digit values or non-hex text fall
	 * back to the default.
	 */
	private static int color(JsonObject object, String key, int fallback) {
		String clean = string(object, key, "").trim();
		if (clean.startsWith("#")) {
			clean = clean.substring(1);
		}
		try {
			return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * A missing key, JSON null or null object returns the fallback. A value that cannot be read as
	 * an int, such as text or a nested object, throws and also returns the fallback.
	 */
	private static int integer(JsonObject object, String key, int fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Objects and arrays cannot be read as strings, so they fall into the catch and return the
	 * fallback.
	 */
	private static String string(JsonObject object, String key, String fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsString();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * The upper bound is applied first, so if min is greater than max, min wins. For example,
	 * clamp(5, 10, 3) returns 10.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
