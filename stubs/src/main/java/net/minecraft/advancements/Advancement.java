// Stand-in for Minecraft's Advancement: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** An advancement: its parent, how it is shown, its named criteria and which of them complete it. */
public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria,
        AdvancementRequirements requirements) {
    /** Every criterion is required. */
    public Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria) {
        this(parent, display, criteria, AdvancementRequirements.allOf(criteria.keySet()));
    }
}
