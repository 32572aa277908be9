/*
 * Immutable request holding an entity id, a dialogue document, a GUI type, a JSON path and a
 * return screen, with its inputs normalized in the compact constructor.
 */
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LayoutDomain;
import net.minecraft.client.gui.screens.Screen;

/**
 * GUIメーカーを開くときに必要な編集対象と復帰先Screenをまとめたものである。
 *
 * <p>{@code guiType} は {@link net.lorvifen.gameeditor.layout.LayoutDomain} で正規化される。
 * {@code jsonPath} は前後の空白を除き、区切り文字を {@code /} に揃える。未指定は空文字になる。</p>
 */
public record GuiMakerOpenRequest(
        int entityId,
        DialogueDocument document,
        String guiType,
        String jsonPath,
        Screen returnScreen) {

    public GuiMakerOpenRequest {
        // A null document is replaced by the defaults; otherwise the request stores what copy()
        // returns.
        document = document == null ? DialogueDocument.defaults() : document.copy();
        guiType = LayoutDomain.normalizeGuiType(guiType);
        // Example: " a\b\c.json " becomes "a/b/c.json". returnScreen is kept as given and may be
        // null, as create passes.
        jsonPath = jsonPath == null ? "" : jsonPath.trim().replace('\\', '/');
    }

    /** jsonPathと復帰先Screenを指定せずに開くfactory。 */
    public static GuiMakerOpenRequest create(int entityId, DialogueDocument document, String guiType) {
        return new GuiMakerOpenRequest(entityId, document, guiType, "", null);
    }
}
