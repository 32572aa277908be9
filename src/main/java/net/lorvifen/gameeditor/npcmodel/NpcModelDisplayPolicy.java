package net.lorvifen.gameeditor.npcmodel;

/** Capability boundary between supported model renderers and entity-model renderers. */
public final class NpcModelDisplayPolicy {
    public enum Capability { SKIN, CAPE, OVERLAY, SIZE, TINT, LIVING_ANIMATION, LAYERS, GLOW_OVERLAY }

    private NpcModelDisplayPolicy() {
    }

    /**
     * A null capability is never allowed. "entity" allows only SKIN and "geckolib" allows SKIN and
     * SIZE. Any other provider, null included, allows everything.
     */
    public static boolean allows(String provider, Capability capability) {
        if (capability == null) return false;
        if ("entity".equals(provider)) return capability == Capability.SKIN;
        if ("geckolib".equals(provider)) {
            return capability == Capability.SKIN || capability == Capability.SIZE;
        }
        return true;
    }

    /** The NPC skin applies unless an entity renderer is used without a texture override. */
    public static boolean appliesNpcSkin(NpcModelSettings settings) {
        // With no settings, the skin applies.
        if (settings == null) return true;
        return !"entity".equals(settings.provider) || settings.usesEntityTextureOverride();
    }

    public static String managedLabel(String provider) {
        return "entity".equals(provider)
            ? "Managed by entity renderer"
            : "Unavailable for this renderer";
    }
}
