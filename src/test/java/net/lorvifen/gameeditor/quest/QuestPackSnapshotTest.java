/*
 * Checks that a quest pack snapshot keeps its quests keyed by file name through its JSON form and
 * back.
 */
package net.lorvifen.gameeditor.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QuestPackSnapshotTest {
    @Test
    void questFileWithoutInnerIdSurvivesTheEditorRoundTrip() {
        // The storage keys a quest file without "id" by its file name.
        JsonObject quest = JsonParser.parseString("{\"title\":\"Gather Apples\"}").getAsJsonObject();
        // The quest JSON has no id, so its map key is the only name it has, and parsing the
        // snapshot's JSON must bring that key back.
        QuestPackSnapshot snapshot = new QuestPackSnapshot("pack", "", new JsonObject(), Map.of("gather_apples", quest));
        assertEquals(Set.of("gather_apples"), QuestPackSnapshot.parse(snapshot.toJson()).quests().keySet());
    }
}
