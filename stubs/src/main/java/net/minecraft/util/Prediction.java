// Stand-in for Minecraft's Prediction: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util;

/** Whether an action is also predicted on the client or done on the server only. */
public enum Prediction {
    SERVER_ONLY
}
