/*
 * Shows one page of remnant message markers placed in the world, lets the player step through
 * them, and asks for edit, teleport or delete of the selected marker. The page data is fixed for
 * each screen. Paging and refresh only send requests through RemnantMsgNetwork, and open builds a
 * new screen for each result. init lays out the action buttons and records their geometry in
 * actions, which render reuses to paint the controls and their hover state. selected is the only
 * field that is reassigned.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class RemnantMsgWorldListScreen extends DrmCustomBackgroundScreen {
    private final List<RemnantMsgNetwork.WorldEntry> entries;
    private final int page;
    private final int pageSize;
    private final int total;
    private final String filter;
    /**
     * Index into entries, not into the whole result set. It can go out of range, so selectedEntry
     * clamps it before it is read.
     */
    private int selected;
    private final EditorLabelDocument details = new EditorLabelDocument();
    /**
     * Rebuilt by each init so the painted controls and the hover test in render match the current
     * layout.
     */
    private final List<Action> actions = new ArrayList<>();

    /**
     * Holds the drawn label apart from the button's message, because the arrow controls draw '<'
     * or '>' but carry a word as their message.
     */
    private record Action(Button button, int x, int y, int width, int height, String label) {
    }

    private RemnantMsgWorldListScreen(List<RemnantMsgNetwork.WorldEntry> entries, int page, int pageSize, int total, String filter) {
        super(LorvifenGameEditorText.translatable("lorvifen.remnant.world_list.title"));
        // Copies the list so the caller's later changes don't reach this screen; null becomes an
        // empty list.
        this.entries = new ArrayList<>(entries == null ? List.of() : entries);
        this.page = Math.max(0, page);
        // Kept at least 1 because pageCount divides by it.
        this.pageSize = Math.max(1, pageSize);
        this.total = Math.max(0, total);
        this.filter = filter == null ? "" : filter;
    }

    public static void open(List<RemnantMsgNetwork.WorldEntry> entries) {
        // Without paging info the whole list is one page. pageSize is the list size, or 100 for
        // null, with a floor of 1, so an empty list gives pageSize 1, total 0 and one page.
        open(entries, 0, Math.max(1, entries == null ? 100 : entries.size()), entries == null ? 0 : entries.size(), "");
    }

    public static void open(List<RemnantMsgNetwork.WorldEntry> entries, int page, int pageSize, int total, String filter) {
        Minecraft.getInstance().setScreen(new RemnantMsgWorldListScreen(entries, page, pageSize, total, filter));
    }

    private static String tr(String key, Object... args) {
        return I18n.get("lorvifen.remnant.world_list." + key, args);
    }

    private List<String> actionLabels() {
        return List.of(tr("previous_page"), tr("next_page"), "<", ">", tr("edit"), tr("teleport"), tr("delete"), tr("refresh"), tr("close"));
    }

    private LabelFlowLayout.Flow actionLayout(int w) {
        // Lays the labels out 28 pixels narrower than the panel, matching the 14-pixel inset on
        // each side that init and render use.
        return LabelFlowLayout.actions(actionLabels(), 0, 0, w - 28, 6, 28, 160, font::width);
    }

    private int panelWidth() {
        // Caps the panel at 640 by 360 and leaves 14 pixels on each side in smaller windows; the
        // floor of 1 stops tiny windows from giving zero or negative sizes.
        return Math.max(1, Math.min(640, width - 28));
    }

    private int panelHeight() {
        return Math.max(1, Math.min(360, height - 28));
    }

    @Override
    protected void init() {
        // Cleared first because init can run more than once, for example on resize, which would
        // otherwise duplicate entries.
        actions.clear();
        int w = panelWidth();
        int h = panelHeight();
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        LabelFlowLayout.Flow flow = actionLayout(w);
        List<String> labels = actionLabels();
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            int ax = x + 14 + cell.x();
            // Anchors the button block so its bottom sits 12 pixels above the panel's bottom edge;
            // render reserves the same flow.bottom() height for it.
            int ay = y + h - 12 - flow.bottom() + cell.y();
            // Copied to a local so the lambda captures this cell's index; the switch cases must
            // follow the order of actionLabels.
            int index = cell.index();
            Button b = addRenderableWidget(new InvisibleButton(ax, ay, cell.width(), cell.height(), button -> {
                switch (index) {
                    case 0 -> page(-1);
                    case 1 -> page(1);
                    case 2 -> move(-1);
                    case 3 -> move(1);
                    case 4 -> editSelected();
                    case 5 -> teleportSelected();
                    case 6 -> deleteSelected();
                    // Refresh asks again for the same page, page size and filter.
                    case 7 -> RemnantMsgNetwork.requestWorldList(page, pageSize, filter);
                    case 8 -> onClose();
                    default -> {
                    }
                }
            }));
            b.setMessage(LorvifenGameEditorText.literal(index == 2 ? tr("previous") : index == 3 ? tr("next") : labels.get(index)));
            actions.add(new Action(b, ax, ay, cell.width(), cell.height(), labels.get(index)));
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int w = panelWidth();
        int h = panelHeight();
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        graphics.fill(0, 0, width, height, 0xA0101218);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, x, y, w, h, 0xF0181D24, 0xFF8DB7FF);
        int titleHeight = EditorLabelUi.height(font, LorvifenGameEditorText.literal(tr("title")), w - 28);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(tr("title")), x + 14, y + 12, w - 28, 0xFFA7FF70, DrmUiTextColors.shadowEnabled());
        RemnantMsgNetwork.WorldEntry entry = selectedEntry();
        List<Component> text = new ArrayList<>();
        text.add(LorvifenGameEditorText.literal(tr("page", page + 1, pageCount(), total)));
        // Absolute position of the selected entry in the whole result set: page 2, pageSize 100
        // and selected 4 give 2 * 100 + 4 + 1 = 205 of total.
        text.add(LorvifenGameEditorText.literal(entries.isEmpty() ? "0 / " + total : (page * pageSize + selected + 1) + " / " + total));
        if (entry == null) {
            text.add(LorvifenGameEditorText.literal(tr("empty")));
        } else {
            text.add(LorvifenGameEditorText.literal(tr("dimension", entry.dimension())));
            text.add(LorvifenGameEditorText.literal(tr("position", entry.x(), entry.y(), entry.z(), entry.face().getSerializedName())));
            text.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(tr("json", entry.messageFile().isBlank() ? tr("embedded") : entry.messageFile())), 0xFF8DB7FF));
            text.add(LorvifenGameEditorText.literal(entry.preview().isBlank() ? tr("empty_message") : entry.preview()));
        }
        int top = y + titleHeight + 24;
        // Ends the details area 20 pixels above the button block, which init places 12 pixels
        // above the panel bottom, so an 8-pixel gap separates the two.
        int bottom = y + h - actionLayout(w).bottom() - 20;
        DrmUiSkinRenderer.drawClientPanel(graphics, x + 12, top - 4, w - 24, Math.max(1, bottom - top + 8), 0xAA111820, 0xFF3A3F4A);
        details.text(text);
        details.bounds(font, x + 18, top, w - 36, Math.max(1, bottom - top));
        details.draw(graphics, font, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false);
        // Paints each control from its recorded Action geometry and highlights it when the mouse
        // is over it or its button has focus.
        for (Action action : actions) {
            boolean hovered = mouseX >= action.x && mouseX < action.x + action.width && mouseY >= action.y && mouseY < action.y + action.height;
            DrmUiSkinRenderer.drawClientControl(graphics, action.x, action.y, action.width, action.height, true, hovered || getFocused() == action.button);
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(action.label), action.x, action.y, action.width, action.height, 6, true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private RemnantMsgNetwork.WorldEntry selectedEntry() {
        if (entries.isEmpty()) return null;
        // Stores the clamped value so a stale index never reads past the end of the list.
        selected = Math.max(0, Math.min(selected, entries.size() - 1));
        return entries.get(selected);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    private void move(int delta) {
        if (!entries.isEmpty()) {
            // Wraps at both ends: with 5 entries, moving back from 0 gives (0 - 1 + 5) % 5 = 4.
            selected = (selected + delta + entries.size()) % entries.size();
        }
    }

    private void page(int delta) {
        // Clamps to the valid page range and sends a request only when the page would change.
        // Nothing changes on this screen, since page is final.
        int next = Math.max(0, Math.min(page + delta, pageCount() - 1));
        if (next != page) {
            RemnantMsgNetwork.requestWorldList(next, pageSize, filter);
        }
    }

    private int pageCount() {
        // Ceiling division with at least one page: total 250 and pageSize 100 give (250 + 99) /
        // 100 = 3, and total 0 gives 1.
        return Math.max(1, (total + pageSize - 1) / pageSize);
    }

    /**
     * Edit, teleport and delete each send the selected marker's uuid, and each does nothing when
     * the page is empty.
     */
    private void editSelected() {
        RemnantMsgNetwork.WorldEntry entry = selectedEntry();
        if (entry != null) {
            RemnantMsgNetwork.requestMarkerEdit(entry.uuid());
        }
    }

    private void teleportSelected() {
        RemnantMsgNetwork.WorldEntry entry = selectedEntry();
        if (entry != null) {
            RemnantMsgNetwork.teleportMarker(entry.uuid());
        }
    }

    private void deleteSelected() {
        RemnantMsgNetwork.WorldEntry entry = selectedEntry();
        if (entry != null) {
            RemnantMsgNetwork.deleteMarker(entry.uuid());
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The details document gets the first chance at each mouse event, so the buttons only see
        // events it does not consume.
        return details.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return details.wheel(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return details.mouseDragged(mouseX, mouseY, button) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return details.mouseReleased(button) || super.mouseReleased(mouseX, mouseY, button);
    }
}
