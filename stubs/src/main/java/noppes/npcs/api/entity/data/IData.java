// Stand-in for CustomNPCs' IData: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.entity.data;

/** Script-visible key/value data. */
public interface IData {
    void put(String key, Object value);

    Object get(String key);

    void remove(String key);

    boolean has(String key);

    String[] getKeys();

    void clear();
}
