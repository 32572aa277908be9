package net.lorvifen.gameeditor.skill;

import java.lang.reflect.Field;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/** Publishes the DRM skill and effect facades to NPC scripts under stable global names. */
public final class NpcSkillScriptBridge {
    public static final String GLOBAL_NAME = "drmSkill";
    public static final String EFFECT_GLOBAL_NAME = "drmEffect";
    private NpcSkillScriptBridge() {}

    /** Registers the globals in the CustomNPCs script container data map. */
    @SuppressWarnings("unchecked")
    public static void register() {
        try {
            // The container is looked up by name, so this class loads without CustomNPCs present.
            Class<?> containerClass = Class.forName("noppes.npcs.controllers.ScriptContainer");
            Field dataField = containerClass.getField("Data");
            // Data is read as a static field, hence the null receiver.
            Object data = dataField.get(null);
            // If the field is not a Map, nothing is registered and nothing is logged. A repeated
            // call replaces both globals with new instances.
            if (data instanceof Map<?, ?> map) {
                ((Map<String, Object>) map).put(GLOBAL_NAME, new NpcSkillScriptApi());
                ((Map<String, Object>) map).put(EFFECT_GLOBAL_NAME, new NpcEffectScriptApi());
                LorvifenGameEditorMod.log("CustomNPCs script APIs registered as " + GLOBAL_NAME + " and " + EFFECT_GLOBAL_NAME);
            }
        } catch (ClassNotFoundException ignored) {
            // CustomNPCs is optional.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // The facade is optional; a CustomNPCs version mismatch must not break loading.
            LorvifenGameEditorMod.log("CustomNPCs script skill API unavailable: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }
}
