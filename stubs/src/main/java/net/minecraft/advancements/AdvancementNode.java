// Stand-in for Minecraft's AdvancementNode: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** An advancement's place in the tree: its parent and children. */
public final class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    private final Set<AdvancementNode> children = new LinkedHashSet<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }

    public AdvancementHolder holder() { return holder; }

    public Advancement advancement() { return holder.value(); }

    public AdvancementNode parent() { return parent; }

    public Iterable<AdvancementNode> children() { return children; }

    void addChild(AdvancementNode child) { children.add(child); }
}
