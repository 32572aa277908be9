/*
 * Registers one key-mapping category under the lorvifen_rpg_maker namespace when the class
 * initialises, for editor key bindings.
 */
package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** Key mapping category for the editors' keys. */
public final class DrmKeyCategory {
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "editors"));
    private DrmKeyCategory() {}
}
