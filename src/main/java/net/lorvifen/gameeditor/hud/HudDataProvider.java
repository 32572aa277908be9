/*
 * Contract for an identified source of string key-value HUD data snapshots.
 */
package net.lorvifen.gameeditor.hud;

import java.util.Map;

public interface HudDataProvider {
    String id();

    Map<String, String> snapshot(HudRuntimeContext context);
}
