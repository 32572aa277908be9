/*
 * Modal list for picking a currency definition, or only currency systems when opened through
 * openSystems, and handing its id to a handler. The first init asks the JSON pipeline for the
 * "currency_index". Its reply replaces the catalog's index, and each query or data change
 * re-filters the results, repairs the selection and refreshes the Select button and an invisible
 * list-focus button. Nothing can be chosen while loading or after a failed load. Drawing and input
 * use a virtual 960×540 editor space: render scales the pose, and the mouse handlers divide by the
 * same scale.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyPickerCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EditorCurrencyPickerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
   private final Screen owner;
   private final Consumer<String> selectionHandler;
   private final EditorJsonPipeline pipeline;
   private final CurrencyPickerCatalog catalog = new CurrencyPickerCatalog();
   private final EditorLabelList rows = (new EditorLabelList()).wrapped(true);
   private List<CurrencyDefinition> results = List.of();
   private String selectedId;
   private boolean systemsOnly;
   private String query = "";
   private boolean requested;
   private boolean loading = true;
   private boolean failed;
   private EditorTextField search;
   private Button applyButton;
   private Button listFocus;

   private EditorCurrencyPickerScreen(Screen owner, String initialId, Boolean serverJson, Consumer<String> handler) {
      super(text("title"));
      this.owner = owner;
      // A null initial id becomes an empty string, and surrounding whitespace is removed.
      this.selectedId = initialId == null ? "" : initialId.trim();
      this.selectionHandler = handler;
      // A null storage mode builds an editor pipeline with -1; otherwise the given mode picks the
      // pipeline.
      this.pipeline = serverJson == null ? EditorJsonPipeline.forEditor(-1, this) : EditorJsonPipeline.forStorageMode(serverJson, this);
   }

   public static void open(Screen owner, String initialId, Boolean serverJson, Consumer<String> handler) {
      Minecraft.getInstance().gui.setScreen(new EditorCurrencyPickerScreen(owner, initialId, serverJson, handler));
   }

   public static void openSystems(Screen owner, String initialId, Boolean serverJson, Consumer<String> handler) {
      EditorCurrencyPickerScreen picker = new EditorCurrencyPickerScreen(owner, initialId, serverJson, handler);
      // Set before the screen is shown, so the first filter in init already applies it.
      picker.systemsOnly = true;
      Minecraft.getInstance().gui.setScreen(picker);
   }

   /**
    * Overridden with an empty body.
    */
   public void added() {
   }

   protected void init() {
      // Clearing first lets init run again, such as on resize, without duplicating widgets; the
      // widget fields are reassigned below.
      this.clearWidgets();
      EditorFlyoutUi.LoadLayout box = this.layout();
      this.search = (EditorTextField)this.addRenderableWidget(new EditorTextField(this.font, box.searchX(), box.searchY(), box.searchWidth(), box.searchHeight(), text("search")));
      this.search.limit(128);
      this.search.value(this.query);
      this.search.placeholder(text("search"));
      this.search.responder((value) -> {
         this.query = value;
         this.rows.reset();
         this.filter();
      });
      // Invisible button over the list area. It is the focus target for keyboard navigation, and
      // pressing it chooses the current row.
      this.listFocus = (Button)this.addRenderableWidget(new InvisibleButton(box.listX(), box.listY(), box.listWidth(), box.listHeight(), (button) -> {
         this.choose();
      }));
      this.applyButton = (Button)this.addRenderableWidget(ShopEditorControls.create(box.primaryX(), box.footerY(), box.primaryWidth(), LorvifenGameEditorText.translate("lorvifen.currency_picker.select"), ShopEditorControls.Kind.ACTION, () -> {
         return false;
      }, (button) -> {
         this.choose();
      }));
      this.addRenderableWidget(ShopEditorControls.create(box.cancelX(), box.footerY(), box.cancelWidth(), LorvifenGameEditorText.translate("lorvifen.controls.cancel"), ShopEditorControls.Kind.ACTION, () -> {
         return false;
      }, (button) -> {
         this.onClose();
      }));
      this.filter();
      // init can run more than once, but the index is requested only once per screen instance.
      if (!this.requested) {
         this.requested = true;
         this.pipeline.requestLoad("currency_index", "");
      }

   }

   private void filter() {
      // Systems and non-systems are kept apart, so a normal picker never lists currency systems.
      this.results = this.catalog.filter(this.query, EditorCurrencyPickerScreen::name).stream().filter((value) -> {
         return value.isCurrencySystem() == this.systemsOnly;
      }).toList();
      // The selection is repaired only after loading, so an initial id survives until the index
      // arrives. If the query filters out the selected id, the first result becomes selected, or
      // "" when nothing matches.
      if (!this.loading && this.results.stream().noneMatch((value) -> {
         return value.id().equals(this.selectedId);
      })) {
         this.selectedId = this.results.isEmpty() ? "" : this.results.get(0).id();
      }

      this.rows.entries(this.results.stream().map((value) -> {
         return List.of(LorvifenGameEditorText.literal(name(value)), LorvifenGameEditorText.literal(value.id()));
      }).toList());
      this.updateControls();
   }

   private void updateControls() {
      // Select and the list button are active only when loading is done without failure and the
      // selected id is among the current results.
      boolean valid = !this.loading && !this.failed && this.results.stream().anyMatch((value) -> {
         return value.id().equals(this.selectedId);
      });
      if (this.applyButton != null) {
         this.applyButton.active = valid;
      }

      if (this.listFocus != null) {
         this.listFocus.active = valid;
         // The selection label is "name · id", or empty when nothing is selected.
         String label = this.results.stream().filter((value) -> {
            return value.id().equals(this.selectedId);
         }).map((value) -> {
            return name(value) + " · " + value.id();
         }).findFirst().orElse("");
         this.listFocus.setMessage(LorvifenGameEditorText.translatable("lorvifen.currency_picker.selection", new Object[]{label}));
      }

   }

   private void choose() {
      // Uses the same checks as updateControls; otherwise the call does nothing.
      if (!this.loading && !this.failed) {
         if (this.results.stream().noneMatch((value) -> {
            return value.id().equals(this.selectedId);
         })) {
            return;
         }

         this.selectionHandler.accept(this.selectedId);
         this.onClose();
      }
   }

   public void receiveServerJsonData(String kind, String path, String json) {
      // Other kinds are ignored. A new index clears any earlier failure, then the rows are
      // re-filtered, re-laid-out and scrolled to the selected one.
      if ("currency_index".equals(kind)) {
         this.catalog.replaceServerIndex(json);
         this.loading = false;
         this.failed = false;
         this.filter();
         this.bounds();
         this.rows.reveal(this.selectedIndex());
      }
   }

   public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
      // Only failures are handled here; a successful result changes nothing in this method.
      if ("currency_index".equals(kind) && !success) {
         this.loading = false;
         this.failed = true;
         this.updateControls();
      }
   }

   /**
    * Row bounds are recomputed before drawing and input because the layout depends on the current
    * window size.
    */
   private void bounds() {
      EditorFlyoutUi.LoadLayout box = this.layout();
      this.rows.bounds(this.font, box.listX(), box.listY(), box.listWidth(), box.listHeight());
   }

   /**
    * Linear search; returns -1 when the selected id is not among the results.
    */
   private int selectedIndex() {
      for(int i = 0; i < this.results.size(); ++i) {
         if (this.results.get(i).id().equals(this.selectedId)) {
            return i;
         }
      }

      return -1;
   }

   public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
      if (this.owner != null) {
         this.owner.extractRenderState(graphics, -10000, -10000, delta);
      }

      double scale = this.scale();
      graphics.pose().pushMatrix();
      graphics.pose().scale((float)scale, (float)scale);

      try {
         // The mouse is rounded into virtual coordinates so the rows and widgets hit test in the
         // same space they draw in.
         int mx = (int)Math.round(mouseX / scale);
         int my = (int)Math.round(mouseY / scale);
         EditorFlyoutUi.renderModal(graphics, this.editorWidth(), this.editorHeight(), () -> {
         }, () -> {
            EditorFlyoutUi.LoadLayout box = this.layout();
            EditorFlyoutUi.drawPanel(graphics, box.x(), box.y(), box.width(), box.height());
            EditorLabelUi.draw(graphics, this.font, this.title, box.titleX(), box.titleY(), box.extensionWidth(), -5767312, false);
            // Status priority is loading, then failed, then the pipeline's server or local mode.
            Component state = text(this.loading ? "loading" : (this.failed ? "failed" : (this.pipeline.serverAuthoritative() ? "server" : "local")));
            EditorLabelUi.draw(graphics, this.font, state, box.extensionX(), box.extensionY(), box.extensionWidth(), -6575686, false);
            this.bounds();
            this.rows.draw(graphics, this.font, this.selectedIndex(), mx, my);
            // The empty message appears only after a successful load that leaves no matches.
            if (!this.loading && !this.failed && this.results.isEmpty()) {
               EditorLabelUi.draw(graphics, this.font, text("empty"), box.listX() + 8, box.listY() + 10, box.listWidth() - 16, -6575686, false);
            }

            super.render(graphics, mx, my, delta);
         });
      } finally {
         graphics.nextStratum();
         graphics.pose().popMatrix();
      }

   }

   public boolean mouseClicked(double x, double y, int button) {
      x /= this.scale();
      y /= this.scale();
      this.bounds();
      if (this.rows.mouseClicked(x, y, button)) {
         return true;
      } else {
         // A left click on a row only selects it and focuses the list button so the arrow keys
         // work. Other clicks inside the list area are swallowed, so the invisible button is never
         // pressed by the mouse.
         int index = this.rows.at(x, y);
         if (button == 0 && index >= 0 && index < this.results.size()) {
            this.selectedId = this.results.get(index).id();
            this.setFocused(this.listFocus);
            this.updateControls();
            return true;
         } else {
            EditorFlyoutUi.LoadLayout box = this.layout();
            return x >= box.listX() && x < box.listX() + box.listWidth() && y >= box.listY() && y < box.listY() + box.listHeight() ? true : super.mouseClicked(x, y, button);
         }
      }
   }

   public boolean mouseScrolled(double x, double y, double dx, double dy) {
      this.bounds();
      // Wheel input goes only to the rows, using the vertical amount.
      return this.rows.wheel(x / this.scale(), y / this.scale(), dy);
   }

   public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
      return this.rows.mouseDragged(x / this.scale(), y / this.scale(), button) ? true : super.mouseDragged(x / this.scale(), y / this.scale(), button, dx / this.scale(), dy / this.scale());
   }

   public boolean mouseReleased(double x, double y, int button) {
      // The rows get the release first, so their drag ends even when a widget consumes the event.
      boolean used = this.rows.mouseReleased(button);
      return super.mouseReleased(x / this.scale(), y / this.scale(), button) || used;
   }

   public boolean keyPressed(int key, int scan, int modifiers) {
      // 256 is GLFW's Escape key, and it closes the picker like Cancel.
      if (key == 256) {
         this.onClose();
         return true;
      } else {
         if (this.listFocus != null && this.listFocus.isFocused() && !this.results.isEmpty()) {
            int index = this.selectedIndex();
            // -2 marks keys that do not move the selection
            int next = switch(key) {
               // These are GLFW codes for the Down, Up, Home and End keys.
               case 264 -> index + 1;
               case 265 -> index - 1;
               case 268 -> 0;
               case 269 -> this.results.size() - 1;
               default -> -2;
            };
            if (next != -2) {
               // Clamps to the list ends, so Up on the first row stays at 0. With no current
               // selection, Down gives 0.
               int selected = Math.max(0, Math.min(this.results.size() - 1, next));
               this.selectedId = this.results.get(selected).id();
               this.rows.reveal(selected);
               this.updateControls();
               return true;
            }
         }

         return super.keyPressed(key, scan, modifiers);
      }
   }

   public void onClose() {
      Minecraft.getInstance().gui.setScreen(this.owner);
   }

   public boolean isPauseScreen() {
      return false;
   }

   private double scale() {
      // Scale and virtual size are derived from a 960×540 reference by EditorScale.
      return EditorScale.renderScale(this.width, this.height, 960, 540);
   }

   private int editorWidth() {
      return EditorScale.editorWidth(this.width, this.scale(), 960);
   }

   private int editorHeight() {
      return EditorScale.editorHeight(this.height, this.scale(), 540);
   }

   private EditorFlyoutUi.LoadLayout layout() {
      return EditorFlyoutUi.jsonLoadLayout(this.editorWidth(), this.editorHeight());
   }

   private static Component text(String key) {
      return LorvifenGameEditorText.translatable("lorvifen.currency_picker." + key);
   }

   private static String name(CurrencyDefinition value) {
      // A name flagged as a translation key is resolved to text; otherwise it is shown as stored.
      return value.nameTranslationKey() ? LorvifenGameEditorText.translatable(value.name()).getString() : value.name();
   }
}
