// Stand-in for Minecraft's AdvancementTree: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The known advancements linked to their parents; one whose parent is missing is left out. */
public class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();

    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> pending = new ArrayList<>(holders);
        boolean added = true;
        while (!pending.isEmpty() && added) {
            added = pending.removeIf(this::tryInsert);
        }
    }

    private boolean tryInsert(AdvancementHolder holder) {
        AdvancementNode parent = holder.value().parent().map(nodes::get).orElse(null);
        if (parent == null && holder.value().parent().isPresent()) return false;
        AdvancementNode node = new AdvancementNode(holder, parent);
        if (parent != null) parent.addChild(node);
        nodes.put(holder.id(), node);
        return true;
    }

    public void clear() { nodes.clear(); }

    public Collection<AdvancementNode> nodes() { return nodes.values(); }

    public AdvancementNode get(Identifier id) { return nodes.get(id); }

    public AdvancementNode get(AdvancementHolder holder) { return nodes.get(holder.id()); }
}
