/*
 * Maps NPC provider ids to a client-side animation-stack factory and a basic-editor opener. Each
 * lookup first resolves an entity's NPC actor through NpcActorRegistry, then uses that actor's
 * provider id as the key. Both maps are guarded by the class lock; lookups copy the callback out
 * under the lock and call it after releasing it, so callbacks run without holding the registry
 * lock.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntConsumer;

import net.lorvifen.gameeditor.api.npc.NpcActor;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/** Client-side animation stacks and basic editor openers, selected by NPC provider id. */
public final class NpcActorClientRegistry {
	private static final Map<String, IntConsumer> BASIC = new HashMap<>();
	private static final Map<String, Function<LivingEntity, Object>> ANIMATION_STACKS = new HashMap<>();

	private NpcActorClientRegistry() {
	}

	/** Each provider id may register only one animation-stack factory. */
	public static synchronized void registerAnimationStack(String providerId, Function<LivingEntity, Object> factory) {
		Objects.requireNonNull(factory, "factory");
		// putIfAbsent leaves the first factory in place, and the second registration for that id
		// fails.
		if (ANIMATION_STACKS.putIfAbsent(providerId, factory) != null)
			throw new IllegalStateException("npc_animation_stack_duplicate");
	}

	/** Creates the provider's animation stack for an actor, or returns null if there is none. */
	public static Object animationStack(LivingEntity entity) {
		Optional<NpcActor> actor = NpcActorRegistry.extension(entity);
		// Entities that are not NPC actors get no stack.
		if (actor.isEmpty()) return null;
		Function<LivingEntity, Object> factory;
		synchronized (NpcActorClientRegistry.class) { factory = ANIMATION_STACKS.get(actor.get().providerId()); }
		return factory == null ? null : factory.apply(entity);
	}

	/**
	 * One opener per provider id; a second registration throws and leaves the first opener in
	 * place.
	 */
	public static synchronized void registerBasicEditor(String providerId, IntConsumer opener) {
		Objects.requireNonNull(opener, "opener");
		if (BASIC.putIfAbsent(providerId, opener) != null)
			throw new IllegalStateException("npc_basic_opener_duplicate");
	}

	/**
	 * Returns false when there is no client level, the id does not name a living entity, the
	 * entity is not an NPC actor, or its provider has no opener; otherwise it passes the id to the
	 * opener and returns true.
	 */
	public static boolean openBasicEditor(int entityId) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level.getEntity(entityId) instanceof LivingEntity entity)) return false;
		Optional<NpcActor> actor = NpcActorRegistry.extension(entity);
		if (actor.isEmpty()) return false;
		IntConsumer opener;
		synchronized (NpcActorClientRegistry.class) { opener = BASIC.get(actor.get().providerId()); }
		if (opener == null) return false;
		opener.accept(entityId);
		return true;
	}
}
