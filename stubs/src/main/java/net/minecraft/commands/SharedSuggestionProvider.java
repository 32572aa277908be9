// Stand-in for Minecraft's SharedSuggestionProvider: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** A command source as seen by completion (server or client side): names it can offer. */
public interface SharedSuggestionProvider {
    default Collection<String> getOnlinePlayerNames() {
        return List.of();
    }

    /** Suggests each value that starts with what is typed, ignoring case. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }
}
