// Stand-in for PlayerAnimationLib's HumanoidAnimationController: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.animation;

import java.util.function.Function;

/** An animation controller for humanoid bodies. */
public class HumanoidAnimationController extends AnimationController {
    public HumanoidAnimationController(AnimationStateHandler stateHandler, Function<AnimationController, ?> molangRuntime) {
        super(stateHandler, molangRuntime);
    }
}
