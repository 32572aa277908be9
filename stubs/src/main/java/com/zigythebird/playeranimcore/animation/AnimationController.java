// Stand-in for PlayerAnimationLib's AnimationController: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.animation;

import java.util.function.Function;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.enums.PlayState;

/** An animation layer that keeps the animation last triggered until it is stopped. Nothing is posed. */
public abstract class AnimationController implements IAnimation {
    protected final AnimationStateHandler stateHandler;
    protected final Object molangRuntime;
    protected Animation currentAnimation;

    protected AnimationController(AnimationStateHandler stateHandler, Function<AnimationController, ?> molangRuntime) {
        this.stateHandler = stateHandler;
        this.molangRuntime = molangRuntime.apply(this);
    }

    public void triggerAnimation(Animation animation) {
        currentAnimation = animation;
    }

    public void stop() {
        currentAnimation = null;
    }

    public Animation getCurrentAnimation() {
        return currentAnimation;
    }

    public float getAnimationSpeed() {
        return 1.0F;
    }

    @Override
    public boolean isActive() {
        return currentAnimation != null;
    }

    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(AnimationController controller, float animationTime, Object animatable);
    }
}
