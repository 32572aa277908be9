/*
 * Checks that objective and reward type ids without a namespace are stored under
 * "lorvifen_rpg_maker:" and that find trims and lowercases its argument, so " Test_Gather " finds
 * "lorvifen_rpg_maker:test_gather". An id with its own namespace, such as "other:kind", is kept as
 * given.
 */
package net.lorvifen.gameeditor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuestTypeRegistryTest {
    @Test
    void bareTypeIdsRegisterUnderTheModNamespace() {
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType("test_gather", "Gather", "", 500));
        QuestRewardTypeRegistry.register(new QuestRewardType("test_token", "Token", "", 500));
        assertEquals("lorvifen_rpg_maker:test_gather", QuestObjectiveTypeRegistry.find(" Test_Gather ").orElseThrow().id());
        assertTrue(QuestRewardTypeRegistry.find("lorvifen_rpg_maker:test_token").isPresent());
        assertEquals("other:kind", new QuestObjectiveType("other:kind", "", "", 0).id());
    }
}
