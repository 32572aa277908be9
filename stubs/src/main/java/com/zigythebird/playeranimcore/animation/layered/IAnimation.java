// Stand-in for PlayerAnimationLib's animation layer type: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.animation.layered;

/** One layer of an animation stack. */
public interface IAnimation {
    boolean isActive();
}
