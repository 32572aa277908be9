// Stand-in for GeckoLib's resource cache: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import net.minecraft.resources.Identifier;

/** Baked models and animations by resource id. The host loads no resource packs, so both start empty. */
public final class GeckoLibCache {
    private static final Map<Identifier, BakedGeoModel> MODELS = new ConcurrentHashMap<>();
    private static final Map<Identifier, Map<String, Animation>> ANIMATIONS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    public static Map<Identifier, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public static Map<Identifier, Map<String, Animation>> getBakedAnimations() {
        return ANIMATIONS;
    }
}
