// Stand-in for NeoForge's RenderLivingEvent: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted around rendering a living entity; M is the entity's model type. */
public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;

    protected RenderLivingEvent(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }

    /** Posted before the entity is rendered; cancelling it skips the rendering. */
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> implements ICancellableEvent {
        public Pre(T entity) {
            super(entity);
        }
    }

    /** Posted after the entity is rendered. */
    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity) {
            super(entity);
        }
    }
}
