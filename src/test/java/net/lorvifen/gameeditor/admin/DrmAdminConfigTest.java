/*
 * Checks DrmAdminConfig for a fresh server directory: the revision starts at 0 and one save raises
 * it to 1, the saved policy switches sections on or off, and the revision is written into
 * config/lorvifen_rpg_maker/settings/admin_policy.json.
 */
package net.lorvifen.gameeditor.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrmAdminConfigTest {
    @Test
    void savedPolicyRaisesTheRevisionAndGatesItsSections(@TempDir Path dir) throws Exception {
        MinecraftServer server = new MinecraftServer(dir, false, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), new Commands());
        assertEquals(0L, DrmAdminConfig.revision(server));
        // The JSON key "storedData" switches off the section checked as "stored_data"; a section
        // the JSON leaves out, such as "currency", stays allowed.
        DrmAdminConfig.save(server, DrmAdminConfig.parse(JsonParser.parseString("{\"storedData\":false}").getAsJsonObject()));
        assertEquals(1L, DrmAdminConfig.revision(server));
        assertFalse(DrmAdminConfig.get(server).allows("stored_data"));
        assertTrue(DrmAdminConfig.get(server).allows("currency"));
        assertTrue(Files.readString(dir.resolve("config/lorvifen_rpg_maker/settings/admin_policy.json")).contains("\"revision\": 1"));
        // "yes" is a string where enabled must be a boolean, so parse throws
        // IllegalArgumentException instead of coercing it.
        assertThrows(IllegalArgumentException.class, () -> DrmAdminConfig.parse(JsonParser.parseString("{\"enabled\":\"yes\"}").getAsJsonObject()));
    }
}
