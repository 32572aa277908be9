// Stand-in for Minecraft's KeyboardHandler: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

/** Keeps the clipboard text. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
