// Stand-in for Minecraft's Display: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Entities that only show something; they keep their display settings as given. */
public abstract class Display extends Entity {
    /**
     * Display settings live in plain fields in this stub. Minecraft's Display keeps them in
     * synched entity data and decodes the transformation into a structured transform. It also
     * saves more keys, such as brightness, view range, shadow, glow and interpolation, than the
     * four written here.
     */
    private CompoundTag transformation = new CompoundTag();
    private String billboard = "fixed";
    private float width;
    private float height;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Registers nothing, unlike Minecraft's Display, which registers its display settings as
     * synched data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("transformation", CompoundTag.CODEC, transformation.copy());
        output.putString("billboard", billboard);
        output.putFloat("width", width);
        output.putFloat("height", height);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("transformation", CompoundTag.CODEC).ifPresent(tag -> transformation = tag.copy());
        billboard = input.getStringOr("billboard", billboard);
        width = input.getFloatOr("width", width);
        height = input.getFloatOr("height", height);
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;
        private String itemTransform = "none";

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return item;
        }

        public void setItemStack(ItemStack stack) {
            this.item = stack;
        }

        @Override
        public SlotAccess getSlot(int slot) {
            return slot != 0 ? null : new SlotAccess() {
                @Override
                public ItemStack get() {
                    return item;
                }

                @Override
                public boolean set(ItemStack stack) {
                    setItemStack(stack);
                    return true;
                }
            };
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            super.addAdditionalSaveData(output);
            if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
            output.putString("item_display", itemTransform);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            super.readAdditionalSaveData(input);
            input.read("item", ItemStack.CODEC).ifPresent(this::setItemStack);
            itemTransform = input.getStringOr("item_display", itemTransform);
        }
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() {
            return blockState;
        }

        public void setBlockState(BlockState state) {
            this.blockState = state;
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            super.addAdditionalSaveData(output);
            CompoundTag state = new CompoundTag();
            state.putString("Name", BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString());
            if (!blockState.getValues().isEmpty()) {
                CompoundTag properties = new CompoundTag();
                blockState.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
                state.put("Properties", properties);
            }
            output.store("block_state", CompoundTag.CODEC, state);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
            return property.getName((T) value);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            super.readAdditionalSaveData(input);
            input.read("block_state", CompoundTag.CODEC).ifPresent(tag -> {
                Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
                Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
                if (block == null) return;
                BlockState state = block.defaultBlockState();
                CompoundTag properties = tag.getCompoundOrEmpty("Properties");
                for (Property<?> property : state.getProperties()) {
                    Optional<String> value = properties.getString(property.getName());
                    if (value.isPresent()) state = with(state, property, value.get());
                }
                blockState = state;
            });
        }

        private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
            return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
        }
    }
}
