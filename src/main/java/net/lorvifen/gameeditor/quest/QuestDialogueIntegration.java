/*
 * Registers the quest dialogue actions and conditions with the dialogue registries, at most once
 * per process. Each action reads a quest id from its JSON, calls QuestProgressService and maps the
 * returned Result to a dialogue outcome: success continues the dialogue and failure keeps it open.
 * The start, complete, reset, objective and turn-in actions also message the player on failure
 * through questOutcome. Conditions read an operator and a comparison value from the same JSON,
 * then either delegate to QuestProgressService or compare locally. The helpers accept several
 * alternative key names for the same setting.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.DialogueActionOutcome;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.DialogueActionType;
import net.lorvifen.gameeditor.api.DialogueConditionEvaluator;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.DialogueConditionType;
import net.lorvifen.gameeditor.api.DialogueFlowActionExecutor;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;

public final class QuestDialogueIntegration {
  /**
   * Guards register so the registries are filled once, even if it is called again or from several
   * threads.
   */
  private static final AtomicBoolean REGISTERED = new AtomicBoolean();

  private QuestDialogueIntegration() {}

  public static void register() {
    // Only the first caller flips the flag from false to true, and every later call returns here
    // without registering anything.
    if (!REGISTERED.compareAndSet(false, true)) return;
    action("quest_start", "lorvifen.dialogue.quest.start", "lorvifen.dialogue.quest.start_help", 210,
        (player, npc, json) -> questOutcome(
            player,
            json,
            QuestProgressService.forceStart(player, npc, questId(json))
        ));
    action("quest_complete", "lorvifen.dialogue.quest.complete", "lorvifen.dialogue.quest.complete_help", 220,
        (player, npc, json) -> questOutcome(
            player,
            json,
            QuestProgressService.forceComplete(player, npc, questId(json))
        ));
    action("quest_reset", "lorvifen.dialogue.quest.reset", "lorvifen.dialogue.quest.reset_help", 221,
        (player, npc, json) -> questOutcome(
            player,
            json,
            QuestProgressService.reset(player, questId(json))
        ));
    action("quest_objective_complete", "lorvifen.dialogue.quest.objective_complete",
        "lorvifen.dialogue.quest.objective_complete_help", 222, (player, npc, json) -> questOutcome(
            player,
            json,
            QuestProgressService.setObjective(
                player,
                npc,
                questId(json),
                DialogueQuestAction.objectiveId(json),
                true
            )
        ));
    action("quest_objective_reset", "lorvifen.dialogue.quest.objective_reset",
        "lorvifen.dialogue.quest.objective_reset_help", 223, (player, npc, json) -> questOutcome(
            player,
            json,
            QuestProgressService.setObjective(
                player,
                npc,
                questId(json),
                DialogueQuestAction.objectiveId(json),
                false
            )
        ));
    // Turn-in reuses the label and help keys and the order of quest_complete, so the two entries
    // share their text and their position.
    action("quest_turn_in", "lorvifen.dialogue.quest.complete", "lorvifen.dialogue.quest.complete_help", 220,
        (player, npc, json) -> questOutcome(
            player,
            json,
            QuestProgressService.turnIn(player, npc, questId(json))
        ));
    // The signal name is the first non-blank of signal, event and value, and the amount is clamped
    // to at least 1, so 0 or -5 both become 1. This action and the next two use outcome directly,
    // so the player gets no error message.
    action("quest_signal", "Quest Signal", "Progress a dialogue signal objective.", 230,
        (player, npc, json) -> outcome(QuestProgressService.signal(
            player,
            npc,
            questId(json),
            firstNonBlank(DialogueDocument.string(json, "signal", ""), DialogueDocument.string(json, "event", ""), DialogueDocument.string(json, "value", "")),
            Math.max(1, DialogueDocument.intValue(json, "amount", 1))
        )));
    action("quest_fail", "Quest Fail", "Fail an active DRM quest.", 240,
        (player, npc, json) -> outcome(QuestProgressService.fail(player, npc, questId(json))));
    action("quest_abandon", "Quest Abandon", "Abandon an active DRM quest.", 250,
        (player, npc, json) -> outcome(QuestProgressService.abandon(player, npc, questId(json))));
    // An unknown quest keeps the dialogue open; otherwise the quest is tracked and the dialogue
    // continues without checking the tracking result.
    action("quest_pin", "Quest Pin", "Track a DRM quest in the player journal.", 260, (player, npc, json) -> {
      if (QuestProgressService.resolveQuest(questId(json)).isEmpty()) {
        return DialogueActionOutcome.KEEP_DIALOGUE;
      }
      QuestProgressService.track(player, questId(json));
      return DialogueActionOutcome.CONTINUE;
    });

    condition("quest_state", "Quest State", "Compare a DRM quest state.", 210, (player, npc, json) -> stateCondition(player, json));
    condition("quest_can_start", "Quest Can Start", "Check whether a DRM quest can start.", 220,
        (player, npc, json) -> booleanCondition(QuestProgressService.canStartFromDialogue(player, questId(json)), json));
    condition("quest_can_turn_in", "Quest Can Turn In", "Check whether a DRM quest can be turned in.", 230,
        (player, npc, json) -> booleanCondition(QuestProgressService.canTurnIn(player, questId(json)), json));
    // The objective id comes from objective or objectiveId, op defaults to ">=", and value falls
    // back to amount and then to 1.
    condition("quest_objective", "Quest Objective", "Compare an objective progress value.", 240, (player, npc, json) ->
        QuestProgressService.objectiveMatches(
            player,
            questId(json),
            firstNonBlank(DialogueDocument.string(json, "objective", ""), DialogueDocument.string(json, "objectiveId", "")),
            DialogueDocument.string(json, "op", ">="),
            DialogueDocument.intValue(json, "value", DialogueDocument.intValue(json, "amount", 1))
        ));
    // With op and value absent, this compares the repeat count with ">=" against 1.
    condition("quest_repeat", "Quest Repeat", "Compare the completed repeat count.", 250, (player, npc, json) ->
        QuestProgressService.repeatMatches(
            player,
            questId(json),
            DialogueDocument.string(json, "op", ">="),
            DialogueDocument.intValue(json, "value", 1)
        ));
  }

  /**
   * Ids that DialogueQuestAction reports as editable get a registered type plus a separate flow
   * executor; all other ids are registered as runtime-only flows.
   */
  private static void action(String id, String label, String description, int order,
      DialogueFlowActionExecutor executor) {
    var type = new DialogueActionType(id, label, description, order, true);
    if (DialogueQuestAction.editable(id)) {
      DialogueActionRegistry.register(type);
      DialogueActionRegistry.registerFlowExecutor(id, executor);
    } else {
      DialogueActionRegistry.registerRuntimeOnlyFlow(type, executor);
    }
  }

  /**
   * The type and the evaluator are registered under the same id, which is how an evaluator is
   * matched to its condition type.
   */
  private static void condition(String id, String label, String description, int order,
      DialogueConditionEvaluator evaluator) {
    DialogueConditionRegistry.register(
        new DialogueConditionType(id, label, description, order));
    DialogueConditionRegistry.registerEvaluator(id, evaluator);
  }

  /**
   * A null result counts as a failure, so the dialogue is kept open.
   */
  private static DialogueActionOutcome outcome(QuestProgressService.Result result) {
    return result != null && result.success()
        ? DialogueActionOutcome.CONTINUE
        : DialogueActionOutcome.KEEP_DIALOGUE;
  }

  private static DialogueActionOutcome questOutcome(
      net.minecraft.server.level.ServerPlayer player,
      JsonObject json,
      QuestProgressService.Result result) {
    // A message is sent only when there is a player and the action did not succeed. Status codes
    // collapse to four message keys. For example, "delivery_missing" maps to
    // lorvifen.dialogue.quest.error.not_ready, and any unlisted code or a null result maps to failed.
    if (player != null && (result == null || !result.success())) {
      String code = result == null ? "failed" : result.code();
      String key = switch (code) {
        case "missing" -> "missing";
        case "cannot_start" -> "cannot_start";
        case "not_active", "not_ready", "objectives_incomplete", "delivery_missing" -> "not_ready";
        default -> "failed";
      };
      player.sendSystemMessage(LorvifenGameEditorText.translatable(
          "lorvifen.dialogue.quest.error." + key,
          questId(json)));
    }
    return outcome(result);
  }

  /**
   * Expected state is state, else value, else "active", lowercased. Only op "!=" inverts the check
   * and every other op means equality. For example, value "Completed" with op "!=" passes whenever
   * the serialized state is anything other than "completed".
   */
  private static boolean stateCondition(net.minecraft.server.level.ServerPlayer player, JsonObject json) {
    String actual = QuestProgressService.state(player, questId(json)).serialized();
    String expected = firstNonBlank(
        DialogueDocument.string(json, "state", ""),
        DialogueDocument.string(json, "value", "active")
    ).toLowerCase(java.util.Locale.ROOT);
    String op = DialogueDocument.string(json, "op", "==");
    return "!=".equals(op) ? !actual.equals(expected) : actual.equals(expected);
  }

  /**
   * Op "not" or "false" inverts the result; any other op, including the default "is", passes it
   * through unchanged.
   */
  private static boolean booleanCondition(boolean actual, JsonObject json) {
    String op = DialogueDocument.string(json, "op", "is");
    return "not".equals(op) || "false".equals(op) ? !actual : actual;
  }

  /**
   * Checks the keys quest, questId and key in that order, and returns an empty string when all of
   * them are blank.
   */
  private static String questId(JsonObject json) {
    return firstNonBlank(
        DialogueDocument.string(json, "quest", ""),
        DialogueDocument.string(json, "questId", ""),
        DialogueDocument.string(json, "key", "")
    );
  }

  /**
   * Returns the first value that is neither null nor blank, trimmed, so (" ", " a ") gives "a",
   * and returns "" when none qualifies.
   */
  private static String firstNonBlank(String... values) {
    for (String value : values) {
      if (value != null && !value.isBlank()) return value.trim();
    }
    return "";
  }
}
