/*
 * Records an item's render output as plain vertices grouped by render type, then fits a bounding
 * sphere to it and re-submits the item scaled to that sphere. Calls must come in order: capture
 * submits the render state into a fresh mesh, bounds measures what was recorded, and replay
 * submits the same state again with the fitting transform. Vertex collectors write into shared
 * extent fields, a shared vertex count and a cached fit. When sprites were seen, the fit uses only
 * sprite-visible parts of each distinct quad, otherwise all raw geometry.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;

final class TooltipItemMesh extends SubmitNodeStorage {
    /**
     * Cap on vertices across all batches; addVertex throws once it is passed.
     */
    private static final int MAX_VERTICES = 262_144;

    /**
     * Insertion-ordered, so visibleBounds walks batches in the order they were first requested; a
     * null key holds the extent points added by capture.
     */
    private final Map<RenderType, Collector> batches = new LinkedHashMap<>();
    final TooltipSpriteBounds sprites = new TooltipSpriteBounds();
    private int vertexCount;
    /**
     * Cached fit, cleared by every new vertex so bounds never returns a stale result.
     */
    private Bounds fittedBounds;
    /**
     * Extents start at opposite infinities so the first vertex sets both minimum and maximum.
     */
    private double minX = Double.POSITIVE_INFINITY;
    private double minY = minX;
    private double minZ = minX;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double maxY = maxX;
    private double maxZ = maxX;
    /**
     * Kept from capture; replay and usesBlockLight read it, so both need an instance made by
     * capture.
     */
    private ItemStackRenderState state;

    public VertexConsumer getBuffer(RenderType type) {
        return batches.computeIfAbsent(type, ignored -> new Collector());
    }

    /**
     * Submits with an identity pose; if that records no vertices, the state's extent points go
     * into the null batch so bounds still has geometry to measure.
     */
    static TooltipItemMesh capture(ItemStackRenderState state) {
        TooltipItemMesh capture = new TooltipItemMesh();
        capture.state = state;
        // Full-bright light, no overlay.
        state.submit(new PoseStack(), capture, 15728880, 655360, 0);
        if (capture.isEmpty()) {
            state.visitExtents(point -> capture.getBuffer(null).addVertex(point));
        }
        return capture;
    }

    boolean usesBlockLight() { return state.usesBlockLight(); }

    /**
     * Records only positions, transformed by the current pose, and unpacked UVs for the four
     * corners of each quad; light, overlay, tints and foil are ignored, and each quad's sprite is
     * noted for visibleBounds.
     */
    public void submitItem(
        PoseStack pose, ItemDisplayContext context, int light, int overlay, int outline, int[] tints,
        ItemQuads quads, ItemStackRenderState.FoilType foil
    ) {
        for (BakedQuad quad : quads.all()) {
            sprites.add(quad.materialInfo().sprite());
            VertexConsumer out = getBuffer(quad.materialInfo().itemRenderType());
            for (int i = 0; i < 4; i++) {
                out.addVertex(pose.last(), quad.position(i))
                    .setUv(UVPair.unpackU(quad.packedUV(i)), UVPair.unpackV(quad.packedUV(i)));
            }
        }
    }

    /**
     * Custom geometry is drawn straight into the collector for its render type.
     */
    @Override public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        renderer.render(pose.last(), getBuffer(type));
    }

    boolean isEmpty() { return vertexCount == 0; }
    record Bounds(double x, double y, double z, double radius) {}

    /**
     * A recorded sprite means submitItem saw quads, so the sprite-clipped fit is used; otherwise
     * every vertex counts.
     */
    Bounds bounds() {
        if (fittedBounds == null) fittedBounds = sprites.isEmpty() ? geometryBounds() : visibleBounds();
        return fittedBounds;
    }

    /**
     * The center is the midpoint of the axis-aligned box and the radius is the farthest vertex
     * from it; vertices spanning x 0 to 1 with y and z at 0 give center 0.5 and radius 0.5.
     */
    private Bounds geometryBounds() {
        if (isEmpty()) return new Bounds(0, 0, 0, 0);
        double x = (minX + maxX) * 0.5;
        double y = (minY + maxY) * 0.5;
        double z = (minZ + maxZ) * 0.5;
        double radiusSquared = 0.0;
        for (Collector batch : batches.values()) for (Vertex v : batch.vertices) {
            double dx = v.x - x;
            double dy = v.y - y;
            double dz = v.z - z;
            radiusSquared = Math.max(radiusSquared, dx * dx + dy * dy + dz * dz);
        }
        return new Bounds(x, y, z, Math.sqrt(radiusSquared));
    }

    private record Position(double x, double y, double z) {}
    /**
     * Corners are sorted by x, then y, then z, so the same four corners in any winding order make
     * equal records, which lets the two sides of a double-sided quad share one key.
     */
    private record Face(List<Position> corners) {
        static Face of(List<TooltipSpriteBounds.Point> points) {
            return new Face(points.stream()
                .map(p -> new Position(p.x(), p.y(), p.z()))
                .sorted(Comparator.comparingDouble(Position::x)
                    .thenComparingDouble(Position::y)
                    .thenComparingDouble(Position::z))
                .toList());
        }
    }
    private record Quad(Face face, List<TooltipSpriteBounds.Point> points) {}

    /**
     * Splits each batch into runs of four vertices; in quad batches (or the null batch) a full run
     * becomes a quad whose sprite-clipped corners are filed under its face, and any other run adds
     * its raw points. Each distinct face then adds its clipped points, or its raw corners when
     * nothing was clipped, and the sphere is fitted as in geometryBounds.
     */
    private Bounds visibleBounds() {
        List<Quad> quads = new ArrayList<>();
        List<TooltipSpriteBounds.Point> points = new ArrayList<>();
        Map<Face, List<TooltipSpriteBounds.Point>> visible = new LinkedHashMap<>();
        for (Map.Entry<RenderType, Collector> entry : batches.entrySet()) {
            Collector batch = entry.getValue();
            RenderType type = entry.getKey();
            boolean quadMode = type == null || type.primitiveTopology() == PrimitiveTopology.QUADS;
            boolean texturedSurface = true;
            int count = batch.vertices.size();
            for (int start = 0; start < count; start += 4) {
                List<TooltipSpriteBounds.Point> face = new ArrayList<>();
                // The final run is shorter than four when the batch size is not a multiple of
                // four, and it goes to the raw points.
                for (int i = start; i < Math.min(start + 4, count); i++) {
                    Vertex v = batch.vertices.get(i);
                    face.add(new TooltipSpriteBounds.Point(v.x, v.y, v.z, v.u, v.v));
                }
                if (quadMode && face.size() == 4) {
                    Face key = Face.of(face);
                    quads.add(new Quad(key, face));
                    List<TooltipSpriteBounds.Point> clipped = texturedSurface ? sprites.clip(face) : null;
                    // A null clip leaves no entry for this face; clipped points from duplicate
                    // faces accumulate under one key.
                    if (clipped != null) visible.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(clipped);
                } else points.addAll(face);
            }
        }
        HashSet<Face> included = new HashSet<>();
        // HashSet.add returns false on a repeat, so each face's points enter once however many
        // copies of it were drawn.
        for (Quad quad : quads) if (included.add(quad.face)) points.addAll(visible.getOrDefault(quad.face, quad.points));
        if (points.isEmpty()) return new Bounds(0, 0, 0, 0);
        double loX = Double.POSITIVE_INFINITY;
        double loY = loX, loZ = loX;
        double hiX = Double.NEGATIVE_INFINITY;
        double hiY = hiX, hiZ = hiX;
        for (TooltipSpriteBounds.Point p : points) {
            loX = Math.min(loX, p.x()); loY = Math.min(loY, p.y()); loZ = Math.min(loZ, p.z());
            hiX = Math.max(hiX, p.x()); hiY = Math.max(hiY, p.y()); hiZ = Math.max(hiZ, p.z());
        }
        double x = (loX + hiX) * 0.5, y = (loY + hiY) * 0.5, z = (loZ + hiZ) * 0.5;
        double radius = 0.0;
        for (TooltipSpriteBounds.Point p : points) {
            double dx = p.x() - x, dy = p.y() - y, dz = p.z() - z;
            // Holds the squared distance until the square root below.
            radius = Math.max(radius, dx * dx + dy * dy + dz * dz);
        }
        return new Bounds(x, y, z, Math.sqrt(radius));
    }

    /**
     * Scales by 0.5 / radius so the sphere has diameter one, e.g. radius 0.25 gives scale 2, and
     * translates so its center lands at the origin. A radius of at most 1e-9 keeps scale 1 instead
     * of dividing by nearly zero; the finally pops the pose even if submit throws.
     */
    void replay(SubmitNodeCollector collector, PoseStack pose) {
        Bounds fit = bounds();
        float scale = fit.radius() > 1.0e-9 ? (float) (0.5 / fit.radius()) : 1.0F;
        pose.pushPose();
        try {
            pose.scale(scale, scale, scale);
            pose.translate((float) -fit.x(), (float) -fit.y(), (float) -fit.z());
            state.submit(pose, collector, 15728880, 655360, 0);
        } finally { pose.popPose(); }
    }

    /**
     * Defaults are opaque white with an upward normal, used when a producer never sets them.
     */
    private static final class Vertex {
        double x, y, z;
        int r = 255, g = 255, b = 255, a = 255;
        int overlayU, overlayV, lightU, lightV;
        float u, v, nx, ny = 1, nz;
    }

    /**
     * An inner class, so every batch updates the mesh's shared count, extents and cached fit.
     */
    private final class Collector implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        Vertex current;
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // The count rises before the check, so the call that passes the cap also throws, as
            // does any non-finite coordinate.
            if (++vertexCount > MAX_VERTICES || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
                throw new IllegalArgumentException("Invalid or excessive tooltip model geometry");
            fittedBounds = null;
            current = new Vertex();
            current.x = x; current.y = y; current.z = z;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            vertices.add(current);
            return this;
        }
        @Override public VertexConsumer setColor(int color) {
            // Splits packed ARGB; 0x80FF0000 gives r 255, g 0, b 0, a 128.
            return setColor(color >>> 16 & 255, color >>> 8 & 255, color & 255, color >>> 24);
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Setters write to the latest vertex, so addVertex must run before any of them.
            current.r = r; current.g = g; current.b = b; current.a = a; return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { current.u = u; current.v = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { current.overlayU = u; current.overlayV = v; return this; }
        @Override public VertexConsumer setUv2(int u, int v) { current.lightU = u; current.lightV = v; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { current.nx = x; current.ny = y; current.nz = z; return this; }
        /**
         * These two attributes are accepted and discarded.
         */
        public VertexConsumer setUv3(float u, float v) { return this; }
        public VertexConsumer setLineWidth(float width) { return this; }
    }
}
