/*
 * Drags a scene point with the mouse across the surface of constant projected depth through its
 * start position. The constructor records that depth and the world position under the first cursor
 * position. position adds the cursor's later world-space travel at that depth to the start.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.scene.SceneDocument;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class ScenePointDrag {
    private final Matrix4f inverse;
    private final SceneDocument.Vec eye, start, pointer;
    private final double depth;
    private final int width, height;

    ScenePointDrag(Matrix4f viewProjection, SceneDocument.Vec eye, SceneDocument.Vec start, double x, double y,
            int width, int height) {
        this.eye = eye;
        this.start = start;
        this.width = width;
        this.height = height;
        // Coordinates are relative to eye, so viewProjection must map eye-relative positions.
        Vector4f projected = new Vector4f((float) (start.x() - eye.x()), (float) (start.y() - eye.y()),
                (float) (start.z() - eye.z()), 1).mul(viewProjection);
        depth = projected.z / projected.w;
        inverse = new Matrix4f(viewProjection).invert();
        pointer = unproject(x, y);
    }

    SceneDocument.Vec position(double x, double y) {
        return start.add(unproject(x, y).subtract(pointer));
    }

    private SceneDocument.Vec unproject(double x, double y) {
        // Pixels map to normalized device coordinates with y flipped: x=0 gives -1 and x=width
        // gives 1.
        Vector4f p = new Vector4f((float) (2 * x / width - 1), (float) (1 - 2 * y / height), (float) depth, 1)
                .mul(inverse);
        return eye.add(new SceneDocument.Vec(p.x / p.w, p.y / p.w, p.z / p.w));
    }
}
