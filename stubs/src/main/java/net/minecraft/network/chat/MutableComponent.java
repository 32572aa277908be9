// Stand-in for Minecraft's MutableComponent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component whose style and siblings are changed in place. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    public MutableComponent withStyle(Style other) { return setStyle(other.applyTo(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    /** The debug form, e.g. literal{Hi}[style={…}, siblings=[…]]; getString gives the text. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(contents.toString());
        boolean hasStyle = !style.isEmpty(), hasSiblings = !siblings.isEmpty();
        if (hasStyle || hasSiblings) {
            out.append('[');
            if (hasStyle) out.append("style=").append(style);
            if (hasStyle && hasSiblings) out.append(", ");
            if (hasSiblings) out.append("siblings=").append(siblings);
            out.append(']');
        }
        return out.toString();
    }
}
