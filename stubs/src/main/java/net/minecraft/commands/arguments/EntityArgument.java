// Stand-in for Minecraft's EntityArgument: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** One or many entities or players, named by a selector (@s, @p, @a, @e), a player name or a UUID. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType ONLY_PLAYERS =
            simple("Only players may be affected by this command, but the provided selector includes entities");
    private static final SimpleCommandExceptionType EXPECTED_TARGET = simple("Expected a selector, name or UUID");
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(type -> new LiteralMessage("Unknown selector type '" + type + "'"));
    private static final SimpleCommandExceptionType NO_OPTIONS =
            simple("Selector options in [...] are not supported here");
    private static final DynamicCommandExceptionType INVALID_NAME =
            new DynamicCommandExceptionType(name -> new LiteralMessage("Invalid name or UUID: " + name));

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<? extends Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) {
            throw EntitySelector.NO_ENTITIES_FOUND.create();
        }
        return entities;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw EntitySelector.NO_PLAYERS_FOUND.create();
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            // Only @s, @p, @a and @e are known, while Minecraft also has @r and @n, which this
            // stub rejects as unknown selectors.
            EntitySelector.Kind kind = switch (type) {
                case 's' -> EntitySelector.Kind.SELF;
                case 'p' -> EntitySelector.Kind.NEAREST_PLAYER;
                case 'a' -> EntitySelector.Kind.ALL_PLAYERS;
                case 'e' -> EntitySelector.Kind.ALL_ENTITIES;
                default -> null;
            };
            if (kind == null) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + type);
            }
            // Any options block fails here, while Minecraft parses selector options such as type,
            // distance or limit.
            if (reader.canRead() && reader.peek() == '[') {
                throw NO_OPTIONS.createWithContext(reader);
            }
            selector = new EntitySelector(kind, null, null);
        } else {
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty()) {
                throw EXPECTED_TARGET.createWithContext(reader);
            }
            UUID uuid = parseUuid(text);
            if (uuid != null) {
                selector = new EntitySelector(EntitySelector.Kind.UUID, null, uuid);
            } else if (text.length() <= 16) {
                selector = new EntitySelector(EntitySelector.Kind.NAME, text, null);
            } else {
                reader.setCursor(start);
                throw INVALID_NAME.createWithContext(reader, text);
            }
        }
        if (single && selector.allowsMany()) {
            reader.setCursor(start);
            throw (playersOnly ? EntitySelector.TOO_MANY_PLAYERS : EntitySelector.TOO_MANY_ENTITIES).createWithContext(reader);
        }
        if (playersOnly && selector.kind() == EntitySelector.Kind.ALL_ENTITIES) {
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }

    private static UUID parseUuid(String text) {
        // Demanding exactly 36 characters with four hyphens turns away shortened UUIDs that
        // Minecraft accepts, since it passes the text straight to UUID.fromString; here such text
        // is taken as a name if it fits 16 characters.
        if (text.length() != 36 || text.chars().filter(c -> c == '-').count() != 4) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /** The selectors this argument accepts and, from a suggestion source, the online player names. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // No @r or @n is offered, since this stub does not parse them, while Minecraft suggests
        // both.
        List<String> values = new ArrayList<>(playersOnly ? List.of("@a", "@p", "@s") : List.of("@a", "@e", "@p", "@s"));
        if (single) {
            values.remove("@a");
            values.remove("@e");
        }
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            values.addAll(provider.getOnlinePlayerNames());
        }
        return SharedSuggestionProvider.suggest(values, builder);
    }
}
