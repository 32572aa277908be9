// Stand-in for Minecraft's TooltipDisplay: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item.component;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        Set<DataComponentType<?>> next = new LinkedHashSet<>(hiddenComponents);
        if (hidden) next.add(type);
        else next.remove(type);
        return new TooltipDisplay(hideTooltip, Set.copyOf(next));
    }

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
