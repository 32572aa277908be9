// Stand-in for Minecraft's ArgumentTypeInfo: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;

/** Describes an argument type so a command tree can name it and make it again. */
public interface ArgumentTypeInfo<A extends ArgumentType<?>, T extends ArgumentTypeInfo.Template<A>> {
    T unpack(A argument);

    /** One argument's settings; instantiate() makes an equal argument type. */
    interface Template<A extends ArgumentType<?>> {
        A instantiate();

        ArgumentTypeInfo<A, ?> type();
    }
}
