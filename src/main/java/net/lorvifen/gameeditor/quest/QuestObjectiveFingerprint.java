package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;

/**
 * What an objective counts, stored next to its progress. When a pack's revision changes, a
 * player's progress on an objective is kept only while the fingerprint stays compatible. Text,
 * display icons and the required amount are left out, so editing them keeps the progress; a
 * change of type or of what is counted (item, entity, area, mode, signal...) drops it.
 */
public final class QuestObjectiveFingerprint {
    private static final String VERSION = "v1";
    private static final Set<String> PRESENTATION = Set.of("id", "title", "description", "descriptionStyles",
            "targetVisual", "displayItem", "displayEntity", "displayBlock", "required", "amount", "optional", "children");

    private QuestObjectiveFingerprint() {
    }

    /** "v1|type|hash", the hash taken over the objective's other keys in sorted order. */
    public static String create(QuestDefinition.Objective objective) {
        if (objective == null) return "";
        JsonObject config = new JsonObject();
        for (String key : objective.source().keySet()) {
            if (!PRESENTATION.contains(key) && !"type".equals(key)) config.add(key, objective.source().get(key));
        }
        return VERSION + "|" + objective.type() + "|" + hash(canonical(config));
    }

    /**
     * A blank previous fingerprint (progress stored before fingerprints, or lost) is never
     * compatible, so unknown progress is dropped rather than credited to a changed objective.
     */
    public static boolean compatible(String previous, String next) {
        return previous != null && !previous.isBlank() && previous.equals(next);
    }

    private static String canonical(JsonElement value) {
        if (value == null || value.isJsonNull()) return "null";
        if (value.isJsonPrimitive()) return value.toString();
        StringBuilder out = new StringBuilder();
        if (value.isJsonArray()) {
            out.append('[');
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) out.append(i == 0 ? "" : ",").append(canonical(array.get(i)));
            return out.append(']').toString();
        }
        JsonObject object = value.getAsJsonObject();
        out.append('{');
        for (String key : new TreeSet<>(object.keySet())) {
            if (out.length() > 1) out.append(',');
            out.append(new JsonPrimitive(key)).append(':').append(canonical(object.get(key)));
        }
        return out.append('}').toString();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
