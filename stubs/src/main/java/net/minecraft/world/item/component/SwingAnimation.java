// Stand-in for Minecraft's SwingAnimation: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item.component;

public record SwingAnimation(Type type, int durationTicks) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    public enum Type {
        NONE,
        WHACK,
        STAB
    }
}
