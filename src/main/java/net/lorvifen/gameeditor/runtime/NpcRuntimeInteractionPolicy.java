/*
 * Chooses how a click on an NPC is handled from plain flags, so the decision can be made and
 * tested without game objects. The shorter overloads fill the missing teleporter and stat flags
 * with false and defer to the six-flag version. ownedByDrm tells whether the chosen route takes
 * over the interaction.
 */
package net.lorvifen.gameeditor.runtime;

/**
 * Keeps NPC-click DRM routing independent of Minecraft objects.
 */
public final class NpcRuntimeInteractionPolicy {
    private NpcRuntimeInteractionPolicy() {
    }

    /**
     * Top-level routes for entity interactions owned by RPG Maker DRM.
     */
    public enum Route {
        PASS,
        DIALOGUE,
        SHOP,
        TELEPORTER,
        STAT,
        BANKER
    }

    public static Route route(boolean shiftBypass,
                              boolean dialogue,
                              boolean shop,
                              boolean banker) {
        // Example: route(false, false, true, true) gives SHOP, because shop outranks banker.
        return route(shiftBypass, dialogue, shop, false, false, banker);
    }

    public static Route route(boolean shiftBypass,
                              boolean dialogue,
                              boolean shop,
                              boolean teleporter,
                              boolean banker) {
        return route(shiftBypass, dialogue, shop, teleporter, false, banker);
    }

    /**
     * Picks the route by fixed priority: shift bypass, dialogue, shop, teleporter, stat, banker.
     */
    public static Route route(boolean shiftBypass,
                              boolean dialogue,
                              boolean shop,
                              boolean teleporter,
                              boolean stat,
                              boolean banker) {
        if (shiftBypass) {
            return Route.PASS;
        }
        if (dialogue) {
            return Route.DIALOGUE;
        }
        if (shop) {
            return Route.SHOP;
        }
        if (teleporter) {
            return Route.TELEPORTER;
        }
        if (stat) {
            return Route.STAT;
        }
        // With no flag set the result is PASS, the same as a shift bypass.
        return banker ? Route.BANKER : Route.PASS;
    }

    public static boolean ownedByDrm(Route route) {
        // A null route counts as not owned, like PASS.
        return route != null && route != Route.PASS;
    }
}
