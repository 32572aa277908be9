// Stand-in for the render API's RenderPipeline: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** How a batch is drawn; here only the settings are kept, nothing is drawn. */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final boolean cull;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;
    private final List<ColorTargetState> colorTargetStates;
    private final DepthStencilState depthStencilState;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Builder b) {
        location = b.location;
        vertexShader = b.vertexShader;
        fragmentShader = b.fragmentShader;
        cull = b.cull;
        vertexBindings = Map.copyOf(b.vertexBindings);
        primitiveTopology = b.primitiveTopology;
        colorTargetStates = List.copyOf(b.colorTargetStates);
        depthStencilState = b.depthStencilState;
        bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
    }

    public static Builder builder() { return new Builder(); }

    public Identifier getLocation() { return location; }
    public Identifier getVertexShader() { return vertexShader; }
    public Identifier getFragmentShader() { return fragmentShader; }
    public boolean isCull() { return cull; }
    public VertexFormat getVertexFormatBinding(int binding) { return vertexBindings.get(binding); }
    public PrimitiveTopology getPrimitiveTopology() { return primitiveTopology; }
    public List<ColorTargetState> getColorTargetStates() { return colorTargetStates; }
    public DepthStencilState getDepthStencilState() { return depthStencilState; }
    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }

    @Override public String toString() { return String.valueOf(location); }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private boolean cull = true;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
        private DepthStencilState depthStencilState;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();

        private Builder() {}

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { this.vertexShader = shader; return this; }
        public Builder withVertexShader(String shader) { return withVertexShader(Identifier.withDefaultNamespace(shader)); }
        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }
        public Builder withFragmentShader(String shader) { return withFragmentShader(Identifier.withDefaultNamespace(shader)); }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withVertexBinding(int binding, VertexFormat format) { vertexBindings.put(binding, format); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.primitiveTopology = topology; return this; }
        public Builder withColorTargetState(ColorTargetState state) { colorTargetStates.add(state); return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { this.depthStencilState = state.orElse(null); return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroupLayouts.add(layout); return this; }

        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
