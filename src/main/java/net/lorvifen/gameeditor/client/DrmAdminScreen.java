/*
 * Runs a client-side admin screen that shows one target player's state from a server JSON snapshot
 * and sends admin changes back through DrmAdminNetwork. The screen has four panels: players,
 * section tabs, a searchable and checkable entry list, and per-section tools. A confirmation
 * flyout or a stored-data editor flyout can sit over them. Mutations run as a DrmAdminBatch that
 * pumpBatch sends one key per frame tick. Replies arrive through applyResponse and
 * applyBatchResponse, which replace the snapshot or bump its revision. Any change to mode,
 * selection or snapshot calls init, which rebuilds every widget from fields that outlive it: the
 * search texts, the selection, the remembered key and value text, and the check sets keyed by
 * target and section.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import org.joml.Matrix3x2fStack;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.admin.DrmAdminNetwork;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has three modes chosen by two fields. A non-null confirmation wins over a non-null storedEditor,
 * and with both null the four panels take input.
 */
final class DrmAdminScreen extends LorvifenEditorScreen {
	/**
	 * List order is the category list order, and category rows index straight into this list. The
	 * third value is a module key looked up in the snapshot's "modules" object; an empty one is
	 * always available. selectedTab falls back to the first entry.
	 */
	private static final List<Tab> TABS = List.of(
		new Tab("overview", "screen.lorvifen.admin.tab.overview", ""),
		new Tab("tags", "screen.lorvifen.admin.tab.tags", ""),
		new Tab("factions", "screen.lorvifen.admin.tab.factions", "customnpcs"),
		new Tab("advancements", "screen.lorvifen.admin.tab.advancements", ""),
		new Tab("ftb_quests", "screen.lorvifen.admin.tab.ftb_quests", "ftbquests"),
		new Tab("drm_quests", "screen.lorvifen.admin.tab.drm_quests", ""),
		new Tab("trainer_battles", "screen.lorvifen.admin.tab.trainer_battles", "trainer_battles"),
		new Tab("stored_data", "screen.lorvifen.admin.tab.stored_data", "customnpcs"),
		new Tab("pending", "screen.lorvifen.admin.tab.pending", ""),
		new Tab("currency", "screen.lorvifen.admin.tab.currency", "")
	);
	/**
	 * Formats epoch-millisecond values such as lastSeen and createdAt in the machine's default
	 * zone, to the minute.
	 */
	private static final DateTimeFormatter TIME =
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
	/**
	 * Character cap for the multiline string editor; 262,144 is 256 × 1024.
	 */
	private static final int STORED_VALUE_LIMIT = 262_144;

	/**
	 * Never null: parse returns an empty object on bad input, and a reply replaces this only when
	 * it carries both "target" and "revision".
	 */
	private JsonObject snapshot;
	/**
	 * Holds a TABS id. It also forms the suffix of the checkedTargets key and is copied into
	 * batchSection when a batch starts.
	 */
	private String section = "overview";
	private final DrmAdminTrainerPreview trainerPreview = new DrmAdminTrainerPreview();
	/**
	 * Id of the selected entry in the current section, or "" when the section is empty.
	 */
	private String selectedEntryId = "";
	/**
	 * A leading "!" marks an error. The prefix is stripped when drawn, and the text turns red.
	 */
	private String status = "";
	private EditBox playerSearchBox;
	private EditBox entrySearchBox;
	private EditBox keyBox;
	private EditBox valueBox;
	private EditBox storedKeyBox;
	private EditBox storedValueBox;
	private MultiLineEditBox storedTextBox;
	/**
	 * Search texts live here because init throws the boxes away and recreates them with these
	 * values.
	 */
	private String playerSearch = "";
	private String entrySearch = "";
	private int playerScroll;
	private int entryScroll;
	/**
	 * Click targets rebuilt on every frame from the rows that are actually visible.
	 * handleMouseClicked reads them.
	 */
	private final List<HitRow> playerRows = new ArrayList<>();
	private final List<HitRow> entryRows = new ArrayList<>();
	private final List<HitRow> tabRows = new ArrayList<>();
	/**
	 * Paint records for every widget made by addButton and addBox. init clears both lists before
	 * rebuilding.
	 */
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	/**
	 * A pending mutation waiting for the operator's confirm or cancel.
	 */
	private PendingAction confirmation;
	private StoredEditor storedEditor;
	/**
	 * Makes sure the close message reaches the network only once, even if onClose runs again.
	 */
	private boolean closeSent;
	private final EditorOwnerTextFlow ownerFlow = new EditorOwnerTextFlow();
	private final EditorLabelList playerList = new EditorLabelList();
	private final EditorLabelList categoryList = new EditorLabelList().centered(true).editorEntries(true);
	private final EditorLabelList entryList = new EditorLabelList();
	private final LabelViewportGroup summaryDocuments = new LabelViewportGroup();
	/**
	 * True while a flyout is open. Panels behind it then draw text straight to graphics instead of
	 * registering it with ownerFlow, which the flyout owns for that frame.
	 */
	private boolean backgroundPass;
	/**
	 * Set only while a flyout draws. drawAdminText then limits widths to the flyout instead of a
	 * panel.
	 */
	private boolean modalPass;
	/**
	 * Key is "targetUuid:section" mapped to insertion-ordered entry ids. An unparsable target
	 * gives a key such as "null:tags".
	 */
	private final Map<String, Set<String>> checkedTargets = new HashMap<>();
	private final DrmAdminBatch batch = new DrmAdminBatch();
	private Button selectAllButton;
	private int titleX;
	/**
	 * Set when a batch ends or a result cannot be accepted. It disables tool buttons and new
	 * batches until a successful snapshot arrives.
	 */
	private boolean awaitingRefresh;
	/**
	 * Target and section captured when a batch starts. pumpBatch stops the batch if either no
	 * longer matches the screen.
	 */
	private UUID batchTarget;
	private String batchSection = "";
	/**
	 * Snapshot revision sent with the key now in flight. applyBatchResponse matches the reply
	 * against it.
	 */
	private long batchRevision;
	/**
	 * System.nanoTime deadline for the follow-up snapshot request; 0 means none is scheduled.
	 */
	private long batchRefreshAt;
	/**
	 * Row caches, reused while the source array, query, kind and language are unchanged. A new
	 * snapshot and init both drop them.
	 */
	private CachedRows cachedPlayers;
	private CachedRows cachedEntries;
	/**
	 * Bumped on every check change. updateSelectAll compares it with paintedCheckRevision to know
	 * when to rebuild its label.
	 */
	private long checkRevision;
	/**
	 * Starts at -1 so the first paint always rebuilds, because checkRevision is at least 1 once
	 * init has run.
	 */
	private long paintedCheckRevision = -1L;
	private CachedRows paintedRows;
	private boolean paintedBatchActive;
	private String paintedCheckLabel = "";
	private boolean paintedAllChecked;
	/**
	 * Category labels cached per Language instance. init clears them, so a change in module
	 * availability shows up after a rebuild.
	 */
	private List<List<Component>> cachedCategoryLabels;
	private Object cachedCategoryLanguage;
	/**
	 * Key is "targetUuid:entryId" mapped to the chosen advancement criteria. An empty set means
	 * all criteria.
	 */
	private final Map<String, Set<String>> checkedCriteria = new HashMap<>();

	/**
	 * Parses the opening payload. If the current selection is not found, the first entry of the
	 * section is picked.
	 */
	DrmAdminScreen(String payload) {
		super(LorvifenGameEditorText.translatable("screen.lorvifen.admin.title"));
		snapshot = parse(payload);
		ensureEntrySelection();
	}

	/**
	 * Routes server replies. Trainer details go to the preview and batch results to
	 * applyBatchResponse. Every other kind may replace the snapshot, updates the status, settles a
	 * waiting batch on a "result" reply, closes any confirmation and rebuilds.
	 */
	void applyResponse(String kind, boolean success, String code, String payload) {
		if ("trainer_detail".equals(kind)) {
			trainerPreview.receive(success, payload);
			return;
		}
		if ("batch_result".equals(kind)) {
			applyBatchResponse(success, code, payload);
			return;
		}
		// Saves the typed key and value text before init destroys the boxes, so the rebuild can
		// restore them.
		rememberNavigationFields();
		UUID previousTarget = targetId();
		// Only a payload carrying both "target" and "revision" counts as a snapshot. Other
		// payloads leave the current one in place.
		boolean receivedSnapshot = false;
		if (payload != null && !payload.isBlank()) {
			JsonObject parsed = parse(payload);
			if (parsed.has("target") && parsed.has("revision")) {
				receivedSnapshot = true;
				snapshot = parsed;
				cachedPlayers = null;
				cachedEntries = null;
				ensureEntrySelection();
			}
		}
		// Drops checked ids that no longer appear in the (possibly new) section entries.
		pruneChecks();
		// Only a successful "snapshot" reply with a real snapshot clears the refresh lock and any
		// scheduled refresh.
		if ("snapshot".equals(kind) && success && receivedSnapshot) {
			awaitingRefresh = false;
			batchRefreshAt = 0L;
		}
		status = responseText(success, code);
		// A "result" reply while a key is in flight settles that key.
		if (batch.waiting() && "result".equals(kind)) {
			// Acceptance needs all of these: success, a code other than "applied_snapshot_error",
			// a target unchanged by this reply and equal to the batch target, and a fresh
			// snapshot.
			boolean accepted = success && !"applied_snapshot_error".equals(code)
				&& Objects.equals(previousTarget, targetId())
				&& Objects.equals(batchTarget, targetId()) && receivedSnapshot;
			// A success that could not be verified still forces a snapshot refresh before any
			// further edits.
			if (success && !accepted) {
				awaitingRefresh = true;
			}
			if (accepted) {
				checked().remove(batch.inFlight());
			}
			// The "queued" code is passed separately so the batch can count queued keys.
			batch.acknowledge(accepted, "queued".equals(code), System.nanoTime());
			checkRevision++;
			if (!batch.active()) {
				scheduleBatchRefresh();
			}
			// responseText may add its own "!", so replaceFirst removes it and only the leading
			// marker stays. A refused key at 3 of 10 gives "!" + progress + " · " + message.
			status = (accepted ? "" : "!") + batchProgress() + " · "
				+ responseText(success, code).replaceFirst("^!", "");
		}
		// Any ordinary reply dismisses a pending confirmation before the rebuild.
		confirmation = null;
		init();
	}

	/**
	 * Rebuilds every widget from the screen's state. It is called after almost every state change,
	 * so caches are dropped and checks pruned first. It then builds one of three layouts: the
	 * confirmation buttons, the stored editor, or the main panels and tools.
	 */
	@Override
	protected void init() {
		// The row caches and painted rows are dropped, so the next frame rebuilds labels and the
		// select-all text.
		cachedPlayers = null;
		cachedEntries = null;
		cachedCategoryLabels = null;
		paintedRows = null;
		checkRevision++;
		// Closes any open dropdown, because its anchor button is about to be replaced.
		EditorDropdownLayer.close(this);
		pruneChecks();
		// clearWidgets also nulls the box fields, so nothing reads a box that has been thrown
		// away.
		clearWidgets();
		styledButtons.clear();
		fieldStyles.clear();
		playerRows.clear();
		entryRows.clear();
		tabRows.clear();
		// Releasing button 0 ends any drag the lists were tracking across the rebuild.
		playerList.mouseReleased(0);
		categoryList.mouseReleased(0);
		entryList.mouseReleased(0);
		// Resets the ownerFlow form and its region for the current mode before any control
		// registers with it.
		beginOwnerForm();
		// Confirmation mode builds just two buttons, so a click can only confirm or cancel.
		if (confirmation != null) {
			// x is the left edge of the centred 320-wide confirmation flyout. The buttons sit near
			// its bottom, 76 px below the vertical centre.
			int x = editorWidth() / 2 - 160;
			int y = editorHeight() / 2 + 76;
			String cancel = tr("screen.lorvifen.admin.cancel");
			String confirm = tr("screen.lorvifen.admin.confirm");
			// Cancel is right-aligned to x + 302, and confirm sits 8 px to its left. With a 60 px
			// cancel button, cancelX is x + 242.
			int cancelX = x + 302 - buttonWidth(cancel);
			addButton(cancelX - 8 - buttonWidth(confirm), y, buttonWidth(confirm), confirm, b -> confirmMutation());
			addButton(cancelX, y, buttonWidth(cancel), cancel, b -> {
				confirmation = null;
				init();
			});
			return;
		}
		// The stored editor replaces the main layout entirely.
		if (storedEditor != null) {
			buildStoredEditorWidgets();
			return;
		}

		// Navigation buttons save the key and value text first, through rememberNavigationFields.
		EditorNavigationButtons.add(this, this::addButton, this::rememberNavigationFields);
		String refreshLabel = tr("screen.lorvifen.admin.refresh");
		String closeLabel = tr("screen.lorvifen.admin.close");
		// Refresh and close sit at y 16 in the top bar, and the title starts 16 px after the close
		// button.
		int closeX = 68 + buttonWidth(refreshLabel) + 8;
		addButton(68, 16, buttonWidth(refreshLabel), refreshLabel, b -> refresh());
		addButton(closeX, 16, buttonWidth(closeLabel), closeLabel, b -> onClose());
		titleX = closeX + buttonWidth(closeLabel) + 16;

		AdminLayout layout = panelLayout();
		playerSearchBox = addBox(layout.players().x() + 6, searchY(layout.players(),
			"screen.lorvifen.admin.players"), layout.players().width() - 12, playerSearch, 64,
			value -> {
				playerSearch = value;
				playerScroll = 0;
				playerList.reset();
			});
		// The overview section has no entry list, so it gets no search box and no select-all
		// toggle.
		if (!"overview".equals(section)) {
			entrySearchBox = addBox(layout.entries().x() + 6, searchY(layout.entries(),
				"screen.lorvifen.admin.data_list"), layout.entries().width() - 12, entrySearch, 96,
				value -> {
					entrySearch = value;
					entryScroll = 0;
					entryList.reset();
				});
			selectAllButton = addButton(layout.entries().x() + 8, selectAllY(layout.entries()),
				layout.entries().width() - 20, "", b -> toggleAll());
			// The button just added is the select-all toggle; this gives it checkbox styling.
			styledButtons.get(styledButtons.size() - 1).role = EditorFormStyle.Role.CHECKBOX;
		}
		// Marks where the tool widgets start, so only they are disabled while a refresh is
		// awaited.
		int toolStart = styledButtons.size();
		buildToolWidgets(layout.tools());
		if (awaitingRefresh) {
			for (int i = toolStart; i < styledButtons.size(); i++) styledButtons.get(i).button.active = false;
		}
		// Puts back the key and value text saved before the rebuild. This overrides the
		// selectedKey and selectedValue defaults that addBox filled in.
		if (navigationFieldsPending) {
			setBoxValue(keyBox, navigationKey);
			setBoxValue(valueBox, navigationValue);
			navigationFieldsPending = false;
		}
		// While a batch runs, only the close button stays clickable (the one at y 16 and closeX),
		// and every text box is read-only.
		if (batch.active()) {
			for (StyledButton paint : styledButtons) {
				paint.button.active = paint.button.getY() == 16
					&& paint.button.getX() == closeX;
			}
			for (FieldStyle field : fieldStyles) field.box.setEditable(false);
		}
	}

	/**
	 * Draws the editor's fixed logical layout scaled to the window. Mouse coordinates are divided
	 * by the scale; at scale 1.5, a mouse x of 300 becomes 200.
	 */
	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		double scale = renderScale();
		int editorMouseX = (int) Math.round(mouseX / scale);
		int editorMouseY = (int) Math.round(mouseY / scale);
		// Within 0.01 of 1.0 the pose push and pop is skipped.
		if (Math.abs(scale - 1.0) < 0.01) {
			renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
			return;
		}
		Matrix3x2fStack poses = graphics.pose();
		poses.pushMatrix();
		poses.scale((float) scale, (float) scale);
		renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
		poses.popMatrix();
	}

	/**
	 * Draws one frame in logical coordinates. It also drives the batch through pumpBatch, so
	 * mutations go out only while the screen renders.
	 */
	private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int width = editorWidth();
		int height = editorHeight();
		AdminLayout layout = panelLayout();
		// Must run before drawing, so a stopped or timed-out batch is reflected in this frame.
		pumpBatch();
		ownerFlow.beginFrame();
		summaryDocuments.beginFrame();
		// The panels are drawn first. If a flyout is open they act as backdrop, and the flyout
		// render later resets ownerFlow for its own content.
		backgroundPass = confirmation != null || storedEditor != null;
		modalPass = false;
		graphics.fill(0, 0, width, height, 0xEE111820);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, 0xB51F2228, 0xFF3A3F4A);
		EditorTopbarLayout.drawDivider(graphics, width);
		drawAdminText(graphics, "admin-label-0", tr("screen.lorvifen.admin.title"), titleX, 22, 0xFFA7FF70, false);

		renderPlayerPanel(graphics, mouseX, mouseY, layout.players());
		renderCategoryPanel(graphics, mouseX, mouseY, layout.categories());
		renderDataPanel(graphics, mouseX, mouseY, layout.entries());
		renderToolPanel(graphics, layout.tools());
		drawVerticalSeparators(graphics, layout);

		// Widgets and styled buttons are drawn only in main mode. In flyout modes the flyout
		// render draws them inside its own clip.
		if (confirmation == null && storedEditor == null) {
			renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
			drawStyledButtons(graphics, mouseX, mouseY);
		} else if (storedEditor != null) {
			renderStoredEditorFlyout(graphics, mouseX, mouseY, partialTick);
		} else {
			renderConfirmationFlyout(graphics, mouseX, mouseY, partialTick);
		}
		renderBatchProgress(graphics);
		// Status sits above the bottom edge, and its height grows with wrapped text.
		if (!status.isBlank()) {
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(status.startsWith("!") ? status.substring(1) : status),
				24, height - 12 - statusHeight(), Math.max(1, width - 48),
				status.startsWith("!") ? 0xFFFF8B8B : 0xFFA7FF70, false);
		}
		// The dropdown is drawn last so it covers everything else.
		EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
	}

	/**
	 * Lists players from the snapshot. The highlight needs a player row whose "id" equals the
	 * target's uuid, and each hit row carries that id for the click handler.
	 */
	private void renderPlayerPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Panel panel) {
		drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		header(graphics, panel, "screen.lorvifen.admin.players", true);
		CachedRows view = playerRowsForView();
		List<JsonObject> players = view.entries();
		int selected = view.index().getOrDefault(string(object(snapshot, "target"), "uuid", ""), -1);
		playerList.entriesSnapshot(view.labels());
		int y = searchY(panel, "screen.lorvifen.admin.players") + 26;
		playerList.bounds(font, panel.x() + 4, y, panel.width() - 8,
			Math.max(1, panel.y() + panel.height() - y - 6));
		playerList.draw(graphics, font, selected, mouseX, mouseY);
		playerRows.clear();
		for (LabelFlowLayout.Cell row : playerList.visibleRows()) {
			// Hit rows are clipped to the list viewport. With y 100, a row at 90 and height 30
			// becomes top 100 and height 20, and a row entirely outside gets height 0.
			playerRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(),
				Math.max(0, Math.min(y + Math.max(1, panel.y() + panel.height() - y - 6),
					row.y() + row.height()) - Math.max(y, row.y())),
				string(players.get(row.index()), "id", "")));
		}
	}

	/**
	 * Draws the section tabs with an unavailable marker for missing modules, plus a three-line
	 * summary of the target at the bottom.
	 */
	private void renderCategoryPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Panel panel) {
		drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		header(graphics, panel, "screen.lorvifen.admin.sections", false);
		// Falls back to the first tab when section matches no id.
		int selected = 0;
		for (int i = 0; i < TABS.size(); i++) {
			if (TABS.get(i).id().equals(section)) {
				selected = i;
			}
		}
		int y = panel.y() + 12 + labelHeight(tr("screen.lorvifen.admin.sections"), panel.width() - 16);
		// The summary height is a quarter of the panel, clamped to 30..88. A 400 px panel gives
		// 100, which is capped to 88.
		int infoH = Math.min(Math.max(30, panel.height() / 4), 88);
		categoryList.entriesSnapshot(categoryLabels());
		categoryList.bounds(font, panel.x() + 4, y, panel.width() - 8,
			Math.max(1, panel.y() + panel.height() - y - infoH - 12));
		categoryList.draw(graphics, font, selected, mouseX, mouseY);
		tabRows.clear();
		int bottom = panel.y() + panel.height() - infoH - 12;
		// row.index() points into TABS, because categoryLabels builds its entries in TABS order.
		for (LabelFlowLayout.Cell row : categoryList.visibleRows()) {
			tabRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(),
				Math.max(0, Math.min(bottom, row.y() + row.height()) - Math.max(y, row.y())),
				TABS.get(row.index()).id()));
		}
		// Shows the target's name, online state and pending count, or empty text when the snapshot
		// has no target.
		JsonObject target = object(snapshot, "target");
		summaryDocuments.draw(graphics, font, "category-target", string(target, "name", "") + "\n"
			+ tr(string(target, "online", false) ? "screen.lorvifen.admin.online" : "screen.lorvifen.admin.offline")
			+ "\n" + tr("screen.lorvifen.admin.pending") + ": " + integer(target, "pendingCount", 0),
			panel.x() + 8, panel.y() + panel.height() - infoH - 4, panel.width() - 16, infoH,
			DrmUiTextColors.primary(), false, false, null);
	}

	/**
	 * Draws the entry list for the current section. The overview gets an info block instead, and
	 * an unavailable module gets a notice. Each visible row becomes a hit row carrying its entry
	 * id.
	 */
	private void renderDataPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Panel panel) {
		drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		header(graphics, panel, "screen.lorvifen.admin.data_list", !"overview".equals(section));
		entryRows.clear();
		if ("overview".equals(section)) {
			renderOverview(graphics, panel, panel.y() + 16
				+ labelHeight(tr("screen.lorvifen.admin.data_list"), panel.width() - 16));
			return;
		}
		// Returns before any hit rows are added, so nothing in the list can be clicked or checked.
		if (!moduleAvailable(selectedTab().module())) {
			drawAdminText(graphics, "module-missing", tr("screen.lorvifen.admin.module_missing"), panel.x() + 12,
				searchY(panel, "screen.lorvifen.admin.data_list") + 30, 0xFFFFA870, false);
			return;
		}
		CachedRows view = entryRowsForView();
		List<JsonObject> entries = view.entries();
		int selected = view.index().getOrDefault(selectedEntryId, -1);
		boolean currency = "currency".equals(section);
		// Currency rows get 56 px of left padding to hold the check box and a 24 px icon drawn at
		// row.x + 28. Other rows get 24 px for the check box alone.
		entryList.checkedRows(index -> checked().contains(string(entries.get(index), "id", "")))
			.padding(currency ? 56 : 24, 0);
		updateSelectAll(view);
		int y = selectAllY(panel) + 24;
		int bottom = panel.y() + panel.height() - 6;
		entryList.entriesSnapshot(view.labels());
		entryList.bounds(font, panel.x() + 4, y, panel.width() - 8, Math.max(1, bottom - y));
		entryList.draw(graphics, font, selected, mouseX, mouseY);
		if (entries.isEmpty()) {
			drawAdminText(graphics, "empty-data", tr("screen.lorvifen.admin.no_data"), panel.x() + 12, y + 8, 0xFF7F8896, false);
		}
		// Currency icons are clipped to the list viewport so scrolled rows do not spill over the
		// search area.
		GuiPoseScissor.push(graphics, panel.x() + 4, y, panel.width() - 8, Math.max(1, bottom - y));
		try {
			for (LabelFlowLayout.Cell row : entryList.visibleRows()) {
				JsonObject entry = entries.get(row.index());
				if (currency) {
					renderCurrencyIcon(graphics, entry, row.x() + 28, row.y() + 7, 24);
				}
				entryRows.add(new HitRow(row.x(), Math.max(y, row.y()), row.width(),
					Math.max(0, Math.min(bottom, row.y() + row.height()) - Math.max(y, row.y())),
					string(entry, "id", "")));
			}
		} finally {
			// Runs even if drawing throws, so the scissor never leaks into later drawing.
			graphics.nextStratum();
			graphics.disableScissor();
		}
	}

	/**
	 * Heading, then the section label, then a section-specific tool view. An unavailable module
	 * stops after the label.
	 */
	private void renderToolPanel(GuiGraphicsExtractor graphics, Panel panel) {
		drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		drawAdminText(graphics, "admin-label-2", tr("screen.lorvifen.admin.edit_tools"), panel.x() + 8, panel.y() + 6, 0xFFF1F5F9, false);
		if ("overview".equals(section)) {
			drawWrapped(graphics, tr("screen.lorvifen.admin.edit_help"), panel.x() + 12, panel.y() + 36,
				panel.width() - 24, DrmUiTextColors.secondary(), 4);
			drawWrapped(graphics, tr("screen.lorvifen.admin.offline_notice"), panel.x() + 12, panel.y() + 100,
				panel.width() - 24, 0xFFFFA870, 4);
			return;
		}

		Tab tab = selectedTab();
		drawAdminText(graphics, "admin-label-3", tr(tab.labelKey()), panel.x() + 8, panel.y() + 24, 0xFF8DB7FF, false);
		if (!moduleAvailable(tab.module())) {
			return;
		}
		JsonObject selected = selectedEntry();
		if ("stored_data".equals(section)) {
			renderStoredTool(graphics, panel, selected);
			return;
		}
		if ("trainer_battles".equals(section)) {
			renderTrainerTool(graphics, panel, selected);
			return;
		}
		if ("currency".equals(section)) {
			renderCurrencyTool(graphics, panel, selected);
			return;
		}
		if ("pending".equals(section)) {
			renderPendingTool(graphics, panel, selected);
			return;
		}
		renderGenericTool(graphics, panel, selected);
	}

	/**
	 * Six label/value rows 22 px apart, read from the snapshot's target object.
	 */
	private void renderOverview(GuiGraphicsExtractor graphics, Panel panel, int line) {
		JsonObject target = object(snapshot, "target");
		drawInfo(graphics, panel, line, tr("screen.lorvifen.admin.name"), string(target, "name", ""));
		drawInfo(graphics, panel, line + 22, tr("screen.lorvifen.admin.uuid"), string(target, "uuid", ""));
		drawInfo(graphics, panel, line + 44, tr("screen.lorvifen.admin.status"),
			string(target, "online", false) ? tr("screen.lorvifen.admin.online") : tr("screen.lorvifen.admin.offline"));
		// A missing or non-positive lastSeen shows the unknown label instead of a 1970 date.
		long lastSeen = longValue(target, "lastSeen", 0L);
		drawInfo(graphics, panel, line + 66, tr("screen.lorvifen.admin.last_seen"), lastSeen <= 0
			? tr("screen.lorvifen.admin.unknown") : TIME.format(Instant.ofEpochMilli(lastSeen)));
		drawInfo(graphics, panel, line + 88, tr("screen.lorvifen.admin.pending"),
			Integer.toString(integer(target, "pendingCount", 0)));
		drawInfo(graphics, panel, line + 110, tr("screen.lorvifen.admin.snapshot"),
			string(target, "snapshotKnown", false) ? tr("screen.lorvifen.admin.available")
				: tr("screen.lorvifen.admin.unknown"));
	}

	/**
	 * Shows the selected trainer's details and a model preview sized between 80 and 220 px tall,
	 * ending 18 px above the action buttons.
	 */
	private void renderTrainerTool(GuiGraphicsExtractor graphics, Panel panel, JsonObject selected) {
		int y = panel.y() + 48;
		if (selected == null) {
			drawAdminText(graphics, "trainer-empty", tr("screen.lorvifen.admin.no_selection"), panel.x() + 10,
				y, DrmUiTextColors.secondary(), false);
			return;
		}
		// Tells the preview which target and entry to show before any request or draw.
		trainerPreview.select(targetId(), selected);
		// Details are requested only when the panel is in front and no batch is running.
		if (!backgroundPass && !batch.active()) trainerPreview.requestIfDue();
		JsonObject detail = trainerPreview.metadata();
		drawInfo(graphics, panel, y, tr("screen.lorvifen.admin.trainer.name"), trainerName(detail));
		drawInfo(graphics, panel, y + 24, tr("screen.lorvifen.admin.current_value"), entryState(selected));
		drawInfo(graphics, panel, y + 48, tr("screen.lorvifen.admin.trainer.dimension"),
			string(detail, "dimension", tr("screen.lorvifen.admin.trainer.unknown_location")));
		drawInfo(graphics, panel, y + 72, tr(string(detail, "live", false)
			? "screen.lorvifen.admin.trainer.position" : "screen.lorvifen.admin.trainer.last_position"),
			trainerPosition(detail));
		int x = panel.x() + 10;
		int top = y + 104;
		int w = panel.width() - 20;
		// Example: actionTop 400 and top 250 give 400 − 250 − 18 = 132 px of preview height.
		int h = Math.max(80, Math.min(220, actionTop(panel) - top - 18));
		// Behind a flyout the preview draws straight to graphics; otherwise ownerFlow places it as
		// content.
		if (backgroundPass) {
			trainerPreview.draw(graphics, font, x, top, w, h, renderScale());
		} else {
			ownerFlow.content("trainer-model", x, top, w, h,
				r -> trainerPreview.draw(graphics, font, r.x(), r.y(), r.width(), r.height(), renderScale()));
		}
	}

	/**
	 * Maps trainer ids to display names for the confirmation label, scanning the section entries.
	 * An id that is not found gets the unknown-name text.
	 */
	private String trainerTargetName(String id) {
		for (JsonElement value : sectionEntries()) {
			if (id.equals(string(value.getAsJsonObject(), "id", ""))) return trainerName(value.getAsJsonObject());
		}
		return tr("screen.lorvifen.admin.trainer.unknown_name");
	}

	/**
	 * Prefers "name", then "title". A blank value or a bare UUID-shaped string (8-4-4-4-12 hex,
	 * any case) shows the unknown-name label.
	 */
	private String trainerName(JsonObject entry) {
		String name = string(entry, "name", string(entry, "title", ""));
		return name.isBlank() || name.matches("(?i)[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}")
			? tr("screen.lorvifen.admin.trainer.unknown_name") : name;
	}

	/**
	 * Formats the "x", "y" and "z" numbers to one decimal place. Locale.ROOT keeps a dot as the
	 * separator. A missing or non-numeric coordinate shows the unknown-location text.
	 */
	private String trainerPosition(JsonObject entry) {
		try {
			return entry.has("x") && entry.has("y") && entry.has("z") ? String.format(Locale.ROOT,
				"X %.1f · Y %.1f · Z %.1f", entry.get("x").getAsDouble(),
				entry.get("y").getAsDouble(), entry.get("z").getAsDouble())
				: tr("screen.lorvifen.admin.trainer.unknown_location");
		} catch (RuntimeException invalid) {
			return tr("screen.lorvifen.admin.trainer.unknown_location");
		}
	}

	/**
	 * Tool view for tags, factions, advancements and the quest sections. It shows title, id and
	 * state, and for advancements the description and criteria. It also labels the input fields
	 * that buildToolWidgets places relative to actionTop.
	 */
	private void renderGenericTool(GuiGraphicsExtractor graphics, Panel panel, JsonObject selected) {
		int line = panel.y() + 48;
		int actionTop = actionTop(panel);
		if (selected == null) {
			drawAdminText(graphics, "admin-label-4", tr("screen.lorvifen.admin.no_selection"), panel.x() + 10, line, 0xFF7F8896, false);
		} else {
			drawInfo(graphics, panel, line, tr("screen.lorvifen.quest_editor.title_label"), entryTitle(selected));
			drawInfo(graphics, panel, line + 22, tr("screen.lorvifen.admin.selected_id"), string(selected, "id", ""));
			drawInfo(graphics, panel, line + 44, tr("screen.lorvifen.admin.current_value"), entryState(selected));
			if ("advancements".equals(section)) {
				int detailY = line + 72;
				int detailBottom = actionTop - 78;
				String description = oneLine(string(selected, "description", ""));
				if (!description.isBlank()) {
					drawAdminText(graphics, "admin-label-5", tr("lorvifen.common.description"), panel.x() + 10,
						detailY, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
					// Description lines are (space − 14) / 12, clamped to 1..4. For example, 62 px
					// gives 4 lines.
					int lines = Math.max(1, Math.min(4, (detailBottom - detailY - 14) / 12));
					detailY = drawWrapped(graphics, description, panel.x() + 10, detailY + 14,
						panel.width() - 20, 0xFFB8C4D8, lines) + 6;
				}
				int lines = Math.max(1, Math.min(4, (detailBottom - detailY) / 12));
				drawWrapped(graphics, tr("screen.lorvifen.admin.criteria") + ": " + join(array(selected, "criteria")),
					panel.x() + 10, detailY, panel.width() - 20, DrmUiTextColors.secondary(), lines);
			}
		}
		// These y offsets sit 10 px above the boxes: the tag box at actionTop − 102 and the
		// new-tag box at actionTop − 56.
		if ("tags".equals(section)) {
			drawAdminText(graphics, "admin-label-6", tr("screen.lorvifen.admin.tag"), panel.x() + 8, actionTop - 112,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			drawAdminText(graphics, "admin-label-7", tr("screen.lorvifen.admin.new_tag"), panel.x() + 8, actionTop - 66,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		} else if (valueBox != null || "advancements".equals(section)) {
			String label = "advancements".equals(section)
				? tr("screen.lorvifen.admin.criteria") : tr("screen.lorvifen.admin.amount");
			drawAdminText(graphics, "admin-label-8", label, panel.x() + 8, actionTop - 66,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			if ("advancements".equals(section)) {
				drawAdminText(graphics, "criteria-help", tr("screen.lorvifen.admin.criteria_help"),
					panel.x() + 8, actionTop - 30, DrmUiTextColors.secondary(), false);
			}
		}
	}

	/**
	 * The stored value is folded onto one line; the full text is edited in the stored-editor
	 * flyout.
	 */
	private void renderStoredTool(GuiGraphicsExtractor graphics, Panel panel, JsonObject selected) {
		int line = panel.y() + 52;
		if (selected == null) {
			drawAdminText(graphics, "admin-label-9", tr("screen.lorvifen.admin.no_selection"), panel.x() + 10, line, 0xFF7F8896, false);
		} else {
			drawInfo(graphics, panel, line, tr("screen.lorvifen.admin.stored.key"), string(selected, "id", ""));
			drawInfo(graphics, panel, line + 22, tr("screen.lorvifen.admin.stored.type"),
				storedTypeLabel(string(selected, "type", "string")));
			drawInfo(graphics, panel, line + 44, tr("screen.lorvifen.admin.stored.value"),
				oneLine(string(selected, "value", "")));
		}
		drawWrapped(graphics, tr("screen.lorvifen.admin.stored.help"), panel.x() + 10, line + 82,
			panel.width() - 20, DrmUiTextColors.secondary(), 4);
	}

	/**
	 * Pending details start 8 px below wherever the wrapped help text ends.
	 */
	private void renderPendingTool(GuiGraphicsExtractor graphics, Panel panel, JsonObject selected) {
		int line = panel.y() + 52;
		int detailsY = drawWrapped(graphics, tr("screen.lorvifen.admin.pending_help"), panel.x() + 10, line,
			panel.width() - 20, 0xFFFFA870, 4) + 8;
		if (selected != null) {
			drawInfo(graphics, panel, detailsY, tr("screen.lorvifen.admin.pending_section"), pendingSectionLabel(selected));
			drawInfo(graphics, panel, detailsY + 22, tr("screen.lorvifen.admin.pending_action"), pendingActionLabel(selected));
			drawInfo(graphics, panel, detailsY + 44, tr("screen.lorvifen.admin.key"), string(selected, "key", ""));
			long created = longValue(selected, "createdAt", 0L);
			drawInfo(graphics, panel, detailsY + 66, tr("screen.lorvifen.admin.pending_created"),
				created <= 0L ? tr("screen.lorvifen.admin.unknown") : TIME.format(Instant.ofEpochMilli(created)));
		}
	}

	/**
	 * Shows the selected currency's item icon, title, id, balance and item and policy flags, then
	 * labels the amount field above the action buttons.
	 */
	private void renderCurrencyTool(GuiGraphicsExtractor graphics, Panel panel, JsonObject selected) {
		int x = panel.x() + 10;
		int y = panel.y() + 48;
		if (selected == null) {
			drawAdminText(graphics, "admin-label-10", tr("screen.lorvifen.admin.no_selection"), x, y, 0xFF7F8896, false);
			return;
		}
		// The 38 px slot holds a 32 px icon inset by 3. A flat fill and outline stand in when the
		// skin draws no slot.
		if (backgroundPass) {
			if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 38, 38)) {
				graphics.fill(x, y, x + 38, y + 38, 0xFF121923);
				graphics.outline(x, y, 38, 38, 0xFF3A3F4A);
			}
			renderCurrencyIcon(graphics, selected, x + 3, y + 3, 32);
		} else {
			ownerFlow.content("currency-tool-icon", x, y, 38, 38, r -> {
				if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, r.x(), r.y(), 38, 38)) {
					graphics.fill(r.x(), r.y(), r.x() + 38, r.y() + 38, 0xFF121923);
					graphics.outline(r.x(), r.y(), 38, 38, 0xFF3A3F4A);
				}
				renderCurrencyIcon(graphics, selected, r.x() + 3, r.y() + 3, 32);
			});
		}
		drawAdminText(graphics, "admin-label-11", currencyTitle(selected), x + 48, y + 3, 0xFFFFFFFF, false);
		drawAdminText(graphics, "admin-label-12", string(selected, "id", ""), x + 48, y + 19, 0xFFA7FF70, false);
		int line = y + 54;
		drawInfo(graphics, panel, line, tr("screen.lorvifen.admin.currency.balance"),
			Long.toString(longValue(selected, "value", 0L)));
		drawInfo(graphics, panel, line + 20, tr("screen.lorvifen.admin.currency.item"), currencyItemDescription(selected));
		drawInfo(graphics, panel, line + 40, tr("screen.lorvifen.admin.currency.wallet_policy"),
			yesNo(string(selected, "itemBacked", false)));
		drawInfo(graphics, panel, line + 60, tr("screen.lorvifen.admin.currency.auto_convert"),
			yesNo(string(selected, "autoConvertOnPickup", false)));
		drawInfo(graphics, panel, line + 80, tr("screen.lorvifen.admin.currency.physical_id"),
			string(selected, "physicalItemEnabled", false) ? string(selected, "physicalItemId", tr("screen.lorvifen.admin.unknown"))
				: tr("screen.lorvifen.admin.disabled"));
		drawInfo(graphics, panel, line + 100, tr("screen.lorvifen.admin.currency.physical_value"),
			string(selected, "physicalItemEnabled", false)
				? Long.toString(longValue(selected, "physicalItemValue", 1L)) : "-");
		drawInfo(graphics, panel, line + 120, tr("screen.lorvifen.admin.currency.definition"),
			string(selected, "enabled", false) ? tr("screen.lorvifen.admin.enabled")
				: tr("screen.lorvifen.admin.disabled"));
		// The death rule picks a translation key from the lower-cased "deathRule" (default KEEP
		// gives "...death.keep"), followed by the loss percent.
		drawInfo(graphics, panel, line + 140, tr("screen.lorvifen.admin.currency.death_rule"),
			tr("screen.lorvifen.admin.currency.death."
				+ string(selected, "deathRule", "KEEP").toLowerCase(Locale.ROOT)) + " · "
				+ integer(selected, "deathLossPercent", 0) + "%");
		int actionTop = actionTop(panel);
		drawAdminText(graphics, "admin-label-13", tr("screen.lorvifen.admin.currency.amount"), panel.x() + 8,
			actionTop - 66, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
	}

	/**
	 * Builds the tool inputs and action buttons for the section. Nothing is built for the overview
	 * or for a section whose module is unavailable.
	 */
	private void buildToolWidgets(Panel panel) {
		if ("overview".equals(section) || !moduleAvailable(selectedTab().module())) {
			return;
		}
		// Stored data gets its own three buttons, wrapped onto a new 24 px row when one would pass
		// the panel's right edge minus 8. Remove is enabled only when something is checked.
		if ("stored_data".equals(section)) {
			int y = actionTop(panel);
			int x = panel.x() + 8;
			String label = tr("screen.lorvifen.admin.stored.open_editor");
			Button open = addButton(x, y, buttonWidth(label),
				tr("screen.lorvifen.admin.stored.open_editor"), b -> openStoredEditor(false));
			open.active = selectedEntry() != null;
			x += buttonWidth(label) + 6;
			label = tr("screen.lorvifen.admin.stored.new_entry");
			if (x + buttonWidth(label) > panel.right() - 8) {
				x = panel.x() + 8;
				y += 24;
			}
			addButton(x, y, buttonWidth(label), label, b -> openStoredEditor(true));
			x += buttonWidth(label) + 6;
			label = tr("screen.lorvifen.admin.action.remove");
			if (x + buttonWidth(label) > panel.right() - 8) {
				x = panel.x() + 8;
				y += 24;
			}
			addButton(x, y, buttonWidth(label), label,
				b -> requestMutation(action("remove", "remove", true)))
				.active = !checked().isEmpty();
			return;
		}
		int actionTop = actionTop(panel);
		// Tag key and new-tag boxes, prefilled with the selected entry's id.
		if ("tags".equals(section)) {
			keyBox = addBox(panel.x() + 8, actionTop - 102, fieldWidth(panel, "identifier"), selectedKey(), 128, null);
			valueBox = addBox(panel.x() + 8, actionTop - 56, fieldWidth(panel, "identifier"), selectedValue(), 128, null);
		} else if ("advancements".equals(section)) {
			String label = criteria().isEmpty() ? tr("screen.lorvifen.admin.all_criteria")
				: I18n.get("screen.lorvifen.admin.criteria_count", criteria().size());
			Button choice = addButton(panel.x() + 8, actionTop - 56, buttonWidth(label) + 16, label,
				this::openCriteria);
			styledButtons.get(styledButtons.size() - 1).role = EditorFormStyle.Role.CHOICE;
			// The label counts chosen criteria or reads "all". drawStyledButtons refreshes it each
			// frame, because the dropdown edits criteria without a rebuild.
			choice.active = selectedEntry() != null && checked().size() <= 1
				&& (checked().isEmpty() || checked().contains(selectedEntryId));
		} else if ("factions".equals(section) || "currency".equals(section)) {
			valueBox = addBox(panel.x() + 8, actionTop - 56,
				fieldWidth(panel, "advancements".equals(section) ? "criteria" : "number"),
				selectedValue(), 256, null);
		}
		buildActionButtons(panel);
	}

	/**
	 * Lays out the section's action buttons left to right from actionTop, wrapping to a new 24 px
	 * row when one would pass the panel's right edge minus 8.
	 */
	private void buildActionButtons(Panel panel) {
		List<ActionSpec> actions = actions();
		if (actions.isEmpty()) {
			return;
		}
		int x = panel.x() + 8;
		int y = actionTop(panel);
		for (ActionSpec action : actions) {
			String label = tr(action.labelKey());
			int w = buttonWidth(label);
			if (x + w > panel.right() - 8) {
				x = panel.x() + 8;
				y += 24;
			}
			Button button = addButton(x, y, w, label, b -> requestMutation(action));
			boolean tagAdd = "tags".equals(section) && "add".equals(action.id());
			// Tag add works from the typed key alone. Every other action needs checked entries,
			// and rename needs exactly one.
			button.active = tagAdd || (!checked().isEmpty() && (!"rename".equals(action.id()) || checked().size() == 1));
			x += w + 6;
		}
	}

	/**
	 * Runs the same wrapping pass as the button builders to count rows, then returns the y of the
	 * first row. Text and boxes above the buttons are placed from this value.
	 */
	private int actionTop(Panel panel) {
		List<String> labels = "stored_data".equals(section)
			? List.of(tr("screen.lorvifen.admin.stored.open_editor"),
				tr("screen.lorvifen.admin.stored.new_entry"),
				tr("screen.lorvifen.admin.action.remove"))
			: actions().stream().map(a -> tr(a.labelKey())).toList();
		int rows = 1;
		int used = 0;
		int available = panel.width() - 16;
		for (String label : labels) {
			int w = buttonWidth(label);
			// Example: width 300 leaves 284. Buttons of 100 px fill 106 then 212, and a third
			// would reach 312, so rows becomes 2 and the result is panel bottom − 8 − 48.
			if (used > 0 && used + w > available) {
				rows++;
				used = 0;
			}
			used += w + 6;
		}
		return panel.y() + panel.height() - 8 - rows * 24;
	}

	/**
	 * Actions per section. The boolean marks actions that always go through the confirmation
	 * flyout; any action on more than one key is confirmed too.
	 */
	private List<ActionSpec> actions() {
		return switch (section) {
			case "tags" -> List.of(action("add", "add", false), action("remove", "remove", true),
				action("rename", "rename", true));
			case "factions", "currency" -> List.of(action("set", "set", false), action("add", "add", false),
				action("subtract", "subtract", false));
			case "advancements" -> List.of(action("grant", "grant", false),
				action("revoke", "revoke", true));
			case "ftb_quests" -> List.of(action("complete", "complete", true),
				action("reset", "reset", true));
			case "drm_quests" -> List.of(action("start", "start", false),
				action("fail", "fail", true), action("complete_silent", "complete_silent", true),
				action("complete_rewards", "complete_rewards", true), action("reset", "reset", true));
			// The id stays "reset", but the label key is reset_trainer_count.
			case "trainer_battles" -> List.of(action("reset", "reset_trainer_count", true));
			case "pending" -> List.of(action("cancel", "cancel_pending", true));
			default -> List.of();
		};
	}

	/**
	 * Label keys share the "screen.lorvifen.admin.action." prefix.
	 */
	private ActionSpec action(String id, String label, boolean confirm) {
		return new ActionSpec(id, "screen.lorvifen.admin.action." + label, confirm);
	}

	/**
	 * Turns a button press into a PendingAction. It takes the keys, the value and a label, then
	 * sends at once or asks for confirmation.
	 */
	private void requestMutation(ActionSpec action) {
		if (batch.active()) return;
		boolean tagAdd = "tags".equals(section) && "add".equals(action.id());
		// Tag add uses the typed key box. Every other action uses the checked ids, copied so later
		// check changes do not alter the batch.
		List<String> keys = tagAdd ? List.of(boxValue(keyBox)) : List.copyOf(checked());
		// Advancements send the chosen criteria, joined by commas, only when the selected entry is
		// among the checks; otherwise "" means all. Other sections send the value box text.
		String value = "advancements".equals(section) ? checked().contains(selectedEntryId)
			? String.join(",", criteria()) : "" : boxValue(valueBox);
		// Any blank key, including an empty tag box, stops with an error status.
		if (keys.isEmpty() || keys.stream().anyMatch(String::isBlank)) {
			status = "!" + tr("screen.lorvifen.admin.status.missing_key");
			return;
		}
		if ("rename".equals(action.id()) && keys.size() != 1) return;
		// A multi-advancement batch never carries criteria, which belong to a single entry.
		if ("advancements".equals(section) && keys.size() > 1) value = "";
		// The label reads "<action> · <count>" on one line and the keys on the next. Trainer ids
		// are shown as names.
		PendingAction pending = new PendingAction(action.id(), keys, value, tr(action.labelKey()) + " · "
			+ keys.size() + "\n" + ("trainer_battles".equals(section)
				? keys.stream().map(this::trainerTargetName).collect(Collectors.joining(", "))
				: String.join(", ", keys)));
		// Saves the field text, because both paths below rebuild the widgets.
		rememberNavigationFields();
		// Example: "add" on factions with one check sends at once; the same action with three
		// checks asks first.
		if (!action.confirm() && keys.size() <= 1) {
			sendMutation(pending);
			return;
		}
		confirmation = pending;
		init();
	}

	/**
	 * Clears confirmation before sending, so sendMutation's rebuild produces the main layout
	 * rather than the flyout again.
	 */
	private void confirmMutation() {
		PendingAction pending = confirmation;
		confirmation = null;
		if (pending != null) {
			sendMutation(pending);
		}
	}


	/**
	 * Picks body text for the confirmation flyout by section, with a generic fallback.
	 */
	private String confirmationBody() {
		if ("trainer_battles".equals(section)) return tr("screen.lorvifen.admin.confirm_body_trainer");
		if ("ftb_quests".equals(section)) return tr("screen.lorvifen.admin.confirm_body_ftb");
		if ("drm_quests".equals(section)) return tr("screen.lorvifen.admin.confirm_body_quest");
		return tr("screen.lorvifen.admin.confirm_body");
	}
	/**
	 * Starts a batch over the pending keys for the current target and section. It needs a parsable
	 * target and does nothing while a batch runs or a refresh is awaited.
	 */
	private void sendMutation(PendingAction pending) {
		UUID target = targetId();
		if (target == null) {
			status = "!" + tr("screen.lorvifen.admin.status.invalid_player");
			return;
		}
		if (batch.active() || awaitingRefresh) return;
		// Recorded so pumpBatch and applyBatchResponse can reject work once the view has moved
		// elsewhere.
		batchTarget = target;
		batchSection = section;
		batchRefreshAt = 0L;
		batch.start(pending.keys(), pending.action(), pending.value(), System.nanoTime());
		status = batchProgress();
		init();
	}

	/**
	 * Asks the server for a fresh snapshot of the current target. It does nothing during a batch
	 * or without a parsable target.
	 */
	private void refresh() {
		if (batch.active()) return;
		UUID target = targetId();
		if (target != null) {
			status = tr("screen.lorvifen.admin.status.loading");
			DrmAdminNetwork.requestSnapshot(target);
		}
	}

	/**
	 * Opens the stored editor for the selected entry, or empty as a string entry when creating
	 * one. Editing with no selection does nothing.
	 */
	private void openStoredEditor(boolean create) {
		JsonObject selected = create ? null : selectedEntry();
		if (!create && selected == null) {
			return;
		}
		storedEditor = new StoredEditor(create, selected == null ? "" : string(selected, "id", ""),
			selected == null ? "string" : normalizeStoredType(string(selected, "type", "string")),
			selected == null ? "" : string(selected, "value", ""));
		init();
	}

	/**
	 * Builds the stored-editor flyout: a key field, three type buttons, a value control that
	 * depends on the type, and footer buttons. Remove and rename appear only when editing an
	 * existing key.
	 */
	private void buildStoredEditorWidgets() {
		StoredEditor editor = storedEditor;
		if (editor == null) {
			return;
		}
		Flyout flyout = storedFlyout();
		// A new entry edits key, while an existing one edits renameKey and keeps originalKey
		// fixed.
		storedKeyBox = addBox(flyout.x() + 20, flyout.y() + 54, flyout.width() - 40,
			editor.create ? editor.key : editor.renameKey, 128, null);
		int typeY = flyout.y() + 100;
		int typeX = flyout.x() + 20;
		for (String type : List.of("string", "number", "boolean")) {
			String label = storedTypeLabel(type);
			int w = buttonWidth(label);
			addButton(typeX, typeY, w, label, button -> switchStoredType(type));
			styledButtons.get(styledButtons.size() - 1).role = EditorFormStyle.Role.PAGE;
			styledButtons.get(styledButtons.size() - 1).selected = type.equals(editor.type);
			typeX += w + 8;
		}
		int valueY = flyout.y() + 146;
		if ("string".equals(editor.type)) {
			storedTextBox = new EditorMultilineField(font, flyout.x() + 20, valueY, flyout.width() - 40, 116,
				LorvifenGameEditorText.literal(""), LorvifenGameEditorText.literal(""));
			storedTextBox.setCharacterLimit(STORED_VALUE_LIMIT);
			storedTextBox.setValue(editor.value);
			addRenderableWidget(storedTextBox);
			ownerFlow.nativeControl(storedTextBox, flyout.x() + 20, valueY, flyout.width() - 40,
				116, 116, "", r -> EditorOwnerFormFlow.widget(storedTextBox, r));
		} else if ("number".equals(editor.type)) {
			storedValueBox = addBox(flyout.x() + 20, valueY, 180, editor.value, 96, null);
			// Each step shows its sign: -100 becomes "-100" and 10 becomes "+10", through
			// trimNumber.
			double[] steps = {-100.0, -10.0, -1.0, 1.0, 10.0, 100.0};
			int stepX = flyout.x() + 20;
			for (int i = 0; i < steps.length; i++) {
				double step = steps[i];
				String label = step > 0.0 ? "+" + trimNumber(step) : trimNumber(step);
				int w = buttonWidth(label);
				addButton(stepX, valueY + 32, w, label, button -> adjustStoredNumber(step));
				stepX += w + 6;
			}
		} else {
			String label = tr("screen.lorvifen.admin.stored.boolean_value");
			// The switch is 50 px wider than its label and toggles the current value; any text
			// other than "true" reads as false.
			addButton(flyout.x() + 20, valueY, font.width(label) + 50, label,
				button -> setStoredBoolean(!Boolean.parseBoolean(storedEditor.value)));
			styledButtons.get(styledButtons.size() - 1).role = EditorFormStyle.Role.SWITCH;
			styledButtons.get(styledButtons.size() - 1).selected = Boolean.parseBoolean(editor.value);
		}
		// Footer buttons sit 36 px above the flyout bottom. flowsNative keeps them out of
		// ownerFlow.
		int footerY = flyout.y() + flyout.height() - 36;
		String cancel = tr("screen.lorvifen.admin.cancel");
		String apply = tr(editor.create ? "screen.lorvifen.admin.stored.create" : "screen.lorvifen.admin.stored.apply");
		int cancelX = flyout.x() + flyout.width() - 20 - buttonWidth(cancel);
		int applyX = cancelX - 8 - buttonWidth(apply);
		addButton(applyX, footerY, buttonWidth(apply), apply, button -> applyStoredValue());
		addButton(cancelX, footerY, buttonWidth(cancel), cancel, button -> closeStoredEditor());
		if (!editor.create) {
			String remove = tr("screen.lorvifen.admin.action.remove");
			String rename = tr("screen.lorvifen.admin.stored.rename_key");
			addButton(flyout.x() + 20, footerY, buttonWidth(remove), remove, button -> removeStoredValue());
			addButton(flyout.x() + 28 + buttonWidth(remove), footerY, buttonWidth(rename), rename, button -> renameStoredKey());
		}
	}

	/**
	 * Changes the stored editor's type. The typed draft is saved first because init recreates the
	 * inputs. A value that does not fit the new type is reset: "false" for boolean, "0" for an
	 * unparsable number.
	 */
	private void switchStoredType(String type) {
		syncStoredEditorDraft();
		if (storedEditor == null) return;
		storedEditor.type = normalizeStoredType(type);
		if ("boolean".equals(storedEditor.type)
			&& !"true".equalsIgnoreCase(storedEditor.value) && !"false".equalsIgnoreCase(storedEditor.value)) {
			storedEditor.value = "false";
		}
		if ("number".equals(storedEditor.type)) {
			try { Double.parseDouble(storedEditor.value.trim()); } catch (RuntimeException ignored) { storedEditor.value = "0"; }
		}
		init();
	}

	/**
	 * Adds a step to the typed number, treating unparsable text as 0. "3" with −1 gives "2", and
	 * "2.5" with +10 gives "12.5".
	 */
	private void adjustStoredNumber(double amount) {
		syncStoredEditorDraft();
		if (storedEditor == null) return;
		double current;
		try { current = Double.parseDouble(storedEditor.value.trim()); } catch (RuntimeException ignored) { current = 0.0; }
		// trimNumber keeps whole results free of a ".0" suffix.
		storedEditor.value = trimNumber(current + amount);
		init();
	}

	private void setStoredBoolean(boolean value) {
		syncStoredEditorDraft();
		if (storedEditor == null) return;
		storedEditor.value = Boolean.toString(value);
		init();
	}

	/**
	 * Sends the editor's value as a set_string, set_number or set_boolean mutation chosen from its
	 * type. It saves the draft first and refuses a blank key.
	 */
	private void applyStoredValue() {
		syncStoredEditorDraft();
		StoredEditor editor = storedEditor;
		if (editor == null) {
			return;
		}
		// An existing entry is written under originalKey. A changed rename field is ignored here
		// and goes only through the rename button.
		String key = editor.create ? editor.key : editor.originalKey;
		if (key.isBlank()) {
			status = "!" + tr("screen.lorvifen.admin.status.missing_key");
			return;
		}
		String action = switch (editor.type) {
			case "number" -> "set_number";
			case "boolean" -> "set_boolean";
			default -> "set_string";
		};
		String value = editor.value;
		// The editor is cleared and widgets rebuilt before sending, so sendMutation's own rebuild
		// shows the main layout.
		storedEditor = null;
		init();
		sendMutation(new PendingAction(action, key, value,
			tr("screen.lorvifen.admin.stored.apply") + " - " + key));
	}

	/**
	 * Renames an existing stored key. The PendingAction's value carries the new name, and a blank
	 * new name is refused.
	 */
	private void renameStoredKey() {
		syncStoredEditorDraft();
		StoredEditor editor = storedEditor;
		if (editor == null || editor.create) {
			return;
		}
		if (editor.renameKey.isBlank()) {
			status = "!" + tr("screen.lorvifen.admin.status.missing_key");
			return;
		}
		storedEditor = null;
		init();
		sendMutation(new PendingAction("rename", editor.originalKey, editor.renameKey,
			tr("screen.lorvifen.admin.stored.rename_key") + " - " + editor.originalKey));
	}

	/**
	 * Removal of a stored key swaps the editor for the confirmation flyout. Nothing is sent until
	 * the operator confirms.
	 */
	private void removeStoredValue() {
		StoredEditor editor = storedEditor;
		if (editor == null || editor.create) {
			return;
		}
		storedEditor = null;
		confirmation = new PendingAction("remove", editor.originalKey, "",
			tr("screen.lorvifen.admin.action.remove") + " - " + editor.originalKey);
		init();
	}

	private void closeStoredEditor() {
		storedEditor = null;
		init();
	}

	/**
	 * Copies the live widget text into the StoredEditor before any rebuild.
	 */
	private void syncStoredEditorDraft() {
		if (storedEditor == null) return;
		String key = boxValue(storedKeyBox);
		// The key box feeds key when creating and renameKey when editing.
		if (storedEditor.create) storedEditor.key = key;
		else storedEditor.renameKey = key;
		// Boolean mode has neither value widget, so its value is left as the toggle set it.
		if (storedTextBox != null) storedEditor.value = storedTextBox.getValue();
		else if (storedValueBox != null) storedEditor.value = boxValue(storedValueBox);
	}

	/**
	 * Draws the stored-editor flyout over the panels. ownerFlow and summaryDocuments restart their
	 * frame here because the panels behind already used them this frame.
	 */
	private void renderStoredEditorFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		Flyout flyout = storedFlyout();
		StoredEditor editor = storedEditor;
		// From here on, text goes through ownerFlow and widths are limited by the flyout.
		backgroundPass = false;
		modalPass = true;
		ownerFlow.beginFrame();
		summaryDocuments.beginFrame();
		EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
		try {
			EditorFlyoutUi.drawPanel(graphics, flyout.x(), flyout.y(), flyout.width(), flyout.height());
			String titleKey = editor != null && editor.create
				? "screen.lorvifen.admin.stored.editor_new" : "screen.lorvifen.admin.stored.editor_title";
			drawAdminText(graphics, "admin-label-14", tr(titleKey), flyout.x() + 20, flyout.y() + 18, 0xFFFFFFFF, false);
			drawAdminText(graphics, "admin-label-15",
				tr(editor != null && editor.create ? "screen.lorvifen.admin.stored.key" : "screen.lorvifen.admin.stored.rename_key"),
				flyout.x() + 20, flyout.y() + 42, DrmUiTextColors.secondary(), false);
			drawAdminText(graphics, "admin-label-17", tr("screen.lorvifen.admin.stored.type"), flyout.x() + 20, flyout.y() + 88, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			drawAdminText(graphics, "admin-label-19", tr("screen.lorvifen.admin.stored.value"), flyout.x() + 20, flyout.y() + 134, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
			String help = tr("screen.lorvifen.admin.stored.type_help");
			drawAdminText(graphics, "admin-label-21", help, flyout.x() + 20,
				flyout.y() + flyout.height() - 48 - labelHeight(help, flyout.width() - 40), DrmUiTextColors.secondary(), false);
			renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
			drawStyledButtons(graphics, mouseX, mouseY);
		} finally {
			EditorFlyoutUi.end(graphics);
		}
	}

	/**
	 * Draws the 320×220 confirmation flyout centred on screen, with its title, section-specific
	 * body, the action label and the two buttons from init.
	 */
	private void renderConfirmationFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		backgroundPass = false;
		modalPass = true;
		ownerFlow.beginFrame();
		summaryDocuments.beginFrame();
		EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
		try {
		int x = editorWidth() / 2 - 160;
		int y = editorHeight() / 2 - 110;
		EditorFlyoutUi.drawPanel(graphics, x, y, 320, 220);
		drawAdminText(graphics, "admin-label-22", tr("screen.lorvifen.admin.confirm_title"), x + 18, y + 18, 0xFFFFA870, false);
		drawAdminText(graphics, "admin-label-23", confirmationBody(), x + 18, y + 42,
			DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		if (confirmation != null) {
			drawAdminText(graphics, "admin-label-24", confirmation.label(), x + 18, y + 60,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		}
		renderOwnerWidgets(graphics, mouseX, mouseY, partialTick);
		drawStyledButtons(graphics, mouseX, mouseY);
		} finally {
			EditorFlyoutUi.end(graphics);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		return handleMouseClicked(mouseX, mouseY, button);
	}

	/**
	 * Checks click receivers in order: dropdown, ownerFlow content, the three lists (main mode
	 * only), native widgets, then the hit rows. It stops at the first that takes the click.
	 */
	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
		// Everything after the dropdown works in logical coordinates.
		double x = mouseX / renderScale();
		double y = mouseY / renderScale();
		if (summaryDocuments.clicked(x, y, button) || ownerFlow.click(x, y, button)) return true;
		if (confirmation == null && storedEditor == null
			&& (playerList.mouseClicked(x, y, button)
			|| categoryList.mouseClicked(x, y, button)
			|| entryList.mouseClicked(x, y, button))) return true;
		// Iterates over a copy because a button callback may call init, which clears children.
		for (GuiEventListener listener : List.copyOf(children())) {
			if (ownerFlow.allows(listener, x, y) && DrmInput.mouseClicked(listener, x, y, button)) {
				setFocused(listener);
				setDragging(button == 0);
				return true;
			}
		}
		// An open flyout swallows remaining left clicks so nothing behind it reacts.
		if (confirmation != null || storedEditor != null) return button == 0;
		// During a batch, clicks on rows and tabs are swallowed so the target and section stay
		// put.
		if (batch.active()) return true;
		if (button == 0) {
			for (HitRow row : playerRows) {
				if (row.contains(x, y)) {
					// A player id that is not a UUID is ignored, but the click still counts as
					// handled.
					try {
						status = tr("screen.lorvifen.admin.status.loading");
						DrmAdminNetwork.requestSnapshot(UUID.fromString(row.id()));
					} catch (IllegalArgumentException ignored) {
					}
					return true;
				}
			}
			for (HitRow row : tabRows) {
				if (row.contains(x, y)) {
					// Switching section clears the selection, search and scroll, then picks the
					// new section's first entry.
					section = row.id();
					selectedEntryId = "";
					entrySearch = "";
					entryScroll = 0;
					entryList.reset();
					ensureEntrySelection();
					init();
					return true;
				}
			}
			for (HitRow row : entryRows) {
				if (row.contains(x, y)) {
					// The left edge of a row is its check box; elsewhere selects the entry.
					if (x < row.x() + 25) {
						// Toggles the check: remove returns false when the id was absent, in which
						// case it is added.
						if (!checked().remove(row.id())) checked().add(row.id());
						checkRevision++;
						rebuildKeepingFields();
					} else {
						selectedEntryId = row.id();
						syncSelectedFields();
						// Advancements rebuild because the criteria set and the picker's enabled
						// state depend on the selected entry.
						if ("advancements".equals(section)) rebuildKeepingFields();
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends wheel input to the first taker: dropdown, stored multiline field, ownerFlow content,
	 * then the three lists. Flyouts swallow the rest.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
		if (EditorDropdownLayer.wheel(this, delta)) return true;
		double x = mouseX / renderScale();
		double y = mouseY / renderScale();
		// The multiline value field scrolls only while the pointer is over it and ownerFlow shows
		// it there.
		if (storedTextBox instanceof EditorMultilineField field && ownerFlow.allows(field, x, y)
			&& field.isMouseOver(x, y)) { field.wheel(x, y, delta); return true; }
		if (summaryDocuments.wheelOverflow(x, y, delta) || ownerFlow.wheel(x, y, delta)) return true;
		if (confirmation != null || storedEditor != null) return true;
		return playerList.wheel(x, y, delta)
			|| categoryList.wheel(x, y, delta)
			|| entryList.wheel(x, y, delta);
	}

	/**
	 * Escape closes the confirmation first, then the stored editor. Other keys go to the base
	 * screen, and ownerFlow then scrolls the focused widget into view.
	 */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (EditorDropdownLayer.key(this, keyCode)) return true;
		if (keyCode == InputConstants.KEY_ESCAPE && confirmation != null) {
			confirmation = null;
			init();
			return true;
		}
		if (keyCode == InputConstants.KEY_ESCAPE && storedEditor != null) {
			closeStoredEditor();
			return true;
		}
		boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
		ownerFlow.reveal(getFocused());
		return handled;
	}

	@Override public List<? extends GuiEventListener> children() { return super.children(); }
	/**
	 * Stops the batch so no further keys go out. The network close is sent only once.
	 */
	@Override
	public void onClose() {
		batch.stop();
		if (!closeSent) {
			closeSent = true;
			DrmAdminNetwork.close();
		}
		super.onClose();
	}

	private void syncSelectedFields() {
		setBoxValue(keyBox, selectedKey());
		setBoxValue(valueBox, selectedValue());
	}

	/**
	 * Falls back to selectedEntryId when the entry is not in the current rows.
	 */
	private String selectedKey() {
		JsonObject entry = selectedEntry();
		return entry == null ? selectedEntryId : string(entry, "id", selectedEntryId);
	}

	/**
	 * Only factions, currency and stored data have an editable value; other sections prefill the
	 * value box with "".
	 */
	private String selectedValue() {
		JsonObject entry = selectedEntry();
		if (entry == null) {
			return "";
		}
		return switch (section) {
			case "factions", "currency", "stored_data" -> string(entry, "value", "");
			default -> "";
		};
	}

	/**
	 * Looks up byId, which is built from the full section, so the selection survives a search that
	 * hides it.
	 */
	private JsonObject selectedEntry() {
		return entryRowsForView().byId().get(selectedEntryId);
	}

	/**
	 * Second line of each entry row, chosen per section. Other sections fall back to the entry's
	 * own "subtitle".
	 */
	private String entrySubtitle(JsonObject entry) {
		if (entry == null) {
			return "";
		}
		if ("tags".equals(section)) {
			return tr("screen.lorvifen.admin.tab.tags");
		}
		if ("trainer_battles".equals(section)) return I18n.get("screen.lorvifen.admin.trainer_count", integer(entry, "value", 0));
		if ("ftb_quests".equals(section)) {
			String kind = string(entry, "kind", "quest");
			String relation = "task".equals(kind) ? string(entry, "questTitle", "")
				: string(entry, "chapterTitle", "");
			String relationKind = ftbKindLabel("task".equals(kind) ? "quest" : "chapter");
			return relation.isBlank() ? entryState(entry) : entryState(entry) + " · " + relationKind + ": " + relation;
		}
		if ("advancements".equals(section)) {
			return entryState(entry) + " · " + string(entry, "id", "");
		}
		if ("drm_quests".equals(section)) {
			String state = string(entry, "state", "not_started");
			String key = "screen.lorvifen.admin.state." + state;
			String translated = tr(key);
			// I18n.get returns the key itself when no translation exists, so an unknown state
			// shows its raw value.
			return translated.equals(key) ? state : translated;
		}
		return oneLine(string(entry, "subtitle", ""));
	}

	/**
	 * Main row text. Pending entries show section / action, FTB tasks are indented with "  > " and
	 * tagged with their kind, and quest titles lose legacy colour codes.
	 */
	private String entryTitle(JsonObject entry) {
		if (entry == null) return "";
		if ("pending".equals(section)) {
			return pendingSectionLabel(entry) + " / " + pendingActionLabel(entry);
		}
		if ("currency".equals(section)) return currencyTitle(entry);
		if ("trainer_battles".equals(section)) return trainerName(entry);
		String title = string(entry, "title", string(entry, "id", ""));
		if ("ftb_quests".equals(section)) {
			String kind = string(entry, "kind", "quest");
			return ("task".equals(kind) ? "  > " : "") + "[" + ftbKindLabel(kind) + "] " + title.trim();
		}
		return "drm_quests".equals(section) ? stripLegacyFormatting(title) : title;
	}

	/**
	 * Any kind other than task or chapter is shown as quest. A missing translation falls back to
	 * the plain kind word.
	 */
	private String ftbKindLabel(String kind) {
		String cleanKind = "task".equals(kind) || "chapter".equals(kind) ? kind : "quest";
		String key = "screen.lorvifen.admin.ftb.kind." + cleanKind;
		String translated = tr(key);
		return translated.equals(key) ? cleanKind : translated;
	}

	/**
	 * FTB and advancement entries report their "done" flag. For other sections this defers to
	 * entrySubtitle, which calls back here only for those two sections, so the calls cannot loop.
	 */
	private String entryState(JsonObject entry) {
		if (entry == null) return "";
		if (!"ftb_quests".equals(section) && !"advancements".equals(section)) return entrySubtitle(entry);
		return string(entry, "done", false) ? tr("screen.lorvifen.admin.state.completed")
			: tr("screen.lorvifen.admin.state.not_completed");
	}

	/**
	 * Matches & or § colour codes in three forms: "x" followed by six prefixed hex digits, "#"
	 * with six hex digits, or one code character. "&aHello" becomes "Hello".
	 */
	private static final Pattern LEGACY_FORMATTING = Pattern.compile(
		"(?i)(?:&|§)x(?:(?:&|§)[0-9a-f]){6}|(?:&|§)#[0-9a-f]{6}|(?:&|§)[0-9a-fk-or]");

	private static String stripLegacyFormatting(String value) {
		return LEGACY_FORMATTING.matcher(value == null ? "" : value).replaceAll("");
	}

	/**
	 * Translates the pending entry's section through the tab keys, keeping the raw value when no
	 * translation exists.
	 */
	private String pendingSectionLabel(JsonObject entry) {
		String value = string(entry, "section", "");
		String key = "screen.lorvifen.admin.tab." + value;
		String translated = tr(key);
		return translated.equals(key) ? value : translated;
	}

	private String pendingActionLabel(JsonObject entry) {
		String value = string(entry, "action", "");
		String key = "screen.lorvifen.admin.action." + value;
		String translated = tr(key);
		return translated.equals(key) ? value : translated;
	}

	/**
	 * "title" is treated as a translation key only when nameTranslationKey is true. Otherwise, or
	 * when untranslated, it is shown raw.
	 */
	private String currencyTitle(JsonObject entry) {
		String raw = string(entry, "title", string(entry, "id", ""));
		if (!string(entry, "nameTranslationKey", false)) return raw;
		String translated = tr(raw);
		return translated.equals(raw) ? raw : translated;
	}

	/**
	 * Keeps a selection that still exists. Otherwise it picks the first entry's id, or "" when the
	 * section is empty or starts with a non-object.
	 */
	private void ensureEntrySelection() {
		if (selectedEntry() != null) {
			return;
		}
		JsonArray entries = sectionEntries();
		selectedEntryId = !entries.isEmpty() && entries.get(0).isJsonObject()
			? string(entries.get(0).getAsJsonObject(), "id", "") : "";
	}

	/**
	 * Pending entries live at the snapshot's top level; every other section is under "sections".
	 */
	private JsonArray sectionEntries() {
		return "pending".equals(section) ? array(snapshot, "pending")
			: array(object(snapshot, "sections"), section);
	}

	private Tab selectedTab() {
		return TABS.stream().filter(value -> value.id().equals(section)).findFirst()
			.orElse(TABS.get(0));
	}

	/**
	 * A blank module is always available. A named one needs a true flag in "modules", and a
	 * missing flag counts as false.
	 */
	private boolean moduleAvailable(String module) {
		return module == null || module.isBlank()
			|| string(object(snapshot, "modules"), module, false);
	}

	/**
	 * Returns null for a missing or malformed uuid. Callers treat null as "no valid player".
	 */
	private UUID targetId() {
		try {
			return UUID.fromString(string(object(snapshot, "target"), "uuid", ""));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Creates a button at least 20 px wide and 20 px tall with a StyledButton paint record. Inside
	 * the ownerFlow area, its layout callback moves both the widget and the paint record.
	 */
	private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
		int w = Math.max(20, width);
		int h = 20;
		Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, w, h, press));
		button.setMessage(LorvifenGameEditorText.literal(label));
		StyledButton paint = new StyledButton(button, x, y, w, h, label);
		styledButtons.add(paint);
		if (flowsNative(y)) ownerFlow.nativeControl(button, x, y, w, h, h, label, r -> {
			EditorOwnerFormFlow.widget(button, r);
			paint.x = r.x(); paint.y = r.y(); paint.width = r.width(); paint.height = r.height();
		});
		return button;
	}

	/**
	 * Nulls the box fields so boxValue reads "" instead of text from widgets that init has thrown
	 * away.
	 */
	@Override
	protected void clearWidgets() {
		super.clearWidgets();
		playerSearchBox = null;
		entrySearchBox = null;
		keyBox = null;
		valueBox = null;
		storedKeyBox = null;
		storedValueBox = null;
		storedTextBox = null;
		selectAllButton = null;
	}

	/**
	 * Creates a text box at least 24 px wide and 20 px tall, with a FieldStyle record and optional
	 * ownerFlow placement like addButton.
	 */
	private EditBox addBox(int x, int y, int width, String value, int maxLength,
		Consumer<String> responder) {
		EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20,
			LorvifenGameEditorText.literal(""));
		// The native border is off because drawFieldBackdrops or the field itself draws the frame.
		box.setBordered(false);
		box.setMaxLength(maxLength);
		setBoxValue(box, value);
		if (responder != null) {
			box.setResponder(responder);
		}
		FieldStyle paint = new FieldStyle(box, x, y, width, 20);
		fieldStyles.add(paint);
		if (flowsNative(y)) ownerFlow.nativeControl(box, x, y, width, 20, 20, "", r -> {
			paint.x = r.x(); paint.y = r.y(); paint.width = r.width(); paint.height = r.height();
			EditorOwnerFormFlow.widget(box, r);
		});
		return addRenderableWidget(box);
	}

	/**
	 * Draws a skinned or flat backdrop with a focus-coloured outline behind each box, clipped by
	 * ownerFlow. EditorTextField boxes are skipped.
	 */
	private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
		for (FieldStyle field : fieldStyles) {
			if (field.box() instanceof EditorTextField) continue;
			boolean clip = ownerFlow.clip(graphics, field.box());
			try {
				boolean focused = field.box().isFocused();
				if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(),
					field.width(), field.height(), focused)) {
					graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(),
						0xFF141820);
					graphics.outline(field.x(), field.y(), field.width(), field.height(),
						focused ? 0xFF9DC5FF : 0xFF48515F);
				}
			} finally {
				ownerFlow.unclip(graphics, clip);
			}
		}
	}

	/**
	 * Paints every button from its paint record, clipped by ownerFlow. Action buttons use the
	 * toolbar skin with a control fallback; other roles go through EditorFormStyle.
	 */
	private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		for (StyledButton button : styledButtons) {
			boolean clip = ownerFlow.clip(graphics, button.button());
			try {
				// The criteria label is refreshed here because dropdown changes do not rebuild.
				if (button.role == EditorFormStyle.Role.CHOICE && "advancements".equals(section)) {
					button.label = criteria().isEmpty() ? tr("screen.lorvifen.admin.all_criteria")
						: I18n.get("screen.lorvifen.admin.criteria_count", criteria().size());
				}
				// Hover requires ownerFlow to show the button at the pointer, so a scrolled-away
				// button does not light up.
				boolean hovered = ownerFlow.allows(button.button(), mouseX, mouseY)
					&& inside(mouseX, mouseY, button.x(), button.y(), button.width(), button.height());
				boolean active = button.button().active;
				if (button.role == EditorFormStyle.Role.ACTION) {
					if (!DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x(), button.y(),
						button.width(), button.height(), button.label(), active, hovered)) {
						DrmUiSkinRenderer.drawClientControl(graphics, button.x(), button.y(), button.width(),
							button.height(), active, hovered);
						EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(button.label()),
							button.x(), button.y(), button.width(), button.height(), 6,
							true, active ? DrmUiTextColors.primary() : 0xFF6F7782, false);
					}
				} else {
					EditorFormStyle.draw(graphics, font, button.x, button.y, button.width,
						button.height, button.label, button.role, button.selected, active, hovered);
				}
			} finally {
				ownerFlow.unclip(graphics, clip);
			}
		}
	}

	private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
	}

	/**
	 * Separators sit 3 px right of the first three panels, in the middle of the 7 px gaps.
	 */
	private void drawVerticalSeparators(GuiGraphicsExtractor graphics, AdminLayout layout) {
		int top = layout.players().y() + 2;
		int bottom = layout.players().y() + layout.players().height() - 2;
		for (int x : new int[]{layout.players().right() + 3, layout.categories().right() + 3,
			layout.entries().right() + 3}) {
			graphics.fill(x, top, x + 1, bottom, 0xFF5B6472);
		}
	}

	/**
	 * The label column is a third of the panel, clamped to 72..118; a 300 px panel gives 100. The
	 * value takes the rest. The ownerFlow keys include the panel x and row y so each row stays
	 * distinct.
	 */
	private void drawInfo(GuiGraphicsExtractor graphics, Panel panel, int y, String label, String value) {
		int labelWidth = Math.min(118, Math.max(72, panel.width() / 3));
		if (backgroundPass) {
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label), panel.x() + 10,
				y, labelWidth, DrmUiTextColors.secondary(), false);
			return;
		}
		ownerFlow.text("info-label:" + panel.x() + ":" + y, font, label, panel.x() + 10, y,
			labelWidth, DrmUiTextColors.secondary(), false, false);
		ownerFlow.text("info-value:" + panel.x() + ":" + y, font, value, panel.x() + 12 + labelWidth,
			y, Math.max(1, panel.width() - labelWidth - 24), 0xFFF1F5F9, false, false);
	}

	/**
	 * Returns the y just below the wrapped text, so callers can stack more below it. The last
	 * argument is not used.
	 */
	private int drawWrapped(GuiGraphicsExtractor graphics, String value, int x, int y, int maxWidth, int color, int oldBudget) {
		if (backgroundPass) {
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(value), x, y,
				Math.max(1, maxWidth), color, false);
			return y + labelHeight(value, maxWidth);
		}
		return y + ownerFlow.text("paragraph:" + x + ":" + y, font, value, x, y,
			Math.max(1, maxWidth), color, false, false);
	}

	/**
	 * Skips empty stacks and swallows rendering failures, so a bad item cannot break the frame.
	 */
	private void renderCurrencyIcon(GuiGraphicsExtractor graphics, JsonObject entry, int x, int y, int size) {
		ItemStack stack = currencyStack(entry);
		if (stack.isEmpty()) return;
		try {
			ItemRenderUtil.renderScaled(graphics, stack, x, y, size);
		} catch (RuntimeException | LinkageError ignored) { }
	}

	/**
	 * Builds the icon stack from "itemIcon" plus optional "itemNbt". An unparsable id, unknown
	 * item or failure gives ItemStack.EMPTY.
	 */
	private static ItemStack currencyStack(JsonObject entry) {
		String itemId = string(entry, "itemIcon", "").trim();
		Identifier location = Identifier.tryParse(itemId);
		if (location == null) return ItemStack.EMPTY;
		try {
			Item item = BuiltInRegistries.ITEM.getOptional(location).orElse(null);
			if (item == null) return ItemStack.EMPTY;
			ItemStack stack = new ItemStack(item);
			String nbt = string(entry, "itemNbt", "");
			if (!nbt.isBlank()) LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
			return stack;
		} catch (RuntimeException | LinkageError ignored) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * Describes the item as "name (id)", adding " + NBT" when a tag is set. Falls back to the raw
	 * id, or a no-item label when the id is blank.
	 */
	private String currencyItemDescription(JsonObject entry) {
		ItemStack stack = currencyStack(entry);
		String id = string(entry, "itemIcon", "");
		if (stack.isEmpty()) return id.isBlank() ? tr("screen.lorvifen.admin.currency.no_item") : id;
		try {
			String name = stack.getHoverName().getString();
			String suffix = string(entry, "itemNbt", "").isBlank() ? "" : " + NBT";
			return name + " (" + id + ")" + suffix;
		} catch (RuntimeException | LinkageError ignored) {
			return id;
		}
	}

	private String yesNo(boolean value) {
		return value ? tr("screen.lorvifen.admin.enabled") : tr("screen.lorvifen.admin.disabled");
	}

	private String storedTypeLabel(String type) {
		return tr("screen.lorvifen.admin.stored.type." + normalizeStoredType(type));
	}

	private static String storedTypeValue(StoredEditor editor) {
		return editor == null ? "" : editor.value;
	}

	/**
	 * Lower-cases and trims the type; anything other than number or boolean becomes string.
	 */
	private static String normalizeStoredType(String type) {
		String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
		return "number".equals(clean) || "boolean".equals(clean) ? clean : "string";
	}

	/**
	 * Whole finite values within long range print without a fraction: 5.0 gives "5", 2.5 gives
	 * "2.5", and NaN gives "NaN".
	 */
	private static String trimNumber(double value) {
		if (Double.isFinite(value) && value == Math.rint(value)
			&& value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	/**
	 * Splits the width into player, category, entry and tool panels separated by 7 px gaps. Panel
	 * height shrinks as the status and progress areas grow.
	 */
	private AdminLayout panelLayout() {
		int width = editorWidth();
		int height = editorHeight();
		int left = 20;
		int top = 60;
		int gap = 7;
		// At 960 wide: total 899, players clamp(184) = 184, categories clamp(131) = 142, remaining
		// 573, list round(275.04) = 275, tools 298.
		int total = width - left * 2 - gap * 3;
		int playerWidth = clamp((width - 40) / 5, 180, 210);
		int categoryWidth = clamp((width - 40) / 7, 142, 160);
		int remaining = total - playerWidth - categoryWidth;
		int listWidth = clamp(Math.round(remaining * 0.48F), 260, 560);
		int toolWidth = remaining - listWidth;
		// Tools get at least 286 px by taking width from the list, which never drops below 240.
		if (toolWidth < 286) {
			listWidth = Math.max(240, listWidth - (286 - toolWidth));
			toolWidth = remaining - listWidth;
		}
		// At 540 high, with an empty status and no batch, the panels are 540 − 60 − 34 = 446 px
		// tall.
		int panelHeight = height - top - 34 - (statusHeight() - 18) - progressHeight();
		Panel players = new Panel(left, top, playerWidth, panelHeight);
		Panel categories = new Panel(players.right() + gap, top, categoryWidth, panelHeight);
		Panel entries = new Panel(categories.right() + gap, top, listWidth, panelHeight);
		Panel tools = new Panel(entries.right() + gap, top, toolWidth, panelHeight);
		return new AdminLayout(players, categories, entries, tools);
	}

	/**
	 * At most 600×340 and 80 px smaller than the editor, centred. At 960×540 this is 600×340 at
	 * (180, 100).
	 */
	private Flyout storedFlyout() {
		int width = Math.min(600, editorWidth() - 80);
		int height = Math.min(340, editorHeight() - 80);
		return new Flyout((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
	}

	/**
	 * Keeps object entries whose id, titles, state, item ids or similar fields contain the trimmed
	 * query, ignoring case. A blank query keeps all objects, and non-objects are always dropped.
	 */
	private static List<JsonObject> filtered(JsonArray source, String query) {
		List<JsonObject> out = new ArrayList<>();
		String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		for (JsonElement value : source) {
			if (!value.isJsonObject()) {
				continue;
			}
			JsonObject entry = value.getAsJsonObject();
			String haystack = string(entry, "id", "") + " " + string(entry, "title", "") + " "
				+ string(entry, "subtitle", "") + " " + string(entry, "state", "") + " "
				+ string(entry, "chapterTitle", "") + " "
				+ string(entry, "questTitle", "") + " "
				+ string(entry, "itemIcon", "") + " "
				+ string(entry, "physicalItemId", "");
			if (!needle.isBlank() && !haystack.toLowerCase(Locale.ROOT).contains(needle)) {
				continue;
			}
			out.add(entry);
		}
		return out;
	}

	/**
	 * Returns an empty object for null, malformed or non-object JSON, so callers never see null.
	 */
	private static JsonObject parse(String payload) {
		try {
			JsonElement value = JsonParser.parseString(payload == null ? "{}" : payload);
			return value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException ignored) {
			return new JsonObject();
		}
	}

	/**
	 * Missing or non-object children become a fresh empty object, so lookups can be chained
	 * without null checks.
	 */
	private static JsonObject object(JsonObject parent, String key) {
		JsonElement value = parent == null ? null : parent.get(key);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
	}

	private static JsonArray array(JsonObject parent, String key) {
		JsonElement value = parent == null ? null : parent.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
	}

	/**
	 * Returns the fallback when the key is missing or its value cannot be read as a string.
	 */
	private static String string(JsonObject object, String key, String fallback) {
		JsonElement value = object == null ? null : object.get(key);
		try {
			return value == null ? fallback : value.getAsString();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Boolean reader despite its name. A missing or unreadable value gives the fallback.
	 */
	private static boolean string(JsonObject object, String key, boolean fallback) {
		JsonElement value = object == null ? null : object.get(key);
		try {
			return value == null ? fallback : value.getAsBoolean();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static int integer(JsonObject object, String key, int fallback) {
		JsonElement value = object == null ? null : object.get(key);
		try {
			return value == null ? fallback : value.getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static long longValue(JsonObject object, String key, long fallback) {
		JsonElement value = object == null ? null : object.get(key);
		try {
			return value == null ? fallback : value.getAsLong();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Joins readable elements with ", ", skipping those that cannot be read as strings.
	 */
	private static String join(JsonArray values) {
		List<String> out = new ArrayList<>();
		for (JsonElement value : values) {
			try { out.add(value.getAsString()); } catch (RuntimeException ignored) { }
		}
		return String.join(", ", out);
	}

	private static String boxValue(EditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static void setBoxValue(EditBox box, String value) {
		if (box != null) {
			box.setValue(value == null ? "" : value);
		}
	}

	/**
	 * A blank code maps to "ok". An untranslated code is shown raw, and a failure gets the "!"
	 * error prefix.
	 */
	private String responseText(boolean success, String code) {
		String key = "screen.lorvifen.admin.status." + (code == null || code.isBlank() ? "ok" : code);
		String text = I18n.get(key);
		if (text.equals(key)) {
			text = code == null ? "" : code;
		}
		return success ? text : "!" + text;
	}
	private static String tr(String key) { return I18n.get(key); }
	private static String oneLine(String value) { return value == null ? "" : value.replace('\n', ' ').replace('\r', ' '); }

	/**
	 * The logical layout is sized against 960×540 reference dimensions through EditorScale.
	 */
	private double renderScale() {
		return EditorScale.renderScale(width, height, 960, 540);
	}

	private int editorWidth() {
		return EditorScale.editorWidth(width, renderScale(), 960);
	}

	private int editorHeight() {
		return EditorScale.editorHeight(height, renderScale(), 540);
	}

	/**
	 * Half-open bounds: the right and bottom edges are outside.
	 */
	private static boolean inside(double x, double y, int left, int top, int width, int height) {
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private record Tab(String id, String labelKey, String module) { }

	private record ActionSpec(String id, String labelKey, boolean confirm) { }

	/**
	 * Convenience constructor wraps a single key for stored-data actions.
	 */
	private record PendingAction(String action, List<String> keys, String value, String label) {
		PendingAction(String action, String key, String value, String label) {
			this(action, List.of(key), value, label);
		}
	}

	/**
	 * Draft state of the stored-data flyout. originalKey never changes, key is edited only when
	 * creating, and renameKey is edited only for an existing entry.
	 */
	private static final class StoredEditor {
		private final boolean create;
		private final String originalKey;
		private String key;
		private String renameKey;
		private String type;
		private String value;

		private StoredEditor(boolean create, String originalKey, String type, String value) {
			this.create = create;
			this.originalKey = originalKey == null ? "" : originalKey;
			this.key = create ? "" : this.originalKey;
			this.renameKey = this.originalKey;
			this.type = normalizeStoredType(type);
			this.value = value == null ? "" : value;
		}
	}

	/**
	 * Mutable because the ownerFlow layout callback moves the painted rectangle along with the
	 * widget. The role defaults to ACTION.
	 */
	private static final class StyledButton {
		final Button button;
		String label;
		int x;
		int y;
		int width;
		int height;
		EditorFormStyle.Role role = EditorFormStyle.Role.ACTION;
		boolean selected;

		StyledButton(Button button, int x, int y, int width, int height, String label) {
			this.button = button;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.label = label;
		}

		Button button() { return button; }

		String label() {
			return label;
		}

		int x() {
			return x;
		}

		int y() {
			return y;
		}

		int width() {
			return width;
		}

		int height() {
			return height;
		}
	}

	private static final class FieldStyle {
		final EditBox box;
		int x;
		int y;
		int width;
		int height;

		FieldStyle(EditBox box, int x, int y, int width, int height) {
			this.box = box;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		EditBox box() { return box; }

		int x() {
			return x;
		}

		int y() {
			return y;
		}

		int width() {
			return width;
		}

		int height() {
			return height;
		}
	}

	/**
	 * A clickable row rectangle in logical coordinates with the id it stands for.
	 */
	private record HitRow(int x, int y, int width, int height, String id) {
		boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, x, y, width, height);
		}
	}

	private record Panel(int x, int y, int width, int height) {
		int right() {
			return x + width;
		}
	}

	private record AdminLayout(Panel players, Panel categories, Panel entries, Panel tools) { }

	private record Flyout(int x, int y, int width, int height) { }

	/**
	 * Text from the key and value boxes carried across one rebuild, applied by init when
	 * navigationFieldsPending is set.
	 */
	private String navigationKey = "";
	private String navigationValue = "";
	private boolean navigationFieldsPending;

	private void rememberNavigationFields() {
		navigationKey = boxValue(keyBox);
		navigationValue = boxValue(valueBox);
		navigationFieldsPending = true;
	}
	private int labelHeight(String text, int width) {
		return EditorLabelUi.height(font, LorvifenGameEditorText.literal(text), Math.max(1, width));
	}

	/**
	 * Y of the search box: 14 px of padding plus the wrapped heights of the panel title and the
	 * "search" label.
	 */
	private int searchY(Panel panel, String titleKey) {
		return panel.y() + 14 + labelHeight(tr(titleKey), panel.width() - 16)
			+ labelHeight(tr("screen.lorvifen.admin.search"), panel.width() - 16);
	}

	private void header(GuiGraphicsExtractor graphics, Panel panel, String titleKey, boolean search) {
		EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(tr(titleKey)), panel.x() + 8,
			panel.y() + 6, panel.width() - 16, 0xFFF1F5F9, false);
		if (search) {
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(tr("screen.lorvifen.admin.search")),
				panel.x() + 8, panel.y() + 10 + labelHeight(tr(titleKey), panel.width() - 16),
				panel.width() - 16, DrmUiTextColors.secondary(), false);
		}
	}

	/**
	 * Names the ownerFlow form by mode or section, then sets its region: the confirmation text
	 * area, the stored flyout above its footer, or the tool panel. The overview also adds the
	 * entry panel.
	 */
	private void beginOwnerForm() {
		ownerFlow.reset(confirmation != null ? "admin-confirm"
			: storedEditor != null ? "admin-stored" : "admin-" + section);
		if (confirmation != null) {
			int x = editorWidth() / 2 - 160;
			int y = editorHeight() / 2 - 110;
			ownerFlow.region(x + 14, y + 12, 292, 154);
		} else if (storedEditor != null) {
			Flyout f = storedFlyout();
			ownerFlow.region(f.x() + 12, f.y() + 12, f.width() - 24, f.height() - 60);
		} else {
			AdminLayout layout = panelLayout();
			Panel p = layout.tools();
			ownerFlow.region(p.x() + 4, p.y() + 4, p.width() - 8, p.height() - 8);
			if ("overview".equals(section)) {
				p = layout.entries();
				ownerFlow.region(p.x() + 4, p.y() + 24, p.width() - 8, p.height() - 30);
			}
		}
	}

	/**
	 * Decides whether a control is placed by ownerFlow. Never in confirmation mode. In the stored
	 * editor only above the footer, since the footer at height − 36 falls outside. Otherwise only
	 * at y ≥ 50, which excludes the top bar.
	 */
	private boolean flowsNative(int y) {
		if (confirmation != null) return false;
		if (storedEditor != null) return y < storedFlyout().y() + storedFlyout().height() - 40;
		return y >= 50;
	}
	/**
	 * Draws a text line whose width runs to the container's right edge. In flyouts that is the
	 * flyout's right side less 20; in the panel area it is 12 px inside the panel holding x.
	 */
	private void drawAdminText(GuiGraphicsExtractor graphics, Object key, String text, int x, int y, int color, boolean shadow) {
		int width = editorWidth() - x - 20;
		// For confirmation, editorWidth/2 + 142 is the flyout's left edge (centre − 160) plus 302.
		if (modalPass) {
			if (storedEditor != null) {
				Flyout f = storedFlyout();
				width = f.x() + f.width() - 20 - x;
			} else {
				width = editorWidth() / 2 + 142 - x;
			}
		} else if (y >= 50) {
			for (Panel p : List.of(panelLayout().players(), panelLayout().categories(),
				panelLayout().entries(), panelLayout().tools())) {
				if (x >= p.x() && x < p.right()) {
					width = p.right() - x - 12;
					break;
				}
			}
		}
		if (backgroundPass) {
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(text == null ? "" : text), x, y,
				Math.max(1, width), color, shadow);
		} else {
			ownerFlow.text(key, font, text, x, y, Math.max(1, width), color, shadow, false);
		}
	}

	/**
	 * Draws ownerFlow content and field backdrops, then every renderable child, each clipped to
	 * its ownerFlow area.
	 */
	private void renderOwnerWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		ownerFlow.draw(graphics, font);
		drawFieldBackdrops(graphics);
		for (GuiEventListener listener : children()) {
			if (listener instanceof Renderable renderable) {
				boolean clip = ownerFlow.clip(graphics, listener);
				try { renderable.extractRenderState(graphics, mouseX, mouseY, partialTick); }
				finally { ownerFlow.unclip(graphics, clip); }
			}
		}
	}
	/**
	 * Buttons get 20 px of padding and at least 48 px; a 40 px label gives 60.
	 */
	private int buttonWidth(String label) { return Math.max(48, font.width(label) + 20); }

	/**
	 * Field width by role (number 140, criteria 360, otherwise 240), never wider than the panel
	 * minus 24.
	 */
	private int fieldWidth(Panel panel, String role) {
		return Math.min(panel.width() - 24,
			"number".equals(role) ? 140 : "criteria".equals(role) ? 360 : 240);
	}

	/**
	 * 18 px for an empty status, otherwise the wrapped height plus 4, never below 18.
	 */
	private int statusHeight() {
		return status.isBlank() ? 18 : Math.max(18, labelHeight(status, editorWidth() - 48) + 4);
	}

	private int selectAllY(Panel panel) { return searchY(panel, "screen.lorvifen.admin.data_list") + 24; }

	/**
	 * Live check set for the current target and section, created empty on first use, so edits
	 * through it persist.
	 */
	private Set<String> checked() {
		return checkedTargets.computeIfAbsent(targetId() + ":" + section, k -> new LinkedHashSet<>());
	}

	/**
	 * Keeps only ids present in the section entries. The revision is bumped only when something
	 * was removed.
	 */
	private void pruneChecks() {
		Set<String> ids = new HashSet<>();
		for (JsonElement e : sectionEntries()) if (e.isJsonObject()) ids.add(string(e.getAsJsonObject(), "id", ""));
		if (checked().retainAll(ids)) checkRevision++;
	}

	/**
	 * Works only on entries matching the current search. If all of them are checked it unchecks
	 * them, otherwise it checks them all; checks on hidden entries are left alone.
	 */
	private void toggleAll() {
		if (batch.active()) return;
		List<JsonObject> filtered = filtered(sectionEntries(), entrySearch);
		boolean all = !filtered.isEmpty() && filtered.stream().allMatch(e -> checked().contains(string(e, "id", "")));
		for (JsonObject e : filtered) {
			String id = string(e, "id", "");
			if (all) checked().remove(id);
			else checked().add(id);
		}
		checkRevision++;
		rebuildKeepingFields();
	}

	private void rebuildKeepingFields() { rememberNavigationFields(); init(); }

	/**
	 * Shows completed/total, a floored percent, and a running, stopped or confirmed state, plus
	 * the queued count when there is one.
	 */
	private String progressLabel() {
		String state = tr(batch.stopped() ? "screen.lorvifen.admin.progress.stopped"
			: batch.active() ? "screen.lorvifen.admin.progress.running"
				: "screen.lorvifen.admin.progress.confirmed");
		if (batch.queued() > 0) {
			state += " · " + I18n.get("screen.lorvifen.admin.progress.queued", batch.queued());
		}
		return I18n.get("screen.lorvifen.admin.progress.label", batch.completed(),
			batch.total(), (int) Math.floor(batch.progress() * 100.0), state);
	}

	/**
	 * 0 until a batch has been started, so the panels use the full height.
	 */
	private int progressHeight() {
		return batch.total() == 0 ? 0 : labelHeight(progressLabel(), Math.min(420, editorWidth() - 48)) + 18;
	}

	/**
	 * Draws an 8 px bar just above the status line, with the progress label above it. The colour
	 * shows stopped, running or finished.
	 */
	private void renderBatchProgress(GuiGraphicsExtractor graphics) {
		if (batch.total() == 0) return;
		int x = 24;
		int w = Math.min(420, editorWidth() - 48);
		int y = editorHeight() - 12 - statusHeight() - 10;
		int color = batch.stopped() ? 0xFFFF8B8B : batch.active() ? 0xFF8DB7FF : 0xFFA7FF70;
		graphics.fill(x, y, x + w, y + 8, 0xFF151C24);
		graphics.outline(x, y, w, 8, 0xFF617080);
		// Example: a 420 px bar at progress 0.5 fills floor(418 × 0.5) = 209 px.
		int fill = (int) Math.floor((w - 2) * batch.progress());
		if (fill > 0) graphics.fill(x + 1, y + 1, x + 1 + fill, y + 7, color);
		EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(progressLabel()), x, y - 4 - labelHeight(progressLabel(), w), w, color, false);
	}

	private String batchProgress() {
		return I18n.get("screen.lorvifen.admin.batch_progress", batch.completed(), batch.total());
	}

	/**
	 * Live criteria set for the current target and selected entry, created empty on first use.
	 */
	private Set<String> criteria() {
		return checkedCriteria.computeIfAbsent(targetId() + ":" + selectedEntryId, k -> new LinkedHashSet<>());
	}

	/**
	 * Opens a check dropdown of the entry's criteria with an "all" option. Choosing "all" clears
	 * the set; any other option toggles it.
	 */
	private void openCriteria(Button anchor) {
		JsonObject entry = selectedEntry();
		if (entry == null) return;
		List<EditorInlineDropdown.Option> options = new ArrayList<>();
		options.add(new EditorInlineDropdown.Option("", tr("screen.lorvifen.admin.all_criteria")));
		for (JsonElement e : array(entry, "criteria")) options.add(new EditorInlineDropdown.Option(e.getAsString(), e.getAsString()));
		EditorDropdownLayer.openChecks(this, font, anchor, options,
			id -> id.isEmpty() ? criteria().isEmpty() : criteria().contains(id), editorWidth(), editorHeight(), renderScale(), id -> {
				if (id.isEmpty()) criteria().clear();
				else if (!criteria().remove(id)) criteria().add(id);
			});
	}

	/**
	 * Called each frame to advance the batch. It stops the batch if the view left its target or
	 * section or if it timed out, fires a due refresh, and sends the next key the batch releases.
	 */
	private void pumpBatch() {
		long now = System.nanoTime();
		if (batch.active() && (!Objects.equals(batchTarget, targetId()) || !batchSection.equals(section))) {
			batch.stop();
			scheduleBatchRefresh();
		}
		// A timeout also schedules a refresh and rebuilds so the disabled controls update.
		if (batch.timedOut(now)) {
			batch.stop();
			scheduleBatchRefresh();
			status = "!" + batchProgress() + " · " + tr("screen.lorvifen.admin.batch_timeout");
			init();
			return;
		}
		// The refresh fires once the nanoTime deadline has passed. The difference test stays
		// correct even if nanoTime wraps.
		if (!batch.active() && batchRefreshAt != 0L && now - batchRefreshAt >= 0L) {
			batchRefreshAt = 0L;
			UUID target = targetId();
			if (target != null) DrmAdminNetwork.requestSnapshot(target);
		}
		// poll yields at most one key per call, so one key goes out per frame at most.
		String key = batch.poll(now);
		if (key != null) {
			UUID target = targetId();
			if (target == null) {
				batch.stop();
				scheduleBatchRefresh();
				return;
			}
			// The snapshot's current revision travels with each key, and applyBatchResponse
			// matches the reply's previousRevision against it.
			batchRevision = longValue(snapshot, "revision", 0L);
			DrmAdminNetwork.mutateBatch(target, batchRevision, batchSection, batch.action(), key, batch.value());
		}
	}

	/**
	 * Converts drag coordinates and deltas to logical units, then offers the drag to the multiline
	 * scrollbar, ownerFlow, summaries, lists and finally the base screen.
	 */
	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		if (EditorDropdownLayer.drag(this, y)) return true;
		double scale = renderScale();
		x /= scale;
		y /= scale;
		if (storedTextBox != null && EditorMultilineScrollbar.dragged(storedTextBox, x, y, button)) return true;
		if (ownerFlow.drag(x, y, button) || summaryDocuments.dragged(x, y, button)) return true;
		if (playerList.mouseDragged(x, y, button) || categoryList.mouseDragged(x, y, button)
			|| entryList.mouseDragged(x, y, button)) return true;
		return super.mouseDragged(x, y, button, dx / scale, dy / scale);
	}

	/**
	 * Non-short-circuit | lets every component end its drag even when an earlier one took the
	 * release.
	 */
	@Override
	public boolean mouseReleased(double x, double y, int button) {
		boolean consumed = EditorDropdownLayer.release(this)
			| EditorMultilineScrollbar.released(storedTextBox, button) | ownerFlow.release(button)
			| summaryDocuments.released(button)
			| playerList.mouseReleased(button) | categoryList.mouseReleased(button)
			| entryList.mouseReleased(button);
		boolean nativeReleased = super.mouseReleased(x / renderScale(), y / renderScale(), button);
		return consumed || nativeReleased;
	}

	/**
	 * Locks editing and asks for a snapshot 650 ms later, through pumpBatch.
	 */
	private void scheduleBatchRefresh() {
		awaitingRefresh = true;
		batchRefreshAt = System.nanoTime() + 650_000_000L;
	}

	/**
	 * Settles the in-flight key from a batch reply. Replies for another target, section or key, or
	 * from a different starting revision, are ignored.
	 */
	private void applyBatchResponse(boolean success, String code, String payload) {
		if (!batch.waiting()) return;
		JsonObject reply = parse(payload);
		if (!String.valueOf(batchTarget).equals(string(reply, "targetId", ""))
			|| !batchSection.equals(string(reply, "section", ""))
			|| !Objects.equals(batch.inFlight(), string(reply, "key", ""))
			|| longValue(reply, "previousRevision", -1L) != batchRevision) return;
		// Accepted only when the local snapshot is still at batchRevision and the reply reports
		// exactly one revision higher, e.g. 41 then 42.
		boolean accepted = success && Objects.equals(batchTarget, targetId())
			&& batchRevision == longValue(snapshot, "revision", -1L)
			&& longValue(reply, "revision", -1L) == batchRevision + 1L;
		if (accepted) {
			// Moving the local revision forward lets the next key be sent against 42 without
			// waiting for a full snapshot.
			snapshot.addProperty("revision", longValue(reply, "revision", 0L));
			checked().remove(batch.inFlight());
			checkRevision++;
		}
		batch.acknowledge(accepted, "queued".equals(code), System.nanoTime());
		status = (accepted ? "" : "!") + batchProgress() + " · "
			+ responseText(success, code).replaceFirst("^!", "");
		// When the batch has finished or stopped, a refresh is scheduled and controls are rebuilt.
		if (!batch.active()) {
			scheduleBatchRefresh();
			init();
		}
	}

	/**
	 * A view of one list. entries and labels hold the filtered rows in order, index maps id to row
	 * position, and byId covers the whole source.
	 */
	private record CachedRows(JsonArray source, String query, String kind, Object language, List<JsonObject> entries,
		List<List<Component>> labels, Map<String, Integer> index, Map<String, JsonObject> byId) { }

	/**
	 * Compared by identity, so a language change rebuilds the row labels.
	 */
	private Object rowLanguage() { return Language.getInstance(); }

	private boolean matchesRows(CachedRows cached, JsonArray source, String query, String kind) {
		return cached != null && cached.source() == source && cached.query().equals(query)
			&& cached.kind().equals(kind) && cached.language() == rowLanguage();
	}

	/**
	 * Reuses the cache only for the same players array instance; a new snapshot gives a new array.
	 */
	private CachedRows playerRowsForView() {
		JsonArray source = array(snapshot, "players");
		if (matchesRows(cachedPlayers, source, playerSearch, "players")) return cachedPlayers;
		return cachedPlayers = buildRows(source, playerSearch, "players");
	}

	private CachedRows entryRowsForView() {
		JsonArray source = sectionEntries();
		if (matchesRows(cachedEntries, source, entrySearch, section)) return cachedEntries;
		return cachedEntries = buildRows(source, entrySearch, section);
	}

	/**
	 * Builds the filtered view and its labels. Players show an online marker and state; entries
	 * show title, a coloured subtitle and, for currency, the id and a balance line.
	 */
	private CachedRows buildRows(JsonArray source, String query, String kind) {
		List<JsonObject> values = List.copyOf(filtered(source, query));
		List<List<Component>> labels = new ArrayList<>();
		Map<String, Integer> index = new HashMap<>();
		Map<String, JsonObject> byId = new HashMap<>();
		// byId covers every object in the source, not just the filtered ones.
		for (JsonElement element : source) {
			if (element.isJsonObject()) {
				JsonObject row = element.getAsJsonObject();
				byId.put(string(row, "id", ""), row);
			}
		}
		// Duplicate ids overwrite earlier index entries, so the last match wins.
		for (int i = 0; i < values.size(); i++) {
			JsonObject row = values.get(i);
			index.put(string(row, "id", ""), i);
			if ("players".equals(kind)) {
				boolean online = string(row, "online", false);
				labels.add(List.of(LorvifenGameEditorText.literal((online ? "[o] " : "[x] ")
					+ string(row, "title", "")), LorvifenGameEditorText.color(LorvifenGameEditorText.literal(
					tr(online ? "screen.lorvifen.admin.online" : "screen.lorvifen.admin.offline")),
					online ? 0xFFA7FF70 : 0xFFFFA870)));
			} else {
				List<Component> text = new ArrayList<>();
				text.add(LorvifenGameEditorText.literal(entryTitle(row)));
				text.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(
					"currency".equals(kind) ? string(row, "id", "") : entrySubtitle(row)), 0xFF8DB7FF));
				if ("currency".equals(kind)) {
					text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.admin.currency.balance") + ": "
						+ longValue(row, "value", 0L)));
				}
				labels.add(List.copyOf(text));
			}
		}
		return new CachedRows(source, query, kind, rowLanguage(), values, List.copyOf(labels),
			Map.copyOf(index), Map.copyOf(byId));
	}

	/**
	 * Tab labels with an unavailable marker for missing modules, cached until the language changes
	 * or init clears them.
	 */
	private List<List<Component>> categoryLabels() {
		if (cachedCategoryLabels == null || cachedCategoryLanguage != rowLanguage()) {
			cachedCategoryLanguage = rowLanguage();
			List<List<Component>> labels = new ArrayList<>();
			for (Tab tab : TABS) {
				List<Component> text = new ArrayList<>();
				text.add(LorvifenGameEditorText.literal(tr(tab.labelKey())));
				if (!moduleAvailable(tab.module())) text.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.admin.unavailable")));
				labels.add(List.copyOf(text));
			}
			cachedCategoryLabels = List.copyOf(labels);
		}
		return cachedCategoryLabels;
	}

	/**
	 * Updates the select-all label and checked state only when the rows, check revision or batch
	 * activity changed since the last paint, then copies them onto its paint record.
	 */
	private void updateSelectAll(CachedRows view) {
		if (selectAllButton == null) return;
		if (paintedRows != view || paintedCheckRevision != checkRevision || paintedBatchActive != batch.active()) {
			paintedRows = view;
			paintedCheckRevision = checkRevision;
			paintedBatchActive = batch.active();
			paintedCheckLabel = tr("screen.lorvifen.admin.select_filtered") + " · " + checked().size();
			paintedAllChecked = !view.entries().isEmpty() && view.entries().stream()
				.allMatch(e -> checked().contains(string(e, "id", "")));
			selectAllButton.setMessage(LorvifenGameEditorText.literal(paintedCheckLabel));
		}
		for (StyledButton paint : styledButtons) {
			if (paint.button == selectAllButton) {
				paint.label = paintedCheckLabel;
				paint.selected = paintedAllChecked;
				break;
			}
		}
		// Disabled for an empty view, during a batch, or while a refresh is awaited.
		selectAllButton.active = !view.entries().isEmpty() && !batch.active() && !awaitingRefresh;
	}
}
