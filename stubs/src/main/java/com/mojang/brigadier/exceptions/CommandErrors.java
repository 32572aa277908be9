// Stand-in for Brigadier's built-in error kinds: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The errors the stand-in reader, argument types and dispatcher raise. */
public final class CommandErrors {
    /** "Expected integer", "Expected end of quoted string"… */
    public static final DynamicCommandExceptionType EXPECTED = dynamic("Expected ");
    /** "Invalid integer 'x'", "Invalid escape sequence '\q'"… */
    public static final DynamicCommandExceptionType INVALID = dynamic("Invalid ");
    /** A value outside an argument's bounds; the text says which. */
    public static final DynamicCommandExceptionType OUT_OF_RANGE = dynamic("");
    public static final DynamicCommandExceptionType EXPECTED_LITERAL = dynamic("Expected literal ");
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");

    private CommandErrors() {
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String prefix) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(prefix + value));
    }
}
