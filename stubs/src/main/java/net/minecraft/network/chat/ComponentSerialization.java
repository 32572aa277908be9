// Stand-in for Minecraft's ComponentSerialization: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Component codec: an unstyled plain text is a string; otherwise a map with "text" or
 * "translate"/"with"/"fallback", the style fields, and "extra" for siblings.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) { return DataResult.success(write(input, ops)); }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(c -> Pair.of(c, input)); }
    };

    private ComponentSerialization() {}

    private static <T> T write(Component component, DynamicOps<T> ops) {
        ComponentContents contents = component.getContents();
        Style style = component.getStyle();
        if (contents instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty()) return ops.createString(plain.text());
        Map<T, T> map = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents t) {
            map.put(ops.createString("translate"), ops.createString(t.getKey()));
            if (t.getFallback() != null) map.put(ops.createString("fallback"), ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                // Arguments that are not components are written as strings, so a number comes back
                // as text; Minecraft keeps number and boolean arguments as primitives.
                for (Object arg : t.getArgs()) args.add(arg instanceof Component c ? write(c, ops) : ops.createString(String.valueOf(arg)));
                map.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            // Any other contents type, such as a score or keybind, is written as empty text here;
            // Minecraft writes its own fields.
            map.put(ops.createString("text"), ops.createString(component.getContents() instanceof PlainTextContents p ? p.text() : ""));
        }
        if (style.getColor() != null) map.put(ops.createString("color"), ops.createString(style.getColor().serialize()));
        flag(map, ops, "bold", style, Style::isBold);
        flag(map, ops, "italic", style, Style::isItalic);
        flag(map, ops, "underlined", style, Style::isUnderlined);
        flag(map, ops, "strikethrough", style, Style::isStrikethrough);
        flag(map, ops, "obfuscated", style, Style::isObfuscated);
        if (style.getFont() instanceof FontDescription.Resource r && !r.equals(FontDescription.DEFAULT)) map.put(ops.createString("font"), ops.createString(r.id().toString()));
        if (!component.getSiblings().isEmpty()) {
            map.put(ops.createString("extra"), ops.createList(component.getSiblings().stream().map(s -> write(s, ops))));
        }
        return ops.createMap(map);
    }

    private static <T> void flag(Map<T, T> map, DynamicOps<T> ops, String name, Style style, java.util.function.Predicate<Style> test) {
        if (test.test(style)) map.put(ops.createString(name), ops.createBoolean(true));
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> text = ops.getStringValue(input);
        if (text.isSuccess()) return DataResult.success(Component.literal(text.getOrThrow()));
        DataResult<MapLike<T>> mapResult = ops.getMap(input);
        // A list of components is rejected here, whereas Minecraft's codec reads a list as its
        // first element with the rest appended as siblings.
        if (mapResult.isError()) return DataResult.error(() -> "Not a component: " + input);
        MapLike<T> map = mapResult.getOrThrow();
        MutableComponent out;
        String key = string(ops, map.get("translate"));
        if (key != null) {
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) {
                for (T arg : ops.getStream(with).result().map(s -> s.toList()).orElse(List.of())) {
                    DataResult<Component> c = read(ops, arg);
                    if (c.isError()) return c;
                    args.add(c.getOrThrow());
                }
            }
            out = Component.translatableWithFallback(key, string(ops, map.get("fallback")), args.toArray());
        } else {
            String plain = string(ops, map.get("text"));
            out = Component.literal(plain == null ? "" : plain);
        }
        Style style = Style.EMPTY;
        String color = string(ops, map.get("color"));
        if (color != null) {
            DataResult<TextColor> parsed = TextColor.parseColor(color);
            if (parsed.isError()) return DataResult.error(() -> parsed.error().get().message());
            style = style.withColor(parsed.getOrThrow());
        }
        // Flags count only when true, so an explicit false that Minecraft's Style would keep to
        // override a parent is lost. Click and hover events, insertion and shadow colour are
        // neither read nor written.
        if (bool(ops, map.get("bold"))) style = style.withBold(true);
        if (bool(ops, map.get("italic"))) style = style.withItalic(true);
        if (bool(ops, map.get("underlined"))) style = style.withUnderlined(true);
        if (bool(ops, map.get("strikethrough"))) style = style.withStrikethrough(true);
        if (bool(ops, map.get("obfuscated"))) style = style.withObfuscated(true);
        String font = string(ops, map.get("font"));
        if (font != null && Identifier.tryParse(font) != null) style = style.withFont(new FontDescription.Resource(Identifier.parse(font)));
        out.setStyle(style);
        T extra = map.get("extra");
        if (extra != null) {
            for (T sibling : ops.getStream(extra).result().map(s -> s.toList()).orElse(List.of())) {
                DataResult<Component> c = read(ops, sibling);
                if (c.isError()) return c;
                out.append(c.getOrThrow());
            }
        }
        return DataResult.success(out);
    }

    private static <T> String string(DynamicOps<T> ops, T value) { return value == null ? null : ops.getStringValue(value).result().orElse(null); }

    private static <T> boolean bool(DynamicOps<T> ops, T value) { return value != null && ops.getBooleanValue(value).result().orElse(false); }
}
