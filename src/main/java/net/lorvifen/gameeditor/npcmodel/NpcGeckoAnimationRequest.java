/*
 * Turns a logical behavior name into a GeckoLib clip name, and returns the trimmed request
 * whenever no GeckoLib clip applies.
 */
package net.lorvifen.gameeditor.npcmodel;

public final class NpcGeckoAnimationRequest {
    private NpcGeckoAnimationRequest() {}

    /** Maps a requested behavior to the clip configured for GeckoLib, if any. */
    public static String resolveClip(NpcModelSettings settings, String logicalAnimation) {
        String requested = logicalAnimation == null ? "" : logicalAnimation.trim();
        if (settings == null || settings.usesGeckoLib() == false || requested.isEmpty()) {
            return requested;
        }
        NpcAnimationBinding binding = settings.behavior(requested);
        // For example, "attack" bound to clip "sword_attack" with provider "geckolib" returns
        // "sword_attack"; a blank clip returns "attack".
        if (binding == null || binding.clip.isBlank() || "geckolib".equals(binding.resolvedProvider(settings)) == false) {
            return requested;
        }
        return binding.clip;
    }
}
