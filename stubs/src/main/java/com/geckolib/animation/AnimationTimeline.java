// Stand-in for GeckoLib's animation timeline: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;

/** The baked stages of a raw animation laid end to end; answers which clip plays at a time. */
public final class AnimationTimeline {
    private final List<Entry> entries;

    private AnimationTimeline(List<Entry> entries) {
        this.entries = entries;
    }

    /** Stages whose clip cannot be found are left out. */
    public static AnimationTimeline create(RawAnimation raw, Function<String, Animation> lookup) {
        List<Entry> entries = new ArrayList<>();
        for (RawAnimation.Stage stage : raw.getAnimationStages()) {
            Animation animation = lookup.apply(stage.animationName());
            if (animation != null) entries.add(new Entry(animation, stage.loopType()));
        }
        return new AnimationTimeline(entries);
    }

    /** Null once every stage has played out. */
    public AnimationPoint createAnimationPoint(double time, AnimationPoint previous, DoubleUnaryOperator easing) {
        double remaining = Math.max(0.0D, time);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            double length = entry.animation().length();
            if (entry.loopType() == LoopType.LOOP) {
                return new AnimationPoint(entry.animation(), length > 0.0D ? remaining % length : 0.0D, entry.loopType(), easing);
            }
            if (remaining < length) {
                return new AnimationPoint(entry.animation(), remaining, entry.loopType(), easing);
            }
            if (entry.loopType() == LoopType.HOLD_ON_LAST_FRAME && i == entries.size() - 1) {
                return new AnimationPoint(entry.animation(), length, entry.loopType(), easing);
            }
            remaining -= length;
        }
        return null;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    private record Entry(Animation animation, LoopType loopType) {
    }
}
