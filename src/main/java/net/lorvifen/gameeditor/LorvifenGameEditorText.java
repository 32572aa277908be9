/*
 * Provides null-tolerant helpers that build chat components and resolve translation keys,
 * including keys wrapped in & or § format codes. translateIfKey strips leading and trailing
 * two-character codes using formatCodeAt, asks looksLikeTranslationKey whether the remainder is a
 * key, and resolves it through translateOrFallback. translateOrFallback treats a result equal to
 * the key itself as a missing translation. The styling helpers substitute an empty literal for a
 * null component and otherwise return the component they were given, with the style applied.
 */
package net.lorvifen.gameeditor;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class LorvifenGameEditorText {
    private LorvifenGameEditorText() {
    }

    public static MutableComponent literal(String text) {
        return Component.literal(text == null ? "" : text);
    }

    /**
     * A null key becomes the empty key rather than failing.
     */
    public static MutableComponent translatable(String key) {
        return Component.translatable(key == null ? "" : key);
    }

    public static MutableComponent translatable(String key, Object... arguments) {
        return Component.translatable(key == null ? "" : key, arguments);
    }

    /**
     * The string comes from Component.getString, so the key resolves against the language loaded
     * at call time.
     */
    public static String translate(String key) {
        return componentString(translatable(key));
    }

    /**
     * Translates the key, or returns the fallback when the key is blank or has no translation.
     */
    public static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) {
            return cleanFallback;
        }
        String translated = translate(cleanKey);
        // An untranslated key renders as the key text itself, so equality with cleanKey counts as
        // missing. For example, "reward.coins" with no language entry returns the fallback.
        return translated == null || translated.isBlank() || translated.equals(cleanKey)
                ? cleanFallback : translated;
    }

    /**
     * Translates presentation keys even when they use rich-text color/style prefixes.
     */
    public static String translateIfKey(String value) {
        return translateIfKey(value, false);
    }

    /**
     * Translates presentation text, or any value when {@code explicitKey} is set. Surrounding
     * format codes are kept as they are.
     */
    public static String translateIfKey(String value, boolean explicitKey) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return "";
        }

        // For "&6&lreward.coins&r", the first loop moves start past "&6" and "&l" to 4, and the
        // second backs end off "&r". The key becomes "reward.coins" and the result is "&6&l" +
        // translation + "&r".
        int start = 0;
        int end = clean.length();
        while (formatCodeAt(clean, start)) {
            start += 2;
        }
        // The end >= start + 2 bound stops the trailing scan from reaching codes already consumed
        // at the front. For "&6&6", start becomes 4, the key is empty and the value is returned
        // unchanged.
        while (end >= start + 2 && formatCodeAt(clean, end - 2)) {
            end -= 2;
        }
        String key = clean.substring(start, end);
        // Without explicitKey, ordinary text such as "Hello world" passes through with its codes
        // intact.
        if (!explicitKey && !looksLikeTranslationKey(key)) {
            return clean;
        }
        // The key itself is the fallback, so an untranslated key keeps its surrounding codes and
        // is returned with whitespace trimmed.
        String translated = translateOrFallback(key, key);
        return clean.substring(0, start) + translated + clean.substring(end);
    }

    /**
     * Matches & or § followed by 0-9, a-f, k-o or r in either case. An index outside the string
     * yields false, which ends the stripping loops at the string bounds.
     */
    private static boolean formatCodeAt(String value, int index) {
        return index >= 0 && index + 1 < value.length()
                && (value.charAt(index) == '&' || value.charAt(index) == '§')
                && "0123456789abcdefklmnor"
                .indexOf(Character.toLowerCase(value.charAt(index + 1))) >= 0;
    }

    public static boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        // Ignore leading color/format codes so `&6reward.coins` still resolves.
        while (formatCodeAt(clean, 0)) {
            clean = clean.substring(2);
        }
        while (clean.length() >= 2 && formatCodeAt(clean, clean.length() - 2)) {
            clean = clean.substring(0, clean.length() - 2);
        }
        // A key needs at least one dot and no spaces, so "gold" and "go to town.hall" are both
        // treated as plain text.
        if (clean.isBlank() || clean.indexOf('.') < 0 || clean.indexOf(' ') >= 0) {
            return false;
        }
        // Plain numbers and versions such as `1.2.3` are not language keys.
        if (clean.matches("[0-9._-]+")) {
            return false;
        }
        // Keys are lowercase and may carry a namespace prefix such as `drm:reward.x`.
        return clean.matches("[a-z0-9_.:-]+");
    }

    public static MutableComponent green(String text) {
        return literal(text).withStyle(ChatFormatting.GREEN);
    }

    /**
     * Returns the same mutable component with one or more formatting attributes.
     */
    public static MutableComponent formatted(MutableComponent component, ChatFormatting... formats) {
        // A null formats array leaves the component unstyled.
        MutableComponent result = component == null ? literal("") : component;
        return formats == null ? result : result.withStyle(formats);
    }

    public static MutableComponent append(MutableComponent component, net.minecraft.network.chat.Component suffix) {
        MutableComponent result = component == null ? literal("") : component;
        return suffix == null ? result : result.append(suffix);
    }

    public static MutableComponent color(MutableComponent component, int rgb) {
        MutableComponent result = component == null ? literal("") : component;
        // Only the low 24 bits are kept, so 0xFF00FF00 becomes the color 0x00FF00.
        return result.withStyle((UnaryOperator<Style>) style -> style.withColor(rgb & 0xFFFFFF));
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof net.minecraft.network.chat.Component value) {
            return value.getString();
        }
        return String.valueOf(component);
    }

    public static MutableComponent font(MutableComponent component, String fontId) {
        if (component == null) {
            return literal("");
        }
        if (fontId == null || fontId.isBlank()) {
            return component;
        }
        // An id that fails to parse leaves the component's font unchanged instead of throwing.
        Identifier font = Identifier.tryParse(fontId.trim());
        return font == null ? component
                : component.withStyle((UnaryOperator<Style>) style -> style.withFont(new FontDescription.Resource(font)));
    }
}
