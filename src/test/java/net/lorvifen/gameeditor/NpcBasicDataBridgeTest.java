/*
 * Runs NpcBasicRoundTripProbe inside the host's class loader and checks the two reads it returns:
 * the first NPC's data after the edit, and the second NPC's after that data was applied to it. The
 * assertions show that the bridge stores normalized values rather than the edit as written, and
 * that copying carries every field except entityId.
 */
package net.lorvifen.gameeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.lorvifen.host.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NPC basic editor's read → apply → read round trip on stand-in CustomNPCs NPCs. */
class NpcBasicDataBridgeTest {
    @Test
    void editsAreWrittenToTheNpcAndCopyToAnother(@TempDir Path dir) throws Exception {
        // The probe is loaded by name through Main.loader() and initialized there, so its
        // Minecraft and CustomNPCs classes come from that loader; invoke takes a null target
        // because run is static.
        JsonObject[] reads = (JsonObject[]) Class.forName(NpcBasicDataBridgeTest.class.getPackageName() + ".NpcBasicRoundTripProbe", true, Main.loader())
                .getMethod("run", Path.class).invoke(null, dir);
        JsonObject edited = reads[0];
        assertEquals("Guard", edited.getAsJsonObject("display").get("name").getAsString());
        assertEquals("url", edited.getAsJsonObject("display").get("textureMode").getAsString());
        assertEquals(7, edited.getAsJsonObject("display").get("size").getAsInt());
        JsonObject faction = edited.getAsJsonObject("faction");
        assertEquals("Guards", faction.get("name").getAsString());
        assertTrue(faction.get("attackHostileFactions").getAsBoolean());
        // The edit's rule with op "take" and amount -5 reads back as op "decrease" with points 5,
        // so the sign is folded into the op.
        assertEquals("{\"factionId\":3,\"op\":\"decrease\",\"points\":5}", faction.getAsJsonArray("deathRules").get(0).toString());
        JsonArray options = faction.getAsJsonArray("options");
        // The edit gave this global faction the id -1; it reads back at index 1 with id 4, and its
        // "hidden":"on" becomes true.
        assertEquals("Bandits", options.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(4, options.get(1).getAsJsonObject().get("id").getAsInt());
        assertTrue(options.get(1).getAsJsonObject().get("hidden").getAsBoolean());
        JsonObject combat = edited.getAsJsonObject("combat");
        assertEquals(40, combat.get("maxHealth").getAsInt());
        // The edit set rangedMinDelay 50 and rangedMaxDelay 30; they read back as 30 and 50, so
        // the smaller value always ends up as the minimum.
        assertEquals(30, combat.get("rangedMinDelay").getAsInt());
        assertEquals(50, combat.get("rangedMaxDelay").getAsInt());
        assertFalse(combat.get("meleeEnabled").getAsBoolean());
        assertTrue(edited.getAsJsonObject("ai").get("canSwim").getAsBoolean());
        JsonObject inventory = edited.getAsJsonObject("inventory");
        assertEquals(3, inventory.getAsJsonObject("rightHand").get("count").getAsInt());
        assertEquals("12.5", inventory.getAsJsonArray("drops").get(0).getAsJsonObject().get("chance").getAsString());
        // Each NPC has its own entityId, so it is removed from both reads before they must match
        // exactly.
        edited.remove("entityId");
        reads[1].remove("entityId");
        assertEquals(edited, reads[1]);
    }
}
