package net.lorvifen.gameeditor.client;

/** Turns the '&' formatting codes authors type into the '§' codes the font renders. */
final class LegacyTextFormatting {
    private static final String CODES = "0123456789abcdefklmnor";

    private LegacyTextFormatting() {
    }

    /**
     * Each '&' followed by a colour digit, a style letter k-o or r (either case) becomes '§'. Any
     * other '&' stays, so "Tom & Jerry" is unchanged and "&6Gold" becomes "§6Gold". Null gives "".
     */
    static String render(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i + 1 < out.length(); i++) {
            if (out.charAt(i) == '&' && CODES.indexOf(Character.toLowerCase(out.charAt(i + 1))) >= 0) {
                out.setCharAt(i, '\u00a7');
                i++;
            }
        }
        return out.toString();
    }
}
