package net.lorvifen.gameeditor.remnant;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message definitions of marker records, cached by file name like RemnantMsgPolicyCache. A record
 * without a message file, or whose file cannot be loaded, gets the defaults, as
 * RemnantMsgEntity.definition() falls back to its embedded text.
 */
public final class RemnantMsgDefinitionCache {
    private static final Map<String, RemnantMsgDefinition> CACHE = new ConcurrentHashMap<>();
    private static final int PREVIEW_LENGTH = 72;

    private RemnantMsgDefinitionCache() {
    }

    public static RemnantMsgDefinition forRecord(RemnantMarkerRecord record) {
        String file = record == null ? "" : record.messageFile();
        if (file.isBlank()) return RemnantMsgDefinition.from(RemnantMsgDefinition.defaults("embedded_message"));
        // Only loaded files are cached: a missing file may be written later and must then be seen.
        RemnantMsgDefinition cached = CACHE.get(key(file));
        if (cached != null) return cached;
        Optional<RemnantMsgDefinition> loaded = RemnantMsgStorage.loadMessage(file.trim());
        if (loaded.isEmpty()) return RemnantMsgDefinition.from(RemnantMsgDefinition.defaults(RemnantMsgEditorController.stripJson(file)));
        CACHE.put(key(file), loaded.get());
        return loaded.get();
    }

    /** Must trim and lowercase exactly as forRecord does, or the entry is never found. */
    public static void invalidate(String messageFile) {
        if (messageFile == null || messageFile.isBlank()) return;
        CACHE.remove(key(messageFile));
    }

    /**
     * One line for the world list: line breaks become spaces and text past 72 characters is cut
     * with "...".
     */
    public static String preview(RemnantMarkerRecord record) {
        String clean = forRecord(record).message().replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > PREVIEW_LENGTH ? clean.substring(0, PREVIEW_LENGTH) + "..." : clean;
    }

    private static String key(String messageFile) {
        return messageFile.trim().toLowerCase(Locale.ROOT);
    }
}
