/*
 * Checks that an objective fingerprint stays compatible across edits that keep player progress,
 * and changes when the objective's target changes.
 */
package net.lorvifen.gameeditor.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class QuestObjectiveFingerprintTest {
    private static String fingerprint(String json) {
        return QuestObjectiveFingerprint.create(QuestDefinition.Objective.compile(JsonParser.parseString(json).getAsJsonObject(), "o", false));
    }

    @Test
    void progressSurvivesTextAndAmountEditsButNotATargetChange() {
        String before = fingerprint("{\"id\":\"gems\",\"type\":\"item\",\"title\":\"Gems\",\"required\":5,\"target\":{\"item\":\"minecraft:diamond\",\"mode\":\"delivery\"}}");
        // Key order, title, required amount and the namespaced type all differ from the first
        // objective, yet the fingerprints still match.
        String retitled = fingerprint("{\"target\":{\"mode\":\"delivery\",\"item\":\"minecraft:diamond\"},\"type\":\"lorvifen_rpg_maker:item\",\"id\":\"gems\",\"title\":\"Shiny gems\",\"required\":8}");
        String retargeted = fingerprint("{\"id\":\"gems\",\"type\":\"item\",\"title\":\"Gems\",\"required\":5,\"target\":{\"item\":\"minecraft:emerald\",\"mode\":\"delivery\"}}");
        assertTrue(QuestObjectiveFingerprint.compatible(before, retitled));
        assertFalse(QuestObjectiveFingerprint.compatible(before, retargeted));
        // An empty fingerprint is compatible with nothing.
        assertFalse(QuestObjectiveFingerprint.compatible("", before));
    }
}
