// Stand-in for Minecraft's GuiItemRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fc;

/** An item icon (16x16) queued for the GUI. */
public record GuiItemRenderState(String name, ItemStack stack, Matrix3x2fc pose, int x, int y,
        ScreenRectangle scissorArea, ScreenRectangle bounds) {
}
