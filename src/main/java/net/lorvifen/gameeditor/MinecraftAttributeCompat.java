/*
 * Returns an attribute's description id by reflectively invoking the first of two public
 * no-argument method names that resolves and runs. It falls back to an empty string when the
 * attribute is null or neither call succeeds.
 */
package net.lorvifen.gameeditor;

import java.lang.reflect.Method;

import net.minecraft.world.entity.ai.attributes.Attribute;

public final class MinecraftAttributeCompat {
    private MinecraftAttributeCompat() {
    }

    public static String descriptionId(Attribute attribute) {
        if (attribute == null) return "";
        for (String name : new String[] {"m_22087_", "getDescriptionId"}) {
            try {
                Method method = attribute.getClass().getMethod(name);
                Object value = method.invoke(attribute);
                // A null result from the first call that succeeds ends the search with an empty
                // string.
                return value == null ? "" : value.toString();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }
        return "";
    }
}
