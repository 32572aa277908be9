// Stand-in for Minecraft's KeyMapping: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * A named action bound to a key. Pressing the key counts a click, taken back one at a time by
 * {@link #consumeClick()}, and holds it down until released. Every mapping made is known by name.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    /** A press of the key: each active mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key) && mapping.keyConflictContext.isActive()) mapping.clickCount++;
        }
    }

    /** The key going down or up: each mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isDown() { return isDown && keyConflictContext.isActive(); }
    public void setDown(boolean down) { this.isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public boolean isActiveAndMatches(InputConstants.Key other) {
        return other != null && other.equals(key) && keyConflictContext.isActive();
    }

    public void setKeyConflictContext(IKeyConflictContext context) { this.keyConflictContext = context; }
    public IKeyConflictContext getKeyConflictContext() { return keyConflictContext; }

    /** Whether both are bound to the same key in contexts that clash. */
    public boolean same(KeyMapping other) {
        return key.equals(other.key) && keyConflictContext.conflicts(other.keyConflictContext);
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.id().toString().compareTo(other.category.id().toString());
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    /** A group of key mappings, shown under one heading. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (SORT_ORDER) {
                if (SORT_ORDER.contains(category)) throw new IllegalArgumentException("Category already registered: " + id);
                SORT_ORDER.add(category);
            }
            return category;
        }

        public static List<Category> sortOrder() {
            synchronized (SORT_ORDER) {
                return Collections.unmodifiableList(new ArrayList<>(SORT_ORDER));
            }
        }
    }
}
