/*
 * Edits a JSON array of rows in a modal table, in one of two kinds: death rows with a faction, an
 * operation and points, or drop rows with an item, nbt, count and chance. All edits go to a deep
 * copy of the source. Apply validates every row, returns to the owner screen and passes another
 * deep copy to the callback, while Cancel or Escape simply drop the copy. Layout is recomputed in
 * a scaled logical coordinate space before each draw and each click. Per-row widgets are cached by
 * row object identity, and every input event is offered to the dropdown layer before the table
 * sees it.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Drawn over the owner screen, which keeps rendering behind it; the draft is private to this
 * screen until Apply.
 */
final class NpcBasicListEditorScreen extends DrmCustomBackgroundScreen {
   private final Screen owner;
   private final Kind kind;
   /**
    * Deep copy of the source array, so edits never reach the caller's array unless Apply hands
    * them over.
    */
   private final JsonArray draft;
   private final Consumer<JsonArray> apply;
   private final List<EditorValueProvider.FactionEntry> factions;
   private final EditorLabelList rows = new EditorLabelList().wrapped(true).rowMetrics(36, 5);
   /**
    * Identity-based because Gson's JsonObject equality compares contents, so two rows with equal
    * values would otherwise share one checked state.
    */
   private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap());
   /**
    * Text fields per row and per property key, created lazily while drawing; entries are dropped
    * when a row is deleted or its item is replaced.
    */
   private final Map<JsonElement, Map<String, EditorTextField>> fields = new IdentityHashMap();
   /**
    * Rebuilt on every draw in on-screen order; click hit-testing and Tab cycling read the list
    * from the last frame.
    */
   private final List<EditorTextField> visibleFields = new ArrayList();
   private boolean labelsDirty = true;
   /**
    * Compared by reference against the current Language instance so the row labels are rebuilt
    * after a language switch.
    */
   private Object labelsLanguage;
   private List<List<Component>> rowLabels = List.of();
   private final Map<JsonElement, ItemStack> rowStacks = new IdentityHashMap();
   private EditorTextField focused;
   private String error = "";
   /**
    * Index of the highlighted row, or -1 for none.
    */
   private int selected = -1;
   /**
    * These coordinates are in logical units, before the render scale is applied, and layout()
    * rewrites them.
    */
   private int x;
   private int y;
   private int w;
   private int h;
   private int listY;
   private int listH;
   private int modeX;
   private int modeW;
   private int valueX;
   private int countX;
   private int footer;
   private int toolsY;
   private int headerY;
   private int addX;
   private int deleteX;
   private int applyX;
   private int cancelX;
   private int addW;
   private int deleteW;
   private int applyW;
   private int cancelW;

   /**
    * The title and the help text both depend on the kind; the faction options are resolved once
    * here, so later edits to them are not seen.
    */
   NpcBasicListEditorScreen(Screen owner, Kind kind, JsonArray source, JsonArray factionOptions, Consumer<JsonArray> apply) {
      super(LorvifenGameEditorText.literal(t(kind == Kind.DEATH ? "death_title" : "drops_title")));
      this.owner = owner;
      this.kind = kind;
      this.draft = source.deepCopy();
      this.apply = apply;
      this.factions = EditorValueProvider.factionEntries(factionOptions);
   }

   private static String t(String key) {
      return LorvifenGameEditorText.translate("lorvifen.npc_basic.table." + key);
   }

   private double scale() {
      // Uses 960 by 540 as the reference size for the logical coordinate space that layout,
      // drawing and hit-testing all share.
      return EditorViewport.scale(this.width, this.height, 960, 540, net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale());
   }

   private int logicalWidth() {
      return EditorViewport.width(this.width, this.scale(), 960);
   }

   private int logicalHeight() {
      return EditorViewport.height(this.height, this.scale(), 540);
   }

   protected void init() {
      this.labelsDirty = true;
      this.layout();
   }

   private void layout() {
      // Called before every frame and every click, so it must stay cheap; label text is rebuilt
      // only when it is marked dirty or the language changes.
      Object language = net.minecraft.locale.Language.getInstance();
      if (this.labelsLanguage != language) {
         this.labelsLanguage = language;
         this.labelsDirty = true;
      }

      // Worked example at a logical size of 960 by 540: w = min(780, 912) = 780, h = min(460, 492)
      // = 460, x = 90 and y = 40, which puts the footer at 40 + 460 - 30 = 470.
      this.w = Math.min(780, this.logicalWidth() - 48);
      this.h = Math.min(460, this.logicalHeight() - 48);
      this.x = (this.logicalWidth() - this.w) / 2;
      this.y = (this.logicalHeight() - this.h) / 2;
      // The help note can wrap, so its measured height pushes the tools row, the header and the
      // list down.
      int noteH = EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(t(this.kind == Kind.DEATH ? "death_help" : "drops_help")), this.w - 32);
      this.toolsY = this.y + 42 + noteH;
      this.headerY = this.toolsY + 30;
      this.listY = this.headerY + 24;
      this.footer = this.y + this.h - 30;
      // The list keeps at least 40 units of height even on very small windows.
      this.listH = Math.max(40, this.footer - this.listY - 30);
      // The mode column is as wide as the widest of the three operation words plus 24, so every
      // translated choice fits.
      this.modeW = Math.max(this.font.width(t("increase")), Math.max(this.font.width(t("decrease")), this.font.width(t("set")))) + 24;
      // With x = 90 and w = 780, valueX = 756 and countX = 670. Drop tables put modeX on the count
      // column, so later modeX checks mark where the name area ends for both kinds.
      this.valueX = this.x + this.w - 114;
      this.countX = this.valueX - 86;
      this.modeX = this.kind == Kind.DEATH ? this.valueX - this.modeW - 16 : this.countX;
      this.addX = this.x + 16;
      this.addW = this.actionWidth(t("add"));
      this.deleteX = this.addX + this.addW + 8;
      this.deleteW = this.actionWidth(t("delete"));
      this.cancelW = this.actionWidth(t("cancel"));
      this.applyW = this.actionWidth(t("apply"));
      this.cancelX = this.x + this.w - 16 - this.cancelW;
      this.applyX = this.cancelX - 8 - this.applyW;
      // Right padding reserves the columns from modeX onward. For drops, 780 - (670 - 90) + 2 =
      // 202. The left padding of 60 leaves room for the checkbox and the item icon.
      this.rows.checkedRows(i -> this.checked.contains(this.draft.get(i))).padding(this.kind == Kind.DROPS ? 60 : 24, this.w - (this.modeX - this.x) + 2);
      if (this.labelsDirty) {
         this.rowLabels = this.labels();
         this.labelsDirty = false;
      }

      this.rows.entriesSnapshot(this.rowLabels);
      this.rows.bounds(this.font, this.x + 12, this.listY, this.w - 24, this.listH);
   }

   private int actionWidth(String label) {
      return Math.max(40, this.font.width(label) + 18);
   }

   /**
    * Each row gets a display name. Drop rows with a non-blank item also get the raw item id as a
    * second line.
    */
   private List<List<Component>> labels() {
      List<List<Component>> result = new ArrayList();

      for (int i = 0; i < this.draft.size(); ++i) {
         JsonObject row = this.object(i);
         String name = this.kind == Kind.DEATH ? this.factionName(row) : this.itemName(row, i);
         List<Component> lines = new ArrayList();
         lines.add(LorvifenGameEditorText.literal(name));
         if (this.kind == Kind.DROPS && !this.text(row, "item", "").isBlank()) {
            lines.add(LorvifenGameEditorText.literal(this.text(row, "item", "")));
         }

         result.add(lines);
      }

      return result;
   }

   private JsonObject object(int index) {
      return this.draft.get(index).getAsJsonObject();
   }

   private String factionName(JsonObject row) {
      // Matches on the id's string form, so a stored number and a stored string compare the same.
      // An unknown id falls back to a generic "faction #id" label.
      String id = this.text(row, "factionId", "0");

      for(EditorValueProvider.FactionEntry faction : this.factions) {
         if (Integer.toString(faction.id()).equals(id)) {
            return faction.name() + " (#" + id + ")";
         }
      }

      return t("faction") + " #" + id;
   }

   private String itemName(JsonObject row, int index) {
      String id = this.text(row, "item", "");
      // Blank items are numbered from one, so row index 2 shows as the empty label followed by 3.
      return id.isBlank() ? t("empty") + " " + (index + 1) : EditorValueProvider.itemDisplayName(id);
   }

   // Normalizes stored operation aliases to one of "set", "decrease" or "increase".
   private String operation(JsonObject row) {
      String op = this.text(row, "op", "increase");
      // Only "set" and the four listed decrease aliases are kept as such. Any other value,
      // including a missing or unknown one, reads as "increase".
      return "set".equals(op) ? "set" : (Set.of("decrease", "take", "remove", "subtract").contains(op) ? "decrease" : "increase");
   }

   /**
    * Returns the fallback when the key is missing or when its value cannot be read as a string,
    * such as a nested object or array.
    */
   private static String text(JsonObject row, String key, String fallback) {
      try {
         return row.has(key) ? row.get(key).getAsString() : fallback;
      } catch (RuntimeException invalid) {
         return fallback;
      }
   }

   /**
    * Builds the field only the first time for a given row and key. Each later call still passes
    * the current position to EditorOwnerFormFlow.widget, because rows move as the list scrolls.
    */
   private EditorTextField field(JsonObject row, String key, int fx, int fy) {
      Map<String, EditorTextField> map = this.fields.computeIfAbsent(row, r -> new HashMap<>());
      EditorTextField field = map.get(key);
      if (field == null) {
         field = new EditorTextField(this.font, fx, fy, 76, 18, LorvifenGameEditorText.literal(t(key)));
         field.limit(12);
         // Chance defaults to 100 and the other keys default to 1 when the row lacks the property.
         field.value(text(row, key, key.equals("chance") ? "100" : "1"));
         // Every edit writes the raw text straight into the draft row as a string property, so
         // numbers typed here are stored as strings and only checked by validate().
         field.responder(value -> row.addProperty(key, value));
         map.put(key, field);
      }

      EditorOwnerFormFlow.widget(field, new EditorOwnerFormFlow.Rect(fx, fy, 76, 18));
      return field;
   }

   public void render(GuiGraphicsExtractor g, int mx, int my, float dt) {
      EditorFlyoutUi.renderModal(g, this.width, this.height, () -> this.owner.extractRenderState(g, -10000, -10000, dt), () -> {
         // Mouse coordinates are divided by the same factor the pose is scaled by, so hit tests
         // inside drawTable run in logical units.
         float z = (float)this.scale();
         g.pose().pushMatrix();
         g.pose().scale(z, z);

         try {
            this.drawTable(g, (int)(mx / z), (int)(my / z), dt);
            EditorDropdownLayer.render(this, g, (int)(mx / z), (int)(my / z));
         } finally {
            g.nextStratum();
            g.pose().popMatrix();
         }
      });
   }

   private void drawTable(GuiGraphicsExtractor g, int mx, int my, float dt) {
      this.layout();
      EditorFlyoutUi.drawPanel(g, this.x, this.y, this.w, this.h);
      EditorLabelUi.draw(g, this.font, this.title, this.x + 16, this.y + 15, this.w - 32, -5767312, false);
      EditorLabelUi.draw(g, this.font, LorvifenGameEditorText.literal(t(this.kind == Kind.DEATH ? "death_help" : "drops_help")), this.x + 16, this.y + 34, this.w - 32, net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false);
      this.button(g, t("add"), this.addX, this.toolsY, this.addW, true, mx, my);
      this.button(g, t("delete"), this.deleteX, this.toolsY, this.deleteW, !this.checked.isEmpty(), mx, my);
      // The header checkbox shows as checked only when every row is checked, and it is disabled
      // while the table is empty.
      EditorFormStyle.draw(g, this.font, this.x + 17, this.headerY, 20, 20, "", EditorFormStyle.Role.CHECKBOX, !this.draft.isEmpty() && this.checked.size() == this.draft.size(), !this.draft.isEmpty(), this.inside(mx, my, this.x + 17, this.headerY, 20, 20));
      this.label(g, t(this.kind == Kind.DEATH ? "faction" : "item"), this.x + 46, this.headerY + 5, this.modeX - this.x - 64);
      if (this.kind == Kind.DEATH) {
         this.label(g, t("mode"), this.modeX, this.headerY + 5, this.modeW);
      } else {
         this.label(g, t("count"), this.countX, this.headerY + 5, 76);
      }

      this.label(g, t(this.kind == Kind.DEATH ? "points" : "chance"), this.valueX, this.headerY + 5, 96);
      net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientDivider(g, this.x + 16, this.headerY + 21, this.w - 32, -11181710);
      this.rows.draw(g, this.font, this.selected, mx, my);
      // Cleared before the row loop, so only the fields of rows drawn in this frame stay reachable
      // by Tab and by clicks.
      this.visibleFields.clear();
      GuiPoseScissor.push(g, this.x + 12, this.listY, this.w - 24, this.listH);

      try {
         for(LabelFlowLayout.Cell cell : this.rows.visibleRows()) {
            JsonObject row = this.object(cell.index());
            // Centres 20-unit controls vertically in rows that can be taller after label wrapping.
            int cy = cell.y() + (cell.height() - 20) / 2;
            if (this.kind == Kind.DEATH) {
               EditorFormStyle.draw(g, this.font, this.modeX, cy, this.modeW, 20, t(this.operation(row)), EditorFormStyle.Role.CHOICE, false, true, this.inside(mx, my, this.modeX, cy, this.modeW, 20));
            } else {
               // The icon stack is built once per row and cached; selectItem and delete evict it
               // so it is rebuilt from new values.
               ItemStack stack = this.rowStacks.computeIfAbsent(row, r -> ShopItemFactory.currencyStack(this.text(row, "item", ""), this.text(row, "nbt", "")));
               // Falls back to a plain filled square when the skinned slot is not drawn.
               if (!net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientScaledItemSlot(g, cell.x() + 26, cy - 4, 28, 28)) {
                  g.fill(cell.x() + 26, cy - 4, cell.x() + 54, cy + 24, -15261397);
               }

               net.lorvifen.gameeditor.client.ItemRenderUtil.renderScaled(g, stack, cell.x() + 28, cy - 2, 24);
               EditorTextField count = this.field(row, "count", this.countX, cy + 1);
               this.visibleFields.add(count);
               count.extractRenderState(g, mx, my, dt);
            }

            EditorTextField value = this.field(row, this.kind == Kind.DEATH ? "points" : "chance", this.valueX, cy + 1);
            this.visibleFields.add(value);
            value.extractRenderState(g, mx, my, dt);
         }

         g.fill(this.modeX - 8, this.listY, this.modeX - 7, this.listY + this.listH, -12037793);
         g.fill(this.valueX - 8, this.listY, this.valueX - 7, this.listY + this.listH, -12037793);
      } finally {
         g.nextStratum();
         g.disableScissor();
      }

      if (this.draft.isEmpty()) {
         this.label(g, t("no_rows"), this.x + 28, this.listY + 16, this.w - 56);
      }

      if (!this.error.isBlank()) {
         EditorLabelUi.draw(g, this.font, LorvifenGameEditorText.literal(this.error), this.x + 16, this.footer - 24, this.w - 32, -29813, false);
      }

      this.button(g, t("apply"), this.applyX, this.footer, this.applyW, true, mx, my);
      this.button(g, t("cancel"), this.cancelX, this.footer, this.cancelW, true, mx, my);
   }

   private void label(GuiGraphicsExtractor g, String label, int x, int y, int width) {
      EditorLabelUi.draw(g, this.font, LorvifenGameEditorText.literal(label), x, y, Math.max(1, width), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false);
   }

   private void button(GuiGraphicsExtractor g, String text, int x, int y, int width, boolean enabled, int mx, int my) {
      EditorFormStyle.draw(g, this.font, x, y, width, 20, text, EditorFormStyle.Role.ACTION, false, enabled, this.inside(mx, my, x, y, width, 20));
   }

   private void focus(EditorTextField value) {
      if (this.focused != null) {
         this.focused.setFocused(false);
      }

      this.focused = value;
      if (value != null) {
         value.setFocused(true);
      }
   }

   /**
    * Any parse failure or range breach jumps to the catch, which sets one kind-specific error
    * message; success clears the message.
    */
   private boolean validate() {
      try {
         for(int i = 0; i < this.draft.size(); ++i) {
            JsonObject row = this.object(i);
            if (this.kind == Kind.DEATH) {
               // A blank or non-numeric points value throws NumberFormatException here. Negative
               // points are accepted only with the "set" operation, so -5 with "increase" fails.
               int points = Integer.parseInt(this.text(row, "points", ""));
               if (!this.operation(row).equals("set") && points < 0) {
                  throw new IllegalArgumentException();
               }
            } else {
               int count = Integer.parseInt(this.text(row, "count", ""));
               double chance = Double.parseDouble(this.text(row, "chance", ""));
               // Count must lie in 0 to 9999 and chance in 0 to 100. A chance of "NaN" parses but
               // fails the isFinite check.
               if (count < 0 || count > 9999 || !Double.isFinite(chance) || chance < 0.0 || chance > 100.0) {
                  throw new IllegalArgumentException();
               }
            }
         }

         this.error = "";
         return true;
      } catch (RuntimeException invalid) {
         this.error = t(this.kind == Kind.DEATH ? "invalid_points" : "invalid_drop");
         return false;
      }
   }

   private void add() {
      // Adding is blocked while any existing row is invalid, so broken input cannot scroll out of
      // sight.
      if (this.validate()) {
         JsonObject row = new JsonObject();
         if (this.kind == Kind.DEATH) {
            // New death rows take the first known faction, or id 0 when there are no factions.
            row.addProperty("factionId", this.factions.isEmpty() ? 0 : this.factions.get(0).id());
            row.addProperty("op", "increase");
            row.addProperty("points", 1);
         } else {
            row.addProperty("item", "");
            row.addProperty("nbt", "");
            row.addProperty("count", 1);
            row.addProperty("chance", 100);
         }

         this.draft.add(row);
         this.labelsDirty = true;
         this.selected = this.draft.size() - 1;
         // Layout runs before reveal so the list already holds the new row's label when it scrolls
         // to it.
         this.layout();
         this.rows.reveal(this.selected);
      }
   }

   private void delete() {
      if (this.validate() && !this.checked.isEmpty()) {
         // Focus is cleared first because the focused field may belong to a row that is about to
         // be removed.
         this.focus(null);

         // Walks backwards so that removing index i does not shift the rows still waiting to be
         // checked.
         for(int i = this.draft.size() - 1; i >= 0; --i) {
            if (this.checked.contains(this.draft.get(i))) {
               this.fields.remove(this.draft.get(i));
               this.rowStacks.remove(this.draft.get(i));
               this.draft.remove(i);
               this.labelsDirty = true;
            }
         }

         this.checked.clear();
         // Keeps the selection within range; deleting every row leaves it at -1.
         this.selected = Math.min(this.selected, this.draft.size() - 1);
      }
   }

   private void all() {
      // Toggles between all and none. A partial selection becomes all; an empty table clears a set
      // that is already empty.
      if (this.checked.size() == this.draft.size()) {
         this.checked.clear();
      } else {
         for(JsonElement row : this.draft) {
            this.checked.add(row);
         }
      }
   }

   private void selectFaction(JsonObject row, int fx, int fy, int fw) {
      List<EditorInlineDropdown.Option> options = this.factions.stream().map(f -> new EditorInlineDropdown.Option(Integer.toString(f.id()), f.name() + " (#" + f.id() + ")")).toList();
      this.dropdown(fx, fy, fw, options, this.text(row, "factionId", "0"), id -> {
         // The dropdown ids come from Integer.toString of faction ids, so parsing them back cannot
         // fail, and the value is stored as a number.
         row.addProperty("factionId", Integer.valueOf(Integer.parseInt(id)));
         this.labelsDirty = true;
      });
   }

   private void dropdown(int fx, int fy, int fw, List<EditorInlineDropdown.Option> options, String current, Consumer<String> accept) {
      this.focus(null);
      // The button is only an anchor that gives the dropdown a position; its press action does
      // nothing.
      Button anchor = new EditorOwnerFormFlow.Control(fx, fy, fw, 20, b -> {});
      EditorDropdownLayer.open(this, this.font, anchor, options, current, this.logicalWidth(), this.logicalHeight(), this.scale(), accept);
   }

   private void selectItem(JsonObject row) {
      // Validation first guarantees that count parses, which the picker's initial selection relies
      // on.
      if (this.validate()) {
         this.focus(null);
         EditorItemPickerScreen.open(this, new EditorItemPickerScreen.Selection(this.text(row, "item", ""), this.text(row, "nbt", ""), Integer.parseInt(this.text(row, "count", "1"))), selection -> {
            row.addProperty("item", selection.itemId());
            row.addProperty("nbt", selection.nbt());
            row.addProperty("count", Integer.valueOf(selection.count()));
            // The cached fields and stack are dropped so the count field and the icon are rebuilt
            // from the picked values.
            this.fields.remove(row);
            this.rowStacks.remove(row);
            this.labelsDirty = true;
         });
      }
   }

   /**
    * The order of the checks sets priority: an open dropdown, then non-left buttons, which are
    * swallowed, then the footer, the toolbar, the header checkbox, list scrolling, and finally the
    * cells of a row.
    */
   public boolean mouseClicked(double px, double py, int button) {
      if (EditorDropdownLayer.click(this, px, py, button)) {
         return true;
      } else {
         // Screen coordinates are divided by the render scale to match the logical layout.
         double mx = px / this.scale();
         double my = py / this.scale();
         this.layout();
         if (button != 0) {
            return true;
         } else if (this.inside(mx, my, this.cancelX, this.footer, this.cancelW, 20)) {
            this.onClose();
            return true;
         } else if (this.inside(mx, my, this.applyX, this.footer, this.applyW, 20)) {
            if (this.validate()) {
               this.focus(null);
               // The owner is shown again before the callback runs, and the callback gets its own
               // copy, separate from the draft.
               Minecraft.getInstance().setScreen(this.owner);
               this.apply.accept(this.draft.deepCopy());
            }

            return true;
         } else if (this.inside(mx, my, this.addX, this.toolsY, this.addW, 20)) {
            this.add();
            return true;
         } else if (this.inside(mx, my, this.deleteX, this.toolsY, this.deleteW, 20)) {
            this.delete();
            return true;
         } else if (this.inside(mx, my, this.x + 17, this.headerY, 20, 20)) {
            this.all();
            return true;
         } else if (this.rows.mouseClicked(mx, my, button)) {
            this.focus(null);
            return true;
         } else if (!this.rows.contains(mx, my)) {
            this.focus(null);
            return true;
         } else {
            int index = this.rows.at(mx, my);
            if (index < 0) {
               return true;
            } else {
               LabelFlowLayout.Cell cell = this.rows.rowBounds(index);
               JsonObject row = this.object(index);
               int cy = cell.y() + (cell.height() - 20) / 2;
               // The leftmost 24 units of a row act as its checkbox; the set's remove result
               // decides whether to uncheck it or add it.
               if (mx < cell.x() + 24) {
                  if (!this.checked.remove(row)) {
                     this.checked.add(row);
                  }

                  return true;
               } else {
                  // Uses the fields drawn in the last frame, so only on-screen rows can be
                  // focused.
                  for(EditorTextField field : this.visibleFields) {
                     if (field.isMouseOver(mx, my)) {
                        this.focus(field);
                        field.mouseClicked(mx, my, button);
                        return true;
                     }
                  }

                  this.focus(null);
                  this.selected = index;
                  // Clicking a death row's mode cell opens the three-way operation choice, with
                  // the current alias normalised first.
                  if (this.kind == Kind.DEATH && this.inside(mx, my, this.modeX, cy, this.modeW, 20)) {
                     this.dropdown(this.modeX, cy, this.modeW, List.of(new EditorInlineDropdown.Option("increase", t("increase")), new EditorInlineDropdown.Option("decrease", t("decrease")), new EditorInlineDropdown.Option("set", t("set"))), this.operation(row), op -> row.addProperty("op", op));
                  } else if (mx < this.modeX - 8) {
                     if (this.kind == Kind.DEATH) {
                        this.selectFaction(row, cell.x() + 26, cy, Math.max(40, this.modeX - cell.x() - 38));
                     } else {
                        this.selectItem(row);
                     }
                  }

                  return true;
               }
            }
         }
      }
   }

   public boolean keyPressed(int key, int scan, int modifiers) {
      if (EditorDropdownLayer.key(this, key)) {
         return true;
      } else if (key == 256) {
         this.onClose();
         return true;
      } else if (key == 258 && !this.visibleFields.isEmpty()) {
         int index = this.visibleFields.indexOf(this.focused);
         // floorMod wraps in both directions. With nothing focused, indexOf gives -1, so Tab moves
         // to field 0; with four fields, Shift+Tab from field 0 gives floorMod(-1, 4) = 3.
         this.focus(this.visibleFields.get(Math.floorMod(index + ((modifiers & 1) != 0 ? -1 : 1), this.visibleFields.size())));
         return true;
      } else {
         return this.focused != null && this.focused.keyPressed(key, scan, modifiers);
      }
   }

   public boolean charTyped(char ch, int modifiers) {
      // While the dropdown layer claims the event, typed characters never reach the focused field.
      if (EditorDropdownLayer.character(this)) {
         return true;
      } else {
         return this.focused != null && this.focused.charTyped(ch, modifiers);
      }
   }

   public boolean mouseScrolled(double x, double y, double dx, double dy) {
      if (EditorDropdownLayer.wheel(this, dy)) {
         return true;
      } else {
         // Scrolling moves rows and their fields, so focus is dropped first.
         this.focus(null);
         return this.rows.wheel(x / this.scale(), y / this.scale(), dy);
      }
   }

   public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
      if (EditorDropdownLayer.drag(this, y)) {
         return true;
      } else {
         return this.rows.mouseDragged(x / this.scale(), y / this.scale(), button);
      }
   }

   public boolean mouseReleased(double x, double y, int button) {
      // The non-short-circuit operator makes sure both the dropdown layer and the list receive the
      // release.
      return EditorDropdownLayer.release(this) | this.rows.mouseReleased(button);
   }

   public void onClose() {
      // Clearing focus and closing the dropdown happen before switching screens; removed() also
      // closes the dropdown for any other way this screen is left.
      this.focus(null);
      EditorDropdownLayer.close(this);
      Minecraft.getInstance().setScreen(this.owner);
   }

   public void removed() {
      EditorDropdownLayer.close(this);
      super.removed();
   }

   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Half-open rectangle: the left and top edges count as inside, the right and bottom edges do
    * not.
    */
   private static boolean inside(double mx, double my, int x, int y, int w, int h) {
      return mx >= x && my >= y && mx < x + w && my < y + h;
   }

   static enum Kind {
      DEATH,
      DROPS;
   }
}
