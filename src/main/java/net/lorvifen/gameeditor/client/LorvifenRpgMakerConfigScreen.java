/*
 * Builds the game editor's configuration screen: a navigation list of tabs on the left, a
 * scrollable content area for the selected tab, and a footer holding Save or Apply plus Close.
 * Every `init` call, including each `rebuild`, clears all widget lists and recreates tab buttons,
 * the tab's content and the footer from the working settings fields, which are read from disk only
 * once. Addon tabs build their widgets through a `Context` adapter, so their buttons, fields and
 * frames go into the same lists that drawing, hit testing and scroll extent use. All coordinates
 * are in layout space: rendering scales the pose by the layout scale and input handlers divide the
 * mouse position by it. Content is drawn shifted up by `contentScroll`, so content hit tests add
 * the scroll offset back, while chrome buttons (tabs and footer) are never scrolled.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.ReloadPolicySettings;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabDescriptor;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabRegistry;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.lorvifen.gameeditor.layout.ConfigScreenLayout;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.layout.UiRenderStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.neoforged.fml.ModList;

import org.joml.Matrix3x2fStack;

/**
 * Screen for core reload policy, client UI style, keybind toggles, the admin tab and any
 * registered addon tabs; widgets are invisible buttons whose look is drawn by this class.
 */
public final class LorvifenRpgMakerConfigScreen extends LorvifenEditorScreen {
	private static final String CORE_TAB_ID = "core";
	private static final String KEYBINDS_TAB_ID = "keybinds";
	private final EditorHoverTextController hover = new EditorHoverTextController();
	/**
	 * Left edge of the content area relative to the panel: 250 when the panel is at least 800
	 * wide, otherwise 190, which leaves room for the navigation list.
	 */
	private int contentX() { return layout().panelWidth() >= 800 ? 250 : 190; }
	/**
	 * Usable content width after a 44 px right margin; for example a 900 wide panel gives 900 -
	 * 250 - 44 = 606.
	 */
	private int contentWidth() { return layout().panelWidth() - contentX() - 44; }
	/**
	 * Width of each of the two core-tab columns, which are separated by a 28 px gap and capped at
	 * 300; 606 gives (606 - 28) / 2 = 289, and a 700 panel gives (466 - 28) / 2 = 219.
	 */
	private int coreColumnWidth() { return Math.min(300, (contentWidth() - 28) / 2); }
	/**
	 * Navigation list of tab titles; `addTabButtons` feeds it entries and bounds, and input
	 * handlers give it the first chance at clicks, wheel and drags.
	 */
	private final EditorLabelList configTabRows = new EditorLabelList().editorEntries(true).centered(true);
	private int tabPageStart;
	private final ArrayDeque<Integer> tabPages = new ArrayDeque<>();

	private final Screen parent;
	/**
	 * Every button and switch created since the last `init`, with its geometry and label; drawing
	 * and hit testing walk this list instead of the widget framework's own rendering.
	 */
	private final List<StyledButton> buttons = new ArrayList<>();
	private final List<ConfigTabEntry> tabs = new ArrayList<>();
	/**
	 * Working copies of the settings; edits only change these fields until a save writes them to
	 * disk.
	 */
	private boolean reloadOnTrigger = true;
	private boolean manualReloadCommand = true;
	private UiRenderStyle editorUiStyle = UiRenderStyle.DRAWING;
	private ClientUiAtlasVariant editorUiAtlas = ClientUiAtlasVariant.DEFAULT;
	private boolean uiSoundsEnabled = true;
	private int editorTextColor = 0xD8DDE8;
	private boolean editorTextShadowEnabled;
	private boolean adminKeybindEnabled;
	private boolean questJournalKeybindEnabled;
	private boolean statsKeybindEnabled;
	private boolean battleworksLockOnEnabled;
	/**
	 * Set on the first load so later rebuilds keep unsaved edits instead of rereading the files.
	 */
	private boolean loaded;
	/**
	 * Message shown above the footer; it is cleared when another tab is selected.
	 */
	private String status = "";
	private String selectedTabId = CORE_TAB_ID;
	private LorvifenConfigTab activeAddonTab;
	/**
	 * One tab instance per addon id, kept across rebuilds so an addon tab keeps its state while
	 * the screen is open; all are discarded in `closeToParent`.
	 */
	private final Map<String, LorvifenConfigTab> addonSessions = new HashMap<>();
	private final List<FieldStyle> fields = new ArrayList<>();
	private final List<FrameChoice> frames = new ArrayList<>();
	private EditBox focusedField;
	private final Set<Button> tabButtons = new HashSet<>();
	private Button selectedTabButton;
	/**
	 * Identity set of the current footer buttons, so `addFooter` can remove exactly these before
	 * laying the footer out again.
	 */
	private final Set<Button> footerButtons = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Status value the footer was last laid out for; a mismatch in `renderContent` triggers a new
	 * footer layout because the status height changes `footerReserve`.
	 */
	private String footerStatus = "";
	/**
	 * Buttons created while `buildingChrome` is set (tab buttons and footer buttons); they keep
	 * their given width, are drawn unscrolled and are hit-tested before content.
	 */
	private final Set<Button> chromeButtons = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Help and tooltip regions placed in content coordinates; they also extend the scroll extent
	 * through `contentBottom`.
	 */
	private final EditorHoverTextController contentHover = new EditorHoverTextController();
	private final List<EditorFormStyle.Caption> captions = new ArrayList<>();
	private boolean buildingChrome;
	private boolean contentDragging;
	/**
	 * Offset of the content area below the panel top; `addTabButtons` sets it to 84 on every
	 * build.
	 */
	private int contentTop = 96;
	private int contentScroll;
	/**
	 * Extra content height announced by the core tab's palette or by addon tabs, added to what
	 * `contentBottom` measures from widgets; reset to 0 in `init`.
	 */
	private int announcedContentHeight;
	/**
	 * Height kept clear at the panel bottom for footer buttons and status text; computed in
	 * `addFooter` and used by the viewport and divider.
	 */
	private int footerReserve = 30;
	/**
	 * Distance from the scrollbar thumb top to the grab point, kept while dragging so the thumb
	 * does not jump.
	 */
	private int contentGrab;
	/**
	 * Palette origin and the color row, recorded by `addCoreWidgets` and read by `drawCoreTab` and
	 * by palette clicks.
	 */
	private int paletteX;
	private int paletteY;
	private int colorRowY;
	/**
	 * Last mouse position in layout coordinates, used to draw hover state in the navigation list.
	 */
	private int configMouseX;
	private int configMouseY;
	/**
	 * Visible content rectangle: from 8 px left of the content edge and 4 px above `contentTop` to
	 * 16 px from the panel's right edge, ending above the footer reserve; the height is kept at
	 * least 1 so the scrollbar math never gets zero.
	 */
	private LabelFlowLayout.Cell contentViewport() { return new LabelFlowLayout.Cell(0, layout().x() + contentX() - 8, layout().y() + contentTop - 4, layout().panelWidth() - contentX() - 16, Math.max(1, layout().panelHeight() - contentTop - footerReserve - 8)); }
	/**
	 * Lowest edge of any content item, in screen coordinates: non-chrome buttons plus 8, fields as
	 * 20 tall plus 8, frames plus 8, captions at 11 px per wrapped line plus 8, and help regions
	 * plus 8, but never above the announced height.
	 */
	private int contentBottom() {
		int bottom = layout().y() + contentTop + announcedContentHeight;
		for (StyledButton b : buttons) if (!chromeButtons.contains(b.button)) bottom = Math.max(bottom, b.y + b.height + 8);
		for (FieldStyle f : fields) bottom = Math.max(bottom, f.y + 28);
		for (FrameChoice f : frames) bottom = Math.max(bottom, f.y + f.height + 8);
		for (EditorFormStyle.Caption c : captions) bottom = Math.max(bottom, c.y() + EditorFormStyle.wrap(this.font, c.text(), c.width()).size() * 11 + 8);
		return Math.max(bottom, contentHover.contentBottom() + 8);
	}
	/**
	 * Scrollbar over the viewport whose total height is the content bottom measured from the
	 * viewport top, kept at least 1.
	 */
	private EditorListScrollbar.Geometry contentBar() { LabelFlowLayout.Cell v = contentViewport(); return EditorListScrollbar.of(v.x(), v.y(), v.width(), v.height(), Math.max(1, contentBottom() - v.y()), v.height(), contentScroll); }
	/**
	 * Keeps the scroll offset between 0 and the bar's maximum, so shrinking content or a resize
	 * cannot leave the view past the end.
	 */
	private void clampContent() { contentScroll = Math.max(0, Math.min(contentScroll, contentBar().maxScroll())); }
	/**
	 * Queues a plain caption and returns the y below it: 11 px per wrapped line plus 6, so two
	 * lines give y + 28.
	 */
	private int caption(String value, int x, int y, int width) { captions.add(new EditorFormStyle.Caption(x, y, width, value, false)); return y + EditorFormStyle.wrap(this.font, value, width).size() * 11 + 6; }
	/**
	 * Adds a core-column switch and its hover text: a title-and-body help region when the language
	 * has a `_help` entry for the key, otherwise the label alone; returns the y for the next row
	 * after an 8 px gap.
	 */
	private int configSwitch(int x, int y, String key, String fallback, boolean value, Button.OnPress action) {
		Button control = addSwitch(x, y, coreColumnWidth(), tr(key, fallback), value, action);
		if (Language.getInstance().has(key + "_help")) help(x, y, coreColumnWidth(), control.getHeight(), key, key + "_help");
		else contentHover.addRegion(x, y, coreColumnWidth(), control.getHeight(), () -> tr(key, fallback));
		return y + control.getHeight() + 8;
	}

	/**
	 * Removes the previous footer from the widget tree, `buttons` and `chromeButtons` before
	 * recreating it, so repeated calls from `renderContent` do not stack footers.
	 */
	private void addFooter() {
		for (Button button : List.copyOf(footerButtons)) this.removeWidget(button);
		buttons.removeIf(footerButton -> footerButtons.contains(footerButton.button));
		chromeButtons.removeAll(footerButtons);
		footerButtons.clear();
		footerStatus = status;
		ConfigTabEntry selected = selectedTab();
		List<String> labels = new ArrayList<>();
		// Core, keybinds or no selection get Save; an addon tab gets Apply only if it asks for
		// one, otherwise the footer has Close alone.
		if (selected == null || selected.core() || selected.keybinds()) labels.add(tr("lorvifen.config.save", "Save"));
		else if (activeAddonTab != null && activeAddonTab.hasApplyButton()) labels.add(tr("lorvifen.config.apply", "Apply"));
		labels.add(tr("lorvifen.config.close", "Close"));
		ConfigScreenLayout.View view = layout();
		LabelFlowLayout.Flow flow = ConfigScreenLayout.footerActions(view, labels, this.font::width);
		// Status text wraps at 292 px with 10 px lines plus 6; the reserve is the larger of the
		// button flow and status heights plus 10, and the button row is placed so its flow ends 10
		// px above the panel bottom.
		int statusHeight = status.isBlank() ? 0 : EditorFormStyle.wrap(this.font, status, 292).size() * 10 + 6; footerReserve = Math.max(flow.bottom() + 10, statusHeight + 10); int by = view.y() + view.panelHeight() - 10 - flow.bottom(); buildingChrome = true;
		// The last label is always Close; any other label applies the selected tab. The buttons
		// are built as chrome so they keep the flow's width.
		for (LabelFlowLayout.Cell cell : flow.cells()) { boolean close = cell.index() == labels.size() - 1; footerButtons.add(addButton(cell.x(), by + cell.y(), cell.width(), labels.get(cell.index()), b -> { if (close) closeToParent(); else applySelectedTab(); })); } buildingChrome = false;
	}

	public LorvifenRpgMakerConfigScreen(Screen parent) { super(LorvifenGameEditorText.literal("Lorvifen RPG Maker Config")); this.parent = parent; }

	/**
	 * Rebuilds everything from the working fields, in order: clear lists, load settings once,
	 * refresh tabs, tab buttons as chrome, selected tab content, footer, then clamp the scroll.
	 */
	@Override protected void init() {
		super.clearWidgets(); buttons.clear(); tabButtons.clear(); chromeButtons.clear(); footerButtons.clear(); captions.clear(); selectedTabButton = null; fields.clear(); frames.clear(); focusedField = null; hover.clearRegions(); contentHover.clearRegions(); announcedContentHeight = 0; loadSettingsIfNeeded(); refreshTabs();
		int w = layout().panelWidth(); int h = layout().panelHeight(); int x = layout().x(); int y = layout().y(); buildingChrome = true; addTabButtons(x, y, w); buildingChrome = false;
		ConfigTabEntry selected = selectedTab();
		if (selected != null && !selected.core()) {
			// An addon tab is created from its descriptor on first visit and reused afterwards;
			// each build gets a fresh `Context` with the current panel geometry.
			if (selected.keybinds()) { activeAddonTab = null; addKeybindWidgets(x + contentX(), y + contentTop); } else { activeAddonTab = addonSessions.computeIfAbsent(selected.id(), id -> selected.descriptor().create()); activeAddonTab.init(new Context(x, y, w, h)); }
		} else { activeAddonTab = null; addCoreWidgets(x + contentX(), y + contentTop); }
		// The footer comes after content so it is laid out with the latest status; clamping
		// handles content that is shorter than before.
		addFooter(); clampContent();
	}

	@Override public List<? extends GuiEventListener> children() { return super.children(); }
	@Override public void render(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) { renderScreen(graphics, mouseX, mouseY, partialTick); }

	/**
	 * Computed again on each call from the current screen size and GUI scale, so a resize takes
	 * effect without cached state.
	 */
	private ConfigScreenLayout.View layout() { return ConfigScreenLayout.of(this.width, this.height, Minecraft.getInstance().getWindow().getGuiScale()); }
	/**
	 * Scales drawing by the layout scale and divides the mouse position the same way, so all later
	 * code works in layout coordinates; the finally block pops the matrix even if drawing throws.
	 */
	private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { float factor = (float) layout().scale(); Matrix3x2fStack pose = graphics.pose(); pose.pushMatrix(); pose.scale(factor, factor); try { renderContent(graphics, (int) (mouseX / factor), (int) (mouseY / factor), partialTick); } finally { pose.popMatrix(); } }
	private void renderContent(GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
		configMouseX = mouseX;
		configMouseY = mouseY;
		// Status may change outside `addFooter` (saves, palette clicks, addon callbacks), so the
		// footer is laid out again when its recorded status differs.
		if (!footerStatus.equals(status)) addFooter();
		final int w = layout().panelWidth();
		final int h = layout().panelHeight();
		final int x = layout().x();
		final int y = layout().y();
		clampContent();
		// Full-screen translucent backdrop behind the panel.
		graphics.fill(0, 0, layout().width(), layout().height(), 0xEE111820);
		DrmUiSkinRenderer.withAtlas(editorUiAtlas.location(), () -> {
		drawPanel(graphics, x, y, w, h);
		graphics.nextStratum();
		graphics.pose().pushMatrix();
		graphics.pose().translate(0.0F, 0.0F);
		try {
			graphics.text(this.font, tr("lorvifen.config.title", "Lorvifen RPG Maker - Config"), x + 24, y + 22, DrmTextColor.legacy(0xA7FF70), false);
		drawTabLabels(graphics, x, y, w);
		drawDivider(graphics, x + 20, y + h - footerReserve - 8, w - 40);
		// Clips content to the viewport, then shifts it up by the scroll offset; content receives
		// mouse Y plus the offset so hover checks match the shifted drawing.
		LabelFlowLayout.Cell v = contentViewport(); GuiPoseScissor.push(graphics, v.x(), v.y(), v.width(), v.height());
		graphics.pose().pushMatrix(); graphics.pose().translate(0.0F, -contentScroll); try {
			ConfigTabEntry selected = selectedTab();
			if (selected != null && !selected.core()) {
				if (selected.keybinds()) drawKeybindTab(graphics, x + contentX(), y + contentTop, w - contentX() - 44);
				else if (activeAddonTab != null) activeAddonTab.render(new Context(x, y, w, h), graphics, mouseX, mouseY + contentScroll, partialTick);
			} else drawCoreTab(graphics, x + contentX(), y + contentTop, w - contentX() - 44);
			// Uses the skinned text field frame when the renderer draws one, otherwise a dark fill
			// and outline of the 20 px outer frame, then the edit box on top.
			for (FieldStyle f : fields) { if (!DrmUiSkinRenderer.drawClientTextField(graphics, f.x, f.y, f.width, 20, f.box == focusedField)) { graphics.fill(f.x, f.y, f.x + f.width, f.y + 20, 0xff141b25); graphics.outline(f.x, f.y, f.width, 20, 0xff617080); } graphics.nextStratum(); f.box.extractRenderState(graphics, mouseX, mouseY + contentScroll, partialTick); }
			for (FrameChoice f : frames) {
				DrmUiSkinRenderer.drawPanel(graphics, editorUiStyle, DrmUiSkinRenderer.FrameRole.MAIN, f.x, f.y, f.width, f.height, 0xff20252d, 0xff48515f);
				// Frame choices reporting themselves selected get a highlight outline inset by 2
				// px.
				if (f.selected.getAsBoolean()) graphics.outline(f.x + 2, f.y + 2, f.width - 4, f.height - 4, 0xffa7ff70);
				f.preview.accept(graphics);
				drawWrapped(graphics, f.label, f.x + 5, f.y + f.labelY, f.width - 10, DrmUiTextColors.primary());
			}
			// Content pass: draws only non-chrome buttons, inside the scissor and scroll shift.
			drawButtons(graphics, mouseX, mouseY + contentScroll, true);
		} finally { graphics.nextStratum(); graphics.pose().popMatrix(); graphics.disableScissor(); }
		// Scrollbar, status text and chrome buttons are drawn after the scissor is removed and
		// without the scroll shift.
		EditorListScrollbar.draw(graphics, contentBar(), contentDragging);
		if (!status.isBlank()) drawWrapped(graphics, status, x + 32, y + h - footerReserve + 4, 292, 0xffa7ff70);
		drawButtons(graphics, mouseX, mouseY);
		// Tooltips from `hover` take priority; content help is shown only when no such tooltip was
		// drawn.
		if (!hover.render(graphics, this.font, mouseX, mouseY, layout().width(), layout().height(), false)) {
			contentHover.renderScrolled(graphics, this.font, mouseX, mouseY, layout().width(), layout().height(), v.x(), v.y(), v.width(), v.height(), contentScroll, false);
		}
		} finally {
			graphics.nextStratum();
			graphics.pose().popMatrix();
		}
		});
	}

	/**
	 * Left-click dispatch in priority order: navigation list, tab rows, chrome buttons, scrollbar,
	 * then content items in content coordinates (fields, frame choices, palette, content buttons).
	 */
	@Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
		mouseX /= layout().scale(); mouseY /= layout().scale();
		if (button != 0) return false;
		// The list may consume the click itself; only when it does not is the row under the mouse
		// used to switch tabs.
		if (configTabRows.mouseClicked(mouseX, mouseY, button)) return true;
		int navIndex = configTabRows.at(mouseX, mouseY);
		// Switching tabs clears the status and scroll offset before rebuilding.
		if (navIndex >= 0 && navIndex < tabs.size()) { selectedTabId = tabs.get(navIndex).id(); status = ""; contentScroll = 0; rebuild(); return true; }
		// The loop runs over a copy because a press can rebuild and replace `buttons`.
		for (StyledButton b : List.copyOf(buttons)) if (chromeButtons.contains(b.button) && b.button.active && inside(mouseX, mouseY, b.x, b.y, b.width, b.height)) { invokeButtonPress(b.press, b.button); return true; }
		// A click on the scrollbar starts a drag and jumps the thumb under the grab point.
		EditorListScrollbar.Geometry bar = contentBar(); if (bar.contains(mouseX, mouseY)) { contentDragging = true; contentGrab = bar.grabOffset(mouseY); contentScroll = EditorListScrollbar.scrollFromMouse(bar, mouseY, contentGrab); return true; }
		// From here the mouse Y is in content coordinates, matching where content items were
		// placed before scrolling.
		LabelFlowLayout.Cell v = contentViewport(); if (!v.contains(mouseX, mouseY)) return false; mouseY += contentScroll;

		focusedField = null;
		// Each field's focus follows whether it was hit, so a click elsewhere unfocuses all
		// fields.
		for (FieldStyle f : fields) { boolean hit = inside(mouseX, mouseY, f.x, f.y, f.width, 20); f.box.setFocused(hit); if (hit) focusedField = f.box; }
		if (focusedField != null) {
			for (FieldStyle f : fields) if (f.box == focusedField) {
				// The click is clamped into the edit box's inner area (x + 6 to x + width - 7, y +
				// 5 to y + 14), so a click on the frame border still places the cursor.
				focusedField.mouseClicked(Math.max(f.x + 6, Math.min(f.x + f.width - 7, mouseX)), Math.max(f.y + 5, Math.min(f.y + 14, mouseY)), button);
			}
			this.setFocused(focusedField);
			return true;
		}
		for (FrameChoice f : List.copyOf(frames)) if (inside(mouseX, mouseY, f.x, f.y, f.width, f.height)) { f.press.onPress(f.button); return true; }
		// On the core tab a click inside the palette picks the editor text color.
		if ((selectedTab() == null || selectedTab().core()) && inside(mouseX, mouseY, paletteX, paletteY, coreColumnWidth(), 46)) {
			// The offset inside the palette, together with its width and 46 px height, picks the
			// color; the choice is only shown until saved.
			editorTextColor = EditorRgbPalette.colorAt((int) mouseX - paletteX, (int) mouseY - paletteY, coreColumnWidth(), 46);
			status = tr("lorvifen.config.client_ui.text_color_preview", "Editor text color selected. Save to apply.");
			return true;
		}
		// Chrome buttons were already handled above, so only content buttons are checked here.
		for (StyledButton b : List.copyOf(buttons)) if (!chromeButtons.contains(b.button) && b.button.active && inside(mouseX, mouseY, b.x, b.y, b.width, b.height)) { invokeButtonPress(b.press, b.button); return true; }
		return false;
	}

	/**
	 * The save shortcut comes first, then Escape (key code 256) closes, then a focused field gets
	 * the key; otherwise the default handling may move focus.
	 */
	@Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (EditorShortcutController.save(this, keyCode, modifiers, this::applySelectedTab)) return true;
		if (keyCode == 256) { closeToParent(); return true; }
		if (focusedField != null && focusedField.keyPressed(keyCode, scanCode, modifiers)) return true;
		boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
		// Focus may have moved by keyboard navigation; if it landed on a content button or field,
		// the scroll is adjusted to bring it into view.
		GuiEventListener focus = getFocused(); focusedField = focus instanceof EditBox box ? box : null;
		LabelFlowLayout.Cell v = contentViewport();
		// A button above the view is aligned to the view top; one below is aligned to the bottom,
		// but one taller than the view is aligned by its top instead.
		for (StyledButton b : buttons) if (b.button == focus && !chromeButtons.contains(b.button)) { if (b.y < v.y() + contentScroll) contentScroll = b.y - v.y(); else if (b.y + b.height > v.y() + v.height() + contentScroll) contentScroll = b.y + Math.min(b.height, v.height()) - v.y() - v.height(); }
		for (FieldStyle f : fields) if (f.box == focus) { if (f.y < v.y() + contentScroll) contentScroll = f.y - v.y(); else if (f.y + 20 > v.y() + v.height() + contentScroll) contentScroll = f.y + 20 - v.y() - v.height(); }
		clampContent(); return handled;
	}
	private double renderScale() { return layout().scale(); }
	private int layoutWidth() { return layout().width(); }
	private int layoutHeight() { return layout().height(); }
	@Override public void mouseMoved(double x, double y) { super.mouseMoved(x / renderScale(), y / renderScale()); }
	/**
	 * The navigation list takes the wheel first and forces a rebuild because its visible rows
	 * change; otherwise each wheel step of 1 moves content by 30 px, with a positive value
	 * scrolling up.
	 */
	@Override public boolean mouseScrolled(double x, double y, double dx, double dy) { x /= layout().scale(); y /= layout().scale(); if (configTabRows.wheel(x, y, dy)) { rebuild(); return true; } if (!contentViewport().contains(x, y)) return false; contentScroll = (int) (contentScroll - Math.round(dy * 30)); clampContent(); return true; }
	/**
	 * List drags rebuild for the same reason; a scrollbar drag maps the scaled mouse Y back to a
	 * scroll offset.
	 */
	@Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if (configTabRows.mouseDragged(x / layout().scale(), y / layout().scale(), button)) { rebuild(); return true; } if (contentDragging && button == 0) { contentScroll = EditorListScrollbar.scrollFromMouse(contentBar(), y / layout().scale(), contentGrab); return true; } return false; }
	/**
	 * Returns true only when a scrollbar drag was in progress, ending it.
	 */
	@Override public boolean mouseReleased(double x, double y, int button) { if (configTabRows.mouseReleased(button)) return true; boolean result = contentDragging; contentDragging = false; return result; }

	/**
	 * Reads the reload policy JSON, the client UI style settings and the keybind toggles into the
	 * working fields; missing JSON keys default to true.
	 */
	private void loadSettingsIfNeeded() {
		if (loaded) return;
		loaded = true;
		JsonObject serverRoot = ReloadPolicySettings.loadOrCreate(gameDirectory());
		reloadOnTrigger = boolValue(serverRoot, "reloadOnTrigger", true);
		manualReloadCommand = boolValue(serverRoot, "manualReloadCommand", true);
		editorUiStyle = ClientUiStyleSettings.load(gameDirectory());
		editorUiAtlas = ClientUiStyleSettings.atlasVariant();
		uiSoundsEnabled = ClientUiStyleSettings.soundsEnabled();
		editorTextColor = ClientUiStyleSettings.textColorRgb();
		editorTextShadowEnabled = ClientUiStyleSettings.textShadowEnabled();
		// The keybind settings are loaded first so the `enabled` queries below read the current
		// file.
		DrmKeybindSettings.load(gameDirectory());
		adminKeybindEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.ADMIN);
		questJournalKeybindEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.QUEST_JOURNAL);
		statsKeybindEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.STATS);
		battleworksLockOnEnabled = DrmKeybindSettings.enabled(DrmKeybindSettings.Feature.BATTLEWORKS_LOCK_ON);
	}

	/**
	 * Rebuilds the tab list in insertion order: core, admin, keybinds, then each registered
	 * descriptor; if the selected id is no longer present, core is selected.
	 */
	private void refreshTabs() {
		tabs.clear();
		tabs.add(new ConfigTabEntry(CORE_TAB_ID, "Core", 0, null));
		tabs.add(new ConfigTabEntry("admin", tr("lorvifen.config.admin.tab", "Admin"), 5, new LorvifenConfigTabDescriptor("admin", "lorvifen.config.admin.tab", 5, DrmAdminConfigTab::new)));
		tabs.add(new ConfigTabEntry(KEYBINDS_TAB_ID, tr("lorvifen.config.keybinds.tab", "Keybinds"), 10, null));
		for (LorvifenConfigTabDescriptor descriptor : LorvifenConfigTabRegistry.all())
			tabs.add(new ConfigTabEntry(descriptor.id(), tr(descriptor.title(), descriptor.title()), descriptor.sortOrder(), descriptor));
		if (selectedTab() == null) selectedTabId = CORE_TAB_ID;
	}

	/**
	 * Linear search by id; returns null when no tab matches.
	 */
	private ConfigTabEntry selectedTab() { for (ConfigTabEntry tab : tabs) if (tab.id().equals(selectedTabId)) return tab; return null; }
	/**
	 * Creates an invisible chrome button over each visible navigation row, clipped to between 84
	 * px below the panel top and 44 px above its bottom with a height of at least 1; the list
	 * draws these rows itself.
	 */
	private void addTabButtons(int x, int y, int width) {
		contentTop = 84;
		configTabRows.entries(tabs.stream().map(entry -> List.of(LorvifenGameEditorText.literal(entry.title()))).toList());
		configTabRows.bounds(this.font, x + 20, y + 84, contentX() - 40, layout().panelHeight() - 128);
		for (LabelFlowLayout.Cell cell : configTabRows.visibleRows()) {
			ConfigTabEntry tab = tabs.get(cell.index());
			int top = Math.max(y + 84, cell.y()); int bottom = Math.min(y + layout().panelHeight() - 44, cell.y() + cell.height());
			Button button = addButton(cell.x(), top, cell.width(), tab.title(), pressed -> { selectedTabId = tab.id(); status = ""; contentScroll = 0; rebuild(); });
			button.setHeight(Math.max(1, bottom - top));
			tabButtons.add(button); if (tab.id().equals(selectedTabId)) selectedTabButton = button;
		}
	}

	private void drawTabLabels(GuiGraphicsExtractor graphics, int x, int y, int width) {
		DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + contentX() - 12, y + 50, layout().panelHeight() - 94, 0xff556172);
		graphics.text(this.font, tr("lorvifen.config.navigation", "Settings"), x + 24, y + 50, DrmTextColor.legacy(0xff8db7ff), false);
		// The selected index is -1 when no tab matches, so no row is highlighted.
		ConfigTabEntry selected = selectedTab(); int index = tabs.indexOf(selected); configTabRows.draw(graphics, this.font, index, configMouseX, configMouseY);
		if (selected != null) graphics.text(this.font, selected.title(), x + contentX(), y + 50, DrmTextColor.legacy(0xffa7ff70), false);
		drawDivider(graphics, x + contentX(), y + 68, width - contentX() - 44);
	}

	/**
	 * Queues a heading caption and returns the y below it: 11 px per wrapped heading line plus 14.
	 */
	private int section(String value, int x, int y, int width) { captions.add(new EditorFormStyle.Caption(x, y, width, value, true)); return y + EditorFormStyle.wrapCaption(this.font, value, width).size() * 11 + 14; }
	/**
	 * Builds the two core-tab columns: the left holds reload policy switches, UI style, atlas and
	 * sounds; the right holds text shadow and the color palette. Each control changes its working
	 * field and rebuilds so its label or switch shows the new value.
	 */
	private void addCoreWidgets(final int x, final int y) {
		int cy = section(tr("lorvifen.config.core.server_title", "Server-side JSON policy"), x, y, coreColumnWidth());
		cy = configSwitch(x, cy, "lorvifen.config.core.trigger", "Reload JSON on trigger", reloadOnTrigger, b -> { reloadOnTrigger = !reloadOnTrigger; rebuild(); });
		cy = configSwitch(x, cy, "lorvifen.config.core.manual", "Manual reload command", manualReloadCommand, b -> { manualReloadCommand = !manualReloadCommand; rebuild(); });
		cy = section(tr("lorvifen.config.client_ui.title", "Client UI"), x, cy + 12, coreColumnWidth());
		String styleLabel = tr("lorvifen.config.client_ui.style", "Editor UI style"); cy = caption(styleLabel, x, cy, coreColumnWidth());
		Button style = addButton(x, cy, coreColumnWidth(), editorUiStyle.texture() ? tr("lorvifen.config.ui_style.texture", "Texture") : tr("lorvifen.config.ui_style.drawing", "Drawing"), b -> { editorUiStyle = editorUiStyle.next(); rebuild(); });
		help(x, cy, coreColumnWidth(), style.getHeight(), "lorvifen.config.client_ui.style", "lorvifen.config.client_ui.style_help"); cy += style.getHeight() + 8;
		cy = caption(tr("lorvifen.config.client_ui.atlas", "Editor UI atlas"), x, cy, coreColumnWidth());
		Button atlas = addButton(x, cy, coreColumnWidth(), editorUiAtlas.fallbackName(), b -> { editorUiAtlas = editorUiAtlas.next(); rebuild(); });
		help(x, cy, coreColumnWidth(), atlas.getHeight(), "lorvifen.config.client_ui.atlas", "lorvifen.config.client_ui.atlas_help"); cy += atlas.getHeight() + 8;
		configSwitch(x, cy, "lorvifen.config.client_ui.sounds", "DRM GUI sounds", uiSoundsEnabled, b -> { uiSoundsEnabled = !uiSoundsEnabled; rebuild(); });
		// The right column starts one column width plus the 28 px gap to the right, at the same
		// top as the left column.
		paletteX = x + coreColumnWidth() + 28; int right = section(tr("lorvifen.config.text_appearance", "Text appearance"), paletteX, y, coreColumnWidth());
		right = configSwitch(paletteX, right, "lorvifen.config.client_ui.text_shadow", "Editor text shadow", editorTextShadowEnabled, b -> { editorTextShadowEnabled = !editorTextShadowEnabled; rebuild(); });
		right = caption(tr("lorvifen.config.client_ui.text_color", "Editor text color"), paletteX, right + 8, coreColumnWidth()); colorRowY = right;
		// Reset is a 60 px button at the right end of the color row and restores the initial text
		// color.
		Button reset = addButton(paletteX + coreColumnWidth() - 60, right, 60, tr("lorvifen.config.client_ui.text_color_reset", "Reset"), b -> { editorTextColor = 0xD8DDE8; status = tr("lorvifen.config.client_ui.text_color_preview", "Editor text color selected. Save to apply."); rebuild(); });
		// The palette starts 10 px below the color row, which is at least 24 px tall.
		paletteY = right + Math.max(24, reset.getHeight()) + 10;
		// The help region spans the color row and the 46 px palette; the announced height keeps
		// the palette plus an 8 px margin inside the scroll extent.
		help(paletteX, right, coreColumnWidth(), paletteY - right + 46, "lorvifen.config.client_ui.text_color", "lorvifen.config.client_ui.text_color_help"); announcedContentHeight = Math.max(announcedContentHeight, paletteY + 54 - y);
	}
	private void help(int x, int y, int width, int height, String title, String body) { contentHover.addRegion(x, y, width, height, () -> tr(title, title), () -> tr(body, body)); }

	/**
	 * One switch per keybind feature; the lock-on switch appears only when that mod is loaded.
	 */
	private void addKeybindWidgets(int x, int y) {
		int cy = caption(tr("lorvifen.config.keybinds.description", "Disabled features ignore input and do not report key conflicts."), x, y, layout().panelWidth() - contentX() - 44);
		cy = configSwitch(x, cy, "lorvifen.config.keybinds.open_admin", "Open DRM Admin", adminKeybindEnabled, b -> { adminKeybindEnabled = !adminKeybindEnabled; rebuild(); });
		cy = configSwitch(x, cy, "lorvifen.config.keybinds.open_quests", "Open Quest Journal", questJournalKeybindEnabled, b -> { questJournalKeybindEnabled = !questJournalKeybindEnabled; rebuild(); });
		cy = configSwitch(x, cy, "lorvifen.config.keybinds.open_stats", "Open Stats", statsKeybindEnabled, b -> { statsKeybindEnabled = !statsKeybindEnabled; rebuild(); });
		if (ModList.get().isLoaded("lorvifen_battleworks")) {
			configSwitch(x, cy, "lorvifen.config.keybinds.battleworks_lock_on", "BattleWorks Lock-on (R)", battleworksLockOnEnabled, b -> { battleworksLockOnEnabled = !battleworksLockOnEnabled; rebuild(); });
		}
	}

	private void addKeybindSwitch(int x, int y, String label, boolean enabled, Button.OnPress press) { addSwitch(x, y, 250, label, enabled, press); }

	/**
	 * Draws the divider in the middle of the 28 px column gap, the captions, the hex text, a 36 by
	 * 24 swatch with alpha forced opaque, and the palette.
	 */
	private void drawCoreTab(GuiGraphicsExtractor graphics, int x, int y, int width) {
		DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + coreColumnWidth() + 14, y, Math.max(1, contentBottom() - y), 0xff556172);
		EditorFormStyle.captions(graphics, this.font, captions);
		graphics.text(this.font, EditorRgbPalette.hex(editorTextColor), paletteX, colorRowY + 6, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
		graphics.fill(paletteX + coreColumnWidth() - 102, colorRowY, paletteX + coreColumnWidth() - 66, colorRowY + 24, 0xff000000 | editorTextColor); graphics.outline(paletteX + coreColumnWidth() - 102, colorRowY, 36, 24, 0xff9dc5ff);
		EditorRgbPalette.draw(graphics, paletteX, paletteY, coreColumnWidth(), 46);
	}

	/**
	 * The keybind switches themselves are drawn by `drawButtons`, so only captions are drawn here.
	 */
	private void drawKeybindTab(GuiGraphicsExtractor graphics, int x, int y, int width) { EditorFormStyle.captions(graphics, this.font, captions); }

	/**
	 * Saves server policy and client UI settings independently so one failure does not block the
	 * other; the server JSON cache is cleared only after a successful policy save.
	 */
	private void saveSettings() {
		String serverStatus;
		try { Path gameDirectory = gameDirectory(); ReloadPolicySettings.save(gameDirectory, reloadOnTrigger, manualReloadCommand); ServerJsonStorage.clearCache(); serverStatus = "server saved"; }
		catch (IOException e) { serverStatus = "server failed: " + e.getMessage(); }
		String clientStatus;
		try { ClientUiStyleSettings.save(gameDirectory(), editorUiStyle, editorUiAtlas, uiSoundsEnabled, editorTextColor, editorTextShadowEnabled); clientStatus = "client UI saved"; }
		catch (IOException e) { clientStatus = "client UI failed: " + e.getMessage(); }
		// A failure is detected by the word "failed" in either part, and then both parts are
		// appended to the translated error message.
		status = (serverStatus.contains("failed") || clientStatus.contains("failed")) ? tr("lorvifen.config.save_failed", "Could not save settings.") + " " + serverStatus + "; " + clientStatus : tr("lorvifen.config.saved", "Settings saved.");
		rebuild();
	}

	private void saveKeybindSettings() {
		try {
			DrmKeybindSettings.save(gameDirectory(), adminKeybindEnabled, false, questJournalKeybindEnabled, statsKeybindEnabled, battleworksLockOnEnabled);
			status = tr("lorvifen.config.keybinds.saved", "Client keybind settings saved.");
		} catch (IOException exception) {
			status = tr("lorvifen.config.keybinds.save_failed", "Could not save keybind settings") + ": " + exception.getMessage();
		}
		rebuild();
	}

	/**
	 * Discards every addon session before leaving, so tabs can release what they hold.
	 */
	private void closeToParent() {
		addonSessions.values().forEach(LorvifenConfigTab::discard); addonSessions.clear();
		Minecraft.getInstance().gui.setScreen(parent);
	}
	private void rebuild() { this.init(); }
	/**
	 * Chrome buttons keep the requested width; others shrink to the label width plus 20, clamped
	 * between 24 and that width, for example a 40 px label in a 300 px slot gives 60. The height
	 * comes from wrapping the label in that width.
	 */
	private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
		int measuredWidth = buildingChrome ? width : buttonWidth(label, width);
		int height = EditorLabelUi.controlHeight(this.font, LorvifenGameEditorText.literal(label), measuredWidth, 12);
		Button button = this.addRenderableWidget(new InvisibleButton(x, y, measuredWidth, height, press)); button.setMessage(LorvifenGameEditorText.literal(label)); buttons.add(new StyledButton(button, x, y, measuredWidth, height, label, press, false, false)); if (buildingChrome) chromeButtons.add(button); return button;
	}
	private int buttonWidth(String label, int maximum) { return Math.max(24, Math.min(maximum, this.font.width(label) + 20)); }
	/**
	 * The row is at least 84 wide; the label is wrapped at the label width of a one-line row, and
	 * the line count sets the height. The stored flag is the switch's on/off state, apart from
	 * whether the button is enabled.
	 */
	private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
		int rowWidth = Math.max(84, width); int labelWidth = ConfigFormLayout.switchRow(rowWidth, 1).labelWidth(); int lines = ConfigFormLayout.wrap(label, labelWidth, this.font::width).size(); int height = ConfigFormLayout.switchRow(rowWidth, lines).height();
		Button button = this.addRenderableWidget(new InvisibleButton(x, y, rowWidth, height, press)); button.setMessage(LorvifenGameEditorText.literal(label)); buttons.add(new StyledButton(button, x, y, rowWidth, height, label, press, true, active)); return button;
	}
	private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { drawButtons(graphics, mouseX, mouseY, false); }
	/**
	 * The `content` flag selects which pass runs: true draws non-chrome buttons, false draws
	 * chrome ones. Switches go to `drawSwitch`, and tab buttons are skipped because the navigation
	 * list draws them.
	 */
	private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean content) { for (StyledButton button : buttons) { if (content == chromeButtons.contains(button.button)) continue; graphics.nextStratum(); boolean hovered = inside(mouseX, mouseY, button.x, button.y, button.width, button.height); if (button.switchStyle) { drawSwitch(graphics, button, hovered); continue; } if (tabButtons.contains(button.button)) continue;
			// Falls back to a flat fill and outline when the skin renderer does not draw the
			// button.
			if (!DrmUiSkinRenderer.drawButton(graphics, editorUiStyle, button.x, button.y, button.width, button.height, button.button.active, hovered)) {
				graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, hovered ? 0xff2c3440 : 0xff20252d);
				graphics.outline(button.x, button.y, button.width, button.height, hovered ? 0xff9dc5ff : 0xff48515f);
			}
			// The label turns grey when the button is disabled.
			EditorLabelUi.drawControl(graphics, this.font, LorvifenGameEditorText.literal(button.label), button.x, button.y, button.width, button.height, 6, true, button.button.active ? DrmUiTextColors.primary() : 0xff687180, DrmUiTextColors.shadowEnabled());
		}
	}
	/**
	 * The label is centered vertically but kept at least 2 px from the top, for example a 20 px
	 * row with one line starts at y + 5. The 42 by 14 track sits at the layout's track offset;
	 * without a skin it is drawn flat, with the knob at the right end when on and at the left when
	 * off.
	 */
	private void drawSwitch(GuiGraphicsExtractor graphics, StyledButton button, boolean hovered) { ConfigFormLayout.SwitchRow form = ConfigFormLayout.switchRow(button.width, 1); int color = button.button.active ? DrmUiTextColors.primary() : 0xff687180; List<String> lines = ConfigFormLayout.wrap(button.label, form.labelWidth(), this.font::width); int labelY = button.y + Math.max(2, (button.height - lines.size() * 10) / 2); for (String line : lines) { graphics.text(this.font, line, button.x, labelY, DrmTextColor.legacy(color), DrmUiTextColors.shadowEnabled()); labelY += 10; } graphics.nextStratum(); int trackW = 42; int trackH = 14; int trackX = button.x + form.trackX(); int trackY = button.y + (button.height - trackH) / 2; if (DrmUiSkinRenderer.drawSwitch(graphics, editorUiStyle, trackX, trackY, trackW, trackH, button.active, button.button.active)) { graphics.nextStratum(); return; } graphics.fill(trackX, trackY, trackX + trackW, trackY + trackH, !button.button.active ? 0xff252930 : button.active ? 0xff2a5d34 : 0xff303640); graphics.outline(trackX, trackY, trackW, trackH, !button.button.active ? 0xff48515f : button.active ? 0xffa7ff70 : 0xff687180); int knobX = button.active ? trackX + trackW - 12 : trackX + 2; graphics.fill(knobX, trackY + 2, knobX + 9, trackY + trackH - 2, !button.button.active ? 0xff687180 : button.active ? 0xffa7ff70 : 0xffaeb7c5); }
	private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) { DrmUiSkinRenderer.drawMainPanel(graphics, editorUiStyle, x, y, width, height, 0xb51f2228, 0xff3a3f4a); }
	private void drawDivider(GuiGraphicsExtractor graphics, int x, int y, int width) {
		graphics.nextStratum();
		DrmUiSkinRenderer.drawDivider(graphics, editorUiStyle, x, y, width, 0x553a3f4a);
		if (!editorUiStyle.texture()) graphics.fill(x, y + 1, x + width, y + 2, 0x221f5c9a);
	}
	/**
	 * Falls back to the working directory when there is no client instance.
	 */
	private Path gameDirectory() { Minecraft minecraft = Minecraft.getInstance(); return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath(); }
	/**
	 * A null object or missing key gives the fallback, and so does any runtime exception from
	 * converting the value.
	 */
	private static boolean boolValue(JsonObject object, String key, boolean fallback) { try { return object != null && object.get(key) != null ? object.get(key).getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; } }
	/**
	 * Inclusive on all edges, so a box covers width + 1 by height + 1 points.
	 */
	private static boolean inside(double x, double y, int left, int top, int width, int height) { return x >= left && x <= left + width && y >= top && y <= top + height; }

	/**
	 * Forwards an admin policy reply only to an admin session already created by visiting that
	 * tab; otherwise the reply is dropped.
	 */
	public void receiveAdminPolicy(boolean success, String code, String payload) { LorvifenConfigTab tab = addonSessions.get("admin"); if (tab instanceof DrmAdminConfigTab admin) admin.receive(success, code, payload); }

	private int drawWrapped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color) { graphics.nextStratum(); for (String line : ConfigFormLayout.wrap(text, width, this.font::width)) { graphics.text(this.font, line, x, y, DrmTextColor.legacy(color), DrmUiTextColors.shadowEnabled()); y += 10; } graphics.nextStratum(); return y; }
	private static String tr(String key, String fallback) { return LorvifenGameEditorText.translateOrFallback(key, fallback); }
	private static void invokeButtonPress(Button.OnPress press, Button button) { if (press != null && button != null) { press.onPress(button); } }
	/**
	 * Footer and shortcut entry point for saving: core and keybinds save to disk, while an addon
	 * tab gets `apply` with a panel origin computed by centering the panel in the layout.
	 */
	private void applySelectedTab() {
		ConfigTabEntry selected = selectedTab();
		if (selected == null || selected.core()) saveSettings();
		else if (selected.keybinds()) saveKeybindSettings();
		else if (activeAddonTab != null) activeAddonTab.apply(new Context((layoutWidth() - layout().panelWidth()) / 2, (layoutHeight() - layout().panelHeight()) / 2, layout().panelWidth(), layout().panelHeight()));
	}
	@Override public void onClose() { closeToParent(); }
	/**
	 * Typed characters go only to the focused field.
	 */
	@Override public boolean charTyped(char c, int modifiers) { return focusedField != null && focusedField.charTyped(c, modifiers); }

	/**
	 * The coordinates describe the 20 px outer frame; the edit box itself sits inset inside it.
	 */
	private record FieldStyle(EditBox box, int x, int y, int width) {}
	private record FrameChoice(Button button, int x, int y, int width, int height, int labelY, String label,
			BooleanSupplier selected, Consumer<GuiGraphicsExtractor> preview, Button.OnPress press) {}
	/**
	 * `active` is the switch's on/off state; `button.active` is whether the control is enabled.
	 */
	private record StyledButton(Button button, int x, int y, int width, int height, String label, Button.OnPress press,
			boolean switchStyle, boolean active) {}
	/**
	 * The descriptor is null for the core and keybinds entries, which are recognised by id.
	 */
	private record ConfigTabEntry(String id, String title, int sortOrder, LorvifenConfigTabDescriptor descriptor) { boolean core() { return CORE_TAB_ID.equals(id); } boolean keybinds() { return KEYBINDS_TAB_ID.equals(id); } }

	/**
	 * Gives addon tabs the panel geometry and widget factories bound to this screen, so their
	 * widgets join the same drawing, input and scroll lists; a new instance is made for each
	 * build, render and apply.
	 */
	private final class Context implements LorvifenConfigTabContext {
		private final int x;
		private final int y;
		private final int width;
		private final int height;

		private Context(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
		@Override public int panelX() { return x; }
		@Override public int panelY() { return y; }
		@Override public int panelWidth() { return width; }
		@Override public int panelHeight() { return height; }
		/**
		 * Absolute content position, unlike the screen's own `contentX` which is relative to the
		 * panel.
		 */
		@Override public int contentX() { return x + LorvifenRpgMakerConfigScreen.this.contentX(); }
		@Override public int contentY() { return y + contentTop; }
		@Override public int contentWidth() { return LorvifenRpgMakerConfigScreen.this.contentWidth(); }
		/**
		 * The visible viewport height, not the scrollable content height.
		 */
		@Override public int contentHeight() { return contentViewport().height(); }
		@Override public Font font() { return LorvifenRpgMakerConfigScreen.this.font; }
		@Override public Path gameDirectory() { return LorvifenRpgMakerConfigScreen.this.gameDirectory(); }
		@Override public Button addButton(int x, int y, int width, String label, Button.OnPress press) { return LorvifenRpgMakerConfigScreen.this.addButton(x, y, width, label, press); }
		@Override public Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) { return LorvifenRpgMakerConfigScreen.this.addSwitch(x, y, width, label, active, press); }
		/**
		 * Creates a borderless edit box inset 6 px horizontally and 5 px vertically, 10 px tall,
		 * inside a 20 px frame that the screen draws; the responder receives each change.
		 */
		@Override public EditBox addTextField(int x, int y, int width, String value, int maxLength, Consumer<String> changed) { EditBox field = new EditBox(LorvifenRpgMakerConfigScreen.this.font, x + 6, y + 5, width - 12, 10, LorvifenGameEditorText.literal("")); field.setBordered(false); field.setMaxLength(maxLength); field.setValue(value); field.setResponder(changed); fields.add(new FieldStyle(field, x, y, width)); return LorvifenRpgMakerConfigScreen.this.addRenderableWidget(field); }
		/**
		 * The label sits 14 px above the requested bottom, and the frame grows to fit the wrapped
		 * label plus 4; for example a 60 px request puts the label at 46, and a 20 px label height
		 * grows the frame to 70.
		 */
		@Override public Button addFrameChoice(int x, int y, int width, int height, String label, BooleanSupplier selected, Consumer<GuiGraphicsExtractor> preview, Button.OnPress press) { int labelY = Math.max(0, height - 14); int actualHeight = Math.max(height, labelY + EditorLabelUi.height(LorvifenRpgMakerConfigScreen.this.font, LorvifenGameEditorText.literal(label), width - 10) + 4); Button button = LorvifenRpgMakerConfigScreen.this.addRenderableWidget(new InvisibleButton(x, y, width, actualHeight, press)); button.setMessage(LorvifenGameEditorText.literal(label)); frames.add(new FrameChoice(button, x, y, width, actualHeight, labelY, label, selected, preview, press)); return button; }
		@Override public void addHelpRegion(int x, int y, int width, int height, String title, String description) { contentHover.addRegion(x, y, width, height, () -> title, () -> description); }
		/**
		 * Only grows the announced height during a build, and treats negative values as 0.
		 */
		@Override public void setContentHeight(int height) { announcedContentHeight = Math.max(announcedContentHeight, Math.max(0, height)); }
		/**
		 * A null status is stored as an empty string, which hides the status line.
		 */
		@Override public void setStatus(String status) { LorvifenRpgMakerConfigScreen.this.status = status == null ? "" : status; }
		@Override public void rebuild() { LorvifenRpgMakerConfigScreen.this.rebuild(); }
	}

}
