/*
 * Carries what the condition editor needs to open, and fills in defaults in its compact
 * constructor. The defaults are a translatable title, the group as returned by
 * DialogueConditionGroup.normalizeCopy, and a do-nothing apply callback.
 */
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Extension-facing request used to open Core's condition editor.
 */
public record ConditionEditorOpenRequest(Component title,
        JsonObject conditionGroup,
        boolean ftbCompatibilityEnabled,
        Screen returnScreen,
        Consumer<JsonObject> onApply) {
    public ConditionEditorOpenRequest {
        title = title == null ? Component.translatable("screen.lorvifen.condition_editor.title") : title;
        conditionGroup = DialogueConditionGroup.normalizeCopy(conditionGroup);
        // A null callback becomes a no-op, so the editor can call onApply without a null check.
        onApply = onApply == null ? result -> {
        } : onApply;
    }

    public static ConditionEditorOpenRequest create(JsonObject conditionGroup,
            Screen returnScreen,
            Consumer<JsonObject> onApply) {
        // FTB compatibility is off here, and returnScreen is passed through without a default.
        return new ConditionEditorOpenRequest(null, conditionGroup, false, returnScreen, onApply);
    }
}
