/*
 * Gives a held item that gates editing behind LorvifenGameEditorUtil.canEdit. Using it in the air
 * opens a local editor, and using it on an entity that passes the custom NPC check requests that
 * entity's dialogue through LorvifenGameEditorNetwork. Every handler runs on both the client and
 * the server: denial messages are sent only from the non-client side, and editor or request calls
 * are made only on the client. The tooltip adds three translated lines, and the name is always
 * rendered green.
 */
package net.lorvifen.gameeditor.item;

import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class DialogueEditorItem extends Item {
    public DialogueEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (!LorvifenGameEditorUtil.canEdit(player)) {
            if (!level.isClientSide()) {
                DrmMinecraft.message(player, LorvifenGameEditorText.translatable("message.lorvifen.core.edit_permission"), false);
            }
            // Without permission the client reports FAIL and the server CONSUME; since neither is
            // PASS, the game does not go on to try the item in the other hand.
            return level.isClientSide() ? InteractionResult.FAIL : InteractionResult.CONSUME;
        }
    
        if (level.isClientSide()) {
            LorvifenGameEditorNetwork.openLocalEditor();
        }
    
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!LorvifenGameEditorUtil.isCustomNpc(target)) {
            if (!player.level().isClientSide()) {
                DrmMinecraft.message(player, LorvifenGameEditorText.translatable("message.lorvifen.core.supported_npc_required"), false);
            }
            return InteractionResult.PASS;
        }

        if (!LorvifenGameEditorUtil.canEdit(player)) {
            if (!player.level().isClientSide()) {
                DrmMinecraft.message(player, LorvifenGameEditorText.translatable("message.lorvifen.core.edit_permission"), false);
            }
            return player.level().isClientSide() ? InteractionResult.FAIL : InteractionResult.CONSUME;
        }

        if (player.level().isClientSide()) {
            // The target is identified only by its runtime id from getId.
            LorvifenGameEditorNetwork.requestDialogue(target.getId());
        }
        return player.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltipConsumer, TooltipFlag flag) {
        // The three keys are added in a fixed order, so tooltip lines always appear as 1, 2, 3.
        tooltipConsumer.accept(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.dialogue_editor.tooltip_1"));
        tooltipConsumer.accept(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.dialogue_editor.tooltip_2"));
        tooltipConsumer.accept(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.dialogue_editor.tooltip_3"));
    }

    @Override
    public Component getName(ItemStack stack) {
        return LorvifenGameEditorText.formatted(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.dialogue_editor"), ChatFormatting.GREEN);
    }
}
