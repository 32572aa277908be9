/*
 * Moves layout documents and their element drafts between JSON text, Gson trees and drafts. Any
 * failure on input falls back to an empty dialogue layout instead of throwing.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public final class LayoutJsonMapper {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private LayoutJsonMapper() {}

    public static LayoutDocument read(String json) {
        // Null or blank text, a parse error or a root that is not an object all give an empty
        // document with the dialogue profile.
        if (json == null || json.isBlank()) return LayoutDocument.empty(LayoutModeProfiles.DIALOGUE);
        try {
            JsonElement element = JsonParser.parseString(json);
            return element != null && element.isJsonObject() ? read(element.getAsJsonObject()) : LayoutDocument.empty(LayoutModeProfiles.DIALOGUE);
        } catch (RuntimeException ignored) {
            return LayoutDocument.empty(LayoutModeProfiles.DIALOGUE);
        }
    }

    public static LayoutDocument read(JsonObject root) {
        return LayoutDocument.fromJson(root);
    }

    public static JsonObject write(LayoutDocument document) {
        // The root is deep-copied, so callers may change the result without touching the document.
        // A null document gives the dialogue preset.
        return document == null ? LayoutPresetFactory.empty(LayoutModeProfiles.DIALOGUE) : document.root().deepCopy();
    }

    public static String writeString(LayoutDocument document) {
        return GSON.toJson(write(document));
    }

    public static List<LayoutElementDraft> readDraftElements(JsonObject root) {
        List<LayoutElementDraft> out = new ArrayList<>();
        // The root passes through LayoutDocument.fromJson first, so drafts are read from the same
        // normalised tree a document would hold.
        JsonObject cleanRoot = LayoutDocument.fromJson(root).root();
        JsonArray elements = DialogueDocument.array(cleanRoot, "elements");
        int index = 0;
        // Entries that are not objects are skipped and do not use up an index, so [obj, 5, obj]
        // gives drafts with indexes 1 and 2.
        for (JsonElement element : elements) if (element != null && element.isJsonObject()) out.add(LayoutElementDraft.fromJson(element.getAsJsonObject(), ++index));
        return out;
    }

    public static JsonArray writeDraftElements(List<LayoutElementDraft> elements) {
        JsonArray array = new JsonArray();
        if (elements == null) return array;
        // Null drafts are skipped, and a null list gives an empty array.
        for (LayoutElementDraft element : elements) if (element != null) array.add(element.toJson());
        return array;
    }
}
