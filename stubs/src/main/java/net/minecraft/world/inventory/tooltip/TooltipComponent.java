// Stand-in for Minecraft's TooltipComponent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
