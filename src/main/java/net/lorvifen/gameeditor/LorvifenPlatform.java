package net.lorvifen.gameeditor;

import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** The loader's game and config folders and its list of loaded mods. */
public final class LorvifenPlatform {
    private LorvifenPlatform() {
    }

    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    public static boolean isModLoaded(String modId) {
        return modId != null && ModList.get().isLoaded(modId.trim());
    }

    /** The display name the mod declares, or the id itself for a mod that is not loaded. */
    public static String modDisplayName(String modId) {
        String clean = modId == null ? "" : modId.trim();
        return ModList.get().getModContainerById(clean)
                .map(container -> container.getModInfo().getDisplayName())
                .filter(name -> name != null && !name.isBlank())
                .orElse(clean);
    }
}
