/*
 * Shows a modal picker that lists id/label entries, narrows them by a typed query, pages through
 * them with an EditorLabelList, and hands the chosen id to a callback before returning to the
 * parent screen. The constructor removes duplicate entries and sorts them once. refreshFilter
 * rebuilds the filtered list and the label rows each time the query changes. init builds the
 * search box and footer buttons, and on its first run it jumps to the page that holds the
 * preselected id. Each event recomputes the panel geometry from the screen size and passes it to
 * labelList through clampPage before paging or hit testing, and updateControls keeps the buttons'
 * active flags in step.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SearchableIdPickerScreen extends DrmCustomBackgroundScreen {
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_GAP = 5;

    private final Screen parent;
    private final List<Entry> entries;
    private final Consumer<String> onSelect;
    /**
     * Holds the entries that match the query, in the same order as the rows given to labelList, so
     * an index from labelList.at maps straight into this list.
     */
    private List<Entry> filtered = List.of();
    /**
     * Never null and always trimmed. It is compared to ids case-insensitively, and a blank value
     * means nothing is chosen, which keeps Apply disabled.
     */
    private String selectedId;
    private String query = "";
    private final EditorLabelList labelList = new EditorLabelList();
    /**
     * Stays true until the first init or the first keystroke. After that, a later init (for
     * example on resize) keeps the current page instead of jumping back to the selection.
     */
    private boolean initialPagePending = true;

    private EditBox searchBox;
    private Button previousButton;
    private Button nextButton;
    private Button applyButton;

    private SearchableIdPickerScreen(Screen parent, Component title, List<Entry> entries, String selectedId,
            Consumer<String> onSelect) {
        // A null title becomes an empty component, so render can draw it without a check.
        super(title == null ? Component.empty() : title);
        this.parent = parent;
        this.entries = normalize(entries);
        this.selectedId = selectedId == null ? "" : selectedId.trim();
        this.onSelect = onSelect;
        // Runs with the empty query, so filtered holds every entry before init first runs.
        refreshFilter();
    }

    static void open(Screen parent, Component title, List<Entry> entries, String selectedId, Consumer<String> onSelect) {
        // Replaces the current screen. The parent is shown again on apply or cancel.
        Minecraft.getInstance().gui.setScreen(new SearchableIdPickerScreen(parent, title, entries, selectedId, onSelect));
    }

    @Override
    protected void init() {
        // Removes old widgets first, because init runs again on the same instance when the window
        // is resized.
        clearWidgets();
        Layout layout = layout();
        searchBox = new EditBox(font, layout.x() + 78, layout.y() + 36, layout.width() - 94, 20, LorvifenGameEditorText.translatable("lorvifen.editor.select.search"));
        searchBox.setMaxLength(128);
        // Puts the stored query back, so a rebuilt box keeps what the user had typed.
        searchBox.setValue(query);
        searchBox.setHint(LorvifenGameEditorText.translatable("lorvifen.editor.select.search"));
        // A null value counts as an empty query. labelList is reset before the new rows are
        // installed, and the pending jump to the selection is dropped so it cannot override the
        // user's search.
        searchBox.setResponder(value -> {
            query = value == null ? "" : value;
            labelList.reset();
            initialPagePending = false;
            refreshFilter();
            updateControls();
        });
        addRenderableWidget(searchBox);

        // The footer row sits 30 pixels above the panel bottom. The page counter in render is
        // drawn at bottom minus 24, between the arrow buttons and the Apply/Cancel pair.
        int footerY = layout.y() + layout.height() - 30;
        previousButton = addRenderableWidget(Button.builder(LorvifenGameEditorText.literal("<"), button -> changePage(-1))
                .bounds(layout.x() + 16, footerY, 48, 20).build());
        nextButton = addRenderableWidget(Button.builder(LorvifenGameEditorText.literal(">"), button -> changePage(1))
                .bounds(layout.x() + 70, footerY, 48, 20).build());
        applyButton = addRenderableWidget(Button.builder(LorvifenGameEditorText.translatable("screen.lorvifen.condition_editor.apply"), button -> applySelection())
                .bounds(layout.x() + layout.width() - 164, footerY, 68, 20).build());
        addRenderableWidget(Button.builder(LorvifenGameEditorText.translatable("lorvifen.editor.select.cancel"), button -> onClose())
                .bounds(layout.x() + layout.width() - 86, footerY, 68, 20).build());
        // The first init reveals the selected entry. Later inits only refresh the list bounds and
        // keep the current page.
        if (initialPagePending) {
            positionSelectedPage(layout);
            initialPagePending = false;
        } else {
            clampPage(layout);
        }
        updateControls();
    }

    private void refreshFilter() {
        // The query is trimmed and lowercased with Locale.ROOT to match searchText. For example, "
        // Stone" becomes "stone" and matches an entry whose searchText is "cobblestone
        // minecraft:cobblestone". A blank query keeps everything.
        String clean = query.trim().toLowerCase(Locale.ROOT);
        filtered = entries.stream()
                .filter(entry -> clean.isBlank() || entry.searchText().contains(clean))
                .toList();
        // A row has one line when the display name equals the id (a blank label, or a label equal
        // to the id). Otherwise it has the name on the first line and the id below it.
        labelList.entries(filtered.stream().map(entry -> entry.displayName().equals(entry.id())
                ? List.of(Component.literal(entry.displayName()))
                : List.of(Component.literal(entry.displayName()), Component.literal(entry.id()))).toList());
    }

    /**
     * Bounds are set first so the reveal pages against the current list size. The first
     * case-insensitive id match is revealed. A blank selection never matches, because normalize
     * drops blank ids, so it falls through to reset.
     */
    private void positionSelectedPage(Layout layout) {
        clampPage(layout);
        for (int index = 0; index < filtered.size(); index++) {
            if (selectedId.equalsIgnoreCase(filtered.get(index).id())) {
                labelList.reveal(index);
                return;
            }
        }
        labelList.reset();
    }

    /**
     * delta is -1 from the "<" button and +1 from the ">" button.
     */
    private void changePage(int delta) {
        Layout layout = layout();
        clampPage(layout);
        labelList.page(delta);
        updateControls();
    }

    /**
     * This guard matches the disabled Apply button. The callback runs before the parent is
     * restored, so the parent already holds the new value when it is shown again.
     */
    private void applySelection() {
        if (selectedId.isBlank()) {
            return;
        }
        onSelect.accept(selectedId);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Returns without calling onSelect, so a row chosen but not applied is discarded.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        clampPage(layout());
        // labelList gets the first chance at the click and consumes it by returning true.
        // Otherwise a left click (button 0) on a row only marks it as selected, and the screen
        // stays open until Apply.
        if (labelList.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            Entry entry = entryAt(mouseX, mouseY, layout());
            if (entry != null) {
                selectedId = entry.id();
                updateControls();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Layout layout = layout();
        clampPage(layout);
        // Only a wheel event that labelList handles is consumed. The buttons are refreshed because
        // the page may have changed.
        if (labelList.wheel(mouseX, mouseY, scrollY)) {
            updateControls();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return labelList.mouseDragged(x, y, button) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        return labelList.mouseReleased(button) || super.mouseReleased(x, y, button);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen, then draws the panel, its outline, the title, the search caption
        // and the list box on top.
        graphics.fill(0, 0, width, height, 0xD20B0E13);
        Layout layout = layout();
        clampPage(layout);
        graphics.fill(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), 0xF0181D24);
        graphics.outline(layout.x(), layout.y(), layout.width(), layout.height(), 0xFF8DB7FF);
        graphics.text(font, title, layout.x() + 16, layout.y() + 14, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, LorvifenGameEditorText.translatable("lorvifen.editor.select.search"), layout.x() + 16, layout.y() + 42, DrmTextColor.legacy(0xFFD8DDE8), false);

        graphics.fill(layout.listX(), layout.listY(), layout.listX() + layout.listWidth(), layout.listY() + layout.listHeight(), 0xCC111720);
        graphics.outline(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0xFF3A3F4A);

        renderPage(graphics, layout, mouseX, mouseY);
        // labelList.page() is zero-based, so one is added to show "1 / N" on the first page.
        graphics.centeredText(font, labelList.page() + 1 + " / " + pageCount(layout), layout.x() + layout.width() / 2, layout.y() + layout.height() - 24, DrmTextColor.legacy(0xFFAEB7C5));
        super.render(graphics, mouseX, mouseY, partialTick);
        // Refreshes the button states every frame, so paging done inside labelList, such as by
        // dragging, is reflected without a separate callback.
        updateControls();
    }

    private void renderPage(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        if (filtered.isEmpty()) {
            graphics.centeredText(font, LorvifenGameEditorText.translatable("screen.lorvifen.condition_editor.no_matches"),
                    layout.listX() + layout.listWidth() / 2,
                    layout.listY() + 18,
                    DrmTextColor.legacy(0xFFAEB7C5));
            return;
        }

        // Finds the selected row by case-insensitive id. The result stays -1 when the selection is
        // blank or filtered out, so no row is highlighted.
        int selected = -1;
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).id().equalsIgnoreCase(selectedId)) {
                selected = i;
                break;
            }
        }
        labelList.draw(graphics, font, selected, mouseX, mouseY);
    }

    private Entry entryAt(double mouseX, double mouseY, Layout layout) {
        clampPage(layout);
        int index = labelList.at(mouseX, mouseY);
        // labelList.at can return -1 or an index past the filtered rows, and both yield null.
        return index >= 0 && index < filtered.size() ? filtered.get(index) : null;
    }

    private void updateControls() {
        Layout layout = layout();
        clampPage(layout);
        if (previousButton != null) {
            previousButton.active = labelList.previous();
        }
        if (nextButton != null) {
            nextButton.active = labelList.next();
        }
        if (applyButton != null) {
            applyButton.active = !selectedId.isBlank();
        }
    }

    private void clampPage(Layout layout) {
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    private int pageCount(Layout layout) {
        clampPage(layout);
        return labelList.pageCount();
    }

    private Layout layout() {
        // The panel keeps a 24-pixel margin, clamped to a width of 300..560 and a height of
        // 240..400. For a 400x300 screen the panel is 376x276 at (12,12), and the list is at
        // (28,78) with size 344x170 (height 276-106, minimum 44). A screen narrower than 324 gives
        // a negative x, and the panel overhangs both sides equally.
        int panelWidth = Math.min(560, Math.max(300, width - 24));
        int panelHeight = Math.min(400, Math.max(240, height - 24));
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        return new Layout(x, y, panelWidth, panelHeight, x + 16, y + 66, panelWidth - 32, Math.max(44, panelHeight - 106));
    }

    /**
     * A null source gives an empty list. Null entries and blank ids are skipped. Ids that differ
     * only in case keep the first occurrence, so "Stone" followed by "stone" leaves only "Stone".
     * The result is sorted by display name and then by id, both case-insensitively, and returned
     * as an immutable copy.
     */
    private static List<Entry> normalize(List<Entry> source) {
        Map<String, Entry> unique = new LinkedHashMap<>();
        if (source != null) {
            for (Entry entry : source) {
                if (entry == null || entry.id().isBlank()) {
                    continue;
                }
                unique.putIfAbsent(entry.id().toLowerCase(Locale.ROOT), entry);
            }
        }
        List<Entry> sorted = new ArrayList<>(unique.values());
        sorted.sort(Comparator.comparing(Entry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Entry::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(sorted);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Holds the outer panel rectangle followed by the inner list rectangle.
     */
    private record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight) {}

    record Entry(String id, String label) {
        Entry {
            // The compact constructor turns null into "" and trims the value, so id and label are
            // never null.
            id = id == null ? "" : id.trim();
            label = label == null ? "" : label.trim();
        }

        String displayName() {
            return label.isBlank() ? id : label;
        }

        String searchText() {
            // Searches over the display name and the id together, lowercased the same way as the
            // query in refreshFilter.
            return (displayName() + " " + id).toLowerCase(Locale.ROOT);
        }
    }
}
