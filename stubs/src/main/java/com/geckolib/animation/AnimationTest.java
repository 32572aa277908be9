// Stand-in for GeckoLib's animation test: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

/** What a controller's state handler sees: the animatable, its render state and the controller. */
public record AnimationTest<A extends GeoAnimatable>(A animatable, GeoRenderState renderState, AnimationController<A> controller) {
    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }
}
