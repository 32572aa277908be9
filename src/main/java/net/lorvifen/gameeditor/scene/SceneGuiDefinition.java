/*
 * Defines the "scene" HUD GUI type, whose layouts may hold only subtitle elements. defaults parses
 * a fresh default layout from embedded JSON on each call. validate checks the type, element count,
 * stage size and every element's fields. register publishes the type and its single subtitle
 * component to the GUI registries, together with inspector fields whose defaults match that
 * layout.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.GuiInspectorField;
import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.gameeditor.layout.LayoutSurfaceKind;

/** Scene GUI type: default layout, validation and registration. */
public final class SceneGuiDefinition {
    public static final String DEFAULT = "default_scene_gui.json";

    private SceneGuiDefinition() { }

    /**
     * The layout is parsed anew on each call, so callers get independent objects they may mutate;
     * register relies on this when it takes two copies.
     */
    public static JsonObject defaults() {
        return JsonParser.parseString("""
                {"guiType":"scene","layoutVersion":1,"id":"default_scene_gui",
                 "stage":{"width":960,"height":540,"backgroundColorNone":true,"backgroundOverlayColorNone":true},
                 "elements":[{"id":"scene_subtitle","type":"scene_subtitle","x":120,"y":430,"w":720,"h":76,
                  "anchor":"top_left","enabled":true,"textColor":"#FFFFFF","background":true,
                  "backgroundColor":"#000000","textScale":100,"align":"center"}]}
                """).getAsJsonObject();
    }

    public static void validate(JsonObject gui) {
        // A missing guiType reads as empty and fails.
        if (!SceneDocument.string(gui, "guiType", "", 64).equals("scene")) {
            throw SceneDocument.invalid("GUI type must be scene");
        }
        // Elements must be an array of at most 32 entries, and an empty array passes.
        if (!gui.has("elements") || !gui.get("elements").isJsonArray() || gui.getAsJsonArray("elements").size() > 32) {
            throw SceneDocument.invalid("subtitle GUI elements");
        }
        JsonObject stage = SceneDocument.object(gui, "stage");
        // The returned values are ignored; these calls serve only as checks through the
        // SceneDocument helpers.
        SceneDocument.number(stage, "width", 960, 16, 32768);
        SceneDocument.number(stage, "height", 540, 16, 32768);
        for (JsonElement value : gui.getAsJsonArray("elements")) {
            if (!value.isJsonObject()) {
                throw SceneDocument.invalid("GUI element");
            }
            JsonObject element = value.getAsJsonObject();
            // Every element must be a scene_subtitle, and a missing type reads as empty and is
            // rejected.
            if (!SceneDocument.string(element, "type", "", 64).equals("scene_subtitle")) {
                throw SceneDocument.invalid("unsupported scene GUI component");
            }
            SceneDocument.string(element, "id", "scene_subtitle", 128);
            SceneDocument.number(element, "x", 0, -32768, 32768);
            SceneDocument.number(element, "y", 0, -32768, 32768);
            SceneDocument.number(element, "w", 720, 1, 32768);
            SceneDocument.number(element, "h", 76, 1, 32768);
            SceneDocument.string(element, "textColor", "#FFFFFF", 16);
            SceneDocument.string(element, "backgroundColor", "#000000", 16);
            SceneDocument.bool(element, "background", true);
            SceneDocument.bool(element, "enabled", true);
            // These bounds of 25 to 800 match the textScale inspector field registered below.
            SceneDocument.number(element, "textScale", 100, 25, 800);
            String align = SceneDocument.string(element, "align", "center", 16);
            // Alignment is limited to the same three choices offered by the align select field.
            if (!Set.of("left", "center", "right").contains(align)) {
                throw SceneDocument.invalid("GUI text alignment");
            }
        }
    }

    /**
     * Registers the type with sort order 495 and a 960x540 stage that matches the default layout.
     */
    public static void register() {
        GuiTypeRegistry.register(GuiTypeDescriptor.builder("scene", "lorvifen.scene.gui_title")
                .description("lorvifen.scene.gui_description")
                .sortOrder(495).stage(960, 540)
                .surface(LayoutSurfaceKind.HUD_OVERLAY)
                .defaults("default_scene_gui", DEFAULT)
                .defaultLayout(defaults())
                .build());
        // The component is a singleton whose default element is the subtitle from a freshly parsed
        // default layout. Its inspector fields are ordered by the weights 10 to 50.
        GuiComponentRegistry.register(GuiComponentType.builder("scene_subtitle", "scene",
                        "lorvifen.scene.track.subtitle")
                .defaultElement(defaults().getAsJsonArray("elements").get(0).getAsJsonObject())
                .singleton(true)
                .inspectorField(GuiInspectorField.color("textColor", "lorvifen.scene.field.color",
                        "#FFFFFF", 10))
                .inspectorField(GuiInspectorField.color("backgroundColor",
                        "lorvifen.scene.field.backgroundColor", "#000000", 20))
                .inspectorField(GuiInspectorField.bool("background", "lorvifen.scene.field.background",
                        true, 30))
                .inspectorField(GuiInspectorField.integer("textScale", "lorvifen.scene.field.scale",
                        100, 25, 800, 40))
                .inspectorField(GuiInspectorField.select("align", "lorvifen.scene.field.align",
                        "center", java.util.List.of("left", "center", "right"), 50))
                .build());
    }
}
