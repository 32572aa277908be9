// Stand-in for Minecraft's ItemStackRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.item;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

/** What one frame shows of an item: the stack and context it was resolved for; there are no models here, so no layers. */
public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public void clear() {
        stack = ItemStack.EMPTY;
        displayContext = ItemDisplayContext.NONE;
    }

    public boolean isEmpty() { return stack.isEmpty(); }

    public boolean usesBlockLight() { return false; }

    /** Hands each layer's geometry to the collector; without models there is none. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}

    /** Hands out the corners of the model's extent; without models there are none. */
    public void visitExtents(Consumer<Vector3fc> output) {}

    public enum FoilType {
        NONE, STANDARD, SPECIAL
    }
}
