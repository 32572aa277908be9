// Stand-in for Minecraft's PotionItem: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }
}
