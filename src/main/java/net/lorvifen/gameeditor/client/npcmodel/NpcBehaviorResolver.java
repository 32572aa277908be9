/*
 * Chooses which animation behavior an NPC plays on the client and returns it as a Decision. A
 * Decision pairs a behavior id with its NpcAnimationBinding, a playback speed, an event token and
 * an optional synchronized start tick. resolve first honours a non-blank server animation signal.
 * Otherwise it walks a fixed priority of entity states (death, hurt, attack, custom behavior,
 * sprint, walk, idle) and maps each through the settings' behavior bindings. Hurt and attack
 * tokens are computed as the tick the event began, so they stay about the same while one event
 * plays and change for the next.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import java.util.Objects;

import net.lorvifen.gameeditor.api.npc.NpcActorAccess;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationSpeed;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.LivingEntity;

final class NpcBehaviorResolver {
	/**
	 * A walkAnimation speed above 0.02 counts as moving. For example, 0.01 still resolves to idle.
	 */
	private static final float WALK_ANIMATION_MOVING_THRESHOLD = 0.02F;

	private NpcBehaviorResolver() {
	}

	/**
	 * A startTick of Integer.MIN_VALUE means no synchronized start. mapped() always uses that
	 * value; only a server signal supplies a real tick.
	 */
	record Decision(
			String behaviorId,
			NpcAnimationBinding binding,
			double speed,
			long eventToken,
			int startTick) {
		boolean hasSynchronizedStart() {
			return startTick != Integer.MIN_VALUE;
		}
	}

	/**
	 * Returns null when settings is null, or when the chosen state has no non-blank clip. Attack
	 * is the only state that falls through to lower-priority checks when unmapped; death and hurt
	 * return mapped's null directly.
	 */
	static Decision resolve(
			LivingEntity npc,
			NpcModelSettings settings,
			NpcModelClientState.AnimationSignal signal) {
		if (settings == null) {
			return null;
		}
		// A non-blank signal clip overrides every entity-state check. Its speed is taken after
		// binding.clamp() and is not passed through NpcAnimationSpeed.
		if (signal != null
				&& signal.clip() != null
				&& !signal.clip().isBlank()) {
			NpcAnimationBinding binding = NpcAnimationBinding.of(
					signal.provider(),
					signal.clip(),
					signal.playback(),
					"fixed");
			binding.speedMultiplier = signal.speed();
			binding.clamp();
			return new Decision(
					"override",
					binding,
					binding.speedMultiplier,
					signal.sequence(),
					signal.startTick());
		}

		// Access is null when there is no entity or no registered actor extension, and
		// walkingSpeed then falls back to 5.
		NpcActorAccess npcAccess = npc == null
				? null
				: NpcActorRegistry.extension(npc)
						.map(actor -> actor.access())
						.orElse(null);
		boolean moving = isMoving(npc);
		if (npc == null) {
			// With no entity, idle is used with the same default speed of 5 that walkingSpeed
			// returns for missing access.
			return mapped(settings, "idle", 5, 0L);
		}
		if (!npc.isAlive()) {
			return mapped(settings, "death", walkingSpeed(npcAccess), 0L);
		}
		if (npc.hurtTime > 0) {
			return mapped(settings, "hurt", walkingSpeed(npcAccess), hurtToken(npc));
		}
		// An unmapped attack keeps resolving instead of returning null, so a model without an
		// attack clip still walks or idles while swinging.
		if (isSwinging(npc)) {
			Decision attack = mapped(settings, "attack", walkingSpeed(npcAccess), attackToken(npc));
			if (attack != null) {
				return attack;
			}
		}
		String customBehavior = customNpcBehavior(npcAccess);
		// Checked with settings.behavior rather than the resolvedBehavior that mapped uses, so
		// only an explicit binding for this exact id makes a custom behavior win.
		if (!customBehavior.isBlank() && hasDirectMapping(settings, customBehavior)) {
			return mapped(settings, customBehavior, walkingSpeed(npcAccess), 0L);
		}
		if (moving && npc.isSprinting()) {
			return mapped(settings, "sprint", walkingSpeed(npcAccess), 0L);
		}
		if (moving) {
			return mapped(settings, "walk", walkingSpeed(npcAccess), 0L);
		}
		return mapped(settings, "idle", walkingSpeed(npcAccess), 0L);
	}

	static boolean isMoving(LivingEntity npc) {
		return npc != null
				&& walkAnimationSpeed(npc) > WALK_ANIMATION_MOVING_THRESHOLD;
	}

	private static float walkAnimationSpeed(LivingEntity npc) {
		return npc == null ? 0.0F : npc.walkAnimation.speed();
	}

	private static Decision mapped(
			NpcModelSettings settings,
			String behavior,
			int walkingSpeed,
			long eventToken) {
		NpcAnimationBinding binding = settings.resolvedBehavior(behavior);
		if (binding == null || binding.clip == null || binding.clip.isBlank()) {
			return null;
		}
		return new Decision(
				behavior,
				binding,
				NpcAnimationSpeed.resolve(walkingSpeed, binding),
				eventToken,
				Integer.MIN_VALUE);
	}

	private static boolean hasDirectMapping(
			NpcModelSettings settings,
			String behavior) {
		NpcAnimationBinding binding = settings.behavior(behavior);
		return binding != null
				&& binding.clip != null
				&& !binding.clip.isBlank();
	}

	private static int walkingSpeed(NpcActorAccess npc) {
		// Clamped to 0..100. For example, 150 gives 100, -3 gives 0, and missing access gives 5.
		return npc == null ? 5 : Math.max(0, Math.min(100, npc.animationWalkingSpeed()));
	}

	private static String customNpcBehavior(NpcActorAccess npc) {
		return npc == null ? "" : Objects.requireNonNullElse(npc.animationBehavior(), "");
	}

	private static boolean isSwinging(LivingEntity npc) {
		return npc != null && npc.isSwinging();
	}

	/**
	 * A non-zero token supplied by the actor access wins. Otherwise the swing's start tick is
	 * estimated. For example, at tick 200 with progress 0.5 of a 6-tick swing this gives
	 * 200-3=197, and at tick 201 with progress 0.667 it gives 201-4=197.
	 */
	private static long attackToken(LivingEntity npc) {
		NpcActorAccess npcAccess = npc == null
				? null
				: NpcActorRegistry.extension(npc)
						.map(actor -> actor.access())
						.orElse(null);
		if (npcAccess != null && npcAccess.animationEventToken() != 0L) {
			return npcAccess.animationEventToken();
		}
		return npc == null || !npc.isSwinging()
				? 0L
				: npc.tickCount
						- Math.round(npc.getSwingAnimation(0F)
								* npc.getCurrentSwing().durationTicks());
	}

	/**
	 * Gives the tick the hurt began. For example, with hurtDuration 10, hurtTime 7 at tick 100
	 * gives 100-3=97, and hurtTime 6 at tick 101 also gives 97. max(0) keeps a hurtTime above
	 * hurtDuration from pushing the token forward.
	 */
	private static long hurtToken(LivingEntity npc) {
		return npc == null
				? 0L
				: npc.tickCount - Math.max(0, npc.hurtDuration - npc.hurtTime);
	}
}
