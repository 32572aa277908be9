// Stand-in for GeckoLib's AnimationController: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.object.PlayState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

/**
 * Asks its state handler which raw animation to play and keeps it, with the timeline position worked
 * out from the render state's tick. Nothing is posed or drawn.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    /**
     * Stored but never read in this stub, so a change of animation jumps straight to the new clip;
     * GeckoLib instead blends from the old pose over this many ticks.
     */
    protected int transitionTicks;
    protected double animationSpeed = 1.0D;
    protected RawAnimation currentRawAnimation;
    protected AnimationTimeline timeline;
    protected AnimationPoint animationPoint;
    protected double timelineTime;
    protected DoubleUnaryOperator easingOverride;
    private double lastTick;
    private double startTick;
    private boolean restart = true;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public void setAnimation(RawAnimation animation) {
        if (!Objects.equals(animation, currentRawAnimation)) {
            currentRawAnimation = animation;
            restart = true;
        }
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public Animation getCurrentAnimation() {
        return animationPoint == null ? null : animationPoint.animation();
    }

    /** Starts the current animation again from its beginning. */
    public void reset() {
        timeline = null;
        animationPoint = null;
        timelineTime = 0.0D;
        restart = true;
    }

    public void setAnimationSpeed(double speed) {
        animationSpeed = speed;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    public void setTransitionTicks(int ticks) {
        transitionTicks = ticks;
    }

    public int getTransitionTicks() {
        return transitionTicks;
    }

    /** Moves the timeline to the given time in seconds. */
    public void setAnimationTime(double seconds) {
        timelineTime = seconds;
        startTick = lastTick - (animationSpeed == 0.0D ? 0.0D : seconds * 20.0D / animationSpeed);
    }

    public boolean isAnimatingBones() {
        return animationPoint != null;
    }

    /** Runs this controller for one render state. */
    public void process(T animatable, GeoRenderState state, AnimatableManager<T> manager, GeoModel<T> model) {
        if (!checkControllerState(animatable, state, manager, model)) {
            animationPoint = null;
        }
    }

    /**
     * Unlike GeckoLib, this stub fires no sound, particle or custom keyframe events while working
     * out the timeline position.
     */
    protected boolean checkControllerState(T animatable, GeoRenderState state, AnimatableManager<T> manager, GeoModel<T> model) {
        lastTick = state.getOrDefaultGeckolibData(DataTickets.TICK, 0.0D);
        PlayState result = stateHandler.handle(new AnimationTest<>(animatable, state, this));
        if (result == PlayState.STOP || currentRawAnimation == null) {
            timeline = null;
            animationPoint = null;
            restart = true;
            return false;
        }
        if (restart || timeline == null) {
            timeline = AnimationTimeline.create(currentRawAnimation, clip -> model.getBakedAnimation(animatable, clip));
            startTick = lastTick;
            animationPoint = null;
            restart = false;
        }
        timelineTime = Math.max(0.0D, lastTick - startTick) * animationSpeed / 20.0D;
        animationPoint = timeline.createAnimationPoint(timelineTime, animationPoint, easingOverride);
        return isAnimatingBones();
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }
}
