/*
 * Once vanilla camera setup returns, replaces its position, orientation and detached flag with the
 * pose the scene runtime gives for this partial tick, and leaves the vanilla result alone when no
 * pose comes back. Yaw and pitch carry no roll, so roll is added to the rotation quaternion
 * afterwards and the direction vectors are rebuilt from it.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.SceneClientRuntime;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Camera.class, remap = false)
abstract class SceneCameraMixin {

    @Shadow(aliases = "rotation")
    @Final
    private Quaternionf f_90559_;

    @Shadow(aliases = "forwards")
    @Final
    private Vector3f f_90554_;

    @Shadow(aliases = "up")
    @Final
    private Vector3f f_90555_;

    @Shadow(aliases = "left")
    @Final
    private Vector3f f_90556_;

    @Shadow(aliases = "detached")
    private boolean f_90560_;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("RETURN"))
    private void lorvifen$sceneCamera(BlockGetter level, Entity focusedEntity, boolean thirdPerson, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        SceneDocument.Pose pose = SceneClientRuntime.camera(partialTick);
        if (pose == null)
            return;
        setPosition(pose.position()
                .x(),
                pose.position()
                        .y(),
                pose.position()
                        .z());
        setRotation((float) pose.yaw(), (float) pose.pitch());
        // The runtime decides detachment from the focused entity and the pose, not from the
        // thirdPerson argument.
        f_90560_ = SceneClientRuntime.detachedCamera(focusedEntity, pose);
        // Roll is applied after setRotation so it composes onto the yaw and pitch just set, and
        // the forward, up and left vectors below are recomputed from the rolled quaternion so they
        // agree with it.
        f_90559_.rotateZ((float) Math.toRadians(pose.roll()));
        f_90554_.set(0f, 0f, -1f)
                .rotate(f_90559_);
        f_90555_.set(0f, 1f, 0f)
                .rotate(f_90559_);
        f_90556_.set(-1f, 0f, 0f)
                .rotate(f_90559_);
    }
}
