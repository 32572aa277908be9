// Stand-in for NeoForge's KeyConflictContext: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Always active; clashes with every context. */
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
        @Override public boolean conflicts(IKeyConflictContext other) { return true; }
    },
    /** Active while no screen is open. */
    IN_GAME {
        @Override public boolean isActive() {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft == null || minecraft.screen == null;
        }
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other || other == UNIVERSAL; }
    }
}
