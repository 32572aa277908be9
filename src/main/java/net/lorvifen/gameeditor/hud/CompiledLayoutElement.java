/*
 * Holds one compiled layout element: its position relative to an anchor, its size and colours, its
 * image, its data binding, its visibility rule and a private JSON copy of its source. The
 * canonical constructor sets defaults and clamps values. The anchor methods turn the 0..2 anchor
 * indices into pixel origins on the stage.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonObject;

public record CompiledLayoutElement(
    String id,
    String type,
    String anchor,
    int anchorX,
    int anchorY,
    int x,
    int y,
    int width,
    int height,
    int z,
    int sourceIndex,
    int fillColor,
    int borderColor,
    int textColor,
    boolean fillNone,
    boolean borderNone,
    boolean textColorNone,
    String image,
    String imageFit,
    String resolvedTexture,
    LayoutDataBinding dataBinding,
    LayoutVisibilityRule visibilityRule,
    JsonObject source
) {
    public CompiledLayoutElement {
        id = id == null || id.isBlank() ? "element" : id.trim();
        type = type == null || type.isBlank() ? "panel" : type.trim();
        anchor = anchor == null || anchor.isBlank() ? "top_left" : anchor.trim();
        // Anchor indices are clamped to 0..2, which are the only cases anchorOriginX and
        // anchorOriginY tell apart; 5 becomes 2.
        anchorX = Math.max(0, Math.min(2, anchorX));
        anchorY = Math.max(0, Math.min(2, anchorY));
        width = Math.max(1, width);
        height = Math.max(1, height);
        sourceIndex = Math.max(0, sourceIndex);
        image = image == null ? "" : image.trim();
        imageFit = imageFit == null || imageFit.isBlank() ? "stretch" : imageFit.trim();
        resolvedTexture = resolvedTexture == null ? "" : resolvedTexture.trim();
        dataBinding = dataBinding == null ? LayoutDataBinding.none() : dataBinding;
        visibilityRule = visibilityRule == null ? LayoutVisibilityRule.always() : visibilityRule;
        // The JSON is deep-copied here and again in source(), so neither the caller's object nor a
        // returned copy can change the record's state.
        source = source == null ? new JsonObject() : source.deepCopy();
    }

    public JsonObject source() {
        return source.deepCopy();
    }

    public int anchorOriginX(int stageWidth) {
        return switch (anchorX) {
            // 1 is the centre, found with integer division: a stage width of 101 gives 50. 2 is
            // the far edge, and a negative stage size counts as 0.
            case 1 -> Math.max(0, stageWidth) / 2;
            case 2 -> Math.max(0, stageWidth);
            default -> 0;
        };
    }

    public int anchorOriginY(int stageHeight) {
        return switch (anchorY) {
            case 1 -> Math.max(0, stageHeight) / 2;
            case 2 -> Math.max(0, stageHeight);
            default -> 0;
        };
    }

    public boolean hasImage() {
        // Only the resolved texture decides this; an element with an image name but an empty
        // resolved texture reports no image.
        return !resolvedTexture.isBlank();
    }
}
