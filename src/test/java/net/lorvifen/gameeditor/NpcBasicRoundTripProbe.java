/*
 * Builds a minimal server level and two CustomNPCs NPCs, then drives NpcBasicDataBridge through
 * read, merge, apply and read on the first NPC before applying the result to the second. The setup
 * is global state: the bootstrap, the mod list entry, the server game root and the faction
 * controller's map are all set before any NPC is created or read.
 */
package net.lorvifen.gameeditor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import noppes.npcs.CustomNpcs;
import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;

/**
 * Run by NpcBasicDataBridgeTest through the host's loader, where the mixins give entities their
 * persistent data: edits one stand-in CustomNPCs NPC through the bridge, then copies its data
 * onto a second NPC. Returns the first NPC's data after the edit and the second's after the copy.
 */
public final class NpcBasicRoundTripProbe {
    private NpcBasicRoundTripProbe() {
    }

    public static JsonObject[] run(Path dir) throws Exception {
        // Bootstraps the built-in registries, which BuiltInRegistries.REGISTRY and the entity type
        // used below need.
        Bootstrap.bootStrap();
        // Lists a container for CustomNpcs.MODID in ModList; the anonymous IModInfo answers only
        // the id and the display name.
        ModList.get().add(new ModContainer(new IModInfo() {
            @Override public String getModId() { return CustomNpcs.MODID; }
            @Override public String getDisplayName() { return "CustomNPCs"; }
        }));
        LorvifenEditorPaths.setServerGameRoot(dir);
        MinecraftServer server = new MinecraftServer(dir, false, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), new Commands());
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        // Faction 3, "Guards", must exist before the edit, because the edit and its death rule
        // refer to id 3 and the test expects the name "Guards" back.
        FactionController.instance.factions.put(3, new Faction(3, "Guards", 0xFF0000, 1000));
        LivingEntity first = CustomNpcs.ENTITY_CUSTOM_NPC.create(level, EntitySpawnReason.LOAD);
        LivingEntity second = CustomNpcs.ENTITY_CUSTOM_NPC.create(level, EntitySpawnReason.LOAD);

        JsonObject data = NpcBasicDataBridge.readCustomNpc(first);
        JsonObject edit = JsonParser.parseString("""
                {"display": {"name": "Guard", "size": 7, "textureMode": "url", "skinUrl": "https://example.org/guard.png"},
                 "faction": {"id": 3, "attackHostileFactions": true,
                   "deathRules": [{"factionId": 3, "op": "take", "amount": -5}],
                   "globalFactions": [{"id": -1, "name": "Bandits", "color": 65280, "hostileIds": [3], "hidden": "on"}]},
                 "combat": {"maxHealth": 40, "meleeKnockback": 2, "rangedMinDelay": 50, "rangedMaxDelay": 30, "meleeEnabled": false},
                 "ai": {"canSwim": true, "movingType": 1},
                 "inventory": {"projectile": {"item": "minecraft:arrow", "count": 16, "nbt": ""}, "rightHand": {"item": "minecraft:diamond", "count": 3, "nbt": ""},
                   "drops": [{"item": "minecraft:emerald", "count": 2, "nbt": "", "chance": "12.5"}], "maxExp": 9}}
                """).getAsJsonObject();
        // Each top-level section of the edit overwrites keys one by one in the same section of the
        // data just read, so fields the edit omits keep their read values; a section missing from
        // data would leave target null and throw.
        for (String section : edit.keySet()) {
            JsonObject target = data.getAsJsonObject(section);
            edit.getAsJsonObject(section).entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue()));
        }
        NpcBasicDataBridge.applyCustomNpc(first, data);
        JsonObject edited = NpcBasicDataBridge.readCustomNpc(first);
        // The second NPC gets the normalized read-back, not the raw edit, so both returned objects
        // are reads of the same normalized data.
        NpcBasicDataBridge.applyCustomNpc(second, edited);
        return new JsonObject[] {edited, NpcBasicDataBridge.readCustomNpc(second)};
    }
}
