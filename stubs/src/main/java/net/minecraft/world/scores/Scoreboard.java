// Stand-in for Minecraft's Scoreboard: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Objectives by name and each holder's score on them. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective addObjective(String name, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.values().forEach(map -> map.remove(objective));
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> holderScores = scores.get(holder.getScoreboardName());
        return holderScores == null ? null : holderScores.get(objective);
    }

    public Score getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).computeIfAbsent(objective, k -> new Score());
    }
}
