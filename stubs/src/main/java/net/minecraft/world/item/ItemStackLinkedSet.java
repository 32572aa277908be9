// Stand-in for Minecraft's ItemStackLinkedSet: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ItemStackLinkedSet {
    private ItemStackLinkedSet() {
    }

    /** Insertion-ordered; two stacks count as one when item and components match (count aside). */
    public static Set<ItemStack> createTypeAndComponentsSet() {
        return new AbstractSet<>() {
            private final Map<Object, ItemStack> map = new LinkedHashMap<>();

            private Object key(Object o) {
                return o instanceof ItemStack stack ? java.util.List.of(stack.getItem(), stack.getComponents()) : o;
            }

            @Override
            public boolean add(ItemStack stack) {
                return map.putIfAbsent(key(stack), stack) == null;
            }

            @Override
            public boolean contains(Object o) {
                return map.containsKey(key(o));
            }

            @Override
            public boolean remove(Object o) {
                return map.remove(key(o)) != null;
            }

            @Override
            public Iterator<ItemStack> iterator() {
                return map.values().iterator();
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
