// Stand-in for Minecraft's TagValueInput: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Reads from a CompoundTag through the codecs given. */
public class TagValueInput implements ValueInput {
    /**
     * The reporter is passed on to children but never reported to; Minecraft's TagValueInput
     * reports failed decodes to it.
     */
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, HolderLookup.Provider lookup, DynamicOps<Tag> ops, CompoundTag input) {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, lookup.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        // A failed parse gives empty here without any report.
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return ops.getMap(input).flatMap(map -> codec.decode(ops, map)).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.get(key) instanceof CompoundTag child ? Optional.of(new TagValueInput(problemReporter, lookup, ops, child)) : Optional.empty();
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(problemReporter, lookup, ops, new CompoundTag()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        if (!(input.get(key) instanceof ListTag list)) return Optional.empty();
        List<ValueInput> children = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof CompoundTag compound) children.add(new TagValueInput(problemReporter, lookup, ops, compound));
        }
        return Optional.of(new ValueInputList() {
            @Override public boolean isEmpty() { return children.isEmpty(); }
            @Override public Stream<ValueInput> stream() { return children.stream(); }
            @Override public Iterator<ValueInput> iterator() { return children.iterator(); }
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ValueInputList() {
            @Override public boolean isEmpty() { return true; }
            @Override public Stream<ValueInput> stream() { return Stream.empty(); }
            @Override public Iterator<ValueInput> iterator() { return java.util.Collections.emptyIterator(); }
        });
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        if (!(input.get(key) instanceof ListTag list)) return Optional.empty();
        List<T> values = new ArrayList<>();
        for (Tag tag : list) codec.parse(ops, tag).result().ifPresent(values::add);
        return Optional.of(typed(values));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(List.of()));
    }

    private static <T> TypedInputList<T> typed(List<T> values) {
        return new TypedInputList<>() {
            @Override public boolean isEmpty() { return values.isEmpty(); }
            @Override public Stream<T> stream() { return values.stream(); }
            @Override public Iterator<T> iterator() { return values.iterator(); }
        };
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }
    @Override public int getShortOr(String key, short fallback) { return input.getShortOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
