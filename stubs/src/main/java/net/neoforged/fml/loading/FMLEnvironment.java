// Stand-in for FML's FMLEnvironment: a plain replacement so this mod runs here; not FML's code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The host is always a client with an integrated server. */
public final class FMLEnvironment {
    private static final Dist DIST = Dist.CLIENT;

    private FMLEnvironment() {}

    public static Dist getDist() {
        return DIST;
    }
}
