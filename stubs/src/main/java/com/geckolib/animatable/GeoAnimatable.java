// Stand-in for GeckoLib's GeoAnimatable: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

/** Something GeckoLib can animate: it owns an instance cache and registers its controllers. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
