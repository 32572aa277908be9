/*
 * Gives this package static access to a multiline edit box's text field and scroll amount, a
 * view's begin and end indexes, and a resolution check, by forwarding each call unchanged to the
 * same-named EditorMultilineUi method.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.EditorMultilineUi;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

/**
 * Delegates multiline edit box access to EditorMultilineUi.
 */
final class MultilineEditBoxAccess {
    private MultilineEditBoxAccess() {}

    static MultilineTextField textField(MultiLineEditBox box) { return EditorMultilineUi.textField(box); }
    static double scrollAmount(MultiLineEditBox box) { return EditorMultilineUi.scrollAmount(box); }
    static int beginIndex(Object view) { return EditorMultilineUi.beginIndex(view); }
    static int endIndex(Object view) { return EditorMultilineUi.endIndex(view); }
    static boolean fieldsResolved() { return EditorMultilineUi.fieldsResolved(); }
}
