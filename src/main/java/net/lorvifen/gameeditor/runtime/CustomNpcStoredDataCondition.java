/*
 * Evaluates a cnpc_stored_data dialogue condition, which tests a stored value read for a key in
 * the player, context entity or world scope. test pulls the scope, key and operator from the
 * condition JSON and normalizes them, reads the value through the stored-data access layer, and
 * passes the result to evaluate. evaluate turns the read status and operator into a boolean,
 * comparing as numbers or strings depending on the value type. An unrecognized scope, operator or
 * value type, a blank key, or an unparseable number makes the condition false.
 */
package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.compat.CustomNpcStoredDataAccess;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CustomNpcStoredDataCondition {
    public static final String TYPE = "cnpc_stored_data";

    private CustomNpcStoredDataCondition() {
    }

    public static boolean test(ServerPlayer player, LivingEntity contextEntity, JsonObject condition) {
        if (player == null || condition == null) {
            return false;
        }
        // Scope defaults to player; context_entity fails when there is no entity to read from.
        String scope = normalizeScope(DialogueDocument.string(condition, "scope", "player"));
        if (scope == null || ("context_entity".equals(scope) && contextEntity == null)) {
            return false;
        }
        String key = DialogueDocument.string(condition, "key", "").trim();
        if (key.isBlank()) {
            return false;
        }
        // The operator defaults to exists and is trimmed and matched case-insensitively, so "
        // EXISTS " is accepted.
        String op = normalizeOperator(DialogueDocument.string(condition, "op", "exists"));
        if (op == null) {
            return false;
        }
        CustomNpcStoredDataAccess.ReadResult result = CustomNpcStoredDataAccess.read(player, contextEntity, scope, key);
        return evaluate(result, op, DialogueDocument.string(condition, "valueType", "auto"), DialogueDocument.string(condition, "value", ""));
    }

    public static boolean evaluate(CustomNpcStoredDataAccess.ReadResult result, String operator, String valueType, String expected) {
        String op = normalizeOperator(operator);
        if (result == null || op == null) {
            return false;
        }
        // Unavailable and error reads fail every operator, including not_exists, so a broken read
        // never satisfies a negative check.
        if (result.status() == CustomNpcStoredDataAccess.Status.UNAVAILABLE
                    || result.status() == CustomNpcStoredDataAccess.Status.ERROR) {
            return false;
        }
        // A missing key passes only not_exists.
        if (result.status() == CustomNpcStoredDataAccess.Status.MISSING) {
            return "not_exists".equals(op);
        }
        if ("exists".equals(op)) {
            return true;
        }
        if ("not_exists".equals(op)) {
            return false;
        }

        Object actual = result.value();
        // Any other stored type passes exists but fails every comparison operator.
        if (!(actual instanceof Number) && !(actual instanceof CharSequence)) {
            return false;
        }
        String mode = normalizeValueType(valueType);
        if (mode == null) {
            return false;
        }
        // Example: a stored Integer 5 under auto compares as numbers, so an expected "5.0" passes
        // ==. A stored string "5" compares as strings, so "5.0" fails ==.
        if ("auto".equals(mode)) {
            mode = actual instanceof Number ? "number" : "string";
        }
        // Both sides must parse to finite doubles; "abc", NaN or Infinity make every operator
        // false here, including !=.
        if ("number".equals(mode)) {
            Double actualNumber = finiteDouble(actual);
            Double expectedNumber = finiteDouble(expected);
            return actualNumber != null && expectedNumber != null && compareNumbers(actualNumber, expectedNumber, op);
        }
        String actualString = actual instanceof CharSequence sequence ? sequence.toString() : String.valueOf(actual);
        String expectedString = expected == null ? "" : expected;
        // The string match is exact and case-sensitive, and ordering operators always give false.
        return switch (op) {
            case "==" -> actualString.equals(expectedString);
            case "!=" -> !actualString.equals(expectedString);
            default -> false;
        };
    }

    private static boolean compareNumbers(double actual, double expected, String op) {
        return switch (op) {
            // Double.compare treats -0.0 and 0.0 as unequal, so == is false between them.
            case "==" -> Double.compare(actual, expected) == 0;
            case "!=" -> Double.compare(actual, expected) != 0;
            case ">" -> actual > expected;
            case ">=" -> actual >= expected;
            case "<" -> actual < expected;
            case "<=" -> actual <= expected;
            default -> false;
        };
    }

    /**
     * Numbers convert directly; anything else is parsed from its trimmed text, so " 3.5 " gives
     * 3.5, while null becomes the text "null" and fails to parse.
     */
    private static Double finiteDouble(Object value) {
        try {
            double parsed = value instanceof Number number
                    ? number.doubleValue()
                    : Double.parseDouble(String.valueOf(value).trim());
            return Double.isFinite(parsed) ? parsed : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String normalizeScope(String value) {
        String clean = normalize(value);
        return switch (clean) {
            case "player", "context_entity", "world" -> clean;
            default -> null;
        };
    }

    private static String normalizeValueType(String value) {
        String clean = normalize(value);
        return switch (clean) {
            case "auto", "string", "number" -> clean;
            default -> null;
        };
    }

    private static String normalizeOperator(String value) {
        String clean = normalize(value);
        return switch (clean) {
            case "exists", "not_exists", "==", "!=", ">", ">=", "<", "<=" -> clean;
            default -> null;
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
