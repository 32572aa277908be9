// Stand-in for Minecraft's ArgumentTypeInfos: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which info describes each argument type class. */
public final class ArgumentTypeInfos {
    private static final Map<Class<?>, ArgumentTypeInfo<?, ?>> BY_CLASS = new ConcurrentHashMap<>();

    private ArgumentTypeInfos() {
    }

    public static <A extends ArgumentType<?>, T extends ArgumentTypeInfo.Template<A>, I extends ArgumentTypeInfo<A, T>>
            I registerByClass(Class<A> argumentClass, I info) {
        BY_CLASS.put(argumentClass, info);
        return info;
    }
}
