/*
 * Rescales the playback speed of a vanilla AnimationState by keeping a separate clock of scaled
 * elapsed ticks for each state. Every update restarts the state at a start tick, so the state's
 * own time reads back as that scaled elapsed time. The weak keys let clocks disappear along with
 * their states, and the synchronized update guards the shared map.
 */
package net.lorvifen.gameeditor.compat;

import java.util.WeakHashMap;

import net.minecraft.world.entity.AnimationState;

public final class DrmAnimationClock {
    private static final WeakHashMap<AnimationState, Clock> CLOCKS = new WeakHashMap<>();

    private DrmAnimationClock() {}

    public static synchronized void update(AnimationState animationState, float age, float speed) {
        if (!animationState.isStarted() || !Float.isFinite(age) || !Float.isFinite(speed)) {
            CLOCKS.remove(animationState);
            return;
        }
        Clock clock = CLOCKS.get(animationState);
        long vanillaMs = animationState.getTimeInMillis(age);
        // The clock is reseeded when none exists, when age goes backwards, or when the state's
        // time drifts more than 1 ms from the last start tick, which means something else
        // restarted it. Ticks are counted as 50 ms each.
        if (clock == null || age < clock.age
                || Math.abs(vanillaMs - (long)((age - clock.start) * 50.0F)) > 1L) {
            double elapsedTicks = vanillaMs / 50.0;
            clock = new Clock(age, elapsedTicks, Math.round(age - vanillaMs / 50.0F));
        } else {
            // Negative speed freezes the clock. For example, age 100 to 101 at speed 0.5 adds 0.5
            // ticks.
            clock.elapsed += (age - clock.age) * Math.max(0.0F, speed);
        }
        clock.age = age;
        // For example, age 101 with 20.5 elapsed ticks gives round(80.5) = 81.
        clock.start = Math.round(age - (float)clock.elapsed);
        animationState.start(clock.start);
        CLOCKS.put(animationState, clock);
    }

    private static final class Clock {
        float age;
        double elapsed;
        int start;

        Clock(float age, double elapsed, int start) {
            this.age = age;
            this.elapsed = elapsed;
            this.start = start;
        }
    }
}
