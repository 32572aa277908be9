// Stand-in for Brigadier's IntegerArgumentType: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandErrors;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A int between a minimum and a maximum (both inclusive). */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw CommandErrors.OUT_OF_RANGE.createWithContext(reader,
                    "Integer must not be less than " + minimum + ", found " + result);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw CommandErrors.OUT_OF_RANGE.createWithContext(reader,
                    "Integer must not be more than " + maximum + ", found " + result);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, unlike Brigadier, which prints integer() when both bounds are
        // the defaults and integer(min) when only the maximum is Integer.MAX_VALUE.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
