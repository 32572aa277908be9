/*
 * Pure key-code tests the layout editor uses to match shortcuts.
 */
package net.lorvifen.gameeditor.layout;

public final class LayoutKeyboardController {
    public static final int KEY_A = 65;
    public static final int KEY_C = 67;
    public static final int KEY_D = 68;
    public static final int KEY_S = 83;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_DELETE = 261;
    public static final int KEY_BACKSPACE = 259;

    private LayoutKeyboardController() {}

    /**
     * Delete is the only test that ignores the control flag. Either of the two delete key codes
     * matches.
     */
    public static boolean delete(int keyCode) { return keyCode == KEY_DELETE || keyCode == KEY_BACKSPACE; }
    /**
     * Every other shortcut needs control held together with its letter code.
     */
    public static boolean selectAll(int keyCode, boolean controlDown) { return controlDown && keyCode == KEY_A; }
    public static boolean copy(int keyCode, boolean controlDown) { return controlDown && keyCode == KEY_C; }
    public static boolean paste(int keyCode, boolean controlDown) { return controlDown && keyCode == KEY_V; }
    public static boolean save(int keyCode, boolean controlDown) { return controlDown && keyCode == KEY_S; }
    public static boolean duplicate(int keyCode, boolean controlDown) { return controlDown && keyCode == KEY_D; }
}
