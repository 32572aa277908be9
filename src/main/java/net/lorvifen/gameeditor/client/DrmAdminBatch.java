package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One admin change applied to several keys, sent one key at a time. A key goes out only after
 * the previous one was acknowledged and the server's 500 ms request limit has passed; a refused
 * step or a reply that never comes stops the batch. Times are System.nanoTime values.
 */
final class DrmAdminBatch {
    /** The server takes one admin request per 500 ms; the margin keeps a step from being refused. */
    private static final long STEP_INTERVAL_NANOS = 550_000_000L;
    private static final long REPLY_TIMEOUT_NANOS = 10_000_000_000L;

    private final List<String> keys = new ArrayList<>();
    private String action = "";
    private String value = "";
    private int next;
    private int completed;
    private int queued;
    private String inFlight;
    private long sentAt;
    private boolean running;
    private boolean stopped;

    /** Replaces any earlier batch. The first key is due at once. */
    void start(Collection<String> batchKeys, String batchAction, String batchValue, long now) {
        keys.clear();
        if (batchKeys != null) keys.addAll(batchKeys);
        action = batchAction == null ? "" : batchAction;
        value = batchValue == null ? "" : batchValue;
        next = 0;
        completed = 0;
        queued = 0;
        inFlight = null;
        sentAt = now - STEP_INTERVAL_NANOS;
        stopped = false;
        running = !keys.isEmpty();
    }

    /** The next key once it is due, which is then in flight; null otherwise. */
    String poll(long now) {
        if (!running || inFlight != null || next >= keys.size() || now - sentAt < STEP_INTERVAL_NANOS) return null;
        inFlight = keys.get(next++);
        sentAt = now;
        return inFlight;
    }

    /**
     * Ends the step in flight. An accepted step counts as completed, and a queued one also counts
     * as queued; a refused step stops the batch. The batch finishes after its last key.
     */
    void acknowledge(boolean accepted, boolean queuedChange, long now) {
        if (inFlight == null) return;
        inFlight = null;
        if (queuedChange) queued++;
        if (!accepted) {
            stop();
            return;
        }
        completed++;
        if (next >= keys.size()) running = false;
    }

    /** Stops a running batch; what was done so far stays counted. */
    void stop() {
        if (running) stopped = true;
        running = false;
        inFlight = null;
    }

    boolean timedOut(long now) {
        return running && inFlight != null && now - sentAt >= REPLY_TIMEOUT_NANOS;
    }

    boolean active() {
        return running;
    }

    boolean waiting() {
        return running && inFlight != null;
    }

    boolean stopped() {
        return stopped;
    }

    String inFlight() {
        return inFlight;
    }

    String action() {
        return action;
    }

    String value() {
        return value;
    }

    int total() {
        return keys.size();
    }

    int completed() {
        return completed;
    }

    int queued() {
        return queued;
    }

    /** Completed share of the keys, 0 to 1; 0 without keys. */
    double progress() {
        return keys.isEmpty() ? 0.0 : completed / (double) keys.size();
    }
}
