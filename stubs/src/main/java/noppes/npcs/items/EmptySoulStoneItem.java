// Stand-in for CustomNPCs' empty soul stone item: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.TagValueOutput;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityNPCInterface;

/** Used on a CustomNPCs NPC on the server, it becomes a filled soul stone holding the NPC's saved data under "Entity". */
public class EmptySoulStoneItem extends Item {
    public EmptySoulStoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof EntityNPCInterface)) return InteractionResult.PASS;
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, target.registryAccess());
        if (!target.saveAsPassenger(output)) return InteractionResult.PASS;
        CompoundTag data = new CompoundTag();
        data.put("Entity", output.buildResult());
        ItemStack filled = new ItemStack(CustomNpcs.NPC_SOULSTONE_FILLED);
        filled.set(ItemDataComponents.SOULSTONE_DATA, CustomData.of(data));
        stack.shrink(1);
        if (stack.isEmpty()) player.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, filled);
        else player.getInventory().add(filled);
        return InteractionResult.SUCCESS;
    }
}
