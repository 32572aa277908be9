/*
 * Keeps a per-thread stack of NPC name and uuid pairs. push adds one and returns a Scope whose
 * close removes it, and current reads the top entry, or a blank context when there is none. Used
 * with try-with-resources, nested scopes restore the outer NPC on exit.
 */
package net.lorvifen.gameeditor.popup;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-thread stack of the NPC presenting a popup, used to resolve NPC placeholders in popup text.
 */
public final class PopupPresentationContext {
    private static final Context EMPTY = new Context("", "");
    private static final ThreadLocal<Deque<Context>> CONTEXTS = new ThreadLocal<>();

    private PopupPresentationContext() {}

    public static Scope push(String npcName, String npcUuid) {
        Deque<Context> contexts = CONTEXTS.get();
        if (contexts == null) {
            contexts = new ArrayDeque<>();
            CONTEXTS.set(contexts);
        }
        Context context = new Context(clean(npcName), clean(npcUuid));
        contexts.push(context);
        return new Scope(contexts, context);
    }

    public static Context current() {
        Deque<Context> contexts = CONTEXTS.get();
        Context context = contexts == null ? null : contexts.peek();
        return context == null ? EMPTY : context;
    }

    public record Context(String npcName, String npcUuid) {
        public Context {
            npcName = clean(npcName);
            npcUuid = clean(npcUuid);
        }
    }

    public static final class Scope implements AutoCloseable {
        private final Deque<Context> contexts;
        private final Context context;
        private boolean closed;

        private Scope(Deque<Context> contexts, Context context) {
            this.contexts = contexts;
            this.context = context;
        }

        @Override
        public void close() {
            // Repeated close calls do nothing, so a scope is removed at most once.
            if (closed) {
                return;
            }
            closed = true;
            // Normal nesting closes the top entry; a scope closed out of order removes the first
            // entry equal to its context instead, leaving newer entries in place.
            if (contexts.peek() == context) {
                contexts.pop();
            } else {
                contexts.removeFirstOccurrence(context);
            }
            // Dropping the thread-local once the stack is empty leaves no deque on reused threads;
            // the next push creates a new one.
            if (contexts.isEmpty()) {
                CONTEXTS.remove();
            }
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
