// Stand-in for GeckoLib's PlayState: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation.object;

/** What a controller's state handler answers: keep animating or stop. */
public enum PlayState {
    CONTINUE,
    STOP
}
