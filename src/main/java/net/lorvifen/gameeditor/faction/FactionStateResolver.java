package net.lorvifen.gameeditor.faction;

import java.util.List;

/**
 * Works out a faction's state for a number of points, under the faction's state profile (its
 * override, or the global one).
 */
public final class FactionStateResolver {
    private FactionStateResolver() {
    }

    /**
     * Native mode follows the faction's own thresholds: friendly from friendlyPoints, unfriendly
     * below neutralPoints, neutral between. Custom mode picks the highest state whose minPoints is
     * at most the points; points below every state count as the lowest one.
     */
    public static Result resolve(FactionSettings settings, CustomNpcFactionAdapter.FactionDefinition faction, int points) {
        FactionSettings.StateProfile profile = settings.stateProfile(faction.id());
        if (profile.customMode()) {
            List<FactionSettings.StateDefinition> states = profile.states();
            int index = 0;
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i).minPoints() <= points) index = i;
            }
            FactionSettings.StateDefinition state = states.get(index);
            FactionSettings.StateDefinition next = index + 1 < states.size() ? states.get(index + 1) : null;
            return result(points, state.id(), state.name(), state.color(), state.description(), state.minPoints(),
                    next == null ? null : next.minPoints(), next == null ? null : next.id(),
                    next == null ? null : next.name(), next == null ? null : next.color());
        }
        // The unfriendly state has no lower threshold; friendly has no next state.
        if (points >= faction.friendlyPoints()) {
            return nativeResult(profile, points, "friendly", faction.friendlyPoints(), null, null);
        }
        if (points < faction.neutralPoints()) {
            return nativeResult(profile, points, "unfriendly", null, "neutral", faction.neutralPoints());
        }
        return nativeResult(profile, points, "neutral", faction.neutralPoints(), "friendly", faction.friendlyPoints());
    }

    /** The RGB part of a color as "#RRGGBB": 0x8DB7FF gives "#8DB7FF". */
    public static String hexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static Result nativeResult(FactionSettings.StateProfile profile, int points, String id, Integer minPoints,
                                       String nextId, Integer nextMinPoints) {
        FactionSettings.NativeState state = profile.nativeState(id);
        FactionSettings.NativeState next = nextId == null ? null : profile.nativeState(nextId);
        return result(points, id, state.name(), state.color(), state.description(), minPoints, nextMinPoints,
                nextId, next == null ? null : next.name(), next == null ? null : next.color());
    }

    /**
     * Progress runs from the state's threshold (0 without one) to the next state's: 0.0 to 1.0,
     * and 1.0 in the top state. Example: min 100, next 250, 160 points gives 0.4.
     */
    private static Result result(int points, String id, String name, String color, String description,
                                 Integer minPoints, Integer nextMinPoints, String nextId, String nextName,
                                 String nextColor) {
        double progress = 1.0D;
        int pointsToNext = 0;
        if (nextMinPoints != null) {
            long from = minPoints == null ? 0L : minPoints;
            long span = (long) nextMinPoints - from;
            progress = span <= 0L ? 0.0D : Math.max(0.0D, Math.min(1.0D, (points - from) / (double) span));
            pointsToNext = (int) Math.max(0L, (long) nextMinPoints - points);
        }
        return new Result(id, name, color, description, minPoints, nextMinPoints,
                nextId == null ? "" : nextId, nextName == null ? "" : nextName, nextColor == null ? "" : nextColor,
                progress, pointsToNext);
    }

    /**
     * nextMinPoints is null in the top state, and its next id, name and color are blank. minPoints
     * is null for a native unfriendly state.
     */
    public record Result(String id, String name, String color, String description, Integer minPoints,
                         Integer nextMinPoints, String nextId, String nextName, String nextColor,
                         double progress, int pointsToNext) {
    }
}
