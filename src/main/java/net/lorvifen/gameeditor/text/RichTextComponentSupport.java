/*
 * Builds a chat component from raw text and a JSON array of character-range styles. The text first
 * goes through translateIfKey, and RichTextStyleSupport.resolvedStyles maps the styles onto the
 * resulting display string. The string is then cut into runs of consecutive code points that share
 * one style. Each run becomes its own literal child, with ampersand codes rewritten and with
 * colour and formatting flags added when a style covers it.
 */
package net.lorvifen.gameeditor.text;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;

public final class RichTextComponentSupport {

    private RichTextComponentSupport() {}

    public static MutableComponent component(String rawText, boolean translationKey, JsonArray styles) {
        String display = LorvifenGameEditorText.translateIfKey(rawText, translationKey);
        // The last argument is true whenever translation changed the text. In that case only
        // ranges spanning the whole raw text survive, stretched over the whole display text.
        List<RichTextStyleSupport.Style> resolved = RichTextStyleSupport.resolvedStyles(
                styles, rawText.length(), display.length(), !rawText.equals(display));
        MutableComponent output = LorvifenGameEditorText.literal("");
        int index = 0;
        while (index < display.length()) {
            RichTextStyleSupport.Style style = RichTextStyleSupport.styleAt(resolved, index);
            // Steps by code point so a surrogate pair is never split across two runs. The inner
            // loop extends the run while styleAt returns an equal style; records compare by value,
            // and two nulls are equal, so unstyled stretches merge too.
            int end = index + Character.charCount(display.codePointAt(index));
            while (end < display.length()) {
                RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(resolved, end);
                if (!Objects.equals(style, next)) break;
                end += Character.charCount(display.codePointAt(end));
            }
            MutableComponent part = LorvifenGameEditorText.literal(legacy(display.substring(index, end)));
            if (style != null) {
                // When the colour string cannot be parsed, the fallback is plain white without an
                // alpha byte.
                part = LorvifenGameEditorText.color(part, RichTextStyleSupport.color(style, 0xFFFFFF));
                ArrayList<ChatFormatting> formats = new ArrayList<>();
                if (style.bold()) formats.add(ChatFormatting.BOLD);
                if (style.italic()) formats.add(ChatFormatting.ITALIC);
                if (style.underline()) formats.add(ChatFormatting.UNDERLINE);
                if (style.strikethrough()) formats.add(ChatFormatting.STRIKETHROUGH);
                part = LorvifenGameEditorText.formatted(part, formats.toArray(ChatFormatting[]::new));
            }
            LorvifenGameEditorText.append(output, part);
            index = end;
        }
        return output;
    }

    /**
     * Rewrites ampersand codes into section-sign codes, ignoring case. A six-digit hex code
     * expands into the §x form with each digit prefixed, so &#ff8800 becomes §x§f§f§8§8§0§0, and a
     * single code such as &l becomes §l.
     */
    private static String legacy(String raw) {
        Matcher hex = Pattern.compile("(?i)&#([0-9a-f]{6})").matcher(raw);
        String step = hex.replaceAll(match -> {
            StringBuilder value = new StringBuilder("§x");
            for (char digit : match.group(1).toCharArray()) value.append('§').append(digit);
            return value.toString();
        });
        return step.replaceAll("(?i)&([0-9a-fk-orx])", "§$1");
    }
}
