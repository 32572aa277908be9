/*
 * Adds the operator command drm quest <players> <questID> with start, complete or reset, plus
 * objective <objectiveID> complete or reset, gated by a permission check at level 2. The quest
 * argument is built first so that its branches can be attached under the players argument at the
 * end. Each run reads the quest and optional objective from the context and applies the chosen
 * operation to every selected player through QuestProgressService. It reports success or failure
 * per player and returns how many succeeded. Tab completion offers registered quest ids and, once
 * a quest is typed, its leaf objective ids with their titles as tooltips.
 */
package net.lorvifen.gameeditor.quest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;

import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Administrator-only targeted quest operations.
 */
public final class QuestCommands {
    private QuestCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        RequiredArgumentBuilder<CommandSourceStack, Identifier> quest = Commands
                .argument("questID", IdentifierArgument.id())
                .suggests((context, builder) -> {
                    for (QuestDefinition definition : QuestRegistry.all()) {
                        suggestQuest(builder, definition.fullId(), definition.title());
                    }
                    return builder.buildFuture();
                });
        // Each literal captures its own operation string, so the three branches share one execute
        // path.
        for (String operation : new String[]{"start", "complete", "reset"}) {
            quest.then(Commands.literal(operation).executes(context -> execute(context, operation, false)));
        }
        quest.then(Commands.literal("objective")
                .then(Commands.argument("objectiveID", StringArgumentType.string())
                        .suggests((context, builder) -> {
                            // Objective suggestions read the questID already parsed in this
                            // context; if it does not resolve, nothing is suggested.
                            QuestProgressService.resolveQuest(
                                            IdentifierArgument.getId(context, "questID").toString())
                                    .ifPresent(definition -> QuestObjectiveControl.leaves(definition.objectives())
                                            .forEach(objective -> suggest(
                                                    builder,
                                                    objective.id(),
                                                    QuestJson.plainText(objective.source().get("title"), objective.id()))));
                            return builder.buildFuture();
                        })
                        .then(Commands.literal("complete").executes(context -> execute(context, "complete", true)))
                        .then(Commands.literal("reset").executes(context -> execute(context, "reset", true)))));

        dispatcher.register(Commands.literal("drm")
                .requires(source -> DrmMinecraft.permission(source, 2))
                .then(Commands.literal("quest")
                        .then(Commands.argument("players", EntityArgument.players()).then(quest))));
    }

    /**
     * Objective ids go through a quoting-aware string argument, so a match is accepted against
     * either the raw id or its escaped form, both lower-cased. An id containing a space is offered
     * quoted, so a b becomes "a b".
     */
    static void suggest(SuggestionsBuilder builder, String id, String title) {
        String escaped = StringArgumentType.escapeIfRequired(id);
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        if (id.toLowerCase(Locale.ROOT).startsWith(remaining)
                || escaped.toLowerCase(Locale.ROOT).startsWith(remaining)) {
            builder.suggest(escaped, Component.literal(title));
        }
    }

    /**
     * Quest ids feed an identifier argument, so they are matched and offered unescaped.
     */
    private static void suggestQuest(SuggestionsBuilder builder, String id, String title) {
        if (id.toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
            builder.suggest(id, Component.literal(title));
        }
    }

    private static int execute(CommandContext<CommandSourceStack> context, String operation,
                               boolean objective) throws CommandSyntaxException {
        String quest = IdentifierArgument.getId(context, "questID").toString();
        // Quest-level operations leave the objective id empty.
        String objectiveId = objective ? StringArgumentType.getString(context, "objectiveID") : "";
        int count = 0;
        // Players are handled one by one, and a failure for one does not stop the rest; the
        // returned count is the number of successes.
        for (ServerPlayer player : EntityArgument.getPlayers(context, "players")) {
            QuestProgressService.Result result;
            if (objective) {
                // The objective is completed for "complete" and reset for any other operation,
                // which here can only be "reset".
                result = QuestProgressService.setObjective(
                        player, null, quest, objectiveId, operation.equals("complete"));
            } else {
                result = switch (operation) {
                    case "start" -> QuestProgressService.forceStart(player, null, quest);
                    case "complete" -> QuestProgressService.forceComplete(player, null, quest);
                    // Only "reset" reaches the default branch.
                    default -> QuestProgressService.reset(player, quest);
                };
            }
            QuestProgressService.Result outcome = result;
            String target = objective ? quest + " / " + objectiveId : quest;
            if (outcome.success()) {
                count++;
                // Passing false keeps the success message from being broadcast to other operators.
                context.getSource().sendSuccess(() -> Component.translatable(
                        "lorvifen.quest.command.success", player.getName(), target, operation), false);
            } else {
                context.getSource().sendFailure(Component.translatable(
                        "lorvifen.quest.command.failure", player.getName(), target,
                        Component.translatable("lorvifen.quest.result." + outcome.code().split(":", 2)[0])));
            }
        }
        return count;
    }
}
