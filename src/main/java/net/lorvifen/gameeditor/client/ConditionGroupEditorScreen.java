/*
 * Edits one condition group taken from the open request. The left panel lists the conditions and
 * has buttons to add, duplicate, remove and reorder them, plus drag-and-drop reordering. The right
 * panel inspects the selected condition with type and operator dropdowns, key, objective and value
 * fields, and picker buttons. Each edit first commits the typed text into the selected JsonObject,
 * then changes the model, then calls init(), which rebuilds every widget from the model. init ends
 * in reflowCompleteForm, which hands all widgets to the form flow so it can reposition them. Apply
 * passes model.result() to the request's callback and returns to the owner screen.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.client.ConditionEditorOpenRequest;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Positions are laid out in an editor coordinate space of fixed base size. Every mouse event is
 * divided by renderScale() before hit-testing, and render scales the pose by the same factor.
 */
final class ConditionGroupEditorScreen extends LorvifenEditorScreen {
	/**
	 * Used only by visibleRows; real row heights come from rowMetrics.
	 */
	private static final int ROW_HEIGHT = 28;
	/**
	 * Supplies the title, the starting condition group, the apply callback and the screen to
	 * return to.
	 */
	private final ConditionEditorOpenRequest request;
	private final DialogueConditionGroupEditorModel model;
	/**
	 * Each StyledButton keeps the geometry that is drawn, and nativeButtons maps it by identity to
	 * the widget that takes input. Form-flow callbacks update both so drawing and hit-testing stay
	 * aligned.
	 */
	private final List<StyledButton> styledButtons = new ArrayList<>();
	/**
	 * Rebuilt by layoutConditionRows in model order, with y already shifted by conditionScroll.
	 */
	private final List<ConditionRow> conditionRows = new ArrayList<>();
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	private final Map<StyledButton, Button> nativeButtons = new IdentityHashMap<>();
	private final List<FullCaption> fullCaptions = new ArrayList<>();
	/**
	 * mouseClicked accepts a listener in this map only when the click lands inside the list
	 * viewport.
	 */
	private final Map<Integer, EditorOwnerFormFlow.Control> nativeConditionRows = new HashMap<>();
	/**
	 * Per-row heights with a 4 px gap; it answers scroll clamping, reveal and hit queries for the
	 * list.
	 */
	private LabelFlowLayout.Rows rowMetrics = new LabelFlowLayout.Rows(List.of(), 4);
	/**
	 * List viewport in editor coordinates. init resets it and the form flow may move listY.
	 */
	private int listX = 36;
	private int listY = 194;
	private int listWidth = 262;
	private int listHeight = 260;
	private boolean listDragging;
	/**
	 * Vertical offset of the pointer inside the scrollbar thumb when a drag starts, so the thumb
	 * does not jump.
	 */
	private int listGrab;

	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private Button typeDropdown;
	private Button operatorDropdown;
	private EditBox keyField;
	private FullCaption objectiveWarning;
	private EditBox valueField;
	private EditBox objectiveField;
	/**
	 * Pixel offset into the list content, always stored after passing through
	 * rowMetrics.clampScroll.
	 */
	private int conditionScroll;
	private boolean draggingCondition;
	/**
	 * Both indexes are -1 while no row drag is active; resetConditionDrag restores that state.
	 */
	private int draggedConditionIndex = -1;
	private int conditionDropIndex = -1;

	/**
	 * super() needs a title before the null check can run, so the translatable fallback exists
	 * only to reach the throw.
	 */
	ConditionGroupEditorScreen(ConditionEditorOpenRequest request) {
		super(request == null ? Component.translatable("screen.lorvifen.condition_editor.title") : request.title());
		if (request == null) {
			throw new IllegalArgumentException("Condition editor request is null");
		}
		this.request = request;
		this.model = new DialogueConditionGroupEditorModel(request.conditionGroup());
	}

	@Override
	protected void init() {
		// init runs again after every edit, so every widget list and cached reference is cleared.
		// Otherwise stale boxes would be drawn, or written back by commitFields.
		clearWidgets();
		styledButtons.clear();
		nativeButtons.clear();
		nativeConditionRows.clear();
		fullForms.cancelCapture();
		conditionRows.clear();
		fieldStyles.clear();
		typeDropdown = null;
		operatorDropdown = null;
		keyField = null;
		valueField = null;
		objectiveField = null;

		// These constants are repeated in renderEditor and reflowCompleteForm and must match them.
		// With editorWidth 960: rightX = 322 and rightW = 614.
		int editorWidth = editorWidth();
		int editorHeight = editorHeight();
		int top = 70;
		int bottom = editorHeight - 22;
		int leftX = 24;
		int leftW = 286;
		int rightX = leftX + leftW + 12;
		int rightW = editorWidth - rightX - 24;

		addButton(editorWidth - 190, 16, 78, tr("screen.lorvifen.condition_editor.apply"), b -> applyAndClose());
		addButton(editorWidth - 104, 16, 80, tr("screen.lorvifen.condition_editor.cancel"), b -> closeToOwner());
		// Commit before changing the model: init rebuilds the fields from JSON, so any uncommitted
		// typed text would otherwise be lost.
		addButton(leftX + 12, top + 38, 124, tr(model.enabled() ? "screen.lorvifen.condition_editor.enabled_on" : "screen.lorvifen.condition_editor.enabled_off"), b -> {
			commitFields();
			model.setEnabled(!model.enabled());
			init();
		});
		addButton(leftX + 144, top + 38, leftW - 156, tr("screen.lorvifen.condition_editor.mode", model.mode().toUpperCase(Locale.ROOT)), b -> {
			commitFields();
			model.toggleMode();
			init();
		});
		int actionY = top + 66;
		int gap = 6;
		// Three buttons share the panel width minus padding and two gaps: (286 - 24 - 12) / 3 =
		// 83.
		int actionW = (leftW - 24 - gap * 2) / 3;
		addButton(leftX + 12, actionY, actionW, tr("screen.lorvifen.condition_editor.add"), b -> {
			commitFields();
			// Scrolls to the new row only when the model reports that a row was added. The reveal
			// uses the current rowMetrics, and init then lays out the rows again.
			if (model.add()) ensureSelectionVisible(visibleRows(bottom - top));
			init();
		});
		addButton(leftX + 12 + (actionW + gap), actionY, actionW, tr("screen.lorvifen.condition_editor.duplicate"), b -> {
			commitFields();
			if (model.duplicateSelected()) ensureSelectionVisible(visibleRows(bottom - top));
			init();
		});
		addButton(leftX + 12 + (actionW + gap) * 2, actionY, actionW, tr("screen.lorvifen.condition_editor.remove"), b -> {
			commitFields();
			model.removeSelected();
			ensureSelectionVisible(visibleRows(bottom - top));
			init();
		});

		int reorderY = top + 92;
		// Two buttons share the width minus one gap: (286 - 24 - 6) / 2 = 128.
		int reorderW = (leftW - 24 - gap) / 2;
		addButton(leftX + 12, reorderY, reorderW, tr("screen.lorvifen.condition_editor.up"), b -> {
			commitFields();
			model.moveSelected(-1);
			ensureSelectionVisible(visibleRows(bottom - top));
			init();
		});
		addButton(leftX + 12 + reorderW + gap, reorderY, reorderW, tr("screen.lorvifen.condition_editor.down"), b -> {
			commitFields();
			model.moveSelected(1);
			ensureSelectionVisible(visibleRows(bottom - top));
			init();
		});

		listX = leftX + 12;
		listY = top + 124;
		listWidth = leftW - 24;
		// Fills the remaining height down to 8 px above the panel bottom, with at least 24 px.
		listHeight = Math.max(24, bottom - listY - 8);
		layoutConditionRows();

		JsonObject selected = model.selected();
		// With nothing selected, only the list and its captions are registered with the form flow.
		if (selected == null) {
		reflowCompleteForm();
		return;
		}
		int inspectorX = rightX + 24;
		int labelW = 118;
		int fieldX = inspectorX + labelW;
		// With rightW 614: 614 - 118 - 48 = 448, and never below 180.
		int availableW = Math.max(180, rightW - labelW - 48);

		String type = conditionType(selected);
		// This type inserts a scope button at top+88, which pushes the operator, value and help
		// rows further down.
		boolean customNpcStoredData = "cnpc_stored_data".equals(type);
		// Choosing a different type calls model.setSelectedType and then rebuilds the screen.
		typeDropdown = addDetailsDropdown(
			fieldX,
			top + 54,
			availableW,
			type,
			DialogueConditionPanel.typeValues(request.ftbCompatibilityEnabled()),
			value -> LorvifenGameEditorText.literal(conditionTypeName(value)),
			model::setSelectedType
		);
		if (customNpcStoredData) {
			addButton(
				fieldX,
				top + 88,
				Math.min(240, availableW),
				scopeLabel(DialogueDocument.string(selected, "scope", "player")),
				b -> {
					commitFields();
					cycleScope();
					init();
				}
			);
		}
		// Must match the operator caption y in reflowCompleteForm, which sits 6 px lower.
		int operatorY = customNpcStoredData ? top + 168 : top + 88;
		operatorDropdown = addDetailsDropdown(
			fieldX,
			operatorY,
			availableW,
			DialogueDocument.string(selected, "op", defaultOperator(type)),
			DialogueConditionPanel.opsFor(type),
			this::operatorLabel,
			model::setSelectedOperator
		);

		boolean questObjective = "quest_objective".equals(type);
		boolean searchable = searchableKey(type);
		int findWidth = 68;
		int findGap = 8;
		// Leaves room for the Find button when the type is searchable, then clamps to 120..300.
		// Example: 448 - 76 = 372, capped to 300.
		int keyWidth = Math.max(120, Math.min(300, availableW - (searchable ? findWidth + findGap : 0)));
		keyField = addField(
			fieldX,
			top + 134,
			keyWidth,
			keyValue(selected, type),
			256
		);
		if (searchable) {
			addButton(fieldX + keyWidth + findGap, top + 134, findWidth, EditorControlUi.findLabel(tr("screen.lorvifen.condition_editor.find")), b -> openKeyPicker(type));
		}
		// Read again here because the value-type button and the value field both depend on the
		// operator.
		String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
		if (DialogueConditionPanel.needsValueType(type, operator)) {
			addButton(
				fieldX,
				top + 202,
				Math.min(240, availableW),
				valueTypeLabel(DialogueDocument.string(selected, "valueType", "auto")),
				b -> {
					commitFields();
					cycleValueType();
					init();
				}
			);
		}
		if (questObjective) {
			// Requests the objective catalog, which the warning caption consults each frame.
			QuestObjectiveConditionUi.requestCatalog(this);
			objectiveField = addField(fieldX, top + 168, keyWidth, QuestObjectiveConditionUi.objectiveId(selected), 256);
			addButton(fieldX + keyWidth + findGap, top + 168, findWidth, EditorControlUi.findLabel(tr("screen.lorvifen.condition_editor.find")), b -> openObjectivePicker());
		}
		if (showsValue(type, operator)) {
			// Count and score style types get a 160 px field; the others get up to 300 px.
			int valueWidth = Math.min(numericValue(type) ? 160 : 300, availableW);
			valueField = addField(
				fieldX,
				customNpcStoredData ? top + 236 : questObjective ? top + 202 : top + 168,
				valueWidth,
				conditionValue(selected, type),
				512
			);
		}
		reflowCompleteForm();
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Mouse coordinates are converted to editor space. The pose matrix is skipped when the
		// scale is within 0.01 of 1.
		double scale = renderScale();
		int editorMouseX = (int) Math.round(mouseX / scale);
		int editorMouseY = (int) Math.round(mouseY / scale);
		if (Math.abs(scale - 1.0D) < 0.01D) {
			renderEditor(graphics, editorMouseX, editorMouseY, partialTick);
			return;
		}
		graphics.pose().pushMatrix();
		graphics.pose().scale((float) scale, (float) scale);
		renderEditor(graphics, editorMouseX, editorMouseY, partialTick);
		graphics.pose().popMatrix();
	}

	/**
	 * Uses the same layout constants as init.
	 */
	private void renderEditor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int editorWidth = editorWidth();
		int editorHeight = editorHeight();
		int top = 70;
		int bottom = editorHeight - 22;
		int leftX = 24;
		int leftW = 286;
		int rightX = leftX + leftW + 12;
		int rightW = editorWidth - rightX - 24;

		graphics.fill(0, 0, editorWidth, editorHeight, 0xEE111820);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, 6, 6, editorWidth - 12, editorHeight - 12, 0xF0171D25, 0xFF677184);
		DrmUiSkinRenderer.drawClientDivider(graphics, 14, 50, editorWidth - 28, 0xFF62676A);
		graphics.fill(rightX - 6, top, rightX - 5, bottom, 0xFF3D444A);
		graphics.text(font, request.title(), 28, 28, DrmTextColor.legacy(0xFFA7FF70), false);

		// The owner clip and the list scissor are nested try/finally blocks, so each is undone
		// even if drawing throws.
		boolean ownerClip = fullForms.clip(graphics, "conditions");
		try {
		GuiPoseScissor.push(graphics, listX, listY, listWidth, listHeight);
		try {
		for (ConditionRow row : conditionRows) {
			// Skips rows whose scrolled rectangle lies completely outside the viewport.
			if (row.y() + row.height() <= listY || row.y() >= listY + listHeight) continue;
			boolean selected = row.index() == model.selectedIndex();
			boolean dragged = draggingCondition && row.index() == draggedConditionIndex;
			boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
			// Color priority is dragged, then selected, then hovered, then plain.
			int fill = dragged ? 0xEE30452D : selected ? 0xCC2E4C70 : hovered ? 0xCC2B313B : 0xAA202630;
			int border = dragged ? 0xFFA7FF70 : selected ? 0xFF7BB5FF : hovered ? 0xFF69788C : 0xFF46515F;
			graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
			graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(conditionSummary(row.index())), row.x() + 8, row.y() + 6, row.width() - 16, 0xFFE2E8F0, false);
		}
		// Drawn inside the scissor so the drop line is clipped to the list.
		renderConditionDropGuide(graphics, top + 124, leftX + 12, leftW - 24, visibleRows(bottom - top));
	} finally {
		graphics.disableScissor();
	}
		drawConditionScrollbar(graphics); } finally { fullForms.unclip(graphics, ownerClip); }
		if (model.size() == 0) {
			graphics.text(font, tr("screen.lorvifen.condition_editor.empty"), leftX + 18, top + 138, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
		}

// The objective warning text is recomputed every frame from the live key and objective text. Both
// fields exist whenever objectiveWarning is set, because both depend on the quest_objective type
// being selected.
for (FullCaption caption : fullCaptions) { boolean clip=fullForms.clip(graphics, caption);try { Component text=caption==objectiveWarning ? QuestObjectiveConditionUi.warning(this, keyField.getValue(), objectiveField.getValue()) : caption.text; EditorLabelUi.draw(graphics, font, text, caption.x, caption.y, caption.width, caption.color, false);}finally{fullForms.unclip(graphics, clip);} }
// Draw order is fields, buttons, form-flow overlay, and the dropdown layer last, so it stays on
// top.
renderCompleteWidgets(graphics, mouseX, mouseY, partialTick);
drawStyledButtons(graphics, mouseX, mouseY);
fullForms.draw(graphics);
EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// The dropdown layer sees the raw coordinates and takes the click first while it is open.
		if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
			return true;
		}
		double editorMouseX = mouseX / renderScale();
		double editorMouseY = mouseY / renderScale();
		// Order of handling: form flow, scrollbar, then child widgets that the form flow allows at
		// that point. List-row widgets additionally need the point inside the list, minus the
		// scrollbar strip.
		if (!fullForms.click(editorMouseX, editorMouseY, button) && !clickConditionScrollbar(editorMouseX, editorMouseY, button)) { for (GuiEventListener listener : children()) if(fullForms.allows(listener,editorMouseX,editorMouseY) && (!nativeConditionRows.containsValue(listener)||fullForms.allows("conditions",editorMouseX,editorMouseY)&&inside(editorMouseX,editorMouseY,listX,listY,listWidth-10,listHeight)) && DrmInput.mouseClicked(listener, editorMouseX, editorMouseY, button)) { setFocused(listener); return true; }
			// Selecting a row commits the fields and rebuilds before the drag starts. The drag
			// index is read back from the model after select.
			if (button == 0) for(ConditionRow row:conditionRows) if(fullForms.allows("conditions",editorMouseX,editorMouseY) && inside(editorMouseX,editorMouseY,listX,listY,listWidth-10,listHeight) && inside(editorMouseX,editorMouseY,row.x(),row.y(),row.width(),row.height())){ commitFields(); model.select(row.index()); init(); draggingCondition=true; draggedConditionIndex=model.selectedIndex(); conditionDropIndex=draggedConditionIndex; return true; }
			// A left click is consumed even when it hits nothing.
			return button == 0;
		}
		return true;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Same priority order as clicks: dropdown, scrollbar drag, form flow, then the row drag.
		if (EditorDropdownLayer.drag(this, mouseY)) return true;
		if(button==0&&listDragging){dragConditionScrollbar(mouseY/renderScale());return true;}
		if(fullForms.drag(mouseX/renderScale(),mouseY/renderScale(),button))return true;
		// Scrolls near the edges first, so the drop index is computed against the updated offset.
		if(button==0&&draggingCondition){double y=mouseY/renderScale();autoScrollConditionDrag(y);updateConditionDrop(y);return true;}
return super.mouseDragged(mouseX/renderScale(), mouseY/renderScale(), button, dragX/renderScale(), dragY/renderScale());
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (EditorDropdownLayer.release(this)) return true;
		if(button==0&&listDragging){listDragging=false;return true;}
		if(fullForms.release(button))return true;
		// Drops the selected row at the computed index, clears the drag state, reveals the row and
		// rebuilds the screen.
		if(button==0&&draggingCondition){if(conditionDropIndex>=0)model.moveSelectedTo(conditionDropIndex);resetConditionDrag();ensureSelectionVisible(visibleRows(editorHeight()-92));init();return true;}
return super.mouseReleased(mouseX/renderScale(), mouseY/renderScale(), button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (EditorDropdownLayer.wheel(this, scrollY)) return true;
		double x=mouseX/renderScale(), y=mouseY/renderScale(); double deltaValue=scrollY;
		// Each wheel step scrolls 30 px, and a positive scrollY moves the content up. Example:
		// offset 100 with scrollY 1 becomes 70 before clamping.
		if(fullForms.allows("conditions",x,y)&&inside(x,y,listX,listY,listWidth,listHeight)){conditionScroll=rowMetrics.clampScroll(conditionScroll-(int)Math.round(deltaValue*30),listHeight);layoutConditionRows();return true;}
		// Outside the list, the wheel is handed to the form flow.
		return fullForms.wheel(x,y,deltaValue);
	}

	/**
	 * On a clipboard shortcut, C copies the selected condition. Any other shortcut appends the
	 * clipboard's "drm.conditions" entries, stopping once the list holds 128, then selects the
	 * last row and rebuilds.
	 */
	@Override public boolean keyPressed(int keyCode,int scanCode,int modifiers){if(EditorDropdownLayer.key(this,keyCode))return true;if(EditorListClipboard.shortcut(this,keyCode,modifiers)){commitFields();if(keyCode!=GLFW.GLFW_KEY_C){for(JsonElement value:EditorListClipboard.read("drm.conditions")){if(model.size()>=128)break;model.conditions().add(value);}model.select(model.size()-1);init();return true;}if(model.selected()!=null)EditorListClipboard.copy("drm.conditions",List.of(model.selected()));return true;}return super.keyPressed(keyCode,scanCode,modifiers);}
    /**
     * Typed characters go to an open dropdown first.
     */
    @Override public boolean charTyped(char codePoint,int modifiers){return EditorDropdownLayer.character(this)||super.charTyped(codePoint,modifiers);}
	@Override
	public void removed() {
		// Closes any open dropdown so it does not outlive the screen.
		EditorDropdownLayer.close(this);
		super.removed();
	}

	@Override
	public void onClose() {
		// Escape and other close paths return to the owner without applying.
		closeToOwner();
	}

	private void applyAndClose() {
		// Committing first makes sure text still in the fields is part of model.result().
		commitFields();
		request.onApply().accept(model.result());
		closeToOwner();
	}

	private void closeToOwner() {
		// Falls back to the default close when there is no client or no return screen.
		if (minecraft != null && request.returnScreen() != null) minecraft.gui.setScreen(request.returnScreen());
		else super.onClose();
	}

	/**
	 * Writes the trimmed field text into the same JSON property that keyValue and conditionValue
	 * read for the current type, so a rebuild shows what was typed.
	 */
	private void commitFields() {
		JsonObject selected = model.selected();
		if (selected == null) return;
		String type = conditionType(selected);
		if (keyField != null) {
			String value = keyField.getValue().trim();
			switch (type) { case "faction_score" -> selected.addProperty("faction", value); case "scoreboard" -> selected.addProperty("objective", value); case "advancement" -> selected.addProperty("advancement", value); case "quest_objective" -> QuestObjectiveConditionUi.setQuestId(selected, value); case "ftb", "ftb_task" -> selected.addProperty("quest", value); default -> selected.addProperty("key", value); }
		}
		if (objectiveField != null && "quest_objective".equals(type)) QuestObjectiveConditionUi.setObjectiveId(selected, objectiveField.getValue());
		if (valueField != null) {
			String value = valueField.getValue().trim();
			// ftb_task stores the task number as an int. Text that does not parse, such as "abc",
			// stores 0.
			if ("ftb_task".equals(type)) selected.addProperty("task", parseInt(value, 0));
			else selected.addProperty("value", value);
		}
	}

	/**
	 * Commits first so the picker sees the current quest id. The callback writes into the same
	 * captured JsonObject and then rebuilds.
	 */
	private void openObjectivePicker() { commitFields(); JsonObject selected=model.selected(); if(selected==null)return; DrmQuestPickerScreen.openObjective(this, QuestObjectiveConditionUi.questId(selected), QuestObjectiveConditionUi.objectiveId(selected), value -> { QuestObjectiveConditionUi.setObjectiveId(selected,value); init(); }); }

	private void openKeyPicker(String type) {
		commitFields();
		JsonObject selected = model.selected();
		if (selected == null) return;
		// Reads the key from the JSON after the commit, not from the field.
		String current = keyValue(selected, type);
		switch (type) {
			case "quest_objective" -> DrmQuestPickerScreen.open(this, current, value -> setSelectedKey(type, value));
			case "item" -> ConditionItemPicker.open(this, current, value -> setSelectedKey(type, value));
			case "advancement" -> {
				List<SearchableIdPickerScreen.Entry> entries = new ArrayList<>();
				// Each advancement id is used both as the entry label and as its value.
				for (String advancement : EditorValueProvider.advancementIds()) entries.add(new SearchableIdPickerScreen.Entry(advancement, advancement));
				SearchableIdPickerScreen.open(this, keyLabel(type), entries, current, value -> setSelectedKey(type, value));
			}
			case "ftb", "ftb_task" -> QuestCompatClientService.openQuestPicker(this, current, value -> setSelectedKey(type, value));
			// Only types accepted by searchableKey get a Find button.
			default -> {
			}
		}
	}

	/**
	 * Uses the same property mapping as commitFields. The key field shows the new value only when
	 * init rebuilds it.
	 */
	private void setSelectedKey(String type, String value) {
		JsonObject selected = model.selected();
		if (selected == null) return;
		String clean = value == null ? "" : value.trim();
		switch (type) {
			case "faction_score" -> selected.addProperty("faction", clean);
			case "scoreboard" -> selected.addProperty("objective", clean);
			case "advancement" -> selected.addProperty("advancement", clean);
			case "quest_objective" -> QuestObjectiveConditionUi.setQuestId(selected, clean);
			case "ftb", "ftb_task" -> selected.addProperty("quest", clean);
			default -> selected.addProperty("key", clean);
		}
	}

	/**
	 * The width fits the current label plus 24 px, capped at the available width. Options are
	 * built only when pressed, and the callback applies and rebuilds only when the value actually
	 * changed.
	 */
	private Button addDetailsDropdown(int x, int y, int availableWidth, String selected, String[] values, Function<String, Component> label, Consumer<String> apply) {
		Component currentLabel = label.apply(selected);
		int width = Math.min(availableWidth, font.width(currentLabel) + 24);
		return addButton(x, y, width, currentLabel, b -> { commitFields();
			List<EditorInlineDropdown.Option> options=Arrays.stream(values).map(id->new EditorInlineDropdown.Option(id,label.apply(id).getString())).toList();
			EditorDropdownLayer.openFitted(this,font,b,options,selected,editorWidth(),editorHeight(),renderScale(),value->{if(!value.equals(selected)){apply.accept(value);init();}}); });
	}

	private void cycleScope() {
		JsonObject selected = model.selected();
		if (selected == null) return;
		String[] values = DialogueConditionPanel.scopeValues(conditionType(selected));
		if (values.length <= 0) return;
		String current = DialogueConditionPanel.normalizeScope(DialogueDocument.string(selected, "scope", "player"));
		// Moves to the next entry with wraparound. With [a,b,c] and current b: (1+1+3)%3 = 2,
		// which is c. An unknown value (-1) gives 0, the first entry.
		selected.addProperty("scope", values[(indexOf(values, current) + 1 + values.length) % values.length]);
	}

	private void cycleValueType() {
		JsonObject selected = model.selected();
		if (selected == null) return;
		String[] values = DialogueConditionPanel.valueTypeValues(conditionType(selected));
		if (values.length <= 0) return;
		String current = DialogueConditionPanel.normalizeValueType(DialogueDocument.string(selected, "valueType", "auto"));
		// Same wraparound rule as cycleScope, applied to the value type.
		selected.addProperty("valueType", values[(indexOf(values, current) + 1 + values.length) % values.length]);
	}

	/**
	 * y is mutable because the form flow repositions captions after layout.
	 */
	private static final class FullCaption { final Component text; final int x; final int width; final int color; int y; FullCaption(Component text,int x,int y,int width,int color){this.text=text;this.x=x;this.y=y;this.width=width;this.color=color;} }
	private void addFullCaption(Component text,int x,int y,int width,int color){fullCaptions.add(new FullCaption(text,x,y,width,color));}

/**
 * Starts a fresh flow with one region per panel. Captions, buttons, fields and the list are
 * registered, and each callback writes the position chosen by finish back into the drawn and input
 * geometry.
 */
private void reflowCompleteForm(){int top=70,bottom=editorHeight()-22,leftX=24,leftW=286,rightX=leftX+leftW+12,rightW=editorWidth()-rightX-24;fullForms.begin("conditions");fullForms.region(leftX+8,top+8,leftW-16,bottom-top-16);fullForms.region(rightX+12,top+8,rightW-24,bottom-top-16);
fullCaptions.clear();objectiveWarning=null;
addFullCaption(LorvifenGameEditorText.literal(tr("screen.lorvifen.condition_editor.list").getString()),leftX+12,top+14,leftW-24,0xFF8DB7FF);
addFullCaption(LorvifenGameEditorText.literal(tr("screen.lorvifen.condition_editor.details").getString()),rightX+16,top+14,rightW-32,0xFF8DB7FF);
// Caption y values mirror the widget rows set up in init, 6 px lower so the text sits centered
// beside a 20 px control.
JsonObject selected=model.selected();if(selected!=null){int inspectorX=rightX+24;String type=conditionType(selected);boolean customNpcStoredData="cnpc_stored_data".equals(type);String op=DialogueDocument.string(selected,"op",defaultOperator(type));addFullCaption(tr("screen.lorvifen.condition_editor.type"),inspectorX,top+60,110,DrmUiTextColors.primary());if(customNpcStoredData)addFullCaption(tr("screen.lorvifen.condition.scope"),inspectorX,top+94,110,DrmUiTextColors.primary());addFullCaption(tr("screen.lorvifen.condition_editor.operator"),inspectorX,customNpcStoredData?top+174:top+94,110,DrmUiTextColors.primary());addFullCaption(keyLabel(type),inspectorX,top+140,110,DrmUiTextColors.primary());if(DialogueConditionPanel.needsValueType(type,op))addFullCaption(tr("screen.lorvifen.condition.value_type"),inspectorX,top+208,110,DrmUiTextColors.primary());boolean questObjective="quest_objective".equals(type);if(questObjective)addFullCaption(tr("screen.lorvifen.condition_editor.objective_id"),inspectorX,top+174,110,DrmUiTextColors.primary());if(showsValue(type,op))addFullCaption(valueLabel(type),inspectorX,customNpcStoredData?top+242:questObjective?top+208:top+174,110,DrmUiTextColors.primary());if("quest_objective".equals(type)){objectiveWarning=new FullCaption(tr("screen.lorvifen.condition_editor.objective_unknown"),inspectorX,top+236,Math.max(24,rightW-48),0xFFFFB26B);fullCaptions.add(objectiveWarning);}addFullCaption(tr("screen.lorvifen.condition_editor.type_help",type),inspectorX,customNpcStoredData?top+276:questObjective?top+264:top+218,Math.max(24,rightW-48),DrmUiTextColors.secondary());if(customNpcStoredData){Component warning=tr("screen.lorvifen.condition.customnpcs_unavailable");if(!warning.getString().isBlank())addFullCaption(warning,inspectorX,top+294,Math.max(24,rightW-48),0xFFFFB26B);}}
// The callback updates the StyledButton and the native widget together, so what is drawn matches
// what is hit.
for(StyledButton b:styledButtons){Button nativeButton=nativeButtons.get(b);if(nativeButton==null)continue;String label=b.label.getString();fullForms.add(nativeButton,b.x,b.y,b.width,b.height,b.height,label,false,r->{b.y=r.y();b.height=r.height();EditorOwnerFormFlow.widget(nativeButton,r);});}
for(FieldStyle f:fieldStyles)fullForms.add(f.box,f.x,f.y,f.width,f.height,f.height,"",false,r->{f.y=r.y();EditorOwnerFormFlow.widget(f.box,r);});
// Captions are registered with a 10 px minimum and their wrapped height, so long text can push
// later rows down.
for(FullCaption caption:fullCaptions)fullForms.add(caption,caption.x,caption.y,caption.width,10,EditorLabelUi.height(font,caption.text,caption.width),caption.text.getString(),true,r->caption.y=r.y());
// When the list moves, its rows are laid out again at the new listY.
fullForms.add("conditions",listX,listY,listWidth,listHeight,listHeight,"",false,r->{listY=r.y();layoutConditionRows();});fullForms.finish(font);}
/**
 * Each row is as tall as its wrapped summary plus 12 px, with at least 24 px. The scroll offset is
 * clamped again because the content may have shrunk. Rows stop 10 px short of the right edge to
 * leave room for the scrollbar.
 */
private void layoutConditionRows(){List<Integer>heights=new ArrayList<>();for(int i=0;i<model.size();i++)heights.add(Math.max(24,EditorLabelUi.height(font,LorvifenGameEditorText.literal(conditionSummary(i)),listWidth-26)+12));rowMetrics=new LabelFlowLayout.Rows(heights,4);conditionScroll=rowMetrics.clampScroll(conditionScroll,listHeight);conditionRows.clear();for(int i=0;i<model.size();i++){int y=listY+rowMetrics.top(i)-conditionScroll;int h=rowMetrics.height(i);conditionRows.add(new ConditionRow(i,listX,y,listWidth-10,h));}}
/**
 * The thumb is proportional to the visible fraction. Example: listHeight 200 over 800 px of
 * content gives 50 px, within 16..listHeight. max(1) guards against empty content.
 */
private int conditionThumbH(){return Math.min(listHeight,Math.max(16,listHeight*listHeight/Math.max(1,rowMetrics.totalHeight())));}
/**
 * Example: listHeight 200, thumb 50, maxScroll 600, scroll 300 gives listY + 150 * 300 / 600 =
 * listY + 75.
 */
private int conditionThumbY(){int max=rowMetrics.maxScroll(listHeight);return listY+(max==0?0:(listHeight-conditionThumbH())*conditionScroll/max);}
/**
 * Hidden when nothing scrolls. If the skin renderer returns false, a plain track and thumb are
 * drawn.
 */
private void drawConditionScrollbar(GuiGraphicsExtractor g){if(rowMetrics.maxScroll(listHeight)<=0)return;int x=listX+listWidth-5;if(!DrmUiSkinRenderer.drawClientScrollbar(g,x,listY,4,listHeight,conditionThumbY(),conditionThumbH(),true,listDragging)){g.fill(x,listY,x+4,listY+listHeight,0x66111820);g.fill(x,conditionThumbY(),x+4,conditionThumbY()+conditionThumbH(),0xFF6FA8FF);}}
/**
 * Pressing the thumb keeps the grab offset. Pressing the track centers the thumb on the pointer
 * and jumps there at once.
 */
private boolean clickConditionScrollbar(double x,double y,int button){if(button!=0||rowMetrics.maxScroll(listHeight)<=0||!fullForms.allows("conditions",x,y)||!inside(x,y,listX+listWidth-10,listY,10,listHeight))return false;listDragging=true;listGrab=y>=conditionThumbY()&&y<conditionThumbY()+conditionThumbH()?(int)y-conditionThumbY():conditionThumbH()/2;dragConditionScrollbar(y);return true;}
/**
 * Maps the thumb travel back to scroll. Example: travel 150, maxScroll 600, pointer 75 px down
 * gives 300.
 */
private void dragConditionScrollbar(double y){int travel=Math.max(1,listHeight-conditionThumbH());conditionScroll=rowMetrics.clampScroll((int)Math.round((y-listY-listGrab)*rowMetrics.maxScroll(listHeight)/travel),listHeight);layoutConditionRows();}
private void renderCompleteWidgets(GuiGraphicsExtractor graphics,int mx,int my,float tick){
	// Each field is rendered under its own form-flow clip.
	for(FieldStyle field:fieldStyles){boolean clip=fullForms.clip(graphics,field.box);try{field.box.extractRenderState(graphics,mx,my,tick);}finally{fullForms.unclip(graphics,clip);}} }
private void drawStyledButtons(GuiGraphicsExtractor graphics,int mx,int my){
	// Type and operator buttons use the CHOICE style. Hover counts only where the form flow lets
	// input reach the button.
	for(StyledButton b:styledButtons){Button nativeButton=nativeButtons.get(b);boolean clip=fullForms.clip(graphics,nativeButton);try{EditorFormStyle.draw(graphics,font,b.x,b.y,b.width,b.height,b.label.getString(),nativeButton==typeDropdown||nativeButton==operatorDropdown?EditorFormStyle.Role.CHOICE:EditorFormStyle.Role.ACTION,false,true,fullForms.allows(nativeButton,mx,my)&&inside(mx,my,b.x,b.y,b.width,b.height));}finally{fullForms.unclip(graphics,clip);}} }

/**
 * Width is at least 60 and height 20. maxLength is at least 1, and a null value becomes empty
 * text.
 */
private EditBox addField(int x, int y, int width, String value, int maxLength) { EditBox box = new EditBox(font, x, y, Math.max(60, width), 20, Component.empty()); box.setMaxLength(Math.max(1, maxLength)); box.setValue(value == null ? "" : value); fieldStyles.add(new FieldStyle(box, x, y, Math.max(60,width), 20)); return addRenderableWidget(box); }
/**
 * Width comes from actionWidth with a 24 px floor. Find buttons and buttons above y 50 stay 20 px
 * tall; the others grow to fit their wrapped label. Find buttons show their description as the
 * widget message.
 */
private Button addButton(int x, int y, int width, Component label, Button.OnPress press){String full=label==null?"":label.getString();int safeWidth=EditorControlStyle.actionWidth(full,Math.max(24,width));boolean find=EditorControlStyle.isFind(full);int h=y>=50&&!find?EditorFormStyle.height(font,full,safeWidth,EditorFormStyle.Role.ACTION):20;Button button=addRenderableWidget(new EditorOwnerFormFlow.Control(x,y,safeWidth,h,press));button.setMessage(LorvifenGameEditorText.literal(find?EditorControlStyle.description(full):full));StyledButton style=new StyledButton(x,y,safeWidth,h,label==null?Component.empty():label);styledButtons.add(style);nativeButtons.put(style,button);return button;}

	/**
	 * Builds the one-line row text. Example: scoreboard, objective "kills", op ">=", value "5"
	 * gives "scoreboard  >=  kills  5" when the value is shown for that operator.
	 */
	private String conditionSummary(int index) {
		JsonObject condition = model.conditionAt(index);
		if (condition == null) return "";
		String type = conditionType(condition);
		String key = keyValue(condition, type);
		if ("quest_objective".equals(type)) {
			String objective = QuestObjectiveConditionUi.objectiveId(condition);
			// Quest objective rows show the quest and the objective as "quest / objective".
			if (!objective.isBlank()) key = key + " / " + objective;
		}
		String op = DialogueDocument.string(condition, "op", defaultOperator(type));
		String value = conditionValue(condition, type);
		String scope = DialogueConditionPanel.needsScope(type)
			? "  " + DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player"))
			: "";
		return type + scope + "  " + op + (key.isBlank() ? "" : "  " + key) + (showsValue(type, op) && !value.isBlank() ? "  " + value : "");
	}

	/**
	 * Prefers the translation, then the registry label, then the raw type id.
	 */
	private String conditionTypeName(String type) {
		String key = "cnpc_stored_data".equals(type)
			? "screen.lorvifen.condition.cnpc_stored_data"
			: "screen.lorvifen.condition.type." + type;
		String fallback = DialogueConditionRegistry.find(type).map(value -> LorvifenGameEditorText.translateIfKey(value.label())).orElse(type);
		return LorvifenGameEditorText.translateOrFallback(key, fallback);
	}
	/**
	 * A missing or blank type counts as "tag".
	 */
	private static String conditionType(JsonObject condition) { String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag")).trim().toLowerCase(Locale.ROOT); return type.isBlank() ? "tag" : type; }
	/**
	 * Uses the first operator listed for the type, or "==" when the list is empty.
	 */
	private static String defaultOperator(String type) { String[] values = DialogueConditionPanel.opsFor(type); return values.length == 0 ? "==" : values[0]; }
	/**
	 * For the named types, the dedicated property wins and the generic "key" is used only when it
	 * is blank.
	 */
	private static String keyValue(JsonObject condition, String type) { return switch (type) { case "faction_score" -> firstNonBlank(DialogueDocument.string(condition, "faction", ""), DialogueDocument.string(condition, "key", "")); case "scoreboard" -> firstNonBlank(DialogueDocument.string(condition, "objective", ""), DialogueDocument.string(condition, "key", "")); case "advancement" -> firstNonBlank(DialogueDocument.string(condition, "advancement", ""), DialogueDocument.string(condition, "key", "")); case "quest_objective" -> QuestObjectiveConditionUi.questId(condition); case "ftb", "ftb_task" -> DialogueDocument.string(condition, "quest", ""); default -> DialogueDocument.string(condition, "key", ""); }; }
	/**
	 * Shows the "value" string first, falling back to "amount", which defaults to 1 for quest
	 * objectives and 0 otherwise. ftb_task shows its int "task".
	 */
	private static String conditionValue(JsonObject condition, String type) { if ("quest_objective".equals(type)) return DialogueDocument.string(condition, "value", Integer.toString(DialogueDocument.intValue(condition, "amount", 1))); if ("ftb_task".equals(type)) return Integer.toString(DialogueDocument.intValue(condition, "task", 0)); return DialogueDocument.string(condition, "value", Integer.toString(DialogueDocument.intValue(condition, "amount", 0))); }
	/**
	 * ftb_task always shows its task field, whatever the operator.
	 */
	private static boolean showsValue(String type, String op) { return "ftb_task".equals(type) || DialogueConditionPanel.needsValue(type, op); }
	private static boolean searchableKey(String type) { return "quest_objective".equals(type) || "item".equals(type) || "advancement".equals(type) || "ftb".equals(type) || "ftb_task".equals(type); }
	private static boolean numericValue(String type) { return "item".equals(type) || "faction_score".equals(type) || "scoreboard".equals(type) || "ftb_task".equals(type); }
	private Component keyLabel(String type) { return tr(switch (type) { case "item" -> "screen.lorvifen.condition_editor.item_id"; case "faction_score" -> "screen.lorvifen.condition_editor.faction"; case "scoreboard" -> "screen.lorvifen.condition_editor.objective"; case "advancement" -> "screen.lorvifen.condition_editor.advancement"; case "quest_objective" -> "lorvifen.dialogue.quest.id"; case "ftb", "ftb_task" -> "screen.lorvifen.condition_editor.quest"; default -> "screen.lorvifen.condition_editor.key"; }); }
	private Component valueLabel(String type) { return tr(switch (type) { case "item" -> "screen.lorvifen.condition_editor.count"; case "faction_score" -> "screen.lorvifen.condition_editor.score"; case "scoreboard" -> "screen.lorvifen.condition_editor.score"; case "ftb_task" -> "screen.lorvifen.condition_editor.task"; case "cnpc_stored_data" -> "screen.lorvifen.condition.expected_value"; default -> "screen.lorvifen.condition_editor.value"; }); }
	private Component scopeLabel(String scope) { return tr("screen.lorvifen.condition.scope." + DialogueConditionPanel.normalizeScope(scope)); }
	private Component valueTypeLabel(String valueType) { return tr("screen.lorvifen.condition.value_type." + DialogueConditionPanel.normalizeValueType(valueType)); }
	/**
	 * Only exists and not_exists are translated; other operators show as their symbol.
	 */
	private Component operatorLabel(String operator) { String clean = operator == null ? "" : operator; return "exists".equals(clean) || "not_exists".equals(clean) ? tr("screen.lorvifen.condition.operator." + clean) : LorvifenGameEditorText.literal(clean); }
	/**
	 * Estimate of rows that fit. Example: 448 gives (448 - 138) / 28 = 11, and never less than 1.
	 */
	private int visibleRows(int panelHeight) { return Math.max(1, (panelHeight - 138) / ROW_HEIGHT); }
	/**
	 * rowMetrics.reveal adjusts the offset so the selected row fits in the viewport, and then the
	 * rows are laid out again.
	 */
	private void ensureSelectionVisible(int ignoredVisible){conditionScroll=rowMetrics.reveal(model.selectedIndex(),conditionScroll,listHeight);layoutConditionRows();}
	/**
	 * Within 8 px of either edge, each drag event scrolls 20 px toward that edge.
	 */
	private void autoScrollConditionDrag(double mouseY){int next=conditionScroll;if(mouseY<listY+8)next-=20;else if(mouseY>=listY+listHeight-8)next+=20;conditionScroll=rowMetrics.clampScroll(next,listHeight);layoutConditionRows();}
	/**
	 * Converts the pointer to a content offset to find the row. The lower half of a row targets
	 * the slot after it. Off the list, the target is the start above and the end below. Example: a
	 * 3-row list with the pointer in the lower half of row 1 gives index 2.
	 */
	private void updateConditionDrop(double mouseY){int row=rowMetrics.at(mouseY-listY+conditionScroll);int target=row<0?(mouseY<listY?0:model.size()):row;if(row>=0&&mouseY>=listY+rowMetrics.top(row)-conditionScroll+rowMetrics.height(row)/2.0)target++;conditionDropIndex=clamp(target,0,model.size());}
	/**
	 * The line is drawn at the top of the target row, or at the end of the content when the index
	 * is past the last row.
	 */
	private void renderConditionDropGuide(GuiGraphicsExtractor graphics,int ignoredY,int x,int width,int ignoredVisible){if(draggingCondition&&conditionDropIndex>=0){int y=listY+(conditionDropIndex>=rowMetrics.size()?rowMetrics.totalHeight():rowMetrics.top(conditionDropIndex))-conditionScroll;graphics.fill(x,y-1,x+width,y+2,0xFFA7FF70);}}
	private void resetConditionDrag(){draggingCondition=false;draggedConditionIndex=-1;conditionDropIndex=-1;}
/**
 * The scale is computed against a 960x540 base. inside is half-open on both axes. indexOf returns
 * -1 when nothing matches. parseInt returns the fallback on bad text.
 */
private double renderScale(){return EditorScale.renderScale(width,height,960,540);} private int editorWidth(){return EditorScale.editorWidth(width,renderScale(),960);} private int editorHeight(){return EditorScale.editorHeight(height,renderScale(),540);} private Component tr(String key,Object...args){return Component.translatable(key,args);} private static boolean inside(double mouseX,double mouseY,int x,int y,int width,int height){return mouseX>=x&&mouseX<x+width&&mouseY>=y&&mouseY<y+height;} private static int indexOf(String[] values,String expected){if(values!=null)for(int i=0;i<values.length;i++)if(values[i]!=null&&values[i].equals(expected))return i;return -1;} private static int parseInt(String value,int fallback){try{return Integer.parseInt(value==null?"":value.trim());}catch(NumberFormatException ignored){return fallback;}} private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));} private static String firstNonBlank(String first,String second){return first!=null&&!first.isBlank()?first:second==null?"":second;}
	/**
	 * Mutable because form-flow callbacks move y and change height after layout.
	 */
	private static final class StyledButton { int x,y,width,height;Component label;private StyledButton(int x,int y,int width,int height,Component label){this.x=x;this.y=y;this.width=width;this.height=height;this.label=label;} int x(){return x;} int y(){return y;} int width(){return width;} int height(){return height;} Component label(){return label;} }

	/**
	 * Keeps the edit box with its layout geometry, so the flow can move it and rendering can clip
	 * it.
	 */
	private static final class FieldStyle { final EditBox box; int x,y,width,height; FieldStyle(EditBox b,int x,int y,int w,int h){box=b;this.x=x;this.y=y;width=w;height=h;}}
	/**
	 * Screen rectangle of one list row, already scrolled, paired with its model index.
	 */
	private record ConditionRow(int index, int x, int y, int width, int height) {}
}
