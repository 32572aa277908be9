// Stand-in for Brigadier's ImmutableStringReader: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
