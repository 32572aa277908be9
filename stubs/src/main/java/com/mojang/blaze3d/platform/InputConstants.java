// Stand-in for Minecraft's InputConstants: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keys and the keyboard's state. The KEY_ numbers are the GLFW key numbers; key events and key
 * mappings use the event key codes (see {@link KeyEvent}).
 */
public final class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    /** Whether the key (event key code) is held down. */
    public static boolean isKeyDown(int key) {
        synchronized (DOWN) {
            return DOWN.contains(key);
        }
    }

    /** Records a key (event key code) going down or up. */
    public static void setKeyDown(int key, boolean down) {
        synchronized (DOWN) {
            if (down) DOWN.add(key);
            else DOWN.remove(key);
        }
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD, MOUSE;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return type.name().toLowerCase() + "." + value; }

        @Override public boolean equals(Object o) {
            return o instanceof Key other && other.type == type && other.value == value;
        }

        @Override public int hashCode() { return Objects.hash(type, value); }

        @Override public String toString() { return getName(); }
    }
}
