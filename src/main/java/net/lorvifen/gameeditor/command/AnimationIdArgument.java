package net.lorvifen.gameeditor.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;

/**
 * Command argument for one animation id. Unlike a word argument it takes every character up to the
 * next whitespace, so ids such as {@code attack.slash}, {@code ctrl#trigger} or {@code ns:path}
 * stay whole, as ModdedEntityAnimationSupport.isUsableAnimationId allows them.
 */
public final class AnimationIdArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType EXPECTED_ANIMATION =
            new SimpleCommandExceptionType(new LiteralMessage("Expected an animation id"));

    private AnimationIdArgument() {
    }

    public static AnimationIdArgument animationId() {
        return new AnimationIdArgument();
    }

    public static String get(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
        if (reader.getCursor() == start) {
            throw EXPECTED_ANIMATION.createWithContext(reader);
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
