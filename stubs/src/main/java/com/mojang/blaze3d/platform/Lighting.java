// Stand-in for Minecraft's Lighting: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.platform;

/** Which light setup is in use; nothing is lit here. */
public class Lighting {
    private Entry current = Entry.LEVEL;

    public void setupFor(Entry entry) { current = entry; }

    public Entry current() { return current; }

    public enum Entry {
        LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN
    }
}
