// Stand-in for GeckoLib's animation loop type: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation.object;

/** How one stage of a raw animation plays. */
public enum LoopType {
    PLAY_ONCE,
    HOLD_ON_LAST_FRAME,
    LOOP
}
