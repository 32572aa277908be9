// Stand-in for Minecraft's MultiLineEditBox: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A multi-line text box that scrolls; its text lives in a {@link MultilineTextField}. */
public class MultiLineEditBox extends AbstractWidget {
    private static final int INNER_PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;
    private final int textColor;
    private final boolean textShadow;
    private final int cursorColor;
    private final boolean showBackground;
    private final boolean showDecorations;
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message,
            int textColor, boolean textShadow, int cursorColor, boolean showBackground, boolean showDecorations) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textColor = textColor;
        this.textShadow = textShadow;
        this.cursorColor = cursorColor;
        this.showBackground = showBackground;
        this.showDecorations = showDecorations;
        this.textField = new MultilineTextField(font, width - 2 * INNER_PADDING);
    }

    public void setCharacterLimit(int limit) { textField.setCharacterLimit(limit); }

    public void setValueListener(Consumer<String> listener) { textField.setValueListener(listener); }

    public void setValue(String value) { textField.setValue(value); }

    public String getValue() { return textField.value(); }

    // ---- scrolling

    public double scrollAmount() { return scrollAmount; }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
    }

    protected int maxScrollAmount() {
        return Math.max(0, textField.getLineCount() * font.lineHeight + 2 * INNER_PADDING - height);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * font.lineHeight / 2.0);
        return true;
    }

    // ---- input

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !textField.keyPressed(event)) return false;
        scrollToCursor();
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || Character.isISOControl(event.codepoint())) return false;
        textField.insertText(event.codepointAsString());
        scrollToCursor();
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Selecting is always cleared, so a Shift-click only moves the cursor here. In Minecraft's
        // box, holding Shift while clicking extends the selection.
        textField.setSelecting(false);
        seekCursorScreen(event.x(), event.y());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        textField.setSelecting(true);
        seekCursorScreen(event.x(), event.y());
        textField.setSelecting(false);
    }

    private void seekCursorScreen(double mouseX, double mouseY) {
        int line = (int) Math.floor((mouseY - getY() - INNER_PADDING + scrollAmount) / font.lineHeight);
        MultilineTextField.StringView view = textField.getLineView(line);
        String text = textField.value().substring(view.beginIndex(), view.endIndex());
        int column = font.plainSubstrByWidth(text, (int) (mouseX - getX() - INNER_PADDING)).length();
        textField.seekCursor(Whence.ABSOLUTE, view.beginIndex() + column);
    }

    private void scrollToCursor() {
        int top = textField.getLineAtCursor() * font.lineHeight;
        int visible = height - 2 * INNER_PADDING;
        if (top < scrollAmount) setScrollAmount(top);
        else if (top + font.lineHeight > scrollAmount + visible) setScrollAmount(top + font.lineHeight - visible);
    }

    // ---- drawing

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (showBackground) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        }
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, (float) -scrollAmount);
        // No scroll bar is drawn, and extractContents paints no selection highlight, unlike
        // Minecraft's box, which shows both.
        extractContents(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popMatrix();
        graphics.disableScissor();
        if (showDecorations && textField.hasCharacterLimit()) {
            String count = textField.value().length() + "/" + textField.characterLimit();
            graphics.text(font, count, getX() + width - font.width(count), getY() + height + 4, 0xFFA0A0A0, false);
        }
    }

    /** The text lines (or the placeholder when empty) and the cursor, before scrolling. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        String value = textField.value();
        int x = getX() + INNER_PADDING, y = getY() + INNER_PADDING;
        if (value.isEmpty() && !isFocused()) {
            graphics.textWithWordWrap(font, placeholder, x, y, width - 2 * INNER_PADDING, 0xFF808080, textShadow);
            return;
        }
        for (MultilineTextField.StringView line : textField.iterateLines()) {
            graphics.text(font, value.substring(line.beginIndex(), line.endIndex()), x, y, textColor, textShadow);
            if (isFocused() && textField.cursor() >= line.beginIndex() && textField.cursor() <= line.endIndex()) {
                int caretX = x + font.width(value.substring(line.beginIndex(), textField.cursor()));
                graphics.fill(caretX, y - 1, caretX + 1, y + font.lineHeight, cursorColor);
            }
            y += font.lineHeight;
        }
    }
}
