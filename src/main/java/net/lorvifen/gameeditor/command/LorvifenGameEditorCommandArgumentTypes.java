package net.lorvifen.gameeditor.command;

import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.commands.synchronization.SingletonArgumentInfo;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Registers the project's custom command argument types.
public final class LorvifenGameEditorCommandArgumentTypes {
	/**
	 * Entries are created only once register(modBus) attaches this register to the mod bus.
	 */
	private static final DeferredRegister<ArgumentTypeInfo<?, ?>> ARGUMENT_TYPES =
			DeferredRegister.create(Registries.COMMAND_ARGUMENT_TYPE, "lorvifen_rpg_maker");

	/// Registers [AnimationIdArgument] under the mod-owned serializer ID.
	public static final DeferredHolder<ArgumentTypeInfo<?, ?>, ArgumentTypeInfo<?, ?>> ANIMATION_ID =
			ARGUMENT_TYPES.register("animation_id", () -> ArgumentTypeInfos.registerByClass(
					AnimationIdArgument.class, SingletonArgumentInfo.contextFree(AnimationIdArgument::animationId)));

	/// Cannot be instantiated.
	private LorvifenGameEditorCommandArgumentTypes() {
	}

	/// Registers all declared command-argument serializers on the mod bus.
	public static void register(IEventBus modBus) {
		ARGUMENT_TYPES.register(modBus);
	}
}
