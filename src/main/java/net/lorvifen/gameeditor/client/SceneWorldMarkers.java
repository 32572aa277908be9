/*
 * Draws the scene editor's camera spots and the sampled camera route into the world, and keeps
 * screen-space hit data for the editor's mouse handling. On each level render-state extraction,
 * extract reads the active ScenePositionScreen's clip and builds pin and ribbon geometry into a
 * Writer. It stores those vertices in FRAMES keyed by that render state, and records label anchors
 * and route edges in GUI-scaled pixels. submit later replays the stored vertices as debug quads
 * for the same state. labels, hit, hitSegment and beginDrag read whatever the most recent extract
 * left in the static fields.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class SceneWorldMarkers {
    /**
     * Anchor of a spot label in GUI-scaled pixels: depth is the clip-space w (larger means
     * farther), and radius is how far the box is pushed sideways to clear the pin.
     */
    private record Label(int index, double x, double y, double depth, String text, boolean selected, int radius) {}
    private static final List<Label> labels = new ArrayList<>();
    /**
     * One projected route segment in GUI pixels; index is the spot whose source time starts the
     * segment, and depth is the mean clip-space w of its two ends.
     */
    private record Edge(int index, double ax, double ay, double bx, double by, double depth) {}
    private static final List<Edge> edges = new ArrayList<>();
    /**
     * Projection times view rotation from the last extract that found a valid screen; it expects
     * eye-relative positions, which is why viewEye is kept with it.
     */
    private static Matrix4f viewProjection;
    private static SceneDocument.Vec viewEye;
    /**
     * The screen the current projection was built for; extract resets it to null before any early
     * return.
     */
    private static ScenePositionScreen projectedOwner;

    /**
     * Returns null unless the last extract was for this owner and produced a projection, so a drag
     * never starts from another screen's view.
     */
    static ScenePointDrag beginDrag(ScenePositionScreen owner, SceneDocument.Vec point, double mouseX, double mouseY) {
        if (projectedOwner != owner || viewProjection == null) return null;
        Window window = Minecraft.getInstance().getWindow();
        return new ScenePointDrag(viewProjection, viewEye, point, mouseX, mouseY, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
    private record Vertex(float x, float y, float z, int color) {}
    /**
     * Weak keys let an entry disappear once its render state object is no longer referenced, even
     * if submit never ran for it.
     */
    private static final Map<LevelRenderState, List<Vertex>> FRAMES = new WeakHashMap<>();

    private static void extract(LevelRenderState state) {
        labels.clear();
        edges.clear();
        projectedOwner = null;
        // Dropping this state's entry first means a skipped or failed extract leaves submit
        // nothing to draw.
        FRAMES.remove(state);
        ScenePositionScreen screen = ScenePositionScreen.active();
        if (screen == null || !screen.contextValid()) return;
        try {
            CameraRenderState camera = state.cameraRenderState;
            PoseStack rotationPose = new PoseStack();
            rotationPose.last().pose().set(camera.viewRotationMatrix);
            Vec3 eye = camera.pos;
            viewProjection = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);
            viewEye = new SceneDocument.Vec(eye.x, eye.y, eye.z);
            projectedOwner = screen;

            Writer buffer = new Writer();
            SceneDocument.CameraClip clip = screen.clip();
            Minecraft mc = Minecraft.getInstance();
            for (int i = 0; i < clip.spots().size(); i++) {
                SceneDocument.Spot spot = clip.spots().get(i);
                SceneDocument.Pose pinPose = screen.markerPose(i);
                SceneDocument.Vec p = pinPose.position();
                // Spot times are shifted into clip time by sampleStart: with clip start 100, spot
                // time 40 and sampleStart 20, clipTime is 120.
                double clipSample = clip.options().has("sampleStart") ? clip.options().get("sampleStart").getAsDouble() : 0;
                double clipTime = clip.start() + spot.time() - clipSample;
                // 0.16 is 0.4 squared, so spots within 0.4 blocks of the camera are skipped, along
                // with spots outside the clip's time range.
                if (clipTime < clip.start() || clipTime > clip.end() || eye.distanceToSqr(p.x(), p.y(), p.z()) < 0.16) continue;
                boolean selected = i == screen.selection();
                // The pin is drawn even if the label below is culled, because label culling
                // happens only after projection.
                pin(rotationPose, buffer, p, eye, selected, camera.projectionMatrix.m11());
                Vector4f clip4 = new Vector4f((float) (p.x() - eye.x), (float) (p.y() - eye.y), (float) (p.z() - eye.z), 1);
                clip4.mul(camera.viewRotationMatrix).mul(camera.projectionMatrix);
                // A non-positive w means the point is behind the camera, where dividing by w would
                // mirror it onto the screen.
                if (clip4.w > 0) {
                    double screenX = clip4.x / clip4.w;
                    double screenY = clip4.y / clip4.w;
                    // The 1.1 bound keeps labels for spots slightly past the screen edge, since
                    // labels clamps their boxes back into view.
                    if (Math.abs(screenX) > 1.1 || Math.abs(screenY) > 1.1) continue;
                    // NDC maps to GUI pixels with y flipped: on a 480x270 GUI, NDC (0.5, 0.5)
                    // becomes (360, 67.5); time is shown divided by 20 with an "s" suffix.
                    labels.add(new Label(i,
                            (screenX + 1) * mc.getWindow().getGuiScaledWidth() / 2,
                            (1 - screenY) * mc.getWindow().getGuiScaledHeight() / 2,
                            clip4.w,
                            (i + 1) + " · " + String.format(Locale.ROOT, "%.2fs", clipTime / 20.0),
                            selected,
                            Math.max(12, (int) Math.ceil((selected ? 0.34 : 0.28) / pixelSize(p, eye, camera.projectionMatrix.m11()) / mc.getWindow().getGuiScale()) + 8)));
                }
            }

            List<SceneDocument.Vec> run = new ArrayList<>();
            // One sample per unit of clip length, clamped to 96..512: a 40-long clip still gets 96
            // samples and a 2000-long clip gets 512.
            int steps = Math.min(512, Math.max(96, (int) (clip.end() - clip.start())));
            Vector4f previousRoute = null;
            int previousSource = 0;
            double routeSample = clip.options().has("sampleStart") ? clip.options().get("sampleStart").getAsDouble() : 0;
            for (int i = 0; i <= steps; i++) {
                double clipTime = clip.start() + (clip.end() - clip.start()) * i / steps;
                // The final sample is nudged just below clip.end() so it stays strictly inside the
                // clip's range.
                if (i == steps) clipTime = Math.nextDown(clip.end());
                SceneDocument.Pose pose = SceneTimeline.camera(screen.cameraDocument(), screen.origin(), clipTime, screen::target);
                // A missing pose ends the current run: it is drawn as its own route, and
                // previousRoute is cleared so no edge bridges the gap.
                if (pose == null) { route(rotationPose, buffer, run, eye, camera.projectionMatrix.m11()); run.clear(); previousRoute = null; continue; }
                SceneDocument.Vec p = pose.position();
                run.add(p);
                Vector4f clip4 = new Vector4f((float) (p.x() - eye.x), (float) (p.y() - eye.y), (float) (p.z() - eye.z), 1);
                clip4.mul(camera.viewRotationMatrix).mul(camera.projectionMatrix);
                double sourceTime = clipTime - clip.start() + routeSample;
                while (previousSource + 1 < clip.spots().size() - 1 && clip.spots().get(previousSource + 1).time() < sourceTime) previousSource++;
                // An edge needs both ends in front of the camera; otherwise the perspective divide
                // would place it wrongly.
                if (previousRoute != null && previousRoute.w > 0 && clip4.w > 0) {
                    double sceneX = mc.getWindow().getGuiScaledWidth() / 2.0;
                    double sceneY = mc.getWindow().getGuiScaledHeight() / 2.0;
                    edges.add(new Edge(previousSource, (previousRoute.x / previousRoute.w + 1) * sceneX,
                            (1 - previousRoute.y / previousRoute.w) * sceneY, (clip4.x / clip4.w + 1) * sceneX,
                            (1 - clip4.y / clip4.w) * sceneY, (previousRoute.w + clip4.w) / 2));
                }
                previousRoute = clip4;
            }
            route(rotationPose, buffer, run, eye, camera.projectionMatrix.m11());
            // The copy is stored so later clearing of the Writer's list cannot affect what submit
            // draws.
            FRAMES.put(state, List.copyOf(buffer.vertices));
        } catch (RuntimeException error) {
            // On failure the screen is told, and the label and edge lists are emptied so hit tests
            // see nothing half-built.
            screen.problem(error);
            labels.clear();
            edges.clear();
        }
    }

    /**
     * The vertices are already rotated into view space relative to the eye, so an empty PoseStack
     * is passed and they are emitted unchanged.
     */
    private static void submit(LevelRenderState state, SubmitNodeCollector collector) {
        List<Vertex> vertices = FRAMES.get(state);
        if (vertices == null || vertices.isEmpty()) return;
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.debugQuads(), (pose, output) -> {
            for (Vertex vertex : vertices) {
                output.addVertex(vertex.x(), vertex.y(), vertex.z()).setColor(vertex.color());
            }
        });
    }

    /**
     * A VertexConsumer that only records position and color; UV, normal and line-width calls are
     * accepted and ignored.
     */
    private static final class Writer implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();

        /**
         * New vertices start with color -1 (all bits set) until setColor replaces it.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new Vertex(x, y, z, -1)); return this; }
        @Override public VertexConsumer setColor(int color) {
            // Color always applies to the latest vertex, so it must follow addVertex; on an empty
            // list get(-1) throws.
            int index = vertices.size() - 1;
            Vertex old = vertices.get(index);
            vertices.set(index, new Vertex(old.x(), old.y(), old.z(), color));
            return this;
        }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs the four 0..255 channels as ARGB, e.g. (255, 128, 0, 255) becomes 0xFFFF8000.
            return setColor((alpha << 24) | (red << 16) | (green << 8) | blue);
        }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setUv3(float u, float v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        public VertexConsumer setLineWidth(float width) { return this; }
    }

    static void register() {
        // extract fills FRAMES during state extraction, and submit reads it back when custom
        // geometry is gathered for the same render state.
        NeoForge.EVENT_BUS.addListener((ExtractLevelRenderStateEvent event) -> extract(event.getRenderState()));
        NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) ->
                submit(event.getLevelRenderState(), event.getSubmitNodeCollector()));
    }

    /**
     * Builds a double pyramid: four ring points at 45-degree offsets lifted 0.07, with a top and a
     * bottom apex, drawn as eight shaded facets and then outlined.
     */
    private static void pin(PoseStack pose, VertexConsumer out, SceneDocument.Vec p, Vec3 eye, boolean selected, float projectionScale) {
        double r = selected ? 0.34 : 0.28;
        SceneDocument.Vec top = p.add(new SceneDocument.Vec(0, selected ? .48 : .40, 0));
        SceneDocument.Vec bottom = p.add(new SceneDocument.Vec(0, selected ? -.65 : -.54, 0));
        SceneDocument.Vec[] ring = new SceneDocument.Vec[4];
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4 + i * Math.PI / 2;
            ring[i] = p.add(new SceneDocument.Vec(Math.cos(angle) * r, .07, Math.sin(angle) * r));
        }
        for (int i = 0; i < 4; i++) {
            SceneDocument.Vec a = ring[i], b = ring[(i + 1) % 4];
            // The upper and lower facets take their ring points in opposite orders, so both halves
            // get outward-facing normals for shading.
            facet(pose, out, top, b, a, eye, selected);
            facet(pose, out, bottom, a, b, eye, selected);
        }
        for (int i = 0; i < 4; i++) {
            SceneDocument.Vec a = ring[i], b = ring[(i + 1) % 4];
            for (List<SceneDocument.Vec> strip : List.of(List.of(top, a), List.of(bottom, a), List.of(a, b))) {
                // The outline is 0.8 pixels wide and lifted 0.001 toward the eye so it is not
                // hidden by the facets it lies on.
                ribbon(pose, out, strip, eye, projectionScale, .8, selected ? .42f : .34f, selected ? .29f : .33f, selected ? .08f : .28f, .001);
            }
        }
    }

    private static void facet(PoseStack pose, VertexConsumer out, SceneDocument.Vec a, SceneDocument.Vec b, SceneDocument.Vec c, Vec3 eye, boolean selected) {
        // The normal comes from the winding of a, b, c, and shading is 0.57 plus 0.43 times its
        // facing toward a fixed light, so unlit sides stay at 57% brightness.
        SceneDocument.Vec normal = unit(cross(b.subtract(a), c.subtract(a)));
        SceneDocument.Vec light = unit(new SceneDocument.Vec(-.45, .8, -.6));
        float shade = (float) (.57 + .43 * Math.max(0, dot(normal, light)));
        float red = selected ? 1f : .94f, green = selected ? .77f : .91f, blue = selected ? .25f : .80f;
        // Repeating c turns the quad into a triangle.
        quad(pose, out, a, b, c, c, eye, red * shade, green * shade, blue * shade);
    }

    private static void route(PoseStack pose, VertexConsumer out, List<SceneDocument.Vec> run, Vec3 eye, float projectionScale) {
        if (run.size() < 2) return;
        // A dark 4.5-pixel ribbon drawn first acts as an outline; the bright 2.3-pixel ribbon
        // lifted 0.002 toward the eye sits on top of it.
        ribbon(pose, out, run, eye, projectionScale, 4.5, .08f, .10f, .13f, 0);
        ribbon(pose, out, run, eye, projectionScale, 2.3, 1f, .82f, .36f, .002);
        for (int arrow = 1; arrow <= 2; arrow++) {
            // Arrowheads sit at one and two thirds of the run: with 97 points they land at indices
            // 32 and 64.
            int at = (run.size() - 1) * arrow / 3;
            SceneDocument.Vec tip = run.get(at);
            SceneDocument.Vec tangent = unit(tip.subtract(run.get(Math.max(0, at - 1))));
            SceneDocument.Vec toward = unit(new SceneDocument.Vec(eye.x, eye.y, eye.z).subtract(tip));
            // The wings are perpendicular both to the route and to the view direction, so the
            // arrowhead faces the camera.
            SceneDocument.Vec side = unit(cross(tangent, toward));
            double size = pixelSize(tip, eye, projectionScale);
            // The back is 9 pixels behind the tip and the wings 4 pixels to each side, measured at
            // the tip's depth, so arrows keep a steady on-screen size.
            SceneDocument.Vec back = tip.subtract(tangent.scale(size * 9));
            List<SceneDocument.Vec> head = List.of(back.add(side.scale(size * 4)), tip, back.subtract(side.scale(size * 4)));
            ribbon(pose, out, head, eye, projectionScale, 4.0, .08f, .10f, .13f, .004);
            ribbon(pose, out, head, eye, projectionScale, 2.0, 1f, .94f, .70f, .006);
        }
    }

    private static void ribbon(PoseStack pose, VertexConsumer out, List<SceneDocument.Vec> run, Vec3 eye, float projectionScale, double logicalWidth, float red, float green, float blue, double depthLift) {
        SceneDocument.Vec lastLeft = null, lastRight = null;
        for (int i = 0; i < run.size(); i++) {
            // Direction uses neighbors on both sides, and one side at either end, so joints
            // between quads share edges and leave no gaps.
            SceneDocument.Vec p = run.get(i), before = run.get(Math.max(0, i - 1)), after = run.get(Math.min(run.size() - 1, i + 1));
            SceneDocument.Vec toward = unit(new SceneDocument.Vec(eye.x, eye.y, eye.z).subtract(p));
            // If the path points straight at the eye, unit returns zero and that cross-section
            // collapses instead of dividing by zero.
            SceneDocument.Vec side = unit(cross(after.subtract(before), toward));
            // Width is given in screen pixels and converted to world units at this point's depth,
            // so the ribbon looks equally thick near and far.
            SceneDocument.Vec offset = side.scale(pixelSize(p, eye, projectionScale) * logicalWidth / 2);
            SceneDocument.Vec surface = p.add(toward.scale(depthLift));
            SceneDocument.Vec left = surface.subtract(offset), right = surface.add(offset);
            if (lastLeft != null) quad(pose, out, lastLeft, lastRight, right, left, eye, red, green, blue);
            lastLeft = left;
            lastRight = right;
        }
    }

    /**
     * World size of one screen pixel at this distance: with depth 10, projection scale 1 and a
     * 1000-pixel-tall window it is 0.02; each factor is floored to avoid zero or tiny divisors.
     */
    private static double pixelSize(SceneDocument.Vec position, Vec3 eye, float projectionScale) {
        double depth = Math.sqrt(eye.distanceToSqr(position.x(), position.y(), position.z()));
        return 2 * Math.max(.1, depth) / (Math.max(.1, Math.abs(projectionScale)) * Math.max(1, Minecraft.getInstance().getWindow().getHeight()));
    }

    private static SceneDocument.Vec cross(SceneDocument.Vec a, SceneDocument.Vec b) {
        return new SceneDocument.Vec(a.y() * b.z() - a.z() * b.y(), a.z() * b.x() - a.x() * b.z(), a.x() * b.y() - a.y() * b.x());
    }

    private static double dot(SceneDocument.Vec a, SceneDocument.Vec b) { return a.x() * b.x() + a.y() * b.y() + a.z() * b.z(); }
    /**
     * Near-zero vectors become ZERO rather than being divided by a tiny length.
     */
    private static SceneDocument.Vec unit(SceneDocument.Vec v) { double length = v.length(); return length < 1e-8 ? SceneDocument.Vec.ZERO : v.scale(1 / length); }

    private static void quad(PoseStack pose, VertexConsumer out, SceneDocument.Vec a, SceneDocument.Vec b, SceneDocument.Vec c, SceneDocument.Vec d, Vec3 eye, float red, float green, float blue) {
        vertex(pose, out, a, eye, red, green, blue);
        vertex(pose, out, b, eye, red, green, blue);
        vertex(pose, out, c, eye, red, green, blue);
        vertex(pose, out, d, eye, red, green, blue);
    }

    private static void vertex(PoseStack pose, VertexConsumer out, SceneDocument.Vec p, Vec3 eye, float red, float green, float blue) {
        // Positions are made eye-relative before the view rotation in pose is applied, keeping
        // float values small far from the origin.
        out.addVertex(pose.last().pose(), (float) (p.x() - eye.x), (float) (p.y() - eye.y), (float) (p.z() - eye.z)).setColor(red, green, blue, 1);
    }

    static void labels(GuiGraphicsExtractor g, Font font) {
        Window window = Minecraft.getInstance().getWindow();
        for (Label label : labels) {
            int width = font.width(label.text()) + 12;
            int x = (int) label.x() + label.radius();
            // The box goes to the right of the pin, flips to the left if it would cross the
            // 4-pixel right margin, and is then clamped into the window.
            if (x + width > window.getGuiScaledWidth() - 4) x = (int) label.x() - label.radius() - width;
            x = Math.max(4, Math.min(x, window.getGuiScaledWidth() - width - 4));
            // The 16-pixel box is moved up 9 so it sits roughly centred on the anchor, staying
            // between 4 and 20 pixels from the top and bottom.
            int y = Math.max(4, Math.min((int) label.y() - 9, window.getGuiScaledHeight() - 20));
            g.fill(x, y, x + width, y + 16, 0xDB15191D);
            g.fill(x, y, x + 2, y + 16, label.selected() ? 0xFFFFC74D : 0xFFBBA77C);
            g.text(font, label.text(), x + 6, y + 4, DrmTextColor.legacy(label.selected() ? 0xFFFFD986 : 0xFFE5DDCB), false);
        }
    }

    /**
     * Returns the segment index of the nearest edge within 7 GUI pixels, or -1: for an edge from
     * (0,0) to (10,0), point (5,3) projects to t = 0.5 at distance 3.
     */
    static int hitSegment(double x, double y) {
        Edge best = null;
        double threshold = 7;
        for (Edge edge : edges) {
            double sx = edge.bx - edge.ax, sy = edge.by - edge.ay;
            double length = sx * sx + sy * sy;
            // Edges shorter than 0.1 pixels are skipped, which also avoids dividing by a near-zero
            // length.
            if (length < .01) continue;
            double t = Math.max(0, Math.min(1, ((x - edge.ax) * sx + (y - edge.ay) * sy) / length));
            double distance = Math.hypot(x - edge.ax - t * sx, y - edge.ay - t * sy);
            // Each closer hit tightens the threshold; a distance within 0.01 of the current best
            // wins only if that edge is nearer the camera.
            if (distance < threshold || Math.abs(distance - threshold) < .01 && best != null && edge.depth < best.depth) {
                threshold = distance;
                best = edge;
            }
        }
        return best == null ? -1 : best.index;
    }

    /**
     * Picks the nearest-to-camera label whose anchor is within 14 GUI pixels, returning its spot
     * index or -1.
     */
    static int hit(double x, double y) {
        return labels.stream().filter(label -> Math.hypot(x - label.x(), y - label.y()) <= 14)
                .min(Comparator.comparingDouble(Label::depth)).map(Label::index).orElse(-1);
    }
}
