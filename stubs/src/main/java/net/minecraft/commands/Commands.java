// Stand-in for Minecraft's Commands: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's command dispatcher. Mods add their commands to it when the host posts the command
 * registration; it holds one built-in command, {@code execute as|at <targets> ... run <command>},
 * which the mod's own dialogue and scene commands are wrapped in.
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerExecute();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading "/" is dropped); errors are reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException exception) {
            // Only the exception's message is sent, while Minecraft also echoes the command text
            // with a marker where parsing stopped.
            source.sendFailure(Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            LOGGER.error("Command '{}' failed", line, exception);
            source.sendFailure(Component.literal("Command failed: " + exception));
        }
    }

    private void registerExecute() {
        LiteralCommandNode<CommandSourceStack> execute = dispatcher.register(literal("execute")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)));
        dispatcher.register(literal("execute")
                .then(literal("run").redirect(dispatcher.getRoot()))
                .then(literal("as").then(argument("targets", EntityArgument.entities())
                        .fork(execute, context -> {
                            List<CommandSourceStack> sources = new ArrayList<>();
                            // getEntities throws when no entity matches, so a selector that finds
                            // nobody fails the whole command, while Minecraft's execute as and at
                            // take optional entities and simply run for none.
                            for (Entity entity : EntityArgument.getEntities(context, "targets")) {
                                sources.add(context.getSource().withEntity(entity));
                            }
                            return sources;
                        })))
                .then(literal("at").then(argument("targets", EntityArgument.entities())
                        .fork(execute, context -> {
                            List<CommandSourceStack> sources = new ArrayList<>();
                            for (Entity entity : EntityArgument.getEntities(context, "targets")) {
                                // Only position and level are copied, while Minecraft's execute at
                                // also takes the entity's rotation.
                                CommandSourceStack source = context.getSource().withPosition(entity.position());
                                if (entity.level() instanceof ServerLevel level) {
                                    source = source.withLevel(level);
                                }
                                sources.add(source);
                            }
                            return sources;
                        }))));
    }
}
