// Stand-in for PlayerAnimationLib's PlayState: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.enums;

/** What a controller's state handler answers: keep animating or stop. */
public enum PlayState {
    CONTINUE,
    STOP
}
