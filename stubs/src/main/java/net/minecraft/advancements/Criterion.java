// Stand-in for Minecraft's Criterion: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

/** One condition of an advancement, described by its trigger's settings. */
public record Criterion<T>(T triggerInstance) {
}
