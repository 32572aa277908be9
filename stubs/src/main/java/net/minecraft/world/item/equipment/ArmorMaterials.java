// Stand-in for Minecraft's ArmorMaterials: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item.equipment;

import java.util.Map;

public final class ArmorMaterials {
    /**
     * No equip sound, repair tag or asset id here, unlike Minecraft's materials.
     */
    public static final ArmorMaterial LEATHER = new ArmorMaterial(5, Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 3, ArmorType.HELMET, 1, ArmorType.BODY, 3), 15, 0.0F, 0.0F);
    public static final ArmorMaterial IRON = new ArmorMaterial(15, Map.of(ArmorType.BOOTS, 2, ArmorType.LEGGINGS, 5, ArmorType.CHESTPLATE, 6, ArmorType.HELMET, 2, ArmorType.BODY, 5), 9, 0.0F, 0.0F);
    public static final ArmorMaterial DIAMOND = new ArmorMaterial(33, Map.of(ArmorType.BOOTS, 3, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 8, ArmorType.HELMET, 3, ArmorType.BODY, 11), 10, 2.0F, 0.0F);

    private ArmorMaterials() {
    }
}
