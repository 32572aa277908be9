package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.minecraft.client.gui.components.Button;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private final int entityId;
    /**
     * Placeholders drawn in place of inputs that are managed elsewhere or switched off; refilled
     * each time the combat/AI widgets are added.
     */
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private JsonObject data;
    private int activeHelpStep = -1;
    private int combatAiScroll;
    private boolean closeConfirmOpen;
    private boolean closeAfterSavePending;
    private String savedSnapshot = "";
    private boolean previewFollowCursor = true;
    private boolean deleteConfirmOpen;
    private String status = "Loading NPC basic data...";

    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        /**
         * True when another system or the attack timeline owns the value; false when the control
         * is only off because its attack mode is disabled.
         */
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }
    }

    /**
     * Fixed layout starting at y 92, with rows 42 px apart for boxes and switch rows 40 px apart.
     */
    private void addCombatWidgets() {
        int x = 236;
        int y = 92;
        addBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addChoiceButton(x + 460, y + 84, 160, creatureTypeLabel(), button -> openCreatureFlyout());
        addSwitchButton(x + 160, y + 126, 150, "Fire Immune", "combat.immuneToFire", button -> toggle("combat.immuneToFire"));
        addSwitchButton(x + 326, y + 126, 150, "Can Drown", "combat.canDrown", button -> toggle("combat.canDrown"));
        addSwitchButton(x + 492, y + 126, 150, "Fall Damage", "combat.noFallDamage", button -> toggle("combat.noFallDamage"));
        addSwitchButton(x + 658, y + 126, 150, "Potion Immune", "combat.potionImmune", button -> toggle("combat.potionImmune"));
        addSwitchButton(x + 160, y + 166, 150, "Burns In Sun", "combat.burnInSun", button -> toggle("combat.burnInSun"));
        addSwitchButton(x + 326, y + 166, 150, "Cobweb Ignore", "combat.ignoreCobweb", button -> toggle("combat.ignoreCobweb"));
        addBox("combat.meleeStrength", x + 160, y + 238, 120, value("combat.meleeStrength", "2"), 8);
        addBox("combat.meleeDelay", x + 460, y + 238, 120, value("combat.meleeDelay", "20"), 8);
        addBox("combat.meleeRange", x + 160, y + 280, 120, value("combat.meleeRange", "2"), 8);
        addBox("combat.meleeKnockback", x + 460, y + 280, 120, value("combat.meleeKnockback", "0"), 8);
        addBox("combat.rangedStrength", x + 160, y + 356, 120, value("combat.rangedStrength", "2"), 8);
        addBox("combat.rangedSpeed", x + 460, y + 356, 120, value("combat.rangedSpeed", "10"), 8);
        addBox("combat.rangedRange", x + 160, y + 398, 120, value("combat.rangedRange", "16"), 8);
        addBox("combat.rangedAccuracy", x + 460, y + 398, 120, value("combat.rangedAccuracy", "60"), 8);
        addBox("combat.rangedMinDelay", x + 160, y + 440, 120, value("combat.rangedMinDelay", "20"), 8);
        addBox("combat.rangedMaxDelay", x + 460, y + 440, 120, value("combat.rangedMaxDelay", "40"), 8);
        addBox("combat.rangedBurst", x + 160, y + 482, 120, value("combat.rangedBurst", "1"), 8);
        addBox("combat.rangedShotCount", x + 460, y + 482, 120, value("combat.rangedShotCount", "1"), 8);
        addSwitchButton(x + 658, y + 482, 150, "Aim Anim", "combat.rangedAimAnimation", button -> toggle("combat.rangedAimAnimation"));
    }

    private void addAiWidgets() {
        int x = 236;
        int y = 92;
        addBox("ai.walkingSpeed", x + 160, y, 120, value("ai.walkingSpeed", "5"), 8);
        addBox("ai.wanderingRange", x + 460, y, 120, value("ai.wanderingRange", "10"), 8);
        addChoiceButton(x + 160, y + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), button -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addChoiceButton(x + 370, y + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), button -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addChoiceButton(x + 580, y + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), button -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addChoiceButton(x + 160, y + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), button -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addChoiceButton(x + 370, y + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), button -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addChoiceButton(x + 580, y + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), button -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));
        addSwitchButton(x + 160, y + 152, 160, "Can Swim", "ai.canSwim", button -> toggle("ai.canSwim"));
        addSwitchButton(x + 336, y + 152, 160, "Must See Target", "ai.attackLOS", button -> toggle("ai.attackLOS"));
        addSwitchButton(x + 512, y + 152, 160, "Returns Home", "ai.returnsHome", button -> toggle("ai.returnsHome"));
        addSwitchButton(x + 688, y + 152, 160, "Avoid Water", "ai.avoidsWater", button -> toggle("ai.avoidsWater"));
        addSwitchButton(x + 160, y + 194, 160, "Leap Target", "ai.leapAtTarget", button -> toggle("ai.leapAtTarget"));
        addSwitchButton(x + 336, y + 194, 160, "Attack Invis", "ai.attackInvisible", button -> toggle("ai.attackInvisible"));
        addSwitchButton(x + 512, y + 194, 160, "NPC Interact", "ai.interactWithNPCs", button -> toggle("ai.interactWithNPCs"));
        addSwitchButton(x + 688, y + 194, 160, "Stop Interact", "ai.stopOnInteract", button -> toggle("ai.stopOnInteract"));
        addSwitchButton(x + 160, y + 236, 160, "Can Sprint", "ai.canSprint", button -> toggle("ai.canSprint"));
        addSwitchButton(x + 336, y + 236, 160, "Avoid Sun", "ai.avoidsSun", button -> toggle("ai.avoidsSun"));
    }

    /**
     * Same fields as the combat and AI layouts, stacked into one column offset by the scroll
     * position.
     */
    private void addCombatAiWidgets() {
        // Keeps the scroll within 0..maxCombatAiScroll(), so with a maximum of 0 the content never
        // moves.
        combatAiScroll = clamp(combatAiScroll, 0, maxCombatAiScroll());
        int x = 236;
        int y = combatAiContentTop() - combatAiScroll;
        addCombatAiBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addCombatAiBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addCombatAiBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addCombatAiBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addCombatAiBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addCombatAiButton("combat.creatureType", x + 460, y + 84, 160, creatureTypeLabel(), button -> openCreatureFlyout());

        addCombatAiButton("combat.immuneToFire", x + 160, y + 126, 150, labelBool("Fire Immune", "combat.immuneToFire"), button -> toggle("combat.immuneToFire"));
        addCombatAiButton("combat.canDrown", x + 326, y + 126, 150, labelBool("Can Drown", "combat.canDrown"), button -> toggle("combat.canDrown"));
        addCombatAiButton("combat.noFallDamage", x + 492, y + 126, 150, labelBool("Fall Damage", "combat.noFallDamage"), button -> toggle("combat.noFallDamage"));
        addCombatAiButton("combat.potionImmune", x + 658, y + 126, 150, labelBool("Potion Immune", "combat.potionImmune"), button -> toggle("combat.potionImmune"));
        addCombatAiButton("combat.burnInSun", x + 160, y + 166, 150, labelBool("Burns In Sun", "combat.burnInSun"), button -> toggle("combat.burnInSun"));
        addCombatAiButton("combat.ignoreCobweb", x + 326, y + 166, 150, labelBool("Cobweb Ignore", "combat.ignoreCobweb"), button -> toggle("combat.ignoreCobweb"));

        // The Enabled toggles sit just above their section so they remain reachable while the
        // fields below are greyed out.
        addCombatAiButton("combat.meleeEnabled", x + 658, y + 220, 150, attackEnabledLabel("combat.melee", "Melee", "combat.meleeEnabled"), button -> toggle("combat.meleeEnabled"));
        addCombatAiBox("combat.meleeStrength", x + 160, y + 248, 120, value("combat.meleeStrength", "2"), 8);
        addCombatAiBox("combat.meleeDelay", x + 460, y + 248, 120, value("combat.meleeDelay", "20"), 8);
        addCombatAiBox("combat.meleeRange", x + 160, y + 290, 120, value("combat.meleeRange", "2"), 8);
        addCombatAiBox("combat.meleeKnockback", x + 460, y + 290, 120, value("combat.meleeKnockback", "0"), 8);

        addCombatAiButton("combat.rangedEnabled", x + 658, y + 348, 150, attackEnabledLabel("combat.ranged", "Ranged", "combat.rangedEnabled"), button -> toggle("combat.rangedEnabled"));
        addCombatAiBox("combat.rangedStrength", x + 160, y + 376, 120, value("combat.rangedStrength", "2"), 8);
        addCombatAiBox("combat.rangedSpeed", x + 460, y + 376, 120, value("combat.rangedSpeed", "10"), 8);
        addCombatAiBox("combat.rangedRange", x + 160, y + 418, 120, value("combat.rangedRange", "16"), 8);
        addCombatAiBox("combat.rangedAccuracy", x + 460, y + 418, 120, value("combat.rangedAccuracy", "60"), 8);
        addCombatAiBox("combat.rangedMinDelay", x + 160, y + 460, 120, value("combat.rangedMinDelay", "20"), 8);
        addCombatAiBox("combat.rangedMaxDelay", x + 460, y + 460, 120, value("combat.rangedMaxDelay", "40"), 8);
        addCombatAiBox("combat.rangedBurst", x + 160, y + 502, 120, value("combat.rangedBurst", "1"), 8);
        addCombatAiBox("combat.rangedShotCount", x + 460, y + 502, 120, value("combat.rangedShotCount", "1"), 8);
        addCombatAiButton("combat.rangedAimAnimation", x + 658, y + 502, 150, labelBool("Aim Anim", "combat.rangedAimAnimation"), button -> toggle("combat.rangedAimAnimation"));

        // The AI block starts 104 px below the last ranged row at y + 502.
        int aiY = y + 606;
        addCombatAiBox("ai.walkingSpeed", x + 160, aiY, 120, value("ai.walkingSpeed", "5"), 8);
        addCombatAiBox("ai.wanderingRange", x + 460, aiY, 120, value("ai.wanderingRange", "10"), 8);
        addCombatAiButton("ai.movingType", x + 160, aiY + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), button -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addCombatAiButton("ai.standingType", x + 370, aiY + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), button -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addCombatAiButton("ai.animation", x + 580, aiY + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), button -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addCombatAiButton("ai.retaliateType", x + 160, aiY + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), button -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addCombatAiButton("ai.doorInteract", x + 370, aiY + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), button -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addCombatAiButton("ai.sheltersFrom", x + 580, aiY + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), button -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));
        addCombatAiButton("ai.canSwim", x + 160, aiY + 152, 160, labelBool("Can Swim", "ai.canSwim"), button -> toggle("ai.canSwim"));
        addCombatAiButton("ai.attackLOS", x + 336, aiY + 152, 160, labelBool("Must See Target", "ai.attackLOS"), button -> toggle("ai.attackLOS"));
        addCombatAiButton("ai.returnsHome", x + 512, aiY + 152, 160, labelBool("Returns Home", "ai.returnsHome"), button -> toggle("ai.returnsHome"));
        addCombatAiButton("ai.avoidsWater", x + 688, aiY + 152, 160, labelBool("Avoid Water", "ai.avoidsWater"), button -> toggle("ai.avoidsWater"));
        addCombatAiButton("ai.leapAtTarget", x + 160, aiY + 194, 160, labelBool("Leap Target", "ai.leapAtTarget"), button -> toggle("ai.leapAtTarget"));
        addCombatAiButton("ai.attackInvisible", x + 336, aiY + 194, 160, labelBool("Attack Invis", "ai.attackInvisible"), button -> toggle("ai.attackInvisible"));
        addCombatAiButton("ai.interactWithNPCs", x + 512, aiY + 194, 160, labelBool("NPC Interact", "ai.interactWithNPCs"), button -> toggle("ai.interactWithNPCs"));
        addCombatAiButton("ai.stopOnInteract", x + 688, aiY + 194, 160, labelBool("Stop Interact", "ai.stopOnInteract"), button -> toggle("ai.stopOnInteract"));
        addCombatAiButton("ai.canSprint", x + 160, aiY + 236, 160, labelBool("Can Sprint", "ai.canSprint"), button -> toggle("ai.canSprint"));
        addCombatAiButton("ai.avoidsSun", x + 336, aiY + 236, 160, labelBool("Avoid Sun", "ai.avoidsSun"), button -> toggle("ai.avoidsSun"));
    }

    /**
     * Returns null whenever a placeholder is drawn instead of a box. The checks run in order: a
     * TaCZ override wins over a disabled attack mode, which wins over timeline-managed delays.
     */
    private EditBox addCombatAiBox(String key, int x, int y, int width, String value, int maxLength) {
        if (!combatAiWidgetVisible(y, 20)) {
            return null;
        }
        if (isTaczOverridden(key)) {
            // The minimum width of 24 keeps very narrow placeholders visible; a null value is
            // shown as blank text.
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, value == null ? "" : value, true));
            return null;
        }
        if (attackModeDisabled(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, value == null ? "" : value, false));
            return null;
        }
        if (attackTimelineManagesDelay(key)) {
            NpcAnimationBinding attack = modelSettings().behavior("attack");
            // Falls back to 20 ticks when no attack binding or timing exists, so the label reads
            // e.g. "Attack sync: 20t".
            int duration = attack != null && attack.attackTiming != null ? attack.attackTiming.durationTicks : 20;
            String managedValue = modelText("model.attack_managed_delay", "Attack sync") + ": " + duration + "t";
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, managedValue, true));
            return null;
        }
        return addBox(key, x, y, width, value, maxLength);
    }

    private Button addCombatAiButton(String key, int x, int y, int width, String label, Button.OnPress press) {
        if (!combatAiWidgetVisible(y, 20)) {
            return null;
        }
        // A key can be both overridden and mode-disabled; the overridden flag follows the TaCZ
        // check alone.
        if (isTaczOverridden(key) || attackModeDisabled(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, label, isTaczOverridden(key)));
            return null;
        }
        // Choice keys open a flyout and carry no on/off state; every other key here is a boolean
        // switch.
        boolean choice = Set.of("combat.creatureType", "ai.movingType", "ai.standingType", "ai.animation", "ai.retaliateType", "ai.doorInteract", "ai.sheltersFrom").contains(key);
        // Enabled toggles default to on and other switches default to off when the key is absent.
        return addRoleButton(x, y, width, label, choice ? EditorFormStyle.Role.CHOICE : EditorFormStyle.Role.SWITCH, choice ? false : boolValue(key, key.endsWith("Enabled")), press);
    }

    private boolean attackModeDisabled(String key) {
        // Enabled keys are never disabled by this check, otherwise a turned-off attack mode could
        // not be turned back on.
        if (key == null || key.endsWith("Enabled")) {
            return false;
        }
        if (key.startsWith("combat.melee")) {
            return !boolValue("combat.meleeEnabled", true);
        }
        return key.startsWith("combat.ranged") && !boolValue("combat.rangedEnabled", true);
    }

    private boolean attackTimelineManagesDelay(String key) {
        // Only the three attack delay fields are driven by the attack timeline.
        if (!"combat.meleeDelay".equals(key)
                && !"combat.rangedMinDelay".equals(key)
                && !"combat.rangedMaxDelay".equals(key)) {
            return false;
        }
        NpcAnimationBinding attack = modelSettings().behavior("attack");
        return attack != null && attack.attackTiming != null && attack.attackTiming.enabled;
    }

    private boolean combatAiWidgetVisible(int y, int height) {
        return true;
    }

    private boolean taczFireManaged() {
        return boolValue("taczFire.managed", false);
    }

    private boolean editorCustomizationLocked() {
        // Any one of the three flags locks saving; deleteNpc does not check this lock.
        return boolValue("editorLocked", false) || taczFireManaged() || boolValue("ctfNpc.managed", false);
    }

    private String editorCustomizationLockMessage() {
        // Precedence: the NPC's own lock message, then the TaCZ message, then the CTF message,
        // then the built-in text.
        return firstNonBlank(
                value("editorLockMessage", ""),
                text(section("taczFire"), "message", ""),
                text(section("ctfNpc"), "message", ""),
                "This NPC is managed by another system. Delete remains available."
        );
    }

    private boolean isTaczOverridden(String key) {
        if (!taczFireManaged() || key == null) {
            return false;
        }
        // Also matches combat.meleeEnabled and combat.rangedEnabled, so those toggles are locked
        // as well; health, regen, respawn and creature type stay editable.
        return key.startsWith("ai.")
                || key.startsWith("combat.melee")
                || key.startsWith("combat.ranged");
    }

    private int combatAiContentTop() {
        // When TaCZ fire is managed the content begins 38 px lower.
        return taczFireManaged() ? 156 : 118;
    }

    private int combatAiContentHeight() {
        return 900;
    }

    private int combatAiViewportTop() {
        return 92;
    }

    private int combatAiViewportBottom() {
        return editorHeight() - 58;
    }

    private int maxCombatAiScroll() {
        return 0;
    }

    private void addInventoryWidgets() {
        int x = 236;
        int y = 92;
        // The preview panel occupies the rightmost 326 px of the editor.
        int previewX = editorWidth() - 326;
        boolean wrapHeader = wrapInventoryHeader(previewX);
        int actionY = wrapHeader ? y + 42 : y;
        // Unwrapped, the drop button ends at x 1216 (1066 + 150), just left of the earliest
        // unwrapped preview at 1246. Wrapped, both actions move to a second row below the EXP
        // boxes.
        int lootX = wrapHeader ? x + 120 : x + 640;
        int dropX = wrapHeader ? x + 300 : x + 830;
        addBox("inventory.minExp", x + 120, y, 96, value("inventory.minExp", "0"), 8);
        addBox("inventory.maxExp", x + 390, y, 96, value("inventory.maxExp", "0"), 8);
        addChoiceButton(lootX, actionY, 160, lootModeLabel(), button -> openLootModeFlyout());
        addButton(dropX, actionY, 150, LorvifenGameEditorText.translate("lorvifen.editor.ui.drop_table_0812b2"), button -> {
            // Commits typed values before leaving, because the callback's init() rebuilds every
            // box from data.
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                    this,
                    NpcBasicListEditorScreen.Kind.DROPS,
                    ensureArray(section("inventory"), "drops", 0),
                    new JsonArray(),
                    rows -> {
                        // Replaces the whole drops array with the edited rows, then rebuilds the
                        // widgets so the loot labels reflect it.
                        section("inventory").add("drops", rows);
                        init();
                    }
            ));
        });
        addPreviewControlWidgets(previewX, 122);
    }

    private boolean wrapInventoryHeader(int previewX) {
        // Wraps when the editor is narrower than 1572 px. For example, a width of 1500 gives
        // previewX 1174, so the header wraps.
        return previewX < 1246;
    }

    private int inventoryEquipmentSlotY(int baseY) {
        // Pushes the slots down by 42 px more when the header wraps, matching the extra action
        // row.
        return baseY + (wrapInventoryHeader(editorWidth() - 326) ? 128 : 86);
    }

    private int inventoryPlayerSlotY(int baseY) {
        return inventoryEquipmentSlotY(baseY) + 122;
    }

    private void addPreviewControlWidgets(int previewX, int previewY) {
        addBox("display.previewSize", previewX + 16, previewY + 34, 54, value("display.previewSize", Integer.toString(80)), 4);
        addButton(previewX + 78, previewY + 34, 60, "Apply", button -> applyPreviewScale());
        addRoleButton(previewX + 148, previewY + 34, 84, basicText("Follow"), EditorFormStyle.Role.SWITCH, previewFollowCursor, button -> {
            // Syncs before init() so text typed into boxes survives the rebuild.
            syncFields();
            previewFollowCursor = !previewFollowCursor;
            init();
        });
    }

    private void save() {
        // Pulls the widget text into data before anything is checked or serialized.
        syncFields();
        if (data == null) {
            status = "No NPC data loaded.";
            return;
        }
        if (editorCustomizationLocked()) {
            status = editorCustomizationLockMessage();
            return;
        }
        status = "Saving NPC basic data...";
        // The same snapshot string is sent and recorded. savedSnapshot therefore marks what was
        // sent, and it is set without waiting for any reply.
        String saveSnapshot = dataSnapshot();
        LorvifenGameEditorNetwork.saveNpcBasic(entityId, saveSnapshot);
        savedSnapshot = saveSnapshot;
    }

    private void saveAndLeave() {
        // Repeats save()'s guards so closeAfterSavePending is only set when a save will actually
        // be sent.
        syncFields();
        if (data == null) {
            status = "No NPC data loaded.";
            return;
        }
        if (editorCustomizationLocked()) {
            status = editorCustomizationLockMessage();
            return;
        }
        closeAfterSavePending = true;
        closeConfirmOpen = false;
        status = modelText("close.saving", "Saving before close...");
        save();
    }

    private void deleteNpc() {
        // A negative id means there is no target entity.
        if (entityId < 0) {
            status = "No NPC target.";
            return;
        }
        syncFields();
        // Only opens the confirmation; nothing is deleted here. This is allowed even while
        // customization is locked.
        deleteConfirmOpen = true;
        activeHelpStep = -1;
    }

}
