/*
 * Lets an external provider decide what happens when a player interacts with an NPC: pass, open a
 * dialogue, or consume the interaction, with an optional message. Result's constructor keeps the
 * outcome and the dialogue consistent.
 */
package net.lorvifen.gameeditor.api;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * NPCへのインタラクション結果を外部providerが決める拡張口。
 */
@FunctionalInterface
public interface NpcRuntimeInteractionProvider {
    /**
     * PASS lets the registry ask the next provider; OPEN_DIALOGUE and CONSUME end the search.
     */
    enum Outcome {
        PASS,
        OPEN_DIALOGUE,
        CONSUME
    }

    Result resolve(ServerPlayer player, LivingEntity npc);

    record Result(Outcome outcome, DialogueDocument dialogue, Component message) {
        /**
         * A null outcome counts as PASS. OPEN_DIALOGUE without a dialogue throws, and every other
         * outcome drops any given dialogue, so dialogue is non-null exactly when one is to be
         * opened. The message is kept for all outcomes.
         */
        public Result {
            outcome = outcome == null ? Outcome.PASS : outcome;
            if (outcome == Outcome.OPEN_DIALOGUE && dialogue == null) {
                throw new IllegalArgumentException("OPEN_DIALOGUE requires a dialogue document");
            }
            if (outcome != Outcome.OPEN_DIALOGUE) {
                dialogue = null;
            }
        }

        public static Result pass() {
            return new Result(Outcome.PASS, null, null);
        }

        public static Result openDialogue(DialogueDocument dialogue) {
            return new Result(Outcome.OPEN_DIALOGUE, dialogue, null);
        }

        public static Result consume() {
            return new Result(Outcome.CONSUME, null, null);
        }

        public static Result consume(Component message) {
            return new Result(Outcome.CONSUME, null, message);
        }

        /**
         * True for OPEN_DIALOGUE and CONSUME.
         */
        public boolean owned() {
            return outcome != Outcome.PASS;
        }
    }
}
