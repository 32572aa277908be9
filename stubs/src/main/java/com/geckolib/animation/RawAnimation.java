// Stand-in for GeckoLib's RawAnimation: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

import com.geckolib.animation.object.LoopType;

/** A chain of named animation stages, each with how it plays. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, LoopType loopType) {
        stages.add(new Stage(animationName, loopType));
        return this;
    }

    /**
     * Gives an unmodifiable snapshot, so writing to it throws and stages added later do not show,
     * unlike GeckoLib, which returns its own live list.
     */
    public List<Stage> getAnimationStages() {
        return List.copyOf(stages);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    public record Stage(String animationName, LoopType loopType) {
    }
}
