/*
 * Converts screen mouse coordinates into stage coordinates for the layout editor.
 */
package net.lorvifen.gameeditor.layout;

public final class LayoutInputController {
    private LayoutInputController() {}

    public record Pointer(int x, int y) {}

    public static Pointer toStage(double mouseX, double mouseY, int stageX, int stageY, double stageScale) {
        // Scale is kept at least 0.01 so division never hits zero. Mouse 150, stageX 50 and scale
        // 2 give 50, and floor maps -1 to -1, not 0.
        double scale = Math.max(0.01, stageScale);
        return new Pointer((int) Math.floor((mouseX - stageX) / scale), (int) Math.floor((mouseY - stageY) / scale));
    }
}
