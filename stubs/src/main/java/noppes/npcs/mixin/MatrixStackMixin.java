// Stand-in for CustomNPCs' pose stack accessor: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.mixin;

import java.util.Deque;

import com.mojang.blaze3d.vertex.PoseStack;

/** Gives access to the poses of a pose stack. */
public interface MatrixStackMixin {
    Deque<PoseStack.Pose> getStack();
}
