// Stand-in for Minecraft's ItemStack: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.ItemLike;

/** An item, a count and the item's components with this stack's changes on top. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** {id, count, components}: the components are this stack's patch. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            map.put(ops.createString("count"), ops.createInt(stack.getCount()));
            DataComponentPatch patch = stack.getComponentsPatch();
            if (!patch.isEmpty()) {
                DataResult<T> components = DataComponentPatch.CODEC.encodeStart(ops, patch);
                if (components.result().isEmpty()) return DataResult.error(() -> "Cannot encode components of " + stack);
                map.put(ops.createString("components"), components.result().get());
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T idValue = map.get("id");
                Optional<String> id = idValue == null ? Optional.empty() : ops.getStringValue(idValue).result();
                Identifier parsed = id.map(Identifier::tryParse).orElse(null);
                if (parsed == null || !BuiltInRegistries.ITEM.containsKey(parsed)) {
                    return DataResult.error(() -> "Unknown item id: " + id.orElse(""));
                }
                T countValue = map.get("count");
                // Any count is kept, zero or negative included; Minecraft's codec limits count to
                // 1 through 99.
                int count = countValue == null ? 1 : ops.getNumberValue(countValue).result().map(Number::intValue).orElse(1);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(parsed), count);
                T components = map.get("components");
                if (components != null) {
                    Optional<DataComponentPatch> patch = DataComponentPatch.CODEC.parse(ops, components).result();
                    if (patch.isEmpty()) return DataResult.error(() -> "Cannot decode components of " + parsed);
                    stack.applyComponents(patch.get());
                }
                return DataResult.success(Pair.of(stack, input));
            });
        }
    };

    private final Item item;
    private int count;
    /** Present value: set on this stack; empty: removed from this stack. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public int getMaxStackSize() {
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        // Damage is floored at 0 but not capped at the maximum, unlike Minecraft, which clamps it
        // to getMaxDamage().
        return damage == null ? 0 : Math.max(0, damage);
    }

    public int getMaxDamage() {
        Integer max = get(DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    // Components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        if (value == null) return remove(type);
        T previous = get(type);
        if (Objects.equals(value, item.components().get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T previous = get(type);
        if (item.components().get(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        if (isEmpty()) return builder.build();
        for (DataComponentType<?> type : item.components().keySet()) copyInto(builder, type);
        for (DataComponentType<?> type : patch.keySet()) copyInto(builder, type);
        return builder.build();
    }

    private <T> void copyInto(DataComponentMap.Builder builder, DataComponentType<T> type) {
        T value = get(type);
        if (value != null) builder.set(type, value);
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        if (!isEmpty()) patch.forEach((type, value) -> addTo(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void addTo(DataComponentPatch.Builder builder, DataComponentType<T> type, Optional<?> value) {
        if (value.isPresent()) builder.set(type, (T) value.get());
        else builder.remove(type);
    }

    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            DataComponentType<Object> type = (DataComponentType<Object>) entry.getKey();
            if (entry.getValue().isPresent()) set(type, entry.getValue().get());
            else remove(type);
        }
    }

    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) applyOne(components, type);
    }

    private <T> void applyOne(DataComponentMap components, DataComponentType<T> type) {
        set(type, components.get(type));
    }

    // Names and tooltips

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets only; Minecraft also colours the name by rarity and adds an item hover
        // event.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return isEmpty() ? Optional.empty() : getItem().getTooltipImage(this);
    }

    // Comparison

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return isSameItem(a, b) && a.getComponents().equals(b.getComponents());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** A stack is valid while its count fits its stack size and its damage fits its durability. */
    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        // Minecraft first validates the components, for example refusing a stack that is both
        // damageable and stackable; this stub checks only count and damage.
        if (stack.getCount() > stack.getMaxStackSize()) {
            return DataResult.error(() -> "Item stack with stack size of " + stack.getCount() + " was larger than maximum: " + stack.getMaxStackSize());
        }
        if (stack.has(DataComponents.DAMAGE) && stack.getDamageValue() > stack.getMaxDamage() && stack.has(DataComponents.MAX_DAMAGE)) {
            return DataResult.error(() -> "Item damage " + stack.getDamageValue() + " is larger than maximum " + stack.getMaxDamage());
        }
        return DataResult.success(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
