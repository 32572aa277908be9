package net.lorvifen.gameeditor.popup;

/** Text of the /drm popup command arguments, which cannot hold a line break of their own. */
public final class PopupTextCodec {
    private PopupTextCodec() {
    }

    /**
     * Turns the escape "\n" into a line break and "\\" into one backslash; any other backslash is
     * kept as typed. Null gives "".
     */
    public static String decodeCommandText(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '\\' && (next == 'n' || next == '\\')) {
                out.append(next == 'n' ? '\n' : '\\');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
