/*
 * Static rules for showing items in tooltips: which equipment slots count as worn armor, the
 * normalized presentation mode, and the display context. The context is GUI unless rendered
 * equipped in 3D, then FIXED for block items and the third-person right hand for others.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.item.TooltipItemRenderMode;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;

final class TooltipItemRenderPolicy {
    private TooltipItemRenderPolicy() {}
    static boolean wearableSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
            || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }
    /**
     * The result depends only on the requested mode, passed through
     * TooltipItemRenderMode.normalize.
     */
    static String presentation(String requestedMode, EquipmentSlot slot) {
        return TooltipItemRenderMode.normalize(requestedMode);
    }
    static ItemDisplayContext displayContext(boolean equipped3d, boolean blockItem) {
        if (!equipped3d) return ItemDisplayContext.GUI;
        return blockItem ? ItemDisplayContext.FIXED : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
