// Stand-in for Minecraft's LongArrayTag: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }

    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('L');
        return out.append(']').toString();
    }
}
