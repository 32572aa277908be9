// Stand-in for CustomNPCs' script data: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.wrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import noppes.npcs.api.entity.data.IData;

/** Script data held in a map. */
public class MapData implements IData {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public void put(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public String[] getKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public void clear() {
        values.clear();
    }
}
