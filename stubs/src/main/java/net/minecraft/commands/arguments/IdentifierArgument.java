// Stand-in for Minecraft's IdentifierArgument: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.resources.Identifier;

/** An identifier such as {@code lorvifen_rpg_maker:intro} (a bare path takes the default namespace). */
public class IdentifierArgument implements ArgumentType<Identifier> {
    private static final DynamicCommandExceptionType INVALID =
            new DynamicCommandExceptionType(text -> new LiteralMessage("Invalid identifier: " + text));

    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads up to whitespace and parses the whole token, so "a:b]" fails here; Minecraft's
        // reader stops at the first character not allowed in an id.
        while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = text.isEmpty() ? null : Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader, text);
        }
        return id;
    }
}
