// Stand-in for NeoForge's TriState: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
