// Stand-in for Minecraft's SubmitNodeStorage: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;

/** A collector that keeps the submitted work for drawing; nothing is drawn here, so it keeps nothing. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outlineColor,
            int[] tintLayers, ItemQuads quads, ItemStackRenderState.FoilType foilType) {}
}
