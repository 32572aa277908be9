/*
 * Parses a tree of HUD elements from JSON. from reads an element's id and type plus its transform,
 * binding, renderer, visibility and animation sub-objects. It then calls itself on each object in
 * "children", so the nesting depth follows the JSON. The compact constructor puts a default in
 * place of each null part and freezes the child list.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public record HudElement(
        String id,
        HudElementType type,
        HudTransform transform,
        HudBinding binding,
        HudRendererConfig renderer,
        HudVisibilityConfig visibility,
        HudAnimationConfig animation,
        List<HudElement> children
) {
    public HudElement {
        id = id == null || id.isBlank() ? "element" : id.trim();
        type = type == null ? HudElementType.GROUP : type;
        transform = transform == null ? HudTransform.from(null) : transform;
        binding = binding == null ? HudBinding.none() : binding;
        renderer = renderer == null ? HudRendererConfig.from(null) : renderer;
        visibility = visibility == null ? HudVisibilityConfig.always() : visibility;
        animation = animation == null ? HudAnimationConfig.none() : animation;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the element.
        children = children == null ? List.of() : List.copyOf(children);
    }

    public static HudElement from(JsonObject root) {
        // A null root gives the same all-default group element that the constructor would build
        // from nulls, with the id "element".
        if (root == null) return new HudElement("element", HudElementType.GROUP,
                HudTransform.from(null), HudBinding.none(), HudRendererConfig.from(null),
                HudVisibilityConfig.always(), HudAnimationConfig.none(), List.of());

        List<HudElement> children = new ArrayList<>();
        for (JsonElement child : JsonUtil.array(root, "children")) {
            // Array entries that are not objects, such as numbers or strings, are skipped rather
            // than failing the parse.
            if (child != null && child.isJsonObject()) children.add(from(child.getAsJsonObject()));
        }
        // Children are kept ordered by z-index.
        children.sort(Comparator.comparingInt(element -> element.transform().zIndex()));
        return new HudElement(
                JsonUtil.string(root, "id", "element"),
                HudElementType.from(JsonUtil.string(root, "type", HudElementType.GROUP.name())),
                HudTransform.from(JsonUtil.object(root, "transform")),
                HudBinding.from(JsonUtil.object(root, "binding")),
                HudRendererConfig.from(JsonUtil.object(root, "renderer")),
                HudVisibilityConfig.from(JsonUtil.object(root, "visibility")),
                HudAnimationConfig.from(JsonUtil.object(root, "animation")),
                children);
    }
}
