// Stand-in for Brigadier's Message: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier;

/** Text of an error or a suggestion tooltip. */
public interface Message {
    String getString();
}
