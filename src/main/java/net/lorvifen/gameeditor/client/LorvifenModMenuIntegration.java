/*
 * Registers with Mod Menu, on the client only, a config screen factory that builds a
 * LorvifenRpgMakerConfigScreen from the parent screen it is given.
 */
package net.lorvifen.gameeditor.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class LorvifenModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return LorvifenRpgMakerConfigScreen::new;
	}
}
