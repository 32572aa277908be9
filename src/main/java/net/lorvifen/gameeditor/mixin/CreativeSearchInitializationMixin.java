/*
 * Keeps the creative-mode search indexes in step with tab contents after the screen tries to
 * rebuild them. When vanilla reports that it did not update the trees, every searchable tab whose
 * display-item collection is not the object it was last indexed with gets its name and tag search
 * keys refreshed. A weak map holds this memory for each set of search trees, and the method
 * reports true whenever it reindexed any tab.
 */
package net.lorvifen.gameeditor.mixin;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.CreativeModeTabSearchRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeSearchInitializationMixin {
    @Unique
    private static final Map<SessionSearchTrees, Map<CreativeModeTab, Collection<ItemStack>>> drm$indexedCreativeContents = new WeakHashMap<>();

    @Inject(
            method = "tryRebuildTabContents",
            at = @At("RETURN"),
            cancellable = true
    )
    private void drm$prepareSessionSearch(
            SessionSearchTrees searchTrees,
            FeatureFlagSet enabledFeatures,
            boolean displayOperatorItems,
            HolderLookup.Provider registries,
            CallbackInfoReturnable<Boolean> callback
    ) {
        if (searchTrees == null) {
            return;
        }

        Map<CreativeModeTab, Collection<ItemStack>> indexed =
                drm$indexedCreativeContents.computeIfAbsent(searchTrees, ignored -> new IdentityHashMap<>());
        // True means vanilla already rebuilt the trees, so no tab is reindexed on this call.
        boolean vanillaUpdatedTrees = callback.getReturnValue();
        boolean repairedSearchTree = false;

        for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
            if (!tab.hasSearchBar()) {
                continue;
            }

            Collection<ItemStack> contents = tab.getDisplayItems();
            if (!vanillaUpdatedTrees && indexed.get(tab) != contents) {
                // Reindex only when vanilla skipped the rebuild and the tab's
                // backing collection differs from the one indexed last time.
                List<ItemStack> snapshot = List.copyOf(contents);
                // Indexes an immutable copy, so the trees keep a fixed list even if the tab's
                // collection changes later.
                searchTrees.updateCreativeTooltips(
                        registries,
                        snapshot,
                        CreativeModeTabSearchRegistry.getNameSearchKey(tab)
                );
                searchTrees.updateCreativeTags(
                        snapshot,
                        CreativeModeTabSearchRegistry.getTagSearchKey(tab)
                );
                repairedSearchTree = true;
            }
            // Recorded even when vanilla rebuilt, so a later skipped rebuild only reindexes tabs
            // whose collection object has changed.
            indexed.put(tab, contents);
        }

        if (repairedSearchTree) {
            // Sets the result to true so the caller treats the trees as updated.
            callback.setReturnValue(true);
        }
    }
}
