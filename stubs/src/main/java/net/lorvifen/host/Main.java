// Stand-in host (not Minecraft, not NeoForge's loader): the start class. Applies the mod's mixins, then runs HostRun through the transforming loader.
package net.lorvifen.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** Usage: {@code java -cp <class path> net.lorvifen.host.Main [--dir <folder>] < input.txt} */
public final class Main {
    private static ClassLoader loader;
    private static IMixinTransformer transformer;

    private Main() { }

    public static void main(String[] args) throws Exception {
        run(args, System.in, System.out);
    }

    /** Runs the host until {@code quit} or the end of the input; each run is a fresh game with classes of its own, as a new process. */
    public static void run(String[] args, InputStream in, PrintStream out) throws Exception {
        ClassLoader host = newLoader();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(host);
        try {
            Class<?> run = Class.forName("net.lorvifen.host.HostRun", true, host);
            run.getMethod("run", String[].class, InputStream.class, PrintStream.class).invoke(null, args, in, out);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** The loader of the latest run (a new one if none ran yet), which defines every host and mod class through Mixin. */
    public static synchronized ClassLoader loader() throws ReflectiveOperationException, IOException {
        return loader != null ? loader : newLoader();
    }

    /** Starts Mixin once; each call gives a new loader on the same transformer. */
    private static synchronized ClassLoader newLoader() throws ReflectiveOperationException, IOException {
        if (transformer == null) transformer = startMixin();
        HostClassLoader created = new HostClassLoader(Main.class.getClassLoader(), transformer);
        HostMixinService.transformingLoader = created;
        loader = created;
        return created;
    }

    private static IMixinTransformer startMixin() throws ReflectiveOperationException, IOException {
        // Parts of Mixin log through log4j's API; without log4j's core its simple console logger is the one meant.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return ((HostMixinService) MixinService.getService()).createTransformer();
    }

    /** The mixin configs the mod's mods.toml names under [[mixins]], as the loader reads them. */
    static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return configs;
            String section = "";
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.strip();
                if (line.startsWith("[")) section = line;
                String[] parts = line.split("=", 2);
                if (section.equals("[[mixins]]") && parts.length == 2 && parts[0].strip().equals("config")) {
                    configs.add(parts[1].strip().replace("\"", ""));
                }
            }
        }
        return configs;
    }
}
