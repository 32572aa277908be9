// Stand-in for CustomNPCs' ServerCloneController: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/** Saved NPC clones, kept in memory by tab and then by name; saving under a taken name replaces it. */
public class ServerCloneController {
    public static ServerCloneController Instance = new ServerCloneController();

    private final Map<Integer, Map<String, CompoundTag>> clones = new HashMap<>();

    /** Returns the name the clone was saved under. */
    public synchronized String addClone(CompoundTag nbt, String name, int tab) {
        clones.computeIfAbsent(tab, key -> new LinkedHashMap<>()).put(name, nbt.copy());
        return name;
    }

    public synchronized List<String> getClones(int tab) {
        Map<String, CompoundTag> byName = clones.get(tab);
        return byName == null ? new ArrayList<>() : new ArrayList<>(byName.keySet());
    }

    /** A copy of the saved clone, or null. */
    public synchronized CompoundTag getCloneData(String name, int tab) {
        Map<String, CompoundTag> byName = clones.get(tab);
        CompoundTag data = byName == null ? null : byName.get(name);
        return data == null ? null : data.copy();
    }
}
