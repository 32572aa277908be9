/*
 * Modal editor for one scene text value: a header, a multi-line field limited to 8192 characters
 * and two buttons inside a centred panel. Apply reads the field, returns to the parent screen and
 * then passes the text to the callback; cancel and closing return to the parent without calling
 * it. Mouse input goes first to the header and the action flow, and the field always receives
 * clicks.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SceneTextScreen extends LorvifenEditorScreen {
    private final Screen parent;
    private final Consumer<String> apply;
    /**
     * Last known text, refreshed from the field when init runs again, so a resize keeps what was
     * typed.
     */
    private String value;
    private MultiLineEditBox box;
    private int x, y, w, h;
    private final EditorLabelDocument header = new EditorLabelDocument();
    private final EditorOwnerFormFlow actions = new EditorOwnerFormFlow();

    SceneTextScreen(Screen parent, String value, Consumer<String> apply) {
        super(Component.translatable("lorvifen.scene.edit_text"));
        this.parent = parent;
        this.value = value;
        this.apply = apply;
    }

    protected void init() {
        // init runs again on resize and recreates the field, so its current text is copied first.
        if (box != null) value = box.getValue();
        // The panel is at most 640 by 360 with a 12-pixel margin on each side and is centred.
        w = Math.max(1, Math.min(640, width - 24));
        h = Math.max(1, Math.min(360, height - 24));
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Header and button rows take a quarter of the panel height, clamped to 24..64 and 24..56;
        // for example h=360 gives 64 and 56.
        int topHeight = Math.min(Math.max(24, h / 4), 64);
        int bottomHeight = Math.min(Math.max(24, h / 4), 56);
        int fieldY = y + 12 + topHeight + 6;
        // The field gets the rest minus 36 padding, at least 12; for h=360 that is
        // 360-64-56-36=204.
        int fieldH = Math.max(12, h - topHeight - bottomHeight - 36);
        header.bounds(font, x + 12, y + 12, Math.max(1, w - 24), topHeight);
        header.text(List.of(title, Component.translatable("lorvifen.scene.text_help")));
        box = new EditorMultilineField(font, x + 16, fieldY, Math.max(1, w - 40), fieldH, title, Component.empty());
        box.setCharacterLimit(8192);
        box.setValue(value);
        addRenderableWidget(box);
        actions.begin("scene-text-actions");
        int bottomY = y + h - bottomHeight - 8;
        actions.region(x + 12, bottomY, Math.max(1, w - 30), bottomHeight);
        int buttonW = Math.max(1, (w - 38) / 2);
        // The text is read before the screen switches, and the parent is restored before apply
        // runs, so the callback may open another screen.
        addAction(x + 12, bottomY, buttonW, "lorvifen.scene.apply_fields", () -> { String next = box.getValue(); Minecraft.getInstance().gui.setScreen(parent); apply.accept(next); });
        addAction(x + 20 + buttonW, bottomY, buttonW, "gui.cancel", this::onClose);
        actions.finish(font);
        setInitialFocus(box);
    }

    private void addAction(int actionX, int actionY, int actionW, String key, Runnable action) {
        Component label = Component.translatable(key);
        EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(actionX, actionY, actionW, 20, b -> action.run());
        button.setMessage(label);
        addRenderableWidget(button);
        // The flow gets each button's bounds, label height and a callback that moves the widget
        // when the flow lays it out.
        actions.add(button, actionX, actionY, actionW, 20, EditorLabelUi.controlHeight(font, label, actionW, 12), label.getString(), false, rect -> EditorOwnerFormFlow.widget(button, rect));
    }

    @Override public void render(GuiGraphicsExtractor g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xC00B111A); DrmUiSkinRenderer.drawClientPanel(g, x, y, w, h, 0xFF111820, 0xFF8DB7FF); header.draw(g, font, 0xFFCCCCCC, false, false);
        for (var child : children()) if (child instanceof Renderable renderable) {
            // The field draws itself, while buttons are skinned by hand inside the action region's
            // clip, which is removed in finally.
            if (renderable == box) renderable.extractRenderState(g, mx, my, partial);
            else if (renderable instanceof EditorOwnerFormFlow.Control button) { boolean clip = actions.clip(g, button); try { DrmUiSkinRenderer.drawClientButton(g, button.getX(), button.getY(), button.getWidth(), button.getHeight(), true, button.isHoveredOrFocused()); EditorLabelUi.drawControl(g, font, button.getMessage(), button.getX(), button.getY(), button.getWidth(), button.getHeight(), 6, true, 0xFFFFFFFF, false); } finally { actions.unclip(g, clip);} }
        }
        actions.draw(g);
    }
    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (header.mouseClicked(mx, my, button) || actions.click(mx, my, button)) return true;
        // Children other than the field receive a click only where the action flow allows it, and
        // a left click also starts dragging.
        for (var child : children()) if (child == box || actions.allows(child, mx, my)) if (DrmInput.mouseClicked(child, mx, my, button)) { setFocused(child); setDragging(button == 0); return true; }
        return false;
    }
    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (header.wheel(mx, my, dy) || actions.wheel(mx, my, dy)) return true;
        return box != null && box.isMouseOver(mx, my) && box.mouseScrolled(mx, my, dx, dy);
    }
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return header.mouseDragged(mx, my, button) || actions.drag(mx, my, button) || super.mouseDragged(mx, my, button, dx, dy); }
    /**
     * The non-short-circuit | makes both the header and the action flow release their drag state.
     */
    @Override public boolean mouseReleased(double mx, double my, int button) { boolean captured = header.mouseReleased(button) | actions.release(button); return super.mouseReleased(mx, my, button) || captured; }
    public boolean isPauseScreen() { return false; }
    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
}
