/*
 * Contract for a quest import source: an id, a label, an availability flag, an optional list of
 * selectable entries, and a preview of what would be imported.
 */
package net.lorvifen.gameeditor.api;

import java.util.List;
import java.util.Set;

import net.lorvifen.gameeditor.quest.QuestImportPreview;

public interface QuestImportAdapter {
    /** namespace付きID。 */
    String id();

    String label();

    boolean available();

    /**
     * 選択可能なインポート元項目を返します。既定は空一覧です。
     */
    default List<QuestImportEntry> entries() throws Exception {
        return List.of();
    }

    QuestImportPreview preview() throws Exception;

    /**
     * The default ignores the selection and returns the full preview().
     */
    default QuestImportPreview preview(Set<String> sourceIds) throws Exception {
        return preview();
    }
}
