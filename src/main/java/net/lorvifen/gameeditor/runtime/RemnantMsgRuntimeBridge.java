/*
 * Applies a remnant message definition's rules for a player: whether it may be used, whether it
 * may be viewed, and which actions run when it is viewed. The use conditions and message
 * conditions are each skipped when their enabled flag is off. Otherwise each set is evaluated
 * through DialogueRuleRuntime with the definition's own mode, and viewing requires both to pass.
 * View actions run through DialogueRuleRuntime.executeActions and may be limited to one run per
 * player.
 */
package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgViewHistory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class RemnantMsgRuntimeBridge {
    private RemnantMsgRuntimeBridge() {
    }

    public static boolean canView(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        if (player == null || definition == null || !definition.enabled()) {
            return false;
        }
        // Use conditions are checked first; the && means message conditions are evaluated only if
        // those pass.
        return canUse(player, contextEntity, definition) && messageConditionsPass(player, contextEntity, definition);
    }

    public static boolean canUse(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        if (player == null || definition == null || !definition.enabled()) {
            return false;
        }
        if (!definition.useConditionsEnabled()) {
            return true;
        }
        return DialogueRuleRuntime.conditionsPass(player, contextEntity, definition.useConditions(), definition.useConditionMode());
    }

    private static boolean messageConditionsPass(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        if (definition == null || !definition.messageConditionsEnabled()) {
            return true;
        }
        return DialogueRuleRuntime.conditionsPass(player, contextEntity, definition.messageConditions(), definition.messageConditionMode());
    }

    public static void runViewActions(ServerPlayer player, LivingEntity contextEntity, RemnantMsgDefinition definition) {
        runViewActions(player, contextEntity, definition, "");
    }

    /** Runs message-owned actions and enforces once-per-player history for the selected message. */
    public static void runViewActions(ServerPlayer player,
                                      LivingEntity contextEntity,
                                      RemnantMsgDefinition definition,
                                      String messageFile) {
        // A disabled or empty action list returns before any history claim, so no once-per-player
        // view is used up when there is nothing to run.
        if (player == null || definition == null
                    || !definition.messageActionsEnabled() || definition.messageActions().isEmpty()) {
            return;
        }
        // The trigger is matched case-insensitively. Under once_per_player a refused claim skips
        // the actions, and any other trigger runs them on every view.
        if ("once_per_player".equalsIgnoreCase(definition.messageTrigger())
                    && !RemnantMsgViewHistory.get(player).claim(
                    player.getUUID(), RemnantMsgViewHistory.messageKey(messageFile, definition))) {
            return;
        }
        DialogueRuleRuntime.executeActions(player, contextEntity, definition.messageActions());
    }

    public static JsonObject defaultCondition() {
        return DialogueDocument.defaultCondition();
    }

    /**
     * New actions default to the command type with an empty command.
     */
    public static JsonObject defaultAction() {
        return DialogueDocument.defaultAction("command", "");
    }
}
