/*
 * Builds currency units from the Create: Numismatics Coin enum by reflection, pairing each coin's
 * item id with its value. A successful result is cached for good. A failed attempt is not cached,
 * so later calls try the reflection again.
 */
package net.lorvifen.gameeditor.compat;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.currency.CurrencySystemDefinition;
import net.minecraft.world.item.ItemStack;

/**
 * Optional Create: Numismatics currency source. Returns nothing unless every declared
 * coin resolves to a non-empty item stack and one coin has the base value 1.
 */
public final class NumismaticsCompat {
    public static final String DISPLAY_NAME = "Create: Numismatics";

    private static final String COIN = "dev.ithundxr.createnumismatics.content.backend.Coin";
    /**
     * Volatile so that a list published by one thread is seen by others; it is written only on
     * success.
     */
    private static volatile List<CurrencySystemDefinition.Unit> cached;

    private NumismaticsCompat() {}

    public static boolean isInstalled() {
        try {
            // Passing false for initialize checks for the class without running its static
            // initializer.
            Class.forName(COIN, false, NumismaticsCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    public static List<CurrencySystemDefinition.Unit> units() {
        if (cached != null) return cached;
        if (!isInstalled()) return List.of();
        try {
            Class<?> coinClass = Class.forName(COIN);
            List<CurrencySystemDefinition.Unit> result = new ArrayList<>();
            boolean hasBase = false;
            // Reads each constant's public value field and asStack method. One non-positive value
            // or one empty or non-ItemStack result abandons the whole list.
            for (Object coin : coinClass.getEnumConstants()) {
                long value = ((Number)coinClass.getField("value").get(coin)).longValue();
                Object asStack = coinClass.getMethod("asStack").invoke(coin);
                if (!(asStack instanceof ItemStack stack) || stack.isEmpty() || value <= 0L) return List.of();
                String id = LorvifenRegistryUtil.itemId(stack.getItem()).toString();
                result.add(new CurrencySystemDefinition.Unit(id, "", value));
                hasBase |= value == 1L;
            }
            if (!hasBase) return List.of();
            // An immutable copy is cached so callers cannot change the shared list.
            return cached = List.copyOf(result);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    public static boolean isAvailable() {
        return !units().isEmpty();
    }
}
