package net.lorvifen.gameeditor.skill;

import java.util.Locale;

import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Public effect queries for custom skill scripts. */
public final class NpcEffectScriptApi {
    /** Returns whether the target has at least one instance of the named effect. */
    public boolean has(Object target, String id) {
        return instance(target, id) != null;
    }

    /** Remaining effect duration in Minecraft ticks, or 0 when absent. */
    public int remainingTicks(Object target, String id) {
        MobEffectInstance instance = instance(target, id);
        return instance == null ? 0 : instance.getDuration();
    }

    /** Remaining effect duration in seconds, -1 when it is infinite, or 0 when absent. */
    public double remainingSeconds(Object target, String id) {
        int ticks = remainingTicks(target, id);
        // A negative duration is reported as infinite. Ticks run at 20 per second, so 50 ticks
        // gives 2.5 seconds.
        return ticks < 0 ? -1.0D : ticks / 20.0D;
    }

    /** Amplifier where level I is 0, or -1 when absent. */
    public int amplifier(Object target, String id) {
        MobEffectInstance instance = instance(target, id);
        return instance == null ? -1 : instance.getAmplifier();
    }

    /** Human-facing amplifier, or 0 when absent. */
    public int level(Object target, String id) {
        int amplifier = amplifier(target, id);
        // The level is the amplifier plus one, so amplifier 0 reports level 1. An absent effect
        // (-1) reports 0.
        return amplifier < 0 ? 0 : amplifier + 1;
    }

    /** Short alias for {@link #remainingTicks(Object, String)}. */
    public int ticks(Object target, String id) {
        return remainingTicks(target, id);
    }

    /** Short alias for {@link #remainingSeconds(Object, String)}. */
    public double seconds(Object target, String id) {
        return remainingSeconds(target, id);
    }

    private static MobEffectInstance instance(Object target, String id) {
        LivingEntity living = NpcModelApi.resolveTarget(target);
        Holder<MobEffect> effect = effect(id);
        // An unresolved target and an unknown effect id both read as an absent effect, never as an
        // error.
        return living == null || effect == null ? null : living.getEffect(effect);
    }

    private static Holder<MobEffect> effect(String id) {
        // Ids are trimmed and lowercased with the ROOT locale so " Speed " matches the registry
        // key.
        String normalized = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) return null;
        // A bare name gets the minecraft namespace, so "speed" becomes "minecraft:speed".
        if (normalized.indexOf(':') < 0) normalized = "minecraft:" + normalized;
        try {
            // If parse rejects a malformed id, the exception is swallowed and the id counts as
            // unknown.
            return BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(normalized))
                    .orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
