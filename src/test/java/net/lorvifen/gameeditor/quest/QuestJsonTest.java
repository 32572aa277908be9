/*
 * Checks how quest type ids and quest ids are normalized against namespaces and packs.
 */
package net.lorvifen.gameeditor.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuestJsonTest {
    @Test
    void bareTypeIdGetsTheModNamespace() {
        // A bare type id is trimmed, lowercased and given the mod namespace, a namespaced id is
        // kept, and a blank one gives empty.
        assertEquals("lorvifen_rpg_maker:item", QuestJson.typeId(" Item "));
        assertEquals("other_mod:kill", QuestJson.typeId("other_mod:kill"));
        assertEquals("", QuestJson.typeId(" "));
    }

    @Test
    void questIdsResolveAgainstTheirPack() {
        assertEquals("main:intro", QuestJson.fullQuestId("main", "Intro"));
        assertEquals("side:intro", QuestJson.fullQuestId("main", "side:intro"));
        // A local id is lowercased under its pack and an id with its own pack is kept. An id with
        // a space, or the id '..', is refused as empty.
        assertEquals("", QuestJson.fullQuestId("main", "my quest"));
        assertEquals("intro", QuestJson.localQuestId("main:intro"));
        assertEquals("", QuestJson.localId(".."));
    }
}
