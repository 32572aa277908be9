/*
 * Single-method callback that receives a request describing what to open.
 */
package net.lorvifen.gameeditor.api.client;

/** GUIメーカーを開く実処理を委譲するCallback。 */
@FunctionalInterface
public interface GuiMakerOpenAction {
    void open(GuiMakerOpenRequest request);
}
