/*
 * Draws the editor's GUI chrome from sprites in a UI atlas: panels and frames, dividers, buttons,
 * text fields, list cards, switches, checkboxes, arrows, lock icons, scrollbars, item slots and
 * toolbar icons. When the style is not textured or the target is too small, it falls back to flat
 * fills and outlines or to vanilla widget sprites. Public entry points come in three forms: ones
 * that read the current client style, ones that take a UiRenderStyle, and ones that take a
 * UiRenderProfile, which withRenderProfile turns into a style while it temporarily sets the
 * thread-local active atlas and sprite policy. Textured draws end in the addAtlasQuad core, which
 * turns pixel source rectangles into texture coordinates, applies a flip or rotation and queues
 * one quad through DrmGuiGeometry on the atlas chosen by atlasBuffer. Atlas existence checks are
 * cached per resource manager and are dropped when the manager changes or clearSpriteSheetCache
 * runs.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmGuiGeometry;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.SpriteRenderPolicy;
import net.lorvifen.gameeditor.layout.SpriteTiling;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;
import net.lorvifen.gameeditor.layout.UiTextureOpacity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/**
 * Draws the unified DRM UI atlas while keeping a pure Drawing-mode fallback.
 */
public final class DrmUiSkinRenderer {
	/**
	 * Atlas used when a render profile names none, and the last resort in atlasBuffer when the
	 * configured atlas variant cannot be found.
	 */
	public static final Identifier DEFAULT_ATLAS = Identifier.fromNamespaceAndPath("lorvifen_rpg_maker",
			"textures/gui/drm_ui_1.png");
	/**
	 * Side of each main-frame corner sprite, in atlas pixels. Without a sprite policy, a MAIN
	 * panel draws textured only when both dimensions are at least twice this, 26.
	 */
	private static final int MAIN_CORNER_SIZE = 13;
	/**
	 * Thickness of the main-frame edge strips in atlas pixels. The main centre quad is also inset
	 * by this amount so it sits inside the edges.
	 */
	private static final int MAIN_EDGE_SIZE = 3;
	/**
	 * Framebuffer pixels covered by one atlas pixel of the main frame; nativeMainFrameUnit divides
	 * it by the effective framebuffer scale.
	 */
	private static final float MAIN_FRAME_RENDER_SCALE = 2.0F;
	/**
	 * End-cap width for the button three-slice and the contiguous button nine-slice. Text fields,
	 * list cards, icon fields, editor entries and the NPC preview also use it as their minimum
	 * drawable size.
	 */
	private static final int BUTTON_CAP = 8;
	/**
	 * Buttons taller than this switch from the horizontal three-slice to a nine-slice that also
	 * stretches vertically.
	 */
	private static final int BUTTON_NATIVE_HEIGHT = 18;
	/**
	 * This and the following native sizes up to TOOLBAR_ICON_NATIVE_SIZE are drawn unscaled and
	 * centred in the target. The draw returns false when the target is smaller in either
	 * dimension, so the caller can use its own fallback.
	 */
	private static final int ARROW_NATIVE_SIZE = 16;
	private static final int LOCK_NATIVE_SIZE = 20;
	private static final int ITEM_SLOT_NATIVE_SIZE = 18;
	private static final int CHECKBOX_NATIVE_SIZE = 12;
	private static final int ROW_CLOSE_NATIVE_SIZE = 17;
	private static final int TOOLBAR_ICON_NATIVE_SIZE = 18;
	/**
	 * Atlas that atlasBuffer queues quads on for this thread. withAtlas and withRenderProfile set
	 * it and restore the previous value afterwards; when it is unset, the client's configured
	 * atlas variant is used.
	 */
	private static final ThreadLocal<Identifier> ACTIVE_ATLAS = new ThreadLocal<>();
	/**
	 * Sprite policy for the current profile draw on this thread. When it is non-null, nine-slices,
	 * the main frame and the button path switch to authored scaling and tiling driven by the
	 * policy, and canDrawTexturePanel drops its minimum sizes.
	 */
	private static final ThreadLocal<SpriteRenderPolicy> ACTIVE_SPRITE_POLICY = new ThreadLocal<>();
	/**
	 * Cache of whether each atlas resource exists, filled by availableAtlas and cleared whenever
	 * the client's resource manager instance changes.
	 */
	private static final Map<Identifier, Boolean> ATLAS_AVAILABILITY = new ConcurrentHashMap<>();
	/**
	 * Resource manager the availability cache was filled against, compared by identity. It is
	 * volatile so the unlocked first check in availableAtlas sees writes made by other threads.
	 */
	private static volatile Object atlasResourceManager;

	private DrmUiSkinRenderer() {
	}

	/**
	 * MAIN draws the corner and edge frame art at a fixed framebuffer pixel size with a separate
	 * centre sprite; INNER draws the INNER_PANEL nine-slice.
	 */
	public enum FrameRole {
		MAIN,
		INNER
	}

	/**
	 * A single client-side semantic click entry point for editor UI.
	 */
	public static void playClientButtonClick(SoundManager sounds) {
		DrmUiSounds.playButtonClick(sounds);
	}

	/**
	 * Only UP and RIGHT have their own arrow art; drawArrowButton produces DOWN and LEFT by
	 * flipping it.
	 */
	public enum ArrowDirection {
		UP,
		RIGHT,
		DOWN,
		LEFT
	}

	/**
	 * BACK and FORWARD are drawn with the arrow art. Each other value maps to a normal and an
	 * active atlas sprite, and in Drawing mode to a hand-drawn shape or a text glyph.
	 */
	public enum ToolbarIcon {
		BACK,
		FORWARD,
		EDITORS,
		CREATE_NEW,
		LOAD,
		SAVE,
		SAVE_AS,
		RESET,
		CLONE,
		DELETE,
		APPLY_UI,
		HELP
	}

	/**
	 * Matches the trimmed label exactly against ASCII direction characters and their Unicode
	 * alternatives. Any other text, including an empty or null label, yields null, which
	 * drawArrowButton later treats as UP.
	 */
	public static ArrowDirection arrowDirection(String label) {
		String clean = label == null ? "" : label.trim();
		return switch (clean) {
			case "^", "\u2191", "\u25B2" -> ArrowDirection.UP;
			case ">", "\u2192", "\u25B6" -> ArrowDirection.RIGHT;
			case "v", "V", "\u2193", "\u25BC" -> ArrowDirection.DOWN;
			case "<", "\u2190", "\u25C0" -> ArrowDirection.LEFT;
			default -> null;
		};
	}

	/**
	 * A plain client panel uses the INNER frame role with the current client style.
	 */
	public static void drawClientPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		drawClientInnerPanel(graphics, x, y, width, height, drawingFill, drawingBorder);
	}

	public static void drawClientMainPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		drawPanel(graphics, ClientUiStyleSettings.current(), FrameRole.MAIN, x, y, width, height, drawingFill, drawingBorder);
	}

	/**
	 * Same checks as drawPanel with the MAIN role: without a textured style, or when the panel is
	 * under the MAIN minimum, it fills and outlines with the given drawing colours instead.
	 */
	public static void drawClientFlyoutPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		if (graphics == null || width <= 0 || height <= 0) return;
		UiRenderStyle style = ClientUiStyleSettings.current();
		if (style == null || !style.texture() || !canDrawTexturePanel(FrameRole.MAIN, width, height)) {
			graphics.fill(x, y, x + width, y + height, drawingFill);
			graphics.outline(x, y, width, height, drawingBorder);
			return;
		}
		// Flyouts reuse the main frame art, center included.
		drawTexturePanel(graphics, FrameRole.MAIN, x, y, width, height,
				UiTextureOpacity.centerAlpha(drawingFill, 1.0F),
				UiTextureOpacity.frameAlpha(drawingBorder, 1.0F));
	}

	/**
	 * Draws only the authored frame of the main client panel.
	 */
	public static void drawClientMainFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingBorder) {
		drawMainFrame(graphics, ClientUiStyleSettings.current(), x, y, width, height, drawingBorder);
	}

	/**
	 * In the fallback only an outline is drawn, with no fill. The textured path draws the main
	 * edges and corners without the centre, at an opacity derived from the border colour.
	 */
	public static void drawMainFrame(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingBorder) {
		if (graphics == null || width <= 0 || height <= 0) return;
		if (style == null || !style.texture() || !canDrawTexturePanel(FrameRole.MAIN, width, height)) {
			graphics.outline(x, y, width, height, drawingBorder);
			return;
		}
		drawMainTextureQuads(graphics, x, y, width, height, false, 1.0F, 1.0F, 1.0F,
				UiTextureOpacity.frameAlpha(drawingBorder, 1.0F));
	}

	public static void drawClientInnerPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		drawPanel(graphics, ClientUiStyleSettings.current(), FrameRole.INNER, x, y, width, height, drawingFill, drawingBorder);
	}

	/**
	 * Without an explicit role, a panel is INNER.
	 */
	public static void drawPanel(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		drawPanel(graphics, style, FrameRole.INNER, x, y, width, height, drawingFill, drawingBorder);
	}

	/**
	 * Draws an inner panel using the given render profile.
	 */
	public static void drawPanel(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		withRenderProfileVoid(profile, style -> drawPanel(graphics, style, x, y, width, height, drawingFill, drawingBorder));
	}

	/**
	 * Draws a main panel with the given style.
	 */
	public static void drawMainPanel(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		drawPanel(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, drawingBorder);
	}

	/**
	 * Profile-aware overload of the main panel draw.
	 */
	public static void drawMainPanel(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		withRenderProfileVoid(profile, style -> drawMainPanel(graphics, style, x, y, width, height, drawingFill, drawingBorder));
	}

	/**
	 * Core panel draw shared by every drawPanel, drawMainPanel and client panel overload.
	 * Degenerate sizes or a null graphics draw nothing at all.
	 */
	public static void drawPanel(GuiGraphicsExtractor graphics, UiRenderStyle style, FrameRole role, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
		if (graphics == null || width <= 0 || height <= 0) return;
		// A null role falls back to INNER, the role with the smaller minimum size.
		var safeRole = role == null ? FrameRole.INNER : role;
		// The flat path is taken for a missing or non-texture style, and also when the role's
		// minimum size is not met. For example, a 20x40 MAIN panel is filled and outlined, because
		// 20 is below 26.
		if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
			graphics.fill(x, y, x + width, y + height, drawingFill);
			graphics.outline(x, y, width, height, drawingBorder);
			return;
		}
		// The drawing colours still matter in textured mode: the alpha of the fill and border
		// colours, passed through UiTextureOpacity, sets the opacity of the centre and of the
		// frame.
		drawTexturePanel(graphics, safeRole, x, y, width, height,
				UiTextureOpacity.centerAlpha(drawingFill, 1.0F),
				UiTextureOpacity.frameAlpha(drawingBorder, 1.0F));
	}

	/**
	 * Returns true only when the atlas art was drawn. False means either nothing was drawn or a
	 * flat fill was drawn, so callers can add their own border.
	 */
	public static boolean drawSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill) {
		return drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill, 1.0F);
	}

	public static boolean drawSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill) {
		return withRenderProfile(profile, style -> drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill));
	}

	public static boolean drawSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill, float textureAlpha) {
		return drawSurfaceBackground(graphics, style, FrameRole.INNER, x, y, width, height, drawingFill, textureAlpha);
	}

	public static boolean drawSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill, float textureAlpha) {
		return withRenderProfile(profile, style -> drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill, textureAlpha));
	}

	/**
	 * Draws the center and/or the frame of a surface.
	 */
	public static boolean drawSurfaceParts(GuiGraphicsExtractor graphics, UiRenderProfile profile, FrameRole role,
			int x, int y, int width, int height, int drawingFill,
			boolean includeCenter, boolean includeFrame) {
		return drawSurfaceParts(graphics, profile, role, x, y, width, height, drawingFill,
				includeCenter, includeFrame, 1.0F);
	}

	/** Alpha-aware variant. */
	public static boolean drawSurfaceParts(GuiGraphicsExtractor graphics, UiRenderProfile profile, FrameRole role,
			int x, int y, int width, int height, int drawingFill,
			boolean includeCenter, boolean includeFrame, float textureAlpha) {
		return withRenderProfile(profile, style -> drawSurfaceParts(graphics, style, role, x, y, width, height, drawingFill,
				includeCenter, includeFrame, textureAlpha));
	}

	/**
	 * Draws either or both layers of a surface. With both flags false, the textured path still
	 * returns true without drawing.
	 */
	private static boolean drawSurfaceParts(GuiGraphicsExtractor graphics, UiRenderStyle style,
			FrameRole role, int x, int y, int width, int height, int drawingFill,
			boolean includeCenter, boolean includeFrame, float textureAlpha) {
		if (graphics == null || width <= 0 || height <= 0) return false;
		var safeRole = role == null ? FrameRole.INNER : role;
		if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
			// The fallback has no frame equivalent, so includeFrame is ignored here and only the
			// centre becomes a flat fill, with its alpha scaled by textureAlpha.
			if (includeCenter) {
				graphics.fill(x, y, x + width, y + height,
						UiTextureOpacity.multiplyAlpha(drawingFill, textureAlpha));
			}
			return false;
		}
		// Texture alpha is clamped to 0..1 before use; for example, 1.5 becomes 1.0 and -0.2
		// becomes 0.0.
		float cleanAlpha = clampAlpha(textureAlpha);
		if (includeCenter) {
			drawTextureCenter(graphics, safeRole, x, y, width, height, 1.0F, 1.0F, 1.0F,
					UiTextureOpacity.centerAlpha(drawingFill, cleanAlpha));
		}
		if (includeFrame) {
			// The frame ignores the fill colour and uses only the clamped texture alpha.
			drawTextureFrame(graphics, safeRole, x, y, width, height, 1.0F, 1.0F, 1.0F, cleanAlpha);
		}
		return true;
	}

	public static boolean drawMainSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill) {
		return drawSurfaceBackground(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, 1.0F);
	}

	public static boolean drawMainSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill) {
		return withRenderProfile(profile, style -> drawMainSurfaceBackground(graphics, style, x, y, width, height, drawingFill));
	}

	public static boolean drawMainSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill, float textureAlpha) {
		return drawSurfaceBackground(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, textureAlpha);
	}

	public static boolean drawMainSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill, float textureAlpha) {
		return withRenderProfile(profile, style -> drawMainSurfaceBackground(graphics, style, x, y, width, height, drawingFill, textureAlpha));
	}

	/**
	 * Unlike drawPanel, the fallback fills without an outline. The textured path draws the frame
	 * at the plain texture alpha, while the centre opacity also depends on the fill colour.
	 */
	private static boolean drawSurfaceBackground(GuiGraphicsExtractor graphics, UiRenderStyle style, FrameRole role, int x, int y, int width, int height, int drawingFill, float textureAlpha) {
		if (graphics == null || width <= 0 || height <= 0) return false;
		var safeRole = role == null ? FrameRole.INNER : role;
		if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
			graphics.fill(x, y, x + width, y + height, UiTextureOpacity.multiplyAlpha(drawingFill, textureAlpha));
			return false;
		}
		float cleanAlpha = clampAlpha(textureAlpha);
		drawTexturePanel(graphics, safeRole, x, y, width, height,
				UiTextureOpacity.centerAlpha(drawingFill, cleanAlpha), cleanAlpha);
		return true;
	}

	public static void drawClientDivider(GuiGraphicsExtractor graphics, int x, int y, int width, int drawingColor) {
		drawDivider(graphics, ClientUiStyleSettings.current(), x, y, width, drawingColor);
	}

	public static void drawClientVerticalDivider(GuiGraphicsExtractor graphics, int x, int y, int height, int drawingColor) {
		drawVerticalDivider(graphics, ClientUiStyleSettings.current(), x, y, height, drawingColor);
	}

	/**
	 * Column dividers always use the flat Drawing style, whatever the client setting.
	 */
	public static void drawClientColumnDivider(GuiGraphicsExtractor graphics, int x, int y, int height, int drawingColor) {
		drawVerticalDivider(graphics, UiRenderStyle.DRAWING, x, y, height, drawingColor);
	}

	/**
	 * The sprite path needs a textured style; a 1-pixel-tall flat fill in drawingColor is used
	 * otherwise.
	 */
	public static void drawDivider(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int drawingColor) {
		if (graphics == null || width <= 0) return;
		if (!textureEnabled(graphics, style, width, 1)) {
			graphics.fill(x, y, x + width, y + 1, drawingColor);
			return;
		}
		// The divider art is stretched to the full width and 1 pixel of height.
		blit(graphics, x, y, width, 1, DrmUiAtlasLayout.DIVIDER);
	}

	public static void drawDivider(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int drawingColor) {
		withRenderProfileVoid(profile, style -> drawDivider(graphics, style, x, y, width, drawingColor));
	}

	public static void drawVerticalDivider(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int height, int drawingColor) {
		if (graphics == null || height <= 0) return;
		if (!textureEnabled(graphics, style, 1, height)) {
			graphics.fill(x, y, x + 1, y + height, drawingColor);
			return;
		}
		// ROTATE_90 maps the source's horizontal axis onto the screen's vertical one, so the same
		// divider art becomes a 1-pixel-wide vertical strip.
		drawAtlasQuad(graphics, x, y, 1, height, DrmUiAtlasLayout.DIVIDER, AtlasTransform.ROTATE_90);
	}

	public static void drawVerticalDivider(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int height, int drawingColor) {
		withRenderProfileVoid(profile, style -> drawVerticalDivider(graphics, style, x, y, height, drawingColor));
	}

	/**
	 * Returns false when the current style is not textured, so callers can draw their own button.
	 */
	public static boolean drawClientButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
		return drawButton(graphics, ClientUiStyleSettings.current(), x, y, width, height, enabled, active);
	}

	/**
	 * Falls back to the vanilla button sprites whenever the atlas button was not drawn.
	 */
	public static void drawClientControl(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
		if (!drawClientButton(graphics, x, y, width, height, enabled, active)) {
			drawVanillaControl(graphics, x, y, width, height, enabled, active);
		}
	}

	/**
	 * Disabled wins over active: a disabled control uses the disabled sprite even if active is
	 * true; otherwise active picks the highlighted sprite.
	 */
	public static void drawVanillaControl(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(!enabled ? "widget/button_disabled" : active ? "widget/button_highlighted" : "widget/button"), x, y, width, height);
	}

	/**
	 * The vanilla fallback is always enabled, and highlighted when the row is selected or hovered.
	 */
	public static void drawClientRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
		if (!drawClientListCard(graphics, x, y, width, height, selected, hovered)) {
			drawVanillaControl(graphics, x, y, width, height, true, selected || hovered);
		}
	}

	/**
	 * The vanilla checkbox sprite is stretched to the given square size, unlike the atlas
	 * checkbox, which stays at its native 12 pixels.
	 */
	public static void drawClientCheck(GuiGraphicsExtractor graphics, int x, int y, int size, boolean checked) {
		if (!drawClientCheckbox(graphics, x, y, size, size, checked)) {
			graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(checked ? "widget/checkbox_selected" : "widget/checkbox"), x, y, size, size);
		}
	}

	/**
	 * Draws a vertical scrollbar; for a horizontal one it first rotates the pose, so one code path
	 * serves both. start and length run along the track, side and thickness across it.
	 */
	public static void drawClientScrollTrack(GuiGraphicsExtractor graphics, boolean horizontal, int start, int side, int length, int thickness, int thumbStart, int thumbLength, boolean active) {
		graphics.pose().pushMatrix();
		try {
			int x = side;
			if (horizontal) {
				// With the translate applied before the rotate, a local point (lx, ly) lands on
				// screen at (ly, side + thickness - lx). The local y run from start to start +
				// length becomes the screen x run, and local x from 0 to thickness covers screen y
				// from side + thickness up to side.
				graphics.pose().translate(0.0F, side + thickness);
				graphics.pose().rotate(-(float) (Math.PI / 2.0D));
				x = 0;
			}
			// In the fallback, the whole track is drawn as a disabled vanilla button, and the
			// thumb as an enabled one over it, highlighted when active.
			if (!drawClientScrollbar(graphics, x, start, thickness, length, thumbStart, thumbLength, active, active)) {
				drawVanillaControl(graphics, x, start, thickness, length, false, false);
				drawVanillaControl(graphics, x, thumbStart, thickness, thumbLength, true, active);
			}
		} finally {
			// The pose is popped in finally, so an exception while drawing cannot leave the
			// rotation applied to later draws.
			graphics.pose().popMatrix();
		}
	}

	public static boolean drawButton(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean enabled, boolean active) {
		return drawButton(graphics, style, x, y, width, height, enabled, active, 1.0F);
	}

	/**
	 * Returns false without a textured style. The state picks one of three sprites, and disabled
	 * takes precedence over active.
	 */
	public static boolean drawButton(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean enabled, boolean active, float textureAlpha) {
		if (!textureEnabled(graphics, style, width, height)) return false;
		DrmUiAtlasLayout.Sprite sprite = !enabled
				? DrmUiAtlasLayout.BUTTON_DISABLED
				: active ? DrmUiAtlasLayout.BUTTON_ACTIVE : DrmUiAtlasLayout.BUTTON_DEFAULT;
		// An active sprite policy, or a target taller than the art's native height, forces the
		// nine-slice path, which stretches the caps vertically too. Caps come from BUTTON_CAP and
		// sampling is exact.
		if (ACTIVE_SPRITE_POLICY.get() != null || height > BUTTON_NATIVE_HEIGHT) {
			DrmUiAtlasLayout.NineSlice slices = DrmUiAtlasLayout.contiguousNineSlice(
					sprite.x(), sprite.y(), sprite.width(), sprite.height(), BUTTON_CAP, 4);
			addNineSliceQuads(atlasBuffer(graphics), graphics.pose(), x, y, width, height,
					slices, true, 1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha), AtlasSampling.EXACT);
			return true;
		}
		// Native-height buttons use a horizontal three-slice, vertically centred,
		// so the end caps keep their authored height.
		int renderHeight = Math.min(height, BUTTON_NATIVE_HEIGHT);
		int renderY = y + Math.max(0, (height - renderHeight) / 2);
		drawThreeSliceHorizontal(graphics, x, renderY, width, renderHeight, sprite, BUTTON_CAP, clampAlpha(textureAlpha));
		return true;
	}

	public static boolean drawButton(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean enabled, boolean active) {
		return withRenderProfile(profile, style -> drawButton(graphics, style, x, y, width, height, enabled, active));
	}

	public static boolean drawButton(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean enabled, boolean active, float textureAlpha) {
		return withRenderProfile(profile, style -> drawButton(graphics, style, x, y, width, height, enabled, active, textureAlpha));
	}

	/** Draws button art as a nine-slice at any size. */
	public static boolean drawChoiceButton(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height,
			boolean enabled, boolean active, float textureAlpha) {
		// Unlike drawButton, this always uses the nine-slice, whatever the height or sprite
		// policy, so short and tall choice buttons share one slicing.
		return withRenderProfile(profile, style -> {
			if (!textureEnabled(graphics, style, width, height)) return false;
			DrmUiAtlasLayout.Sprite sprite = !enabled
					? DrmUiAtlasLayout.BUTTON_DISABLED
					: active ? DrmUiAtlasLayout.BUTTON_ACTIVE : DrmUiAtlasLayout.BUTTON_DEFAULT;
			DrmUiAtlasLayout.NineSlice slices = DrmUiAtlasLayout.contiguousNineSlice(
					sprite.x(), sprite.y(), sprite.width(), sprite.height(), BUTTON_CAP, 4);
			addNineSliceQuads(atlasBuffer(graphics), graphics.pose(), x, y, width, height,
					slices, true, 1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha), AtlasSampling.EXACT);
			return true;
		});
	}

	public static boolean drawClientTextField(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean active) {
		return drawTextField(graphics, ClientUiStyleSettings.current(), x, y, width, height, active);
	}

	/**
	 * Without an alpha argument, the texture is drawn fully opaque.
	 */
	public static boolean drawTextField(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean active) {
		return drawTextField(graphics, style, x, y, width, height, active, 1.0F);
	}

	public static boolean drawTextField(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean active, float textureAlpha) {
		// Targets narrower or shorter than BUTTON_CAP (8) return false, so the caller draws its
		// own field.
		if (!textureEnabled(graphics, style, width, height) || width < BUTTON_CAP || height < BUTTON_CAP) return false;
		drawNineSlice(graphics, x, y, width, height,
				active ? DrmUiAtlasLayout.TEXT_FIELD_ACTIVE : DrmUiAtlasLayout.TEXT_FIELD_INACTIVE, 1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha));
		return true;
	}

	public static boolean drawTextField(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean active) {
		return withRenderProfile(profile, style -> drawTextField(graphics, style, x, y, width, height, active));
	}

	public static boolean drawTextField(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean active, float textureAlpha) {
		return withRenderProfile(profile, style -> drawTextField(graphics, style, x, y, width, height, active, textureAlpha));
	}

	public static boolean drawClientListCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
		return drawListCard(graphics, ClientUiStyleSettings.current(), x, y, width, height, selected, hovered);
	}

	public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean selected, boolean hovered) {
		return drawListCard(graphics, style, x, y, width, height, selected, hovered, 1.0F);
	}

	/**
	 * Draws the card art, then optionally a translucent highlight. Returns false without drawing
	 * when the style is untextured or either side is below 8.
	 */
	public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean selected, boolean hovered, float textureAlpha) {
		if (!textureEnabled(graphics, style, width, height) || width < BUTTON_CAP || height < BUTTON_CAP) return false;
		float cleanAlpha = clampAlpha(textureAlpha);
		drawNineSlice(graphics, x, y, width, height, DrmUiAtlasLayout.LIST_CARD, 1.0F, 1.0F, 1.0F, cleanAlpha);
		// The highlight needs both sides strictly above 8, and is inset 4 pixels on every side.
		// Selected uses a colour whose alpha byte is 0x66 and hovered one with 0x33, and both
		// alphas are scaled by the texture alpha. For example, at alpha 0.5 the selected overlay's
		// alpha byte becomes about 0x33.
		if (width > BUTTON_CAP && height > BUTTON_CAP && (selected || hovered)) {
			graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4,
					UiTextureOpacity.multiplyAlpha(selected ? 0x663A7BFF : 0x332F6FA8, cleanAlpha));
		}
		return true;
	}

	public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean selected, boolean hovered) {
		return withRenderProfile(profile, style -> drawListCard(graphics, style, x, y, width, height, selected, hovered));
	}

	public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean selected, boolean hovered, float textureAlpha) {
		return withRenderProfile(profile, style -> drawListCard(graphics, style, x, y, width, height, selected, hovered, textureAlpha));
	}

	public static boolean drawIconField(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height) {
		return drawIconField(graphics, style, x, y, width, height, 1.0F);
	}

	/**
	 * Same minimum-size rule as text fields; the icon field nine-slice fills the whole target.
	 */
	public static boolean drawIconField(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, float textureAlpha) {
		if (!textureEnabled(graphics, style, width, height) || width < BUTTON_CAP || height < BUTTON_CAP) return false;
		drawNineSlice(graphics, x, y, width, height, DrmUiAtlasLayout.ICON_FIELD, 1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha));
		return true;
	}

	public static boolean drawIconField(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height) {
		return withRenderProfile(profile, style -> drawIconField(graphics, style, x, y, width, height));
	}

	public static boolean drawIconField(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, float textureAlpha) {
		return withRenderProfile(profile, style -> drawIconField(graphics, style, x, y, width, height, textureAlpha));
	}

	/**
	 * Uses the current client style. The minimum width is BUTTON_CAP * 2 - 2 = 14 and the minimum
	 * height is 8.
	 */
	public static boolean drawClientEditorEntry(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
		if (!textureEnabled(graphics, ClientUiStyleSettings.current(), width, height) || width < BUTTON_CAP * 2 - 2 || height < BUTTON_CAP) return false;
		// Selected or hovered entries use the active nine-slice art.
		drawNineSlice(graphics, x, y, width, height,
				!selected && !hovered ? DrmUiAtlasLayout.EDITOR_ENTRY : DrmUiAtlasLayout.EDITOR_ENTRY_ACTIVE);
		return true;
	}

	/**
	 * NPC preview backgrounds need 8x8 and are drawn opaque with the current client style.
	 */
	public static boolean drawClientNpcPreviewPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		if (!textureEnabled(graphics, ClientUiStyleSettings.current(), width, height) || width < BUTTON_CAP || height < BUTTON_CAP) return false;
		drawNineSlice(graphics, x, y, width, height, DrmUiAtlasLayout.NPC_PREVIEW);
		return true;
	}

	public static boolean drawClientSwitch(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean on, boolean enabled) {
		return drawSwitch(graphics, ClientUiStyleSettings.current(), x, y, width, height, on, enabled);
	}

	/**
	 * Needs at least 20 wide (2 * 8 + 4) and 13 high (8 + 5). The active art is used only when the
	 * switch is both enabled and on; a disabled switch that is on keeps its knob on the right but
	 * uses the inactive sprites.
	 */
	public static boolean drawSwitch(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean on, boolean enabled) {
		if (!textureEnabled(graphics, style, width, height) || width < BUTTON_CAP * 2 + 4 || height < BUTTON_CAP + 5) return false;
		boolean active = enabled && on;
		// The knob is a square between 8 and 11 pixels, with 2 pixels of margin. For a 24x14
		// switch, min(20, 10) = 10 is within range, so the knob is 10; at knobY = y + 2 it sits at
		// x + 12 when on and x + 2 when off.
		int knobSize = Math.min(11, Math.max(BUTTON_CAP, Math.min(width - 4, height - 4)));
		int knobX = on ? x + width - knobSize - 2 : x + 2;
		int knobY = y + (height - knobSize) / 2;
		Matrix3x2f matrix = graphics.pose();
		AtlasBuffer buffer = atlasBuffer(graphics);
		// The frame is queued before the knob so the knob draws on top; both share one buffer and
		// pose.
		addNineSliceQuads(buffer, matrix, x, y, width, height,
				active ? DrmUiAtlasLayout.SWITCH_FRAME : DrmUiAtlasLayout.SWITCH_FRAME_INACTIVE);
		addNineSliceQuads(buffer, matrix, knobX, knobY, knobSize, knobSize,
				active ? DrmUiAtlasLayout.SWITCH_KNOB_ON : DrmUiAtlasLayout.SWITCH_KNOB_OFF);
		return true;
	}

	public static boolean drawSwitch(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean on, boolean enabled) {
		return withRenderProfile(profile, style -> drawSwitch(graphics, style, x, y, width, height, on, enabled));
	}

	public static boolean drawClientToolbarIcon(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ToolbarIcon icon, boolean enabled) {
		return drawClientToolbarIcon(graphics, x, y, width, height, icon, enabled, false);
	}

	/**
	 * Shared by the public overloads; active is the hover flag from drawClientToolbarButton.
	 * Returns false when the icon is null, the style is untextured, or the target is smaller than
	 * 18 in either dimension.
	 */
	private static boolean drawClientToolbarIcon(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ToolbarIcon icon, boolean enabled, boolean active) {
		UiRenderStyle style = ClientUiStyleSettings.current();
		if (icon == null || !textureEnabled(graphics, style, width, height) || width < TOOLBAR_ICON_NATIVE_SIZE || height < TOOLBAR_ICON_NATIVE_SIZE) return false;
		// Centres the 18-pixel icon; for a 24x20 slot the offsets are 3 and 1.
		int drawX = x + (width - TOOLBAR_ICON_NATIVE_SIZE) / 2;
		int drawY = y + (height - TOOLBAR_ICON_NATIVE_SIZE) / 2;
		// The active sprite appears only when the button is enabled and hovered.
		boolean activeSprite = enabled && active;
		// Navigation buttons use the arrow art rather than toolbar sprites, so they return before
		// the sprite switch: BACK points left and FORWARD right.
		if (icon == ToolbarIcon.BACK || icon == ToolbarIcon.FORWARD) {
			return drawClientArrowButton(graphics, x, y, width, height,
					icon == ToolbarIcon.BACK ? ArrowDirection.LEFT : ArrowDirection.RIGHT, enabled);
		}
		DrmUiAtlasLayout.Sprite sprite = switch (icon) {
			case BACK, FORWARD -> throw new IllegalStateException("Navigation uses arrow atlas");
			case EDITORS -> activeSprite ? DrmUiAtlasLayout.EDITORS_ICON_ACTIVE : DrmUiAtlasLayout.EDITORS_ICON;
			case CREATE_NEW -> activeSprite ? DrmUiAtlasLayout.CREATE_NEW_ICON_ACTIVE : DrmUiAtlasLayout.CREATE_NEW_ICON;
			case LOAD -> activeSprite ? DrmUiAtlasLayout.LOAD_ICON_ACTIVE : DrmUiAtlasLayout.LOAD_ICON;
			case SAVE -> activeSprite ? DrmUiAtlasLayout.SAVE_ICON_ACTIVE : DrmUiAtlasLayout.SAVE_ICON;
			case SAVE_AS -> activeSprite ? DrmUiAtlasLayout.SAVE_AS_ICON_ACTIVE : DrmUiAtlasLayout.SAVE_AS_ICON;
			case RESET -> activeSprite ? DrmUiAtlasLayout.RESET_ICON_ACTIVE : DrmUiAtlasLayout.RESET_ICON;
			case CLONE -> activeSprite ? DrmUiAtlasLayout.CLONE_ICON_ACTIVE : DrmUiAtlasLayout.CLONE_ICON;
			case DELETE -> activeSprite ? DrmUiAtlasLayout.DELETE_ICON_ACTIVE : DrmUiAtlasLayout.DELETE_ICON;
			case APPLY_UI -> activeSprite ? DrmUiAtlasLayout.APPLY_UI_ICON_ACTIVE : DrmUiAtlasLayout.APPLY_UI_ICON;
			case HELP -> activeSprite ? DrmUiAtlasLayout.HELP_ICON_ACTIVE : DrmUiAtlasLayout.HELP_ICON;
		};
		blit(graphics, drawX, drawY, TOOLBAR_ICON_NATIVE_SIZE, TOOLBAR_ICON_NATIVE_SIZE, sprite);
		return true;
	}

	/**
	 * Resolves a toolbar label to an icon and draws it.
	 * Returns false for unmapped labels so the caller can fall back to its own button.
	 */
	public static boolean drawClientToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, String label, boolean enabled, boolean hovered) {
		return drawClientToolbarButton(graphics, font, x, y, width, height, label, enabled, hovered, true);
	}

	/**
	 * The icon is resolved from the label together with the y position; see resolveToolbarIcon. A
	 * label that resolves to no icon makes the later overload return false.
	 */
	public static boolean drawClientToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			String label, boolean enabled, boolean hovered, boolean drawTooltip) {
		var icon = resolveToolbarIcon(y, label);
		return drawClientToolbarButton(graphics, font, x, y, width, height, icon, label, enabled, hovered, drawTooltip);
	}

	public static boolean drawClientToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, ToolbarIcon icon, String label, boolean enabled, boolean hovered) {
		return drawClientToolbarButton(graphics, font, x, y, width, height, icon, label, enabled, hovered, true);
	}

	/**
	 * Order matters: the find action is tried first and owns its whole drawing; then a missing
	 * icon returns false; then back and forward enablement is replaced by navigation state before
	 * any art is drawn.
	 */
	public static boolean drawClientToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			ToolbarIcon icon, String label, boolean enabled, boolean hovered, boolean drawTooltip) {
		if (EditorControlUi.drawFindAction(graphics, font, x, y, width, height, label, enabled, hovered, drawTooltip)) {
			return true;
		}
		if (icon == null) return false;
		// Back/forward availability comes from the navigation history of the current screen.
		if (icon == DrmUiSkinRenderer.ToolbarIcon.BACK) {
			// The caller's enabled flag is overridden here, so a back button is greyed out
			// whenever the current screen has no history to go back to.
			enabled = EditorNavigation.canBack(Minecraft.getInstance().screen);
		}
		if (icon == DrmUiSkinRenderer.ToolbarIcon.FORWARD) {
			enabled = EditorNavigation.canForward(Minecraft.getInstance().screen);
		}
		// A textured style draws atlas art; otherwise the Drawing-mode button is drawn, and that
		// path never fails.
		UiRenderStyle style = ClientUiStyleSettings.current();
		if (style != null && style.texture()) {
			// If the atlas icon cannot be drawn, for example because the slot is under 18 pixels,
			// the method returns false before any tooltip is drawn.
			if (!drawClientToolbarIcon(graphics, x, y, width, height, icon, enabled, hovered)) return false;
		} else {
			drawDrawingToolbarButton(graphics, font, x, y, width, height, icon, enabled, hovered);
		}
		// A tooltip is drawn only on request, and then only while hovered (checked in
		// drawClientToolbarTooltip).
		if (drawTooltip) {
			drawClientToolbarTooltip(graphics, font, x, y, width, height, icon, label, enabled, hovered);
		}
		return true;
	}

	public static boolean drawClientToolbarTooltip(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, String label, boolean enabled, boolean hovered) {
		if (EditorControlStyle.isFind(label)) return false;
		var icon = resolveToolbarIcon(y, label);
		return drawClientToolbarTooltip(graphics, font, x, y, width, height, icon, label, enabled, hovered);
	}

	/**
	 * Returns false for find controls, for buttons not hovered, and for missing graphics, font or
	 * icon.
	 */
	public static boolean drawClientToolbarTooltip(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, ToolbarIcon icon, String label, boolean enabled, boolean hovered) {
		if (EditorControlStyle.isFind(label)) return false;
		if (!hovered || graphics == null || font == null || icon == null) return false;
		String tooltip = toolbarTooltip(icon, label);
		Screen screen = Minecraft.getInstance().screen;
		// With no open screen, the viewport is taken as at least 960x540, grown so that the button
		// plus 6 pixels still fits, so drawBelow always has bounds to place against.
		int viewportWidth = screen == null ? Math.max(960, x + width + 6) : screen.width;
		int viewportHeight = screen == null ? Math.max(540, y + height + 6) : screen.height;
		EditorHoverTextUi.drawBelow(graphics, font, tooltip, x, y, width, height, viewportWidth, viewportHeight);
		return true;
	}

	/**
	 * Drawing-mode toolbar button: a filled, outlined box whose colours depend on enabled and
	 * hovered state, then a hand-drawn file icon or a centred text glyph.
	 */
	private static void drawDrawingToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
			ToolbarIcon icon, boolean enabled, boolean hovered) {
		// Disabled colours win over hover, as in the other state selections.
		int fill = !enabled ? 0xFF171B21 : hovered ? 0xFF2C3440 : 0xFF20252D;
		int border = !enabled ? 0xFF343B46 : hovered ? 0xFF9DC5FF : 0xFF48515F;
		int glyphColor = enabled ? 0xFFE8ECF5 : 0xFF707986;
		graphics.fill(x, y, x + width, y + height, fill);
		graphics.outline(x, y, width, height, border);
		// LOAD, SAVE and SAVE_AS get pixel-drawn icons; every other icon falls through to a font
		// glyph, which needs a non-null font.
		if (drawDrawingFileActionIcon(graphics, x, y, width, height, icon, glyphColor, fill)) return;
		if (font == null) return;
		String symbol = drawingToolbarSymbol(icon);
		int textX = x + (width - font.width(symbol)) / 2;
		// Vertical placement assumes an 8-pixel glyph height and keeps at least 1 pixel from the
		// top. For example, an 18-high button draws text at y + 5.
		int textY = y + Math.max(1, (height - 8) / 2);
		graphics.text(font, symbol, textX, textY, DrmTextColor.legacy(glyphColor), false);
	}

	/**
	 * Centres each icon using its drawn size: 12x10 for the folder, 12x12 for the floppy, and
	 * 14x12 for save-as, which adds a mark on the right. Returns false for icons it does not draw.
	 */
	private static boolean drawDrawingFileActionIcon(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
			ToolbarIcon icon, int color, int background) {
		return switch (icon) {
			case LOAD -> {
				drawDrawingFolderIcon(graphics, x + (width - 12) / 2, y + (height - 10) / 2, color, background);
				yield true;
			}
			case SAVE -> {
				drawDrawingFloppyIcon(graphics, x + (width - 12) / 2, y + (height - 12) / 2, color, background, false);
				yield true;
			}
			case SAVE_AS -> {
				drawDrawingFloppyIcon(graphics, x + (width - 14) / 2, y + (height - 12) / 2, color, background, true);
				yield true;
			}
			default -> false;
		};
	}

	/**
	 * The folder is a 5x2 tab above a 12x8 body, whose 8x4 interior is then painted in the
	 * background colour so it reads as an outline.
	 */
	private static void drawDrawingFolderIcon(GuiGraphicsExtractor graphics, int x, int y, int color, int background) {
		graphics.fill(x + 1, y, x + 6, y + 2, color);
		graphics.fill(x, y + 2, x + 12, y + 10, color);
		graphics.fill(x + 2, y + 4, x + 10, y + 8, background);
	}

	/**
	 * The floppy is an 11x12 block with two windows cut out in the background colour, and a
	 * 1-pixel bar repainted inside the upper window. Save-as adds a 3x3 plus just to the right at
	 * x + 11..x + 14, which is why its caller centres a 14-wide box.
	 */
	private static void drawDrawingFloppyIcon(GuiGraphicsExtractor graphics, int x, int y, int color, int background,
			boolean saveAs) {
		graphics.fill(x, y, x + 11, y + 12, color);
		graphics.fill(x + 2, y + 1, x + 8, y + 5, background);
		graphics.fill(x + 3, y + 7, x + 9, y + 11, background);
		graphics.fill(x + 7, y + 1, x + 8, y + 4, color);
		if (saveAs) {
			graphics.fill(x + 11, y + 7, x + 14, y + 8, color);
			graphics.fill(x + 12, y + 6, x + 13, y + 9, color);
		}
	}

	/**
	 * One text glyph per icon, used only by the Drawing-mode button. The switch covers every enum
	 * value.
	 */
	private static String drawingToolbarSymbol(ToolbarIcon icon) {
		return switch (icon) {
			case BACK -> "\u2190";
			case FORWARD -> "\u2192";
			case EDITORS -> "\u2261";
			case CREATE_NEW -> "\uFF0B";
			case LOAD -> "\u2191";
			case SAVE -> "\u2193";
			case SAVE_AS -> "\u21E9";
			case RESET -> "\u21BB";
			case CLONE -> "\u25C9";
			case DELETE -> "\u2715";
			case APPLY_UI -> "\u21A9";
			case HELP -> "\u2139";
		};
	}

	/**
	 * Save-as label sources. resolveToolbarIcon compares a label against both the raw key and its
	 * translation, so an untranslated key shown as text still resolves.
	 */
	private static final String[] SAVE_AS_TRANSLATION_KEYS = {
			"lorvifen.editor.topbar.save_as", "lorvifen.editor.button.save_as",
			"lorvifen.hud_maker.button.save_as", "lorvifen.teleporter_editor.button.save_as",
			"lorvifen.faction_editor.button.save_as", "screen.lorvifen.quest_editor.save_as"
	};

	/**
	 * Resolution only happens for buttons whose y is between 0 and 42 inclusive; anything placed
	 * lower returns null and is not treated as a toolbar button.
	 */
	private static ToolbarIcon resolveToolbarIcon(int y, String label) {
		if (y < 0 || y > 42) return null;
		// Translated labels are matched first, in this order, so an exact match against the
		// current language wins over the normalised fallback below.
		if (I18n.get("lorvifen.editor.topbar.apply_ui").equals(label)) return ToolbarIcon.APPLY_UI;
		if (I18n.get("lorvifen.editor.button.back").equals(label)) return ToolbarIcon.BACK;
		if (I18n.get("lorvifen.editor.button.forward").equals(label)) return ToolbarIcon.FORWARD;
		// A null or blank label skips the key loop; the translated comparisons below are
		// null-tolerant because they call equals on the translation.
		if (label != null && !label.isBlank()) {
			for (String key : SAVE_AS_TRANSLATION_KEYS) {
				if (label.equals(key) || label.equals(I18n.get(key))) return ToolbarIcon.SAVE_AS;
			}
		}
		if (I18n.get("lorvifen.editor.button.editors").equals(label)) return ToolbarIcon.EDITORS;
		if (I18n.get("lorvifen.editor.button.create_new").equals(label)) return ToolbarIcon.CREATE_NEW;
		if (I18n.get("lorvifen.editor.button.load").equals(label)) return ToolbarIcon.LOAD;
		if (I18n.get("lorvifen.editor.button.save").equals(label)) return ToolbarIcon.SAVE;
		if (I18n.get("lorvifen.editor.button.reset").equals(label)) return ToolbarIcon.RESET;
		if (I18n.get("lorvifen.editor.button.save_as").equals(label)) return ToolbarIcon.SAVE_AS;
		if (I18n.get("lorvifen.hud_maker.button.save_as").equals(label)) return ToolbarIcon.SAVE_AS;
		if (I18n.get("lorvifen.faction_editor.button.save_as").equals(label)) return ToolbarIcon.SAVE_AS;
		if (I18n.get("lorvifen.teleporter_editor.button.save_as").equals(label)) return ToolbarIcon.SAVE_AS;
		if (I18n.get("screen.lorvifen.quest_editor.save_as").equals(label)) return ToolbarIcon.SAVE_AS;
		// Last resort: lower-case the label in the root locale and strip spaces, underscores and
		// hyphens, then match English words and localised equivalents. For example, "Save As"
		// becomes "saveas" and maps to SAVE_AS, "Create-New" becomes "createnew", and a null label
		// becomes "" and returns null.
		String compact = label == null ? "" : label.toLowerCase(Locale.ROOT)
				.replace(" ", "").replace("_", "").replace("-", "");
		return switch (compact) {
			case "editors", "editor", "에디터" -> ToolbarIcon.EDITORS;
			case "createnew", "new", "새로만들기" -> ToolbarIcon.CREATE_NEW;
			case "load", "불러오기" -> ToolbarIcon.LOAD;
			case "save", "저장" -> ToolbarIcon.SAVE;
			case "saveas", "다른이름저장", "다른이름으로저장" -> ToolbarIcon.SAVE_AS;
			case "reset", "초기화" -> ToolbarIcon.RESET;
			case "clone", "복제" -> ToolbarIcon.CLONE;
			case "delete", "삭제" -> ToolbarIcon.DELETE;
			case "applyui", "apply", "ui적용" -> ToolbarIcon.APPLY_UI;
			case "?", "help", "도움말" -> ToolbarIcon.HELP;
			default -> null;
		};
	}

	/**
	 * HELP always shows the editor guide text; any other icon shows its non-blank label, falling
	 * back to a fixed name when the label is blank or null.
	 */
	private static String toolbarTooltip(ToolbarIcon icon, String label) {
		if (icon == ToolbarIcon.HELP) return I18n.get("lorvifen.editor.shortcut_help.editor_guide");
		if (label != null && !label.isBlank()) return label;
		// Only the navigation fallbacks are translated; the others use fixed English names.
		return switch (icon) {
			case BACK -> I18n.get("lorvifen.editor.button.back");
			case FORWARD -> I18n.get("lorvifen.editor.button.forward");
			case EDITORS -> "Editors";
			case CREATE_NEW -> "Create New";
			case LOAD -> "Load";
			case SAVE -> "Save";
			case SAVE_AS -> "Save As";
			case RESET -> "Reset";
            case CLONE -> "Clone";
            case DELETE -> "Delete";
            case APPLY_UI -> "Apply UI";
            case HELP -> "Help";
        };
	}

	public static boolean drawClientItemSlot(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		return drawItemSlot(graphics, ClientUiStyleSettings.current(), x, y, width, height);
	}

	/**
	 * Stretches the slot art over the whole target, with no minimum size in this profile form; the
	 * style overload below rejects targets under 18.
	 */
	public static boolean drawScaledItemSlot(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height) {
		return withRenderProfile(profile, style -> {
			if (!textureEnabled(graphics, style, width, height)) return false;
			blit(graphics, x, y, width, height, DrmUiAtlasLayout.EDITOR_ITEM_SLOT);
			return true;
		});
	}

	public static boolean drawItemSlot(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height) {
		return drawItemSlot(graphics, style, x, y, width, height, 1.0F);
	}

	/**
	 * Draws the 18-pixel slot centred in the target; a 24x24 target puts it at an offset of 3 on
	 * each axis.
	 */
	public static boolean drawItemSlot(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, float textureAlpha) {
		if (!textureEnabled(graphics, style, width, height) || width < ITEM_SLOT_NATIVE_SIZE || height < ITEM_SLOT_NATIVE_SIZE) return false;
		int drawX = x + (width - ITEM_SLOT_NATIVE_SIZE) / 2;
		int drawY = y + (height - ITEM_SLOT_NATIVE_SIZE) / 2;
		blit(graphics, drawX, drawY, ITEM_SLOT_NATIVE_SIZE, ITEM_SLOT_NATIVE_SIZE, DrmUiAtlasLayout.EDITOR_ITEM_SLOT, clampAlpha(textureAlpha));
		return true;
	}

	public static boolean drawItemSlot(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height) {
		return withRenderProfile(profile, style -> drawItemSlot(graphics, style, x, y, width, height));
	}

	public static boolean drawItemSlot(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, float textureAlpha) {
		return withRenderProfile(profile, style -> drawItemSlot(graphics, style, x, y, width, height, textureAlpha));
	}

	public static boolean drawClientCheckbox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean checked) {
		return drawCheckbox(graphics, ClientUiStyleSettings.current(), x, y, width, height, checked);
	}

	/**
	 * Picks the on or off art and centres it at 12x12; targets under 12 return false.
	 */
	public static boolean drawCheckbox(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean checked) {
		if (!textureEnabled(graphics, style, width, height) || width < CHECKBOX_NATIVE_SIZE || height < CHECKBOX_NATIVE_SIZE) return false;
		int drawX = x + (width - CHECKBOX_NATIVE_SIZE) / 2;
		int drawY = y + (height - CHECKBOX_NATIVE_SIZE) / 2;
		blit(graphics, drawX, drawY, CHECKBOX_NATIVE_SIZE, CHECKBOX_NATIVE_SIZE,
				checked ? DrmUiAtlasLayout.CHECKBOX_ON : DrmUiAtlasLayout.CHECKBOX_OFF);
		return true;
	}

	public static boolean drawCheckbox(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean checked) {
		return withRenderProfile(profile, style -> drawCheckbox(graphics, style, x, y, width, height, checked));
	}

	/**
	 * Uses the current client style. The active art appears only when the button is both enabled
	 * and hovered; otherwise it is inactive.
	 */
	public static boolean drawClientRowClose(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean hovered) {
		UiRenderStyle style = ClientUiStyleSettings.current();
		if (!textureEnabled(graphics, style, width, height) || width < ROW_CLOSE_NATIVE_SIZE || height < ROW_CLOSE_NATIVE_SIZE) return false;
		int drawX = x + (width - ROW_CLOSE_NATIVE_SIZE) / 2;
		int drawY = y + (height - ROW_CLOSE_NATIVE_SIZE) / 2;
		blit(graphics, drawX, drawY, ROW_CLOSE_NATIVE_SIZE, ROW_CLOSE_NATIVE_SIZE,
				enabled && hovered ? DrmUiAtlasLayout.ROW_CLOSE_ACTIVE : DrmUiAtlasLayout.ROW_CLOSE_INACTIVE);
		return true;
	}

	/** Draws a language-neutral checkbox glyph before editor checkbox labels. */
	public static boolean drawClientCheckboxContent(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, String label, int textColor) {
		// Only labels carrying a checkbox marker are handled; for other labels, a missing font or
		// width under 24, it returns false and the caller draws its plain control.
		CheckboxLabel checkbox = checkboxLabel(label);
		if (checkbox == null || font == null || width < 24) return false;
		// The box sits 5 pixels in and uses the row height; if the atlas checkbox cannot be drawn,
		// for example in Drawing mode, nothing is drawn and false is returned.
		if (!drawClientCheckbox(graphics, x + 5, y, CHECKBOX_NATIVE_SIZE, height, checkbox.checked())) return false;
		// Text starts after the 5-pixel margin, the 12-pixel box and a 6-pixel gap. For x = 0 and
		// width 100, it starts at 23 with width 100 - 23 - 4 = 73, and never less than 1.
		int textX = x + 5 + CHECKBOX_NATIVE_SIZE + 6;
		EditorLabelUi.drawControl(
			graphics,
			font,
			LorvifenGameEditorText.literal(checkbox.text()),
			textX,
			y,
			Math.max(1, x + width - textX - 4),
			height,
			0,
			false,
			textColor,
			false
	);
		return true;
	}

	/**
	 * Splits a label into a checked flag and its text. The marker may be at either end, and the
	 * remaining text is trimmed.
	 */
	private static CheckboxLabel checkboxLabel(String label) {
		String clean = label == null ? "" : label.trim();
		// Checked markers are tested before unchecked ones, and for each marker the prefix is
		// tested before the suffix. "[x] Show grid" gives checked "Show grid", while "Enabled [ ]"
		// gives unchecked "Enabled". A label with no marker returns null.
		for (String marker : new String[]{"[x]", "[X]", "[v]", "[V]", "[\u2713]", "[\u2714]"}) {
			if (clean.startsWith(marker)) return new CheckboxLabel(true, clean.substring(marker.length()).trim());
			if (clean.endsWith(marker)) return new CheckboxLabel(true, clean.substring(0, clean.length() - marker.length()).trim());
		}
		for (String marker : new String[]{"[ ]", "[-]"}) {
			if (clean.startsWith(marker)) return new CheckboxLabel(false, clean.substring(marker.length()).trim());
			if (clean.endsWith(marker)) return new CheckboxLabel(false, clean.substring(0, clean.length() - marker.length()).trim());
		}
		return null;
	}

	/**
	 * Parsed checkbox label: the checked state and the text without its marker.
	 */
	private record CheckboxLabel(boolean checked, String text) {
	}

	/**
	 * A label card is an unselected, unhovered list card, with the same false result when it
	 * cannot be textured.
	 */
	public static boolean drawClientLabelCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		return drawClientListCard(graphics, x, y, width, height, false, false);
	}

	public static boolean drawClientArrowButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ArrowDirection direction, boolean enabled) {
		return drawArrowButton(graphics, ClientUiStyleSettings.current(), x, y, width, height, direction, enabled);
	}

	public static boolean drawArrowButton(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, ArrowDirection direction, boolean enabled) {
		return drawArrowButton(graphics, style, x, y, width, height, direction, enabled, 1.0F);
	}

	/**
	 * Needs a 16x16 target. Vertical directions use the up art and horizontal ones the right art,
	 * in active or inactive form by enabled state.
	 */
	public static boolean drawArrowButton(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, ArrowDirection direction, boolean enabled, float textureAlpha) {
		if (!textureEnabled(graphics, style, width, height) || width < ARROW_NATIVE_SIZE || height < ARROW_NATIVE_SIZE) return false;
		// A null direction draws as UP.
		var safeDirection = direction == null ? ArrowDirection.UP : direction;
		var sprite = switch (safeDirection) {
			case UP, DOWN -> enabled ? DrmUiAtlasLayout.ARROW_UP_ACTIVE : DrmUiAtlasLayout.ARROW_UP_INACTIVE;
			case RIGHT, LEFT -> enabled ? DrmUiAtlasLayout.ARROW_RIGHT_ACTIVE : DrmUiAtlasLayout.ARROW_RIGHT_INACTIVE;
		};
		int drawX = x + (width - ARROW_NATIVE_SIZE) / 2;
		int drawY = y + (height - ARROW_NATIVE_SIZE) / 2;
		// DOWN flips the up art vertically and LEFT flips the right art horizontally, in texture
		// coordinates only, so the arrow stays in the same centred 16x16 box.
		switch (safeDirection) {
			case DOWN -> blitFlippedVertically(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, textureAlpha);
			case LEFT -> blitFlippedHorizontally(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, textureAlpha);
			default -> blit(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, textureAlpha);
		}
		return true;
	}

	public static boolean drawArrowButton(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, ArrowDirection direction, boolean enabled) {
		return withRenderProfile(profile, style -> drawArrowButton(graphics, style, x, y, width, height, direction, enabled));
	}

	public static boolean drawArrowButton(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, ArrowDirection direction, boolean enabled, float textureAlpha) {
		return withRenderProfile(profile, style -> drawArrowButton(graphics, style, x, y, width, height, direction, enabled, textureAlpha));
	}

	public static boolean drawClientLockIcon(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean locked) {
		return drawLockIcon(graphics, ClientUiStyleSettings.current(), x, y, width, height, locked);
	}

	/**
	 * Centres the 20-pixel locked or unlocked art; targets under 20 in either dimension return
	 * false.
	 */
	public static boolean drawLockIcon(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean locked) {
		if (!textureEnabled(graphics, style, width, height) || width < LOCK_NATIVE_SIZE || height < LOCK_NATIVE_SIZE) return false;
		int drawX = x + (width - LOCK_NATIVE_SIZE) / 2;
		int drawY = y + (height - LOCK_NATIVE_SIZE) / 2;
		blit(graphics, drawX, drawY, LOCK_NATIVE_SIZE, LOCK_NATIVE_SIZE,
				locked ? DrmUiAtlasLayout.LOCKED : DrmUiAtlasLayout.UNLOCKED);
		return true;
	}

	public static boolean drawLockIcon(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean locked) {
		return withRenderProfile(profile, style -> drawLockIcon(graphics, style, x, y, width, height, locked));
	}

	public static boolean drawClientScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int handleY, int handleHeight, boolean barActive, boolean handleActive) {
		return drawScrollbar(graphics, ClientUiStyleSettings.current(), x, y, width, height, handleY, handleHeight, barActive, handleActive);
	}

	/**
	 * Draws the track with end buttons, then an optional handle. The handle uses active art if
	 * either the bar or the handle is active.
	 */
	public static boolean drawScrollbar(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int handleY, int handleHeight, boolean barActive, boolean handleActive) {
		if (!textureEnabled(graphics, style, width, height)) return false;
		// The visible band is twice as wide as the given track and extends to its
		// left; the caller's hit area is unchanged.
		int visualWidth = Math.max(2, width * 2);
		// The extra width goes to the left: a 6-wide track at x = 100 is drawn 12 wide from x =
		// 94. End buttons are still sized from the original width.
		int visualX = x - (visualWidth - width);
		Matrix3x2f matrix = graphics.pose();
		AtlasBuffer buffer = atlasBuffer(graphics);
		DrmUiAtlasLayout.ScrollbarSkin skin = DrmUiAtlasLayout.SCROLLBAR;
		addScrollbarBarQuads(buffer, matrix, visualX, y, visualWidth, width, height, skin);
		// A handle of zero or negative height is skipped entirely.
		if (handleHeight > 0) {
			// The handle is clamped into the track and kept at least 1 pixel tall. With y = 0,
			// height 100, handleY 95 and handleHeight 20, it is drawn from 95 with height min(20,
			// 5) = 5.
			int cleanHandleY = Math.max(y, Math.min(y + height - 1, handleY));
			int cleanHandleHeight = Math.max(1, Math.min(handleHeight, y + height - cleanHandleY));
			addScrollbarHandleQuads(buffer, matrix, visualX, cleanHandleY, visualWidth, cleanHandleHeight, skin, barActive || handleActive);
		}
		return true;
	}

	public static boolean drawScrollbar(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int handleY, int handleHeight, boolean barActive, boolean handleActive) {
		return withRenderProfile(profile, style -> drawScrollbar(graphics, style, x, y, width, height, handleY, handleHeight, barActive, handleActive));
	}

	/**
	 * Without a role this checks the stricter MAIN minimum.
	 */
	public static boolean canDrawTexturePanel(int width, int height) {
		return canDrawTexturePanel(FrameRole.MAIN, width, height);
	}

	/**
	 * A null role is checked as INNER.
	 */
	public static boolean canDrawTexturePanel(FrameRole role, int width, int height) {
		FrameRole safeRole = role == null ? FrameRole.INNER : role;
		// Under a sprite policy the art is scaled to fit, so any positive size qualifies;
		// otherwise MAIN needs 26x26 and INNER needs 2x2.
		if (ACTIVE_SPRITE_POLICY.get() != null) return width > 0 && height > 0;
		return safeRole == FrameRole.MAIN
				? width >= 2 * MAIN_CORNER_SIZE && height >= 2 * MAIN_CORNER_SIZE
				: width >= 2 && height >= 2;
	}

	/**
	 * Common gate for atlas drawing: a graphics object, a positive size and a style with texture
	 * enabled.
	 */
	private static boolean textureEnabled(GuiGraphicsExtractor graphics, UiRenderStyle style, int width, int height) {
		return graphics != null && width > 0 && height > 0 && style != null && style.texture();
	}
	public static boolean drawClientScaledItemSlot(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		return drawScaledItemSlot(graphics, ClientUiStyleSettings.current(), x, y, width, height);
	}

	/**
	 * Stretches the slot art to fill the target instead of centring it at native size, but still
	 * requires at least 18x18.
	 */
	public static boolean drawScaledItemSlot(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height) {
		if (!textureEnabled(graphics, style, width, height) || width < ITEM_SLOT_NATIVE_SIZE || height < ITEM_SLOT_NATIVE_SIZE) return false;
		blit(graphics, x, y, width, height, DrmUiAtlasLayout.EDITOR_ITEM_SLOT);
		return true;
	}

	/**
	 * Forces atlases to be probed again on next use.
	 */
	public static void clearSpriteSheetCache() {
		// Resetting the stored manager as well makes the next availableAtlas call see a different
		// manager, clear the cache again and record the current one.
		ATLAS_AVAILABILITY.clear();
		atlasResourceManager = null;
	}

	/** Runs the draw action with the given atlas active on this thread. */
	static void withAtlas(Identifier atlas, Runnable draw) {
		if (atlas == null || draw == null) throw new IllegalArgumentException("Atlas and draw action are required");
		Identifier previous = ACTIVE_ATLAS.get();
		ACTIVE_ATLAS.set(atlas);
		try {
			draw.run();
		} finally {
			// When there was no outer atlas, the thread-local is removed rather than set to null,
			// so atlasBuffer goes back to the configured variant.
			if (previous == null) ACTIVE_ATLAS.remove();
			else ACTIVE_ATLAS.set(previous);
		}
	}

	/**
	 * When both a base policy and a tile policy from GuiImageAssetLoader are present, the base
	 * keeps its settings but takes the tile's width and height ratios; otherwise the base is
	 * returned as is, which may be null.
	 */
	private static SpriteRenderPolicy effectiveSpritePolicy(SpriteRenderPolicy base) {
		SpriteRenderPolicy component = GuiImageAssetLoader.currentTilePolicy();
		if (base == null || component == null) return base;
		return base.withTileRatio(component.tileWidthRatio(), component.tileHeightRatio());
	}

	/**
	 * Turns a profile into a style for one draw. A null profile means drawing, and a profile that
	 * is not a sprite profile, or whose atlas cannot be found, runs the action with
	 * UiRenderStyle.DRAWING and leaves the thread-locals untouched.
	 */
	private static <T> T withRenderProfile(UiRenderProfile profile, Function<UiRenderStyle, T> action) {
		UiRenderProfile safeProfile = profile == null ? UiRenderProfile.drawing() : profile;
		if (!safeProfile.sprite()) return action.apply(UiRenderStyle.DRAWING);
		Identifier atlas = availableAtlas(safeProfile.spriteLocation());
		if (atlas == null) return action.apply(UiRenderStyle.DRAWING);
		SpriteRenderPolicy previousPolicy = ACTIVE_SPRITE_POLICY.get();
		// The profile's own policy replaces any outer one. A profile without a policy clears it
		// for the duration, so nested draws fall back to native scaling even inside an outer
		// policy draw.
		if (safeProfile.spritePolicy() == null) ACTIVE_SPRITE_POLICY.remove(); else ACTIVE_SPRITE_POLICY.set(effectiveSpritePolicy(safeProfile.spritePolicy()));
		Identifier previous = ACTIVE_ATLAS.get();
		ACTIVE_ATLAS.set(atlas);
		try {
			return action.apply(UiRenderStyle.TEXTURE);
		} finally {
			if (previousPolicy == null) ACTIVE_SPRITE_POLICY.remove(); else ACTIVE_SPRITE_POLICY.set(previousPolicy);
			if (previous == null) ACTIVE_ATLAS.remove();
			else ACTIVE_ATLAS.set(previous);
		}
	}

	/**
	 * Adapts a void draw to withRenderProfile; the Boolean result is discarded.
	 */
	private static void withRenderProfileVoid(UiRenderProfile profile, Consumer<UiRenderStyle> action) {
		withRenderProfile(profile, style -> {
			action.accept(style);
			return Boolean.TRUE;
		});
	}

	/**
	 * Returns an atlas that can be drawn, or null. A null request means DEFAULT_ATLAS.
	 */
	private static Identifier availableAtlas(Identifier atlas) {
		Identifier safeAtlas = atlas == null ? DEFAULT_ATLAS : atlas;
		Identifier direct = DrmTextureAssetCache.texture(safeAtlas);
		// A texture already registered in DrmTextureAssetCache with a known size is returned
		// directly. This skips the resource check and may return a different identifier from the
		// one requested.
		if (direct != null && DrmTextureAssetCache.size(direct.toString()) != null) return direct;
		Minecraft minecraft = Minecraft.getInstance();
		Object resourceManager = minecraft == null ? null : minecraft.getResourceManager();
		// Double-checked invalidation: the cheap unlocked comparison avoids locking on every draw,
		// and the check inside the lock makes sure only one thread clears the cache for a given
		// manager change.
		if (resourceManager != atlasResourceManager) {
			synchronized (ATLAS_AVAILABILITY) {
				if (resourceManager != atlasResourceManager) {
					ATLAS_AVAILABILITY.clear();
					atlasResourceManager = resourceManager;
				}
			}
		}
		// Each atlas is probed once per resource manager; both a hit and a miss are cached, so a
		// missing atlas keeps returning null until the cache is cleared.
		return ATLAS_AVAILABILITY.computeIfAbsent(safeAtlas, ClientImageCompat::hasResource) ? safeAtlas : null;
	}

	private static void drawTexturePanel(GuiGraphicsExtractor graphics, FrameRole role, int x, int y, int width, int height) {
		drawTexturePanel(graphics, role, x, y, width, height, 1.0F, 1.0F);
	}

	/**
	 * The centre is queued before the frame so the frame overlaps it; both alphas are clamped to
	 * 0..1.
	 */
	private static void drawTexturePanel(
			GuiGraphicsExtractor graphics, FrameRole role, int x, int y, int width, int height, float centerAlpha, float frameAlpha) {
		drawTextureCenter(graphics, role, x, y, width, height, 1.0F, 1.0F, 1.0F, clampAlpha(centerAlpha));
		drawTextureFrame(graphics, role, x, y, width, height, 1.0F, 1.0F, 1.0F, clampAlpha(frameAlpha));
	}

	private static void drawTextureCenter(
			GuiGraphicsExtractor graphics, FrameRole role, int x, int y, int width, int height,
			float red, float green, float blue, float alpha) {
		Matrix3x2f matrix = graphics.pose();
		AtlasBuffer buffer = atlasBuffer(graphics);
		if (role == FrameRole.MAIN) {
			// Without a policy, the centre uses the same native framebuffer scale as the main
			// frame, so its inset matches the edge thickness; with a policy it uses the authored
			// scale.
			addMainTextureCenterQuad(buffer, matrix, x, y, width, height,
					ACTIVE_SPRITE_POLICY.get() == null ? nativeFramePixelScale(matrix) : authoredMainScale(width, height),
					red, green, blue, alpha);
			return;
		}
		// An INNER centre is the nine-slice centre region only, inset by the corner sizes.
		addNineSliceCenterQuad(buffer, matrix, x, y, width, height,
				DrmUiAtlasLayout.INNER_PANEL, red, green, blue, alpha);
	}

	/**
	 * For MAIN, the edges and corners are drawn without the centre; INNER draws the INNER_PANEL
	 * nine-slice with its centre excluded.
	 */
	private static void drawTextureFrame(
			GuiGraphicsExtractor graphics, FrameRole role, int x, int y, int width, int height,
			float red, float green, float blue, float alpha) {
		if (role == FrameRole.MAIN) {
			drawMainTextureQuads(graphics, x, y, width, height, false, red, green, blue, alpha);
			return;
		}
		Matrix3x2f matrix = graphics.pose();
		addNineSliceQuads(atlasBuffer(graphics), matrix, x, y, width, height,
				DrmUiAtlasLayout.INNER_PANEL, false, red, green, blue, alpha);
	}

	private static float clampAlpha(float alpha) {
		return Math.max(0.0F, Math.min(1.0F, alpha));
	}

	private static void drawMainTexturePanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		drawTexturePanel(graphics, FrameRole.MAIN, x, y, width, height, 1.0F, 1.0F);
	}

	private static void drawMainTextureFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		drawMainTextureQuads(graphics, x, y, width, height, false, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Picks the pixel scale the same way drawTextureCenter does, so the frame and centre of a
	 * panel agree.
	 */
	private static void drawMainTextureQuads(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean includeCenter,
			float red, float green, float blue, float alpha) {
		Matrix3x2f matrix = graphics.pose();
		drawMainTextureQuads(graphics, x, y, width, height, includeCenter,
				ACTIVE_SPRITE_POLICY.get() == null ? nativeFramePixelScale(matrix) : authoredMainScale(width, height),
				red, green, blue, alpha);
	}

	private static void drawMainTextureQuads(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean includeCenter,
			float pixelScale, float red, float green, float blue, float alpha) {
		Matrix3x2f matrix = graphics.pose();
		AtlasBuffer buffer = atlasBuffer(graphics);
		addMainTextureFrameQuads(buffer, matrix, x, y, width, height, includeCenter,
				pixelScale, red, green, blue, alpha);
	}

	/**
	 * Queues the main frame, with an optional centre first, then the four edges, then the four
	 * corners last so they cover the edge ends.
	 */
	private static void addMainTextureFrameQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height,
			boolean includeCenter, float pixelScale, float red, float green, float blue, float alpha) {
		// All sizes here are in GUI units. At pixelScale 1, corners are 13x13 and edges 3 thick;
		// at pixelScale 0.5 they are 6.5 and 1.5.
		float cornerSize = MAIN_CORNER_SIZE * pixelScale;
		float edgeSize = MAIN_EDGE_SIZE * pixelScale;
		// Edge lengths are never shorter than one atlas pixel, so the tiling loop always produces
		// at least one chunk.
		float verticalLength = Math.max(pixelScale, height);
		float horizontalLength = Math.max(pixelScale, width);
		if (includeCenter) {
			addMainTextureCenterQuad(buffer, matrix, x, y, width, height, pixelScale, red, green, blue, alpha);
		}
		// All four edges are built from the right-edge art. The right edge uses it as is, the left
		// mirrors it, and the bottom and top rotate it to run horizontally, with the top also
		// mirrored across the strip so its outer side faces out.
		addNativeMainEdgeQuads(buffer, matrix, x + width - edgeSize, y, verticalLength,
				pixelScale, AtlasTransform.NORMAL, red, green, blue, alpha);
		addNativeMainEdgeQuads(buffer, matrix, x, y, verticalLength, pixelScale,
				AtlasTransform.FLIP_HORIZONTAL, red, green, blue, alpha);
		addNativeMainEdgeQuads(buffer, matrix, x, y + height - edgeSize, horizontalLength,
				pixelScale, AtlasTransform.ROTATE_90, red, green, blue, alpha);
		addNativeMainEdgeQuads(buffer, matrix, x, y, horizontalLength, pixelScale,
				AtlasTransform.ROTATE_90_FLIP_VERTICAL, red, green, blue, alpha);
		// Corners use exact sampling and are sized by the pixel scale, never stretched to the
		// panel.
		addAtlasQuadExact(buffer, matrix, x, y, cornerSize, cornerSize,
				DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT, AtlasTransform.NORMAL, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x + width - cornerSize, y, cornerSize, cornerSize,
				DrmUiAtlasLayout.MAIN_CORNER_TOP_RIGHT, AtlasTransform.NORMAL, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x, y + height - cornerSize, cornerSize, cornerSize,
				DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_LEFT, AtlasTransform.NORMAL, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x + width - cornerSize, y + height - cornerSize, cornerSize, cornerSize,
				DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_RIGHT, AtlasTransform.NORMAL, red, green, blue, alpha);
	}

	/**
	 * Centre quad of the main frame, stretched or tiled over the area inside the edges.
	 */
	private static void addMainTextureCenterQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height,
			float pixelScale, float red, float green, float blue, float alpha) {
		// The center is inset by the edge thickness so it sits inside the frame.
		float contentInset = MAIN_EDGE_SIZE * pixelScale;
		// The inner size keeps at least one atlas pixel: at pixelScale 1, a 100x60 panel gets a
		// 94x54 centre at (x + 3, y + 3).
		float innerWidth = Math.max(pixelScale, width - contentInset * 2.0F);
		float innerHeight = Math.max(pixelScale, height - contentInset * 2.0F);
		SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
		// With a tiling policy, the centre repeats at the pixel scale in both directions;
		// otherwise one stretched quad with guided sampling is used.
		if (policy != null && policy.tiled()) addTiledAtlasQuads(buffer, matrix, x + contentInset, y + contentInset, innerWidth, innerHeight, DrmUiAtlasLayout.MAIN_CENTER, pixelScale, true, true, red, green, blue, alpha);
		else addAtlasQuad(buffer, matrix, x + contentInset, y + contentInset, innerWidth, innerHeight,
				DrmUiAtlasLayout.MAIN_CENTER, AtlasTransform.NORMAL, red, green, blue, alpha);
	}

	/**
	 * Combines the window's GUI scale, treated as at least 1, with the x scale of the current pose
	 * to find how large one atlas pixel must be in GUI units.
	 */
	private static float nativeFramePixelScale(Matrix3x2f matrix) {
		Minecraft minecraft = Minecraft.getInstance();
		double guiScale = minecraft == null || minecraft.getWindow() == null ? 1.0 : Math.max(1.0, minecraft.getWindow().getGuiScale());
		// The absolute value keeps mirrored poses positive, and the lower bound of 0.0001 keeps
		// the later division finite.
		float poseScale = matrix == null ? 1.0F : Math.max(0.0001F, Math.abs(matrix.m00()));
		return nativeMainFrameUnit(guiScale, poseScale);
	}

	/**
	 * Repeats the right-edge art along an edge at its native size instead of stretching it.
	 */
	private static void addNativeMainEdgeQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float length,
			float pixelScale, AtlasTransform transform, float red, float green, float blue, float alpha) {
		boolean horizontal = transform == AtlasTransform.ROTATE_90 || transform == AtlasTransform.ROTATE_90_FLIP_VERTICAL;
		// Each repeat covers the art's full height times the pixel scale. The last chunk is
		// cropped in source as well as on screen: with art 20 pixels tall at pixelScale 1, a
		// 50-long edge becomes chunks 20, 20 and 10, and the last one samples only the first 10
		// source rows.
		float nativeTargetLength = DrmUiAtlasLayout.MAIN_RIGHT_EDGE.height() * pixelScale;
		for (float offset = 0.0F; offset < length; offset += nativeTargetLength) {
			float chunk = Math.min(nativeTargetLength, length - offset);
			float sourceChunk = chunk / pixelScale;
			// For horizontal edges the chunks advance along x and the strip's thickness becomes
			// the quad height; the rotate transforms then orient the art.
			float targetX = horizontal ? x + offset : x;
			float targetY = horizontal ? y : y + offset;
			float targetWidth = horizontal ? chunk : MAIN_EDGE_SIZE * pixelScale;
			float targetHeight = horizontal ? MAIN_EDGE_SIZE * pixelScale : chunk;
			addAtlasQuadExact(buffer, matrix, targetX, targetY, targetWidth, targetHeight,
					DrmUiAtlasLayout.MAIN_RIGHT_EDGE.x(), DrmUiAtlasLayout.MAIN_RIGHT_EDGE.y(),
					DrmUiAtlasLayout.MAIN_RIGHT_EDGE.width(), sourceChunk,
					transform, red, green, blue, alpha);
		}
	}

	/**
	 * Returns one source atlas pixel expressed in the final transformed GUI pose,
	 * derived from the GUI scale and the pose matrix scale.
	 */
	static float nativeMainFrameUnit(double guiScale, float poseScale) {
		// One atlas pixel always covers MAIN_FRAME_RENDER_SCALE framebuffer pixels. At GUI scale 2
		// and pose scale 1 that is 2 / 2 = 1 GUI unit; at GUI scale 4 it is 0.5, so a corner spans
		// 6.5 GUI units, which is 26 framebuffer pixels.
		double framebufferScale = Math.max(0.0001, Math.max(1.0, guiScale) * Math.abs(poseScale));
		return (float) (MAIN_FRAME_RENDER_SCALE / framebufferScale);
	}

	/** Native main-frame border as a fixed framebuffer-pixel destination. */
	static float nativeMainFrameThickness(double guiScale, float poseScale) {
		// Edge thickness in GUI units. At GUI scale 3 and pose scale 1 it is 3 * (2 / 3) = 2.0 GUI
		// units, which is 6 framebuffer pixels.
		return MAIN_EDGE_SIZE * nativeMainFrameUnit(guiScale, poseScale);
	}

	/** Vertical main-frame border thickness; currently the same as the horizontal one. */
	static float nativeMainFrameVerticalThickness(double guiScale, float poseScale) {
		return MAIN_EDGE_SIZE * nativeMainFrameUnit(guiScale, poseScale);
	}

	/**
	 * Lays out the scrollbar from top to bottom as an up button, a stretched track and a down
	 * button. x and width are the widened visual band, while capBasisWidth is the caller's
	 * original width used to size the buttons.
	 */
	private static void addScrollbarBarQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int capBasisWidth, int height,
			DrmUiAtlasLayout.ScrollbarSkin skin) {
		int sourceTopHeight = skin.upButton().height();
		int sourceBottomHeight = skin.downButton().height();
		// End buttons keep the aspect ratio of their source art.
		int targetTop = Math.max(1, Math.round(capBasisWidth * ((float) sourceTopHeight / skin.upButton().width())));
		int targetBottom = Math.max(1, Math.round(capBasisWidth * ((float) sourceBottomHeight / skin.downButton().width())));
		// When the buttons would overflow the track, both shrink proportionally. Top 6 plus bottom
		// 6 in a height of 8 scales by 8 / 12, giving top 4, and the bottom takes the remaining 4,
		// leaving no track.
		if (targetTop + targetBottom > height) {
			float scale = (float) height / Math.max(1, targetTop + targetBottom);
			targetTop = Math.max(1, Math.round(targetTop * scale));
			targetBottom = Math.max(1, height - targetTop);
		}
		int trackHeight = Math.max(0, height - targetTop - targetBottom);
		if (trackHeight > 0) {
			// The track overlaps the end buttons by one pixel to hide seams;
			// the end buttons are drawn over it afterwards.
			int overlap = 1;
			// The track is queued before the buttons, so the one-pixel overlap at each end ends up
			// under the buttons.
			addAtlasQuadExact(buffer, matrix, x, y + targetTop - overlap, width, trackHeight + overlap * 2, skin.track(), AtlasTransform.NORMAL);
		}
		addAtlasQuadExact(buffer, matrix, x, y, width, targetTop, skin.upButton(), AtlasTransform.NORMAL);
		addAtlasQuadExact(buffer, matrix, x, y + height - targetBottom, width, targetBottom, skin.downButton(), AtlasTransform.NORMAL);
	}

	/**
	 * The handle is an exact-sampled nine-slice in the widened band, in active or inactive art.
	 */
	private static void addScrollbarHandleQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height,
			DrmUiAtlasLayout.ScrollbarSkin skin, boolean active) {
		DrmUiAtlasLayout.NineSlice handle = active ? skin.activeHandle() : skin.inactiveHandle();
		addNineSliceQuadsExact(buffer, matrix, x, y, width, height, handle);
	}

	/**
	 * Opaque, untinted nine-slice with its centre, on the current atlas.
	 */
	private static void drawNineSlice(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices) {
		drawNineSlice(graphics, x, y, width, height, slices, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static void drawNineSlice(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices,
			float red, float green, float blue, float alpha) {
		Matrix3x2f matrix = graphics.pose();
		addNineSliceQuads(atlasBuffer(graphics), matrix, x, y, width, height, slices, red, green, blue, alpha);
	}

	private static void addNineSliceQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices) {
		addNineSliceQuads(buffer, matrix, x, y, width, height, slices, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static void addNineSliceQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices,
			float red, float green, float blue, float alpha) {
		addNineSliceQuads(buffer, matrix, x, y, width, height, slices, true, red, green, blue, alpha);
	}

	/**
	 * Nine-slices default to guided sampling, which insets half a source pixel to keep
	 * neighbouring atlas sprites from bleeding in.
	 */
	private static void addNineSliceQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices,
			boolean includeCenter, float red, float green, float blue, float alpha) {
		addNineSliceQuads(buffer, matrix, x, y, width, height, slices, includeCenter, red, green, blue, alpha, AtlasSampling.GUIDED);
	}

	private static void addNineSliceQuadsExact(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices) {
		addNineSliceQuads(buffer, matrix, x, y, width, height, slices, true, 1.0F, 1.0F, 1.0F, 1.0F, AtlasSampling.EXACT);
	}

	/**
	 * Core nine-slice. Under a sprite policy it delegates to the authored version; otherwise the
	 * borders keep their native pixel size and are clamped so they never overlap.
	 */
	private static void addNineSliceQuads(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices,
			boolean includeCenter, float red, float green, float blue, float alpha, AtlasSampling sampling) {
		if (ACTIVE_SPRITE_POLICY.get() != null) {
			addAuthoredNineSlice(buffer, matrix, x, y, width, height, slices, includeCenter, red, green, blue, alpha);
			return;
		}
		// Each border is limited to half the target and the opposite border to what remains. With
		// corners 4 wide and a target 6 wide, left = min(4, 3) = 3 and right = min(4, 3) = 3,
		// leaving no middle, so only squeezed corners are drawn.
		int left = Math.min(slices.topLeft().width(), width / 2);
		int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
		int top = Math.min(slices.topLeft().height(), height / 2);
		int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
		int middleWidth = Math.max(0, width - left - right);
		int middleHeight = Math.max(0, height - top - bottom);
		// Queue order is centre, then edges, then corners, so the corners end up on top. Edges and
		// the centre are skipped whenever their middle span is zero.
		if (includeCenter && middleWidth > 0 && middleHeight > 0) {
			addNineSliceCenterQuad(buffer, matrix, x, y, width, height, slices, red, green, blue, alpha, sampling);
		}
		if (middleWidth > 0 && top > 0) {
			addAtlasQuad(buffer, matrix, x + left, y, middleWidth, top, slices.top(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (middleWidth > 0 && bottom > 0) {
			addAtlasQuad(buffer, matrix, x + left, y + height - bottom, middleWidth, bottom, slices.bottom(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (left > 0 && middleHeight > 0) {
			addAtlasQuad(buffer, matrix, x, y + top, left, middleHeight, slices.left(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (right > 0 && middleHeight > 0) {
			addAtlasQuad(buffer, matrix, x + width - right, y + top, right, middleHeight, slices.right(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (left > 0 && top > 0) {
			addAtlasQuad(buffer, matrix, x, y, left, top, slices.topLeft(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (right > 0 && top > 0) {
			addAtlasQuad(buffer, matrix, x + width - right, y, right, top, slices.topRight(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (left > 0 && bottom > 0) {
			addAtlasQuad(buffer, matrix, x, y + height - bottom, left, bottom, slices.bottomLeft(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
		if (right > 0 && bottom > 0) {
			addAtlasQuad(buffer, matrix, x + width - right, y + height - bottom, right, bottom, slices.bottomRight(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
	}

	private static void addNineSliceCenterQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height,
			DrmUiAtlasLayout.NineSlice slices, float red, float green, float blue, float alpha) {
		addNineSliceCenterQuad(buffer, matrix, x, y, width, height, slices, red, green, blue, alpha, AtlasSampling.GUIDED);
	}

	/**
	 * Uses the same border clamping as addNineSliceQuads, so a centre drawn on its own lines up
	 * with a frame drawn separately.
	 */
	private static void addNineSliceCenterQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height,
			DrmUiAtlasLayout.NineSlice slices, float red, float green, float blue, float alpha,
			AtlasSampling sampling) {
		if (ACTIVE_SPRITE_POLICY.get() != null) {
			addAuthoredNineSliceCenter(buffer, matrix, x, y, width, height, slices, red, green, blue, alpha);
			return;
		}
		int left = Math.min(slices.topLeft().width(), width / 2);
		int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
		int top = Math.min(slices.topLeft().height(), height / 2);
		int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
		int middleWidth = Math.max(0, width - left - right);
		int middleHeight = Math.max(0, height - top - bottom);
		if (middleWidth > 0 && middleHeight > 0) {
			addAtlasQuad(buffer, matrix, x + left, y + top, middleWidth, middleHeight, slices.center(),
					AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
		}
	}

	/**
	 * The 26 x 26 reference is the main frame's two corners side by side; SpriteTiling turns it,
	 * the target size and the policy's pixel scale into one scale. It must only be called while a
	 * policy is active, because the policy is read without a null check.
	 */
	private static float authoredMainScale(int width, int height) {
		return (float) SpriteTiling.frameScale(width, height, 26.0, 26.0,
				ACTIVE_SPRITE_POLICY.get().pixelScale());
	}

	/**
	 * Hands tiling to SpriteTiling, which calls back once per tile with a target rectangle and a
	 * source size. Every tile samples from the sprite's top-left, so partial tiles show the start
	 * of the art.
	 */
	private static void addTiledAtlasQuads(AtlasBuffer buffer, Matrix3x2f matrix,
			float x, float y, float width, float height,
			DrmUiAtlasLayout.Sprite sprite, float pixelScale, boolean repeatX, boolean repeatY,
			float red, float green, float blue, float alpha) {
		SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
		// The policy's tile ratios stretch the repeat unit per axis; without a policy the unit is
		// just the pixel scale.
		double scaleX = pixelScale * (policy == null ? 1.0 : policy.tileWidthRatio());
		double scaleY = pixelScale * (policy == null ? 1.0 : policy.tileHeightRatio());
		SpriteTiling.draw(x, y, width, height, sprite.width(), sprite.height(), scaleX, scaleY,
				repeatX, repeatY, (tx, ty, tw, th, sw, sh) -> addAtlasQuadExact(buffer, matrix,
				(float) tx, (float) ty, (float) tw, (float) th,
				sprite.x(), sprite.y(), (float) sw, (float) sh,
				AtlasTransform.NORMAL, red, green, blue, alpha));
	}

	/**
	 * The reference size is the sum of the opposite corners on each axis, so the scale depends on
	 * this nine-slice's own corner sizes. Like authoredMainScale, it needs an active policy.
	 */
	private static float authoredNineSliceScale(int width, int height, DrmUiAtlasLayout.NineSlice slices) {
		return (float) SpriteTiling.frameScale(width, height,
				slices.topLeft().width() + slices.topRight().width(),
				slices.topLeft().height() + slices.bottomLeft().height(),
				ACTIVE_SPRITE_POLICY.get().pixelScale());
	}

	/**
	 * The centre spans the area inside the scaled corners and tiles in both directions only when
	 * the policy is tiled; otherwise it is one stretched tile.
	 */
	private static void addAuthoredNineSliceCenter(AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height, DrmUiAtlasLayout.NineSlice slices, float red, float green, float blue, float alpha) {
		float scale = authoredNineSliceScale(width, height, slices);
		float left = slices.topLeft().width() * scale, right = slices.topRight().width() * scale, top = slices.topLeft().height() * scale, bottom = slices.bottomLeft().height() * scale;
		SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
		addTiledAtlasQuads(buffer, matrix, x + left, y + top, Math.max(0, width - left - right), Math.max(0, height - top - bottom),
				slices.center(), scale, policy.tiled(), policy.tiled(), red, green, blue, alpha);
	}

	/**
	 * Authored nine-slice: corners scaled uniformly and drawn exact, top and bottom edges tiled
	 * horizontally only, left and right edges tiled vertically only, and the centre as above.
	 * Corners are queued last so they cover the edge ends.
	 */
	private static void addAuthoredNineSlice(AtlasBuffer buffer, Matrix3x2f matrix, int x, int y, int width, int height,
			DrmUiAtlasLayout.NineSlice slices, boolean includeCenter, float red, float green, float blue, float alpha) {
		float scale = authoredNineSliceScale(width, height, slices);
		float left = slices.topLeft().width() * scale, right = slices.topRight().width() * scale;
		float top = slices.topLeft().height() * scale, bottom = slices.bottomLeft().height() * scale;
		float middleW = Math.max(0, width - left - right), middleH = Math.max(0, height - top - bottom);
		if (includeCenter) addAuthoredNineSliceCenter(buffer, matrix, x, y, width, height, slices, red, green, blue, alpha);
		addTiledAtlasQuads(buffer, matrix, x + left, y, middleW, top, slices.top(), scale, true, false, red, green, blue, alpha);
		addTiledAtlasQuads(buffer, matrix, x + left, y + height - bottom, middleW, bottom, slices.bottom(), scale, true, false, red, green, blue, alpha);
		addTiledAtlasQuads(buffer, matrix, x, y + top, left, middleH, slices.left(), scale, false, true, red, green, blue, alpha);
		addTiledAtlasQuads(buffer, matrix, x + width - right, y + top, right, middleH, slices.right(), scale, false, true, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x, y, left, top, slices.topLeft(), AtlasTransform.NORMAL, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x + width - right, y, right, top, slices.topRight(), AtlasTransform.NORMAL, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x, y + height - bottom, left, bottom, slices.bottomLeft(), AtlasTransform.NORMAL, red, green, blue, alpha);
		addAtlasQuadExact(buffer, matrix, x + width - right, y + height - bottom, right, bottom, slices.bottomRight(), AtlasTransform.NORMAL, red, green, blue, alpha);
	}

	/**
	 * Draws a whole sprite stretched to the target with guided sampling and no tint.
	 */
	private static void blit(GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite) {
		drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.NORMAL);
	}

	private static void blit(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite, float alpha) {
		drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, clampAlpha(alpha));
	}

	private static void blitFlippedHorizontally(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite) {
		drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_HORIZONTAL);
	}

	private static void blitFlippedHorizontally(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite, float alpha) {
		drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_HORIZONTAL, 1.0F, 1.0F, 1.0F, clampAlpha(alpha));
	}

	private static void blitFlippedVertically(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite) {
		drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_VERTICAL);
	}

	private static void blitFlippedVertically(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite, float alpha) {
		drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_VERTICAL, 1.0F, 1.0F, 1.0F, clampAlpha(alpha));
	}

	private static void drawAtlasQuad(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform) {
		Matrix3x2f matrix = graphics.pose();
		addAtlasQuad(atlasBuffer(graphics), matrix, x, y, width, height, sprite, transform);
	}

	private static void drawAtlasQuad(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform,
			float red, float green, float blue, float alpha) {
		Matrix3x2f matrix = graphics.pose();
		addAtlasQuad(atlasBuffer(graphics), matrix, x, y, width, height, sprite, transform, red, green, blue, alpha);
	}

	/**
	 * Resolves the atlas for this draw: the thread-local one if set, else the configured variant
	 * if it can be found, else DEFAULT_ATLAS. A new record is built on every call.
	 */
	private static AtlasBuffer atlasBuffer(GuiGraphicsExtractor graphics) {
		Identifier atlas = ACTIVE_ATLAS.get();
		if (atlas == null) {
			Identifier selected = ClientUiStyleSettings.atlasVariant().location();
			Identifier resolved = availableAtlas(selected);
			atlas = resolved == null ? DEFAULT_ATLAS : resolved;
		}
		return new AtlasBuffer(graphics, atlas);
	}

	private static void addAtlasQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform) {
		addAtlasQuad(buffer, matrix, x, y, width, height,
				sprite.x(), sprite.y(), sprite.width(), sprite.height(), transform, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static void addAtlasQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform,
			float red, float green, float blue, float alpha) {
		addAtlasQuad(buffer, matrix, x, y, width, height,
				sprite.x(), sprite.y(), sprite.width(), sprite.height(), transform,
				red, green, blue, alpha, AtlasSampling.GUIDED);
	}

	private static void addAtlasQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform,
			float red, float green, float blue, float alpha, AtlasSampling sampling) {
		addAtlasQuad(buffer, matrix, x, y, width, height,
				sprite.x(), sprite.y(), sprite.width(), sprite.height(), transform, red, green, blue, alpha, sampling);
	}

	private static void addAtlasQuadExact(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform) {
		addAtlasQuad(buffer, matrix, x, y, width, height,
				sprite.x(), sprite.y(), sprite.width(), sprite.height(), transform, 1.0F, 1.0F, 1.0F, 1.0F,
				AtlasSampling.EXACT);
	}

	private static void addAtlasQuadExact(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			DrmUiAtlasLayout.Sprite sprite, AtlasTransform transform,
			float red, float green, float blue, float alpha) {
		addAtlasQuad(buffer, matrix, x, y, width, height,
				sprite.x(), sprite.y(), sprite.width(), sprite.height(), transform,
				red, green, blue, alpha, AtlasSampling.EXACT);
	}

	private static void addAtlasQuadExact(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			float sourceX, float sourceY, float sourceWidth, float sourceHeight, AtlasTransform transform,
			float red, float green, float blue, float alpha) {
		addAtlasQuad(buffer, matrix, x, y, width, height,
				sourceX, sourceY, sourceWidth, sourceHeight, transform, red, green, blue, alpha, AtlasSampling.EXACT);
	}

	private static void addAtlasQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			float sourceX, float sourceY, float sourceWidth, float sourceHeight, AtlasTransform transform) {
		addAtlasQuad(buffer, matrix, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight, transform, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static void addAtlasQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			float sourceX, float sourceY, float sourceWidth, float sourceHeight, AtlasTransform transform,
			float red, float green, float blue, float alpha) {
		addAtlasQuad(buffer, matrix, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight,
				transform, red, green, blue, alpha, AtlasSampling.GUIDED);
	}

	/**
	 * Core of every textured draw. It converts a pixel source rectangle into texture coordinates,
	 * applies the transform by permuting corner coordinates, and queues one quad. Zero or negative
	 * target or source sizes draw nothing.
	 */
	private static void addAtlasQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			float sourceX, float sourceY, float sourceWidth, float sourceHeight, AtlasTransform transform,
			float red, float green, float blue, float alpha, AtlasSampling sampling) {
		if (width <= 0.0F || height <= 0.0F || sourceWidth <= 0.0F || sourceHeight <= 0.0F) return;

		// Guided sampling moves each edge half a source pixel inward, but never past the middle of
		// a very small source. A 0.6-wide source gets an inset of 0.3, not 0.5.
		float insetX = sampling == AtlasSampling.GUIDED ? Math.min(0.5F, sourceWidth * 0.5F) : 0.0F;
		float insetY = sampling == AtlasSampling.GUIDED ? Math.min(0.5F, sourceHeight * 0.5F) : 0.0F;
		// Dividing by 256 means source coordinates are pixels of a 256-pixel-square atlas. A
		// sprite at x 16, 8 wide, gives u from 16.5/256 to 23.5/256 when guided and 16/256 to
		// 24/256 when exact.
		float u0 = (sourceX + insetX) / 256.0F;
		float v0 = (sourceY + insetY) / 256.0F;
		float u1 = (sourceX + sourceWidth - insetX) / 256.0F;
		float v1 = (sourceY + sourceHeight - insetY) / 256.0F;

		// Vertices are always bottom-left, bottom-right, top-right, top-left on screen; each case
		// only changes which texture corner each vertex gets. The default case maps them to the
		// source's bottom-left, bottom-right, top-right and top-left.
		switch (transform) {
			case FLIP_HORIZONTAL ->
					// Only the texture coordinates are mirrored; the quad keeps its position.
					addTexturedQuad(buffer, matrix, x, y, width, height,
							u1, v1, u0, v1, u0, v0, u1, v0, red, green, blue, alpha);
			case FLIP_VERTICAL -> addTexturedQuad(buffer, matrix, x, y, width, height,
					u0, v0, u1, v0, u1, v1, u0, v1, red, green, blue, alpha);
			// Going right on screen runs from v1 to v0, and going down runs from u0 to u1, so the
			// source's horizontal axis is laid along the screen's vertical one.
			case ROTATE_90 -> addTexturedQuad(buffer, matrix, x, y, width, height,
					u1, v1, u1, v0, u0, v0, u0, v1, red, green, blue, alpha);
			// Like ROTATE_90, but with u reversed, which mirrors the rotated art across the strip;
			// the main frame uses it for the top edge.
			case ROTATE_90_FLIP_VERTICAL -> addTexturedQuad(buffer, matrix, x, y, width, height,
					u0, v1, u0, v0, u1, v0, u1, v1, red, green, blue, alpha);
			default -> addTexturedQuad(buffer, matrix, x, y, width, height,
					u0, v1, u1, v1, u1, v0, u0, v0, red, green, blue, alpha);
		}
	}

	/**
	 * Packs four vertices as x, y, u, v in the order bottom-left, bottom-right, top-right,
	 * top-left, and passes them with one packed colour to DrmGuiGeometry for the buffer's atlas.
	 */
	private static void addTexturedQuad(
			AtlasBuffer buffer, Matrix3x2f matrix, float x, float y, float width, float height,
			float uBottomLeft, float vBottomLeft, float uBottomRight, float vBottomRight,
			float uTopRight, float vTopRight, float uTopLeft, float vTopLeft,
			float red, float green, float blue, float alpha) {
		DrmGuiGeometry.quad(buffer.graphics(), buffer.atlas(), matrix, new float[] {
				x, y + height, uBottomLeft, vBottomLeft, x + width, y + height, uBottomRight, vBottomRight,
				x + width, y, uTopRight, vTopRight, x, y, uTopLeft, vTopLeft}, DrmGuiGeometry.color(red, green, blue, alpha));
	}

	private static void drawThreeSliceHorizontal(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite, int sourceCap) {
		drawThreeSliceHorizontal(graphics, x, y, width, height, sprite, sourceCap, 1.0F);
	}

	/**
	 * Horizontal three-slice: fixed-width caps and a stretched middle, all at the given height
	 * with exact sampling.
	 */
	private static void drawThreeSliceHorizontal(
			GuiGraphicsExtractor graphics, int x, int y, int width, int height, DrmUiAtlasLayout.Sprite sprite, int sourceCap, float alpha) {
		float cleanAlpha = clampAlpha(alpha);
		// Caps shrink to half the width at most. When that leaves no middle, the whole sprite is
		// stretched as one quad: a 16-wide button with cap 8 becomes one quad, while a 40-wide one
		// gets 8-pixel caps and a 24-pixel middle.
		int targetCap = Math.min(sourceCap, width / 2);
		if (targetCap <= 0 || width <= targetCap * 2) {
			Matrix3x2f fallbackMatrix = graphics.pose();
			addAtlasQuadExact(atlasBuffer(graphics), fallbackMatrix, x, y, width, height, sprite.x(), sprite.y(),
					sprite.width(), sprite.height(), AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
			return;
		}
		// The source middle is the sprite minus both caps, kept at least 1 pixel wide so a sprite
		// no wider than its caps still gives a valid source.
		int sourceMiddleWidth = Math.max(1, sprite.width() - sourceCap * 2);
		Matrix3x2f matrix = graphics.pose();
		AtlasBuffer buffer = atlasBuffer(graphics);
		// The middle is queued first so the caps draw over its ends.
		addAtlasQuadExact(buffer, matrix, x + targetCap, y, width - targetCap * 2, height,
				sprite.x() + sourceCap, sprite.y(), sourceMiddleWidth, sprite.height(), AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
		addAtlasQuadExact(buffer, matrix, x, y, targetCap, height,
				sprite.x(), sprite.y(), sourceCap, sprite.height(), AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
		addAtlasQuadExact(buffer, matrix, x + width - targetCap, y, targetCap, height,
				sprite.x() + sprite.width() - sourceCap, sprite.y(), sourceCap, sprite.height(), AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
	}

	/**
	 * Texture-coordinate permutations applied by addAtlasQuad; the quad's screen rectangle is the
	 * same for all of them.
	 */
	private enum AtlasTransform {
		NORMAL,
		FLIP_HORIZONTAL,
		FLIP_VERTICAL,
		ROTATE_90,
		ROTATE_90_FLIP_VERTICAL
	}

	/** The graphics and atlas that atlas quads are queued on. */
	private record AtlasBuffer(GuiGraphicsExtractor graphics, Identifier atlas) {}


	/**
	 * GUIDED insets sampling half a source pixel to avoid bleeding from neighbouring sprites;
	 * EXACT samples the full source rectangle for pixel-aligned art such as corners and button
	 * caps.
	 */
	private enum AtlasSampling {
		GUIDED,
		EXACT
	}
}
