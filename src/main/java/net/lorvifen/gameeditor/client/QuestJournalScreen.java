/*
 * Shows a quest journal screen built from a view model. A layout profile read from the model's gui
 * JSON places panels on a design-size stage, which is scaled to fit the window. The left side
 * lists filtered quests under collapsible pack and chapter headers. The right side shows the
 * selected quest's title, description, objectives, rewards and action buttons. Every frame
 * recomputes the layout and then draws panels, authored media, filter tabs, the list and the
 * details. While drawing, the screen stores the list hit rows and scrollbar geometry that the
 * later mouse handlers test against. Query, filter, selection, scroll offsets and collapse sets
 * live in fields, so they survive redraws and snapshots applied through applySnapshot. Track,
 * accept, abandon, refresh and close actions are sent through QuestNetwork; the model itself is
 * never edited here.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.LayoutImageFit;
import net.lorvifen.gameeditor.layout.UiTextureOpacity;
import net.lorvifen.gameeditor.quest.QuestJournalUiProfile;
import net.lorvifen.gameeditor.quest.QuestJournalViewModel;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds all journal state for one open screen. Layout-derived fields are rewritten by
 * computeLayout, while the user's own choices stay in their fields until the screen closes.
 */
final class QuestJournalScreen extends DrmCustomBackgroundScreen {
    
    /**
     * Tells the three kinds of list row apart: pack header, chapter header (CATEGORY) and
     * selectable quest row.
     */
    private enum DisplayKind {
        PACK,
        CATEGORY,
        QUEST
    }

    /**
     * Loads and caches images for the stage background, authored image elements and filter icons.
     * It is cleared both in onClose and in removed.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("quest_journal_runtime");
    private final QuestObjectiveTargetRenderer objectiveTargetRenderer = new QuestObjectiveTargetRenderer();
    /**
     * Replaced as a whole by applySnapshot. The constructor substitutes an empty model for null,
     * so it is never null afterwards.
     */
    private QuestJournalViewModel model;
    /**
     * Starts as a profile built from an empty object. computeLayout rebuilds it from model.gui()
     * on every call, so this value only matters before the first layout.
     */
    private QuestJournalUiProfile profile = QuestJournalUiProfile.from(new JsonObject());
    private EditBox searchBox;
    /**
     * Set by the search box responder, with null turned into "". Filtering trims and lowercases it
     * before matching.
     */
    private String query = "";
    private String filter = "all";
    /**
     * Quest id of the current selection, or "" when there is none. selected() still hides it if
     * the quest stops matching the query or filter.
     */
    private String selectedId = "";
    /**
     * Pixel offset into the stacked list rows. renderList and clampScroll keep it between 0 and
     * maxDisplayScroll.
     */
    private int scroll;
    /**
     * Draws labels that may overflow their box. It gets first chance at every click, drag, release
     * and wheel event before the screen's own handling.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Scrollbar geometry captured during the last render. It stays null until the first frame
     * draws a bar, so click handling checks it for null.
     */
    private EditorListScrollbar.Geometry journalBar;
    private EditorListScrollbar.Geometry objectiveBar;
    /**
     * 0 means no bar is being dragged, 1 means the journal list bar and 2 means the objectives
     * bar. The value also selects which bar draws in its dragging style.
     */
    private int draggingCompleteBar;
    /**
     * The grab offset returned when the bar was pressed. It is handed back to scrollFromMouse on
     * each drag move, so every move is converted with the same grab point.
     */
    private int completeBarGrab;
    /**
     * Area under the objectives heading, set during rendering. The wheel scrolls objectives
     * instead of the list when the pointer is inside it.
     */
    private Rect objectiveBody = Rect.EMPTY;
    private int objectiveScroll;
    /**
     * Sum of all objective row heights plus the gaps between them, without a trailing gap. It is
     * reset to 0 when no quest or no objectives panel is shown.
     */
    private int objectiveContentHeight;
    /**
     * Makes sure QuestNetwork.closeJournal is sent at most once, even if onClose runs again.
     */
    private boolean closeSent;
    /**
     * Pack keys are the pack id, or "__missing" / "__other" for entries without one. Chapter keys
     * are "packKey|chapterId", so the same chapter id in two packs collapses separately.
     */
    private final Set<String> collapsedPacks = new HashSet<>();
    private final Set<String> collapsedCategories = new HashSet<>();
    /**
     * Rebuilt on every list render. Rows that lie wholly above the viewport are skipped, and
     * drawing stops at the first row below it, so only rows that reach into the list area can be
     * clicked.
     */
    private final List<JournalHitRow> journalHitRows = new ArrayList<>();

    
    /**
     * Stage rectangle in screen pixels, centred in the window.
     */
    private int stageX, stageY, stageW, stageH;
    /**
     * Design size of the stage, taken from the profile. Element coordinates are in these units and
     * are turned into pixels through scaled().
     */
    private int layoutSourceW = 800;
    private int layoutSourceH = 450;
    /**
     * Clamped to the range 0.25 to 1, so the stage shrinks on small windows but never grows past
     * its design size.
     */
    private double layoutScale = 1.0D;
    /**
     * Screen-space rectangles of the profile elements. A hidden element gets Rect.EMPTY, which
     * also makes every hit test on it fail.
     */
    private Rect tabsRect = Rect.EMPTY;
    private Rect searchRect = Rect.EMPTY;
    private Rect listRect = Rect.EMPTY;
    private Rect titleRect = Rect.EMPTY;
    private Rect descriptionRect = Rect.EMPTY;
    private Rect objectivesRect = Rect.EMPTY;
    private Rect rewardsRect = Rect.EMPTY;
    private Rect trackRect = Rect.EMPTY;
    private Rect acceptRect = Rect.EMPTY;
    private Rect abandonRect = Rect.EMPTY;
    private Rect refreshRect = Rect.EMPTY;
    private Rect closeRect = Rect.EMPTY;
    private QuestJournalUiProfile.Element tabsElement, searchElement, listElement, titleElement, descriptionElement, objectivesElement, rewardsElement, trackElement, acceptElement, abandonElement, refreshElement, closeElement;
    /**
     * Minimum height of a quest row, and the gap below every list row, both already scaled.
     * computeLayout sets both from the list element.
     */
    private int rowHeight = 38;
    private int rowGap = 3;

    QuestJournalScreen(QuestJournalViewModel model) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.quest_journal.title"));
        // A null model becomes an empty view model, so later code can call model methods without
        // null checks.
        this.model = model == null ? new QuestJournalViewModel("", List.of(), new JsonObject()) : model;
        // Picks the first quest in sorted filter order when nothing valid is selected yet.
        ensureSelection();
    }

    /**
     * Installs a newer model while keeping the query, filter, collapse state and, if still valid,
     * the selection.
     */
    void applySnapshot(QuestJournalViewModel next) {
        if (next == null) return;
        // The earlier id is kept so ensureSelection only replaces it when the new snapshot has no
        // matching quest with that id under the current query and filter.
        String previous = selectedId;
        this.model = next;
        this.selectedId = previous;
        ensureSelection();
        // Clamps the list scroll because the new snapshot may have fewer rows. init then rebuilds
        // the search box with the restored query.
        clampScroll();
        init();
    }

    @Override protected void init() {
        // Removes every widget before rebuilding, so repeated init calls do not stack up search
        // boxes.
        clearLocalWidgets();
        computeLayout();
        // When the search element is hidden, no search box is created and searchBox stays null.
        // The placeholder and focus code check for that.
        if (searchRect.empty()) return;
        int inset = scaled(7), vertical = scaled(4);
        // The box sits inside its panel, inset by 7 and 4 scaled pixels, with a floor of 40 by 10
        // pixels so a tiny panel still gives a usable field.
        searchBox = new EditBox(font, searchRect.x + inset, searchRect.y + vertical, Math.max(40, searchRect.width - inset * 2), Math.max(10, searchRect.height - vertical * 2), LorvifenGameEditorText.translatable("screen.lorvifen.quest_journal.search"));
        // The value is restored from query, so text typed earlier survives re-init. The box has no
        // border of its own because componentPanel draws the panel behind it.
        searchBox.setMaxLength(96); searchBox.setValue(query); searchBox.setBordered(false);
        // Each edit jumps the list back to the top and checks the selection again, which may move
        // it to the first quest that still matches.
        searchBox.setResponder(value -> { query = value == null ? "" : value; scroll = 0; ensureSelection(); }); addRenderableWidget(searchBox);
    }

    @Override public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderJournal(graphics, mouseX, mouseY, partialTick);
    }

    private void renderJournal(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick){ renderJournalWithTilePolicy(graphics, mouseX, mouseY, partialTick); }
    /**
     * Draws in back-to-front order. Later layers (filters, list, details, widgets, tooltip) land
     * on top of the panels drawn first.
     */
    private void renderJournalWithTilePolicy(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick){

        // Layout is recomputed every frame, so a new profile from a snapshot or a changed window
        // size applies without waiting for init.
        computeLayout(); completeLabels.beginFrame();

        graphics.fill(0, 0, width, height, profile.backdropColor());
        // When the skin draws the main surface, the plain panel and the authored background image
        // are both skipped.
        boolean textured = GuiSpriteComponentSkin.drawMainSurface(graphics, profile.renderProfile().atScale(layoutScale), stageX, stageY, stageW, stageH, profile.stageColor());
        if (!textured) {
            panel(graphics, new Rect(stageX, stageY, stageW, stageH), profile.stageColor(), profile.stageBorderColor());
            renderStageBackground(graphics);
        }
        // The seven content panels are drawn with the profile colours, or with the listed
        // fallbacks when the profile gives none.
        componentPanel(graphics, "quest_tabs", tabsRect, tabsElement.fillColor(-434428623), tabsElement.borderColor(-11840670));
        componentPanel(graphics, "quest_search", searchRect, searchElement.fillColor(-15459547), searchElement.borderColor(-10853005));
        componentPanel(graphics, "quest_list", listRect, listElement.fillColor(-434428623), listElement.borderColor(-11840670));
        componentPanel(graphics, "quest_title", titleRect, titleElement.fillColor(-434428623), titleElement.borderColor(-11840670));
        componentPanel(graphics, "quest_description", descriptionRect, descriptionElement.fillColor(-434428623), descriptionElement.borderColor(-11840670));
        componentPanel(graphics, "quest_objectives", objectivesRect, objectivesElement.fillColor(-434428623), objectivesElement.borderColor(-11840670));
        componentPanel(graphics, "quest_rewards", rewardsRect, rewardsElement.fillColor(-434428623), rewardsElement.borderColor(-11840670));
        renderAuthoredMedia(graphics);
        renderFilters(graphics, mouseX, mouseY);
        renderList(graphics, mouseX, mouseY);
        // The target renderer is reset before the objectives draw their targets, so the tooltip
        // drawn after super.render belongs to this frame's targets only.
        objectiveTargetRenderer.beginFrame();
        renderDetails(graphics, mouseX, mouseY);
        // The placeholder shows only while the query is blank and the search box is unfocused. Its
        // y position assumes text 8 pixels tall, centred in the search panel.
        if (query.isBlank() && searchBox != null && !isFocused(searchBox)) graphics.text(font, tr("screen.lorvifen.quest_journal.search"), searchRect.x + scaled(7), centeredTextY(searchRect), DrmTextColor.legacy(searchElement.color("placeholderColor", -7498075)), false);
        // super.render draws the widgets, such as the search box, over the panels. The objective
        // tooltip is drawn last so it covers everything.
        super.render(graphics,mouseX,mouseY,partialTick); objectiveTargetRenderer.renderTooltip(graphics, font, mouseX, mouseY);
    }

    /**
     * Draws the profile's background image over the fallback stage panel. Nothing is drawn when no
     * image is set or the loader has no texture for it. Crop values come from the profile's crop
     * object, and each value falls back when missing or unreadable.
     */
    private void renderStageBackground(GuiGraphicsExtractor graphics) { String image = profile.backgroundImage(); if (image.isBlank()) return;
        Identifier texture = imageAssetLoader.texture(image); if (texture == null) return; int[] size = imageAssetLoader.size(image); JsonObject crop = profile.backgroundImageCrop();
        GuiImageAssetLoader.drawFitted(graphics, texture, stageX, stageY, stageW, stageH, size, bool(crop, "enabled", false), integer(crop,"x",0), integer(crop,"y",0), integer(crop,"w",0), integer(crop,"h",0), profile.backgroundImageFit(), layoutScale);
    }

    /**
     * Draws each visible image or item element in ascending "z" order, so higher z values paint
     * over lower ones. Item elements accept itemId or item, a count of at least 1, and a size from
     * itemSize or itemRenderSize with a default of 48. Image elements accept image or imagePath,
     * and imageFit defaults to stretch.
     */
    private void renderAuthoredMedia(GuiGraphicsExtractor graphics) { profile.elements().stream().filter(QuestJournalUiProfile.Element::visible).filter(element -> "image".equals(element.type()) || "item".equals(element.type())).sorted(java.util.Comparator.comparingInt(e -> e.integer("z",0))).forEach(element -> { Rect rect = screenRect(element); if (rect.empty()) return; componentPanel(graphics, element.type(), rect, element.fillColor(0), element.borderColor(0));
        if ("item".equals(element.type())) renderItem(graphics, firstNonBlank(element.string("itemId", ""), element.string("item", "")), Math.max(1, element.integer("itemCount", element.integer("count", 1))), rect, scaled(element.integer("itemSize", element.integer("itemRenderSize", 48))));
        else renderImage(graphics, firstNonBlank(element.string("image", ""), element.string("imagePath", "")), element.source(), rect, element.string("imageFit", "stretch"));
    }); }

    /**
     * Runs the tab drawing under a tile policy taken from the tabs element source, so skinned tab
     * sprites follow that element's settings.
     */
    private void renderFilters(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), tabsElement == null ? null : tabsElement.source()), () -> renderFiltersForComponentTile(graphics, mouseX, mouseY)); }
    private void renderFiltersForComponentTile(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (FilterRect slot : filterRects()) {
            // Selection wins over hover when choosing the fill colour. The border has only an
            // active and an inactive colour, with no hover colour.
            boolean selected = slot.id.equals(filter), hovered = inside(mouseX, mouseY, slot.rect);
            int fill = selected ? tabsElement.color("activeFillColor", -13346184) : hovered ? tabsElement.color("hoverFillColor", -13878451) : tabsElement.color("inactiveFillColor", -14998223);
            int border = selected ? tabsElement.color("activeBorderColor", -7489537) : tabsElement.color("inactiveBorderColor", -12037793);
            // The skin button is tried first. Only when it declines does the code draw a flat fill
            // and outline in the chosen colours.
            if (!DrmUiSkinRenderer.drawButton(graphics, profile.renderProfile().atScale(layoutScale), slot.rect.x, slot.rect.y, slot.rect.width, slot.rect.height, true, selected||hovered, UiTextureOpacity.colorAlpha(fill))) { graphics.fill(slot.rect.x, slot.rect.y, slot.rect.right(), slot.rect.bottom(), fill); graphics.outline(slot.rect.x, slot.rect.y, slot.rect.width, slot.rect.height, border); }
            // The tab label carries the number of quests under that filter, ignoring the search
            // query. See count.
            String label = tr("screen.lorvifen.quest_journal.filter." + slot.id) + " (" + count(slot.id) + ")";
            int textColor = selected ? tabsElement.color("activeTextColor", -1) : tabsElement.color("inactiveTextColor", -2564632);
            drawFilterContent(graphics, slot, label, textColor);
        }
    }
    /**
     * Draws an optional icon and the label, centred together as one group inside a tab.
     */
    private void drawFilterContent(GuiGraphicsExtractor graphics, FilterRect slot, String label, int color) {
        // Icon settings are looked up by filter id. For a filter id all, the keys would be
        // allIconMode, allIconItem and allIconImage. Any mode other than image or item draws no
        // icon.
        String mode = tabsElement.string(slot.id + "IconMode", "none").toLowerCase(java.util.Locale.ROOT);
        // The icon is capped by the tab height minus 4, by the configured iconSize and by a third
        // of the tab width. At scale 1, a 131 by 24 tab with the default size gives min(20, 14,
        // 43) = 14.
        int iconSize = Math.min(Math.min(slot.rect.height - scaled(4), scaled(tabsElement.integer("iconSize", 14))), Math.max(0, slot.rect.width / 3));
        int gap = scaled(tabsElement.integer("iconGap", 4));
        boolean icon = iconSize > 0 && ("image".equals(mode) || "item".equals(mode));
        // The text is given whatever width the icon and 6 pixels of padding leave. Its measured
        // width is capped at that value, which keeps the group from overflowing when centred.
        int textWidth = Math.min(font.width(label), Math.max(1, slot.rect.width - (icon ? iconSize + gap : 0) - scaled(6)));
        // The icon and text are centred as one group, at least 3 pixels from the left edge.
        // Example: a 131-pixel tab, 60-pixel text, 14-pixel icon and 4-pixel gap give a group of
        // 78 and a start of x + 26.
        int groupWidth = textWidth + (icon ? iconSize + gap : 0), startX = slot.rect.x + Math.max(scaled(3), (slot.rect.width - groupWidth) / 2);
        if (icon) {
            Rect iconRect = new Rect(startX, slot.rect.y + Math.max(1, (slot.rect.height - iconSize) / 2), iconSize, iconSize);
            if ("item".equals(mode)) renderItem(graphics, tabsElement.string(slot.id + "IconItem", ""), 1, iconRect, iconSize); else renderImage(graphics, tabsElement.string(slot.id + "IconImage", ""), new JsonObject(), iconRect, "contain");
            startX += iconSize + gap;
        }
        // Each tab label has its own key, such as filter:all. The available width runs to 3 pixels
        // before the tab's right edge.
        completeLabels.draw(graphics, font, "filter:" + slot.id, label, startX, slot.rect.y + 2, slot.rect.right() - startX - 3, slot.rect.height - 4, color, false, true, profile.renderProfile().atScale(layoutScale));
    }

    private record FilterRect(String id, Rect rect) {}

    /**
     * Draws the grouped quest list under a tile policy taken from the list element source.
     */
    private void renderList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), listElement == null ? null : listElement.source()), () -> renderListForComponentTile(graphics, mouseX, mouseY)); }
    private void renderListForComponentTile(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<DisplayRow> displayRows = displayRows();
        // Row heights and row count can change between frames (filter, collapse, snapshot,
        // resize), so the scroll offset is clamped again before drawing.
        journalHitRows.clear(); scroll = clamp(scroll,0,maxDisplayScroll(displayRows));
        // With no rows, only the empty message is drawn. No hit rows or scrollbar are produced, so
        // clicks in the list do nothing.
        if (displayRows.isEmpty()) { graphics.text(font, tr("screen.lorvifen.quest_journal.empty"), listRect.x + scaled(10), listRect.y + scaled(10), DrmTextColor.legacy(listElement.color("subtextColor", -5721923)), false); return; }
        // Content starts 3 scaled pixels under the list top and is shifted up by the scroll
        // offset.
        int y = listRect.y + scaled(3) - scroll;
        GuiPoseScissor.push(graphics, listRect.x, listRect.y, listRect.width, listRect.height);
        try { for (int index = 0; index < displayRows.size(); index++) {
            DisplayRow display = displayRows.get(index);
            int displayHeight = displayRowHeight(display);
            // Rows wholly above the viewport still move y down, keeping later rows in place. The
            // loop ends at the first row that starts below the list.
            if (y >= listRect.bottom()) break; if (y + displayHeight <= listRect.y) { y += displayHeight; continue; }
            if (display.kind() != DisplayKind.QUEST) {
                boolean pack = display.kind() == DisplayKind.PACK, collapsed = pack ? collapsedPacks.contains(display.key()) : collapsedCategories.contains(display.key());
                // Pack headers are inset 5 scaled pixels and chapter headers 13, while quest rows
                // further down use 21. This gives the visual nesting. The rectangle leaves out the
                // row gap, so the gap is not clickable.
                int inset = scaled(pack ? 5 : 13); Rect rect = new Rect(listRect.x + inset, y, listRect.width - inset - scaled(5), displayHeight - rowGap); int fill = inside(mouseX,mouseY,rect) ? listElement.color("categoryHoverColor", -14339001) : listElement.color(pack?"packHeaderColor":"categoryHeaderColor", pack?-14668484:-14997707);
                if (!GuiSpriteComponentSkin.drawListCard(graphics, profile.renderProfile().atScale(layoutScale), rect.x, rect.y, rect.width, rect.height, false, inside(mouseX,mouseY,rect))) graphics.fill(rect.x, rect.y, rect.right(), rect.bottom(), fill);
                // The arrow shows the collapse state. The count is the number of filtered quests
                // in the group, whether or not the group is collapsed.
                String arrow = collapsed ? "▶" : "▼"; String label = arrow + "  " + display.title() + " (" + display.count() + ")";
                EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label), rect.x + scaled(5), rect.y + 4, Math.max(1, rect.width - scaled(12)), listElement.color(pack?"packTextColor":"categoryTextColor", pack?-6437377:-1586823), false);
                // Headers store their group key so a click can toggle the matching collapse set.
                journalHitRows.add(new JournalHitRow(rect, display.kind(), display.key(), "")); y += displayHeight;
                continue;
            }
            QuestJournalViewModel.Entry entry = display.entry();
            // Quest rows are indented past the headers. Their hit rectangle also leaves out the
            // trailing row gap.
            Rect rect = new Rect(listRect.x + scaled(21), y, listRect.width - scaled(26), displayHeight - rowGap); boolean selected = entry.id().equals(selectedId);
            int fill = selected ? listElement.color("selectedColor", -13346184) : inside(mouseX,mouseY,rect) ? listElement.color("hoverColor", -13943984) : listElement.color("rowFillColor", -15196117);
            
            boolean hovered = inside(mouseX, mouseY, rect); if (!GuiSpriteComponentSkin.drawListCard(graphics, profile.renderProfile().atScale(layoutScale), rect.x, rect.y, rect.width, rect.height, selected, hovered)) graphics.fill(rect.x, rect.y, rect.right(), rect.bottom(), fill);
            int stateColor = stateColor(entry.state());
            // A 3-pixel stripe on the left edge carries the state colour, and the state label
            // below the title uses the same colour.
            graphics.fill(rect.x, rect.y, rect.x + scaled(3), rect.bottom(), stateColor);
            
            int textX = rect.x + scaled(9), maxWidth = Math.max(12, rect.width - scaled(18));
            // A tracked quest gets a star before its title. The title and state text move right by
            // the star width plus 2, and lose that much width.
            if (entry.tracked()) { String marker = "★"; graphics.text(font, marker, textX, rect.y + scaled(6), DrmTextColor.legacy(listElement.color("trackedColor", -5767312)), false); int markerWidth = font.width(marker) + scaled(2); textX += markerWidth; maxWidth = Math.max(12, maxWidth - markerWidth); }
            // The state line starts 3 pixels under the wrapped title. displayRowHeight measures
            // the same two labels to size the row.
            int titleHeight = EditorLabelUi.height(font, LorvifenGameEditorText.literal(displayTitle(entry)), maxWidth), stateTop = rect.y + scaled(6) + titleHeight + 3;
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(displayTitle(entry)), textX, rect.y + scaled(6), maxWidth, listElement.color("textColor", -920071), false);
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(stateLabel(entry.state())), textX, stateTop, maxWidth, stateColor, false);
            journalHitRows.add(new JournalHitRow(rect, DisplayKind.QUEST, "", entry.id())); y += displayHeight;
        } } finally { graphics.nextStratum(); graphics.disableScissor(); }
        // The scrollbar is drawn after the clip is released, so it can sit outside the clipped row
        // area.
        int maxScroll = maxDisplayScroll(displayRows); renderListScrollbar(graphics, displayRows.size(), Math.max(1,displayRows.size()-maxScroll));
    }
    /**
     * Height of one list row including its trailing gap. Labels are measured at the list width
     * minus 64 scaled pixels. A header measures its label with the open arrow, then adds 10, with
     * a minimum of 21. A quest row adds 14 to its title and state heights, with rowHeight as the
     * minimum. Example at scale 1: if each label measures 9, a quest row is max(38, 9 + 9 + 14 =
     * 32) + 3 = 41.
     */
    private int displayRowHeight(DisplayRow row) { int width = Math.max(1, listRect.width - scaled(64)); String label = row.kind() == DisplayKind.QUEST ? displayTitle(row.entry()) : "▼  " + row.title() + " (" + row.count() + ")"; int title = EditorLabelUi.height(font, LorvifenGameEditorText.literal(label), width); int h = row.kind() == DisplayKind.QUEST ? title + EditorLabelUi.height(font, LorvifenGameEditorText.literal(stateLabel(row.entry().state())), width) + scaled(14) : title + scaled(10); return Math.max(row.kind() == DisplayKind.QUEST ? rowHeight : scaled(21), h) + rowGap; }
    /**
     * Largest list scroll: the total row height minus the viewport, which is the list height less
     * 5 scaled pixels. Example: 500 pixels of rows in a 286-pixel list give 500 − 281 = 219.
     * Content that fits gives 0.
     */
    private int maxDisplayScroll(List<DisplayRow> rows) { int total = rows.stream().mapToInt(this::displayRowHeight).sum(); return Math.max(0, total - Math.max(1, listRect.height - scaled(5))); }
    private void renderListScrollbar(GuiGraphicsExtractor graphics, int total, int visible) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), listElement == null ? null : listElement.source()), () -> renderListScrollbarForComponentTile(graphics, total, visible)); }
    /**
     * Stores the geometry in journalBar so click and drag code can use it, and draws the bar in
     * its dragging style while bar 1 is held.
     */
    private void renderListScrollbarForComponentTile(GuiGraphicsExtractor graphics, int total, int visible) { int content = displayRows().stream().mapToInt(this::displayRowHeight).sum(); journalBar = EditorListScrollbar.of(listRect.x, listRect.y, listRect.width, listRect.height, content, Math.max(1,listRect.height-scaled(5)), scroll); EditorListScrollbar.draw(graphics, journalBar, draggingCompleteBar == 1); }

    /**
     * Draws the details column under a tile policy taken from the description element source.
     */
    private void renderDetails(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), descriptionElement == null ? null : descriptionElement.source()), () -> renderDetailsForComponentTile(graphics, mouseX, mouseY)); }
    private void renderDetailsForComponentTile(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // With no valid selection, the objective scroll state is reset and a prompt goes into the
        // title panel. Only the refresh and close buttons are drawn, since the others need a
        // quest.
        QuestJournalViewModel.Entry entry = selected(); if (entry == null) { objectiveContentHeight = 0; objectiveScroll = 0; if (!titleRect.empty()) graphics.text(font, tr("screen.lorvifen.quest_journal.select"), titleRect.x + scaled(8), centeredTextY(titleRect), DrmTextColor.legacy(titleElement.color("subtextColor", -5721923)), false); drawButton(graphics, refreshRect, refreshElement, tr("screen.lorvifen.quest_journal.refresh"), mouseX, mouseY, true); drawButton(graphics, closeRect, closeElement, tr("screen.lorvifen.quest_journal.close"), mouseX, mouseY, true); return; }
        int inset = scaled(8); if (!titleRect.empty()) {
            // The title panel holds two paragraphs: the quest title and a breadcrumb of pack,
            // chapter and state.
            completeLabels.drawParagraphs(graphics, font, "title", List.of(LorvifenGameEditorText.literal(displayTitle(entry)), LorvifenGameEditorText.literal(detailBreadcrumb(entry))), titleRect.x + inset, titleRect.y + scaled(7), titleRect.width - inset * 2, titleRect.height - scaled(12), titleElement.color("textColor", -789000), false, false, profile.renderProfile().atScale(layoutScale), 1.0F);
        }
        String sourceDescription = entry.description();
        String resolvedDescription = localized(sourceDescription);
        // The style list is built with both the source and the localized lengths, and with a flag
        // saying whether localization changed the text. The authored styles belong to the source
        // string.
        List<RichTextStyleSupport.Style> resolvedDescriptionStyles = RichTextStyleSupport.resolvedStyles(
                entry.descriptionStyles(), sourceDescription.length(), resolvedDescription.length(),
                !sourceDescription.equals(resolvedDescription));
        List<Component> description = new ArrayList<>(); description.add(RichTextDrawSupport.component(resolvedDescription, resolvedDescriptionStyles, descriptionElement.color("textColor", -3288100)));
        // Quests whose source is missing get an extra translated note under their description.
        if (entry.sourceMissing()) description.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_journal.source_missing")));
        // Neither flag set means left alignment.
        completeLabels.drawAligned(graphics, font, "description", description, descriptionRect.x + inset, descriptionRect.y + scaled(7), descriptionRect.width - inset * 2, descriptionRect.height - scaled(12), descriptionElement.color("textColor", -3288100), entry.descriptionAlignment() == TextBoxAlignment.CENTER, entry.descriptionAlignment() == TextBoxAlignment.RIGHT, profile.renderProfile().atScale(layoutScale), 1.0F);
        renderObjectives(graphics, entry, mouseX, mouseY);
        // The first line is the rewards heading. Each reward follows as "+ value xamount". When
        // the value is blank, the type is shown without its namespace, so type a:b shows as b.
        List<Component> rewards = new ArrayList<>(); rewards.add(LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_journal.rewards"))); for (QuestJournalViewModel.Reward reward : entry.rewards()) rewards.add(LorvifenGameEditorText.literal("+ " + (reward.value().isBlank() ? shortType(reward.type()) : reward.value()) + " x" + reward.amount()));
        completeLabels.drawParagraphs(graphics, font, "rewards", rewards, rewardsRect.x + inset, rewardsRect.y + scaled(7), rewardsRect.width - inset * 2, rewardsRect.height - scaled(12), rewardsElement.color("textColor", -3288100), false, false, profile.renderProfile().atScale(layoutScale), 1.0F);
        // The track button label flips with the tracked state. A click sends an empty id to
        // untrack, as handleClick shows.
        drawButton(graphics, trackRect, trackElement, entry.tracked() ? tr("screen.lorvifen.quest_journal.untrack") : tr("screen.lorvifen.quest_journal.track"), mouseX, mouseY, true);
        // Only quests in the available state show the accept button, and it is enabled by
        // canAccept. When accept is not allowed and the start policy is manual_accept or dialogue,
        // the label says to accept through an NPC instead. Every other state shows abandon,
        // enabled by canAbandon. The default accept and abandon buttons share one position.
        boolean accept = entry.canAccept(); if ("available".equals(entry.state())) { boolean npcOnly = !accept && ("manual_accept".equals(entry.startPolicy()) || "dialogue".equals(entry.startPolicy())); drawButton(graphics, acceptRect, acceptElement, tr(npcOnly ? "screen.lorvifen.quest_journal.accept_via_npc" : "screen.lorvifen.quest_journal.accept"), mouseX, mouseY, accept); } else drawButton(graphics, abandonRect, abandonElement, tr("screen.lorvifen.quest_journal.abandon"), mouseX, mouseY, entry.canAbandon());
        drawButton(graphics, refreshRect, refreshElement, tr("screen.lorvifen.quest_journal.refresh"), mouseX, mouseY, true); drawButton(graphics, closeRect, closeElement, tr("screen.lorvifen.quest_journal.close"), mouseX, mouseY, true);
    }
    /**
     * Draws the objectives panel under a tile policy taken from the objectives element source.
     */
    private void renderObjectives(GuiGraphicsExtractor graphics, QuestJournalViewModel.Entry entry, int mouseX, int mouseY) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), objectivesElement == null ? null : objectivesElement.source()), () -> renderObjectivesForComponentTile(graphics, entry, mouseX, mouseY)); }
    private void renderObjectivesForComponentTile(GuiGraphicsExtractor graphics, QuestJournalViewModel.Entry entry, int mouseX, int mouseY) {
        // A hidden objectives panel resets the content height and scroll, so wheel and scrollbar
        // logic see nothing to scroll.
        if (objectivesRect.empty() || objectivesElement == null) { objectiveContentHeight = 0; objectiveScroll = 0; return; } int inset = scaled(8), headingY = objectivesRect.y + scaled(7);
        int headingHeight = EditorLabelUi.height(font, LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_journal.objectives")), Math.max(1, objectivesRect.width - inset * 2));
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(tr("screen.lorvifen.quest_journal.objectives")), objectivesRect.x + inset, headingY, Math.max(1, objectivesRect.width - inset * 2), objectivesElement.color("headingColor", -1586823), false);
        // The body starts under the wrapped heading and ends 5 scaled pixels above the panel
        // bottom. It is stored for wheel handling.
        int bodyTop = headingY + headingHeight + scaled(4), bodyBottom = objectivesRect.bottom() - scaled(5), bodyHeight = Math.max(0, bodyBottom - bodyTop); objectiveBody = new Rect(objectivesRect.x, bodyTop, objectivesRect.width, bodyHeight);
        // This local gap, read from the objectives element and clamped to 0 to 12, hides the
        // list's rowGap field inside this method.
        int rowGap = scaled(clamp(objectivesElement.integer("rowGap", 2), 0, 12)), total = 0;
        for (QuestJournalViewModel.Objective objective : entry.objectives()) total += objectiveRowHeight(objective) + rowGap;
        // The gap after the last row is taken off. Example: rows of 20, 20 and 34 with a gap of 2
        // sum to 80 and give 78. The scroll is clamped before the early return for a zero-height
        // body, so a later layout cannot inherit an offset that is out of range.
        objectiveContentHeight = Math.max(0, total - (entry.objectives().isEmpty() ? 0 : rowGap)); objectiveScroll = clamp(objectiveScroll, 0, Math.max(0, objectiveContentHeight - bodyHeight)); if (bodyHeight <= 0) return;
        int scrollbarWidth = scaled(clamp(objectivesElement.integer("scrollbarWidth", 4), 1, 14)), scrollbarInset = scaled(clamp(objectivesElement.integer("scrollbarRightInset", 2), 0, 24));
        // The text stops short of the scrollbar: its width, its right inset and a further 3 scaled
        // pixels. objectiveRowHeight subtracts the same amounts, so measured and drawn widths
        // match.
        int contentRight = objectivesRect.right() - inset - (scrollbarWidth + scrollbarInset + scaled(3)), y = bodyTop - objectiveScroll;
        // Clips to the body, one pixel inside the panel's sides, so scrolled rows never cover the
        // heading or the border.
        graphics.enableScissor(objectivesRect.x + 1, bodyTop, objectivesRect.right() - 1, bodyBottom);
        try { for (QuestJournalViewModel.Objective objective : entry.objectives()) {
            int rowHeight = objectiveRowHeight(objective);
            // Rows are drawn only when they touch the body band. Rows outside it still advance y.
            if (y + rowHeight >= bodyTop && y <= bodyBottom) renderObjectiveRow(graphics, objective, objectivesRect.x + inset, y, Math.max(12, contentRight - objectivesRect.x - inset), rowHeight, mouseX, mouseY);
            y += rowHeight + rowGap; }
        } finally { graphics.disableScissor(); }
        renderObjectiveScrollbar(graphics, bodyTop, bodyHeight);
    }

    /**
     * Draws one objective. The colour is chosen in order: blocked (not available), then complete,
     * then normal text. The indent is the depth, capped at 6, times indentWidth clamped to 2 to
     * 20. Depth 9 with width 8 gives 48 scaled pixels.
     */
    private void renderObjectiveRow(GuiGraphicsExtractor graphics, QuestJournalViewModel.Objective objective, int x, int y, int width, int height, int mouseX, int mouseY) { int color = !objective.available() ? objectivesElement.color("blockedColor", -9208953) : objective.complete() ? objectivesElement.color("completeColor", -9384052) : objectivesElement.color("textColor", -3288100); int indent = scaled(Math.min(6, objective.depth()) * clamp(objectivesElement.integer("indentWidth", 8), 2, 20)); String optional = objective.optional() ? " (" + tr("screen.lorvifen.quest_journal.optional") + ")" : "";
        // Group rows show only their mode label and progress, with no check prefix and no target
        // box.
        if (objective.group()) { String line = "[" + groupModeLabel(objective.mode()) + "]  " + objective.progress() + "/" + objective.required() + optional; EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(line), x + indent, y + 3, Math.max(1, width - indent), color, false); return; }
        QuestJournalViewModel.TargetVisual visual = objective.targetVisual(); int textX = x + indent, textWidth = Math.max(12, width - indent);
        // The target box side is the smaller of targetRowHeight (clamped 24 to 80) minus 2 and
        // targetRenderSize (clamped 16 to 64). The defaults give min(32, 30) = 30. The box is
        // centred vertically in the row, and the text moves right by the box plus targetTextGap.
        if (visual.present()) { int targetSize = Math.min(scaled(clamp(objectivesElement.integer("targetRowHeight", 34), 24, 80)) - scaled(2), scaled(clamp(objectivesElement.integer("targetRenderSize", 30), 16, 64))); int targetY = y + Math.max(0, (height - targetSize) / 2); int targetFill = objectivesElement.color("targetFillColor", -1726932960), targetBorder = objectivesElement.color("targetBorderColor", -12037793); panel(graphics, new Rect(textX, targetY, targetSize, targetSize), targetFill, targetBorder); objectiveTargetRenderer.render(graphics, visual, textX + 1, targetY + 1, Math.max(1, targetSize - 2), Math.max(1, targetSize - 2), mouseX, mouseY); int gap = scaled(clamp(objectivesElement.integer("targetTextGap", 6), 0, 20)); textX += targetSize + gap; textWidth = Math.max(12, width - (textX - x)); }
        // The prefix shows [X] for complete, [ ] for open and available, and [-] for blocked.
        String line = (objective.complete() ? "[X] " : objective.available() ? "[ ] " : "[-] ") + localized(objective.title()) + "  " + objective.progress() + "/" + objective.required() + optional; EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(line), textX, y + 3, textWidth, color, false);
    }
    /**
     * Measures an objective row by rebuilding renderObjectiveRow's text and width. Changing one
     * without the other lets rows overlap or leave gaps. The width is the panel less two 8-pixel
     * insets, the scrollbar width and inset, 3 pixels and the indent. Non-group rows with a target
     * also lose the box and gap. The minimum is targetRowHeight (default 34) or textRowHeight
     * (default 12), clamped 10 to 80. The result is that minimum or the label height plus 6,
     * whichever is larger, and a null objective measures 10.
     */
    private int objectiveRowHeight(QuestJournalViewModel.Objective objective) { if (objective == null) return 10; int indent = scaled(Math.min(6, objective.depth()) * clamp(objectivesElement.integer("indentWidth", 8), 2, 20)); int width = Math.max(1, objectivesRect.width - scaled(16) - scaled(clamp(objectivesElement.integer("scrollbarWidth", 4), 1, 14)) - scaled(clamp(objectivesElement.integer("scrollbarRightInset", 2), 0, 24)) - scaled(3) - indent); int minimum = scaled(clamp(objectivesElement.integer(objective.targetVisual().present() ? "targetRowHeight" : "textRowHeight", objective.targetVisual().present()?34:12), 10, 80)); if (!objective.group() && objective.targetVisual().present()) width -= Math.min(scaled(clamp(objectivesElement.integer("targetRowHeight",34),24,80))-scaled(2), scaled(clamp(objectivesElement.integer("targetRenderSize",30),16,64))) + scaled(clamp(objectivesElement.integer("targetTextGap",6),0,20)); String optional = objective.optional() ? " (" + tr("screen.lorvifen.quest_journal.optional") + ")" : ""; String line = objective.group() ? "[" + groupModeLabel(objective.mode()) + "]  " + objective.progress() + "/" + objective.required() + optional : (objective.complete()?"[X] ":objective.available()?"[ ] ":"[-] ") + localized(objective.title()) + "  " + objective.progress() + "/" + objective.required() + optional; return Math.max(minimum, EditorLabelUi.height(font, LorvifenGameEditorText.literal(line), Math.max(1, width)) + 6); }
    private void renderObjectiveScrollbar(GuiGraphicsExtractor graphics, int bodyTop, int bodyHeight) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), objectivesElement == null ? null : objectivesElement.source()), () -> renderObjectiveScrollbarForComponentTile(graphics, bodyTop, bodyHeight)); }
    /**
     * Stores the geometry in objectiveBar for click and drag handling. Content and viewport
     * heights come from the last objectives render.
     */
    private void renderObjectiveScrollbarForComponentTile(GuiGraphicsExtractor graphics, int bodyTop, int bodyHeight) { objectiveBar = EditorListScrollbar.of(objectivesRect.x, bodyTop, objectivesRect.width, bodyHeight, objectiveContentHeight, Math.max(1,bodyHeight), objectiveScroll); EditorListScrollbar.draw(graphics, objectiveBar, draggingCompleteBar == 2); }
    private void drawButton(GuiGraphicsExtractor graphics, Rect rect, QuestJournalUiProfile.Element element, String label, int mouseX, int mouseY, boolean enabled) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), element == null ? null : element.source()), () -> drawButtonForComponentTile(graphics, rect, element, label, mouseX, mouseY, enabled)); }
    /**
     * Null, hidden or empty buttons draw nothing. Hover counts only when the button is enabled.
     * Hover colours fall back to the normal fill and border, which fall back to the listed
     * defaults. The skin is tried first, with a plain panel as the fallback. The label is keyed by
     * the button's rectangle.
     */
    private void drawButtonForComponentTile(GuiGraphicsExtractor graphics, Rect rect, QuestJournalUiProfile.Element element, String label, int mouseX, int mouseY, boolean enabled) { if (rect.empty() || element == null || !element.visible()) return; boolean hovered = enabled && inside(mouseX,mouseY,rect); int fill = !enabled ? element.color("disabledFillColor", -15263200) : hovered ? element.color("hoverFillColor", element.fillColor(-13354171)) : element.fillColor(-13354171); int border = !enabled ? element.color("disabledBorderColor", -13617084) : hovered ? element.color("hoverBorderColor", element.borderColor(-9997951)) : element.borderColor(-9997951); if (!DrmUiSkinRenderer.drawButton(graphics, profile.renderProfile().atScale(layoutScale), rect.x, rect.y, rect.width, rect.height, enabled, hovered, UiTextureOpacity.colorAlpha(fill))) panel(graphics, rect, fill, border); int textColor = enabled ? element.color("textColor", -854793) : element.color("disabledTextColor", -8945778); completeLabels.draw(graphics, font, rect, label, rect.x + 3, rect.y + 2, rect.width - 6, rect.height - 4, textColor, false, true, profile.renderProfile().atScale(layoutScale)); }

    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleClick(mouseX, mouseY, button); }
    /**
     * Handles clicks in priority order: overflow labels, then the list scrollbar, then the
     * objectives scrollbar. After that, any button other than the left returns false. A filter tab
     * click jumps the list to the top and checks the selection again.
     */
    private boolean handleClick(double mouseX, double mouseY, int button){ if (completeLabels.clicked(mouseX,mouseY,button)) return true; if (button == 0 && journalBar != null && journalBar.visible() && journalBar.contains(mouseX, mouseY)) { draggingCompleteBar = 1; completeBarGrab = journalBar.grabOffset(mouseY); moveCompleteBar(mouseY); return true; } if (button == 0 && objectiveBar != null && objectiveBar.visible() && objectiveBar.contains(mouseX, mouseY)) { draggingCompleteBar = 2; completeBarGrab = objectiveBar.grabOffset(mouseY); moveCompleteBar(mouseY); return true; } if (button != 0) return false; for (FilterRect candidate : filterRects()) if (inside(mouseX,mouseY,candidate.rect)) { filter=candidate.id; scroll=0; ensureSelection(); return true; }
        // A row must also be inside the list area, so clipped parts of partly visible rows ignore
        // clicks. A header click toggles its collapse and jumps to the top. A quest row click
        // selects it and resets the objective scroll.
        for (JournalHitRow row : journalHitRows) if (inside(mouseX,mouseY,listRect) && inside(mouseX,mouseY,row.rect())) { if (row.kind()==DisplayKind.PACK) { toggleCollapsed(collapsedPacks,row.key()); scroll=0; clampScroll(); } else if (row.kind()==DisplayKind.CATEGORY){ toggleCollapsed(collapsedCategories,row.key()); scroll=0; clampScroll(); } else { selectedId=row.questId(); objectiveScroll=0; } return true; }
        // Hidden buttons have empty rectangles, so inside() rejects them. Accept and abandon fire
        // only when allowed, which settles the case where both share a position. Widgets get the
        // click last. Iterating a copy keeps the loop unaffected if a listener changes the widget
        // list, and a clicked EditBox takes focus.
        QuestJournalViewModel.Entry selected=selected(); if (selected!=null && inside(mouseX,mouseY,trackRect)) { QuestNetwork.trackQuest(selected.tracked()?"":selected.id()); return true; } if (selected!=null && selected.canAccept() && inside(mouseX,mouseY,acceptRect)) { QuestNetwork.acceptQuest(selected.id()); return true; } if (selected!=null && selected.canAbandon() && inside(mouseX,mouseY,abandonRect)) { QuestNetwork.abandonQuest(selected.id()); return true; } if (inside(mouseX,mouseY,refreshRect)) { QuestNetwork.refreshJournal(); return true; } if (inside(mouseX,mouseY,closeRect)) { onClose(); return true; } for (GuiEventListener listener : List.copyOf(super.children())) if(invokeMouse(listener, mouseX, mouseY, button)) { if (listener instanceof EditBox) setFocused(listener); return true; } return false; }
    /**
     * Sends the pointer position to whichever bar is being dragged and stores the resulting
     * offset. Clamping happens on the next render.
     */
    private void moveCompleteBar(double y) { if (draggingCompleteBar == 1 && journalBar != null) scroll = EditorListScrollbar.scrollFromMouse(journalBar, y, completeBarGrab); else if (draggingCompleteBar == 2 && objectiveBar != null) objectiveScroll = EditorListScrollbar.scrollFromMouse(objectiveBar, y, completeBarGrab); }
    /**
     * Once a bar drag begins, every left-button drag moves it, wherever the pointer goes.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { if (completeLabels.dragged(mouseX,mouseY,button)) return true; if (button == 0 && draggingCompleteBar != 0) { moveCompleteBar(mouseY); return true; } return false; }
    /**
     * Releasing the left button ends any bar drag. It reports handled when a drag was active or
     * the label group handled the release.
     */
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { boolean handled = completeLabels.released(button); if (button == 0) { handled |= draggingCompleteBar != 0; draggingCompleteBar = 0; } return handled; }
    /**
     * Set.remove returns false when the key was absent, and in that case the key is added. This
     * flips the membership.
     */
    private static void toggleCollapsed(Set<String> collapsed, String key) { if (!collapsed.remove(key)) collapsed.add(key); }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return handleScroll(mouseX, mouseY, vertical); }
    /**
     * The objectives body wins over the list. Each notch there moves scrollStep, clamped 8 to 64
     * and scaled, against the wheel's sign, and the event counts as handled only when there is
     * something to scroll. Over the list, one notch moves 30 unscaled pixels, so an amount of 1
     * gives −30 before clamping.
     */
    private boolean handleScroll(double mouseX, double mouseY, double amount) { if (completeLabels.wheelOverflow(mouseX,mouseY,amount)) return true; if (inside(mouseX,mouseY,objectiveBody)) { int bodyHeight = objectiveBody.height, max = Math.max(0, objectiveContentHeight - bodyHeight); int step = scaled(clamp(objectivesElement == null ? 18 : objectivesElement.integer("scrollStep",18), 8, 64)); objectiveScroll = clamp(objectiveScroll + (amount > 0 ? -step : amount < 0 ? step : 0), 0, max); return max > 0; } if (!inside(mouseX, mouseY, listRect)) return false; scroll += (int) Math.round(-amount * 30); clampScroll(); return true; }
    
    /**
     * Frees the loaded textures, then tells the server once that the journal closed, before the
     * normal close.
     */
    @Override public void onClose() { imageAssetLoader.clear(); if (!closeSent) { closeSent = true; QuestNetwork.closeJournal(); } super.onClose(); }
    @Override public void removed() { imageAssetLoader.clear(); super.removed(); }

    /**
     * Rebuilds the profile, scale, stage and every element rectangle from the current model and
     * window size.
     */
    private void computeLayout() {
        profile = QuestJournalUiProfile.from(model.gui());
        // Fits the design stage inside the window with a 10-pixel margin on each side. Example: a
        // 600 by 400 window and an 800 by 450 stage give min(0.725, 0.844) = 0.725, which is
        // inside the clamp.
        layoutSourceW = profile.stageWidth(); layoutSourceH = profile.stageHeight(); layoutScale = Math.min((double) (width - 20) / layoutSourceW, (double) (height - 20) / layoutSourceH); layoutScale = Math.max(0.25D, Math.min(1.0D, layoutScale));
        // Continuing that example, the stage is 580 by 326 pixels at (10, 37).
        stageW = Math.max(1, (int) Math.round(layoutSourceW * layoutScale)); stageH = Math.max(1, (int) Math.round(layoutSourceH * layoutScale)); stageX = (width - stageW) / 2; stageY = (height - stageH) / 2;
        // Fallback positions are in design units for the default 800 by 450 stage, and
        // profile.element receives them for its element ids.
        tabsElement = profile.element("quest_tabs", fallback("quest_tabs", "quest_tabs", 24, 54, 270, 56));
        searchElement = profile.element("quest_search", fallback("quest_search", "quest_search", 24, 22, 270, 24));
        listElement = profile.element("quest_list", fallback("quest_list", "quest_list", 24, 118, 270, 286));
        titleElement = profile.element("quest_title", fallback("quest_title", "quest_title", 314, 22, 462, 48));
        descriptionElement = profile.element("quest_description", fallback("quest_description", "quest_description", 314, 78, 462, 82));
        objectivesElement = profile.element("quest_objectives", fallback("quest_objectives", "quest_objectives", 314, 168, 462, 124));
        rewardsElement = profile.element("quest_rewards", fallback("quest_rewards", "quest_rewards", 314, 300, 462, 70));
        // The track button's fallback is built as hidden, so it has an empty rectangle unless the
        // profile supplies a visible one.
        trackElement = profile.element("quest_track_button", hiddenFallback("quest_track", "quest_track_button", 314, 382, 108, 26));
        acceptElement = profile.element("quest_accept_button", fallback("quest_accept", "quest_accept_button", 314, 382, 148, 26));
        abandonElement = profile.element("quest_abandon_button", fallback("quest_abandon", "quest_abandon_button", 314, 382, 148, 26));
        refreshElement = profile.element("quest_refresh_button", fallback("quest_refresh", "quest_refresh_button", 470, 382, 148, 26));
        closeElement = profile.element("quest_close_button", fallback("quest_close", "quest_close_button", 626, 382, 150, 26));
        tabsRect = screenRect(tabsElement); searchRect = screenRect(searchElement); listRect = screenRect(listElement); titleRect = screenRect(titleElement); descriptionRect = screenRect(descriptionElement); objectivesRect = screenRect(objectivesElement); rewardsRect = screenRect(rewardsElement); trackRect = screenRect(trackElement); acceptRect = screenRect(acceptElement); abandonRect = screenRect(abandonElement); refreshRect = screenRect(refreshElement); closeRect = screenRect(closeElement);
        // Quest rows are never shorter than 24 scaled pixels. The list row gap is clamped to 0 to
        // 16 before scaling.
        rowHeight = Math.max(scaled(24), scaled(listElement.integer("rowHeight", 38))); rowGap = scaled(clamp(listElement.integer("rowGap", 3), 0, 16));
    }

    /**
     * Lays the filter tabs out as a grid. It starts from the configured column count (clamped to 1
     * up to the number of filters) and drops columns until the longest label plus 12 pixels fits a
     * cell. Example: a 270-pixel strip with padding 2 and gap 4 gives 131-pixel cells at 2
     * columns, so a 140-pixel label forces 1 column of 266.
     */
    private List<FilterRect> filterRects() {
        if (tabsRect.empty()) return List.of(); int padding = scaled(clamp(tabsElement.integer("padding", 2), 0, 24)), columnGap = scaled(clamp(tabsElement.integer("columnGap", 4), 0, 24)), rowGap = scaled(clamp(tabsElement.integer("rowGap", 4), 0, 24));
        int columns = clamp(tabsElement.integer("columns", 2), 1, QuestJournalUiProfile.FILTERS.size()), longest = 0;
        for (String id : QuestJournalUiProfile.FILTERS) { String label = tr("screen.lorvifen.quest_journal.filter." + id) + " (" + count(id) + ")"; longest = Math.max(longest, font.width(label) + scaled(12)); }
        while (columns > 1 && ((tabsRect.width - padding * 2 - columnGap * (columns - 1)) / columns) < longest) columns--;
        // Rows are the ceiling of filters over columns. Cells are at least 34 pixels wide and 18
        // tall, so a crowded strip can overflow its panel instead of shrinking further.
        int rows = (QuestJournalUiProfile.FILTERS.size() + columns - 1) / columns, width = Math.max(scaled(34), (tabsRect.width - padding * 2 - columnGap * (columns - 1)) / columns), height = Math.max(scaled(18), (tabsRect.height - padding * 2 - rowGap * (rows - 1)) / rows);
        List<FilterRect> result = new ArrayList<>(); for (int index = 0; index < QuestJournalUiProfile.FILTERS.size(); index++) { int column = index % columns, row = index / columns; result.add(new FilterRect(QuestJournalUiProfile.FILTERS.get(index), new Rect(tabsRect.x + padding + column * (width + columnGap), tabsRect.y + padding + row * (height + rowGap), width, height))); }
        return result;
    }

    /**
     * Maps design units onto the scaled, centred stage. Null or hidden elements give EMPTY, and
     * visible ones are at least 1 by 1 pixel.
     */
    private Rect screenRect(QuestJournalUiProfile.Element element) { if (element == null || !element.visible()) return Rect.EMPTY; return new Rect(stageX + scaled(element.x()), stageY + scaled(element.y()), Math.max(1, scaled(element.width())), Math.max(1, scaled(element.height()))); }
    /**
     * Counts by filter alone, with an empty query, so tab counts do not change while searching.
     */
    private int count(String filter) { int count = 0; for (QuestJournalViewModel.Entry entry : model.quests()) if (entry.matches("", filter)) count++; return count; }
    /**
     * Collects the quests that match the query and filter, sorted by pack order, localized pack
     * title, pack id, chapter order, quest order, localized title and finally id. The id keeps the
     * order stable when everything else ties.
     */
    private List<QuestJournalViewModel.Entry> filtered() { List<QuestJournalViewModel.Entry> out = new ArrayList<>(); for (QuestJournalViewModel.Entry entry : model.quests()) if (entryMatches(entry, query, filter)) out.add(entry); out.sort(java.util.Comparator.comparingInt(QuestJournalViewModel.Entry::packOrder).thenComparing(entry -> localized(entry.packTitle()).toLowerCase(java.util.Locale.ROOT)).thenComparing(QuestJournalViewModel.Entry::packId).thenComparingInt(QuestJournalViewModel.Entry::chapterOrder).thenComparingInt(QuestJournalViewModel.Entry::questOrder).thenComparing(entry -> localized(entry.title()).toLowerCase(java.util.Locale.ROOT)).thenComparing(QuestJournalViewModel.Entry::id)); return out; }
    /**
     * Groups the sorted quests by pack into a LinkedHashMap, which keeps the sort order. Entries
     * without a pack id go to "__missing" or "__other", depending on whether their source is
     * missing.
     */
    private List<DisplayRow> displayRows() { Map<String, List<QuestJournalViewModel.Entry>> packs = new LinkedHashMap<>(); for (var entry : filtered()) packs.computeIfAbsent(entry.packId().isBlank() ? (entry.sourceMissing() ? "__missing" : "__other") : entry.packId(), ignored -> new ArrayList<>()).add(entry);
        // An active search ignores the collapse sets, so matching quests are never hidden under a
        // collapsed header.
        List<DisplayRow> out = new ArrayList<>(); boolean searching = !query.isBlank();
        // The pack title comes from the group's first entry: a missing-source label, a generic
        // quest pack label when the title is blank, or the localized title.
        for (var packGroup : packs.entrySet()) { var first = packGroup.getValue().get(0); String packTitle = first.sourceMissing() ? tr("screen.lorvifen.quest_journal.category.missing_source") : first.packTitle().isBlank() ? tr("screen.lorvifen.quest_journal.category.quest_pack") : localized(first.packTitle()); out.add(new DisplayRow(DisplayKind.PACK, packGroup.getKey(), packTitle, packGroup.getValue().size(), null)); if (!searching && collapsedPacks.contains(packGroup.getKey())) continue; Map<String, List<QuestJournalViewModel.Entry>> chapters = new LinkedHashMap<>(); for (var entry : packGroup.getValue()) chapters.computeIfAbsent(packGroup.getKey() + "|" + (entry.chapterId().isBlank() ? "__uncategorized" : entry.chapterId()), ignored -> new ArrayList<>()).add(entry);
            // Chapter rows count their quests. Quest rows carry their entry and a count of 1.
            for (var chapterGroup : chapters.entrySet()) { var chapterFirst = chapterGroup.getValue().get(0); String chapterTitle = chapterFirst.chapterTitle().isBlank() ? tr("screen.lorvifen.quest_journal.category.uncategorized") : localized(chapterFirst.chapterTitle()); out.add(new DisplayRow(DisplayKind.CATEGORY, chapterGroup.getKey(), chapterTitle, chapterGroup.getValue().size(), null)); if (!searching && collapsedCategories.contains(chapterGroup.getKey())) continue; for (var entry : chapterGroup.getValue()) out.add(new DisplayRow(DisplayKind.QUEST, entry.id(), displayTitle(entry), 1, entry)); } }
        return out;
    }
    /**
     * Returns null when the selected quest no longer exists or is filtered out, even if selectedId
     * still holds its id.
     */
    private QuestJournalViewModel.Entry selected() { QuestJournalViewModel.Entry selected = model.quest(selectedId); return selected != null && entryMatches(selected, query, filter) ? selected : null; }
    /**
     * When the selection is not among the filtered quests, it moves to the first one, or to ""
     * when the list is empty. The objective scroll resets only in that case.
     */
    private void ensureSelection() { List<QuestJournalViewModel.Entry> entries = filtered(); if (entries.stream().noneMatch(entry -> entry.id().equals(selectedId))) { selectedId = entries.isEmpty() ? "" : entries.get(0).id(); objectiveScroll = 0; } }
    private void clampScroll() { scroll = clamp(scroll, 0, maxDisplayScroll(displayRows())); }
    /**
     * A profile key is built from the lowercased state, so active reads activeColor. Each known
     * state has its own fallback, and any other state, including null, uses the default.
     */
    private int stateColor(String state) { String key = (state == null ? "" : state.toLowerCase(java.util.Locale.ROOT)) + "Color"; int fallback=switch(state == null ? "" : state.toLowerCase(java.util.Locale.ROOT)){case "available"->-8407553; case "active"->-12185; case "ready"->-9249645; case "completed"->-8865632; case "failed"->-34953; case "cooldown"->-5072152; default->-7498075;}; return listElement == null ? fallback : listElement.color(key, fallback); }
    /**
     * Shows the translation for the trimmed, lowercased state. I18n returns the key itself when no
     * translation exists, and in that case the plain state text is shown.
     */
    private static String stateLabel(String state) {
        String clean = state == null ? "unknown" : state.trim().toLowerCase(java.util.Locale.ROOT);
        String key = "screen.lorvifen.quest_journal.state." + clean, translated = tr(key);
        return key.equals(translated) ? clean : translated;
    }
    /**
     * Joins the pack and chapter titles, each left out when blank, and the state label with a
     * spaced middle dot.
     */
    private static String detailBreadcrumb(QuestJournalViewModel.Entry entry) {
        List<String> parts = new ArrayList<>(); if (!entry.packTitle().isBlank()) parts.add(localized(entry.packTitle())); if (!entry.chapterTitle().isBlank()) parts.add(localized(entry.chapterTitle())); parts.add(stateLabel(entry.state())); return String.join("  ·  ", parts);
    }
    private static String displayTitle(QuestJournalViewModel.Entry entry) { return entry.sourceMissing() ? tr("screen.lorvifen.quest_journal.category.missing_source") : localized(entry.title()); }
    /**
     * Translates only strings that look like translation keys. Other text, and null turned into
     * "", pass through as given.
     */
    private static String localized(String value) { String raw = value == null ? "" : value; return LorvifenGameEditorText.translateIfKey(raw, LorvifenGameEditorText.looksLikeTranslationKey(raw)); }
    /**
     * The entry must match the filter first. After that, a trimmed, lowercased query matches as a
     * substring of the localized title, description, pack title or chapter title, and a blank
     * query matches everything.
     */
    private static boolean entryMatches(QuestJournalViewModel.Entry entry, String query, String filter) { if (entry==null || !entry.matches("",filter)) return false; String needle=query==null?"":query.trim().toLowerCase(java.util.Locale.ROOT); return needle.isEmpty() || localized(entry.title()).toLowerCase(java.util.Locale.ROOT).contains(needle) || localized(entry.description()).toLowerCase(java.util.Locale.ROOT).contains(needle) || localized(entry.packTitle()).toLowerCase(java.util.Locale.ROOT).contains(needle) || localized(entry.chapterTitle()).toLowerCase(java.util.Locale.ROOT).contains(needle); }
    /**
     * With no translation, the mode itself is shown with underscores as spaces and in upper case,
     * so any_of becomes ANY OF. A null mode reads as all.
     */
    private static String groupModeLabel(String mode) { String clean=mode==null?"all":mode.trim().toLowerCase(java.util.Locale.ROOT); String key="screen.lorvifen.quest_journal.group."+clean, translated=tr(key); return key.equals(translated) ? clean.replace('_',' ').toUpperCase(java.util.Locale.ROOT) : translated; }
    /**
     * key holds the pack key, the pack|chapter key or the quest id. entry is set only for QUEST
     * rows.
     */
    private record DisplayRow(DisplayKind kind, String key, String title, int count, QuestJournalViewModel.Entry entry) {}
    /**
     * Headers fill key and quests fill questId. The other field is "".
     */
    private record JournalHitRow(Rect rect, DisplayKind kind, String key, String questId) {}

    /**
     * Applies the tile policy from the image's own source JSON before drawing.
     */
    private void renderImage(GuiGraphicsExtractor graphics, String id, JsonObject imageSource, Rect rect, String mode) { GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), imageSource), () -> renderImageForComponentTile(graphics, id, imageSource, rect, mode)); }
    /**
     * Crop settings come from the source's imageCrop object. An absent or non-object value gives
     * an empty object, so no crop applies. The fit mode text is normalized by LayoutImageFit.
     */
    private void renderImageForComponentTile(GuiGraphicsExtractor graphics, String id, JsonObject imageSource, Rect rect, String mode) { if (id == null || id.isBlank() || rect.empty()) return; Identifier texture = imageAssetLoader.texture(id); if (texture == null) return; int[] size = imageAssetLoader.size(id); JsonObject crop = object(imageSource, "imageCrop"); GuiImageAssetLoader.drawFitted(graphics, texture, rect.x, rect.y, rect.width, rect.height, size, bool(crop,"enabled",false), integer(crop,"x",0), integer(crop,"y",0), integer(crop,"w",0), integer(crop,"h",0), LayoutImageFit.normalize(mode), layoutScale); }

    /**
     * Draws an item from the registry, centred in the rectangle, at least 8 pixels and no larger
     * than the rectangle or the requested size. Any runtime exception, such as from an unparsable
     * id, is caught and the item is skipped.
     */
    private void renderItem(GuiGraphicsExtractor graphics, String itemId, int count, Rect rect, int requestedSize) {
        if (itemId == null || itemId.isBlank() || rect.empty()) return;
        try {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId.trim())); if (item == null) return;
            int size = Math.max(8, Math.min(Math.min(rect.width, rect.height), requestedSize));
            ItemRenderUtil.renderScaled(graphics, new ItemStack(item, Math.max(1, count)), rect.x + (rect.width - size) / 2, rect.y + (rect.height - size) / 2, size);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Splits text into [start, end) index ranges, one per line, that fit maxWidth under the given
     * styles. A newline always ends a line, and a newline at the start of a line gives an empty
     * range.
     */
    private List<TextLineRange> wrapStyledRanges(
            String content, List<RichTextStyleSupport.Style> styles, int maxWidth) {
        String value = content == null ? "" : content;
        if (value.isEmpty()) {
            return List.of();
        }
        List<TextLineRange> ranges = new ArrayList<>();
        int lineStart = 0;
        // Example with a width that fits three characters: "ab cd" first overflows at c, breaks at
        // the space and gives [0,2). The space is skipped, and the next pass ends at the string's
        // end with [3,5).
        while (lineStart < value.length()) {
            if (value.charAt(lineStart) == '\n') {
                ranges.add(new TextLineRange(lineStart, lineStart));
                lineStart++;
                continue;
            }
            int index = lineStart;
            int lastBreak = -1;
            while (index < value.length() && value.charAt(index) != '\n') {
                // Steps by code point so surrogate pairs are never split between lines.
                int next = index + Character.charCount(value.codePointAt(index));
                char character = value.charAt(index);
                if (Character.isWhitespace(character)) {
                    lastBreak = index;
                }
                if (styledRangeWidth(value, lineStart, next, styles) > maxWidth) {
                    // With no space after the line start, the break lands just after the
                    // overflowing character, which stays on this line. This also makes sure each
                    // pass moves forward when one character alone is wider than maxWidth.
                    int breakAt = lastBreak > lineStart ? lastBreak : Math.max(index, next);
                    ranges.add(new TextLineRange(lineStart, breakAt));
                    lineStart = lastBreak > lineStart ? lastBreak + 1 : breakAt;
                    break;
                }
                index = next;
            }
            // Reached only when the inner loop ran to a newline or to the end without overflowing.
            // The newline is consumed, and the end of the text adds nothing.
            if (index >= value.length() || value.charAt(index) == '\n') {
                ranges.add(new TextLineRange(lineStart, index));
                lineStart = index + (index < value.length() ? 1 : 0);
            }
        }
        return List.copyOf(ranges);
    }

    /**
     * Splits the range into runs of equal style and draws them left to right. Each run starts
     * where the previous run's drawn width ended.
     */
    private void drawStyledTextRange(
            GuiGraphicsExtractor graphics, String text, int start, int end,
            List<RichTextStyleSupport.Style> styles, int x, int y, int fallbackColor) {
        int cursor = x;
        int runStart = start;
        // The first run's style is read at start, so the first comparison in the loop never
        // splits.
        RichTextStyleSupport.Style runStyle = RichTextStyleSupport.styleAt(styles, start);
        for (int index = start; index < end;
                index += Character.charCount(text.codePointAt(index))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, index);
            if (!sameTextStyle(runStyle, next)) {
                cursor += drawStyledTextSegment(graphics, text.substring(runStart, index),
                        runStyle, cursor, y, fallbackColor);
                runStart = index;
                runStyle = next;
            }
        }
        // Draws the last run, which the loop leaves pending.
        if (runStart < end) {
            drawStyledTextSegment(graphics, text.substring(runStart, end), runStyle, cursor, y,
                    fallbackColor);
        }
    }

    /**
     * Measures a range the same way drawStyledTextRange draws it: per style run, with the same
     * prefix. An empty or reversed range measures 0.
     */
    private int styledRangeWidth(
            String text, int start, int end, List<RichTextStyleSupport.Style> styles) {
        if (start >= end) {
            return 0;
        }
        int width = 0;
        int runStart = start;
        RichTextStyleSupport.Style runStyle = RichTextStyleSupport.styleAt(styles, start);
        for (int index = start; index < end;
                index += Character.charCount(text.codePointAt(index))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, index);
            if (!sameTextStyle(runStyle, next)) {
                String render = LegacyTextFormatting.render(
                        textStylePrefix(runStyle) + text.substring(runStart, index));
                width += font.width(render);
                runStart = index;
                runStyle = next;
            }
        }
        String render = LegacyTextFormatting.render(
                textStylePrefix(runStyle) + text.substring(runStart, end));
        return width + font.width(render);
    }

    /**
     * Draws one run and returns its width. Underline and strikethrough are one-pixel fills 9 and 5
     * pixels under the text top, in the run's colour.
     */
    private int drawStyledTextSegment(
            GuiGraphicsExtractor graphics, String segment, RichTextStyleSupport.Style style,
            int x, int y, int fallbackColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = LegacyTextFormatting.render(textStylePrefix(style) + segment);
        // The style's colour is used when present, otherwise the fallback.
        int color = RichTextStyleSupport.color(style, fallbackColor);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 9, x + width, y + 10, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Two styles are the same when both are the same reference, including both null, or when
     * colour and all four flags match. A null and a non-null style always differ.
     */
    private static boolean sameTextStyle(
            RichTextStyleSupport.Style first, RichTextStyleSupport.Style second) {
        return first == second || first != null && second != null
                && first.color().equals(second.color())
                && first.bold() == second.bold()
                && first.italic() == second.italic()
                && first.underline() == second.underline()
                && first.strikethrough() == second.strikethrough();
    }

    /**
     * Gives the legacy formatting codes for bold (l) and italic (o). Colour is applied when
     * drawing, and underline and strikethrough are drawn as fills instead.
     */
    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) {
            return "";
        }
        StringBuilder prefix = new StringBuilder();
        if (style.bold()) {
            prefix.append('§').append('l');
        }
        if (style.italic()) {
            prefix.append('§').append('o');
        }
        return prefix.toString();
    }

    /**
     * Centres 8-pixel text, never less than 1 pixel under the top. A 24-pixel rectangle gives y +
     * 8.
     */
    private int centeredTextY(Rect rect) { return rect.y + Math.max(1, (rect.height - 8) / 2); }
    /**
     * Rounds the value times the scale, but any non-zero value stays at least 1. At 0.25, both 1
     * and 3 become 1, while 0 stays 0.
     */
    private int scaled(int value) { return Math.max(value == 0 ? 0 : 1, (int) Math.round(value * layoutScale)); }
    /**
     * Copies the children first, since removeWidget changes the list being read. The search box
     * field is cleared so stale references are not used.
     */
    @SuppressWarnings("unchecked") private void clearLocalWidgets() { for (GuiEventListener child : List.copyOf((List<GuiEventListener>) super.children())) removeWidget(child); searchBox = null; }
    /**
     * Null listeners are ignored. Otherwise the click goes through DrmInput.
     */
    private static boolean invokeMouse(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button); }
    private static boolean isFocused(EditBox target) { return target != null && target.isFocused(); }
    /**
     * The skinned surface is tried only when the fill alpha is non-zero. The outline is drawn only
     * when the border alpha is non-zero and no texture was drawn.
     */
    private void panel(GuiGraphicsExtractor graphics, Rect rect, int fill, int border) { if (rect == null || rect.empty()) return; boolean textured = false; if (((fill>>>24)&0xFF)!=0) textured = GuiSpriteComponentSkin.drawComponentSurface(graphics, profile.renderProfile().atScale(layoutScale), "panel", rect.x, rect.y, rect.width, rect.height, fill, false, false); if (((border>>>24)&0xFF)!=0 && !textured) graphics.outline(rect.x, rect.y, rect.width, rect.height, border); }
    /**
     * Finds the profile element of this type whose screen rectangle equals the given one, and uses
     * its source for the tile policy. No match passes null.
     */
    private void componentPanel(GuiGraphicsExtractor graphics, String type, Rect rect, int fill, int border) { JsonObject source=profile.elements().stream().filter(element -> element.type().equals(type) && screenRect(element).equals(rect)).map(QuestJournalUiProfile.Element::source).findFirst().orElse(null); GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), source), () -> componentPanelForComponentTile(graphics, type, rect, fill, border)); }
    /**
     * Unlike panel, this always tries the skinned surface, even when the fill is fully
     * transparent.
     */
    private void componentPanelForComponentTile(GuiGraphicsExtractor graphics, String type, Rect rect, int fill, int border) { if (rect == null || rect.empty()) return; boolean textured = GuiSpriteComponentSkin.drawComponentSurface(graphics, profile.renderProfile().atScale(layoutScale), type, rect.x, rect.y, rect.width, rect.height, fill, false, false); if (!textured && ((border>>>24)&0xFF)!=0) graphics.outline(rect.x, rect.y, rect.width, rect.height, border); }
    /**
     * A missing key, a null root or a non-object value gives a new empty object, so callers can
     * read from it without checks.
     */
    private static JsonObject object(JsonObject root, String key) { JsonElement value=root==null?null:root.get(key); return value!=null&&value.isJsonObject()?value.getAsJsonObject():new JsonObject(); }
    /**
     * A null root, a missing key or a value that cannot be read as an int gives the fallback.
     */
    private static int integer(JsonObject root,String key,int fallback){try{JsonElement value=root==null?null:root.get(key);return value==null?fallback:value.getAsInt();}catch(RuntimeException ignored){return fallback;}}
    /**
     * A null root, a missing key or a value that cannot be read as a boolean gives the fallback.
     */
    private static boolean bool(JsonObject root,String key,boolean fallback){try{JsonElement value=root==null?null:root.get(key);return value==null?fallback:value.getAsBoolean();}catch(RuntimeException ignored){return fallback;}}
    private static QuestJournalUiProfile.Element fallback(String id,String type,int x,int y,int w,int h){return QuestJournalUiProfile.Element.fallback(id,type,x,y,w,h);}
    /**
     * Builds an element from JSON with visible set to false, so screenRect gives EMPTY for it.
     */
    private static QuestJournalUiProfile.Element hiddenFallback(String id,String type,int x,int y,int w,int h){JsonObject source=new JsonObject();source.addProperty("id",id);source.addProperty("type",type);source.addProperty("x",x);source.addProperty("y",y);source.addProperty("w",w);source.addProperty("h",h);source.addProperty("visible",false);return new QuestJournalUiProfile.Element(source);}
    /**
     * Returns the first non-blank value, trimmed, or "" when there is none.
     */
    private static String firstNonBlank(String... values){if(values!=null)for(String value:values)if(value!=null&&!value.trim().isBlank())return value.trim();return "";}
    /**
     * Hit tests include all four edges. A zero or negative width or height never contains a point,
     * which is how EMPTY rectangles reject every click.
     */
    private static String shortType(String type){String value=type==null?"":type;int colon=value.indexOf(':');return colon<0?value:value.substring(colon+1);}    private static boolean inside(double x,double y,Rect rect){return rect!=null&&inside(x,y,rect.x,rect.y,rect.width,rect.height);}    private static boolean inside(double x,double y,int ox,int oy,int w,int h){return w>0&&h>0&&x>=ox&&x<=ox+w&&y>=oy&&y<=oy+h;}
    /**
     * I18n.get returns the key itself when no translation exists. stateLabel and groupModeLabel
     * rely on that to spot missing entries.
     */
    private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}    private static String tr(String key){return I18n.get(key);}

    /**
     * Records compare by value, which lets componentPanel match an element by its computed
     * rectangle. empty() is true when either side is zero or less.
     */
    private record Rect(int x, int y, int width, int height) { private static final Rect EMPTY = new Rect(0, 0, 0, 0); int right() { return x + width; } int bottom() { return y + height; } boolean empty() { return width <= 0 || height <= 0; } }
    /**
     * end is exclusive. A range with start equal to end stands for an empty line.
     */
    private record TextLineRange(int start, int end) {}
}
