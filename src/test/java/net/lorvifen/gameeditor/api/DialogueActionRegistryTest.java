/*
 * Checks that DialogueActionRegistry.registerRuntimeOnly refuses an id that already has a
 * registered type and executor, throwing IllegalStateException and leaving the earlier type in
 * place, not marked runtime-only.
 */
package net.lorvifen.gameeditor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DialogueActionRegistryTest {
    @Test
    void refusedRuntimeOnlyRegistrationKeepsTheEarlierType() {
        DialogueActionType earlier = new DialogueActionType("test:wave", "Wave", "");
        DialogueActionRegistry.register(earlier);
        DialogueActionRegistry.registerExecutor("test:wave", (player, npc, json) -> {});
        // The refused type shares the id "test:wave" but has another label, so find still
        // returning earlier shows the failed call replaced nothing.
        assertThrows(IllegalStateException.class, () -> DialogueActionRegistry.registerRuntimeOnly(
                new DialogueActionType("test:wave", "Other wave", ""), (player, npc, json) -> {}));
        assertEquals(earlier, DialogueActionRegistry.find("test:wave").orElseThrow());
        assertFalse(DialogueActionRegistry.isRuntimeOnly("test:wave"));
    }
}
