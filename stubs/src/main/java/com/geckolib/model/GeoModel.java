// Stand-in for GeckoLib's GeoModel: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.model;

import java.util.Map;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibCache;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import net.minecraft.resources.Identifier;

/** Names the model, texture and animation resources of an animatable and finds their baked forms. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(Identifier location) {
        return location == null ? null : GeckoLibCache.getBakedModels().get(location);
    }

    public Animation getBakedAnimation(T animatable, String name) {
        Identifier resource = getAnimationResource(animatable);
        Map<String, Animation> animations = resource == null ? null : GeckoLibCache.getBakedAnimations().get(resource);
        return animations == null ? null : animations.get(name);
    }

    public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
    }
}
