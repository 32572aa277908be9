package net.lorvifen.gameeditor.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import org.junit.jupiter.api.Test;

class FactionOverviewSnapshotTest {
    @Test
    void snapshotTravelsAsJsonNamedByItsComponents() {
        JsonObject gui = new JsonObject();
        gui.addProperty("guiType", "faction");
        FactionOverviewSnapshot.Entry entry = new FactionOverviewSnapshot.Entry(3, "Guards", "#8DB7FF", 300,
                "unfriendly", "Unfriendly", "", "", null, 600, "neutral", "Neutral", "", 0.5D, 300,
                FactionSettings.Media.empty("contain"), FactionSettings.Media.empty("stretch"), "Hi <b>", 2, "city",
                List.of(new FactionSettings.TextStyle(0, 2, "#FF0000", true, false, false, false)),
                TextBoxAlignment.CENTER);
        FactionOverviewSnapshot snapshot = new FactionOverviewSnapshot(true, 7L, "default_faction_gui.json", gui,
                List.of(entry));

        String json = snapshot.toJson();
        JsonObject first = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("entries").get(0)
                .getAsJsonObject();
        assertEquals("Unfriendly", first.get("stateName").getAsString());
        assertEquals(600, first.get("nextMinPoints").getAsInt());
        assertEquals(snapshot, FactionOverviewSnapshot.parse(json));
    }
}
