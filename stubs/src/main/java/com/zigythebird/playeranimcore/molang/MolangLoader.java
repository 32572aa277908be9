// Stand-in for PlayerAnimationLib's MolangLoader: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.molang;

import java.util.HashMap;
import java.util.Map;

import com.zigythebird.playeranimcore.animation.AnimationController;

/** Makes the expression runtime of a controller; here only its variable table. */
public final class MolangLoader {
    private MolangLoader() {
    }

    public static Map<String, Double> createNewEngine(AnimationController controller) {
        return new HashMap<>();
    }
}
