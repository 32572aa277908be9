/*
 * Collects the items shown in the creative inventory's category tabs. tabs() rebuilds tab contents
 * for the current level's enabled features, creative flag and registry access, then keeps only
 * CATEGORY tabs; with no level or player it returns an empty list. stacksByItem merges display
 * items from the given tabs and groups them by item registry id, and items returns one tab's
 * stacks.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;

final class EditorCreativeCatalog {
   static List<CreativeModeTab> tabs() {
      Minecraft mc = Minecraft.getInstance();
      if (mc.level != null && mc.player != null) {
         CreativeModeTabs.tryRebuildTabContents(mc.level.enabledFeatures(), mc.player.isCreative(), mc.level.registryAccess());
         return CreativeModeTabs.tabs().stream().filter((tab) -> tab.getType() == CreativeModeTab.Type.CATEGORY).toList();
      } else {
         return List.of();
      }
   }

   static Map<String, List<ItemStack>> stacksByItem(List<CreativeModeTab> tabs) {
      // The set treats stacks with the same item type and components as one, so a stack listed in
      // several tabs is kept once.
      Set<ItemStack> stacks = ItemStackLinkedSet.createTypeAndComponentsSet();
      for (CreativeModeTab tab : tabs) {
         stacks.addAll(tab.getDisplayItems());
      }

      // A LinkedHashMap keeps ids in the order their first stack appears.
      Map<String, List<ItemStack>> items = new LinkedHashMap<>();
      for (ItemStack stack : stacks) {
         // Empty stacks and items with no registry id are left out.
         if (!stack.isEmpty()) {
            Identifier id = LorvifenRegistryUtil.itemId(stack.getItem());
            if (id != null) {
               items.computeIfAbsent(id.toString(), (ignored) -> {
                  return new ArrayList<>();
               }).add(stack);
            }
         }
      }

      return items;
   }

   static Set<ItemStack> items(CreativeModeTab tab) {
      Set<ItemStack> stacks = ItemStackLinkedSet.createTypeAndComponentsSet();
      // A null tab yields an empty set.
      if (tab != null) {
         stacks.addAll(tab.getDisplayItems());
      }

      return stacks;
   }

   private EditorCreativeCatalog() {
   }
}
