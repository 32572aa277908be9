/*
 * Tracks one in-flight load and one in-flight save so that stale replies are dropped. Each begin
 * records the current generation and sets a -2 placeholder until load or save supplies the request
 * id. Each accept checks the reply id, or the placeholder, and the generation, then clears the
 * slot. invalidate bumps the generation, so replies to anything started earlier are rejected.
 */
package net.lorvifen.gameeditor.client;

final class EditorDocumentRequests {
   private long generation;
   // -1 means no request in flight, -2 means a request was started but has no id yet
   private long loadId = -1L;
   private long saveId = -1L;
   private long loadGeneration;
   private long saveGeneration;
   private String saveJson = "";

   void invalidate() {
      ++this.generation;
      this.saveId = -1L;
      this.loadId = -1L;
      this.saveJson = "";
   }

   void beginLoad() {
      this.loadId = -2L;
      this.loadGeneration = this.generation;
   }

   void load(long id) {
      // The id is stored only while the placeholder is set, so a call after an accept or
      // invalidate is ignored.
      if (this.loadId == -2L) {
         this.loadId = id;
      }

   }

   boolean acceptLoad(long id) {
      // While the id is still unknown (-2), a reply with any id passes this check.
      if (id != this.loadId && this.loadId != -2L) {
         return false;
      } else if (this.loadGeneration != this.generation) {
         return false;
      } else {
         this.loadId = -1L;
         return true;
      }
   }

   void beginSave(String json) {
      this.saveId = -2L;
      this.saveGeneration = this.generation;
      this.saveJson = json;
   }

   void save(long id, String json) {
      if (this.saveId == -2L) {
         this.saveId = id;
      }

   }

   String acceptSave(long id) {
      if (id != this.saveId && this.saveId != -2L) {
         return null;
      } else if (this.saveGeneration != this.generation) {
         return null;
      } else {
         this.saveId = -1L;
         // Returns the JSON captured at beginSave, which is what was sent rather than any later
         // text; a mismatch returns null.
         return this.saveJson;
      }
   }

   boolean saving() {
      // True while a save is pending, including while its id is still the placeholder.
      return this.saveId != -1L;
   }
}
