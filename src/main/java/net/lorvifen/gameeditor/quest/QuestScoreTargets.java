/*
 * Builds the JSON catalog of score targets an editor can pick from: one entry per DNPC relation
 * group, with the customnpcs list left empty and flagged unavailable.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.faction.DnpcRelationBridge;
import net.minecraft.server.MinecraftServer;

public final class QuestScoreTargets {
    private QuestScoreTargets() {}

    public static JsonObject catalog(MinecraftServer server) {
        JsonObject result = new JsonObject();
        JsonArray factions = new JsonArray();
        JsonArray relations = new JsonArray();
        // Each entry uses the group string as both its id and its name.
        for (String group : DnpcRelationBridge.groups(server)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", group);
            entry.addProperty("name", group);
            relations.add(entry);
        }
        result.addProperty("customNpcsAvailable", false);
        result.addProperty("dnpcAvailable", DnpcRelationBridge.available());
        // factions is never filled, so customnpcs is always an empty array.
        result.add("customnpcs", factions);
        result.add("dnpc", relations);
        return result;
    }
}
