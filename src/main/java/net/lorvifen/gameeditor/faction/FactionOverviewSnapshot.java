package net.lorvifen.gameeditor.faction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.gameeditor.text.TextBoxAlignment;

/**
 * What the faction overview shows one player: the runtime GUI and the factions listed, each with
 * its state. It goes to the client as JSON whose field names are the component names.
 */
public record FactionOverviewSnapshot(boolean available, long revision, String activeGui, JsonObject runtimeGui,
                                      List<Entry> entries) {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Factions cannot be read (CustomNPCs is missing, or there is no player): no entries. */
    public static FactionOverviewSnapshot unavailable(long revision, String activeGui, JsonObject runtimeGui) {
        return new FactionOverviewSnapshot(false, revision, activeGui, runtimeGui, List.of());
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /** Throws when the text is not a snapshot. */
    public static FactionOverviewSnapshot parse(String json) {
        FactionOverviewSnapshot snapshot = GSON.fromJson(json, FactionOverviewSnapshot.class);
        if (snapshot == null) throw new IllegalArgumentException("empty faction overview snapshot");
        return snapshot;
    }

    /**
     * One listed faction. stateMinPoints and nextMinPoints are null where FactionStateResolver
     * gives no threshold.
     */
    public record Entry(int factionId, String factionName, String factionColor, int points, String stateId,
                        String stateName, String stateColor, String stateDescription, Integer stateMinPoints,
                        Integer nextMinPoints, String nextStateId, String nextStateName, String nextStateColor,
                        double progress, int pointsToNext, FactionSettings.Media iconMedia,
                        FactionSettings.Media bannerMedia, String description, int sortOrder, String category,
                        List<FactionSettings.TextStyle> descriptionStyles, TextBoxAlignment descriptionAlignment) {
    }
}
