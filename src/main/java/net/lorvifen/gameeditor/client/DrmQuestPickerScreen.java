/*
 * Shows a modal quest picker over a parent screen: a searchable list of catalog entries on the
 * left, details of the selected entry on the right, and Apply/Cancel buttons. The catalog starts
 * empty or from local drafts. The first init with a server connection requests the server catalog,
 * and applyCatalog later replaces the catalog. In objective mode the server data is turned into
 * one entry per objective of a single quest. Each frame recomputes the layout and the filtered
 * list from the shared query, selectedId and scroll state. Apply passes the selected id to
 * onSelect and restores the parent screen.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Mouse input goes first to the row list, the details document and the label group, then to row
 * selection, and only then to the child widgets.
 */
final class DrmQuestPickerScreen extends DrmCustomBackgroundScreen {
	private static final int TARGET_WIDTH = 640;
	private static final int TARGET_HEIGHT = 360;
	private static final int ROW_HEIGHT = 30;

	private final Screen parent;
	private final Consumer<String> onSelect;
	private final List<PickerButton> drmButtons = new ArrayList<>();
	/**
	 * Empty until a factory supplies drafts or applyCatalog receives server data.
	 */
	private DrmQuestCatalog catalog = new DrmQuestCatalog(List.of());
	/**
	 * An empty string means nothing is selected; ensureSelection replaces any id that the current
	 * filter hides.
	 */
	private String selectedId;
	private String query = "";
	/**
	 * First visible row; kept between 0 and the entry count minus the visible row count by
	 * clampScroll.
	 */
	private int scroll;
	private final EditorLabelList completeRows = new EditorLabelList();
	private final EditorLabelDocument completeDetails = new EditorLabelDocument();
	/**
	 * Draws labels keyed by an owner object (a PickerButton, or "empty" for the empty-list
	 * message), and takes part in click, drag, release and wheel handling.
	 */
	private final LabelViewportGroup completeLabels = new LabelViewportGroup();
	private EditBox searchBox;
	private Button applyButton;
	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;
	private int listX;
	private int listY;
	private int listW;
	private int listH;
	private int detailX;
	private int detailY;
	private int detailW;
	private int detailH;
	private int searchRowY;
	private int searchLabelWidth;
	private int searchRowHeight;
	private int titleHeight;
	private EditorListScrollbar.Geometry listScrollbar;
	private boolean draggingScrollbar;
	private int scrollbarGrab;
	/**
	 * Limits the catalog request to one per screen instance, because init runs again on resize and
	 * from applyCatalog.
	 */
	private boolean catalogRequested;
	/**
	 * Kept so that applyCatalog can merge the drafts back into the catalog the server sends.
	 */
	private List<DrmQuestCatalog.Entry> localDrafts = List.of();
	/**
	 * A non-blank value switches the screen to objective mode, which changes the title and how
	 * applyCatalog builds entries.
	 */
	private String objectiveQuest = "";

	private DrmQuestPickerScreen(Screen parent, String initialId, Consumer<String> onSelect) {
		super(LorvifenGameEditorText.translatable("screen.lorvifen.quest_picker.title"));
		this.parent = parent;
		// A null initial id becomes empty; other ids are trimmed so that later equals checks
		// against entry ids can match.
		this.selectedId = initialId == null ? "" : initialId.trim();
		this.onSelect = onSelect;
	}

	/**
	 * Opens with an empty catalog; the list fills only once applyCatalog runs with server data.
	 */
	static void open(Screen parent, String initialId, Consumer<String> onSelect) {
		Minecraft.getInstance().gui.setScreen(new DrmQuestPickerScreen(parent, initialId, onSelect));
	}

	/**
	 * Opens an objective picker for one quest; a null or blank quest id returns without changing
	 * the screen.
	 */
	static void openObjective(Screen parent, String questId, String initialId,
			Consumer<String> onSelect) {
		DrmQuestPickerScreen picker = new DrmQuestPickerScreen(parent, initialId, onSelect);
		picker.objectiveQuest = questId == null ? "" : questId.trim();
		if (picker.objectiveQuest.isBlank()) {
			return;
		}
		Minecraft.getInstance().gui.setScreen(picker);
	}

	static void open(Screen parent, String initialId, List<DrmQuestCatalog.Entry> drafts, Consumer<String> onSelect) {
		DrmQuestPickerScreen picker = new DrmQuestPickerScreen(parent, initialId, onSelect);
		// List.copyOf rejects a null list or null elements. The copy keeps the drafts for later
		// merging, and the catalog shows them before any server reply.
		picker.localDrafts = List.copyOf(drafts);
		picker.catalog = new DrmQuestCatalog(drafts);
		Minecraft.getInstance().gui.setScreen(picker);
	}

	/**
	 * Handles a catalog payload. The parsed server catalog goes to
	 * QuestObjectiveConditionUi.updateCatalog before drafts are merged in, so that call never sees
	 * them. init runs last to rebuild the widgets; catalogRequested stops it from requesting
	 * again.
	 */
	void applyCatalog(String payload) {
		DrmQuestCatalog serverCatalog = DrmQuestCatalog.parse(payload);
		QuestObjectiveConditionUi.updateCatalog(parent, serverCatalog);
		catalog = serverCatalog.withDrafts(localDrafts);
		// In objective mode the merged catalog is replaced by entries built from the matching
		// quest's objectives; if no quest matches, the list ends up empty.
		if (!objectiveQuest.isBlank()) {
			java.util.List<DrmQuestCatalog.Entry> objectives = new java.util.ArrayList<>();
			catalog.findQuest(objectiveQuest).ifPresent(quest -> {
				for (DrmQuestCatalog.Objective objective : quest
						.objectives()) {
					objectives.add(new DrmQuestCatalog.Entry(objective.id(), objective.title(),
							quest.title(), quest.id(), List.of(), ""));
				}
			});
			catalog = new DrmQuestCatalog(objectives);
		}
		ensureSelection();
		clampScroll();
		init();
	}

	@Override
	protected void init() {
		// Runs only for the first init that finds a server connection; later inits skip the
		// request.
		if (!catalogRequested && ClientServerContext.hasServerConnection()) {
			catalogRequested = true;
			QuestNetwork.requestCatalog();
		}
		// Removes all children and clears drmButtons so a re-init does not stack duplicate widgets
		// or button visuals.
		clearLocalWidgets();
		drmButtons.clear();
		layout();
		// Uses the same x as drawSearchBackdrop. The borderless box is inset 6 px on each side and
		// 5 px from the top so it sits inside the drawn backdrop.
		int searchX = panelX + 14 + searchLabelWidth + 8;
		int searchW = Math.max(1, panelX + panelW - 14 - searchX);
		searchBox = new EditBox(font, searchX + 6, searchRowY + 5, Math.max(1, searchW - 12), 10,
				LorvifenGameEditorText.translatable("screen.lorvifen.quest_picker.search"));
		searchBox.setMaxLength(128);
		searchBox.setBordered(false);
		// Restores the typed query, since init recreates the box on every resize.
		searchBox.setValue(query);
		// A new query returns to the top row and resets the row list. It moves the selection to
		// the first match if the old one is filtered out, then updates the scrollbar and enables
		// or disables Apply.
		searchBox.setResponder(value -> {
			query = value == null ? "" : value;
			scroll = 0;
			completeRows.reset();
			ensureSelection();
			updateScrollbarGeometry();
			refreshApplyState();
		});
		addRenderableWidget(searchBox);
		// Half the panel minus margins, held between 54 and 76; for example panelW 640 gives (640
		// - 36) / 2 = 302, capped to 76, and panelW 100 gives 32, raised to 54.
		int buttonW = Math.min(76, Math.max(54, (panelW - 36) / 2));
		// Cancel sits against the right margin and Apply 8 px to its left, both 30 px above the
		// panel bottom, inside the 38 px that layout leaves below the body.
		int cancelX = panelX + panelW - 14 - buttonW;
		int applyX = cancelX - 8 - buttonW;
		applyButton = addDrmButton(applyX, panelY + panelH - 30, buttonW,
				tr("screen.lorvifen.quest_picker." + "apply"), ignored -> applyAndClose(), true);
		addDrmButton(cancelX, panelY + panelH - 30, buttonW, tr("screen.lorvifen.quest_picker." + "cancel"),
				ignored -> closeToParent(), false);
		updateScrollbarGeometry();
		refreshApplyState();
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		renderPicker(graphics, mouseX, mouseY, partialTick);
	}

	private void renderPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Layout and filtering are recomputed every frame, and the same filtered list is passed to
		// clamping, scrollbar geometry and drawing so that all three agree.
		layout();
		completeLabels.beginFrame();
		List<DrmQuestCatalog.Entry> entries = filtered();
		clampScroll(entries);
		updateScrollbarGeometry(entries);
		EditorFlyoutUi.renderModal(graphics, width, height,
				() -> renderParent(graphics, mouseX, mouseY, partialTick),
				() -> renderFlyout(graphics, mouseX, mouseY, partialTick, entries));
	}

	private void renderParent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (parent != null) {
			parent.extractRenderState(graphics, mouseX, mouseY, partialTick);
		} else {
			// Without a parent screen, a solid dark fill stands in for the backdrop.
			graphics.fill(0, 0, width, height, 0xff111820);
		}
	}

	private void renderFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
			List<DrmQuestCatalog.Entry> entries) {
		EditorFlyoutUi.drawPanel(graphics, panelX, panelY, panelW, panelH);
		EditorLabelUi.draw(graphics, font,
				LorvifenGameEditorText
						.literal(tr(objectiveQuest.isBlank() ? "screen.lorvifen.quest_picker.title"
								: "lorvifen.dialogue.quest.objective_picker")),
				panelX + 14, panelY + 12, panelW - 28, 0xfff1f5f9, DrmUiTextColors.shadowEnabled());
		EditorLabelUi.draw(graphics, font,
				LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker.search")), panelX + 14, searchRowY + 4,
				searchLabelWidth,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		drawSearchBackdrop(graphics);
		drawQuestList(graphics, entries, mouseX, mouseY);
		drawQuestDetails(graphics);
		// Draws the child widgets (search box and invisible buttons) after the panels.
		// drawDrmButtons then paints the button visuals over the invisible buttons.
		super.render(graphics, mouseX, mouseY, partialTick);
		drawDrmButtons(graphics, mouseX, mouseY);
	}

	private void drawSearchBackdrop(GuiGraphicsExtractor graphics) {
		int x = panelX + 14 + searchLabelWidth + 8;
		int width = Math.max(1, panelX + panelW - 14 - x);
		// The skin renderer draws the field when it returns true; otherwise a plain fill and
		// outline are drawn, highlighted by nothing but focus state passed to the skin.
		if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, searchRowY, width, searchRowHeight, focusedWidget() == searchBox)) {
			graphics.fill(x, searchRowY, x + width, searchRowY + searchRowHeight, 0xcc11151b);
			graphics.outline(x, searchRowY, width, searchRowHeight, 0xff48515f);
		}
	}

	private void drawQuestList(GuiGraphicsExtractor graphics, List<DrmQuestCatalog.Entry> entries, int mouseX, int mouseY) {
		DrmUiSkinRenderer.drawClientPanel(graphics, listX, listY, listW, listH, 0xcc11151b, 0xff3a424e);
		// Row contents are rebuilt each frame from the filtered entries, each row holding the
		// formatted title and the raw id.
		completeRows.entries(entries.stream().map(e -> List.of(
				LorvifenGameEditorText.literal(LegacyTextFormatting.render(e.title())),
				LorvifenGameEditorText.literal(e.id()))).toList());
		completeRows.bounds(font, listX, listY, listW, listH);
		int selected = -1;
		// Finds the selected row's index in the filtered list; it stays -1 when the selection is
		// not in the list.
		for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(selectedId)) selected = i;
		completeRows.draw(graphics, font, selected, mouseX, mouseY);
		if (entries.isEmpty()) {
			completeLabels.draw(graphics, font, "empty", tr("screen.lorvifen.quest_picker.empty"), listX + 9, listY + 9,
					listW - 18, listH - 18, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled(), false,
					null);
		}
	}

	private void drawQuestDetails(GuiGraphicsExtractor graphics) {
		DrmUiSkinRenderer.drawClientPanel(graphics, detailX, detailY, detailW, detailH, 0xcc171c23, 0xff3a424e);
		// The details text is rebuilt each frame. With no visible selection it shows a single
		// placeholder line under the heading.
		java.util.List<Component> text = new java.util.ArrayList<>();
		text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "details")));
		DrmQuestCatalog.Entry entry = selectedEntry();
		if (entry == null) text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "no_selection")));
		else {
			text.add(LorvifenGameEditorText.literal(LegacyTextFormatting.render(entry.title())));
			text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "id") + ": " + entry.id()));
			text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "pack") + ": " + entry.packId()));
			text.add(
					LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "category") + ": " + entry.chapter()));
			text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "description")));
			text.add(LorvifenGameEditorText.literal(LegacyTextFormatting.render(entry.description().isBlank() ? tr("screen.lorvifen.quest_picker." + "none") : entry.description())));
			text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker." + "objectives") + " (" + entry.objectives().size() + ")"));
			for (DrmQuestCatalog.Objective objective : entry.objectives()) {
				// An objective with a blank title is listed by its id.
				text.add(LorvifenGameEditorText.literal(LegacyTextFormatting.render("• " + (objective.title().isBlank() ? objective.id() : objective.title()))));
			}
		}
		completeDetails.text(text);
		completeDetails.bounds(font, detailX + 10, detailY + 9, detailW - 20, detailH - 18);
		completeDetails.draw(graphics, font, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false);
	}

	private Button addDrmButton(int x, int y, int width, String label, Button.OnPress press, boolean primary) {
		// The real Button draws nothing and only handles clicks; PickerButton records the same
		// geometry, with the width raised to at least 24, for drawDrmButtons.
		Button button = new InvisibleButton(x, y, Math.max(24, width), 20,
				press);
		addRenderableWidget(button);
		drmButtons.add(new PickerButton(button, x, y, Math.max(24, width), label, primary));
		return button;
	}

	private void drawDrmButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		for (PickerButton spec : drmButtons) {
			boolean enabled = spec.button().active;
			// A disabled button never counts as hovered. inside also includes the right and bottom
			// edges.
			boolean hovered = enabled && inside(mouseX, mouseY, spec.x(), spec.y(), spec.width(), 20);
			// Hover takes priority for the fill, then primary; the border is grey when disabled,
			// blue for primary, and lighter grey when hovered. For example, an enabled primary
			// button not under the mouse gets fill 0xff26384d with a blue border.
			int fill = hovered ? 0xff2c3440 : spec.primary() ? 0xff26384d : 0xff20252d;
			int border = !enabled ? 0xff353b44
					: spec.primary() ? 0xff6fa8ff : hovered ? 0xff6a7689 : 0xff48515f;
			if (!DrmUiSkinRenderer.drawClientButton(graphics, spec.x(), spec.y(), spec.width(), 20,
					enabled, hovered || spec.primary())) {
				graphics.fill(spec.x(), spec.y(), spec.x() + spec.width(), spec.y() + 20, fill);
				graphics.outline(spec.x(), spec.y(), spec.width(), 20, border);
				graphics.fill(spec.x() + 1, spec.y() + 1, spec.x() + spec.width() - 1, spec.y() + 4,
						hovered ? 0x334e8dff : 0x221f5c9a);
			}
			int color = enabled ? DrmUiTextColors.primary() : 0xff69717d;
			completeLabels.draw(graphics, font, spec, spec.label(), spec.x() + 4, spec.y() + 2, spec.width() - 8, 16,
					color, DrmUiTextColors.shadowEnabled(), true, null);
		}
	}

	@Override
	public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
		return super.children();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		return handleClick(mouseX, mouseY, button);
	}

	private boolean handleClick(double mouseX, double mouseY, int button) {
		// Any of the three label components that consumes the click ends handling before row
		// selection or widgets see it.
		if (completeRows.mouseClicked(mouseX, mouseY, button) || completeDetails.mouseClicked(mouseX, mouseY, button)
				|| completeLabels.clicked(mouseX, mouseY, button)) {
			return true;
		}
		// The row index from completeRows is used against a fresh filtered() list, which keeps the
		// same order as the rows set in the last draw. Only the left button selects, and selecting
		// does not apply; Apply is still needed.
		int measuredIndex = completeRows.at(mouseX, mouseY);
		if (button == 0 && measuredIndex >= 0) {
			selectedId = filtered().get(measuredIndex).id();
			refreshApplyState();
			return true;
		}
		// Iterates over a copy because a widget callback may add or remove children. Focus is set
		// only if the widget is still a child afterwards.
		for (net.minecraft.client.gui.components.events.GuiEventListener child : java.util.List
				.copyOf(super.children())) {
			if (invokeMouse(child, mouseX, mouseY, button)) {
				if (super.children().contains(child)) {
					setFocused(child);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return handleDrag(mouseX, mouseY, button, dragX, dragY);
	}

	private boolean handleDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (completeRows.mouseDragged(mouseX, mouseY, button) || completeDetails.mouseDragged(mouseX, mouseY, button)
				|| completeLabels.dragged(mouseX, mouseY, button)) {
			return true;
		}
		if (button == 0 && draggingScrollbar) {
			updateScrollbar(mouseY);
			return true;
		}
		for (net.minecraft.client.gui.components.events.GuiEventListener child : java.util.List
				.copyOf(super.children())) {
			if (invokeMouseDragged(child, mouseX, mouseY, button, dragX, dragY)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		return handleRelease(mouseX, mouseY, button);
	}

	private boolean handleRelease(double mouseX, double mouseY, int button) {
		// Non-short-circuit | makes every component see the release even if an earlier one already
		// handled it.
		boolean handled = completeRows.mouseReleased(button) | completeDetails.mouseReleased(button)
				| completeLabels.released(button) | draggingScrollbar;
		draggingScrollbar = false;
		scrollbarGrab = 0;
		// All children receive the release, not just the first that handles it.
		for (net.minecraft.client.gui.components.events.GuiEventListener child : java.util.List
				.copyOf(super.children())) {
			handled |= invokeMouseReleased(child, mouseX, mouseY, button);
		}
		return handled;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return handleScroll(mouseX, mouseY, scrollY);
	}

	/**
	 * Short-circuit, so only the first component that accepts the wheel moves; the scroll field
	 * itself is not changed here.
	 */
	private boolean handleScroll(double mouseX, double mouseY, double delta) {
		return completeRows.wheel(mouseX, mouseY, delta) || completeDetails.wheel(mouseX, mouseY, delta)
				|| completeLabels.wheel(mouseX, mouseY, delta);
	}

	@Override
	public void onClose() {
		closeToParent();
	}

	private void applyAndClose() {
		// Applies only when the selection is visible under the current filter, matching the Apply
		// button's enabled state.
		if (selectedEntry() != null) {
			onSelect.accept(selectedId);
			closeToParent();
		}
	}

	private void closeToParent() {
		// minecraft is null until the screen has been initialized, so closing before that does
		// nothing.
		if (minecraft != null) {
			minecraft.gui.setScreen(parent);
		}
	}

	private void layout() {
		// The panel is capped at 640x360 and keeps at least a 12 px margin; for example a width of
		// 854 gives panelW 640 and panelX (854 - 640) / 2 = 107, while a width of 200 gives panelW
		// 176.
		panelW = Math.max(1, Math.min(TARGET_WIDTH, width - 24));
		panelH = Math.max(1, Math.min(TARGET_HEIGHT, height - 24));
		panelX = (width - panelW) / 2;
		panelY = (height - panelH) / 2;
		titleHeight = EditorLabelUi.height(font,
				LorvifenGameEditorText
						.literal(tr(objectiveQuest.isBlank() ? "screen.lorvifen.quest_picker.title"
								: "lorvifen.dialogue.quest.objective_picker")),
				Math.max(1, panelW - 28));
		// The label width is 40 if the search label wraps to no lines and otherwise its text
		// width, capped at max(40, panelW / 3); panelW 640 caps it at 213.
		searchLabelWidth = Math.min(Math.max(40, panelW / 3), EditorLabelUi.lines(font,
				LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker.search")), Math.max(1, panelW)).isEmpty()
				? 40
				: font.width(tr("screen.lorvifen.quest_picker.search")));
		searchRowY = panelY + 12 + titleHeight + 10;
		searchRowHeight = Math.max(20,
				EditorLabelUi.height(font, LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_picker.search")),
						Math.max(1, searchLabelWidth))
						+ 8);
		int bodyX = panelX + 14;
		int bodyY = searchRowY + searchRowHeight + 10;
		int bodyW = Math.max(2, panelW - 28);
		// Leaves 38 px at the panel bottom for the button row.
		int bodyH = Math.max(1, (panelY + panelH - 38) - bodyY);
		// The gap shrinks on narrow panels; for example bodyW 612 gives 612 / 12 = 51, capped to
		// 8.
		int gap = Math.min(8, Math.max(1, bodyW / 12));
		// The list takes 48% of the width after the gap; for bodyW 612 that is 604 * 48 / 100 =
		// 289, leaving detailW 612 - 8 - 289 = 315.
		listW = Math.max(1, (bodyW - gap) * 48 / 100);
		detailW = Math.max(1, bodyW - gap - listW);
		listX = bodyX;
		listY = bodyY;
		listH = bodyH;
		detailX = listX + listW + gap;
		detailY = bodyY;
		detailH = bodyH;
	}

	/**
	 * Builds a new list in catalog order on each call.
	 */
	private java.util.List<DrmQuestCatalog.Entry> filtered() {
		java.util.List<DrmQuestCatalog.Entry> out = new java.util.ArrayList<>();
		for (DrmQuestCatalog.Entry entry : catalog.entries()) {
			if (entry.matches(query)) {
				out.add(entry);
			}
		}
		return out;
	}

	/**
	 * Searches only the filtered entries, so a selection hidden by the query returns null and
	 * disables Apply.
	 */
	private DrmQuestCatalog.Entry selectedEntry() {
		for (DrmQuestCatalog.Entry entry : filtered()) {
			if (entry.id().equals(selectedId)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Keeps the current selection if the filter still shows it; otherwise selects the first
	 * filtered entry, or empty when none match.
	 */
	private void ensureSelection() {
		java.util.List<DrmQuestCatalog.Entry> entries = filtered();
		if (entries.stream().noneMatch(entry -> entry.id().equals(selectedId))) {
			selectedId = entries.isEmpty() ? "" : entries.get(0).id();
		}
	}

	private int visibleRows() {
		// At least one row, even when the list is shorter than ROW_HEIGHT; a 300 px list gives 10
		// rows.
		return Math.max(1, listH / ROW_HEIGHT);
	}

	private void clampScroll() {
		clampScroll(filtered());
	}

	private void clampScroll(java.util.List<DrmQuestCatalog.Entry> entries) {
		// With 25 entries and 10 visible rows, scroll is held between 0 and 15; with fewer entries
		// than rows it is always 0.
		scroll = clamp(scroll, 0, Math.max(0, entries.size() - visibleRows()));
	}

	private void updateScrollbarGeometry() {
		updateScrollbarGeometry(filtered());
	}

	private void updateScrollbarGeometry(java.util.List<DrmQuestCatalog.Entry> entries) {
		listScrollbar = EditorListScrollbar.of(listX, listY, listW, listH,
				entries.size(), visibleRows(), scroll);
	}

	private void updateScrollbar(double mouseY) {
		// Does nothing before the geometry exists or while the scrollbar is hidden.
		if (listScrollbar == null || !listScrollbar.visible()) {
			return;
		}
		scroll = EditorListScrollbar.scrollFromMouse(listScrollbar, mouseY, scrollbarGrab);
		updateScrollbarGeometry();
	}

	private void refreshApplyState() {
		// applyButton is null until init has run.
		if (applyButton != null) {
			applyButton.active = selectedEntry() != null;
		}
	}

	private void clearLocalWidgets() {
		// Iterates over a copy because removeWidget changes the children list.
		for (net.minecraft.client.gui.components.events.GuiEventListener child : java.util.List
				.copyOf(super.children())) {
			removeWidget(child);
		}
	}

	private net.minecraft.client.gui.components.events.GuiEventListener focusedWidget() {
		return getFocused();
	}

	private static boolean invokeMouse(
			net.minecraft.client.gui.components.events.GuiEventListener listener,
			double x, double y,
			int button) {
		// Null listeners are skipped; others are dispatched through DrmInput.
		return listener != null && DrmInput.mouseClicked(listener,x, y, button);
	}

	private static boolean invokeMouseDragged(
			net.minecraft.client.gui.components.events.GuiEventListener listener,
			double x, double y,
			int button, double dragX,
			double dragY) {
		return listener != null && DrmInput.mouseDragged(listener,x, y, button, dragX, dragY);
	}

	private static boolean invokeMouseReleased(
			net.minecraft.client.gui.components.events.GuiEventListener listener,
			double x, double y,
			int button) {
		return listener != null && DrmInput.mouseReleased(listener,x, y, button);
	}

	private static boolean inside(double x, double y, int left, int top, int width, int height) {
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String tr(String key) {
		return I18n.get(key);
	}

	/**
	 * Geometry, label and style of a button created by addDrmButton, paired with its invisible
	 * Button.
	 */
	private record PickerButton(Button button, int x, int y, int width, String label, boolean primary) {}
}
