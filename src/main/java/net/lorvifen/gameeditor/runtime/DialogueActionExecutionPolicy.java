package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Resolves dialogue action execution priority without coupling the policy to live player/entity APIs.
 *
 * <p>Every action is applied in JSON-array order, and the first action that yields a navigation
 * result decides the outcome. Side effect actions still execute regardless of their position.</p>
 */
final class DialogueActionExecutionPolicy {
    private DialogueActionExecutionPolicy() {
    }

    /**
     * Executes every non-navigation action while letting the first navigation action own the outcome.
     */
    static <T> T resolve(
            JsonArray actions,
            T noNavigation,
            Predicate<T> isNavigation,
            Function<JsonObject, T> builtInNavigationResolver,
            Function<JsonObject, T> sideEffectExecutor) {
        Objects.requireNonNull(isNavigation, "isNavigation");
        Objects.requireNonNull(builtInNavigationResolver, "builtInNavigationResolver");
        Objects.requireNonNull(sideEffectExecutor, "sideEffectExecutor");

        // noNavigation is returned when actions is null or empty, or when nothing yields a
        // navigation result.
        T selectedNavigation = noNavigation;
        boolean hasSelectedNavigation = false;
        if (actions == null) {
            return selectedNavigation;
        }
        for (JsonElement element : actions) {
            // Entries that are not objects are skipped without effect.
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject action = element.getAsJsonObject();
            String type = string(action, "type");
            // A missing or non-text type reads as "" and goes to the side-effect executor. Any
            // result that executor returns may still count as navigation.
            T candidate = isBuiltInNavigation(type)
                    ? builtInNavigationResolver.apply(action)
                    : sideEffectExecutor.apply(action);
            // Later navigation actions still run, but their results are discarded. The first
            // navigation result wins.
            if (!hasSelectedNavigation && candidate != null && isNavigation.test(candidate)) {
                selectedNavigation = candidate;
                hasSelectedNavigation = true;
            }
        }
        return selectedNavigation;
    }

    private static boolean isBuiltInNavigation(String type) {
        return "close".equals(type)
                || "go_bank".equals(type)
                || "go_shop".equals(type)
                || "go_teleporter".equals(type)
                || "goto".equals(type);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return "";
        }
        try {
            return value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
