package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
	private enum FlyoutMode {
		NONE, LOAD, IMPORT
	}

	private enum Section {
		CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION
	}

	private enum PickerMode {
		NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE
	}

	private enum ScrollTarget {
		NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER
	}
	private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX, int rightW) {}

	private static final class TextLabel {
		int x;
		int y;
		String text;
		int color;
		int width;

		private TextLabel(int x, int y, String text, int color, int width) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.color = color;
			this.width = width;
		}

		int x() {
			return x;
		}

		int y() {
			return y;
		}

		String text() {
			return text;
		}

		int color() {
			return color;
		}

		int width() {
			return width;
		}

		/**
		 * Integer.MAX_VALUE stands for no width limit; drawing still applies a floor of 12.
		 */
		private TextLabel(int x, int y, String text, int color) {
			this(x, y, text, color, Integer.MAX_VALUE);
		}
	}

	private record SectionSeparator(int x, int y, int width, String label) {}

	private final EditorJsonPipeline jsonPipeline;
	private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	private final List<TextLabel> labels = new ArrayList<>();
	private final List<SectionSeparator> separators = new ArrayList<>();
	private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	private final List<HitRow> categoryRows = new ArrayList<>();
	private final Set<String> checkedDestinations = new HashSet<>();
	private final Set<String> checkedCategories = new HashSet<>();
	/**
	 * Gson elements compare by content, so an identity set keeps two identical commands checked or
	 * unchecked independently.
	 */
	private final Set<JsonElement> checkedCommands =
		Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<String> setFiles = new ArrayList<>();
	private final List<String> guiFiles = new ArrayList<>();

	private TeleporterDocument draft = TeleporterDocument.defaults();
	private String currentPath = "";
	private String selectedCategory = "";
	private String selectedDestination = "";
	private String destinationSearch = "";
	private int categoryScroll;
	private int destinationScroll;
	private int interactionConditionScroll;
	private int destinationConditionScroll;
	private int commandScroll;

	private boolean loaded = true;
	private boolean dirty;
	private boolean closeConfirmOpen;
	private boolean closeAfterSave;
	private FlyoutMode flyoutMode = FlyoutMode.NONE;
	private boolean saveAsOpen;
	private long loadRequest = -1L;
	private long saveRequest = -1L;
	private boolean importing;

	private String status = "";
	private Section activeSection = Section.CATEGORIES;
	private PickerMode pickerMode = PickerMode.NONE;
	private TeleporterEditorScreen modalBackground;
	private ListViewport pickerViewport;
	private ListViewport categoryViewport;
	private ListViewport destinationViewport;
	private ListViewport interactionConditionViewport;
	private ListViewport destinationConditionViewport;
	private ListViewport commandViewport;
	private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
	private ModalRect textStyleRect;
	private final EditorTextAlignmentControl textAlignment =
		new EditorTextAlignmentControl();

	private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight,
			boolean visible) {
		// The horizontal hit area is widened a little on both sides of the bar.
		boolean contains(double mouseX, double mouseY) {
			return visible && mouseX >= x - 6 && mouseX <= x + width + 6
				&& mouseY >= y && mouseY <= y + height;
		}

		boolean thumbContains(double mouseY) {
			return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
		}

		int grabOffset(double mouseY) {
			// Kept within the thumb: thumbY 40 and mouse 37.6 give 38 - 40 = -2, clamped to 0.
			return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
		}
	}

	/**
	 * Copies only object entries with a non-blank id not already in the draft, and stops adding
	 * once the draft holds 256 categories; each copy is deep so the draft shares no tree with the
	 * source.
	 */
	private void copyMissingCategories(JsonArray sourceCategories) {
		Set<String> ids = categoryIds();
		for (JsonElement element : sourceCategories) {
			if (element == null || !element.isJsonObject()
				|| draft.categories().size() >= 256) {
				continue;
			}
			JsonObject category = element.getAsJsonObject();
			String id = TeleporterDocument.string(category, "id", "");
			// The add also records the id, so a repeated id later in the same source array is
			// skipped.
			if (!id.isBlank() && ids.add(id)) {
				draft.categories().add(category.deepCopy());
			}
		}
	}


	@Override
	public void receiveServerJsonList(String kind, List<String> entries) {
		// Blank and null paths are dropped and the rest sorted case-insensitively; the screen is
		// rebuilt only while the GUI picker shows this list.
		if ("gui".equals(kind)) {
			guiFiles.clear();
			if (entries != null) {
				entries.stream().filter(path -> path != null && !path.isBlank())
					.sorted(String.CASE_INSENSITIVE_ORDER)
					.forEach(guiFiles::add);
			}
			if (pickerMode == PickerMode.GUI) {
				init();
			}
			return;
		}
		if (!"teleporter_set".equals(kind)) {
			return;
		}
		setFiles.clear();
		if (entries != null) {
			entries.stream().filter(path -> path != null && !path.isBlank())
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.forEach(setFiles::add);
		}
		// Set files are shown only in the load and import flyouts, so other states need no
		// rebuild.
		if (flyoutMode != FlyoutMode.NONE) {
			init();
		}
	}

	@Override
	public void receiveServerJsonLoadResult(
		long requestId,
		String kind,
		String path,
		boolean success,
		String json,
		String message
	) {
		// Results for other kinds, or whose id does not pass requestMatches against the last load
		// request, are ignored.
		if (!"teleporter_set".equals(kind) || !requestMatches(loadRequest, requestId)) {
			return;
		}
		// Cleared before the success check so a failed load does not leave the screen waiting.
		loaded = true;
		if (!success) {
			status = tr("lorvifen.teleporter_editor.status.load_failed", safeMessage(message));
			return;
		}
		TeleporterDocument loadedDocument = TeleporterDocument.fromRuntimeJson(json);
		if (loadedDocument == null) {
			status = tr("lorvifen.teleporter_editor.status.load_failed", "Invalid JSON");
			return;
		}
		// An import merges into the current draft, leaving the path, dirty flag and selection as
		// they were.
		if (importing) {
			importDocument(loadedDocument);
		} else {
			draft = loadedDocument;
			checkedDestinations.clear();
			checkedCommands.clear();
			currentPath = TeleporterDocument.normalizeSetPath(path);
			dirty = false;
			// Selections are cleared before ensureSelection so it picks from the new document
			// rather than keeping ids from the old one.
			selectedCategory = "";
			selectedDestination = "";
			destinationSearch = "";
			ensureSelection();
			status = tr("lorvifen.teleporter_editor.status.loaded", currentPath);
		}
		// Reached only after a successful parse; both failure paths return earlier with the flyout
		// still open.
		importing = false;
		flyoutMode = FlyoutMode.NONE;
		init();
	}

	@Override
	public void receiveServerJsonData(String kind, String path, String json) {
	}

	@Override
	public void receiveServerJsonSaveResult(
		long requestId,
		String kind,
		String path,
		boolean success,
		String message
	) {
		if (!"teleporter_set".equals(kind) || !requestMatches(saveRequest, requestId)) {
			return;
		}
		if (success) {
			currentPath = TeleporterDocument.normalizeSetPath(path);
			dirty = false;
			status = tr("lorvifen.teleporter_editor.status.saved", currentPath);
			// Refreshes the file list so a newly saved set shows up in the load flyout.
			jsonPipeline.requestList("teleporter_set");
			// The screen closes only after a confirmed save; a failed save clears the flag so a
			// later save does not close it.
			if (closeAfterSave) {
				closeAfterSave = false;
				closeNow();
				// No init here because the screen has just been closed.
				return;
			}
		} else {
			closeAfterSave = false;
			status = tr("lorvifen.teleporter_editor.status.save_failed", safeMessage(message));
		}
		init();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		GuiComponentLabelViewport.beginFrame(this);
		renderScaled(graphics, mouseX, mouseY, partialTick);
	}

	private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		double scale = renderScale();
		int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
		int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
		// While a dropdown is open the surface gets an off-screen mouse so nothing below shows hover.
		if (Math.abs(scale - 1.0D) < 0.01D) {
			renderScreen(graphics,
				EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
				EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY,
				partialTick);
			// The dropdown is drawn last with the real mouse position, so it sits on top and is
			// the only thing that can show hover.
			EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
			return;
		}
		// Within 0.01 of scale 1 the pose push and scale are skipped; otherwise the same drawing
		// is wrapped in a uniform scale.
		graphics.pose().pushPose();
		graphics.pose().scale((float) scale, (float) scale, 1.0F);
		renderScreen(graphics,
			EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
			EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY,
			partialTick);
		EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
		graphics.pose().popPose();
	}

	private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (modalBackground != null) {
			// A modal shows the underlying editor with a far off-screen mouse, so none of its rows
			// or buttons show hover.
			modalBackground.renderEditorSurface(graphics, -10000, -10000, partialTick);
		} else {
			renderEditorSurface(graphics, mouseX, mouseY, partialTick);
		}
		// Only one overlay is drawn per frame, in the priority order of the chain below.
		if (flyoutMode != FlyoutMode.NONE || pickerMode != PickerMode.NONE || saveAsOpen
			|| closeConfirmOpen || textStyleRect != null || textAlignment.isOpen()) {
			EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
			try {
				if (textAlignment.isOpen()) {
					textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
						new EditorTextAlignmentControl.Labels(
							tr("lorvifen.text_alignment.title"),
							tr("lorvifen.text_alignment.left"),
							tr("lorvifen.text_alignment.center"),
							tr("lorvifen.text_alignment.right")));
				} else if (textStyleRect != null) {
					renderTextStyleMenu(graphics, mouseX, mouseY);
				} else if (flyoutMode != FlyoutMode.NONE) {
					renderFileFlyout(graphics, mouseX, mouseY, partialTick);
				} else if (pickerMode != PickerMode.NONE) {
					renderPicker(graphics, mouseX, mouseY, partialTick);
				} else if (saveAsOpen) {
					renderSaveAs(graphics, mouseX, mouseY, partialTick);
				} else {
					renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
				}
			} finally {
				// Runs in finally so the flyout state is ended even if an overlay throws.
				EditorFlyoutUi.end(graphics);
			}
		}
	}

	private void renderEditorSurface(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		populateCompleteRows();
		int width = editorWidth();
		int height = editorHeight();
		EditorLayout layout = editorLayout();
		graphics.fill(0, 0, width, height, -300869600);
		EditorTopbarLayout.drawDivider(graphics, width);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, -1256250840, -12959926);
		drawPanel(graphics, layout.leftX(), 50, layout.leftW(), height - 62);
		int mainRight = layout.rightX() + layout.rightW();
		drawPanel(graphics, layout.middleX(), 50, mainRight - layout.middleX(), 52);
		drawPanel(graphics, layout.middleX(), layout.top(), mainRight - layout.middleX(), layout.bottom() - layout.top());
		DrmUiSkinRenderer.drawClientMainFrame(graphics, 12, 50, width - 24, height - 62, -12959926);
		DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.middleX() - 4, layout.top() + 8, layout.bottom() - layout.top() - 16, -12959926);
		DrmUiSkinRenderer.drawClientDivider(graphics, layout.middleX() + 8, 102, Math.max(0, mainRight - layout.middleX() - 16), -12959926);
		if (activeSection == Section.CATEGORIES || activeSection == Section.DESTINATIONS) {
			int dividerX = layout.rightX() - 4;
			DrmUiSkinRenderer.drawClientVerticalDivider(graphics, dividerX, layout.top() + 8,
				layout.bottom() - layout.top() - 16, -12959926);
		}
		String path = currentPath.isBlank()
			? tr("lorvifen.teleporter_editor.status.unsaved_document")
			: "teleporters/" + currentPath;
		// Width is rounded down to a multiple of 6 with a floor of 180: a main area 400 wide gives
		// 376 / 6 = 62, so 372.
		boundedLabel(graphics, "teleporter.83766", path, layout.middleX() + 12, 84, Math.max(12, Math.max(30, (mainRight - layout.middleX() - 24) / 6) * 6), 24,
			DrmUiTextColors.secondary(), false);
		renderSeparators(graphics);
		renderFieldBackdrops(graphics);
		renderCategoryRows(graphics, mouseX, mouseY);
		renderDestinationRows(graphics, mouseX, mouseY);
		renderCommandRows(graphics, mouseX, mouseY);
		renderConditionRows(graphics, mouseX, mouseY);
		drawConditionBoundary(graphics, interactionConditionViewport, "interaction");
		drawConditionBoundary(graphics, destinationConditionViewport, "conditions");
		drawListScrollbar(graphics, categoryViewport, categoryScroll,
			scrollbarDragging == ScrollTarget.CATEGORY);
		drawListScrollbar(graphics, destinationViewport, destinationScroll,
			scrollbarDragging == ScrollTarget.DESTINATION);
		drawListScrollbar(graphics, interactionConditionViewport, interactionConditionScroll,
			scrollbarDragging == ScrollTarget.INTERACTION_CONDITIONS);
		drawListScrollbar(graphics, destinationConditionViewport, destinationConditionScroll,
			scrollbarDragging == ScrollTarget.DESTINATION_CONDITIONS);
		drawListScrollbar(graphics, commandViewport, commandScroll,
			scrollbarDragging == ScrollTarget.COMMANDS);
		renderDragInsertion(graphics);
		// Each label is clipped by both form flows and unclipped in reverse order.
		for (TextLabel label : labels) {
			boolean labelClip = fullForms.clip(graphics, label);
			boolean pickerClip = pickerForms.clip(graphics, label);
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label.text),
				label.x, label.y, Math.max(12, label.width), label.color, false);
			pickerForms.unclip(graphics, pickerClip);
			fullForms.unclip(graphics, labelClip);
		}
		// Widgets are skipped while a file, picker, save-as or close dialog is open so they do not
		// draw over it.
		if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen) {
			renderWidgets(graphics, mouseX, mouseY, partialTick);
		}
		renderButtons(graphics, mouseX, mouseY);
		fullForms.draw(graphics);
		// The alignment buttons are clipped to the description field's owner area.
		boolean completeAlignmentClip = fullForms.clip(graphics,
			multilineFields.get("destination.description"));
		try {
			textAlignment.renderButtons(graphics, font, mouseX, mouseY);
		} finally {
			fullForms.unclip(graphics, completeAlignmentClip);
		}
		if (!status.isBlank()) {
			// Same rounding with a floor of 120: an editor 700 wide gives 480 / 6 = 80, so 480.
			// The colour turns red whenever the lowercased status text contains "fail".
			boundedLabel(graphics, "teleporter.85725", status, 24, height - 20, Math.max(12, Math.max(20, (width - 220) / 6) * 6), 20,
				status.toLowerCase(Locale.ROOT).contains("fail") ? -36752 : -5767312, false);
		}
		if (dirty) {
			String unsaved = tr("lorvifen.teleporter_editor.status.unsaved");
			// Right-aligned 24 from the edge, but never starting left of x = 24.
			graphics.drawString(font, unsaved, Math.max(24, width - 24 - font.width(unsaved)), 22,
				-13968, false);
		}
		renderDraggedListCard(graphics, mouseX, mouseY);
	}

	private void renderCategoryRows(GuiGraphics graphics, int mouseX, int mouseY) {
		boolean ownerClip = fullForms.clip(graphics, "category");
		try {
			if (categoryViewport == null) {
				return;
			}
			GuiPoseScissor.push(graphics, categoryViewport.x(), categoryViewport.y(), categoryViewport.width(),
				categoryViewport.height());
			try {
				List<JsonObject> categories = filteredCategories();
				for (HitRow row : categoryRows) {
					// Rows whose index falls outside the current filtered list are skipped, since
					// the list can shrink while rows remain.
					if (row.index() >= 0 && row.index() < categories.size()) {
						JsonObject category = categories.get(row.index());
						String id = TeleporterDocument.string(category, "id", "");
						TeleporterDocument.string(category, "name", id);
						boolean active = selectedCategory.equals(id);
						boolean hovered = row.contains(mouseX, mouseY);
						int fill = active ? -14337190 : hovered ? -13880256 : -14670547;
						int border = active ? -6437377 : hovered ? -9800055 : -12037793;
						// Fallback drawing when the skin has no list card.
						if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(),
							active, hovered)) {
							graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
							graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4,
								active ? 1715108863 : hovered ? 860786175 : 572480666);
							graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), border);
						}
						// The 20 pixel checkbox is centred vertically: a 36 high row puts it 8
						// below the top.
						EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20, "",
							EditorFormStyle.Role.CHECKBOX, checkedCategories.contains(id), true, hovered);
						// The caption is centred by its measured height at the same width it is
						// drawn with.
						drawCompleteCaption(graphics, categoryCaption(categories.get(row.index())), row.x() + 30,
							row.y() + (row.height()
								- captionHeight(categoryCaption(categories.get(row.index())), row.width() - 36)) / 2,
							row.width() - 36, -1709326);
					}
				}
			} finally {
				// The scissor is disabled in finally so a failed row draw does not leave later
				// drawing clipped.
				graphics.disableScissor();
			}
		} finally {
			fullForms.unclip(graphics, ownerClip);
		}
	}

	private void renderSeparators(GuiGraphics graphics) {
		for (SectionSeparator separator : separators) {
			int labelWidth = font.width(separator.label());
			graphics.drawString(font, separator.label(), separator.x(), separator.y() - 4, -7489537, false);
			// The divider starts 10 pixels after the label, or at the separator start when the
			// label is blank, and is drawn only if room is left.
			int lineX = separator.x() + (separator.label().isBlank() ? 0 : labelWidth + 10);
			if (lineX < separator.x() + separator.width()) {
				DrmUiSkinRenderer.drawClientDivider(graphics, lineX, separator.y(),
					separator.x() + separator.width() - lineX, -12959926);
			}
		}
	}

	private void drawListScrollbar(GuiGraphics graphics, ListViewport viewport, int scroll, boolean dragging) {
		// The picker clip is requested only for the picker viewport; the && keeps pickerForms.clip
		// from running for the others.
		boolean pickerClip = viewport == pickerViewport && pickerForms.clip(graphics, "picker-list");
		try {
			// The owner is chosen by viewport identity; any other viewport, including null, falls
			// to "modal". The clip is taken before the null check so the finally always pairs it.
			boolean ownerClip = fullForms.clip(graphics,
				viewport == categoryViewport ? "category"
					: viewport == destinationViewport ? "destination"
					: viewport == commandViewport ? "command"
					: viewport == interactionConditionViewport ? "interaction"
					: viewport == destinationConditionViewport ? "conditions" : "modal");
			try {
				if (viewport == null) {
					return;
				}
				ListScrollbar bar = viewport.scrollbar(scroll);
				if (!bar.visible()) {
					return;
				}
				// The skin draws the scrollbar itself when it can; otherwise a plain track and thumb.
				if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
					bar.thumbY(), bar.thumbHeight(), true, dragging)) {
					return;
				}
				graphics.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 1712396320);
				graphics.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(),
					dragging ? -5767312 : -9459457);
			} finally {
				fullForms.unclip(graphics, ownerClip);
			}
		} finally {
			pickerForms.unclip(graphics, pickerClip);
		}
	}

}
