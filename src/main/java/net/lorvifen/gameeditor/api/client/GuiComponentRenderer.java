/*
 * Single-method callback that draws a component from a render context.
 */
package net.lorvifen.gameeditor.api.client;

/** GUIコンポーネントのPreview/Runtime描画器を表すfunctional interface。 */
@FunctionalInterface
public interface GuiComponentRenderer {
    void render(GuiComponentRenderContext context);
}
