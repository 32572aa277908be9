// Stand-in for PlayerAnimationLib's PlayerAnimResources: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranim.animation;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.zigythebird.playeranimcore.animation.Animation;
import net.minecraft.resources.Identifier;

/** Player animations by id. The host loads no resource packs, so the table starts empty. */
public final class PlayerAnimResources {
    private static final Map<Identifier, Animation> ANIMATIONS = new ConcurrentHashMap<>();

    private PlayerAnimResources() {
    }

    public static Map<Identifier, Animation> getAnimations() {
        return Collections.unmodifiableMap(ANIMATIONS);
    }

    public static Optional<Animation> getAnimationOptional(Identifier id) {
        return Optional.ofNullable(id == null ? null : ANIMATIONS.get(id));
    }
}
