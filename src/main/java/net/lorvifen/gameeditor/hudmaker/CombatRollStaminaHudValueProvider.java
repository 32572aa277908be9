/*
 * Turns the combat-roll stamina snapshot from ExternalGaugeValueBridge into a HUD value. Current,
 * max and availability go through the shared builder in IronsManaHudValueProvider. The available
 * rolls, cooldown progress and cooldown length are added as extra fields, in that insertion order.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

/** Combat-roll stamina gauge, with roll and cooldown fields. */
public final class CombatRollStaminaHudValueProvider implements HudValueProvider {
    public static final String TYPE = "COMBAT_ROLL_STAMINA";

    @Override public String getType() { return TYPE; }

    @Override public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        ExternalGaugeValueBridge.GaugeSnapshot snapshot = ExternalGaugeValueBridge.combatRollStamina(player);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("rolls", Integer.toString(snapshot.availableRolls()));
        fields.put("cooldown", Integer.toString(snapshot.cooldownProgress()));
        fields.put("cooldownMax", Integer.toString(snapshot.cooldownLength()));
        return IronsManaHudValueProvider.value(binding, snapshot.current(), snapshot.max(), snapshot.available(), fields);
    }
}
