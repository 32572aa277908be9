// Stand-in for NeoForge's RegisterEvent: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Posted on the mod bus once per registry; the host passes where each new entry goes
 * (its registry for that key).
 */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<Identifier, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<Identifier, Object> sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Creates the value and hands it to the registry when this event is for that registry; returns it, or null. */
    public <T> T register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<? extends T> value) {
        if (!registryKey.equals(key)) return null;
        T created = value.get();
        sink.accept(name, created);
        return created;
    }
}
