/*
 * Computes fixed pixel rectangles for the quest editor from a screen size: a tree column on the
 * left and, to its right, a context strip above a workspace, plus a root frame and a status bar.
 * The factory clamps the screen to at least 960 by 540 and derives every rect from those safe
 * sizes, so a new size means building a new layout. Inside the workspace, infoColumns and
 * conditionColumn carve out sub-columns from the stored info ratio and an optional condition
 * width.
 */
package net.lorvifen.gameeditor.client;

/**
 * Geometry for the scalable quest editor.
 */
final class QuestEditorLayout {
    final int width;
    final int height;
    final Rect root;
    final Rect tree;
    final Rect context;
    final Rect workspace;
    final Rect status;
    /**
     * The full factory overwrites this with the caller's ratio clamped to 0.2..0.8.
     */
    private double infoRatio = 0.46;

    private QuestEditorLayout(int width, int height, Rect root, Rect tree, Rect context,
                      Rect workspace, Rect status) {
        this.width = width;
        this.height = height;
        this.root = root;
        this.tree = tree;
        this.context = context;
        this.workspace = workspace;
        this.status = status;
    }

    static QuestEditorLayout of(int width, int height) {
        return of(width, height, 1);
    }

    static QuestEditorLayout of(int width, int height, int contextTabRows) {
        return of(width, height, contextTabRows, 200, 0.46);
    }

    static QuestEditorLayout of(int width, int height, int contextTabRows, int requestedTreeWidth,
                                double infoRatio) {
        int safeWidth = Math.max(960, width);
        int safeHeight = Math.max(540, height);
        Rect root = new Rect(12, 50, safeWidth - 24, safeHeight - 62);
        int top = 58;
        int bottomReserve = 30;
        int columnHeight = Math.max(120, safeHeight - bottomReserve - top - 6);
        // The cap leaves at least 568 px for the rest of the screen, but the tree never drops
        // below 200; at width 960 the cap is 392, so the default request of 200 stands.
        int treeWidth = Math.max(200, Math.min(requestedTreeWidth, safeWidth - 388 - 180));
        int workspaceX = 20 + treeWidth + 8;
        int workspaceWidth = Math.max(520, safeWidth - workspaceX - 20);
        // Only one or two tab rows are supported; each adds 24 px, so the context strip is 58 or
        // 82 px tall.
        int rows = Math.max(1, Math.min(2, contextTabRows));
        int contextHeight = 34 + rows * 24;
        Rect treeRect = new Rect(20, top, treeWidth, columnHeight);
        Rect contextRect = new Rect(workspaceX, top, workspaceWidth, contextHeight);
        // The workspace starts 6 px below the context strip; with one row at 960 by 540 it sits at
        // x 228, y 122 and is 712 wide and 382 tall.
        Rect workspaceRect = new Rect(workspaceX, top + contextHeight + 6, workspaceWidth,
                Math.max(120, columnHeight - contextHeight - 6));
        Rect statusRect = new Rect(20, safeHeight - 30, safeWidth - 40, 18);
        QuestEditorLayout result = new QuestEditorLayout(safeWidth, safeHeight,
                root, treeRect, contextRect, workspaceRect, statusRect);
        result.infoRatio = Math.max(0.2, Math.min(0.8, infoRatio));
        return result;
    }

    /** Returns the quest info and objective/reward columns inside the workspace. */
    Split infoColumns() {
        return infoColumns(0);
    }

    /** Width of the condition column, clamped to the workspace. */
    int conditionWidth(int requested) {
        // The 250 floor is applied last, so it wins when the workspace is narrower than 630 and
        // the 380 px meant for the other columns cannot be kept.
        return Math.max(250, Math.min(requested, workspace.width() - 380));
    }

    Rect conditionColumn(int requestedConditionWidth) {
        int width = conditionWidth(requestedConditionWidth);
        // Anchored to the workspace's right edge with a 6 px inset on the right, top and bottom.
        return new Rect(workspace.right() - 6 - width, workspace.y() + 6,
                width, Math.max(1, workspace.height() - 12));
    }

    /**
     * Reserves a condition column when a width is requested, then splits the remaining
     * workspace between quest form and objective/reward controls using the info ratio.
     */
    Split infoColumns(int requestedConditionWidth) {
        int left = 6;
        int gap = 10;
        // The width shared by the two columns after the side insets, the gap between them, and any
        // condition column plus its own gap.
        int usable = Math.max(2, workspace.width() - left * 2 - gap
                - (requestedConditionWidth > 0 ? conditionWidth(requestedConditionWidth) + gap : 0));
        int minimum = requestedConditionWidth > 0 ? 170 : 220;
        // Worked example: a 712 px workspace with no condition column gives usable 690 and
        // infoWidth (int)(690 * 0.46) = 317, leaving 373 for objectives.
        int infoWidth = Math.max(minimum, Math.min(usable - minimum, (int) (usable * infoRatio)));
        // Without a condition column the second column keeps at least 240 px, taking width from
        // the info column if needed.
        if (requestedConditionWidth == 0 && usable - infoWidth < 240) {
            infoWidth = Math.max(1, usable - 240);
        }
        Rect info = new Rect(workspace.x() + left, workspace.y() + left,
                infoWidth, Math.max(1, workspace.height() - left * 2));
        Rect objective = new Rect(info.right() + gap, info.y(),
                Math.max(1, usable - infoWidth), info.height());
        return new Split(info, objective);
    }

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(double mouseX, double mouseY) {
            // Edges are inclusive on all four sides, so a point exactly on right() or bottom()
            // counts as inside.
            return mouseX >= x && mouseX <= right() && mouseY >= y && mouseY <= bottom();
        }
    }

    record Split(Rect primary, Rect secondary) {}
}
