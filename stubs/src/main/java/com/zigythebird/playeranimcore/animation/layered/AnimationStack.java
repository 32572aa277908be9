// Stand-in for PlayerAnimationLib's AnimationStack: a plain replacement so this mod runs here; not PlayerAnimationLib's code.
package com.zigythebird.playeranimcore.animation.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Animation layers ordered by priority (lowest first). */
public class AnimationStack implements IAnimation {
    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(entry -> entry.animation() == layer);
    }

    public List<IAnimation> getLayers() {
        return layers.stream().map(Layer::animation).toList();
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(entry -> entry.animation().isActive());
    }

    private record Layer(int priority, IAnimation animation) {
    }
}
