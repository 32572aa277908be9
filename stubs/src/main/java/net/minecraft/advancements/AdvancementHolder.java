// Stand-in for Minecraft's AdvancementHolder: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement with its id. */
public record AdvancementHolder(Identifier id, Advancement value) {
    @Override public boolean equals(Object o) { return o instanceof AdvancementHolder h && h.id.equals(id); }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return id.toString(); }
}
