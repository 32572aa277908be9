// Stand-in for Minecraft's ArmorMaterial: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item.equipment;

import java.util.Map;

public record ArmorMaterial(int durability, Map<ArmorType, Integer> defense, int enchantmentValue, float toughness, float knockbackResistance) {
}
