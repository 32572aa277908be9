/*
 * NBT helpers for typed key checks, homogeneous lists and UUIDs stored as four-int arrays. A
 * MapCodec carries a whole CompoundTag through the ValueInput and ValueOutput storage API. Entity
 * load and save go through tag-backed value input and output, with problem reports discarded.
 */
package net.lorvifen.gameeditor.compat;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class DrmNbt {
    private DrmNbt() {}

    /**
     * A missing key gives false. Type 99 accepts any numeric tag; other values must match the tag
     * id exactly.
     */
    public static boolean contains(CompoundTag tag, String key, int type) {
        Tag value = tag.get(key);
        return value != null && (type == 99 ? value instanceof NumericTag : value.getId() == type);
    }

    /**
     * Gives the stored list only when every element has the given id; one mismatch yields a new
     * empty list.
     */
    public static ListTag list(CompoundTag tag, String key, int elementType) {
        ListTag list = tag.getListOrEmpty(key);
        for (Tag element : list) if (element.getId() != elementType) return new ListTag();
        return list;
    }

    /**
     * The four ints run from the most significant word to the least. The low words are read
     * unsigned so their sign cannot spill into the high bits. For example, a word of -1 adds
     * 0xFFFFFFFF rather than setting all 64 bits. A missing key or a length other than 4 throws
     * IllegalArgumentException.
     */
    public static UUID uuid(CompoundTag tag, String key) {
        int[] words = tag.getIntArray(key).filter(values -> values.length == 4)
                .orElseThrow(() -> new IllegalArgumentException("Invalid UUID: " + key));
        return new UUID((long)words[0] << 32 | Integer.toUnsignedLong(words[1]),
                (long)words[2] << 32 | Integer.toUnsignedLong(words[3]));
    }

    public static boolean hasUuid(CompoundTag tag, String key) {
        return tag.getIntArray(key).filter(values -> values.length == 4).isPresent();
    }

    /**
     * UUIDUtil.CODEC writes the four-int array form that uuid and hasUuid read back.
     */
    public static void putUuid(CompoundTag tag, String key, UUID value) {
        tag.store(key, UUIDUtil.CODEC, value);
    }

    /**
     * Decoding rebuilds every input entry as a map, converts it to NBT and requires a compound.
     * Encoding copies each top-level key into the prefix after converting it from NBT. No fixed
     * keys are declared.
     */
    public static final MapCodec<CompoundTag> ROOT_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, MapLike<T> input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, ops.createMap(input.entries()));
            return tag instanceof CompoundTag compound
                    ? DataResult.success(compound)
                    : DataResult.error(() -> "Expected compound root");
        }

        @Override
        public <T> RecordBuilder<T> encode(CompoundTag input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            for (String key : input.keySet())
                prefix.add(key, NbtOps.INSTANCE.convertTo(ops, input.get(key)));
            return prefix;
        }

        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.empty();
        }
    };

    /**
     * A missing or undecodable value gives a new empty compound rather than an error.
     */
    public static CompoundTag read(ValueInput input) {
        return input.read(ROOT_CODEC).orElseGet(CompoundTag::new);
    }

    public static void write(ValueOutput output, CompoundTag tag) {
        output.store(ROOT_CODEC, tag);
    }

    public static void load(Entity entity, CompoundTag tag) {
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), tag));
    }

    /**
     * Merges the entity's id-less save data into the given tag and returns the merged tag.
     */
    public static CompoundTag save(Entity entity, CompoundTag tag) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(output);
        return tag.merge(output.buildResult());
    }

    /**
     * The tag is left untouched when the entity declines to save as a passenger.
     */
    public static boolean savePassenger(Entity entity, CompoundTag tag) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        boolean saved = entity.saveAsPassenger(output);
        if (saved) tag.merge(output.buildResult());
        return saved;
    }
}
