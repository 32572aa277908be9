/*
 * Publishes an NpcAnimationScriptApi to scripts under the global name drmAnimation by putting it
 * into a static map on a script container class looked up by name. Reflection keeps that class out
 * of compile-time dependencies; a missing class or field, or any runtime error, is logged and
 * startup continues.
 */
package net.lorvifen.gameeditor.npcmodel;

import java.lang.reflect.Field;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

public final class NpcAnimationScriptBridge {
   public static final String GLOBAL_NAME = "drmAnimation";

   private NpcAnimationScriptBridge() {
   }

   public static void register() {
      try {
         Class<?> container = Class.forName("noppes.npcs.controllers.ScriptContainer");
         Field dataField = container.getField("Data");
         // get(null) only works for a static field; an instance field throws and lands in the
         // logged catch.
         Object value = dataField.get(null);
         // A value that isn't a Map is skipped without any log line.
         if (value instanceof Map<?, ?> raw) {
            ((Map)raw).put("drmAnimation", new NpcAnimationScriptApi());
            LorvifenGameEditorMod.log("CustomNPCs script animation API registered as drmAnimation");
         }
      } catch (ReflectiveOperationException | RuntimeException exception) {
         LorvifenGameEditorMod.log("CustomNPCs script animation API unavailable: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
      }
   }
}
