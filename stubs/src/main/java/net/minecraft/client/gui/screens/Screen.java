// Stand-in for Minecraft's Screen: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A full-window GUI: holds its widgets, draws them, and hands mouse and keyboard input to them
 * (a click to the first child that takes it, which then has the focus; keys and characters to
 * the focused child; a drag and release to the focused child while dragging).
 */
public abstract class Screen implements GuiEventListener, Renderable {
    /** Key code of Escape in the input events. */
    private static final int KEY_ESCAPE = 41;
    /** Button number of the left mouse button in the input events. */
    private static final int LEFT_BUTTON = 1;

    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Sets the size and builds the widgets afresh. */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {}

    public void added() {}

    public void removed() {}

    public void tick() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    // ---- widgets

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    // ---- focus and dragging

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    @Override public void setFocused(boolean focused) {}

    @Override public boolean isFocused() { return true; }

    public boolean isDragging() { return dragging; }

    public void setDragging(boolean dragging) { this.dragging = dragging; }

    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.isMouseOver(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    // ---- drawing

    /** A whole frame: background, then the screen, then any tooltip set during it. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.extractDeferredElements();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the tinted overlay is drawn here, while Minecraft's Screen also blurs what lies
        // behind the screen.
        extractTransparentBackground(graphics);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    // ---- input

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        for (GuiEventListener child : List.copyOf(children())) child.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == LEFT_BUTTON) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == LEFT_BUTTON && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(event);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return getFocused() != null && isDragging() && event.button() == LEFT_BUTTON
                && getFocused().mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return getChildAt(mouseX, mouseY).map(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).orElse(false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape and the focused child are handled here, while Minecraft's Screen also moves
        // the focus with Tab and the arrow keys before this point.
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return getFocused() != null && getFocused().keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) { return true; }

    /** The item's tooltip: its name, then the lines the item adds. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        // Here the lines are always built with the normal flag from the name and the item's hover
        // text, while Minecraft asks the stack for its full tooltip lines with the player and
        // follows the advanced-tooltips option.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(minecraft.level), TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        return lines;
    }
}
