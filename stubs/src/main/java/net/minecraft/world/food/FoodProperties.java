// Stand-in for Minecraft's FoodProperties: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.food;

/** What eating an item gives. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
