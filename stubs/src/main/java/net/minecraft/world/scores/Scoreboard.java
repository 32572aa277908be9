// Stand-in for Minecraft's Scoreboard: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Objectives by name and each holder's score on them. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> holderScores = scores.get(holder.getScoreboardName());
        return holderScores == null ? null : holderScores.get(objective);
    }
}
