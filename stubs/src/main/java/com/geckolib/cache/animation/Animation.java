// Stand-in for GeckoLib's baked Animation: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.cache.animation;

/** A baked animation clip: its name and its length in seconds. */
public record Animation(String name, double length) {
}
