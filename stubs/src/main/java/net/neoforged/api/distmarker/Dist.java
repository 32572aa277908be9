// Stand-in for NeoForge's Dist: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
