/*
 * Registers editor previews for the popup title, subtitle and text components and draws each one
 * as a translated placeholder label. register runs once per process behind a synchronized flag.
 * Each preview picks a translation key from its component type, takes the element's textColor or a
 * default, and hands the text to the shared label viewport. The class also reports which popup
 * component types are deprecated and which surface a sprite type is drawn with.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.popup.PopupDefinition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class PopupGuiComponentRenderers {
	private static final List<String> COMPONENTS =
			List.of("popup_title", "popup_subtitle", "popup_text");
	private static boolean registered;

	private PopupGuiComponentRenderers() {}

	static synchronized void register() {
		if (registered)
			return;
		registered = true;
		for (String id : COMPONENTS)
			GuiComponentClientRegistry.registerPreview(id, "popup",
					context -> render(id, context));
	}

	private static void render(String type, GuiComponentRenderContext context) {
		GuiGraphicsExtractor graphics = context.graphics();
		Font font = Minecraft.getInstance().font;
		int color = color(context, -920071);
		String key = switch (type) {
			case "popup_title" -> "lorvifen.popup.preview.title";
			case "popup_subtitle" -> "lorvifen.popup.preview.subtitle";
			// Any other type uses the body-text key.
			default -> "lorvifen.popup.preview.text";
		};
		String text = I18n.get(key);
		GuiComponentLabelViewport.draw(graphics, font, "popup-preview:" + type, text,
				context.x(), context.y(), context.width(), context.height(), color, 1.0F,
				false, context.renderProfile());
	}

	private static int color(GuiComponentRenderContext context, int fallback) {
		// "#ff8800" and "ff8800" both give 0xffff8800, forcing full alpha. Blank or non-hex
		// values, and values above 7fffffff such as eight-digit colours starting with 8 or higher,
		// throw and return the fallback.
		String value = PopupDefinition.string(context.element(), "textColor", "");
		if (value.startsWith("#"))
			value = value.substring(1);
		try {
			return 0xff000000 | Integer.parseInt(value, 16);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	static boolean deprecatedComponent(String type) {
		return "popup_progress".equals(type) || "popup_timer".equals(type);
	}

	static String spriteSurfaceType(String id, String type) {
		// Panels are drawn with the dialog surface; other types keep their own.
		return "panel".equals(type) ? "dialog" : type;
	}
}
