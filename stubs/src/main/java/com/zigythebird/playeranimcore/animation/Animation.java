// Stand-in for PlayerAnimationLib's Animation: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.animation;

/** A player animation clip: its name and its length in ticks. */
public record Animation(String name, float length) {
}
