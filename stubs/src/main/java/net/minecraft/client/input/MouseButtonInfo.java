// Stand-in for Minecraft's MouseButtonInfo: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.input;

/** Button number (1 left, 3 right, 2 middle) and modifier bits of a mouse press. */
public record MouseButtonInfo(int button, int modifiers) {
}
