// Stand-in for NeoForge's IClientItemExtensions: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.extensions.common;

/** Client-side extras an item may register. The host renders nothing, so none are read. */
public interface IClientItemExtensions {
}
