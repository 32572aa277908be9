// Stand-in for Minecraft's CreativeModeInventoryScreen: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

/** The creative inventory; its tab contents are rebuilt when the features, operator flag or registries change. */
public class CreativeModeInventoryScreen extends Screen {
    private static List<Object> builtFor;

    public CreativeModeInventoryScreen(FeatureFlagSet enabledFeatures, boolean displayOperatorItems) {
        super(Component.empty());
    }

    /** True when the contents were rebuilt, that is when any of the inputs changed since the last build. */
    private boolean tryRebuildTabContents(SessionSearchTrees searchTrees, FeatureFlagSet enabledFeatures,
            boolean displayOperatorItems, HolderLookup.Provider registries) {
        List<Object> inputs = List.of(enabledFeatures, displayOperatorItems, registries);
        if (Objects.equals(builtFor, inputs)) return false;
        builtFor = inputs;
        return true;
    }
}
