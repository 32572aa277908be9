/*
 * Matches asynchronous save responses to the saves that made them and picks which snapshot, if
 * any, to apply. A save runs begin, bind once its query id is known, then end; complete consumes a
 * response, and reset drops everything in flight by moving to a new generation.
 */
package net.lorvifen.gameeditor.scene;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class SceneSaveTracker {

    public static final class Submission {
        private final String path;
        private final String snapshot;
        private final long generation;
        private final long sequence;
        private boolean completed;

        private Submission(String path, String snapshot, long generation, long sequence) {
            this.path = path;
            this.snapshot = snapshot;
            this.generation = generation;
            this.sequence = sequence;
        }
    }

    private final Map<Long, Submission> pending = new HashMap<>();
    private final Set<Long> voided = new HashSet<>();
    private Submission submitting;
    private long generation;
    private long sequence;
    private long lastApplied;

    public Submission begin(String path, String snapshot) {
        var submission = new Submission(path, snapshot, generation, ++sequence);
        submitting = submission;
        return submission;
    }

    public void bind(long queryId, Submission submission) {
        if (!submission.completed && submission.generation == generation)
            pending.put(queryId, submission);
    }

    public void end(Submission submission) {
        if (submitting == submission)
            submitting = null;
    }

    public Optional<String> complete(long queryId, String path) {
        var submission = pending.remove(queryId);
        if (submission == null && voided.remove(queryId))
            return Optional.empty();
        // A response arriving before bind matches the save still in progress when the path agrees.
        if (submission == null && submitting != null && submitting.path.equals(path))
            submission = submitting;
        if (submission == null)
            return Optional.empty();
        submission.completed = true;
        // Out-of-order replies are dropped: with saves 1 and 2 in flight, if 2 completes first,
        // lastApplied becomes 2 and the later reply for 1 is rejected.
        if (submission.generation != generation || !submission.path.equals(path) || submission.sequence < lastApplied)
            return Optional.empty();
        lastApplied = submission.sequence;
        return Optional.of(submission.snapshot);
    }

    public void reset() {
        // Pending ids are kept as voided so their late responses are swallowed; sequence keeps
        // counting across resets while lastApplied restarts at zero.
        voided.addAll(pending.keySet());
        pending.clear();
        submitting = null;
        generation++;
        lastApplied = 0;
    }
}
