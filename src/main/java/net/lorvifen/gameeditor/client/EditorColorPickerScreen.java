/*
 * Modal color editor that keeps a working ARGB value and a hex text field in step. Typing
 * re-parses the color from the field, while clicking or dragging on the palette or opacity strip
 * rewrites the color and then the field. Everything is laid out on a fixed 360×248 canvas that is
 * shrunk, never enlarged, and centered in the window, so mouse handlers map screen coordinates
 * back into canvas coordinates before hit testing. Apply passes a '#'-prefixed hex string to the
 * callback only for 6 or 8 hex digits, then returns to the owner screen; Cancel returns without
 * calling it.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EditorColorPickerScreen extends DrmCustomBackgroundScreen {
   private final Screen owner;
   private final Consumer<String> apply;
   private String draft;
   private EditBox hex;
   private int argb;
   private boolean paletteDrag;
   private boolean alphaDrag;

   /**
    * Fits the 360×248 canvas into the window but caps it at 1. For example, a 720×400 window gives
    * min(1, 2, 1.61) = 1, and a 300×248 window gives 300/360 ≈ 0.83.
    */
   private double scale() {
      return Math.min(1.0D, Math.min(this.width / 360.0D, this.height / 248.0D));
   }

   /**
    * Because scale never exceeds width/360 or height/248, both offsets are zero or positive canvas
    * units. For example, width 400 at scale 1 gives (400 − 360)/2 = 20.
    */
   private double offsetX() {
      return (this.width / this.scale() - 360.0D) / 2.0D;
   }

   private double offsetY() {
      return (this.height / this.scale() - 248.0D) / 2.0D;
   }

   public static void open(Screen owner, Component title, String initial, Consumer<String> apply) {
      Minecraft.getInstance().gui.setScreen(new EditorColorPickerScreen(owner, title, initial, apply));
   }

   private EditorColorPickerScreen(Screen owner, Component title, String initial, Consumer<String> apply) {
      super(title);
      this.owner = owner;
      this.apply = apply;
      this.draft = initial;
      // The initial color is parsed with -1 as parseColor's second argument, while the responder
      // passes the current color instead.
      this.argb = EditorControlUi.parseColor(initial, -1);
   }

   protected void init() {
      this.hex = this.addRenderableWidget(new EditorColorPickerScreen.HexField());
      // Ten characters leave room for '#' plus eight hex digits.
      this.hex.setMaxLength(10);
      // The text is set before the responder is attached, so filling the field here does not go
      // through the responder.
      this.hex.setValue(this.draft);
      this.hex.setBordered(false);
      this.hex.setResponder((value) -> {
         this.draft = value;
         this.argb = EditorControlUi.parseColor(value, this.argb);
      });
      Component applyLabel = Component.translatable("lorvifen.controls.apply");
      Component cancelLabel = Component.translatable("lorvifen.controls.cancel");
      // Buttons are right-aligned to canvas x 344 with a 6-unit gap, using the same min(80, label
      // + 20) width as Action. A 40-wide Cancel label gives a width of 60 and cancelX = 284.
      int cancelX = 344 - Math.min(80, this.font.width(cancelLabel) + 20);
      int applyX = cancelX - 6 - Math.min(80, this.font.width(applyLabel) + 20);
      this.addRenderableWidget(new Action(applyX, 210, applyLabel, (b) -> {
         // Accepts an optional '#' and 6 or 8 hex digits in any case. Any other draft makes Apply
         // do nothing, and the screen stays open.
         if (this.draft.matches("(?i)#?[0-9a-f]{6}([0-9a-f]{2})?")) {
            // Adds the '#' only when missing, so "ff8800" becomes "#ff8800" and the letter case is
            // kept.
            this.apply.accept(this.draft.startsWith("#") ? this.draft : "#" + this.draft);
            this.onClose();
         }
      }));
      this.addRenderableWidget(new Action(cancelX, 210, cancelLabel, (b) -> {
         this.onClose();
      }));
   }

   public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
      EditorFlyoutUi.renderModal(g, this.width, this.height, () -> {
         if (this.owner != null) {
            // The owner is drawn with the mouse far off-screen, so none of its widgets look
            // hovered behind the modal.
            this.owner.extractRenderState(g, -10000, -10000, delta);
         } else {
            g.fill(0, 0, this.width, this.height, -15656928);
         }

      }, () -> {
         this.renderPicker(g, mx, my, delta);
      });
   }

   private void renderPicker(GuiGraphicsExtractor g, int mx, int my, float delta) {
      float z = (float)this.scale();
      // This is the inverse of the scale-then-translate pose below: a canvas point p lands at
      // screen (p + offset) × z, so screen m maps to m / z − offset.
      int x = (int)((double)mx / (double)z - this.offsetX());
      int y = (int)((double)my / (double)z - this.offsetY());
      g.pose().pushMatrix();
      g.pose().scale(z, z);
      g.pose().translate((float)this.offsetX(), (float)this.offsetY());

      try {
         EditorFlyoutUi.drawPanel(g, 4, 4, 352, 240);
         g.nextStratum();
         g.pose().translate(0.0F, 0.0F);
         g.text(this.font, this.title, 16, 20, DrmTextColor.legacy(DrmUiTextColors.primary()), false);
         g.text(this.font, "HEX", 16, 58, DrmTextColor.legacy(DrmUiTextColors.primary()), false);
         EditorControlUi.drawSwatch(g, 212, 50, 116, 24, this.argb, true, false);
         EditorRgbPalette.draw(g, 16, 88, 328, 78);
         g.text(this.font, Component.translatable("lorvifen.controls.opacity"), 16, 176, DrmTextColor.legacy(DrmUiTextColors.primary()), false);

         // Opacity strip drawn over a checkerboard so transparency stays visible
         for(int px = 0; px < 216; ++px) {
            // Draws 216 one-unit columns from x 128 to 343, with alpha = round(px × 255 / 215), so
            // column 0 is fully transparent and column 215 is fully opaque.
            int alpha = Math.round(px * 255.0F / 215.0F);
            // The checker colour flips every 4 columns.
            int base = (px / 4 & 1) == 0 ? -3355444 : -8947849;
            int c = EditorControlStyle.composite(alpha << 24 | this.argb & 16777215, base);
            g.fill(128 + px, 174, 129 + px, 190, c);
         }

         // This is the inverse of the strip mapping. Alpha 128 gives 128 + round(107.9) = 236.
         int marker = 128 + Math.round((this.argb >>> 24) * 215.0F / 255.0F);
         g.outline(marker - 1, 172, 3, 20, -1);
         // Widgets receive canvas-space mouse coordinates so their hover tests match the scaled
         // drawing.
         super.render(g, x, y, delta);
      } finally {
         // Runs even if drawing throws, so the pushed pose is always popped.
         g.nextStratum();
         g.pose().popMatrix();
      }

   }

   /**
    * A click (start true) must land in the palette (16–344 × 88–166) or the opacity strip (128–344
    * × 174–190). A drag (start false) skips the bounds check and continues whichever drag is
    * active, with the palette checked first. Returning false lets the event fall through to the
    * widgets.
    */
   private boolean pick(double x, double y, boolean start) {
      if ((!start || x < 16.0D || x >= 344.0D || y < 88.0D || y >= 166.0D) && (start || !this.paletteDrag)) {
         if ((!start || x < 128.0D || x >= 344.0D || y < 174.0D || y >= 190.0D) && (start || !this.alphaDrag)) {
            return false;
         } else {
            // Clamps the offset into 0..215 before scaling it to 0..255. For example, x 236 gives
            // round(108 × 255 / 215) = 128, and dragging past the right end gives 255.
            int a = (int)Math.round(Math.max(0.0D, Math.min(215.0D, x - 128.0D)) * 255.0D / 215.0D);
            this.argb = a << 24 | this.argb & 16777215;
            this.alphaDrag = true;
            this.updateHex();
            return true;
         }
      } else {
         // Replaces only the RGB bits and keeps the alpha. Drag positions are not clamped here and
         // are passed to colorAt relative to the palette origin.
         this.argb = this.argb & -16777216 | EditorRgbPalette.colorAt((int)x - 16, (int)y - 88, 328, 78);
         this.paletteDrag = true;
         this.updateHex();
         return true;
      }
   }

   private void updateHex() {
      // Uses the 6-digit form only when the color is fully opaque and the draft is not already 8
      // digits. For example, 0xFF3366CC shows "#3366CC"; lowering the alpha to 0x80 gives
      // "#803366CC"; raising it back to 255 then gives "#FF3366CC".
      this.hex.setValue(this.argb >>> 24 == 255 && this.draft.replace("#", "").length() != 8 ? String.format(Locale.ROOT, "#%06X", this.argb & 16777215) : String.format(Locale.ROOT, "#%08X", this.argb));
   }

   public boolean mouseClicked(double x, double y, int button) {
      // A left click tries the palette and strip first; anything else goes to the widgets in
      // canvas coordinates.
      return button == 0 && this.pick(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), true) ? true : super.mouseClicked(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), button);
   }

   public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
      // Drag deltas are divided by the scale as well, so widgets see canvas-unit movement.
      return button == 0 && this.pick(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), false) ? true : super.mouseDragged(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), button, dx / this.scale(), dy / this.scale());
   }

   public boolean mouseReleased(double x, double y, int button) {
      // Releasing any button ends both drag modes.
      this.alphaDrag = false;
      this.paletteDrag = false;
      return super.mouseReleased(x / this.scale() - this.offsetX(), y / this.scale() - this.offsetY(), button);
   }

   public void onClose() {
      Minecraft.getInstance().gui.setScreen(this.owner);
   }

   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Text field that draws its own frame and shifts its text 6 units right and centers it
    * vertically. The inner width subtracts PADDING from both sides, giving 12.
    */
   private final class HexField extends EditBox {
      private static final int PADDING = 6;

      HexField() {
         super(EditorColorPickerScreen.this.font, 54, 50, 138, 24, LorvifenGameEditorText.literal("HEX"));
      }

      public int getInnerWidth() {
         return this.getWidth() - 12;
      }

      public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
         // The fallback frame is used when the skin renderer returns false; focus changes the
         // outline color.
         if (!DrmUiSkinRenderer.drawClientTextField(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.isFocused())) {
            g.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), -15261397);
            g.outline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.isFocused() ? -7030544 : -10391424);
         }

         g.nextStratum();
         g.pose().pushMatrix();

         try {
            // For the height of 24 the vertical shift is (24 − 8) / 2 = 8, and the mouse is
            // shifted by the same amounts.
            g.pose().translate(6.0F, (float)((this.getHeight() - 8) / 2));
            super.extractWidgetRenderState(g, mx - 6, my - (this.getHeight() - 8) / 2, delta);
         } finally {
            g.nextStratum();
            g.pose().popMatrix();
         }

      }

      public boolean mouseClicked(double x, double y, int button) {
         if (this.isMouseOver(x, y)) {
            // Moves a click left by the padding, but not past the field's left edge, to match the
            // translated text.
            x = Math.max(this.getX(), x - 6.0D);
         }

         return super.mouseClicked(x, y, button);
      }
   }

   private final class Action extends Button {
      Action(int x, int y, Component label, Button.OnPress action) {
         // Width is the label width plus 20, capped at 80, and the height is fixed at 20.
         super(x, y, Math.min(80, EditorColorPickerScreen.this.font.width(label) + 20), 20, label, action, Button.DEFAULT_NARRATION);
      }

      protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
         if (!DrmUiSkinRenderer.drawClientButton(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.active, this.isHoveredOrFocused())) {
            g.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), -14207935);
         }

         // Centers the label horizontally, 6 units below the button top.
         g.text(EditorColorPickerScreen.this.font, this.getMessage(), this.getX() + (this.getWidth() - EditorColorPickerScreen.this.font.width(this.getMessage())) / 2, this.getY() + 6, DrmTextColor.legacy(-1709327), false);
      }
   }
}
