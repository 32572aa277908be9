package net.lorvifen.gameeditor.client;

import java.util.HashMap;
import java.util.Map;

import net.lorvifen.gameeditor.dialogue.DialogueChoicePulse;

/**
 * Plays each choice's highlight pulse once, from the first frame the choice is drawn. A choice
 * whose pulse settings change starts over.
 */
final class DialogueChoicePulsePlayback {
    private static final double NANOS_PER_TICK = 50_000_000.0;

    private final Map<Integer, Start> starts = new HashMap<>();

    /** The pulse strength, 0 to 1, for the choice at index at the time now (System.nanoTime). */
    double strength(int index, DialogueChoicePulse pulse, long now) {
        if (pulse == null || !pulse.enabled()) return 0.0;
        Start start = starts.get(index);
        if (start == null || !start.pulse.equals(pulse)) {
            start = new Start(pulse, now);
            starts.put(index, start);
        }
        return pulse.strength((now - start.nanos) / NANOS_PER_TICK);
    }

    private record Start(DialogueChoicePulse pulse, long nanos) {
    }
}
