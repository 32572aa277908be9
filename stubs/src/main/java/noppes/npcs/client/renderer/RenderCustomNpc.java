// Stand-in for CustomNPCs' renderer of its NPC entity: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import noppes.npcs.entity.EntityCustomNpc;

/** The renderer of CustomNPCs' NPC: its state carries the NPC's skin; it has no model, as nothing is drawn here. */
public class RenderCustomNpc<T extends EntityCustomNpc> extends RenderNPCInterface<T, RenderCustomNpc.State, EntityModel<RenderCustomNpc.State>> {
    public RenderCustomNpc(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(T npc, State state, float partialTick) {
        super.extractRenderState(npc, state, partialTick);
        state.skin = Identifier.tryParse(npc.display.getSkinTexture());
    }

    @Override
    public Identifier getTextureLocation(State state) { return state.skin; }

    /** An NPC's render state: the living entity's, with its skin texture. */
    public static class State extends LivingEntityRenderState {
        public Identifier skin;
    }
}
