// Stand-in for CustomNPCs' NPC renderer: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import noppes.npcs.entity.EntityNPCInterface;

/** The base renderer of NPCs; like every renderer here it draws nothing. */
public abstract class RenderNPCInterface<T extends EntityNPCInterface, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends LivingEntityRenderer<T, S, M> {
    protected RenderNPCInterface(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }
}
