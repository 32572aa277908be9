// Stand-in for Minecraft's SessionSearchTrees: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** The item lists the creative search looks through, by name and by tag, for each search key. */
public class SessionSearchTrees {
    private final Map<Key, List<ItemStack>> byName = new HashMap<>();
    private final Map<Key, List<ItemStack>> byTag = new HashMap<>();

    public void updateCreativeTooltips(HolderLookup.Provider registries, List<ItemStack> items, Key key) {
        byName.put(key, List.copyOf(items));
    }

    public void updateCreativeTags(List<ItemStack> items, Key key) {
        byTag.put(key, List.copyOf(items));
    }

    /** Names one search index. */
    public static final class Key {}
}
