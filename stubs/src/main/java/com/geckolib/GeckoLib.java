// Stand-in for GeckoLib's mod class: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib;

/** Marks GeckoLib as present; the mod tests for this class by name. */
public final class GeckoLib {
    public static final String MOD_ID = "geckolib";

    private GeckoLib() {
    }
}
