/*
 * Turns an animation binding into the bounded playback speed used at runtime.
 */
package net.lorvifen.gameeditor.npcmodel;

public final class NpcAnimationSpeed {
   private static final double MAX_RUNTIME_SPEED = 32.0;

   private NpcAnimationSpeed() {
   }

   /**
    * Under the movement policy, speed is the multiplier times walking speed (held to 0–100) over
    * the reference: multiplier 1, walking 10, reference 5 gives 2.0. Results are held to 0–32, a
    * null binding gives 1.0, and the passed binding is clamped in place.
    */
   public static double resolve(int customNpcWalkingSpeed, NpcAnimationBinding binding) {
      if (binding == null) {
         return 1.0;
      } else {
         binding.clamp();
         double speed = binding.speedMultiplier;
         if (binding.followsCustomNpcMovement()) {
            speed *= Math.max(0, Math.min(100, customNpcWalkingSpeed)) / binding.referenceWalkingSpeed;
         }

         if (!Double.isFinite(speed)) {
            return 1.0;
         } else {
            return Math.max(0.0, Math.min(MAX_RUNTIME_SPEED, speed));
         }
      }
   }
}
