// Stand-in for CustomNPCs' DataInventory: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import noppes.npcs.api.item.IItemStack;
import noppes.npcs.api.wrapper.ItemStackWrapper;

/** What an NPC carries; here the projectile it shoots (none when empty). */
public class DataInventory {
    private ItemStack projectile = ItemStack.EMPTY;
    /** What the NPC drops on death, each with its chance in percent, and its loot mode and experience range. */
    public final List<ItemStack> drops = new ArrayList<>();
    public final List<Double> dropChances = new ArrayList<>();
    public int lootMode;
    public int minExp;
    public int maxExp;

    public IItemStack getProjectile() {
        return projectile.isEmpty() ? null : new ItemStackWrapper(projectile);
    }

    public void setProjectile(IItemStack item) {
        projectile = item == null ? ItemStack.EMPTY : item.getMCItemStack().copy();
    }

    public void save(CompoundTag tag) {
        if (!projectile.isEmpty()) tag.store("Projectile", ItemStack.CODEC, projectile);
    }

    public void load(CompoundTag tag) {
        projectile = tag.read("Projectile", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
