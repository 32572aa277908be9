// Stand-in for Minecraft's TextColor: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

/** An RGB text colour, named when it is one of the legacy colours. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); }

    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // No range check is made here. "#1000000" parses and is masked to 0x000000 by the
                // constructor, and "#-1" becomes 0xFFFFFF. Minecraft's TextColor returns an
                // out-of-range error for both.
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        return format != null && format.isColor() ? DataResult.success(fromLegacyFormat(format))
                : DataResult.error(() -> "Invalid color name: " + text);
    }

    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return serialize(); }
}
