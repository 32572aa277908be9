package net.lorvifen.gameeditor;

/** Turns a dialogue set name into the name of its folder under dialogue_sets. */
public final class DialogueSetNamePolicy {
    private DialogueSetNamePolicy() {
    }

    /**
     * One safe path segment: trimmed, spaces turned into '_', then only ASCII letters, digits,
     * '_', '-' and '.' kept, and leading or trailing dots dropped so "." and ".." cannot name a
     * parent. " My Set!" gives "My_Set" and "../x" gives "x". Case is kept. The result may be
     * blank; callers then fall back to "default_set".
     */
    public static String folderName(String raw) {
        String clean = raw == null ? "" : raw.trim().replace(' ', '_');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        int start = 0;
        int end = out.length();
        while (start < end && out.charAt(start) == '.') start++;
        while (end > start && out.charAt(end - 1) == '.') end--;
        return out.substring(start, end);
    }
}
