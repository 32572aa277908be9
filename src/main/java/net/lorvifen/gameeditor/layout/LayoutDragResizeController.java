/*
 * Stateless helpers for dragging and resizing a layout draft with the mouse. beginDrag and
 * beginResize record where the element was grabbed, and apply turns each later mouse position into
 * a move or resize through LayoutElementMutationService within the stage size.
 */
package net.lorvifen.gameeditor.layout;

public final class LayoutDragResizeController {
    private LayoutDragResizeController() {
    }

    public record DragState(boolean active, boolean resizing, int offsetX, int offsetY) {
        public static DragState idle() {
            return new DragState(false, false, 0, 0);
        }
    }

    public static DragState beginDrag(int mouseX, int mouseY, int elementX, int elementY) {
        // Keeping the grab offset stops the element from jumping so its corner sits under the
        // cursor.
        return new DragState(true, false, mouseX - elementX, mouseY - elementY);
    }

    public static DragState beginResize(int mouseX, int mouseY, int elementX, int elementY,
                                        int elementWidth, int elementHeight) {
        // The offset is measured from the mouse to the bottom-right corner.
        return new DragState(
                true,
                true,
                elementX + elementWidth - mouseX,
                elementY + elementHeight - mouseY
        );
    }

    public static LayoutElementDraft apply(
            LayoutElementDraft element,
            DragState state,
            int mouseX,
            int mouseY,
            int stageWidth,
            int stageHeight
    ) {
        // Returns the element unchanged when there is no element or state, or when the state is
        // idle.
        if (element == null || state == null || !state.active()) {
            return element;
        }
        if (state.resizing()) {
            // Example: an element at x 10 with width 50 is grabbed at 55, giving offset 5. When
            // the mouse reaches 80, the new width is 80 - 10 + 5 = 75.
            return LayoutElementMutationService.resize(
                    element,
                    mouseX - element.x() + state.offsetX(),
                    mouseY - element.y() + state.offsetY(),
                    stageWidth,
                    stageHeight
            );
        }
        return LayoutElementMutationService.move(
                element,
                mouseX - state.offsetX(),
                mouseY - state.offsetY(),
                stageWidth,
                stageHeight
        );
    }
}
