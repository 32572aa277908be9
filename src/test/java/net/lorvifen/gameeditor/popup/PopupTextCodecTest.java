/*
 * Checks how escape sequences typed in command text are decoded.
 */
package net.lorvifen.gameeditor.popup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PopupTextCodecTest {
    @Test
    void escapedLineBreaksAndBackslashesAreDecoded() {
        assertEquals("Welcome\nto town", PopupTextCodec.decodeCommandText("Welcome\\nto town"));
        // A backslash-n becomes a line break, and a doubled backslash becomes one backslash, so
        // 'a', backslash, 'n', 'b' stays unbroken. Other escapes such as backslash-t are kept as
        // typed.
        assertEquals("a\\nb", PopupTextCodec.decodeCommandText("a\\\\nb"));
        assertEquals("tab\\t", PopupTextCodec.decodeCommandText("tab\\t"));
    }
}
