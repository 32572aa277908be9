// Stand-in for Minecraft's FormattedCharSink: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point; returns false to stop. */
    boolean accept(int position, Style style, int codePoint);
}
