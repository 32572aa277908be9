// Stand-in for Minecraft's ComponentContents: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.chat;

import java.util.Optional;

/** The own text of one component, without its siblings. */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);

    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
