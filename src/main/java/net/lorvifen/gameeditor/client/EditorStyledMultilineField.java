/*
 * Provides a multiline text field whose style ranges live outside the field: they are read through
 * a supplier and written through a consumer. Before styles are used, flushStyles compares the text
 * with the value from the last sync and has RichTextStyleSupport shift the stored ranges to match
 * the edit. Rendering, cursor placement and drag selection all go through
 * EditorRichTextFieldRenderer with the current styles. A style flyout opened on a selection writes
 * replacement styles over that range when applied.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class EditorStyledMultilineField extends EditorMultilineField {
    private final Font textFont;
    private final Supplier<JsonArray> readStyles;
    private final Consumer<JsonArray> writeStyles;
    private final EditorRichTextStyleFlyout styleFlyout = new EditorRichTextStyleFlyout();
    private final String fieldLabel;
    /**
     * Text as of the last style sync. flushStyles compares against it to detect edits.
     */
    private String styledValue;
    /**
     * True from a left press inside the text until release, so a drag extends the selection only
     * when the press started here.
     */
    private boolean selecting;

    public EditorStyledMultilineField(Font font, int x, int y, int width, int height, Component label, int maxLength, String initialText, Supplier<JsonArray> readStyles, Consumer<JsonArray> writeStyles) {
        super(font, x, y, width, height, label, maxLength, initialText);
        this.textFont = font;
        this.fieldLabel = label.getString();
        this.readStyles = readStyles;
        this.writeStyles = writeStyles;
        this.styledValue = value();
    }

    /**
     * Must run before styles are read or replaced, otherwise the ranges still refer to the old
     * text. A second call with no edit in between writes nothing, because the text equals
     * styledValue.
     */
    public void flushStyles() {
        String current = value();
        if (!current.equals(styledValue)) {
            writeStyles.accept(RichTextStyleSupport.adjustForEdit(readStyles.get(), styledValue, current));
            styledValue = current;
        }
    }

    private List<RichTextStyleSupport.Style> styles() {
        flushStyles();
        // Flushing first keeps the ranges in step with the current text before they are resolved
        // against its length.
        return RichTextStyleSupport.styles(readStyles.get(), value().length());
    }

    @Override
    protected void renderFieldContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EditorRichTextFieldRenderer.renderText(graphics, textFont, this, value(), styles());
    }

    @Override
    public boolean mouseClicked(double pointX, double pointY, int button) {
        // The scrollbar gets the click first, and a scrollbar hit ends any selection drag.
        if (EditorMultilineScrollbar.clicked(this, pointX, pointY, button)) {
            selecting = false;
            return true;
        }
        if (button == 0 && EditorRichTextFieldRenderer.contains(this, pointX, pointY)) {
            setFocused(true);
            selecting = true;
            // Shift-click extends the selection to the point, while a plain click moves the cursor
            // there.
            return DrmInput.hasShiftDown() ? EditorRichTextFieldRenderer.extendSelectionTo(this, textFont, value(), styles(), pointX, pointY)
                    : EditorRichTextFieldRenderer.placeCursorAt(this, textFont, value(), styles(), pointX, pointY);
        }
        return false;
    }

    @Override
    public boolean drag(double pointX, double pointY, int button, double dx, double dy) {
        if (EditorMultilineScrollbar.dragged(this, pointX, pointY, button)) {
            return true;
        }
        // A drag selects only with the left button, after a press that began in the text and while
        // the field is focused.
        return button == 0 && selecting && isFocused()
                && EditorRichTextFieldRenderer.extendSelectionTo(this, textFont, value(), styles(), pointX, pointY);
    }

    @Override
    public boolean mouseDragged(double pointX, double pointY, int button, double dx, double dy) {
        return drag(pointX, pointY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double pointX, double pointY, int button) {
        // Both release paths clear the flag, whichever one the host calls.
        selecting = false;
        return super.mouseReleased(pointX, pointY, button);
    }

    @Override
    public void release(double pointX, double pointY, int button) {
        selecting = false;
        super.release(pointX, pointY, button);
    }

    public boolean openStyle(double pointX, double pointY, int editorWidth, int editorHeight) {
        if (!EditorRichTextFieldRenderer.contains(this, pointX, pointY)) {
            return false;
        }
        EditorRichTextFieldRenderer.Selection selection = EditorRichTextFieldRenderer.selection(this);
        // With no selection there is nothing to style, so the flyout stays closed and the click is
        // not consumed.
        if (selection == null) {
            return false;
        }
        // The flyout keeps the selection's start and end, and clickStyle later uses them for the
        // replacement.
        styleFlyout.open("text", fieldLabel, selection.start(), selection.end(), styles(), pointX, pointY, editorWidth, editorHeight);
        return true;
    }

    public boolean styleOpen() {
        return styleFlyout.isOpen();
    }

    public void closeStyle() {
        styleFlyout.close();
    }

    public void clickStyle(double pointX, double pointY, int button) {
        EditorRichTextStyleFlyout.Action action = styleFlyout.click(pointX, pointY, button);
        if (action == EditorRichTextStyleFlyout.Action.APPLY) {
            // Flushes first so the stored ranges match the current text before the flyout's range
            // is replaced. The flyout closes only on APPLY.
            flushStyles();
            writeStyles.accept(RichTextStyleSupport.replaceSelection(readStyles.get(), styleFlyout.start(), styleFlyout.end(), styleFlyout.replacement()));
            styleFlyout.close();
        }
    }

    public boolean dragStyle(double pointX, double pointY, int button) {
        styleFlyout.drag(pointX, pointY, button);
        // Reports the drag as handled whether or not the flyout used it.
        return true;
    }

    public void renderStyle(GuiGraphicsExtractor graphics, int pointX, int pointY) {
        // The labels come from translation keys, one per flyout control.
        styleFlyout.render(graphics, textFont, pointX, pointY, new EditorRichTextStyleFlyout.Labels(t("title"), t("apply"), t("clear"), t("close"), t("guide"),
                LorvifenGameEditorText.translate("lorvifen.faction_editor.text.clear_pending")));
    }

    private static String t(String suffix) {
        return LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.style." + suffix);
    }
}
