/*
 * Public entry points for checking dialogue conditions and running dialogue actions, each calling
 * the API bootstrap and then delegating to DialogueRuntimeSupport. Condition groups can switch
 * themselves off, and action arrays are walked in order, skipping elements that are not JSON
 * objects.
 */
package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DialogueRuleRuntime {
    private DialogueRuleRuntime() {
    }

    public static boolean conditionsPass(ServerPlayer player, LivingEntity contextEntity, JsonObject conditionGroup) {
        // A null or disabled group imposes no restriction, so it passes.
        if (conditionGroup == null || !DialogueConditionGroup.enabled(conditionGroup)) {
            return true;
        }
        return conditionsPass(player, contextEntity, DialogueConditionGroup.conditions(conditionGroup), DialogueConditionGroup.mode(conditionGroup));
    }

    public static boolean conditionsPass(ServerPlayer player, LivingEntity contextEntity, JsonArray conditions, String mode) {
        LorvifenRpgMakerApi.bootstrap();
        return DialogueRuntimeSupport.conditionsPassInternal(player, contextEntity, conditions, mode);
    }

    public static boolean conditionPass(ServerPlayer player, LivingEntity contextEntity, JsonObject condition) {
        LorvifenRpgMakerApi.bootstrap();
        // A null player or condition fails here, whereas a null group in conditionsPass passes.
        return player != null && condition != null && DialogueRuntimeSupport.conditionPassInternal(player, contextEntity, condition);
    }

    public static void executeAction(ServerPlayer player, LivingEntity contextEntity, JsonObject action) {
        LorvifenRpgMakerApi.bootstrap();
        // Unlike executeActions, this forwards a null player or action without checking it.
        DialogueRuntimeSupport.executeSideEffectInternal(player, contextEntity, action);
    }

    /**
     * Actions run only for their side effects, one after another in array order; no navigation
     * outcome is chosen here.
     */
    public static void executeActions(ServerPlayer player, LivingEntity contextEntity, JsonArray actions) {
        if (player == null || actions == null) {
            return;
        }
        for (JsonElement element : actions) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            executeAction(player, contextEntity, element.getAsJsonObject());
        }
    }
}
