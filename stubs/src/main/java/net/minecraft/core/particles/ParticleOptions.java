// Stand-in for Minecraft's ParticleOptions: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.core.particles;

/** What a particle to be shown is. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
