/*
 * Immutable description of an apply target, normalized in the compact constructor. Optional fields
 * become trimmed, lowercased strings with "" for absent, which lets the has* checks and
 * sharesBindingWith simply test for blank.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Locale;

public record ApplyTargetDescriptor(String id,
        String buttonLabel,
        String actionName,
        String serverJsonKind,
        String editorId,
        String applyActionId,
        String removeActionId,
        String bindingGroup,
        int sortOrder) {
    /**
     * With no binding group given, the group is "", so this descriptor never shares a binding with
     * any other.
     */
    public ApplyTargetDescriptor(String id,
            String buttonLabel,
            String actionName,
            String serverJsonKind,
            String editorId,
            String applyActionId,
            String removeActionId,
            int sortOrder) {
        this(id, buttonLabel, actionName, serverJsonKind, editorId, applyActionId,
                removeActionId, "", sortOrder);
    }

    public ApplyTargetDescriptor {
        id = normalizeId(id);
        // Order matters: buttonLabel falls back to the already-normalized id, and actionName falls
        // back to that label. An id of "My Target" with no labels gives id, label and action name
        // all "my_target".
        buttonLabel = buttonLabel == null || buttonLabel.isBlank() ? id : buttonLabel.trim();
        actionName = actionName == null || actionName.isBlank() ? buttonLabel : actionName.trim();
        serverJsonKind = normalizeOptional(serverJsonKind);
        editorId = normalizeOptional(editorId);
        applyActionId = normalizeOptional(applyActionId);
        removeActionId = normalizeOptional(removeActionId);
        bindingGroup = normalizeOptional(bindingGroup);
    }

    public boolean hasServerJson() {
        return !serverJsonKind.isBlank();
    }

    public boolean hasGenericApplyAction() {
        return !editorId.isBlank() && !applyActionId.isBlank();
    }

    public boolean hasGenericRemoveAction() {
        return !editorId.isBlank() && !removeActionId.isBlank();
    }

    /**
     * Returns whether both descriptors share the same non-blank binding group.
     */
    public boolean sharesBindingWith(ApplyTargetDescriptor other) {
        // A blank group on this side returns false even if the other group is also blank.
        return other != null && !bindingGroup.isBlank()
                && bindingGroup.equals(other.bindingGroup());
    }

    private static String normalizeId(String value) {
        // Characters outside a-z, 0-9, underscore, dot, colon and hyphen become underscores, so "
        // Foo Bar!" becomes "foo_bar_". This can only be blank when the input was null or
        // whitespace.
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("apply target id is blank");
        }
        return clean;
    }

    private static String normalizeOptional(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
