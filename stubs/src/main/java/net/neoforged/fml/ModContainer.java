// Stand-in for FML's ModContainer: a plain replacement so this mod runs here; not FML's code.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod. */
public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
