// Stand-in for Brigadier's CommandDispatcher: a plain replacement so this mod runs here; not Brigadier's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandErrors;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds a command tree; parses input against it, runs the parsed command and lists completions. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command under the root (merging with one of the same name) and returns its node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed command: the input must be used up and end at a node with a command. Each
     * redirect runs the rest for the sources its modifier gives; the results are added up.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandErrors.UNKNOWN_COMMAND.createWithContext(reader);
            }
            throw CommandErrors.UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        List<CommandContext<S>> contexts = List.of(parse.getContext().build(reader.getString()));
        int result = 0;
        boolean ran = false;
        boolean forked = false;
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    if (!child.hasNodes()) {
                        continue;
                    }
                    RedirectModifier<S> modifier = context.getRedirectModifier();
                    if (modifier == null) {
                        next.add(child.copyFor(context.getSource()));
                    } else {
                        forked = true;
                        // Each source the modifier gives gets its own copy of the rest of the
                        // command. Here an exception from the modifier or from a later command
                        // ends the whole run. Brigadier, on a forking redirect, drops only that
                        // branch and goes on.
                        for (S source : modifier.apply(context)) {
                            next.add(child.copyFor(source));
                        }
                    }
                } else if (context.getCommand() != null) {
                    ran = true;
                    result += context.getCommand().run(context);
                }
            }
            contexts = next;
        }
        if (!ran && !forked) {
            throw CommandErrors.UNKNOWN_COMMAND.createWithContext(reader);
        }
        return result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    /**
     * Tries every usable child that may stand at the reader and keeps the best outcome: one that
     * used up the input, else one without errors, else the one that read furthest.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader,
                                       CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandErrors.EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException exception) {
                errors.put(child, exception);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext =
                            new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    // Here the redirect's outcome becomes one candidate and is weighed against the
                    // remaining children. Brigadier returns it at once without trying the rest.
                    ParseResults<S> parsed = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parsed.getContext());
                    result = new ParseResults<>(context, parsed.getReader(), parsed.getExceptions());
                } else {
                    result = parseNodes(child, reader, context);
                }
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            if (best == null || isBetter(result, best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(contextSoFar, originalReader, errors);
    }

    private static boolean isBetter(ParseResults<?> candidate, ParseResults<?> best) {
        boolean candidateDone = !candidate.getReader().canRead();
        boolean bestDone = !best.getReader().canRead();
        if (candidateDone != bestDone) {
            return candidateDone;
        }
        boolean candidateClean = candidate.getExceptions().isEmpty();
        boolean bestClean = best.getExceptions().isEmpty();
        if (candidateClean != bestClean) {
            return candidateClean;
        }
        // When both candidates are equal on the first two tests, the one that read further wins
        // here. Brigadier keeps the earlier of them in child order.
        return candidate.getReader().getCursor() > best.getReader().getCursor();
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /**
     * Completions for the token at the cursor: the parse is followed to the last node that ends
     * before the cursor, and each usable child of that node offers text for the rest.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        while (context.getChild() != null && context.getChild().getRange().getStart() <= cursor) {
            context = context.getChild();
        }
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (parsed.getRange().getEnd() >= cursor) {
                break;
            }
            parent = parsed.getNode();
            start = parsed.getRange().getEnd() + 1;
        }
        String fullInput = parse.getReader().getString();
        String truncated = fullInput.substring(0, cursor);
        String truncatedLower = truncated.toLowerCase(Locale.ROOT);
        int from = Math.min(start, cursor);
        CommandContext<S> built = context.build(truncated);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            // Here children the source may not use are left out. Brigadier asks every child of the
            // node for suggestions without checking its requirement.
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(built, new SuggestionsBuilder(truncated, truncatedLower, from)));
            } catch (CommandSyntaxException ignored) {
                futures.add(Suggestions.empty());
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            List<Suggestions> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> future : futures) {
                all.add(future.join());
            }
            return Suggestions.merge(fullInput, all);
        });
    }

    /**
     * For each usable child of the node, a short usage line of that child and what may follow it:
     * "[...]" when the child can already run, "(a|b)" for several choices.
     */
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                result.put(child, usage(child, source, 0));
            }
        }
        return result;
    }

    private String usage(CommandNode<S> node, S source, int depth) {
        String self = node.getUsageText();
        if (node.getRedirect() != null) {
            // Here a redirect to the root reads "name -> ...". Brigadier writes "name ..." without
            // the arrow.
            return self + " -> " + (node.getRedirect() == root ? "..." : node.getRedirect().getUsageText());
        }
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                children.add(child);
            }
        }
        if (children.isEmpty()) {
            return self;
        }
        String rest;
        if (children.size() == 1) {
            // Here a chain of single children is followed up to eight levels deep. Brigadier stops
            // at the child of a node that can already run, showing that child in brackets without
            // what follows it.
            rest = depth < 8 ? usage(children.get(0), source, depth + 1) : children.get(0).getUsageText();
        } else {
            List<String> names = new ArrayList<>();
            for (CommandNode<S> child : children) {
                names.add(child.getUsageText());
            }
            rest = String.join("|", names);
            if (node.getCommand() == null) {
                rest = "(" + rest + ")";
            }
        }
        return node.getCommand() != null ? self + " [" + rest + "]" : self + " " + rest;
    }
}
