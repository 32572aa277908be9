// Stand-in for Minecraft's StateDefinition: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties an owner's states carry, and its first state (every property at its first value). */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final S any;

    public StateDefinition(O owner, Collection<Property<?>> properties, S any) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.any = any;
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    public S any() {
        return any;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.contains(property)) throw new IllegalArgumentException("Duplicate property " + property + " in " + owner);
                properties.add(property);
            }
            return this;
        }

        /** The properties added so far, in order. */
        public List<Property<?>> properties() {
            return List.copyOf(properties);
        }
    }
}
