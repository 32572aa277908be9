// Stand-in for Minecraft's DataComponentType: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;

/** One kind of item component; with a codec it is saved, without one it is transient. */
public interface DataComponentType<T> {
    Codec<T> codec();

    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> built = codec;
            return new DataComponentType<>() {
                @Override public Codec<T> codec() { return built; }

                @Override public String toString() {
                    var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id == null ? "[unregistered component]" : id.toString();
                }
            };
        }
    }
}
