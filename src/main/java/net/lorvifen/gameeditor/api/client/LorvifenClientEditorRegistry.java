/*
 * Holds three opener tables keyed by trimmed, lowercased editor id: plain openers, source-mode
 * openers and target openers. Registration throws on a null opener and quietly skips ids that
 * DrmExtensionOwnership.accepts turns down. The open methods look up an opener, run it outside the
 * lock, and return whether one ran. openSource falls back to the plain opener.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.gameeditor.api.DrmExtensionOwnership;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/**
 * Registry used by external client extensions to open Core-owned entity editors.
 */
public final class LorvifenClientEditorRegistry {
    private static final Map<String, EditorOpenAction> OPENERS = new LinkedHashMap<>();
    private static final Map<String, EditorSourceOpenAction> SOURCE_OPENERS = new LinkedHashMap<>();
    private static final Map<String, EditorOpenAction> TARGET_OPENERS = new LinkedHashMap<>();

    private LorvifenClientEditorRegistry() {
    }

    public static synchronized void register(String editorId, EditorOpenAction opener) {
        if (opener == null) {
            throw new IllegalArgumentException("editor opener is null");
        }
        // The null check comes first, so a null opener throws even for an id that would be turned
        // down. A refused id returns without any error, leaving the table unchanged.
        if (!DrmExtensionOwnership.accepts(editorId)) {
            return;
        }
        // A second opener for the same id replaces the first.
        OPENERS.put(normalize(editorId), opener);
    }

    public static synchronized void registerSource(String editorId, EditorSourceOpenAction opener) {
        if (opener == null) {
            throw new IllegalArgumentException("editor source opener is null");
        }
        if (!DrmExtensionOwnership.accepts(editorId)) {
            return;
        }
        SOURCE_OPENERS.put(normalize(editorId), opener);
    }

    public static synchronized void registerTarget(String editorId, EditorOpenAction opener) {
        if (opener == null) {
            throw new IllegalArgumentException("editor target opener is null");
        }
        if (!DrmExtensionOwnership.accepts(editorId)) {
            return;
        }
        TARGET_OPENERS.put(normalize(editorId), opener);
    }

    public static synchronized Optional<EditorOpenAction> get(String editorId) {
        return Optional.ofNullable(OPENERS.get(normalize(editorId)));
    }

    public static synchronized Optional<EditorSourceOpenAction> getSource(String editorId) {
        return Optional.ofNullable(SOURCE_OPENERS.get(normalize(editorId)));
    }

    public static synchronized Optional<EditorOpenAction> getTarget(String editorId) {
        return Optional.ofNullable(TARGET_OPENERS.get(normalize(editorId)));
    }

    public static boolean open(String editorId, int entityId, DialogueDocument document) {
        Optional<EditorOpenAction> opener = get(editorId);
        opener.ifPresent(action -> action.open(entityId, document));
        return opener.isPresent();
    }

    public static boolean openSource(String editorId, int entityId, DialogueDocument document,
            String sourceMode) {
        Optional<EditorSourceOpenAction> source = getSource(editorId);
        if (source.isPresent()) {
            // The source mode is normalized too, so a null mode reaches the opener as "".
            source.get().open(entityId, document, normalize(sourceMode));
            return true;
        }
        // With no source opener, the source mode is dropped and the plain opener is tried. The
        // result is false only when neither exists.
        return open(editorId, entityId, document);
    }

    /**
     * Unlike openSource, this does not fall back to the plain opener.
     */
    public static boolean openTarget(String editorId, int entityId, DialogueDocument document) {
        Optional<EditorOpenAction> opener = getTarget(editorId);
        opener.ifPresent(action -> action.open(entityId, document));
        return opener.isPresent();
    }

    /**
     * Unlike the descriptor ids, no characters are replaced here, so "my tab" and "my_tab" are
     * different keys.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
