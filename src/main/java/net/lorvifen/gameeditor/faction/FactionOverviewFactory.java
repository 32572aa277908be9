/*
 * Builds the faction overview snapshot sent to a player by combining saved faction settings, the
 * customnpcs faction list, the player's recorded points and a JSON GUI layout. The layout is
 * loaded even when factions are unavailable, so the client still gets a screen to show. Layout
 * loading tries the configured file, then the default file, then a generated preset, and accepts
 * only files marked with guiType faction.
 */
package net.lorvifen.gameeditor.faction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.layout.LayoutModeProfiles;
import net.lorvifen.gameeditor.layout.LayoutPresetFactory;
import net.minecraft.server.level.ServerPlayer;

public final class FactionOverviewFactory {
    private FactionOverviewFactory() {}

    public static FactionOverviewSnapshot create(ServerPlayer player) {
        FactionSettings settings = FactionSettingsStorage.load();
        JsonObject runtimeGui = loadRuntimeGui(settings.activeGui());
        // A missing player or missing mod yields an unavailable snapshot that still carries the
        // settings revision and the layout.
        if (player == null || !CustomNpcFactionAdapter.available()) {
            return FactionOverviewSnapshot.unavailable(settings.revision(), settings.activeGui(), runtimeGui);
        }
        Map<Integer, Integer> recorded = CustomNpcFactionAdapter.recordedPoints(player);
        List<FactionOverviewSnapshot.Entry> entries = new ArrayList<>();
        for (CustomNpcFactionAdapter.FactionDefinition faction : CustomNpcFactionAdapter.factions()) {
            // Hidden factions never appear. Others appear when the player has points recorded for
            // them or when settings make every faction visible, and unrecorded ones then show
            // their default points.
            if (faction.hidden()) continue;
            boolean known = recorded.containsKey(faction.id());
            if (!settings.allVisible() && !known) continue;
            int points = known ? recorded.get(faction.id()) : faction.defaultPoints();
            FactionStateResolver.Result state = FactionStateResolver.resolve(settings, faction, points);
            FactionSettings.Presentation presentation = settings.presentation(faction.id());
            entries.add(new FactionOverviewSnapshot.Entry(
                    faction.id(),
                    faction.name(),
                    FactionStateResolver.hexColor(faction.color()),
                    points,
                    state.id(),
                    state.name(),
                    state.color(),
                    state.description(),
                    state.minPoints(),
                    state.nextMinPoints(),
                    state.nextId(),
                    state.nextName(),
                    state.nextColor(),
                    state.progress(),
                    state.pointsToNext(),
                    presentation.icon(),
                    presentation.banner(),
                    presentation.description(),
                    presentation.sortOrder(),
                    presentation.category(),
                    presentation.descriptionStyles(),
                    presentation.descriptionAlignment()
            ));
        }
        // Maps each listed faction id to its position; if an id is listed twice, the later
        // position wins.
        Map<Integer, Integer> explicitOrder = new HashMap<>();
        for (int index = 0; index < settings.factionOrder().size(); index++) {
            explicitOrder.put(settings.factionOrder().get(index), index);
        }
        // Listed factions come first in list order. Unlisted ones get Integer.MAX_VALUE and
        // follow, ordered by presentation sort order, then by name ignoring case, then by id. With
        // factionOrder [7, 3], faction 7 is first, 3 second, and the rest follow.
        entries.sort(Comparator.comparingInt((FactionOverviewSnapshot.Entry entry)
                        -> explicitOrder.getOrDefault(entry.factionId(), Integer.MAX_VALUE))
                .thenComparingInt(FactionOverviewSnapshot.Entry::sortOrder)
                .thenComparing(FactionOverviewSnapshot.Entry::factionName, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(FactionOverviewSnapshot.Entry::factionId));
        return new FactionOverviewSnapshot(true, settings.revision(), settings.activeGui(), runtimeGui, entries);
    }

    /**
     * A null or blank name means the default file, and the default is not tried a second time when
     * it was already the preferred name, compared ignoring case. When neither file loads, the
     * layout preset for the faction GUI type is returned.
     */
    public static JsonObject loadRuntimeGui(String activeGui) {
        String preferred = activeGui == null || activeGui.isBlank() ? "default_faction_gui.json" : activeGui;
        JsonObject loaded = loadFactionGui(preferred);
        if (loaded != null) return loaded;
        if (!"default_faction_gui.json".equalsIgnoreCase(preferred)) {
            loaded = loadFactionGui("default_faction_gui.json");
            if (loaded != null) return loaded;
        }
        return LayoutPresetFactory.preset(LayoutModeProfiles.forGuiType("faction"));
    }

    public static boolean isFactionGui(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed != null && parsed.isJsonObject() && isFactionGui(parsed.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only a primitive guiType equal to exactly "faction", case-sensitive, qualifies.
     */
    public static boolean isFactionGui(JsonObject root) {
        if (root == null) return false;
        JsonElement type = root.get("guiType");
        return type != null && type.isJsonPrimitive() && "faction".equals(type.getAsString());
    }

    /**
     * Any read or parse error, or a file that is not a faction GUI, yields null so the caller
     * moves on to its next fallback. The parsed tree is deep-copied before it is returned.
     */
    private static JsonObject loadFactionGui(String path) {
        try {
            String json = ServerJsonStorage.load("gui", path);
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject() || !isFactionGui(parsed.getAsJsonObject())) return null;
            return parsed.getAsJsonObject().deepCopy();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
