// Stand-in for Minecraft's TranslatableContents: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A language key with arguments, resolved through the current Language when read. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /**
     * Splits the translated pattern at %s, %n$s and %% into text and argument pieces; a pattern
     * naming an argument that was not given is kept whole, as one text piece.
     */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                text.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                text.append('%');
                i++;
                continue;
            }
            int index = -1;
            int end = i + 1;
            if (d == 's') {
                index = next++;
                end = i + 2;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    end = j + 2;
                }
            }
            // A % not followed by s, %% or n$s stays as literal text here, and the other arguments
            // are still filled in. This includes a trailing %, %d and %0$s. Minecraft's
            // TranslatableContents treats such a pattern as malformed and shows the whole pattern
            // unfilled.
            if (index < 0) {
                text.append(c);
                continue;
            }
            if (index >= args.length) return List.of(FormattedText.of(pattern));
            if (text.length() > 0) {
                parts.add(FormattedText.of(text.toString()));
                text.setLength(0);
            }
            parts.add(argument(index));
            i = end - 1;
        }
        if (text.length() > 0) parts.add(FormattedText.of(text.toString()));
        return parts;
    }

    private FormattedText argument(int index) {
        Object arg = args[index];
        return arg instanceof Component component ? component : FormattedText.of(arg == null ? "null" : String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    /**
     * Unlike Minecraft's TranslatableContents, this string never shows the fallback.
     */
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
