// Stand-in for Minecraft's RenderPipelines: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuFormat;

import net.minecraft.resources.Identifier;

/** The known pipelines; the mod's own are added with {@link #register}. */
public class RenderPipelines {
    private static final List<RenderPipeline> ALL = new ArrayList<>();
    private static final VertexFormat POSITION_COLOR = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT).addAttribute("Color", GpuFormat.RGBA8_UNORM).build();
    private static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT).addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).build();

    /**
     * Only these three GUI pipelines are registered in this stub, whereas Minecraft's
     * RenderPipelines registers many more, including those for the world, entities and other GUI
     * drawing.
     */
    public static final RenderPipeline GUI = register(gui("gui", "core/gui", POSITION_COLOR, false));
    public static final RenderPipeline GUI_TEXTURED = register(gui("gui_textured", "core/position_tex_color", POSITION_TEX_COLOR, true));
    public static final RenderPipeline GUI_OPAQUE_TEXTURED_BACKGROUND =
            register(gui("gui_opaque_textured_background", "core/position_tex_color", POSITION_TEX_COLOR, true));

    private static RenderPipeline gui(String name, String shader, VertexFormat format, boolean textured) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withCull(false)
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(true));
        if (textured) builder.withBindGroupLayout(new BindGroupLayout("Sampler0"));
        return builder.build();
    }

    private static RenderPipeline register(RenderPipeline pipeline) {
        synchronized (ALL) {
            ALL.add(pipeline);
        }
        return pipeline;
    }

    public static List<RenderPipeline> getStaticPipelines() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL));
        }
    }
}
