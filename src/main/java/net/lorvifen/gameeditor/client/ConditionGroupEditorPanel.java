/*
 * Edits one condition group held as JSON. It shows a toolbar (enabled switch, and/or mode, Add,
 * Delete), a checklist of the group's conditions, and detail fields for the selected condition.
 * load swaps in a new model. build then lays out and registers every widget for the current model
 * state, and it must run again after structural edits because widget positions and the selected
 * condition's JsonObject are captured when it runs. Each edit goes through mutate: it asks
 * beforeChange first, reports the whole group to changed, and runs the rebuild callback when the
 * edit changes the layout. The owning screen forwards render, mouse and key events to the panel.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Layout values and callbacks are refreshed by each build call. The model, the check marks and
 * pending focus survive rebuilds.
 */
final class ConditionGroupEditorPanel {
	private DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(new JsonObject());
	private final EditorLabelList rows = new EditorLabelList().wrapped(true)
			.rowMetrics(32, 3);
	/**
	 * Uses an identity set because Gson elements compare by content, so two identical conditions
	 * would otherwise share one check mark.
	 */
	private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Holds the widgets created by the latest build. build clears it, and render and click both
	 * walk it.
	 */
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private final List<Caption> captions = new ArrayList<>();
	/**
	 * Set only while a quest_objective condition is selected. The text is a supplier, so the
	 * warning follows live field contents without a rebuild.
	 */
	private Caption objectiveWarning;
	private Supplier<Component> objectiveWarningText;
	private Screen owner;
	private FocusWidget focusWidget;
	/**
	 * Set by list and keyboard actions just before they rebuild, so the next build hands focus to
	 * the newly created FocusWidget.
	 */
	private boolean focusRequested;
	private Font font;
	private int x, y, width, height, listY, listHeight;
	/**
	 * No-op defaults until build supplies the real callbacks.
	 */
	private Runnable rebuild = () -> {};
	private BooleanSupplier beforeChange = () -> true;
	private Consumer<JsonObject> changed = root -> {};
	private int screenWidth;
	private int screenHeight;
	private double scale;

	/**
	 * Clears the check marks because they reference elements of the previous JSON tree, which no
	 * longer belong to the list.
	 */
	void load(JsonObject group) {
		model = new DialogueConditionGroupEditorModel(group);
		checked.clear();
		rows.reset();
	}

	JsonObject result() {
		return model.result();
	}

	/**
	 * Discards the previous widgets and captions and recomputes the whole layout from the current
	 * model. Controls are passed to register as they are created, and the detail area is built
	 * only when a condition is selected.
	 */
	void build(Screen owner, Font font, int x, int y, int width, int height, int screenWidth, int screenHeight,
			double scale, Consumer<AbstractWidget> register, Runnable rebuild, BooleanSupplier beforeChange,
			Consumer<JsonObject> changed) {
		this.owner = owner;
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.scale = scale;
		this.rebuild = rebuild;
		this.beforeChange = beforeChange;
		this.changed = changed;
		widgets.clear();
		captions.clear();
		objectiveWarning = null;
		objectiveWarningText = null;
		// Toolbar cells flow left to right and wrap to a new row when the next one would overflow
		// the panel width.
		Flow toolbar = new Flow(x, y, width);
		Component enabled = tr("lorvifen.editor.form.enabled");
		Cell cell = toolbar.place(font.width(enabled) + 44);
		add(register, control(cell.x, cell.y, cell.width, enabled, EditorFormStyle.Role.SWITCH, model::enabled,
				() -> mutate(() -> model.setEnabled(!model.enabled()), true)));
		cell = toolbar.place(choiceWidth(modeLabel(model.mode())));
		addChoice(register, cell.x, cell.y, cell.width, modeLabel(model.mode()), List.of("and", "or"),
				model.mode(), ConditionGroupEditorPanel::modeLabel, mode -> model.setMode(mode));
		// Builds Add first and Delete second. The flag decides the label, the action and the
		// active state.
		for (boolean delete : new boolean[] {false, true}) {
			Component label = tr(delete ? "lorvifen.common.delete" : "screen.lorvifen.condition_editor.add");
			cell = toolbar.place(Math.max(48, font.width(label) + 20));
			Button button = control(cell.x, cell.y, cell.width, label, EditorFormStyle.Role.ACTION, () -> false, () -> mutate(() -> {
				if (!delete)
					model.add();
				else
					for (int i = model.size() - 1; i >= 0; i--)
						if (checked.contains(model.conditionAt(i))) {
							// Deletion works through the selection. Walking from the last index
							// down keeps the indexes not yet visited valid after each removal.
							model.select(i);
							model.removeSelected();
						}
				// Drops check marks whose element no longer appears in the list, comparing by
				// identity to match the checked set.
				checked.removeIf(element -> model.conditions().asList().stream().noneMatch(other -> other == element));
			}, true));
			// Delete needs at least one checked row. Add is disabled once the group holds 128
			// conditions, the same cap paste respects.
			button.active = delete ? !checked.isEmpty() : model.size() < 128;
			add(register, button);
		}
		int headerBottom = y + toolbar.height();
		// The 26 pixels above the list hold the select-all checkbox, which render draws at listY -
		// 22.
		listY = headerBottom + 26;
		JsonObject condition = model.selected();
		// With nothing selected these defaults only feed the sizing below, since detailHeight
		// becomes 0.
		String type = condition == null ? "tag"
				: DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
		String op = condition == null ? "has" : DialogueDocument.string(condition, "op", "has");
		boolean questObjective = "quest_objective".equals(type);
		// ftb_task always gets a second field, stored under "task" rather than "value".
		boolean value = type.equals("ftb_task") || DialogueConditionPanel.needsValue(type, op);
		boolean scope = DialogueConditionPanel.needsScope(type);
		boolean valueType = DialogueConditionPanel.needsValueType(type, op);
		Flow details = new Flow(x, 0, width);
		Component typeCaption = tr("screen.lorvifen.condition_editor.type");
		Component operatorCaption = tr("screen.lorvifen.condition_editor.operator");
		int typeLabelWidth = font.width(typeCaption) + 8;
		int opLabelWidth = font.width(operatorCaption) + 8;
		Cell typeCell = details.place(typeLabelWidth + choiceWidth(typeLabel(type)));
		Cell opCell = details.place(opLabelWidth + choiceWidth(operatorLabel(op)));
		// One row for the key field plus each optional row. quest_objective adds two rows, because
		// its layout has quest, objective and amount fields.
		int count = 1 + (value ? 1 : 0) + (scope ? 1 : 0) + (valueType ? 1 : 0);
		if (questObjective)
			count += 2;
		// For one detail row (height 20) and count 1, this gives 20 + 8 + 28 = 56.
		int detailHeight = condition == null ? 0 : details.height() + 8
				+ count * 28;
		int available = Math.max(48, height - (listY - y) - detailHeight - 16);
		// Example: height 300, a one-row toolbar (listY - y = 46) and detailHeight 56 give
		// available = 182, listHeight = floor(145.6) = 145, and gap = 8 + 37 / 3 = 20.
		listHeight = Math.max(48, (int) Math.floor(available * 0.8));
		// spare height below the list is spread evenly between the detail rows
		int gap = 8
				+ (available - listHeight) / (count + 2);
		configureRows();
		// Created after listY and listHeight are known, because its constructor copies them as its
		// bounds.
		focusWidget = new FocusWidget();
		add(register, focusWidget);
		if (focusRequested) {
			owner.setFocused(focusWidget);
			focusRequested = false;
		}
		if (condition == null)
			return;
		// Detail rows start 8 + gap below the list. Cells of details were placed from y = 0, so
		// their y values are offsets from cy.
		int cy = listY + listHeight + 16 + gap - 8;
		caption(typeCaption, typeCell.x, cy + typeCell.y + 5,
				typeLabelWidth - 8);
		// The offered types depend on whether quest compatibility is loaded.
		addChoice(register, typeCell.x + typeLabelWidth, cy + typeCell.y, typeCell.width - typeLabelWidth,
				typeLabel(type), Arrays.asList(DialogueConditionPanel.typeValues(QuestCompatClientService.isLoaded())),
				type, ConditionGroupEditorPanel::typeLabel, model::setSelectedType);
		caption(operatorCaption, opCell.x, cy + opCell.y + 5,
				opLabelWidth - 8);
		addChoice(register, opCell.x + opLabelWidth, cy + opCell.y, opCell.width - opLabelWidth,
				operatorLabel(op), Arrays.asList(DialogueConditionPanel.opsFor(type)), op,
				ConditionGroupEditorPanel::operatorLabel, model::setSelectedOperator);
		int next = cy + details.height() + gap;
		// Quest objectives use their own three-field layout, so the generic key and value rows are
		// skipped.
		if (questObjective) {
			buildQuestObjective(register, condition, next, gap);
			return;
		}
		String keyBase;
		// Chooses the JSON property that holds the condition's main id. Unlisted types use "key".
		switch (type) {
			case "faction_score" -> keyBase = "faction";
			case "scoreboard" -> keyBase = "objective";
			case "advancement" -> keyBase = "advancement";
			case "ftb", "ftb_task" -> keyBase = "quest";
			default -> keyBase = "key";
		}
		String key = keyBase;
		String captionName;
		// Chooses the caption separately: an item keeps its id in "key" but is captioned item_id.
		switch (type) {
			case "item" -> captionName = "item_id";
			case "faction_score" -> captionName = "faction";
			case "scoreboard" -> captionName = "objective";
			case "advancement" -> captionName = "advancement";
			case "ftb", "ftb_task" -> captionName = "quest";
			default -> captionName = "key";
		}
		String captionKey = captionName;
		// These types get a find button, so the field reserves 30 pixels of trailing space for it.
		boolean find = Set.of("item", "advancement", "ftb", "ftb_task").contains(type);
		// The label column is the caption width plus 8, kept within 56 and half the panel. With
		// width 300, a 200-pixel caption is cut to 150 and a 40-pixel one is raised to 56.
		int labelWidth = Math.min(
				Math.max(56,
						font.width(tr("screen.lorvifen.condition_editor." + captionKey))
								+ 8),
				Math.max(56, width / 2));
		field(register, x, next, width, labelWidth, tr("screen.lorvifen.condition_editor." + captionKey),
				condition, key, find ? 30 : 0);
		if (find)
			add(register, EditorControlUi.findButton(x + width - 24, next,
					tr("screen.lorvifen.condition_editor.find"), button -> {
						// Checks beforeChange before opening a picker, not only when a pick is
						// applied.
						if (!beforeChange.getAsBoolean())
							return;
						// Seeds the picker with the type's property, falling back to the generic
						// "key" value.
						String current = DialogueDocument.string(condition, key,
								DialogueDocument.string(condition, "key", ""));
						// A picked id is written into the same property and rebuilds, so the field
						// shows the new value.
						java.util.function.Consumer<String> accept = id -> mutate(
								() -> condition.addProperty(key, id), true);
						switch (type) {
							case "item" -> ConditionItemPicker.open(owner, current, accept);
							case "advancement" -> SearchableIdPickerScreen.open(owner,
									tr("screen.lorvifen.condition_editor.advancement"),
									Arrays.stream(EditorValueProvider.advancementIds()).map(
											id -> new SearchableIdPickerScreen.Entry(id, id)).toList(),
									current, accept);
							case "ftb", "ftb_task" -> QuestCompatClientService.openQuestPicker(owner,
									current, accept);
							default -> {}
						}
					}));
		// Each detail row takes 20 pixels plus the shared gap.
		next += 20 + gap;
		if (value) {
			String keyName = type.equals("ftb_task") ? "task" : "value";
			field(register, x, next, width, labelWidth, tr("screen.lorvifen.condition_editor." + keyName),
					condition, keyName, 0);
			next += 20 + gap;
		}
		if (scope) {
			caption(tr("screen.lorvifen.condition.scope"), x, next + 5,
					labelWidth - 8);
			// An absent scope is shown and treated as "player".
			String selected = DialogueDocument.string(condition, "scope", "player");
			// The scope choice goes through addChoice, so picking one runs mutate with a rebuild.
			addChoice(register, x + labelWidth, next, width - labelWidth,
					tr("screen.lorvifen.condition.scope." + selected),
					Arrays.asList(DialogueConditionPanel.scopeValues(type)), selected,
					id -> tr("screen.lorvifen.condition.scope." + id),
					id -> condition.addProperty("scope", id));
			next += 20 + gap;
		}
		if (valueType) {
			caption(tr("screen.lorvifen.condition.value_type"), x, next + 5,
					labelWidth - 8);
			// An absent valueType is shown as "auto".
			String selected = DialogueDocument.string(condition, "valueType", "auto");
			addChoice(register, x + labelWidth, next, width - labelWidth,
					tr("screen.lorvifen.condition.value_type." + selected),
					Arrays.asList(DialogueConditionPanel.valueTypeValues(type)), selected,
					id -> tr("screen.lorvifen.condition.value_type." + id),
					id -> condition.addProperty("valueType", id));
		}
	}

	/**
	 * Lays out the quest id and objective id fields with a find button beside each, then an amount
	 * field and a warning line on the fourth row. It also asks QuestObjectiveConditionUi to
	 * request its catalog for the owner screen.
	 */
	private void buildQuestObjective(Consumer<AbstractWidget> register, JsonObject condition, int y,
			int gap) {
		QuestObjectiveConditionUi.requestCatalog(owner);
		Component questLabel = tr("lorvifen.dialogue.quest.id");
		Component objectiveLabel = tr("screen.lorvifen.condition_editor.objective_id");
		// Both fields share a label column: the wider caption plus 8, capped at half the panel.
		int labelWidth = Math.min(width / 2, Math.max(font.width(questLabel),
				font.width(objectiveLabel)) + 8);
		Component findLabel = tr("screen.lorvifen.condition_editor.find");
		// The fields are kept so the find buttons and the warning read the current text, not the
		// values present at build time.
		EditBoxPair fields = new EditBoxPair(
			questField(register, y, labelWidth, questLabel, QuestObjectiveConditionUi.questId(condition),
					id -> QuestObjectiveConditionUi.setQuestId(condition, id)),
			questField(register, y + 20 + gap, labelWidth, objectiveLabel,
					QuestObjectiveConditionUi.objectiveId(condition),
					id -> QuestObjectiveConditionUi.setObjectiveId(condition, id)));
		add(register, EditorControlUi.findButton(x + width - 24, y, findLabel, button ->
				DrmQuestPickerScreen.open(owner, fields.quest().value(),
						id -> mutate(() -> QuestObjectiveConditionUi.setQuestId(condition, id), true))));
		add(register, EditorControlUi.findButton(x + width - 24, y + 20 + gap,
				findLabel, button -> DrmQuestPickerScreen.openObjective(
						owner, fields.quest().value(), fields.objective().value(),
						id -> mutate(() -> QuestObjectiveConditionUi.setObjectiveId(condition, id), true))));
		Component amount = tr("screen.lorvifen.condition_editor.value");
		// The amount sits on the third row: two rows of 20 plus gap below y.
		int amountY = y + 2 * (20 + gap);
		caption(amount, x, amountY + 5, labelWidth - 8);
		EditorTextField value = new EditorTextField(font, x + labelWidth, amountY,
				Math.min(92, width - labelWidth), 18, amount);
		value.limit(16);
		// Shows "value", falls back to "amount", then to "1". Edits are always written to "value".
		value.value(DialogueDocument.string(condition, "value",
				DialogueDocument.string(condition, "amount", "1")));
		// Typing does not reflow, so the field being edited is not replaced by a rebuild on every
		// keystroke.
		value.responder(text -> mutate(() -> condition.addProperty("value", text), false));
		add(register, value);
		// Placed one row below the amount. render draws it with the supplier's text rather than
		// this caption's own text.
		objectiveWarning = new Caption(tr("screen.lorvifen.condition_editor.objective_unknown"),
				x, y + 3 * (20 + gap), width);
		objectiveWarningText = () -> QuestObjectiveConditionUi.warning(owner,
				fields.quest().value(), fields.objective().value());
	}

	/**
	 * Creates a captioned text field whose edits go to accept without a rebuild. Its width leaves
	 * 30 pixels for the find button, with a 24-pixel minimum.
	 */
	private EditorTextField questField(Consumer<AbstractWidget> register, int y, int labelWidth,
			Component label, String initial, Consumer<String> accept) {
		caption(label, x, y + 5, labelWidth - 8);
		EditorTextField field = new EditorTextField(font, x + labelWidth, y,
				Math.max(24,
						width - labelWidth - 30),
				18, label);
		field.limit(256);
		field.value(initial);
		field.responder(value -> mutate(() -> accept.accept(value), false));
		add(register, field);
		return field;
	}

	private record EditBoxPair(EditorTextField quest, EditorTextField objective) {}

	/**
	 * If beforeChange refuses, the mutation never runs and nothing is reported. Otherwise changed
	 * receives the whole group after the mutation.
	 */
	private void mutate(Runnable mutation, boolean reflow) {
		if (!beforeChange.getAsBoolean())
			return;
		mutation.run();
		changed.accept(result());
		if (reflow)
			rebuild.run();
	}

	/**
	 * Creates a captioned text field bound to one property of the condition. trailing reserves
	 * space at the right for a find button.
	 */
	private void field(Consumer<AbstractWidget> register, int x, int y, int width, int labelWidth,
			Component caption, JsonObject condition, String key, int trailing) {
		caption(caption, x, y + 5, labelWidth - 8);
		EditorTextField field = new EditorTextField(font, x + labelWidth, y,
				Math.max(24,
						width - labelWidth - trailing),
				18, caption);
		field.limit(512);
		// Shows the property when present. Otherwise "value" and "task" show "0", and any other
		// property shows the generic "key" value, so a scoreboard condition holding only key
		// "kills" displays kills in its objective field.
		field.value(DialogueDocument.string(condition, key,
				Set.of("value", "task").contains(key) ? "0"
						: DialogueDocument.string(condition, "key", "")));
		field.responder(value -> mutate(() -> condition.addProperty(key, value), false));
		add(register, field);
	}

	/**
	 * Creates a dropdown button. Its press handler opens the dropdown layer, and the chosen id is
	 * applied through mutate with a rebuild.
	 */
	private void addChoice(Consumer<AbstractWidget> register, int x, int y, int width, Component text,
			List<String> values, String selected, Function<String, Component> label,
			Consumer<String> accept) {
		add(register, control(x, y, width, text, EditorFormStyle.Role.CHOICE, () -> false, () -> {},
				button -> EditorDropdownLayer.open(owner, font, button,
						values.stream()
								.map(id -> new EditorInlineDropdown.Option(id, label.apply(id).getString()))
								.toList(),
						selected, screenWidth, screenHeight, scale,
						id -> mutate(() -> accept.accept(id), true))));
	}

	/**
	 * Convenience overload for buttons without a press handler, whose clicks run action.
	 */
	private Button control(int x, int y, int width, Component label, EditorFormStyle.Role role,
			java.util.function.BooleanSupplier selected, Runnable action) {
		return control(x, y, width, label, role, selected, action, null);
	}

	private Button control(int x, int y, int width, Component label, EditorFormStyle.Role role,
			java.util.function.BooleanSupplier selected, Runnable action, Consumer<Button> press) {
		// When press is given, it replaces action entirely and also receives the button.
		return new Button(x, y, width, 20, label,
				button -> {
					if (press != null)
						press.accept(button);
					else
						action.run();
				}, Supplier::get) {
			// Drawing is delegated to EditorFormStyle, which gets the role, the selected state,
			// the active flag and hover or focus.
			protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
				EditorFormStyle.draw(g, ConditionGroupEditorPanel.this.font, getX(), getY(), getWidth(), getHeight(),
						getMessage().getString(), role, selected.getAsBoolean(), active,
						isHoveredOrFocused());
			}
		};
	}

	/**
	 * Tracks the widget for rendering and click routing and registers it with the screen.
	 */
	private void add(Consumer<AbstractWidget> register, AbstractWidget widget) {
		widgets.add(widget);
		register.accept(widget);
	}

	private void caption(Component text, int x, int y, int width) {
		captions.add(new Caption(text, x, y, width));
	}

	/**
	 * A choice button's width is its text plus 22, kept between 48 and the panel width, so
	 * 30-pixel text gives 52.
	 */
	private int choiceWidth(Component text) {
		return Math.min(Math.max(48, font.width(text) + 22),
				Math.max(48, width));
	}

	/**
	 * Summarises each condition as a type label plus operator and id. The id comes from the first
	 * present of key, objective, faction, advancement and quest, and quest_objective shows "quest
	 * / objective" instead.
	 */
	private void configureRows() {
		ArrayList<List<Component>> entries = new ArrayList<>();
		for (int i = 0; i < model.size(); i++) {
			JsonObject condition = model.conditionAt(i);
			String key = DialogueDocument.string(condition, "key",
					DialogueDocument.string(condition, "objective",
							DialogueDocument.string(condition, "faction",
									DialogueDocument.string(condition, "advancement",
											DialogueDocument.string(condition, "quest", "")))));
			if ("quest_objective".equals(DialogueDocument.string(condition, "type", "tag")))
				key = QuestObjectiveConditionUi.questId(condition) + " / "
						+ QuestObjectiveConditionUi.objectiveId(condition);
			entries.add(List.of(
					typeLabel(DialogueDocument.string(condition, "type", "tag")),
					operatorLabel(DialogueDocument.string(condition, "op", "")).copy()
							.append(" " + key)));
		}
		// Row check state is looked up by identity in checked for each index.
		rows.checkedRows(index -> checked.contains(model.conditionAt(index)));
		rows.entries(entries);
		rows.bounds(font, x, listY, width, listHeight);
	}

	/**
	 * Rows are reconfigured every frame, so summaries follow text typed without a rebuild. Order:
	 * list, select-all box, captions, warning, widgets, and then the empty-list message on top.
	 */
	void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
		configureRows();
		rows.draw(g, font, model.selectedIndex(), mx, my);
		// The select-all box shows as checked only when the list is non-empty and every condition
		// is checked.
		EditorFormStyle.draw(g, font, x + 4, listY - 22, width - 8, 20,
				tr("lorvifen_rpg_maker.editor.dialogue.select_all").getString(),
				EditorFormStyle.Role.CHECKBOX, model.size() > 0
						&& checked.containsAll(model.conditions().asList()), true, false);
		for (Caption c : captions)
			EditorLabelUi.draw(g, font, c.text(), c.x(), c.y(), c.width(),
					DrmUiTextColors.primary(), false);
		if (objectiveWarning != null)
			EditorLabelUi.draw(g, font, objectiveWarningText.get(), objectiveWarning.x(),
					objectiveWarning.y(), objectiveWarning.width(), -19861, false);
		for (AbstractWidget widget : widgets)
			widget.extractRenderState(g, mx, my, delta);
		if (model.size() == 0)
			EditorLabelUi.draw(g, font, tr("screen.lorvifen.condition_editor.empty"), x + 8, listY + 12,
					width - 16, DrmUiTextColors.secondary(), false);
	}

	boolean contains(double mx, double my) {
		return mx >= x && mx < x + width && my >= y && my < y + height;
	}

	/**
	 * Routes a click in priority order: the list's own handling, the select-all strip, then row
	 * checkbox or selection, then the built widgets.
	 */
	boolean click(double mx, double my, int button) {
		if (rows.mouseClicked(mx, my, button))
			return true;
		if (button == 0 && mx >= x && mx < x + 28
				&& my >= listY - 22 && my < listY) {
			focusRequested = true;
			// Toggles: when every condition is already checked all marks are cleared, otherwise
			// every condition becomes checked.
			boolean all = model.size() > 0 && checked.containsAll(model.conditions().asList());
			checked.clear();
			if (!all)
				checked.addAll(model.conditions().asList());
			rebuild.run();
			return true;
		}
		// A negative index means the point is not on a row.
		int index = rows.at(mx, my);
		if (button == 0 && index >= 0) {
			focusRequested = true;
			// the left edge of a row toggles its checkbox, the rest selects it
			if (mx < x + 30) {
				JsonElement condition = model.conditionAt(index);
				if (!checked.add(condition))
					checked.remove(condition);
			} else {
				model.select(index);
			}
			rebuild.run();
			return true;
		}
		for (AbstractWidget widget : widgets) {
			if (DrmInput.mouseClicked(widget, mx, my, button)) {
				// A widget's click may trigger a rebuild that clears widgets, so focus goes only
				// to a widget still present.
				if (widgets.contains(widget))
					owner.setFocused(widget);
				return true;
			}
		}
		return false;
	}

	boolean wheel(double mx, double my, double delta) {
		return rows.wheel(mx, my, delta);
	}

	boolean drag(double mx, double my, int button) {
		return rows.mouseDragged(mx, my, button);
	}

	boolean release(int button) {
		return rows.mouseReleased(button);
	}

	/**
	 * Acts only while the list's focus widget is focused and the shortcut is recognised. C copies
	 * the checked conditions or the selected one. Any other shortcut key pastes.
	 */
	boolean clipboardKey(int key, int modifiers) {
		if (focusWidget != null && focusWidget.isFocused() && EditorListClipboard.shortcut(owner, key, modifiers)) {
			if (key == GLFW.GLFW_KEY_C)
				EditorListClipboard.copy("drm.conditions",
						EditorListClipboard.targets(model.conditions(), checked, model.selectedIndex()));
			else {
				// Pasted conditions are appended until the group reaches 128. They become the only
				// checked rows, and the last condition in the list is selected.
				JsonArray pasted = EditorListClipboard.read("drm.conditions");
				if (!pasted.isEmpty())
					mutate(() -> {
						checked.clear();
						for (JsonElement element : pasted) {
							if (model.size() >= 128)
								break;
							model.conditions().add(element);
							checked.add(element);
						}
						model.select(model.size() - 1);
						focusRequested = true;
					}, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * A label drawn at a fixed position, clipped to the given width.
	 */
	private record Caption(Component text, int x, int y, int width) {}

	private record Cell(int x, int y, int width) {}

	/**
	 * Places cells in rows 26 pixels apart. With width 200 and three 80-pixel cells, the first two
	 * sit at left and left + 86, and the third wraps to a second row, so height() is 46.
	 */
	private static final class Flow {
		private final int left, top, width;
		private int x, y;

		Flow(int x, int y, int width) {
			this.left = x;
			this.top = y;
			this.width = width;
			this.x = x;
			this.y = y;
		}

		Cell place(int natural) {
			int w = Math.min(width, natural);
			// The x > left test keeps the first cell of a row in place even when it fills the
			// width, so no row is ever left empty.
			if (x > left && x + w > left + width) {
				x = left;
				y += 26;
			}
			Cell result = new Cell(x, y, w);
			x += w + 6;
			return result;
		}

		int height() {
			return y - top + 20;
		}
	}

	/**
	 * Prefers the built-in translation key. Otherwise it uses the registry entry's label,
	 * translated when the language has it, and finally the raw type.
	 */
	private static Component typeLabel(String type) {
		String key = "screen.lorvifen.condition.type." + type;
		if (Language.getInstance().has(key))
			return tr(key);
		return DialogueConditionRegistry.find(type).map(entry -> Language.getInstance().has(entry.label())
				? tr(entry.label()) : LorvifenGameEditorText.literal(entry.label()))
				.orElse(Component.literal(type));
	}

	/**
	 * Falls back to the raw operator text when no translation exists.
	 */
	private static Component operatorLabel(String op) {
		String key = "screen.lorvifen.condition.operator." + op;
		return Language.getInstance().has(key) ? tr(key) : Component.literal(op);
	}

	private static Component modeLabel(String mode) {
		return tr("screen.lorvifen.condition.mode." + mode);
	}

	private static Component tr(String key) {
		return Component.translatable(key);
	}

	/**
	 * Invisible widget spanning the list area that holds keyboard focus for the list. It returns
	 * false for clicks, so mouse handling stays with the panel.
	 */
	private final class FocusWidget extends net.lorvifen.gameeditor.client.compat.AbstractWidget {
		FocusWidget() {
			super(ConditionGroupEditorPanel.this.x, ConditionGroupEditorPanel.this.listY,
					ConditionGroupEditorPanel.this.width, ConditionGroupEditorPanel.this.listHeight,
					tr("screen.lorvifen.condition_editor.title"));
		}

		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {}

		@Override
		public boolean mouseClicked(double mx, double my, int button) {
			return false;
		}

		@Override
		public boolean keyPressed(int key, int scan, int modifiers) {
			if (!isFocused())
				return false;
			if (clipboardKey(key, modifiers))
				return true;
			if (model.size() == 0)
				return false;
			// Space toggles the check mark of the selected condition.
			if (key == GLFW.GLFW_KEY_SPACE) {
				JsonElement value = model.selected();
				if (!checked.add(value))
					checked.remove(value);
				focusRequested = true;
				rebuild.run();
				return true;
			}
			// -1000 marks keys that do not move the selection
			int next = switch (key) {
				case GLFW.GLFW_KEY_UP -> model.selectedIndex() - 1;
				case GLFW.GLFW_KEY_DOWN -> model.selectedIndex() + 1;
				case GLFW.GLFW_KEY_HOME -> 0;
				case GLFW.GLFW_KEY_END -> model.size() - 1;
				default -> -1000;
			};
			if (next != -1000) {
				// reveal uses the index read back from the model after select, rather than the
				// requested one.
				model.select(next);
				rows.reveal(model.selectedIndex());
				focusRequested = true;
				rebuild.run();
				return true;
			}
			return super.keyPressed(key, scan, modifiers);
		}

		/**
		 * Narrates like a button, using the panel title as the message.
		 */
		protected void updateWidgetNarration(NarrationElementOutput narration) {
			defaultButtonNarrationText(narration);
		}
	}
}
