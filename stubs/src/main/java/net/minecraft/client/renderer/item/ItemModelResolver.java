// Stand-in for Minecraft's ItemModelResolver: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills a render state with what an item stack shows in a context. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) appendItemLayers(state, stack, context, level, owner, seed);
    }

    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity owner, int seed) {
        state.stack = stack;
        state.displayContext = context;
    }
}
