// Stand-in for FML's ModConfig: a plain replacement so this mod runs here; not FML's code.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A config a mod registered: its type, spec and file name. */
public final class ModConfig {
    public enum Type { SYNCED }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public ModConfigSpec getSpec() { return spec; }
    public ModContainer getModContainer() { return container; }
    public String getFileName() { return fileName; }
}
