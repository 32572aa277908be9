// Stand-in for the render API's VertexFormat: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.GpuFormat;

/** The named attributes of a vertex, in order. */
public record VertexFormat(int binding, List<Attribute> attributes) {
    public record Attribute(String name, GpuFormat format) {}

    public static Builder builder(int binding) { return new Builder(binding); }

    public static final class Builder {
        private final int binding;
        private final List<Attribute> attributes = new ArrayList<>();

        private Builder(int binding) { this.binding = binding; }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.add(new Attribute(name, format));
            return this;
        }

        public VertexFormat build() { return new VertexFormat(binding, List.copyOf(attributes)); }
    }
}
