// Stand-in for Minecraft's DataComponents: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Locale;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

/** The item component types the mod uses, registered under their ids. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", Codec.unit(Unit.INSTANCE));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers",
            viaNbt(DataComponents::writeModifiers, DataComponents::readModifiers));
    /**
     * Here a missing saturation reads as 0 and a negative nutrition is accepted, while Minecraft's
     * food codec requires saturation and rejects negative nutrition.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", viaNbt(food -> {
        CompoundTag tag = new CompoundTag();
        tag.putInt("nutrition", food.nutrition());
        tag.putFloat("saturation", food.saturation());
        if (food.canAlwaysEat()) tag.putBoolean("can_always_eat", true);
        return tag;
    }, tag -> tag instanceof CompoundTag c && c.getInt("nutrition").isPresent()
            ? DataResult.success(new FoodProperties(c.getIntOr("nutrition", 0), c.getFloatOr("saturation", 0.0F), c.getBooleanOr("can_always_eat", false)))
            : DataResult.error(() -> "Not food properties: " + tag)));
    /**
     * Only the slot is written and read here; Minecraft's equippable also carries further fields,
     * such as its equip sound and asset id, which this stub drops.
     */
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", viaNbt(equippable -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("slot", equippable.slot().getName());
        return tag;
    }, tag -> {
        try {
            return DataResult.success(new Equippable(EquipmentSlot.byName(((CompoundTag) tag).getStringOr("slot", ""))));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not an equippable: " + tag);
        }
    }));

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistent(codec).build());
    }

    /** A codec that writes the value as NBT and converts that to the requested form. */
    private static <A> Codec<A> viaNbt(Function<A, Tag> write, Function<Tag, DataResult<A>> read) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(NbtOps.INSTANCE.convertTo(ops, write.apply(input)));
            }

            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply(ops.convertTo(NbtOps.INSTANCE, input)).map(a -> Pair.of(a, input));
            }
        };
    }

    private static Tag writeModifiers(ItemAttributeModifiers modifiers) {
        ListTag list = new ListTag();
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("type", entry.attribute().getRegisteredName());
            tag.putString("id", entry.modifier().id().toString());
            tag.putDouble("amount", entry.modifier().amount());
            tag.putString("operation", entry.modifier().operation().name().toLowerCase(Locale.ROOT));
            tag.putString("slot", entry.slot().getSerializedName());
            list.add(tag);
        }
        return list;
    }

    private static DataResult<ItemAttributeModifiers> readModifiers(Tag tag) {
        if (!(tag instanceof ListTag list)) return DataResult.error(() -> "Not a modifier list: " + tag);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        for (Tag element : list) {
            if (!(element instanceof CompoundTag c)) return DataResult.error(() -> "Not a modifier: " + element);
            Identifier type = Identifier.tryParse(c.getStringOr("type", ""));
            Identifier id = Identifier.tryParse(c.getStringOr("id", ""));
            Holder<Attribute> attribute = type == null ? null : BuiltInRegistries.ATTRIBUTE.get(type).orElse(null);
            if (attribute == null || id == null) return DataResult.error(() -> "Unknown attribute modifier: " + c);
            AttributeModifier.Operation operation = null;
            for (AttributeModifier.Operation o : AttributeModifier.Operation.values()) {
                if (o.name().toLowerCase(Locale.ROOT).equals(c.getStringOr("operation", ""))) operation = o;
            }
            EquipmentSlotGroup slot = EquipmentSlotGroup.ANY;
            for (EquipmentSlotGroup g : EquipmentSlotGroup.values()) {
                if (g.getSerializedName().equals(c.getStringOr("slot", "any"))) slot = g;
            }
            if (operation == null) return DataResult.error(() -> "Unknown modifier operation: " + c);
            // A missing amount reads as 0 here, whereas Minecraft's attribute modifier codec
            // requires the amount field.
            builder.add(attribute, new AttributeModifier(id, c.getDoubleOr("amount", 0.0), operation), slot);
        }
        return DataResult.success(builder.build());
    }
}
