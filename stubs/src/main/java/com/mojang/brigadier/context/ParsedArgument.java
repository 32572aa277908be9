// Stand-in for Brigadier's ParsedArgument: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier.context;

/** One argument's parsed value and where it stood in the input. */
public final class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
