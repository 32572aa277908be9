/*
 * Produces up to eight "/"-prefixed completion previews for a partly typed command on the client.
 * Each request cancels the previous one and schedules work 125 ms later on one shared daemon
 * thread. A generation counter is bumped on every request or cancel, and the scheduled task, the
 * parse and the final client-thread delivery each stop when their captured token is stale. Inputs
 * at an advancement grant/revoke id argument are completed from an id snapshot; other inputs are
 * parsed by the Brigadier dispatcher and merged with @npc placeholder previews. Static helpers
 * also build usage guides for the node under the cursor.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.runtime.DialogueCommandPlaceholders;
import net.minecraft.client.Minecraft;

/** Computes debounced command completions off-thread on the client. */
final class ClientCommandCompletion {
    /**
     * Caps every list built here: advancement previews, usage guides, collected suggestions and
     * merged results.
     */
    private static final int MAX_RESULTS = 8;
    private static final long DEBOUNCE_MILLIS = 125L;
    private static final ScheduledThreadPoolExecutor DEBOUNCE_EXECUTOR = debounceExecutor();
    /**
     * Request token; request and cancel both increment it, and any pending step whose captured
     * value differs gives up, so only the latest request reaches the consumer.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Last scheduled debounce task, kept so the next request or cancel can cancel it before it
     * runs.
     */
    private volatile ScheduledFuture<?> scheduled;

    @SuppressWarnings("unchecked")
    void request(String command, CommandDispatcher<?> dispatcher, Object source, Consumer<Result> consumer) {
        // Same as the five-argument form with an empty NPC UUID.
        request(command, dispatcher, source, "", consumer);
    }

    @SuppressWarnings("unchecked")
    void request(String command, CommandDispatcher<?> dispatcher, Object source, String npcUuid, Consumer<Result> consumer) {
        final String input = command == null ? "" : command;
        // The advancement check and id snapshot are taken on the calling thread; the ids are only
        // expanded later, on the worker thread.
        final AdvancementIdContext advancementContext = advancementIdContext(input);
        final EditorValueProvider.AdvancementIdSnapshot advancementIds = advancementContext == null
                ? null
                : EditorValueProvider.advancementIdSnapshot();
        // Incremented before the early return below, so even a rejected request invalidates
        // results still pending from earlier ones.
        final long token = this.generation.incrementAndGet();
        final ScheduledFuture<?> previous = scheduled;
        // cancel(false) does not interrupt a task that is already running; the token checks cover
        // that case.
        if (previous != null) previous.cancel(false);
        // Advancement-id completion needs neither a dispatcher nor a source, so only the
        // dispatcher path requires them.
        if (consumer == null || (advancementContext == null && (dispatcher == null || source == null))) return;
        scheduled = DEBOUNCE_EXECUTOR.schedule(() -> {
            // A newer request or cancel happened during the 125 ms delay.
            if (this.generation.get() != token) return;
            if (advancementContext != null) {
                String[] ids = EditorValueProvider.advancementIds(advancementIds);
                deliver(token, input, advancementIdPreviews(advancementContext, ids), consumer);
                return;
            }
            startRequest(token, input, npcUuid, dispatcher, source, consumer);
        }, DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
    }

    void cancel() {
        this.generation.incrementAndGet();
        final ScheduledFuture<?> previous = scheduled;
        scheduled = null;
        if (previous != null) previous.cancel(false);
    }

    /** Generates usage guidance for the node under the cursor once the input ends with whitespace. */
    @SuppressWarnings("unchecked")
    static List<String> usageGuides(String raw, CommandDispatcher<?> dispatcher, Object source) {
        if (dispatcher == null || source == null) return List.of();
        final String input = normalizeInput(raw);
        // Guidance appears only after a separator: "give " parses and yields usage, while "give"
        // yields nothing.
        if (input.isBlank() || !Character.isWhitespace(input.charAt(input.length() - 1))) return List.of();
        try {
            final CommandDispatcher<Object> rawDispatcher = (CommandDispatcher<Object>) dispatcher;
            final ParseResults<Object> parsed = rawDispatcher.parse(input, source);
            final CommandNode<Object> cursor = (CommandNode<Object>) parsedCursor(rawDispatcher, parsed);
            // Staying at the root means no node was parsed, so there is no argument to describe.
            if (cursor == null || cursor == rawDispatcher.getRoot()) return List.of();
            final Map<CommandNode<Object>, String> usage = rawDispatcher.getSmartUsage(cursor, source);
            if (usage == null || usage.isEmpty()) return List.of();
            // Insertion-ordered set removes duplicate previews while keeping the dispatcher's
            // order.
            final Set<String> out = new LinkedHashSet<>();
            for (final String value : usage.values()) {
                if (value == null || value.isBlank()) continue;
                out.add(usagePreview(input, value));
                if (out.size() >= MAX_RESULTS) break;
            }
            return out.isEmpty() ? List.of() : List.copyOf(out);
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /** True when the input is at an advancement id argument, which is completed from a separate id list. */
    static boolean suppressesHighCardinalityCompletion(String raw) {
        return advancementIdContext(raw) != null;
    }

    static List<String> advancementIdPreviews(String raw, String[] advancementIds) {
        final AdvancementIdContext context = advancementIdContext(raw);
        if (context == null) return List.of();
        return advancementIdPreviews(context, advancementIds);
    }

    private static List<String> advancementIdPreviews(AdvancementIdContext context, String[] advancementIds) {
        if (context == null || advancementIds == null || advancementIds.length == 0) return List.of();
        final String lowerPrefix = context.prefix().toLowerCase(Locale.ROOT);
        final List<String> out = new ArrayList<>(MAX_RESULTS);
        for (final String id : advancementIds) {
            // Matching is a case-insensitive prefix test; null and blank ids are skipped.
            if (id == null || id.isBlank() || !id.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) continue;
            // For example, base "advancement grant @s only " and id "minecraft:story/root" give
            // "/advancement grant @s only minecraft:story/root".
            out.add("/" + context.base() + id);
            if (out.size() >= MAX_RESULTS) break;
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static AdvancementIdContext advancementIdContext(String raw) {
        final String input = normalizeInput(raw);
        final String trimmed = input.trim();
        if (trimmed.isBlank()) return null;
        final String[] tokens = trimmed.split("\\s+");
        if (tokens.length < 4 || tokens.length > 5) return null;
        if (!"advancement".equalsIgnoreCase(tokens[0])) return null;
        if (!"grant".equalsIgnoreCase(tokens[1]) && !"revoke".equalsIgnoreCase(tokens[1])) return null;
        final String mode = tokens[3];
        if (!"only".equalsIgnoreCase(mode) && !"from".equalsIgnoreCase(mode)
                && !"through".equalsIgnoreCase(mode) && !"until".equalsIgnoreCase(mode)) return null;
        if (tokens.length == 5) {
            // A fifth token followed by whitespace means the id is already finished, so there is
            // nothing to complete.
            if (!input.isEmpty() && Character.isWhitespace(input.charAt(input.length() - 1))) return null;
            final String prefix = tokens[4];
            // The base keeps the input's own spacing, because it is cut from the trimmed text
            // rather than rebuilt from tokens.
            return new AdvancementIdContext(trimmed.substring(0, trimmed.length() - prefix.length()), prefix);
        }
        return new AdvancementIdContext(trimmed + " ", "");
    }

    @SuppressWarnings("unchecked")
    private void startRequest(long token, String input, String npcUuid, CommandDispatcher<?> dispatcher, Object source,
            Consumer<Result> consumer) {
        // Re-checked here because startRequest runs after the debounce delay.
        if (this.generation.get() != token) return;
        try {
            final CommandDispatcher<Object> rawDispatcher = (CommandDispatcher<Object>) dispatcher;
            // The dispatcher parses the text returned by replaceNpc, while previews and the Result
            // keep the original input; restoreNpcPlaceholder later maps the UUID in suggestions
            // back to @npc.
            final String parseInput = DialogueCommandPlaceholders.replaceNpc(input, npcUuid);
            final ParseResults<Object> parsed = rawDispatcher.parse(parseInput, source);
            CompletableFuture<Suggestions> future = rawDispatcher.getCompletionSuggestions(parsed);
            // The callback may run on whichever thread completes the future; deliver moves the
            // result to the client thread.
            future.whenComplete((suggestions, failure) -> {
                // Placeholder previews go first, so after merge they appear ahead of dispatcher
                // suggestions.
                List<String> out = npcPlaceholderPreviews(input);
                if (failure == null) {
                    try {
                        // Suggestions are applied to parseInput because their ranges refer to that
                        // text.
                        out = merge(out, restoreNpcPlaceholder(collect(parseInput, suggestions), npcUuid));
                    } catch (RuntimeException ignored) { }
                }
                deliver(token, input, out, consumer);
            });
        } catch (RuntimeException ignored) {
            // Even if parsing throws, placeholder previews are still delivered.
            deliver(token, input, npcPlaceholderPreviews(input), consumer);
        }
    }

    /** Offers the @npc placeholder for the token currently being typed. */
    static List<String> npcPlaceholderPreviews(String raw) {
        final String input = normalizeInput(raw);
        if (input.isBlank()) return List.of();
        // Offered when the current token is a partial "@npc" such as "@N", or when the empty
        // fourth token of "drm playani entity|geckolib" is being typed: "drm playani entity "
        // gives "/drm playani entity @npc".
        final boolean trailingSpace = Character.isWhitespace(input.charAt(input.length() - 1));
        final String trimmed = input.trim();
        final String[] tokens = trimmed.isBlank() ? new String[0] : trimmed.split("\\s+");
        // A trailing space starts a new, empty token, so its index is one past the last split
        // token.
        final int currentIndex = trailingSpace ? tokens.length : tokens.length - 1;
        final String prefix = trailingSpace || tokens.length == 0 ? "" : tokens[tokens.length - 1];
        boolean selector = prefix.startsWith("@") && "@npc".startsWith(prefix.toLowerCase(Locale.ROOT));
        boolean playani = playaniNpcTargetIndex(tokens) == currentIndex;
        if (!selector && !(playani && prefix.isBlank())) return List.of();
        final String completed;
        if (trailingSpace) {
            completed = input + "@npc";
        } else {
            // Replaces the partial token: "say @n" becomes "say @npc".
            final int tokenStart = input.length() - prefix.length();
            completed = input.substring(0, Math.max(0, tokenStart)) + "@npc";
        }
        return List.of("/" + completed.stripLeading());
    }

    private static int playaniNpcTargetIndex(String[] tokens) {
        // Returns the index of the NPC target token, or -1 when the command is not a playani
        // entity or geckolib form.
        if (tokens.length < 3 || !"drm".equalsIgnoreCase(tokens[0]) || !"playani".equalsIgnoreCase(tokens[1])) return -1;
        return switch (tokens[2].toLowerCase(Locale.ROOT)) {
            case "entity", "geckolib" -> 3;
            default -> -1;
        };
    }

    private static List<String> restoreNpcPlaceholder(List<String> suggestions, String rawNpcUuid) {
        // Nothing to restore, so the list is returned unchanged.
        if (suggestions == null || suggestions.isEmpty() || rawNpcUuid == null || rawNpcUuid.isBlank()) {
            return suggestions == null ? List.of() : suggestions;
        }
        final List<String> out = new ArrayList<>(suggestions.size());
        // Every occurrence of the trimmed UUID becomes @npc; null entries become empty strings,
        // which merge later drops.
        for (final String value : suggestions) out.add(value == null ? "" : value.replace(rawNpcUuid.trim(), "@npc"));
        return out;
    }

    /**
     * Combines both lists in order, removes duplicates and blanks, and keeps at most eight
     * entries.
     */
    private static List<String> merge(List<String> first, List<String> second) {
        final Set<String> out = new LinkedHashSet<>();
        if (first != null) out.addAll(first);
        if (second != null) out.addAll(second);
        final List<String> bounded = new ArrayList<>(Math.min(MAX_RESULTS, out.size()));
        for (final String value : out) {
            if (value == null || value.isBlank()) continue;
            bounded.add(value);
            if (bounded.size() >= MAX_RESULTS) break;
        }
        return bounded.isEmpty() ? List.of() : List.copyOf(bounded);
    }

    private void deliver(long token, String input, List<String> suggestions, Consumer<Result> consumer) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return;
        // Runs on the client thread; the token is checked again because a newer request may have
        // started while this was queued.
        minecraft.execute(() -> {
            if (this.generation.get() != token) return;
            try {
                // Exceptions thrown by the consumer are swallowed, so they do not propagate out of
                // the client task.
                consumer.accept(new Result(input, suggestions));
            } catch (RuntimeException ignored) { }
        });
    }

    private static List<String> collect(String input, Suggestions suggestions) {
        if (suggestions == null || suggestions.getList().isEmpty()) return List.of();
        final Set<String> out = new LinkedHashSet<>();
        for (final Suggestion suggestion : suggestions.getList()) {
            if (suggestion == null) continue;
            // apply splices the suggestion into the input at its range; if that gives a blank
            // result, the bare suggestion text is used instead.
            String completed = suggestion.apply(input);
            if (completed == null || completed.isBlank()) completed = suggestion.getText();
            completed = completed == null ? "" : completed.stripLeading();
            while (completed.startsWith("/")) completed = completed.substring(1);
            // Entries that are empty once leading slashes are stripped are dropped, and each kept
            // entry gets exactly one "/".
            if (completed.isBlank()) continue;
            out.add("/" + completed);
            if (out.size() >= MAX_RESULTS) break;
        }
        return out.isEmpty() ? List.of() : List.copyOf(new ArrayList<>(out));
    }

    @SuppressWarnings("unchecked")
    private static CommandNode<Object> parsedCursor(CommandDispatcher<Object> dispatcher, ParseResults<Object> parsed) {
        // Walks the chained child contexts and returns the last node parsed in the deepest one, or
        // the root if nothing was parsed.
        if (parsed == null || parsed.getContext() == null) return null;
        CommandNode<Object> node = dispatcher.getRoot();
        CommandContextBuilder<Object> context = parsed.getContext();
        while (context != null) {
            final List<ParsedCommandNode<Object>> nodes = context.getNodes();
            if (!nodes.isEmpty()) node = nodes.get(nodes.size() - 1).getNode();
            context = context.getChild();
        }
        return node;
    }

    private static String usagePreview(String input, String usage) {
        final String clean = normalizeInput(input).stripTrailing();
        final String suffix = usage == null ? "" : usage.stripLeading();
        if (clean.isBlank()) return "/" + suffix;
        return "/" + clean + (suffix.isBlank() ? "" : " " + suffix);
    }

    /**
     * Strips leading whitespace and any number of leading slashes: "  //tp" becomes "tp".
     */
    private static String normalizeInput(String raw) {
        String input = raw == null ? "" : raw.stripLeading();
        while (input.startsWith("/")) input = input.substring(1);
        return input;
    }

    private static ScheduledThreadPoolExecutor debounceExecutor() {
        // A single thread runs scheduled tasks one at a time; the daemon threads do not keep the
        // JVM alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory());
        // Cancelled debounce tasks leave the queue at once instead of waiting for their delay to
        // expire.
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    /** Result handed to the consumer on the client thread. */
    record Result(String query, List<String> suggestions) { }

    /**
     * base is the command text up to the id argument, including its separator; prefix is the
     * partial id typed so far.
     */
    private record AdvancementIdContext(String base, String prefix) { }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicLong sequence = new AtomicLong();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable,
                    "drm-command-completion-" + sequence.incrementAndGet());
            // Daemon status lets the JVM exit without shutting this executor down.
            thread.setDaemon(true);
            return thread;
        }
    }
}
