/*
 * Builds and runs the screen for picking an editor: it lists the editors registered for one entity
 * in a category column beside a scrollable list, and opens the one chosen. Each init() call reads
 * the registry and filters by category, favorites and search text. It turns the result into header
 * and entry rows, then creates widgets placed by the row layout (completeEditorRows) and the
 * caption flow (captionFlow). Rendering recomputes the same filtered rows on each call. Input
 * handlers convert mouse positions into scaled editor space and offer them to the label, caption
 * and row components before the widgets. Selection, category, search text and scroll are written
 * to EditorSessionMemory after changes, and the help and clone-spawn overlays consume clicks and
 * keys before the main screen sees them.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import org.lwjgl.glfw.GLFW;

/**
 * Widgets are thrown away and rebuilt by init() whenever the selection, category, favorites or
 * search text change. Any widget reference held across an init() call therefore points at a widget
 * that is no longer a child.
 */
final class EditorSelectScreen extends LorvifenEditorScreen {
    /**
     * Shared serializer, used only to turn the clone-spawn JsonObject into the action payload
     * string.
     */
    private static final Gson GSON = new Gson();
    /**
     * Id that switches category filtering off in filteredEditors; it is also the fallback whenever
     * a saved category cannot be restored.
     */
    private static final String CATEGORY_ALL = "all";
    /**
     * Sessions saved earlier may still hold this id; restoreCategory maps it to the mod category
     * of the selected editor, or to the "all" category.
     */
    private static final String LEGACY_CATEGORY_ADDONS = "addons";
    /**
     * Prefix of the categories built per owning mod; categoryId produces this prefix followed by
     * the registry owner, so owner "abc" gives "mod:abc".
     */
    private static final String MOD_CATEGORY_PREFIX = "mod:";
    /**
     * Anchored at the start and case-insensitive; EditorCategory applies it with replaceFirst, so
     * at most one prefix is removed, together with the whitespace after it.
     */
    private static final java.util.regex.Pattern LORVIFEN_MOD_NAME_PREFIX =
            java.util.regex.Pattern.compile("^Dochi['`’]s\\s+", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Id whose filter keeps only editors present in the favorites store rather than editors of a
     * given category.
     */
    private static final String CATEGORY_FAVORITES = "favorites";

    /**
     * One entry of the category column: id is what filtering compares against, name is the full
     * display name and label is the possibly shortened text shown on the button.
     */
    private record EditorCategory(String id, String name, String label) {
        private EditorCategory(String id, String name) {
            // Mod categories whose display name starts with Lorvifen's (straight, backtick or curly
            // apostrophe, any case) get a shorter label. For example, "Lorvifen's Quests" becomes "D
            // Quests". The full name is kept for searching.
            this(id, name, id.startsWith(MOD_CATEGORY_PREFIX)
                    ? LORVIFEN_MOD_NAME_PREFIX.matcher(name).replaceFirst("D ")
                    : name);
        }

        /**
         * Expects an already lower-cased query, as filteredEditors supplies, and tests both the
         * shortened label and the full name, so either spelling finds the category.
         */
        private boolean matches(String query) {
            return label.toLowerCase(java.util.Locale.ROOT).contains(query)
                    || name.toLowerCase(java.util.Locale.ROOT).contains(query);
        }
    }

    /**
     * Geometry produced by selectLayout, in scaled editor coordinates rather than window pixels;
     * defaultsY and cancelY always carry the same value.
     */
    private record SelectLayout(int left, int top, int width, int height, int listWidth, boolean toolsPanel,
                                int categoryX, int categoryY, int categoryW, int categoryDividerX,
                                int editorListX, int editorListY, int editorListW, int editorListH,
                                int defaultsY, int cancelY) {
    }

    /**
     * Favorites are stored in a JSON file under the game directory's config folder; a new store
     * object is created with each screen instance.
     */
    private final EditorFavorites favorites = new EditorFavorites(
            net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config/lorvifen_rpg_maker/editor_favorites.json"));
    /**
     * Pairs a star button with the hint drawn when the pointer rests on it, because the
     * StyledButton for that star keeps the star glyph as its label.
     */
    private record FavoriteHint(net.minecraft.client.gui.components.Button button, String text) {
    }

    /**
     * Cleared at the start of each init() before any star is created, so every hint refers to a
     * widget of the current build.
     */
    private final List<FavoriteHint> favoriteButtons = new ArrayList<>();

    /**
     * The four fixed categories come first in a set order: favorites, all, general, visual. Then
     * comes one category per distinct owning mod of non-builtin editors, sorted by name ignoring
     * case, with the id breaking ties between equal names. This list order is also the order of
     * the category buttons and of the mod sections in editorRows.
     */
    private static List<EditorCategory> editorCategories(List<EditorDescriptor> editors) {
        List<EditorCategory> categories = new ArrayList<>(List.of(
                new EditorCategory(CATEGORY_FAVORITES, tr("lorvifen.editor.select.category_favorites")),
                new EditorCategory(CATEGORY_ALL, tr("lorvifen.editor.select.category_all")),
                new EditorCategory("general", tr("lorvifen.editor.select.category_general")),
                new EditorCategory("visual", tr("lorvifen.editor.select.category_visual"))));
        editors.stream()
                .filter(editor -> !isBuiltinEditor(editor))
                .map(editor -> net.lorvifen.gameeditor.api.LorvifenEditorRegistry.owner(editor.id())).distinct()
                .map(owner -> new EditorCategory(MOD_CATEGORY_PREFIX + owner, modDisplayName(owner)))
                .sorted(Comparator.comparing(EditorCategory::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(EditorCategory::id))
                .forEach(categories::add);
        return categories;
    }

    /**
     * Preferred panel size when the tools panel fits; selectLayout narrows it to the editor width
     * minus 60 and caps the height at the editor height minus 56, but not below 236.
     */
    private static final int COMPLETE_WIDTH = 844;
    private static final int COMPLETE_HEIGHT = 438;
    /**
     * Width of the left part (category column plus editor list) when the tools panel is shown; the
     * tools panel takes what remains of the panel width.
     */
    private static final int LIST_RIGHT_WIDTH = 504;
    /**
     * Nominal row height, used only to estimate how many rows fit for scrollbar dragging; actual
     * row heights come from label measurement in prepareCompleteEditorRows.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * Places every non-row button and the tools-panel captions inside the category-column and
     * tools-panel regions; it is rebuilt by buildSelectCaptionFlow on each init().
     */
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    /**
     * Draws labels such as the search heading, modal button texts, help paragraphs and long button
     * labels, and gets the first chance at wheel, drag and click input.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Scrollable layout of the editor list; cell(i) returns the rectangle of row i of the list
     * built by editorRows, header rows included.
     */
    private final NpcLabelRows completeEditorRows = new NpcLabelRows();
    /**
     * Pairs two clicks on the same editor id with their timestamps; it is consulted only for
     * builtin editors that open without a source choice.
     */
    private final EditorRowDoubleClickTracker editorDoubleClickTracker =
            new EditorRowDoubleClickTracker();
    private final net.lorvifen.gameeditor.api.client.EditorLabelList completeCloneRows = new net.lorvifen.gameeditor.api.client.EditorLabelList();
    private final net.lorvifen.gameeditor.api.client.EditorLabelList completeCloneTabs = new net.lorvifen.gameeditor.api.client.EditorLabelList().centered(true);
    /**
     * Binds each row button to its row index so updateEditorRowControls can move it when the list
     * scrolls; each editor row adds two entries, its entry button and its star.
     */
    private final List<EditorRowControl> editorRowControls = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, which is the order renderToolsPanel draws the captions
     * in; putting the same key again replaces the caption in place.
     */
    private final Map<String, SelectCaption> selectCaptions = new java.util.LinkedHashMap<>();
    /**
     * Carries the previous build's search box across clearWidgets(), so addSearchBox re-adds the
     * same EditBox with its text and cursor instead of creating a new one.
     */
    private EditBox retainedSearchBox;
    /**
     * Set after the saved scroll has been applied once; later layout passes keep the list's own
     * scroll position instead of jumping back to the saved row.
     */
    private boolean restoredRowScroll;
    private final int entityId;
    /**
     * Private copy of the document given to the constructor; each editor opened from here receives
     * a further copy through existingDialogueDocument().
     */
    private final DialogueDocument document;

    /**
     * Every button made by addButton, addEditorEntryButton or addCategoryButton, in creation
     * order; drawStyledButtons paints them and init() relies on the newest one being last.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private boolean helpOpen;
    private boolean cloneSpawnOpen;
    private boolean cloneListLoading;
    private boolean editorListScrollbarDragging;
    private EditBox editorSearchBox;
    /**
     * Clone tabs are numbered 1 to 10; the tab list widget works with the 0-based index one lower.
     */
    private int selectedCloneTab = 1;
    private String selectedCloneName = "";
    /**
     * First row of an assumed eight-row window in the clone list, kept in range by
     * normalizeCloneListScroll.
     */
    private int cloneListScroll;
    /**
     * Index of the first visible row of the editor list (a row index, not pixels), which is saved
     * to and restored from session memory.
     */
    private int editorListScroll;
    private String editorSearch = "";
    private String selectedCategory = CATEGORY_ALL;
    private java.util.List<EditorCategory> categories = java.util.List.of();
    /**
     * Tells the next rebuild to give focus back to the search box, since rebuilding recreates the
     * widget list.
     */
    private boolean editorSearchFocused;
    private String selectedEditorId = "";
    private final List<CloneEntry> cloneEntries = new ArrayList<>();
    /**
     * Shown as a caption in the tools panel when not blank; also carries clone-dialog progress,
     * errors and the confirmation after a spawn request.
     */
    private String status = "";
    /**
     * Rectangle of the help overlay's close button, written while the overlay is drawn and read by
     * handleMouseClicked for hit-testing.
     */
    private int helpCloseX;
    private int helpCloseY;
    private int helpCloseW;

    private record CloneEntry(int tab, String name) {
    }

    /**
     * Chooses the fallback skin in drawStyledButtons: the list-entry look for editor entries and
     * categories, and a plain control look for everything else.
     */
    private enum ButtonSkinRole {
        BUTTON,
        EDITOR_ENTRY,
        CATEGORY
    }

    /**
     * Mutable drawing record for one button. Position and size are rewritten by the row layout and
     * by the caption flow, and the label is kept apart from the widget message, which for star
     * buttons holds the hover hint instead.
     */
    private static final class StyledButton {
        final net.minecraft.client.gui.components.Button button;
        int x;
        int y;
        int width;
        /**
         * Default height for ordinary buttons; editor entries are given their row cell's height
         * right after creation.
         */
        int height = 20;
        final String label;
        final ButtonSkinRole role;

        StyledButton(net.minecraft.client.gui.components.Button button, int x, int y,
                     int width, String label, ButtonSkinRole role) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.role = role;
        }
    }
    /**
     * Header rows carry only a label; editor rows carry the descriptor with an empty label,
     * because their text comes from editorButtonLabel.
     */
    private record EditorListRow(String label, EditorDescriptor editor) {
        boolean header() {
            return editor == null;
        }
    }

    /**
     * index points into the list from editorRows and therefore counts header rows too; star marks
     * the favorite toggle of that row rather than its entry button.
     */
    private record EditorRowControl(StyledButton style, int index, boolean star) {
    }

    /**
     * Caption text for the tools panel; bounds starts as a 10-pixel line at the requested spot and
     * is replaced by the rectangle the caption flow assigns.
     */
    private static final class SelectCaption {
        final String text;
        final int color;
        EditorOwnerFormFlow.Rect bounds;

        SelectCaption(String text, int color, int x, int y, int w) {
            this.text = text;
            this.color = color;
            bounds = new EditorOwnerFormFlow.Rect(x, y, w, 10);
        }
    }

    /**
     * Restores the selected editor, category, search text and scroll from EditorSessionMemory so
     * the selector reopens as it was left; init() later checks the category and selection against
     * the current registry.
     */
    EditorSelectScreen(int entityId, DialogueDocument document) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker"));
        this.entityId = entityId;
        EditorSessionMemory.rememberSelectorScreen(entityId);
        // A null document stays null here; existingDialogueDocument substitutes an empty document
        // whenever an editor is opened.
        this.document = document == null ? null : document.copy();
        this.selectedEditorId = EditorSessionMemory.selectedEditorId();
        this.selectedCategory = EditorSessionMemory.editorCategory();
        this.editorSearch = EditorSessionMemory.editorSearch();
        this.editorListScroll = EditorSessionMemory.editorListScroll();
    }

    @Override
    protected void init() {
        // Must be read before clearWidgets(), which nulls editorSearchBox; addSearchBox then
        // re-adds this same box at its new position.
        retainedSearchBox = editorSearchBox;
        editorRowControls.clear();
        // Client registries are bootstrapped before availableFor is queried, so the editor list
        // reflects every registered editor.
        LorvifenGameEditorClient.bootstrapClientRegistries();
        clearWidgets();
        styledButtons.clear();
        favoriteButtons.clear();
        List<EditorDescriptor> available = net.lorvifen.gameeditor.api.LorvifenEditorRegistry.availableFor(entityId);
        categories = editorCategories(available);
        // A saved category that no longer exists falls back to "all"; the scroll is reset in that
        // case because the saved value referred to a different list.
        String category = restoreCategory(available);
        if (!category.equals(selectedCategory)) {
            selectedCategory = category;
            editorListScroll = 0;
            completeEditorRows.reset();
            rememberSelectorState();
        }
        // rows contains header rows as well, so an index into rows is not an index into editors.
        List<EditorDescriptor> editors = filteredEditors();
        List<EditorListRow> rows = editorRows(editors);
        SelectLayout layout = selectLayout(rows.size());
        boolean toolsPanel = layout.toolsPanel();
        int width = layout.width();
        int listWidth = layout.listWidth();
        int height = layout.height();
        int left = layout.left();
        int top = layout.top();
        int buttonWidth = layout.editorListW();

        EditorNavigationButtons.add(this, this::addButton, this::rememberSelectorState);

        // Category buttons are created first; the button of the selected category is handed to
        // captionFlow.reveal at the end so it is scrolled into view.
        Button selectedCategoryButton = addCategoryButtons(layout);
        editorSearchBox = addSearchBox(layout.editorListX(), top + 58, buttonWidth);
        // Runs before the entry labels are built so the "> " marker lands on an editor that is
        // actually in the list.
        ensureSelectedEditor(editors);
        prepareCompleteEditorRows(layout, rows);
        for (int i = 0; i < rows.size(); i++) {
            EditorListRow row = rows.get(i);
            // Header rows get no widget; drawEditorListRows paints them directly.
            if (row.header()) continue;
            EditorDescriptor editor = row.editor();
            LabelFlowLayout.Cell cell = completeEditorRows.cell(i);
            // Entry buttons start 4 pixels into the cell and leave 32 on the right for the star: a
            // 290-wide cell gives a 258-wide entry and a 22-wide star at cell x plus 266.
            Button entry = addEditorEntryButton(cell.x() + 4, cell.y(), Math.max(24, cell.width() - 32),
                    editorButtonLabel(editor),
                    button -> selectEditor(editor));
            // addEditorEntryButton has just appended this button's StyledButton, so the last
            // element is its style; inserting another button creation in between would attach the
            // wrong style.
            StyledButton entryStyle = styledButtons.get(styledButtons.size() - 1);
            entryStyle.height = cell.height();
            EditorOwnerFormFlow.widget(entry,
                    new EditorOwnerFormFlow.Rect(entryStyle.x, entryStyle.y,
                            entryStyle.width, entryStyle.height));
            editorRowControls.add(new EditorRowControl(entryStyle, i, false));
            boolean favorite = favorites.contains(editor.id());
            // The star is centred vertically in the cell: a 30-high cell puts its 20-high star 5
            // pixels below the cell top.
            Button star = addButton(cell.x() + cell.width() - 24, cell.y() + (cell.height() - 20) / 2, 22,
                    favorite ? "★" : "☆", button -> {
                        // A failed save only sets a status message; the screen is still rebuilt,
                        // so the star shows whatever the store now contains.
                        if (!favorites.toggle(editor.id())) {
                            status = tr("lorvifen.editor.select.favorite_save_failed");
                        }
                        rememberSelectorState();
                        init();
                    });
            editorRowControls.add(new EditorRowControl(styledButtons.get(styledButtons.size() - 1), i, true));
            String hint = tr(favorite
                    ? "lorvifen.editor.select.favorite_remove"
                    : "lorvifen.editor.select.favorite_add");
            // The widget message becomes the hint text, while the StyledButton keeps the star
            // glyph that drawStyledButtons actually paints.
            star.setMessage(LorvifenGameEditorText.literal(hint));
            favoriteButtons.add(new FavoriteHint(star, hint));
        }
        addEditorEntryButton(layout.editorListX(), layout.defaultsY(), buttonWidth,
                tr("lorvifen.editor.select.default_configs"), button -> openDefaultConfigs());
        // Only sets the overlay flag; renderScreen draws the overlay, and its close button or
        // Escape clears the flag.
        addButton(left + width - 62, top + 18, 34, tr("lorvifen.editor.select.help_button"), button -> helpOpen = true);
        // Without the tools panel (editor width under 720) none of the open, source-choice or NPC
        // tool buttons are created.
        if (toolsPanel) {
            int toolsX = left + listWidth + 18;
            int toolsW = width - listWidth - 36;
            EditorDescriptor selected = selectedEditor(editors);
            int toolsPanelY = top + 50;
            // Action buttons start 114 pixels into the tools panel, below the category, title and
            // description captions.
            int actionY = toolsPanelY + 114;
            // For editors that need a source choice, the choice buttons take the place of the Open
            // button and the two NPC tool buttons.
            if (sourceChoiceOpenFor(selected)) {
                addSourceChoiceButtons(selected, toolsX + 18, actionY, toolsW - 36);
            } else {
                int npcToolsY = toolsPanelY + 218;
                addButton(toolsX + 18, actionY, toolsW - 36, tr("lorvifen.editor.select.open"), button -> openSelectedEditor());
                addButton(toolsX + 18, npcToolsY, (toolsW - 42) / 2, tr("lorvifen.editor.select.tools.npc"), button -> summonNpc());
                // The two tool buttons split the width minus 42 evenly, with a 6-pixel gap between
                // them.
                addButton(toolsX + 24 + (toolsW - 42) / 2, npcToolsY, (toolsW - 42) / 2, tr("lorvifen.editor.select.tools.clone"), button -> openCloneSpawnDialog());
            }
        }
        // Must come after all buttons exist, because the caption flow takes in every non-row
        // StyledButton created above.
        buildSelectCaptionFlow(layout, selectedEditor(editors));
        captionFlow.reveal(selectedCategoryButton);
    }

    /**
     * Reusing the retained box keeps the text being typed intact across the rebuild that each
     * search edit triggers; only its bounds are moved to the new layout.
     */
    private EditBox addSearchBox(int x, int y, int width) {
        if (retainedSearchBox != null) {
            EditBox retained = retainedSearchBox;
            retainedSearchBox = null;
            EditorOwnerFormFlow.widget(retained, new EditorOwnerFormFlow.Rect(x + 6, y + 5,
                    Math.max(20, width - 12), 10));
            addRenderableWidget(retained);
            if (editorSearchFocused) invokeFocus(retained);
            return retained;
        }
        // Borderless because drawSearchFieldFrame paints the frame; the box sits 6 pixels in and 5
        // pixels down from the frame, with a 10-pixel text height.
        EditBox box = new EditBox(font, x + 6, y + 5, Math.max(20, width - 12), 10,
                LorvifenGameEditorText.literal("editorSearch"));
        box.setBordered(false);
        box.setMaxLength(64);
        box.setValue(editorSearch == null ? "" : editorSearch);
        // The responder only records the text, resets the scroll and saves; keyPressed and
        // charTyped rebuild the list once they see that the text changed.
        box.setResponder(value -> {
            editorSearch = value == null ? "" : value;
            editorListScroll = 0;
            completeEditorRows.reset();
            rememberSelectorState();
        });
        var added = (EditBox) addRenderableWidget(box);
        if (editorSearchFocused) invokeFocus(added);
        return added;
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        editorSearchBox = null;
    }

    /**
     * Filters in three steps. First the category or favorites filter, then a sort that moves
     * favorites to the front (false sorts before true) while keeping registry order within each
     * group, since List.sort is stable. Last the search query, matched against title, id,
     * description or the editor's mod category, all lower-cased with the root locale.
     */
    private List<EditorDescriptor> filteredEditors() {
        java.util.List<EditorDescriptor> editors =
                new ArrayList<>(net.lorvifen.gameeditor.api.LorvifenEditorRegistry.availableFor(entityId));
        if (CATEGORY_FAVORITES.equals(selectedCategory)) {
            editors.removeIf(editor -> !favorites.contains(editor.id()));
        } else if (!CATEGORY_ALL.equals(selectedCategory)) {
            editors.removeIf(editor -> !selectedCategory.equals(categoryId(editor)));
        }
        editors.sort(Comparator.comparing(editor -> !favorites.contains(editor.id())));
        // A null search counts as empty, and after trimming a query made only of spaces filters
        // nothing out.
        String query = editorSearch == null ? "" : editorSearch.trim()
                .toLowerCase(java.util.Locale.ROOT);
        if (!query.isBlank()) {
            editors.removeIf(editor -> !editorTitle(editor).toLowerCase(java.util.Locale.ROOT).contains(query)
                    && !editor.id().toLowerCase(java.util.Locale.ROOT).contains(query)
                    && !editorDescription(editor).toLowerCase(java.util.Locale.ROOT).contains(query)
                    && !matchesModCategory(editor, query));
        }
        return editors;
    }

    /**
     * Buttons are stacked 30 pixels apart from categoryY; the selected one gets a "> " prefix,
     * which drawStyledButtons also uses to draw it as selected. Returns null when no category id
     * equals selectedCategory.
     */
    private Button addCategoryButtons(SelectLayout layout) {
        Button selectedButton = null;
        for (int index = 0; index < categories.size(); index++) {
            EditorCategory category = categories.get(index);
            int y = layout.categoryY() + index * 30;
            boolean selected = category.id().equals(selectedCategory);
            String label = (selected ? "> " : "") + category.label();
            Button button = addCategoryButton(layout.categoryX(), y, layout.categoryW(), label,
                    ignored -> selectCategory(category.id()));
            if (selected) {
                selectedButton = button;
            }
        }
        return selectedButton;
    }

    /**
     * Clicking the current category does nothing. Otherwise selection, scroll and status are
     * cleared before saving and rebuilding, so ensureSelectedEditor then picks the first editor of
     * the new list.
     */
    private void selectCategory(String category) {
        if (category.equals(selectedCategory)) return;
        selectedCategory = category;
        selectedEditorId = "";
        editorListScroll = 0;
        completeEditorRows.reset();
        status = "";
        rememberSelectorState();
        init();
    }

    /**
     * Builds the flat row list: a favorites header with the pinned editors, then a builtin
     * section, then one section per mod category in category-list order. A favorite appears only
     * in the first section, and empty sections get no header. For example, one favorite builtin
     * editor plus two editors from one mod give five rows: favorites header, favorite, mod header,
     * two mod editors.
     */
    private List<EditorListRow> editorRows(List<EditorDescriptor> editors) {
        List<EditorListRow> rows = new ArrayList<>();
        List<EditorDescriptor> pinned = editors.stream()
                .filter(editor -> favorites.contains(editor.id()))
                .toList();
        if (!pinned.isEmpty()) {
            rows.add(new EditorListRow(tr("lorvifen.editor.select.category_favorites"), null));
            for (EditorDescriptor editor : pinned) rows.add(new EditorListRow("", editor));
        }
        List<EditorDescriptor> builtin = new ArrayList<>();
        // First-seen order is kept here, but sections are emitted in category-list order below, so
        // this map's order is not what the list shows.
        Map<String, List<EditorDescriptor>> byMod = new java.util.LinkedHashMap<>();
        for (EditorDescriptor editor : editors) {
            if (favorites.contains(editor.id())) continue;
            if (isBuiltinEditor(editor)) {
                builtin.add(editor);
            } else {
                byMod.computeIfAbsent(categoryId(editor), ignored -> new ArrayList<>()).add(editor);
            }
        }
        appendEditorSection(rows, builtin, tr("lorvifen.editor.select.category_builtin"));
        // Only ids with the mod prefix can be keys of byMod, so the four fixed categories never
        // add a section here.
        for (EditorCategory category : categories) {
            appendEditorSection(rows, byMod.getOrDefault(category.id(), List.of()), category.label());
        }
        return rows;
    }

    private void appendEditorSection(List<EditorListRow> rows, List<EditorDescriptor> editors, String label) {
        if (editors.isEmpty()) return;
        rows.add(new EditorListRow(label, null));
        for (EditorDescriptor editor : editors) rows.add(new EditorListRow("", editor));
    }

    /**
     * Keeps the current selection if it is in the list; otherwise selects the first editor and
     * saves. A null or empty list clears the selection without saving.
     */
    private void ensureSelectedEditor(List<EditorDescriptor> editors) {
        if (editors == null || editors.isEmpty()) {
            selectedEditorId = "";
            return;
        }
        for (EditorDescriptor editor : editors) {
            if (editor.id().equals(selectedEditorId)) return;
        }
        selectedEditorId = editors.get(0).id();
        rememberSelectorState();
    }

    /**
     * Read-only counterpart of ensureSelectedEditor: it falls back to the first editor without
     * changing selectedEditorId, and returns null for an empty list.
     */
    private EditorDescriptor selectedEditor(List<EditorDescriptor> editors) {
        if (editors == null || editors.isEmpty()) return null;
        for (EditorDescriptor editor : editors) {
            if (editor.id().equals(selectedEditorId)) return editor;
        }
        return editors.get(0);
    }

    /**
     * Only builtin editors without a source choice take part in double-click opening; any other
     * click resets the tracker so a later builtin click cannot pair with it. A single click just
     * selects and rebuilds so the "> " marker moves.
     */
    private void selectEditor(EditorDescriptor editor) {
        boolean directOpen = isBuiltinEditor(editor) && !requiresSourceChoice(editor);
        // Because && short-circuits, the tracker records a click only when directOpen holds.
        boolean doubleClick = directOpen && editorDoubleClickTracker.click(editor.id(), System.currentTimeMillis());
        if (!directOpen) editorDoubleClickTracker.reset();
        selectedEditorId = editor.id();
        rememberSelectorState();
        if (doubleClick) {
            openSelectedEditor();
            return;
        }
        init();
    }

    /**
     * Re-runs the filter so the editor opened is the one currently shown as selected. Editors that
     * need a source choice are not opened here; the rebuild shows their choice buttons instead.
     */
    private void openSelectedEditor() {
        EditorDescriptor selected = selectedEditor(filteredEditors());
        if (selected == null) {
            showStatus("[system] no editor selected.");
            return;
        }
        if (requiresSourceChoice(selected)) {
            rememberSelectorState();
            init();
            return;
        }
        rememberSelectorState();
        openRegisteredEditor(selected.id());
    }

    /**
     * Any policy other than "none" counts, including values addSourceChoiceButtons does not know,
     * which fall to its default Open and Cancel pair.
     */
    private boolean requiresSourceChoice(EditorDescriptor editor) {
        return !"none".equals(sourceChoicePolicy(editor));
    }

    private boolean sourceChoiceOpenFor(EditorDescriptor editor) {
        return requiresSourceChoice(editor);
    }

    /**
     * An explicit policy on the descriptor wins. Otherwise non-builtin editors that look like mob
     * editors get "addon" and all others get "none"; a null editor also gets "none".
     */
    private String sourceChoicePolicy(EditorDescriptor editor) {
        if (editor == null) return "none";
        if (editor.hasSourceChoice()) return editor.sourceChoicePolicy();
        return legacyAddonSourceChoice(editor) ? "addon" : "none";
    }

    /**
     * Heuristic on the lower-cased id and title: an id such as "custom_mobs" matches through
     * "mob", and so does a title "Mob Editor".
     */
    private boolean legacyAddonSourceChoice(EditorDescriptor editor) {
        if (editor == null || isBuiltinEditor(editor)) return false;
        String id = editor.id() == null ? "" : editor.id().toLowerCase(java.util.Locale.ROOT);
        String title = editorTitle(editor).toLowerCase(java.util.Locale.ROOT);
        return id.contains("mob") || title.contains("mob editor");
    }

    /**
     * The "> " prefix marks the selected editor; drawStyledButtons checks for it to choose the
     * selected skin, so it must stay the first two characters.
     */
    private String editorButtonLabel(EditorDescriptor editor) {
        String marker = editor != null && editor.id().equals(selectedEditorId) ? "> " : "";
        return marker + editorTitle(editor);
    }

    /**
     * Null-safe: a null descriptor is never treated as builtin.
     */
    private static boolean isBuiltinEditor(EditorDescriptor editor) {
        return editor != null && net.lorvifen.gameeditor.api.LorvifenEditorRegistry.isBuiltin(editor.id());
    }

    /**
     * Builtin editors use the descriptor's own category, such as "general"; all others are grouped
     * by owning mod under the mod prefix followed by the owner.
     */
    private static String categoryId(EditorDescriptor editor) {
        return isBuiltinEditor(editor) ? editor.category()
                : MOD_CATEGORY_PREFIX + net.lorvifen.gameeditor.api.LorvifenEditorRegistry.owner(editor.id());
    }

    /**
     * Lets a search for a mod's name or shortened label find all of that mod's editors; builtin
     * editors never match this way.
     */
    private boolean matchesModCategory(EditorDescriptor editor, String query) {
        if (isBuiltinEditor(editor)) return false;
        String id = categoryId(editor);
        return categories.stream()
                .anyMatch(category -> category.id().equals(id) && category.matches(query));
    }

    /**
     * If the id is not among the current categories, the label falls back to the translation key
     * "lorvifen.editor.select.category_<id>".
     */
    private String editorCategory(EditorDescriptor editor) {
        String id = categoryId(editor);
        return categories.stream()
                .filter(category -> category.id().equals(id))
                .map(EditorCategory::label)
                .findFirst()
                .orElseGet(() -> tr("lorvifen.editor.select.category_" + id));
    }

    /**
     * A saved legacy "addons" category turns into the mod category of the selected editor when
     * that editor is available and not builtin; otherwise into "all". Any other saved id is kept
     * only if it is among the current categories.
     */
    private String restoreCategory(List<EditorDescriptor> available) {
        if (LEGACY_CATEGORY_ADDONS.equals(selectedCategory)) {
            return available.stream()
                    .filter(editor -> editor.id().equals(selectedEditorId) && !isBuiltinEditor(editor))
                    .map(EditorSelectScreen::categoryId)
                    .findFirst()
                    .orElse(CATEGORY_ALL);
        }
        return categories.stream().anyMatch(category -> category.id().equals(selectedCategory))
                ? selectedCategory
                : CATEGORY_ALL;
    }

    private static String modDisplayName(String modId) {
        return net.lorvifen.gameeditor.LorvifenPlatform.modDisplayName(modId);
    }

    /**
     * Known builtin ids map to their own description keys, and popup_maker reuses its subtitle
     * key; any other id gets the generic addon description.
     */
    private String editorDescription(EditorDescriptor editor) {
        if (editor == null) return "";
        return switch (editor.id()) {
            case "dialogue" -> tr("lorvifen.editor.select.desc.dialogue");
            case "tooltip_maker" -> tr("lorvifen.editor.select.desc.tooltip_maker");
            case "gui_maker" -> tr("lorvifen.editor.select.desc.gui_maker");
            case "npc_shop" -> tr("lorvifen.editor.select.desc.npc_shop");
            case "npc_basic" -> tr("lorvifen.editor.select.desc.npc_basic");
            case "hud_maker" -> tr("lorvifen.editor.select.desc.hud_maker");
            case "currency" -> tr("lorvifen.editor.select.desc.currency");
            case "popup_maker" -> tr("lorvifen.popup_maker.subtitle");
            case "quest" -> tr("lorvifen.editor.select.desc.quest");
            case "bank" -> tr("lorvifen.editor.select.desc.bank");
            case "teleporter" -> tr("lorvifen.editor.select.desc.teleporter");
            case "remnant_msg" -> tr("lorvifen.editor.select.desc.remnant_msg");
            default -> tr("lorvifen.editor.select.desc.addon");
        };
    }

    /**
     * For a 960 by 540 editor area the tools panel fits: width 844, height 438, left 58, top 51,
     * defaultsY 455, category column at x 84, y 113, divider at x 232, and the editor list at x
     * 244, y 139, 290 wide and 298 high.
     */
    private SelectLayout selectLayout(int editorCount) {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // Below 720 the single-column layout is used: at most 500 wide, 420 preferred height, and
        // the list takes the whole panel width.
        boolean toolsPanel = screenWidth >= 720;
        int width = toolsPanel ? Math.min(COMPLETE_WIDTH, screenWidth - 60) : Math.min(500, screenWidth - 40);
        int listWidth = toolsPanel ? LIST_RIGHT_WIDTH : width;
        int desiredHeight = toolsPanel ? COMPLETE_HEIGHT : 420;
        // The preferred height is a cap, but the height never drops below 236 even when the editor
        // area is shorter.
        int height = Math.min(desiredHeight, Math.max(236, screenHeight - 56));
        int left = (screenWidth - width) / 2;
        // top is at least 28, so a tall panel on a short screen is pushed down rather than above
        // the edge.
        int top = Math.max(28, (screenHeight - height) / 2);
        int defaultsY = top + height - 34;
        int cancelY = defaultsY;
        int categoryX = left + 26;
        int categoryY = top + 62;
        int categoryW = 136;
        int categoryDividerX = categoryX + categoryW + 12;
        int editorListX = categoryDividerX + 12;
        int editorListY = top + 88;
        // The list ends 28 pixels before the right edge of the list part and is at least 96 wide.
        int editorListW = Math.max(96, left + listWidth - 28 - editorListX);
        // The list stops 18 pixels above the footer buttons and is at least 26 high.
        int editorListH = Math.max(26, defaultsY - editorListY - 18);
        return new SelectLayout(left, top, width, height, listWidth, toolsPanel, categoryX, categoryY, categoryW,
                categoryDividerX, editorListX, editorListY, editorListW, editorListH, defaultsY, cancelY);
    }

    /**
     * Estimates the rows that fit from the nominal 26-pixel height, at least one: a 298-high list
     * gives 11.
     */
    private int editorVisibleRows(SelectLayout layout) {
        return Math.max(1, layout.editorListH() / ROW_HEIGHT);
    }

    /**
     * Hit-tests a 10-pixel strip around the scrollbar track at the list's right edge; returns
     * false when all rows fit, letting the click fall through.
     */
    private boolean handleEditorScrollbar(double mouseX, double mouseY) {
        List<EditorListRow> rows = editorRows(filteredEditors());
        SelectLayout layout = selectLayout(rows.size());
        int visible = editorVisibleRows(layout);
        if (rows.size() <= visible) return false;
        int trackX = layout.editorListX() + layout.editorListW() - 6;
        if (!inside(mouseX, mouseY, trackX - 4, layout.editorListY(), 10, layout.editorListH())) return false;
        updateEditorListScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Maps the pointer to a scroll row. With 20 rows, 11 visible and a 298-high list, maxScroll is
     * 9 and the thumb is 163 high, leaving 135 usable pixels. A pointer 149 pixels below the list
     * top gives ratio 0.5, which rounds to row 5.
     */
    private void updateEditorListScrollFromMouse(double mouseY) {
        List<EditorListRow> rows = editorRows(filteredEditors());
        SelectLayout layout = selectLayout(rows.size());
        int visible = editorVisibleRows(layout);
        int maxScroll = Math.max(0, rows.size() - visible);
        if (maxScroll <= 0) {
            editorListScroll = 0;
            completeEditorRows.reset();
            rememberSelectorState();
            return;
        }
        int thumbH = editorScrollThumbHeight(layout, rows.size(), visible);
        int usable = Math.max(1, layout.editorListH() - thumbH);
        // Centres the thumb on the pointer: the ratio is 0 when the pointer is half a thumb below
        // the track top and 1 when it is half a thumb above the bottom.
        double ratio = (mouseY - layout.editorListY() - thumbH / 2.0) / usable;
        // Clamped, so dragging past either end pins the scroll at 0 or at maxScroll.
        int next = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        if (next != editorListScroll) {
            editorListScroll = next;
            rememberSelectorState();
            // Rebuilds only when the scroll value actually changes, avoiding a full init() for
            // each mouse move within one row.
            init();
        }
    }

    /**
     * Returns a new copy on each call, so an opened editor works on its own document; a missing
     * document becomes an empty one.
     */
    private DialogueDocument existingDialogueDocument() {
        return document == null ? DialogueDocument.empty() : document.copy();
    }

    /**
     * Like every opener below, it saves the selector state and records the active editor kind for
     * this entity before switching screens.
     */
    private void openExistingDialogue() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
        // Goes through the load entry point with a copy of the current document instead of
        // starting a fresh dialogue.
        EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.openLoadDialogue(
                entityId, existingDialogueDocument()));
    }

    private void openDialogue(DialogueDocument next) {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
        EditorGuiScaleGuard.openEditorScreen(new DialogueEditorScreen(entityId, next));
    }

    private void openCreateDialogue() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("dialogue", entityId);
        EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.openCreateDialogue(entityId));
    }

    /**
     * The load path and the current-or-default path both pass ShopDocument.defaults(); they differ
     * in the NpcShopEditorScreen entry point used.
     */
    private void openExistingShop() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openLoadShop(
                entityId, existingDialogueDocument(), ShopDocument.defaults()));
    }

    private void openCurrentOrDefaultShop() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
        EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(entityId,
                existingDialogueDocument(), ShopDocument.defaults()));
    }

    private void openCreateShop() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("npc_shop", entityId);
        EditorGuiScaleGuard.openEditorScreen(NpcShopEditorScreen.openCreateShop(
                entityId, existingDialogueDocument()));
    }

    /**
     * Creating and loading a currency both record "currency" as the active editor and differ only
     * in the CurrencyEditorScreen entry point.
     */
    private void openCreateCurrency() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("currency", entityId);
        EditorGuiScaleGuard.openEditorScreen(CurrencyEditorScreen.openCreateCurrency(
                entityId, existingDialogueDocument()));
    }

    private void openLoadCurrency() {
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor("currency", entityId);
        EditorGuiScaleGuard.openEditorScreen(CurrencyEditorScreen.openLoadCurrency(
                entityId, existingDialogueDocument()));
    }

    /**
     * Releases the editor for this entity through the network layer before closing; every Cancel
     * in the source-choice panel uses it, and Escape does the same directly.
     */
    private void closeSelector() {
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        onClose();
    }

    /**
     * Buttons are stacked 26 pixels apart, with Cancel set lower after a gap: at y plus 84, y plus
     * 58 in the two-option currency layout, and y plus 32 in the default. "bank" and "addon" share
     * one layout, and unknown policies get a plain Open and Cancel.
     */
    private void addSourceChoiceButtons(EditorDescriptor selected, int x, int y, int width) {
        if (selected == null) return;
        switch (sourceChoicePolicy(selected)) {
            case "dialogue" -> {
                addButton(x, y, width, tr("lorvifen.editor.select.load_existing_dialogue"),
                        button -> openExistingDialogue());
                addButton(x, y + 26, width, tr("lorvifen.editor.select.use_default_dialogue"),
                        button -> openDialogue(DialogueDocument.defaults()));
                addButton(x, y + 52, width, tr("lorvifen.editor.select.create_new_dialogue"),
                        button -> openCreateDialogue());
                addButton(x, y + 84, width, tr("lorvifen.editor.select.cancel"), button -> closeSelector());
            }
            case "npc_shop" -> {
                addButton(x, y, width, tr("lorvifen.editor.select.load_existing_shop"),
                        button -> openExistingShop());
                // The middle label depends on whether a real entity is targeted (id 0 or more);
                // both labels run the same openCurrentOrDefaultShop.
                addButton(x, y + 26, width, tr(entityId >= 0
                                ? "lorvifen.editor.select.use_current_shop"
                                : "lorvifen.editor.select.use_default_shop"),
                        button -> openCurrentOrDefaultShop());
                addButton(x, y + 52, width, tr("lorvifen.editor.select.create_new_shop"),
                        button -> openCreateShop());
                addButton(x, y + 84, width, tr("lorvifen.editor.select.cancel"), button -> closeSelector());
            }
            case "currency" -> {
                addButton(x, y, width, tr("lorvifen.editor.select.load_existing_currency"),
                        button -> openLoadCurrency());
                addButton(x, y + 26, width, tr("lorvifen.editor.select.create_new_currency"),
                        button -> openCreateCurrency());
                addButton(x, y + 58, width, tr("lorvifen.editor.select.cancel"), button -> closeSelector());
            }
            case "teleporter" -> {
                addButton(x, y, width, tr("lorvifen.editor.select.load_existing_teleporter"),
                        button -> openAddonSource(selected, "load_existing"));
                addButton(x, y + 26, width, tr("lorvifen.editor.select.use_default_teleporter"),
                        button -> openAddonSource(selected, "use_default"));
                addButton(x, y + 52, width, tr("lorvifen.editor.select.create_new_teleporter"),
                        button -> openAddonSource(selected, "create_new"));
                addButton(x, y + 84, width, tr("lorvifen.editor.select.cancel"), button -> closeSelector());
            }
            case "bank", "addon" -> {
                addButton(x, y, width, tr("lorvifen.editor.select.load_existing_addon"),
                        button -> openAddonSource(selected, "load_existing"));
                addButton(x, y + 26, width, tr("lorvifen.editor.select.use_default_addon"),
                        button -> openAddonSource(selected, "use_default"));
                addButton(x, y + 52, width, tr("lorvifen.editor.select.create_new_addon"),
                        button -> openAddonSource(selected, "create_new"));
                addButton(x, y + 84, width, tr("lorvifen.editor.select.cancel"), button -> closeSelector());
            }
            default -> {
                addButton(x, y, width, tr("lorvifen.editor.select.open"),
                        button -> openRegisteredEditor(selected.id()));
                addButton(x, y + 32, width, tr("lorvifen.editor.select.cancel"), button -> closeSelector());
            }
        }
    }

    /**
     * Passes one of "load_existing", "use_default" or "create_new" to the client registry; a false
     * return means no opener was registered, and it becomes a chat message.
     */
    private void openAddonSource(EditorDescriptor selected, String sourceMode) {
        if (selected == null) {
            showStatus("[system] no editor selected.");
            return;
        }
        rememberSelectorState();
        // The bank opener is not remembered as the active editor.
        if (!"bank".equals(selected.id())) EditorSessionMemory.rememberActiveEditor(selected.id(), entityId);
        if (!net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry.openSource(
                selected.id(), entityId, existingDialogueDocument(), sourceMode)) {
            showStatus("[system] no client opener registered for editor: " + selected.id());
        }
    }

    /**
     * The id is recorded as selected even when no opener exists, so after the failure message the
     * selection stays on the editor that was tried.
     */
    private void openRegisteredEditor(String editorId) {
        selectedEditorId = editorId == null ? "" : editorId;
        rememberSelectorState();
        EditorSessionMemory.rememberActiveEditor(editorId, entityId);
        if (!net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry.open(
                editorId, entityId, existingDialogueDocument())) {
            showStatus("[system] no client opener registered for editor: " + editorId);
        }
    }

    /**
     * Opens through the unscaled path, while editors go through openEditorScreen or the client
     * registry.
     */
    private void openDefaultConfigs() {
        rememberSelectorState();
        EditorGuiScaleGuard.openUnscaledScreen(new DefaultConfigsScreen(
                entityId, existingDialogueDocument()));
    }

    /**
     * The single place where selection, category, search text and scroll are written to session
     * memory.
     */
    private void rememberSelectorState() {
        EditorSessionMemory.rememberSelector(
                selectedEditorId, selectedCategory, editorSearch, editorListScroll);
    }

    /**
     * Replaces the default screen rendering; renderScreen draws everything, widgets included,
     * under the editor scale.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * Escape closes, in order of priority, the clone dialog, then the help overlay, and only then
     * the selector itself after releasing the editor; each press closes just one layer.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (cloneSpawnOpen) {
                cloneSpawnOpen = false;
                return true;
            }
            if (helpOpen) {
                helpOpen = false;
                return true;
            }
            LorvifenGameEditorNetwork.releaseEditor(entityId);
            onClose();
            return true;
        }
        // While the clone dialog is open every other key goes to it, and none reaches the widgets
        // beneath.
        if (cloneSpawnOpen) return editCloneSpawnKey(keyCode);
        String beforeSearch = editorSearch;
        // Search edits are detected by comparing the text before and after, because the search box
        // responder updates editorSearch during super.keyPressed.
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        if (handled && focusedWidget() == editorSearchBox
                && !sameText(beforeSearch, editorSearch)) {
            editorSearchFocused = true;
            init();
        }
        // Scrolls the editor list or the caption flow so the widget that now has focus stays in
        // view after keyboard navigation.
        if (handled) revealSelectorFocus();
        return handled;
    }

    /**
     * Offers the character to the focused widget first, then to any other child.
     * editorSearchFocused also counts as search focus, because the search box can lose widget
     * focus across rebuilds.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (cloneSpawnOpen) return editCloneSpawnChar(codePoint);
        String beforeSearch = editorSearch;
        net.minecraft.client.gui.components.events.GuiEventListener focused = focusedWidget();
        boolean handled = focused != null && DrmInput.charTyped(focused, codePoint, modifiers);
        if (!handled) {
            for (net.minecraft.client.gui.components.events.GuiEventListener listener : children()) {
                if (listener != focused && DrmInput.charTyped(listener, codePoint, modifiers)) {
                    handled = true;
                    break;
                }
            }
        }
        if (handled && (focused == editorSearchBox || editorSearchFocused)
                && !sameText(beforeSearch, editorSearch)) {
            editorSearchFocused = true;
            init();
        }
        if (handled) revealSelectorFocus();
        return handled;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Converts to editor coordinates, then offers the wheel in order of priority: label overflow,
     * the help overlay (which blocks the rest), clone dialog lists, caption flow, editor list. A
     * list scroll also moves the row buttons and saves the new first row.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double x = mouseX / renderScale();
        double y = mouseY / renderScale();
        if (completeLabels.wheelOverflow(x, y, scrollY)) return true;
        if (helpOpen) return false;
        if (cloneSpawnOpen) {
            return completeCloneRows.wheel(x, y, scrollY) || completeCloneTabs.wheel(x, y, scrollY);
        }
        if (captionFlow.wheel(x, y, scrollY)) return true;
        if (completeEditorRows.wheel(x, y, scrollY)) {
            updateEditorRowControls();
            rememberCompleteRowScroll();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double x = mouseX / renderScale();
        double y = mouseY / renderScale();
        // Same priority order as wheel scrolling; a drag in the editor list also repositions the
        // row buttons and saves the scroll.
        if (completeLabels.dragged(x, y, button)) return true;
        if (helpOpen) return false;
        if (cloneSpawnOpen) {
            return completeCloneRows.mouseDragged(x, y, button) || completeCloneTabs.mouseDragged(x, y, button);
        }
        if (captionFlow.drag(x, y, button)) return true;
        if (completeEditorRows.drag(x, y, button)) {
            updateEditorRowControls();
            rememberCompleteRowScroll();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Uses the non-short-circuit | so every component ends its drag, even when an earlier one
        // already reported handling the release.
        return completeLabels.released(button) | captionFlow.release(button)
                | completeEditorRows.release(button) | completeCloneRows.mouseReleased(button)
                | completeCloneTabs.mouseReleased(button);
    }

    /**
     * Clicks reach, in order: overflow labels, the clone dialog, the help overlay, the caption
     * flow and the row list's own scrolling, and finally the widgets.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = mouseX / renderScale();
        double editorMouseY = mouseY / renderScale();
        if (completeLabels.clicked(editorMouseX, editorMouseY, button)) return true;
        if (cloneSpawnOpen) return handleCloneSpawnClick(editorMouseX, editorMouseY, button);
        if (helpOpen) {
            // Only a left click on the close button closes help, yet every click is consumed while
            // it is open.
            if (button == 0 && inside(editorMouseX, editorMouseY, helpCloseX, helpCloseY, helpCloseW, 22)) {
                helpOpen = false;
            }
            return true;
        }
        if (captionFlow.click(editorMouseX, editorMouseY, button)
                || completeEditorRows.click(editorMouseX, editorMouseY, button)) return true;
        // Brings row button positions in line with the current list scroll before they are
        // hit-tested.
        updateEditorRowControls();
        for (net.minecraft.client.gui.components.events.GuiEventListener listener : children()) {
            // Row buttons outside the visible list area and buttons hidden by the caption flow
            // cannot be clicked.
            if (selectorInputAllowed(listener, editorMouseX, editorMouseY)
                    && DrmInput.mouseClicked(listener, editorMouseX, editorMouseY, button)) {
                // The click handler may have rebuilt the screen through init(); a listener that is
                // no longer a child is then left unfocused.
                if (children().contains(listener)) invokeFocus(listener);
                return true;
            }
        }
        // A click on empty space drops all focus, the search box included, so the next rebuild
        // does not give it focus again.
        editorSearchFocused = false;
        invokeFocus(null);
        return false;
    }

    /**
     * Everything is drawn under one scale transform, with the mouse converted the same way the
     * input handlers convert it. Layout and rows are recomputed from current state on each call,
     * independently of the widgets built by the last init().
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        completeLabels.beginFrame();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        List<EditorDescriptor> editors = filteredEditors();
        // May change and save the selection when the filtered list no longer contains the selected
        // editor.
        ensureSelectedEditor(editors);
        List<EditorListRow> rows = editorRows(editors);
        SelectLayout layout = selectLayout(rows.size());
        boolean toolsPanel = layout.toolsPanel();
        int width = layout.width();
        int listWidth = layout.listWidth();
        int height = layout.height();
        int left = layout.left();
        int top = layout.top();
        int footerDividerY = layout.defaultsY() - 18;
        // Height of the inner panels, from 50 below the panel top down to the footer divider, at
        // least 24.
        int innerPanelHeight = Math.max(24, footerDividerY - (top + 50));

        // Dims the whole scaled area behind the panel.
        graphics.fill(0, 0, screenWidth, screenHeight, 0xD0101116);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, left, top, width, height, 0xF0181D24, 0xFF6A7689);
        drawPanel(graphics, left + 18, top + 50, listWidth - 36, innerPanelHeight);
        graphics.text(font, tr("lorvifen.editor.select.title"), left + 24, top + 18,
                DrmTextColor.legacy(0xA7FF70), false);
        drawSearchFieldFrame(graphics, layout.editorListX(), top + 58, layout.editorListW());
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.categoryDividerX(), top + 58,
                Math.max(1, innerPanelHeight - 16), 0xFF556172);
        drawEditorListRows(graphics, layout, rows);
        drawEditorListScrollbar(graphics, layout, rows.size());
        if (toolsPanel) {
            renderToolsPanel(graphics, left + listWidth + 18, top + 50, width - listWidth - 36,
                    innerPanelHeight, selectedEditor(editors));
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, left + listWidth, top + 50,
                    Math.max(1, innerPanelHeight - 8), 0xFF556172);
        }
        DrmUiSkinRenderer.drawClientDivider(graphics, left + 18, footerDividerY, width - 36, 0xFF556172);
        updateEditorRowControls();
        // Iterates a snapshot of the children, so the loop is unaffected if the child list changes
        // while widgets draw.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : java.util.List.copyOf(children())) {
            if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) {
                boolean row = editorRowControls.stream().anyMatch(c -> c.style().button == child);
                // Row widgets are clipped to the list viewport first, then to any clip the caption
                // flow applies to that widget.
                if (row) completeEditorRows.clip(graphics);
                boolean clip = captionFlow.clip(graphics, child);
                widget.extractRenderState(graphics, editorMouseX, editorMouseY, partialTick);
                captionFlow.unclip(graphics, clip);
                if (row) completeEditorRows.endClip(graphics);
            }
        }
        captionFlow.draw(graphics);
        // The styled skins and labels are painted after the widgets, so they appear on top of
        // them.
        drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (!helpOpen && !cloneSpawnOpen) {
            for (FavoriteHint star : favoriteButtons) {
                // A star's hint appears only while the pointer is inside the list viewport and
                // over that star's 22 by 20 area, and never under an overlay.
                if (completeEditorRows.contains(editorMouseX, editorMouseY)
                        && inside(editorMouseX, editorMouseY, star.button().getX(),
                        star.button().getY(), 22, 20)) {
                    EditorHoverTextUi.draw(graphics, font, star.text(),
                            editorMouseX, editorMouseY, screenWidth, screenHeight);
                }
            }
        }
        if (helpOpen || cloneSpawnOpen) {
            // Overlays start a new label frame; the finally block ends the flyout even if drawing
            // the overlay throws.
            completeLabels.beginFrame();
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (helpOpen) {
                    renderHelpOverlay(graphics);
                } else {
                    renderCloneSpawnDialog(graphics, editorMouseX, editorMouseY);
                }
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        graphics.pose().popMatrix();
    }

    /**
     * Measures each row's label at the list width minus 50, adds 2, uses 24 as the minimum, and
     * hands the heights to the row layout. The saved first row is revealed only on the first call
     * for this screen instance; later calls keep the current scroll.
     */
    private void prepareCompleteEditorRows(SelectLayout layout, List<EditorListRow> rows) {
        List<Integer> heights = new ArrayList<>();
        for (EditorListRow row : rows) {
            heights.add(Math.max(24, EditorLabelUi.controlHeight(font,
                    LorvifenGameEditorText.literal(
                            row.header() ? row.label() : editorButtonLabel(row.editor())),
                    layout.editorListW() - 50, 0) + 2));
        }
        completeEditorRows.bounds(layout.editorListX(), layout.editorListY(), layout.editorListW(),
                layout.editorListH(), heights);
        if (!restoredRowScroll) {
            completeEditorRows.reveal(editorListScroll);
            restoredRowScroll = true;
        }
    }

    /**
     * Places the entry and star of each row from its current cell. A cell at x 244, 290 wide and
     * 30 high puts the entry at x 248, 258 wide and 30 high, and the star at x 510, 5 below the
     * cell top, 22 by 20.
     */
    private void updateEditorRowControls() {
        for (EditorRowControl row : editorRowControls) {
            LabelFlowLayout.Cell cell = completeEditorRows.cell(row.index());
            StyledButton style = row.style();
            style.x = row.star() ? cell.x() + cell.width() - 24 : cell.x() + 4;
            style.y = row.star() ? cell.y() + (cell.height() - 20) / 2 : cell.y();
            style.width = row.star() ? 22 : Math.max(24, cell.width() - 32);
            style.height = row.star() ? 20 : cell.height();
            EditorOwnerFormFlow.widget(style.button,
                    new EditorOwnerFormFlow.Rect(style.x, style.y,
                            style.width, style.height));
        }
    }

    /**
     * A row button accepts a click only when the point is inside the list viewport; every button
     * must also be allowed by the caption flow.
     */
    private boolean selectorInputAllowed(
            net.minecraft.client.gui.components.events.GuiEventListener child, double x, double y) {
        boolean row = editorRowControls.stream().anyMatch(c -> c.style().button == child);
        return (!row || completeEditorRows.contains(x, y)) && captionFlow.allows(child, x, y);
    }

    /**
     * A focused row button is scrolled into view in the editor list and the scroll is saved; any
     * other focused widget is revealed in the caption flow.
     */
    private void revealSelectorFocus() {
        net.minecraft.client.gui.components.events.GuiEventListener focused = focusedWidget();
        for (EditorRowControl row : editorRowControls) {
            if (row.style().button == focused) {
                completeEditorRows.reveal(row.index());
                updateEditorRowControls();
                rememberCompleteRowScroll();
                return;
            }
        }
        captionFlow.reveal(focused);
    }

    /**
     * Stores the index of the first visible row as the scroll, which is what
     * reveal(editorListScroll) expects later; an empty list stores 0.
     */
    private void rememberCompleteRowScroll() {
        List<LabelFlowLayout.Cell> visible = completeEditorRows.visible();
        editorListScroll = visible.isEmpty() ? 0 : visible.get(0).index();
        rememberSelectorState();
    }

    /**
     * Registers a 10-pixel-high caption with the caption flow; the callback writes the final
     * rectangle back into the caption that renderToolsPanel draws.
     */
    private void addSelectCaption(String key, String text, int x, int y, int width, int color) {
        SelectCaption caption = new SelectCaption(text, color, x, y, width);
        selectCaptions.put(key, caption);
        captionFlow.add(caption, x, y, width, 10, 10, text, true,
                r -> caption.bounds = r);
    }

    /**
     * Declares the category column as one region and, with the tools panel, the panel interior
     * inset by 12 pixels as another. It then adds the tools-panel captions and every non-row
     * button. Buttons are measured at their width with padding 8 and moved, together with their
     * widgets, to the rectangle the flow assigns.
     */
    private void buildSelectCaptionFlow(SelectLayout layout, EditorDescriptor selected) {
        // The begin key is built from the current category and selected editor, so it differs
        // whenever either changes.
        captionFlow.begin("selector:" + selectedCategory + ":" + selectedEditorId);
        selectCaptions.clear();
        captionFlow.region(layout.categoryX(), layout.categoryY(), layout.categoryW(),
                Math.max(1, layout.defaultsY() - layout.categoryY() - 20));
        if (layout.toolsPanel()) {
            int x = layout.left() + layout.listWidth() + 18;
            int y = layout.top() + 50;
            int w = layout.width() - layout.listWidth() - 36;
            int h = Math.max(24, layout.defaultsY() - 18 - y);
            captionFlow.region(x + 12, y + 12, w - 24, h - 24);
            if (selected != null) {
                addSelectCaption("category", editorCategory(selected), x + 18, y + 18, w - 36, 0xFFA7FF70);
                addSelectCaption("title", editorTitle(selected), x + 18, y + 34, w - 36, 0xFFE5ECF6);
                addSelectCaption("description", editorDescription(selected), x + 18, y + 54, w - 36,
                        DrmUiTextColors.secondary());
            } else {
                addSelectCaption("empty", tr("lorvifen.editor.select.no_editor"), x + 18, y + 44, w - 36, 0xFFFF9B73);
            }
            // The tool captions and the status line appear only when the source-choice buttons are
            // not shown, since both use the same space.
            if (!sourceChoiceOpenFor(selected)) {
                addSelectCaption("tools", tr("lorvifen.editor.select.tools.title"), x + 18, y + 166, w - 36, 0xFF8DBBFF);
                addSelectCaption("tools-description", tr("lorvifen.editor.select.tools.desc"), x + 18, y + 184, w - 36,
                        DrmUiTextColors.secondary());
                if (!status.isBlank()) {
                    addSelectCaption("status", status, x + 18, y + 282, w - 36, 0xFFA7FF70);
                }
            }
        }
        for (StyledButton style : styledButtons) {
            // Row buttons are positioned by the row layout, so they are kept out of the caption
            // flow.
            if (editorRowControls.stream().anyMatch(row -> row.style() == style)) continue;
            int h = EditorLabelUi.controlHeight(font,
                    LorvifenGameEditorText.literal(style.label), style.width, 8);
            captionFlow.add(style.button, style.x, style.y, style.width, style.height, h, style.label, false,
                    r -> {
                        style.x = r.x();
                        style.y = r.y();
                        style.width = r.width();
                        style.height = r.height();
                        EditorOwnerFormFlow.widget(style.button, r);
                    });
        }
        captionFlow.finish(font);
    }

    /**
     * Draws the search heading 14 pixels above the field, then the skinned frame; when no skin is
     * drawn a filled box with an outline is used instead.
     */
    private void drawSearchFieldFrame(GuiGraphicsExtractor graphics, int x, int y, int width) {
        completeLabels.draw(graphics, font, "search-heading", tr("lorvifen.editor.select.search"),
                x, y - 14, width, 12, 0xFF8DBBFF, false, false, null);
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 20,
                editorSearchBox != null && editorSearchBox.isFocused())) {
            graphics.fill(x, y, x + width, y + 20, 0xCC101722);
            graphics.outline(x, y, width, 20, 0xFF556172);
        }
    }

    /**
     * Only header rows are painted here, as cards with their label; editor rows are their buttons,
     * drawn later. The layout is refreshed first so the visible set matches this frame.
     */
    private void drawEditorListRows(GuiGraphicsExtractor graphics, SelectLayout layout,
                                    List<EditorListRow> rows) {
        prepareCompleteEditorRows(layout, rows);
        updateEditorRowControls();
        completeEditorRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell :
                    completeEditorRows.visible()) {
                EditorListRow row = rows.get(cell.index());
                if (row.header()) {
                    DrmUiSkinRenderer.drawClientListCard(graphics, cell.x(), cell.y(), cell.width(),
                            cell.height(), false, false);
                    EditorLabelUi.draw(graphics, font,
                            LorvifenGameEditorText.literal(row.label()),
                            cell.x() + 8, cell.y() + 6, Math.max(1, cell.width() - 16),
                            0xFF8DBBFF, false);
                }
            }
        } finally {
            completeEditorRows.endClip(graphics);
        }
    }

    /**
     * Draws each caption in insertion order at the rectangle the caption flow assigned, clipped
     * where the flow requires.
     */
    private void renderToolsPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, EditorDescriptor selected) {
        drawPanel(graphics, x, y, width, height);
        for (SelectCaption caption : selectCaptions.values()) {
            boolean clip = captionFlow.clip(graphics, caption);
            EditorOwnerFormFlow.Rect r = caption.bounds;
            EditorLabelUi.draw(graphics, font,
                    LorvifenGameEditorText.literal(caption.text),
                    r.x(), r.y(), r.width(), caption.color, false);
            captionFlow.unclip(graphics, clip);
        }
    }

    /**
     * Sends a spawn request with entity id -1 and an empty JSON object, then rebuilds so the
     * status caption appears in the tools panel.
     */
    private void summonNpc() {
        LorvifenGameEditorNetwork.editorAction("npc_basic", -1, "spawn_npc", "{}");
        status = tr("lorvifen.editor.select.tools.npc_request");
        init();
    }

    /**
     * Shows the dialog in its loading state at once and asks for the clone list;
     * receiveNpcCloneList fills it in when the reply arrives.
     */
    private void openCloneSpawnDialog() {
        cloneSpawnOpen = true;
        cloneListLoading = true;
        cloneListScroll = 0;
        selectedCloneName = "";
        LorvifenGameEditorNetwork.requestNpcCloneList();
        status = tr("lorvifen.editor.select.clone.loading");
    }

    /**
     * Drops entries that do not parse and sorts the rest by tab, then by name ignoring case. If
     * the current tab has no entries it moves to the first tab that has any, or to tab 1 when none
     * do. The dialog is opened even if it had been closed meanwhile.
     */
    void receiveNpcCloneList(List<String> entries) {
        cloneEntries.clear();
        if (entries != null) {
            for (String entry : entries) {
                CloneEntry cloneEntry = parseCloneEntry(entry);
                if (cloneEntry != null) cloneEntries.add(cloneEntry);
            }
        }
        cloneEntries.sort(Comparator.comparingInt(CloneEntry::tab)
                .thenComparing(CloneEntry::name, String.CASE_INSENSITIVE_ORDER));
        cloneListLoading = false;
        // Clears the status only while it still shows the loading text, so a newer message is not
        // overwritten.
        if (status.equals(tr("lorvifen.editor.select.clone.loading"))) status = "";
        if (cloneEntries.stream().noneMatch(entry -> entry.tab() == selectedCloneTab)) {
            selectedCloneTab = cloneEntries.isEmpty() ? 1 : cloneEntries.get(0).tab();
        }
        selectFirstCloneIfNeeded();
        cloneSpawnOpen = true;
    }

    /**
     * Sends a payload such as {"name":"Guard","tab":3} as a spawn_clone action and closes the
     * dialog. A blank selection only sets a status message and leaves the dialog open.
     */
    private void submitCloneSpawnDialog() {
        String name = selectedCloneName == null ? "" : selectedCloneName.trim();
        if (name.isBlank()) {
            status = tr("lorvifen.editor.select.clone.select_required");
            return;
        }
        // The tab is forced into 1 to 10 before sending.
        int tab = clamp(selectedCloneTab, 1, 10);
        JsonObject payload = new JsonObject();
        payload.addProperty("name", name);
        payload.addProperty("tab", tab);
        LorvifenGameEditorNetwork.editorAction("npc_basic", -1, "spawn_clone", GSON.toJson(payload));
        selectedCloneName = name;
        cloneSpawnOpen = false;
        // The confirmation text is formatted with the name and the tab number.
        status = net.minecraft.client.resources.language.I18n.get("lorvifen.editor.select.clone.request_sent", name, tab);
    }

    /**
     * Geometry must match renderCloneSpawnDialog: a 640 by 332 panel centred in the editor area.
     * Only left clicks act, and every click is consumed, so nothing reaches the selector behind
     * the dialog.
     */
    private boolean handleCloneSpawnClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        int w = 640;
        int h = 332;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        if (completeLabels.clicked(mouseX, mouseY, button)) return true;
        if (completeCloneRows.mouseClicked(mouseX, mouseY, button)) return true;
        if (completeCloneTabs.mouseClicked(mouseX, mouseY, button)) return true;
        int tab = completeCloneTabs.at(mouseX, mouseY);
        if (tab >= 0) {
            // The tab list reports a 0-based index while tabs are numbered from 1.
            selectedCloneTab = tab + 1;
            completeCloneRows.reset();
            selectedCloneName = "";
            selectFirstCloneIfNeeded();
            return true;
        }
        int index = completeCloneRows.at(mouseX, mouseY);
        List<CloneEntry> values = clonesForSelectedTab();
        if (index >= 0 && index < values.size()) {
            selectedCloneName = values.get(index).name();
            return true;
        }
        // These rectangles repeat the ones drawn by drawModalButton: in a 960 by 540 area the
        // panel sits at (160, 104), so Refresh spans x 184 to 276 at y 392, Submit x 568 to 690
        // and Cancel x 704 to 782.
        if (inside(mouseX, mouseY, x + 24, y + h - 44, 92, 22)) {
            cloneListLoading = true;
            LorvifenGameEditorNetwork.requestNpcCloneList();
            return true;
        }
        if (inside(mouseX, mouseY, x + w - 232, y + h - 44, 122, 22)) {
            submitCloneSpawnDialog();
            return true;
        }
        if (inside(mouseX, mouseY, x + w - 96, y + h - 44, 78, 22)) {
            cloneSpawnOpen = false;
            return true;
        }
        return true;
    }

    /**
     * Enter submits, Left and Right or Tab cycle through tabs 1 to 10 with wrap-around, Up and
     * Down move the selection; every key is consumed.
     */
    private boolean editCloneSpawnKey(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submitCloneSpawnDialog();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            selectedCloneTab = selectedCloneTab <= 1 ? 10 : selectedCloneTab - 1;
            cloneListScroll = 0;
            selectedCloneName = "";
            selectFirstCloneIfNeeded();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_TAB) {
            selectedCloneTab = selectedCloneTab >= 10 ? 1 : selectedCloneTab + 1;
            cloneListScroll = 0;
            selectedCloneName = "";
            selectFirstCloneIfNeeded();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            moveCloneSelection(1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            moveCloneSelection(-1);
            return true;
        }
        return true;
    }

    /**
     * Typed characters are swallowed while the dialog is open, so none reach the search box behind
     * it.
     */
    private boolean editCloneSpawnChar(char codePoint) {
        return true;
    }

    /**
     * Feeds the list two columns per clone, its name and its tab label, and draws the loading or
     * no-clones message over the list when that applies.
     */
    private void renderCloneList(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, x, y, width, height, 0xFF141B25, 0xFF48515F);
        List<CloneEntry> values = clonesForSelectedTab();
        completeCloneRows.entries(values.stream().map(e -> List.of(
                LorvifenGameEditorText.literal(e.name()),
                LorvifenGameEditorText.literal(tr("lorvifen.editor.select.clone.tab")
                        + " " + e.tab()))).toList());
        completeCloneRows.bounds(font, x, y, width, height);
        int selected = -1;
        for (int i = 0; i < values.size(); i++) {
            // The loop does not stop at the first match, so with duplicate names the last matching
            // row is highlighted.
            if (values.get(i).name().equals(selectedCloneName)) selected = i;
        }
        completeCloneRows.draw(graphics, font, selected, mouseX, mouseY);
        if (cloneListLoading || values.isEmpty()) {
            completeLabels.draw(graphics, font, "clone-empty",
                    tr(cloneListLoading
                            ? "lorvifen.editor.select.clone.loading"
                            : "lorvifen.editor.select.clone.no_clones"),
                    x + 12, y + 12, width - 24, height - 24,
                    DrmUiTextColors.secondary(), false, false, null);
        }
    }

    /**
     * Keeps the sorted order of cloneEntries, so list row i is entry i of this result.
     */
    private List<CloneEntry> clonesForSelectedTab() {
        List<CloneEntry> visible = new ArrayList<>();
        for (CloneEntry entry : cloneEntries) {
            if (entry.tab() == selectedCloneTab) visible.add(entry);
        }
        return visible;
    }

    /**
     * Keeps the current name if it is in the selected tab, otherwise takes the first entry, or
     * clears it when the tab is empty. Then it scrolls the tab list and the clone list to the
     * selection.
     */
    private void selectFirstCloneIfNeeded() {
        List<CloneEntry> visible = clonesForSelectedTab();
        if (visible.stream().noneMatch(entry -> entry.name().equals(selectedCloneName))) {
            selectedCloneName = visible.isEmpty() ? "" : visible.get(0).name();
        }
        completeCloneTabs.reveal(selectedCloneTab - 1);
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).name().equals(selectedCloneName)) completeCloneRows.reveal(i);
        }
        normalizeCloneListScroll(visible.size(), 8);
    }

    /**
     * A selection not found in the tab counts as index 0, so Down then picks the second entry and
     * Up the first. Moving keeps an eight-row window: with the window at 0, moving to index 9
     * shifts it to start at 2.
     */
    private void moveCloneSelection(int direction) {
        List<CloneEntry> visible = clonesForSelectedTab();
        if (visible.isEmpty()) {
            selectedCloneName = "";
            cloneListScroll = 0;
            return;
        }
        int index = 0;
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).name().equals(selectedCloneName)) {
                index = i;
                break;
            }
        }
        index = clamp(index + direction, 0, visible.size() - 1);
        selectedCloneName = visible.get(index).name();
        completeCloneRows.reveal(index);
        completeCloneTabs.reveal(selectedCloneTab - 1);
        if (index < cloneListScroll) {
            cloneListScroll = index;
        } else if (index >= cloneListScroll + 8) {
            cloneListScroll = index - 7;
        }
        normalizeCloneListScroll(visible.size(), 8);
    }

    /**
     * With fewer entries than rows, for example 5 entries and 8 rows, the scroll is forced to 0.
     */
    private void normalizeCloneListScroll(int count, int rows) {
        cloneListScroll = clamp(cloneListScroll, 0, Math.max(0, count - rows));
    }

    /**
     * Expects "<tab><TAB character><name>": "3", a tab character, then "Guard" gives tab 3 and
     * name "Guard", and a tab number of 12 is clamped to 10. A missing tab character, one at the
     * very start or end, a non-numeric or space-padded number, or a blank name all give null.
     */
    private static CloneEntry parseCloneEntry(String entry) {
        if (entry == null || entry.isBlank()) return null;
        int tabIndex = entry.indexOf('\t');
        if (tabIndex <= 0 || tabIndex >= entry.length() - 1) return null;
        try {
            int tab = clamp(Integer.parseInt(entry.substring(0, tabIndex)), 1, 10);
            String name = entry.substring(tabIndex + 1).trim();
            return name.isBlank() ? null : new CloneEntry(tab, name);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Draws the dialog panel with its heading, ten tab entries and the clone list; the three
     * buttons are painted rather than added as widgets, and handleCloneSpawnClick hit-tests their
     * rectangles.
     */
    private void renderCloneSpawnDialog(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = 640;
        int h = 332;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        completeLabels.drawParagraphs(graphics, font, "clone-heading",
                java.util.List.of(LorvifenGameEditorText.literal(
                                tr("lorvifen.editor.select.clone.title")),
                        LorvifenGameEditorText.literal(
                                tr("lorvifen.editor.select.clone.desc"))),
                x + 24, y + 18, w - 48, 54,
                DrmUiTextColors.primary(),
                false, false, null, 1.0f);
        completeCloneTabs.entries(java.util.stream.IntStream.rangeClosed(1, 10)
                .mapToObj(i -> java.util.List.of(LorvifenGameEditorText
                        .literal(tr("lorvifen.editor.select.clone.tab") + " " + i)))
                .toList());
        completeCloneTabs.bounds(font, x + 24, y + 94, 104, 190);
        completeCloneTabs.draw(graphics, font, selectedCloneTab - 1, mouseX, mouseY);
        renderCloneList(graphics, x + 144, y + 94, w - 168, 190, mouseX, mouseY);
        if (!selectedCloneName.isBlank()) {
            completeLabels.draw(graphics, font, "selected-clone", selectedCloneName,
                    x + 144, y + h - 44, w - 400, 22, 0xFFA7FF70, false, false, null);
        }
        drawModalButton(graphics, x + 24, y + h - 44, 92, tr("lorvifen.editor.select.clone.refresh"));
        drawModalButton(graphics, x + w - 232, y + h - 44, 122, tr("lorvifen.editor.select.clone.submit"));
        drawModalButton(graphics, x + w - 96, y + h - 44, 78, tr("lorvifen.editor.select.cancel"));
    }

    /**
     * Draws a 22-high field, appending "_" as a caret when focused, and clips the text to the
     * field interior.
     */
    private void drawDialogTextField(GuiGraphicsExtractor graphics, String value, int x, int y, int width, boolean focused) {
        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 22, focused);
        String text = (value == null ? "" : value) + (focused ? "_" : "");
        GuiPoseScissor.push(graphics, x + 4, y + 2, width - 8, 18);
        // Shifts the text left so its end stays visible: a 200-wide text in a 120-wide field is
        // moved by 92 pixels.
        int offset = Math.max(0, font.width(text) - (width - 12));
        graphics.text(font, text, x + 6 - offset, y + 7,
                DrmTextColor.legacy(DrmUiTextColors.primary()), false);
        graphics.nextStratum();
        graphics.disableScissor();
    }

    /**
     * The three button factories differ only in the skin role they record; each adds a 20-high
     * control and a matching StyledButton at the end of styledButtons.
     */
    private net.minecraft.client.gui.components.Button addButton(int x, int y, int width, String label, net.minecraft.client.gui.components.Button.OnPress press) {
        var button = (net.minecraft.client.gui.components.Button) addRenderableWidget(
                new EditorOwnerFormFlow.Control(x, y, width, 20, press));
        button.setMessage(LorvifenGameEditorText.literal(label));
        styledButtons.add(new StyledButton(button, x, y, width, label,
                ButtonSkinRole.BUTTON));
        return button;
    }

    private net.minecraft.client.gui.components.Button addEditorEntryButton(
            int x, int y, int width, String label, net.minecraft.client.gui.components.Button.OnPress press) {
        var button = (net.minecraft.client.gui.components.Button) addRenderableWidget(
                new EditorOwnerFormFlow.Control(x, y, width, 20, press));
        button.setMessage(LorvifenGameEditorText.literal(label));
        styledButtons.add(new StyledButton(button, x, y, width, label, ButtonSkinRole.EDITOR_ENTRY));
        return button;
    }

    private net.minecraft.client.gui.components.Button addCategoryButton(
            int x, int y, int width, String label, net.minecraft.client.gui.components.Button.OnPress press) {
        var button = (net.minecraft.client.gui.components.Button) addRenderableWidget(
                new EditorOwnerFormFlow.Control(x, y, width, 20, press));
        button.setMessage(LorvifenGameEditorText.literal(label));
        styledButtons.add(new StyledButton(button, x, y, width, label,
                ButtonSkinRole.CATEGORY));
        return button;
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    private void drawEditorListScrollbar(GuiGraphicsExtractor graphics, SelectLayout layout, int editorCount) {
        completeEditorRows.drawBar(graphics);
    }

    /**
     * Thumb height is proportional to the visible share, at least 18: with a 298-high list, 11
     * visible rows and 20 rows it is 163. When everything fits, the divisor is visible plus one.
     */
    private int editorScrollThumbHeight(SelectLayout layout, int editorCount, int visible) {
        return Math.max(18, layout.editorListH() * visible / Math.max(visible + 1, editorCount));
    }

    /**
     * The overlay is at most 660 by 408 and 56 smaller than the editor area in each direction, and
     * holds the title, an introduction, five title and description pairs, and a footer.
     */
    private void renderHelpOverlay(GuiGraphicsExtractor graphics) {
        int width = Math.min(660, editorWidth() - 56);
        int height = Math.min(408, editorHeight() - 56);
        int left = (editorWidth() - width) / 2;
        int top = (editorHeight() - height) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, left, top, width, height);
        // Stores the close button's rectangle for handleMouseClicked; these fields are set only
        // here, so a click needs the overlay to have been drawn once.
        helpCloseW = 84;
        helpCloseX = left + width - helpCloseW - 18;
        helpCloseY = top + 18;
        drawModalButton(graphics, helpCloseX, helpCloseY, helpCloseW, tr("lorvifen.editor.select.close"));
        List<net.minecraft.network.chat.Component> text = new ArrayList<>();
        text.add(LorvifenGameEditorText.literal(tr("lorvifen.editor.select.help.title")));
        text.add(LorvifenGameEditorText.literal(tr("lorvifen.editor.select.help.intro")));
        for (String type : List.of("dialogue", "gui", "shop", "basic", "currency")) {
            text.add(LorvifenGameEditorText.literal(
                    tr("lorvifen.editor.select.help." + type + ".title")));
            text.add(LorvifenGameEditorText.literal(
                    tr("lorvifen.editor.select.help." + type + ".desc")));
        }
        text.add(LorvifenGameEditorText.literal(
                tr("lorvifen.editor.select.help.footer")));
        completeLabels.drawParagraphs(graphics, font, "help",
                text, left + 24, top + 56, width - 48, height - 80,
                DrmUiTextColors.primary(), false, false, null, 1.0f);
    }

    private void drawModalButton(GuiGraphicsExtractor graphics, int x, int y, int width, String label) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, 22, true, false);
        // The label key includes the position, so each modal button gets its own label slot in
        // completeLabels.
        completeLabels.draw(graphics, font, "modal-button:" + x + ":" + y, label, x + 4, y + 2,
                width - 8, 18, DrmUiTextColors.primary(),
                false, true, null);
    }

    /**
     * Paints every styled button with its clip, hover state, skin and label, and gives editor
     * entries a coloured marker stripe.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<EditorListRow> entries = editorRows(filteredEditors());
        for (StyledButton b : styledButtons) {
            EditorRowControl owner = editorRowControls.stream()
                    .filter(c -> c.style() == b && !c.star()).findFirst().orElse(null);
            boolean row = editorRowControls.stream().anyMatch(c -> c.style() == b);
            if (row) completeEditorRows.clip(graphics);
            boolean clip = captionFlow.clip(graphics, b.button);
            // Hover needs the pointer inside the list viewport for row buttons, allowed by the
            // caption flow, and inside the button rectangle.
            boolean hover = (!row || completeEditorRows.contains(mouseX, mouseY))
                    && captionFlow.allows(b.button, mouseX, mouseY)
                    && inside(mouseX, mouseY, b.x, b.y, b.width, b.height);
            // When the toolbar skin is not drawn, the fallback uses the list-entry look for editor
            // entries and categories, selected when the label starts with "> ", and a plain
            // control for the rest.
            if (!DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, b.x, b.y,
                    b.width, b.height, b.label, true, hover)) {
                boolean list = b.role == ButtonSkinRole.EDITOR_ENTRY
                        || b.role == ButtonSkinRole.CATEGORY;
                if (list) {
                    DrmUiSkinRenderer.drawClientEditorEntry(graphics, b.x, b.y, b.width, b.height,
                            b.label.startsWith("> "), hover);
                } else {
                    DrmUiSkinRenderer.drawClientControl(graphics, b.x, b.y, b.width, b.height, true,
                            hover);
                }
                // A label that fits within the button, with 4 pixels of vertical padding, is drawn
                // directly; a longer one goes through completeLabels with 4 pixels of inset.
                if (EditorLabelUi.height(font,
                        LorvifenGameEditorText.literal(b.label),
                        Math.max(1, b.width - 8)) + 4 <= b.height) {
                    EditorLabelUi.drawControl(graphics, font,
                            LorvifenGameEditorText.literal(b.label), b.x, b.y,
                            b.width, b.height, 4, true, owner != null && hover
                                    ? 0xFFA7FF70 : DrmUiTextColors
                                    .primary(), DrmUiTextColors
                                    .shadowEnabled());
                } else {
                    completeLabels.draw(graphics, font, b, b.label, b.x + 4, b.y + 2,
                            b.width - 8, b.height - 4, owner != null && hover ? 0xFFA7FF70
                                    : DrmUiTextColors.primary(),
                            false, true, null);
                }
            }
            // The marker is a 4-wide, 12-high stripe centred vertically at the button's left edge:
            // grey for builtin editors, the owner's colour otherwise.
            if (owner != null && owner.index() < entries.size()) {
                EditorDescriptor editor = entries.get(owner.index()).editor();
                if (editor != null) {
                    int color = isBuiltinEditor(editor) ? 0xFF8B9199
                            : addonMarkerColor(
                            net.lorvifen.gameeditor.api.LorvifenEditorRegistry.owner(editor.id()));
                    graphics.fill(b.x + 3, b.y + (b.height - 12) / 2,
                            b.x + 7, b.y + (b.height + 12) / 2, color);
                }
            }
            captionFlow.unclip(graphics, clip);
            if (row) completeEditorRows.endClip(graphics);
        }
    }

    /**
     * Gives each owning mod a stable colour from its position in the sorted list of non-builtin
     * owners: the first 11 owners take the fixed palette, and later ones get generated hues.
     */
    private static int addonMarkerColor(String owner) {
        int[] colors = {
                0xFF70B7FF, 0xFFFFB86B, 0xFFB38CFF, 0xFF6DD9B7, 0xFFFF86AE,
                0xFFD0D76C, 0xFF80D3EB, 0xFFDF9C70, 0xFF9BB5F7, 0xFFD3A1E6,
                0xFF75C991
        };
        List<String> owners = net.lorvifen.gameeditor.api.LorvifenEditorRegistry.all().stream()
                .filter(e -> !net.lorvifen.gameeditor.api.LorvifenEditorRegistry.isBuiltin(e.id()))
                .map(e -> net.lorvifen.gameeditor.api.LorvifenEditorRegistry.owner(e.id()))
                .distinct().sorted().toList();
        // An owner not in the list gets index 0 and thus the first palette colour.
        int index = Math.max(0, owners.indexOf(owner));
        if (index < colors.length) return colors[index];
        // Beyond the fixed palette, spread hues by the golden ratio.
        double hue = ((index * 0.61803398875) % 1.0) * 6.0;
        // For index 11 the hue is 4.79, which selects case 4, so the red, green and blue parts are
        // 0.395, 0 and 0.5 before the offset, giving 215, 114 and 242.
        double chroma = 0.50;
        double x = chroma * (1.0 - Math.abs(hue % 2.0 - 1.0));
        double[] rgb = switch ((int) hue) {
            case 0 -> new double[]{chroma, x, 0.0};
            case 1 -> new double[]{x, chroma, 0.0};
            case 2 -> new double[]{0.0, chroma, x};
            case 3 -> new double[]{0.0, x, chroma};
            case 4 -> new double[]{x, 0.0, chroma};
            default -> new double[]{chroma, 0.0, x};
        };
        // Each channel is offset by 0.45, so it ranges from 0.45 to 0.95 of 255, that is 114 to
        // 242, and always fits in a byte.
        return 0xFF000000
                | (int) ((rgb[0] + 0.45) * 255.0) << 16
                | (int) ((rgb[1] + 0.45) * 255.0) << 8
                | (int) ((rgb[2] + 0.45) * 255.0);
    }

    /**
     * Editor-space width and height are derived from the window size and the render scale against
     * a 960 by 540 design size.
     */
    private int editorWidth() {
        return net.lorvifen.gameeditor.client.EditorScale.editorWidth(
                width, renderScale(), 960);
    }

    private int editorHeight() {
        return net.lorvifen.gameeditor.client.EditorScale.editorHeight(
                height, renderScale(), 540);
    }

    private double renderScale() {
        return net.lorvifen.gameeditor.client.EditorScale.renderScale(
                width, height, 960, 540);
    }

    private net.minecraft.client.gui.components.events.GuiEventListener focusedWidget() {
        return getFocused();
    }

    /**
     * Sets the focus flag on every EditBox child (true only for the target), then the screen
     * focus, and records whether the target is the search box.
     */
    private void invokeFocus(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        for (net.minecraft.client.gui.components.events.GuiEventListener child : children()) {
            if (child instanceof EditBox box) box.setFocused(child == listener);
        }
        setFocused(listener);
        editorSearchFocused = listener == editorSearchBox;
    }

    /**
     * Both right and bottom edges are inclusive, so a 22-wide rectangle accepts 23 columns.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Replaces control characters and the characters in forbidden with underscores, stops after 64
     * characters and trims again: "a/b" gives "a_b".
     */
    private static String cleanCloneName(String raw) {
        String text = raw == null ? "" : raw.trim();
        String forbidden = "\\/:*?\"<>|";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length() && builder.length() < 64; i++) {
            char ch = text.charAt(i);
            builder.append(ch < 32 || forbidden.indexOf(ch) >= 0 ? '_' : ch);
        }
        return builder.toString().trim();
    }

    /**
     * A null or blank text gives the fallback directly; otherwise the trimmed text is parsed, and
     * anything that does not parse also gives the fallback.
     */
    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text == null || text.isBlank() ? Integer.toString(fallback) : text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * With min above max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String tr(String key) {
        return net.minecraft.client.resources.language.I18n.get(key);
    }

    /**
     * Uses the name key for the editor id when it has a translation, otherwise the translation of
     * the descriptor's title.
     */
    private static String editorTitle(EditorDescriptor editor) {
        return editor == null ? "" : LorvifenGameEditorText.translateOrFallback(
                "lorvifen.editor.select.name." + editor.id(),
                tr(editor.title()));
    }

    /**
     * Treats null and the empty string as equal, so a null search compared with an empty one
     * counts as unchanged.
     */
    private static boolean sameText(String left, String right) {
        String a = left == null ? "" : left;
        String b = right == null ? "" : right;
        return a.equals(b);
    }

    /**
     * Sends the message to the local player's chat; with no client or no player it does nothing.
     */
    private void showStatus(String message) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            DrmMinecraft.message(minecraft.player,
                    LorvifenGameEditorText.literal(message), false);
        }
    }
}
