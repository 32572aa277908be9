// Stand-in host (not Minecraft, not NeoForge's loader): loads host and mod classes child-first, each through the Mixin transformer.
package net.lorvifen.host;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class HostClassLoader extends ClassLoader {
    private static final List<String> TRANSFORMED = List.of("net.minecraft.", "com.mojang.", "net.neoforged.",
            "noppes.", "com.geckolib.", "com.zigythebird.", "net.lorvifen.gameeditor.", "net.lorvifen.host.");
    private static final List<String> PASSED_ON = List.of("net.neoforged.bus.");
    /** The start classes stay with the class path's loader, as the loader's own code does. */
    private static final Set<String> START_CLASSES = Set.of(Main.class.getName(), HostClassLoader.class.getName(),
            HostMixinService.class.getName(), HostMixinServiceBootstrap.class.getName(), HostGlobalProperties.class.getName());

    static { registerAsParallelCapable(); }

    private final IMixinTransformer transformer;

    HostClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("lorvifen-host", parent);
        this.transformer = transformer;
    }

    static boolean transforms(String name) {
        String outer = name.contains("$") ? name.substring(0, name.indexOf('$')) : name;
        if (START_CLASSES.contains(outer)) return false;
        for (String prefix : PASSED_ON) if (name.startsWith(prefix)) return false;
        for (String prefix : TRANSFORMED) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transforms(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = HostMixinService.classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // A null input lets Mixin generate a class it owns (e.g. an argument bundle class).
                bytes = transformer.transformClassBytes(name, name, bytes);
                if (bytes == null) throw new ClassNotFoundException(name);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
