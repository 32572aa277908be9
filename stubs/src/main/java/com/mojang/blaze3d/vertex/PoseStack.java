// Stand-in for Minecraft's PoseStack: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of 3D transforms (position matrix and normal matrix). */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = last();
        poses.addLast(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() { return poses.getLast(); }

    public boolean isEmpty() { return poses.size() == 1; }

    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        // For equal factors such as (2, 2, 2), Minecraft leaves the normal matrix alone apart from
        // sign flips. Here the normal matrix is always scaled by 1/x, 1/y and 1/z unless a factor
        // is zero.
        if (x != 0 && y != 0 && z != 0) last().normal().scale(1 / x, 1 / y, 1 / z);
    }

    public void rotate(Quaternionfc rotation) {
        last().pose().rotate(rotation);
        last().normal().rotate(rotation);
    }

    public void setIdentity() {
        last().pose().identity();
        last().normal().identity();
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
