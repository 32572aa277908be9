// Stand-in for NeoForge's IModInfo: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforgespi.language;

/** What a mod declares about itself in its mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();
}
