// Stand-in for GeckoLib's animation point: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation;

import java.util.function.DoubleUnaryOperator;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;

/** Where a timeline is: which clip, how far into it (seconds), how it loops and the easing override. */
public record AnimationPoint(Animation animation, double animationTime, LoopType loopType, DoubleUnaryOperator easing) {
}
