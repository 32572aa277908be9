// Stand-in for Minecraft's MobEffectInstance: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /**
     * Only counts the duration down and applies no effect, unlike Minecraft's tick; a negative
     * duration is never changed.
     */
    public boolean tick() {
        if (duration > 0) duration--;
        return duration != 0;
    }
}
