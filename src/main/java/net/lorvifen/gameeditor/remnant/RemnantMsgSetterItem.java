/*
 * An item that places remnant message markers when used on a block and opens the world message
 * list on a shift-click or a use in the air. Both use paths load default_policy.json on each call
 * and block players without edit permission unless the policy allows general use. Placement
 * happens only on the server, through RemnantMarkerPlacementService. For non-admin players who are
 * not in creative mode, one setter is used up when both the placement result and the policy ask
 * for it.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class RemnantMsgSetterItem extends Item {
    /**
     * isSetter matches stacks against this registry id rather than by item class.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "remnant_msg_setter");
    public RemnantMsgSetterItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        // A missing context or player returns PASS, so no placement or message is attempted.
        if (context == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        RemnantMsgPolicy policy = RemnantMsgStorage.loadPolicy("default_policy.json");
        boolean admin = LorvifenGameEditorUtil.canEdit(player);
        // Editors always pass; other players pass only when the policy's generalUseAllowed is
        // true.
        if (!admin && !policy.generalUseAllowed()) {
            if (!level.isClientSide()) DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] remnant msg setter is not available for general users."), false);
            // The client gets FAIL and the server CONSUME, and the server alone sends the denial
            // line.
            return level.isClientSide() ? InteractionResult.FAIL : InteractionResult.CONSUME;
        }
        // Shift-using on a block opens the world list instead of placing a marker.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) RemnantMsgNetwork.openWorldList(serverPlayer);
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        if (!level.isClientSide()) {
            RemnantMarkerPlacementService.PlacementResult result = RemnantMarkerPlacementService.placeFromSetter(context, policy, admin);
            // One item is removed only when all four hold: the placement asks for consumption, the
            // user is not an editor, the policy enables consumption for general use, and the
            // player cannot build instantly.
            if (result.consumeSetter() && !admin && policy.consumeSetterOnGeneralUse() && !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            return result.result();
        }
        // Reached only on the client, which reports SUCCESS without placing anything.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    // Using the setter in the air opens the world list on the server.
    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // Uses the same permission gate as useOn, with the same client FAIL and server CONSUME
        // results on denial.
        if (!LorvifenGameEditorUtil.canEdit(player) && !RemnantMsgStorage.loadPolicy("default_policy.json").generalUseAllowed()) {
            if (!level.isClientSide()) DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] remnant msg setter is not available for general users."), false);
            return level.isClientSide() ? InteractionResult.FAIL : InteractionResult.CONSUME;
        }
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) RemnantMsgNetwork.openWorldList(serverPlayer);
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.remnant_msg_setter.tooltip_1"));
        tooltip.accept(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.remnant_msg_setter.tooltip_2"));
    }

    /**
     * Null or empty stacks are never setters.
     */
    public static boolean isSetter(ItemStack stack) { return stack != null && !stack.isEmpty() && ID.equals(LorvifenRegistryUtil.itemId(stack.getItem())); }
    @Override public Component getName(ItemStack stack) { return LorvifenGameEditorText.formatted(LorvifenGameEditorText.translatable("item.lorvifen_rpg_maker.remnant_msg_setter"), ChatFormatting.GREEN); }
}
