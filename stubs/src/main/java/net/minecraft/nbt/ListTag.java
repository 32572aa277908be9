// Stand-in for Minecraft's ListTag: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    @Override public Tag get(int index) { return list.get(index); }

    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }

    @Override public void add(int index, Tag tag) { list.add(index, tag); }

    @Override public Tag remove(int index) { return list.remove(index); }

    @Override public int size() { return list.size(); }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) copied.add(tag.copy());
        return new ListTag(copied);
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) { return getCompound(index).orElseGet(CompoundTag::new); }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String fallback) { return getString(index).orElse(fallback); }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) { return getInt(index).orElse(fallback); }

    public Optional<Double> getDouble(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int index, double fallback) { return getDouble(index).orElse(fallback); }

    public Optional<Float> getFloat(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asFloat() : Optional.empty();
    }

    public float getFloatOr(int index, float fallback) { return getFloat(index).orElse(fallback); }

    public Optional<ListTag> getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(int index) { return getList(index).orElseGet(ListTag::new); }

    @Override public boolean equals(Object o) { return o instanceof ListTag other && list.equals(other.list); }

    @Override public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
