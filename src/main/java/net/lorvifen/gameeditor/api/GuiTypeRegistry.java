/*
 * Keeps GUI type descriptors in a static map keyed by normalized id, and every method locks on the
 * class. register stores each id once, and get finds a descriptor by any spelling that normalizes
 * to the same key. all and selectable return sorted, unmodifiable snapshots.
 */
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.gameeditor.layout.LayoutDomain;

/** サードパーティがエディタのGUI選択画面に項目を追加するためのstatic登録口。 */
public final class GuiTypeRegistry {
    private static final Map<String, GuiTypeDescriptor> TYPES = new LinkedHashMap<>();

    private GuiTypeRegistry() {
    }

    public static synchronized void register(GuiTypeDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("GUI type descriptor is null");
        }
        String id = LayoutDomain.normalizeGuiType(descriptor.id());
        GuiTypeDescriptor existing = TYPES.get(id);
        if (existing != null) {
            // 同一内容の再登録は無視し、内容が異なる重複登録は拒否する。
            if (existing.equals(descriptor)) {
                return;
            }
            throw new IllegalStateException("GUI type is already registered: " + id);
        }
        TYPES.put(id, descriptor);
    }

    public static synchronized Optional<GuiTypeDescriptor> get(String id) {
        return Optional.ofNullable(TYPES.get(LayoutDomain.normalizeGuiType(id)));
    }

    /**
     * Orders by sortOrder ascending, then by id, so sortOrder 10 lists before 1000 and ties fall
     * back to id order.
     */
    public static synchronized List<GuiTypeDescriptor> all() {
        return TYPES.values().stream()
                .sorted(Comparator.comparingInt(GuiTypeDescriptor::sortOrder)
                        .thenComparing(GuiTypeDescriptor::id))
                .toList();
    }

    /**
     * Keeps the order from all(); the nested call takes the same lock again, which Java allows.
     */
    public static synchronized List<GuiTypeDescriptor> selectable() {
        return all().stream().filter(GuiTypeDescriptor::selectable).toList();
    }

}
