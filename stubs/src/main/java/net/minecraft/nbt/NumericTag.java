// Stand-in for Minecraft's NumericTag: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    default byte byteValue() { return box().byteValue(); }

    default short shortValue() { return box().shortValue(); }

    default int intValue() { return box().intValue(); }

    default long longValue() { return box().longValue(); }

    default float floatValue() { return box().floatValue(); }

    default double doubleValue() { return box().doubleValue(); }

    @Override
    default Optional<Number> asNumber() { return Optional.of(box()); }
}
