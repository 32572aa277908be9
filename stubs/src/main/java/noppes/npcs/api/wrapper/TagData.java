// Stand-in for CustomNPCs' stored script data: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.wrapper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import noppes.npcs.api.entity.data.IData;

/** Script data written into a compound tag: numbers as doubles, anything else as text. */
public class TagData implements IData {
    private final CompoundTag tag;

    public TagData(CompoundTag tag) {
        this.tag = tag;
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) tag.remove(key);
        else if (value instanceof Number number) tag.putDouble(key, number.doubleValue());
        else tag.putString(key, value.toString());
    }

    @Override
    public Object get(String key) {
        Tag value = tag.get(key);
        if (value == null) return null;
        if (value instanceof NumericTag) return value.asDouble().orElse(null);
        return value.asString().orElse(null);
    }

    @Override
    public void remove(String key) {
        tag.remove(key);
    }

    @Override
    public boolean has(String key) {
        return tag.contains(key);
    }

    @Override
    public String[] getKeys() {
        return tag.keySet().toArray(new String[0]);
    }

    @Override
    public void clear() {
        for (String key : getKeys()) tag.remove(key);
    }
}
