// Stand-in for Minecraft's EntityRenderDispatcher: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer of each entity type; a type without one gets a plain renderer that only copies the entity's state. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity, EntityRenderState> plain =
            new EntityRenderer<>(new EntityRendererProvider.Context(this)) {
                @Override
                public EntityRenderState createRenderState() { return new EntityRenderState(); }
            };

    /** Makes and keeps the renderer of the type. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(new EntityRendererProvider.Context(this)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        return renderer != null ? (EntityRenderer<? super T, ?>) renderer : plain;
    }

    /** Whether the entity is extracted and drawn this frame: here every entity still in its level is, as nothing is culled. */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return !entity.isRemoved();
    }
}
