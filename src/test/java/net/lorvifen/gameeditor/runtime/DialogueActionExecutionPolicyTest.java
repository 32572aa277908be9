/*
 * Checks that the dialogue action policy runs actions in order and stops once an action gives a
 * navigation result.
 */
package net.lorvifen.gameeditor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class DialogueActionExecutionPolicyTest {
    @Test
    void goBankIsNavigationAndWinsOverLaterActions() {
        JsonArray actions = JsonParser.parseString(
                "[{\"type\": \"command\"}, {\"type\": \"go_bank\"}, {\"type\": \"close\"}]").getAsJsonArray();
        List<String> sideEffects = new ArrayList<>();
        // The command runs only as a side effect. go_bank is taken as navigation, and its result
        // 'go_bank' ends the run, so the close action never runs.
        String result = DialogueActionExecutionPolicy.resolve(actions, "none", value -> !"none".equals(value),
                action -> action.get("type").getAsString(),
                action -> {
                    sideEffects.add(action.get("type").getAsString());
                    return "none";
                });
        assertEquals("go_bank", result);
        assertEquals(List.of("command"), sideEffects);
    }
}
