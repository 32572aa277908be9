// Stand-in for NeoForge's CreativeModeTabSearchRegistry: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.world.item.CreativeModeTab;

/** The search-tree keys of each creative tab with a search bar, one pair per tab. */
public final class CreativeModeTabSearchRegistry {
    private static final Map<CreativeModeTab, SessionSearchTrees.Key> NAME_KEYS = new WeakHashMap<>();
    private static final Map<CreativeModeTab, SessionSearchTrees.Key> TAG_KEYS = new WeakHashMap<>();

    private CreativeModeTabSearchRegistry() {}

    public static synchronized SessionSearchTrees.Key getNameSearchKey(CreativeModeTab tab) {
        return NAME_KEYS.computeIfAbsent(tab, ignored -> new SessionSearchTrees.Key());
    }

    public static synchronized SessionSearchTrees.Key getTagSearchKey(CreativeModeTab tab) {
        return TAG_KEYS.computeIfAbsent(tab, ignored -> new SessionSearchTrees.Key());
    }
}
