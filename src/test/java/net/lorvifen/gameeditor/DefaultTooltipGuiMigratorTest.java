/*
 * Tests DefaultTooltipGuiMigrator.migrate on a game root holding two layouts that differ only in
 * guiType. Only the tooltip layout is rewritten: its tooltip_section element and placeholders go,
 * and its former content is kept in a backup file. The dialogue layout stays byte for byte the
 * same and gets no backup.
 */
package net.lorvifen.gameeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultTooltipGuiMigratorTest {
    @TempDir
    Path game;

    /**
     * ELEMENTS supplies the closing brace, so each layout is a prefix naming its guiType followed
     * by this shared tail.
     */
    private static final String ELEMENTS = "\"elements\":[{\"type\":\"tooltip_section\",\"source\":\"bonuses\"},"
            + "{\"type\":\"text\",\"text\":\"Set {set_count}/{set_total}\"}]}";

    @Test
    void legacyContentIsDroppedFromTooltipLayoutsOnlyAndTheOriginalKept() throws IOException {
        Path gui = LorvifenEditorPaths.gui(game);
        Files.createDirectories(gui.resolve("tips"));
        String tooltip = "{\"guiType\":\"tooltip\"," + ELEMENTS;
        String dialogue = "{\"guiType\":\"dialogue\"," + ELEMENTS;
        Files.writeString(gui.resolve("tips/sword.json"), tooltip);
        Files.writeString(gui.resolve("talk.json"), dialogue);

        DefaultTooltipGuiMigrator.migrate(game);

        JsonArray elements = JsonParser.parseString(Files.readString(gui.resolve("tips/sword.json")))
                .getAsJsonObject().getAsJsonArray("elements");
        assertEquals(1, elements.size());
        // The placeholders {set_count} and {set_total} are removed from the text, so "Set
        // {set_count}/{set_total}" reads back as "Set /".
        assertEquals("Set /", elements.get(0).getAsJsonObject().get("text").getAsString());
        // The backup sits beside the layout with ".before_tooltip_content" appended to its name
        // and holds the original text exactly.
        assertEquals(tooltip, Files.readString(gui.resolve("tips/sword.json.before_tooltip_content")));
        assertEquals(dialogue, Files.readString(gui.resolve("talk.json")));
        assertFalse(Files.exists(gui.resolve("talk.json.before_tooltip_content")));
    }
}
