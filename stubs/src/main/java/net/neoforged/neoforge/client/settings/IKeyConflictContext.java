// Stand-in for NeoForge's IKeyConflictContext: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.settings;

/** When a key mapping is active, and which other contexts it clashes with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
