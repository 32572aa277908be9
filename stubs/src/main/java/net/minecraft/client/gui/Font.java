// Stand-in for Minecraft's Font: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a fixed advance per character and a fixed line height; splits text into lines by width. */
public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(plain(text));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The text broken into lines no wider than the width: at line breaks, else at the last space that fits, else mid-word. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Styled> chars = new ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(cp -> chars.add(new Styled(style, cp)));
            return Optional.empty();
        }, Style.EMPTY);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int n = chars.size(), i = 0;
        while (true) {
            int start = i, end = i, lastSpace = -1;
            while (end < n && chars.get(end).codepoint != '\n' && end - start < perLine) {
                if (chars.get(end).codepoint == ' ') lastSpace = end;
                end++;
            }
            if (end >= n) {
                lines.add(sequence(chars.subList(start, n)));
                break;
            }
            int next = chars.get(end).codepoint;
            if (next == '\n' || next == ' ') {
                lines.add(sequence(chars.subList(start, end)));
                i = end + 1;
            } else if (lastSpace > start) {
                lines.add(sequence(chars.subList(start, lastSpace)));
                i = lastSpace + 1;
            } else {
                lines.add(sequence(chars.subList(start, end)));
                i = end;
            }
        }
        return lines;
    }

    private static FormattedCharSequence sequence(List<Styled> part) {
        List<Styled> copy = List.copyOf(part);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style, copy.get(i).codepoint)) return false;
            }
            return true;
        };
    }

    /** The characters of a sequence as a plain string. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codepoint) -> {
            out.appendCodePoint(codepoint);
            return true;
        });
        return out.toString();
    }

    private record Styled(Style style, int codepoint) {}

    /** How world text is layered against what is behind it. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
