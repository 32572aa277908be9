/*
 * Caps how many copies of each HUD component type a layout may hold: three for either custom NPCs
 * data type, one for any other catalogued HUD type, and no limit for unrecognized types.
 */
package net.lorvifen.gameeditor.hud;

public final class HudComponentInstancePolicy {
    public static final int DEFAULT_CUSTOM_NPCS_DATA_INSTANCES = 3;

    private HudComponentInstancePolicy() {
    }

    public static int maxInstances(String componentType) {
        String type = componentType == null ? "" : componentType.trim();
        if ("custom_npcs_tempdata".equals(type) || "custom_npcs_storeddata".equals(type)) {
            return DEFAULT_CUSTOM_NPCS_DATA_INSTANCES;
        }
        return HudComponentTypeProfile.isHudComponentType(type) ? 1 : Integer.MAX_VALUE;
    }

    /**
     * A negative count is treated as zero; for example, player_health with one existing copy gives
     * 1 < 1, which is false.
     */
    public static boolean canAdd(String componentType, int existingCount) {
        return Math.max(0, existingCount) < maxInstances(componentType);
    }
}
