/*
 * Shows a centred panel with three actions for a currency: create a new one, load an existing one,
 * or cancel back to the editor chooser. Each action passes the entity id and this screen's
 * document to the next screen. Drawing and hit-testing happen in a scaled editor space with a 960
 * by 540 reference, so mouse coordinates are divided by renderScale before use. Invisible vanilla
 * buttons take the input, while a parallel StyledButton list records the same rectangles so the
 * visible controls can be drawn by hand. When the panel is capped below its content height, the
 * button column scrolls inside a clipped viewport, and columnScroll is shared by drawing,
 * clicking, the wheel and scrollbar drags.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmInput;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;

final class CurrencySelectScreen extends LorvifenEditorScreen {
	private final int entityId;
	private final DialogueDocument document;
	/**
	 * Mirrors every widget added through addButton, in the same order and at the same unscrolled
	 * positions; init empties both together.
	 */
	private final List<StyledButton> styledButtons = new ArrayList<>();
	/**
	 * Pixels the button column is shifted up inside the viewport, held between 0 and the bar's
	 * maximum by clampColumn; columnGrab keeps where on the thumb a drag began, and columnDragging
	 * stays set from a press on the bar until release.
	 */
	private int columnScroll;
	private int columnGrab;
	private boolean columnDragging;

	/**
	 * Clip area for the scrolling column, inset 24 on each side and starting 8 below the header;
	 * the height is floored at 1 so a tiny window never produces an empty or negative rectangle.
	 */
	private LabelFlowLayout.Cell sourceViewport() {
		SourceLayout layout = sourceLayout();
		return new LabelFlowLayout.Cell(
				0,
				layout.left + 24,
				layout.top + sourceHeaderHeight() + 8,
				layout.width - 48,
				Math.max(1, layout.height - sourceHeaderHeight() - 24));
	}

	private EditorListScrollbar.Geometry columnBar() {
		LabelFlowLayout.Cell viewport = sourceViewport();
		// Content height comes from the uncapped sourcePanelHeight while the viewport uses the
		// possibly capped layout height, so scroll room appears only once sourceLayout limits the
		// panel; e.g. a panel needing 200 in a window allowing 180 leaves a 20 pixel difference.
		int content = Math.max(1, sourcePanelHeight() - sourceHeaderHeight() - 24);
		return EditorListScrollbar.of(viewport.x(), viewport.y(), viewport.width(), viewport.height(),
				content, viewport.height(), columnScroll);
	}

	private void clampColumn() {
		columnScroll = Math.max(0, Math.min(columnScroll, columnBar().maxScroll()));
	}

	CurrencySelectScreen(int entityId, DialogueDocument document) {
		super(LorvifenGameEditorText.literal("Lorvifen RPG Maker - Currency"));
		this.entityId = entityId;
		// Null becomes an empty document; otherwise the screen keeps its own copy, and that copy
		// is what it hands to the next screens.
		this.document = document == null ? DialogueDocument.empty() : document.copy();
	}

	@Override
	protected void init() {
		// init can run again, e.g. on resize, so both the widget list and the parallel styled list
		// are emptied first to avoid duplicates.
		clearWidgets();
		styledButtons.clear();
		SourceLayout layout = sourceLayout();
		// Buttons stack from 12 below the header, with 8 pixels between the first two and 12
		// before cancel; the 348 width cap matches the width actionHeight measures at.
		int buttonW = layout.width - 72;
		int buttonX = layout.left + 28;
		int cy = layout.top + sourceHeaderHeight() + 12;
		Button create = addButton(buttonX, cy, buttonW,
				tr("lorvifen.editor.select.create_new_currency"), b -> openCreateCurrency());
		cy += create.getHeight() + 8;
		Button load = addButton(buttonX, cy, buttonW,
				tr("lorvifen.editor.select.load_existing_currency"), b -> openLoadCurrency());
		cy += load.getHeight() + 12;
		addButton(buttonX, cy, buttonW, tr("lorvifen.editor.select.cancel"), b -> returnToEditorSelect());
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		renderScreen(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return super.children();
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Escape goes back to the editor chooser; every other key is reported as unhandled.
		if (keyCode == 256) { // GLFW_KEY_ESCAPE
			returnToEditorSelect();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		return handleMouseClicked(mouseX, mouseY, button);
	}

	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		double editorMouseX = mouseX / renderScale();
		double editorMouseY = mouseY / renderScale();
		EditorListScrollbar.Geometry bar = columnBar();
		// The scrollbar is tested first, so a press on it starts a drag instead of reaching a
		// button underneath.
		if (button == 0 && bar.contains(editorMouseX, editorMouseY)) {
			columnDragging = true;
			columnGrab = bar.grabOffset(editorMouseY);
			columnScroll = EditorListScrollbar.scrollFromMouse(bar, editorMouseY, columnGrab);
			return true;
		}
		LabelFlowLayout.Cell viewport = sourceViewport();
		// Widgets sit at unscrolled coordinates, so a click inside the viewport is shifted down by
		// the scroll. A click below the viewport's top edge but outside it could only hit a button
		// scrolled out of view, so it is dropped; clicks above pass through unchanged.
		if (viewport.contains(editorMouseX, editorMouseY)) {
			editorMouseY += columnScroll;
		} else if (editorMouseY >= viewport.y()) {
			return false;
		}
		for (GuiEventListener listener : children()) {
			// The click is delivered in editor coordinates, and the first listener that accepts it
			// ends the search.
			if (DrmInput.mouseClicked(listener, editorMouseX, editorMouseY, button)) {
				return true;
			}
		}
		return false;
	}

	private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		double scale = renderScale();
		int editorMouseX = (int) Math.round(mouseX / scale);
		int editorMouseY = (int) Math.round(mouseY / scale);
		graphics.pose().pushMatrix();
		graphics.pose().scale((float) scale, (float) scale);
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		SourceLayout layout = sourceLayout();
		// Dims the whole editor area, then draws the outer panel, the inner panel below the header
		// and the two header labels.
		graphics.fill(0, 0, screenWidth, screenHeight, -804253418);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.left, layout.top, layout.width, layout.height,
				-266855132, -9800055);
		drawPanel(graphics, layout.left + 18, layout.top + sourceHeaderHeight(),
				layout.width - 36, layout.height - sourceHeaderHeight() - 16);
		int headerY = layout.top + 18;
		headerY += EditorLabelUi.draw(graphics, font,
				LorvifenGameEditorText.literal(tr("lorvifen.editor.select.title")),
				layout.left + 24, headerY, 372, 11009904, false) + 4;
		EditorLabelUi.draw(graphics, font,
				LorvifenGameEditorText.literal(tr("lorvifen.editor.select.currency_source")),
				layout.left + 24, headerY, 372, 11450309, false);
		// The vanilla widgets get the editor-space mouse; because they are invisible,
		// drawStyledButtons paints the visible controls afterwards.
		super.render(graphics, editorMouseX, editorMouseY, partialTick);
		drawStyledButtons(graphics, editorMouseX, editorMouseY);
		graphics.pose().popMatrix();
	}

	private int actionHeight(String label) {
		return EditorLabelUi.controlHeight(font, LorvifenGameEditorText.literal(label), 348, 12);
	}

	private int sourceHeaderHeight() {
		return 20
				+ EditorLabelUi.height(font, LorvifenGameEditorText.literal(
						tr("lorvifen.editor.select.title")), 372)
				+ 4
				+ EditorLabelUi.height(font, LorvifenGameEditorText.literal(
						tr("lorvifen.editor.select.currency_source")), 372);
	}

	private int sourcePanelHeight() {
		// Full height the panel would need: the header, 48 of padding, and each action's height
		// plus 8.
		int result = sourceHeaderHeight() + 48;
		for (String label : List.of(tr("lorvifen.editor.select.create_new_currency"),
				tr("lorvifen.editor.select.load_existing_currency"),
				tr("lorvifen.editor.select.cancel"))) {
			result += actionHeight(label) + 8;
		}
		return result;
	}

	private SourceLayout sourceLayout() {
		int width = 420;
		// Content height, but no more than the editor height minus 56, with a floor of 180; e.g.
		// an editor 200 tall allows max(180, 144) = 180.
		int height = Math.min(sourcePanelHeight(), Math.max(180, editorHeight() - 56));
		int left = (editorWidth() - width) / 2;
		// Centred vertically, but never closer than 28 to the top.
		int top = Math.max(28, (editorHeight() - height) / 2);
		return new SourceLayout(left, top, width, height);
	}

	private void openCreateCurrency() {
		EditorGuiScaleGuard.openEditorScreen(
				CurrencyEditorScreen.openCreateCurrency(entityId, document));
	}

	private void openLoadCurrency() {
		EditorGuiScaleGuard.openEditorScreen(
				CurrencyEditorScreen.openLoadCurrency(entityId, document));
	}

	private void returnToEditorSelect() {
		EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
	}

	private Button addButton(int x, int y, int w, String label, Button.OnPress press) {
		// Width is the label width plus 20, kept between 24 and the given maximum; e.g. a 100
		// pixel label with w 348 gives 120.
		int buttonW = Math.max(24, Math.min(w, font.width(label) + 20));
		int buttonH = EditorLabelUi.controlHeight(font, LorvifenGameEditorText.literal(label), buttonW, 12);
		Button button = addRenderableWidget(new InvisibleButton(x, y, buttonW, buttonH, press));
		button.setMessage(LorvifenGameEditorText.literal(label));
		styledButtons.add(new StyledButton(x, y, buttonW, buttonH, label));
		return button;
	}

	@Override
	protected void clearWidgets() {
		super.clearWidgets();
	}

	private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, w, h, -1256250840, -12959926);
	}

	private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Clamping here keeps the scroll valid after a resize or a change in content height,
		// before the scroll is used for drawing.
		clampColumn();
		LabelFlowLayout.Cell viewport = sourceViewport();
		for (StyledButton button : styledButtons) {
			// Only buttons at or below the viewport top are clipped and shifted by the scroll;
			// init places all three below it.
			boolean content = button.y >= viewport.y();
			if (content) {
				GuiPoseScissor.push(graphics, viewport.x(), viewport.y(),
						viewport.width(), viewport.height());
				graphics.pose().pushMatrix();
				graphics.pose().translate(0.0F, -columnScroll);
			}
			// The pointer is moved into the same unscrolled space as the button rectangle, so
			// hover matches what is drawn.
			int pointerY = content ? mouseY + columnScroll : mouseY;
			boolean hovered = inside(mouseX, pointerY, button.x, button.y, button.width, button.height);
			DrmUiSkinRenderer.drawClientControl(graphics, button.x, button.y, button.width,
					button.height, true, hovered);
			EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(button.label),
					button.x, button.y, button.width, button.height, 6, true,
					hovered ? -1512203 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
			if (content) {
				// The pose and scissor pushed above are undone, so the next button and the
				// scrollbar are not clipped or shifted.
				graphics.nextStratum();
				graphics.pose().popMatrix();
				graphics.disableScissor();
			}
		}
		// Drawn last and outside the clip, with the current drag state passed in.
		EditorListScrollbar.draw(graphics, columnBar(), columnDragging);
	}

	private int editorWidth() {
		return EditorScale.editorWidth(width, renderScale(), 960);
	}

	private int editorHeight() { return EditorScale.editorHeight(height, renderScale(), 540); }

	private double renderScale() { return EditorScale.renderScale(width, height, 960, 540); }

	/**
	 * Edges are inclusive on all four sides.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
		return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
	}

	private static String tr(String key) {
		return I18n.get(key);
	}

	private record SourceLayout(int left, int top, int width, int height) {}

	private record StyledButton(int x, int y, int width, int height, String label) {}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		return columnWheel(x, y, dy);
	}

	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		return columnDrag(y, button);
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		// A release counts as handled only when it ends a scrollbar drag.
		boolean result = columnDragging;
		columnDragging = false;
		return result;
	}

	private boolean columnWheel(double x, double y, double delta) {
		if (!sourceViewport().contains(x / renderScale(), y / renderScale())) {
			return false;
		}
		// Each unit of wheel delta moves 30 pixels, and a positive delta scrolls toward the top;
		// e.g. delta 1 turns 90 into 60, and clampColumn stops at 0.
		columnScroll -= Math.round(delta * 30.0D);
		clampColumn();
		return true;
	}

	private boolean columnDrag(double y, int button) {
		if (!columnDragging || button != 0) {
			return false;
		}
		// The grab offset taken at press time keeps the same point of the thumb under the pointer
		// while dragging.
		columnScroll = EditorListScrollbar.scrollFromMouse(columnBar(), y / renderScale(), columnGrab);
		return true;
	}
}
