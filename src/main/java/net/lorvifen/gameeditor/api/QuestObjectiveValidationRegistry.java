/*
 * Maps an objective type string to a validator that adds findings to a quest validation report.
 * The map is a ConcurrentHashMap, so registration and lookup take no lock.
 */
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.quest.QuestDefinition;
import net.lorvifen.gameeditor.quest.QuestValidationReport;

public final class QuestObjectiveValidationRegistry {
    private static final Map<String, Validator> VALUES = new ConcurrentHashMap<>();

    private QuestObjectiveValidationRegistry() {
    }

    public static void register(String type, Validator validator) {
        // Any second registration for a type throws, even with the same validator; a null
        // validator throws NullPointerException.
        if (VALUES.putIfAbsent(type, Objects.requireNonNull(validator)) != null) {
            throw new IllegalStateException("Duplicate objective validator: " + type);
        }
    }

    public static void validate(
            QuestDefinition.Objective objective,
            String path,
            QuestValidationReport report) {
        // Looks up the type exactly as stored, without trimming or case folding; objectives with
        // no validator are left unchecked.
        Validator validator = VALUES.get(objective.type());
        if (validator != null) {
            validator.validate(objective, path, report);
        }
    }

    @FunctionalInterface
    public interface Validator {
        void validate(
                QuestDefinition.Objective objective,
                String path,
                QuestValidationReport report);
    }
}
