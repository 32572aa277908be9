package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcAnimationClientRuntime;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcAttackTiming;
import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.components.Button;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String[] MODEL_BEHAVIORS = {"idle", "walk", "sprint", "attack", "hurt", "death", "sit",
            "sleep", "hug", "crouch", "dance", "aim", "crawl", "point", "cry", "wave", "bow", "no", "yes", "fly",
            "fly_idle", "static", "swim", "wag"};

    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Identity-based so two factions with identical JSON content still count as separate rows;
     * JsonElement.equals compares content.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final int entityId;
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private JsonObject data;
    private String status = "Loading NPC basic data...";
    private Flyout flyout;
    private int factionSubTab;
    private int globalFactionIndex;
    private String modelBehaviorId = "idle";
    private String modelPreviewClip = "idle";
    private String savedSnapshot = "";
    private boolean previewHitboxForeground = true;
    /**
     * Keyed by request id in send order. latestModelApplyRequestId is -1 when no result is still
     * awaited for status and preview.
     */
    private final Map<Long, PendingModelApply> pendingModelApplies = new LinkedHashMap<>();
    private long latestModelApplyRequestId = -1L;

    private void chooseModelAsset(boolean animation, String path) {
        NpcModelSettings settings = modelSettings();
        if (animation) {
            settings.animation = path;
        } else {
            settings.model = path;
            // The companion animation replaces the current one only if that asset is listed.
            // Otherwise the previous animation is kept.
            String companion = NpcModelAssetStore.companionAnimationPath(path);
            if (NpcAnimationClientRuntime.assetList().contains(companion)) {
                settings.animation = companion;
            }
        }
        // The draft's modelRenderer is rewritten before the apply request, which serialises
        // modelSettings() from the draft.
        section("display").add("modelRenderer", settings.toJson());
        GeckoLibCompat.reload(path);
        flyout = null;
        status = modelText("model.applying", "Applying renderer to the NPC...");
        applyModelImmediately(false);
        init();
    }

    private void applyModelImmediately(boolean previewSelectedAnimation) {
        // Skipped with no data yet, a negative entity id, or customisation locked. No request is
        // recorded in that case.
        if (data == null || entityId < 0 || editorCustomizationLocked()) {
            return;
        }
        // The flag goes into the draft before sending, so it is part of the data whether or not
        // the apply succeeds.
        section("display").addProperty("modelRendererExplicit", true);
        // The pending entry keeps the copy() result rather than the live draft object, which later
        // edits keep mutating.
        NpcModelSettings settings = modelSettings().copy();
        long requestId = LorvifenGameEditorNetwork.editorActionAcknowledged("npc_basic", entityId,
                "apply_model", "model", GSON.toJson(settings.toJson()));
        pendingModelApplies.put(requestId,
                new PendingModelApply(settings, previewSelectedAnimation, modelBehaviorId));
        latestModelApplyRequestId = requestId;
        status = modelText("model.applying", "Applying renderer to the NPC...");
    }

    /**
     * Only apply_model results for this screen's NPC are handled.
     */
    void receiveEditorActionResult(long requestId, int packetEntityId, String editorId, String actionId,
                                   String targetId, boolean success, String message) {
        if (packetEntityId != entityId || !"npc_basic".equals(editorId)
                || !"apply_model".equals(actionId) || !"model".equals(targetId)) {
            return;
        }
        // Removed whatever the outcome, so each id is handled at most once; results for ids this
        // screen never sent are ignored.
        PendingModelApply pending = pendingModelApplies.remove(requestId);
        if (pending == null) {
            return;
        }
        // Even a superseded success is written into savedSnapshot, so a later failure rolls the
        // draft back to the last renderer the server accepted, not to an older save.
        if (success) {
            markModelAsApplied(pending.settings());
        }
        // Only the most recent request updates the status and preview.
        if (requestId != latestModelApplyRequestId) {
            return;
        }
        // Cleared once handled, so a later result for the same id cannot match again.
        latestModelApplyRequestId = -1L;
        if (success) {
            status = modelText("model.applied", "Renderer applied to the NPC.");
            if (pending.previewAnimation()) {
                previewModelAnimation(pending.settings(), pending.behaviorId());
            }
        } else {
            // Rolls back only display.modelRenderer and modelRendererExplicit. Other draft edits
            // stay as they are.
            restoreModelDraftFromSavedSnapshot();
            status = modelText("model.apply_failed", "Renderer apply failed:") + " "
                    + (message == null || message.isBlank() ? "Unknown server error." : message);
        }
        init();
    }

    private void previewModelAnimation(NpcModelSettings settings, String behaviorId) {
        if (settings == null) {
            return;
        }
        NpcAnimationBinding binding = settings.behavior(behaviorId);
        // Behaviors without a clip are not previewed.
        if (binding == null || binding.clip == null || binding.clip.isBlank()) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("provider", binding.resolvedProvider(settings));
        payload.addProperty("animation", binding.clip);
        payload.addProperty("playback", binding.playback);
        payload.addProperty("speed", (double) binding.speedMultiplier);
        // An attack with sync enabled previews for exactly its timeline length. Everything else
        // previews for 600 ticks, which is 30 seconds at 20 ticks per second.
        int previewDuration = "attack".equals(behaviorId) && binding.attackTiming != null
                && binding.attackTiming.enabled ? binding.attackTiming.durationTicks : 600;
        payload.addProperty("durationTicks", previewDuration);
        LorvifenGameEditorNetwork.editorAction("npc_basic", entityId, "preview_model_animation", GSON.toJson(payload));
    }

    private void restoreModelDraftFromSavedSnapshot() {
        if (savedSnapshot == null || savedSnapshot.isBlank()) {
            return;
        }
        // A malformed snapshot is ignored and leaves the draft unchanged.
        try {
            JsonElement parsed = JsonParser.parseString(savedSnapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonElement savedDisplayElement = parsed.getAsJsonObject().get("display");
            if (savedDisplayElement == null || !savedDisplayElement.isJsonObject()) {
                return;
            }
            JsonElement savedModel = savedDisplayElement.getAsJsonObject().get("modelRenderer");
            if (savedModel != null && savedModel.isJsonObject()) {
                section("display").add("modelRenderer", savedModel.deepCopy());
            }
            // Missing in the snapshot means false.
            section("display").addProperty("modelRendererExplicit",
                    DialogueDocument.bool(savedDisplayElement.getAsJsonObject(), "modelRendererExplicit", false));
        } catch (RuntimeException ignored) {
        }
    }

    private void markModelAsApplied(NpcModelSettings settings) {
        if (settings == null || savedSnapshot == null || savedSnapshot.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(savedSnapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject saved = parsed.getAsJsonObject();
            JsonElement displayElement = saved.get("display");
            // A missing or non-object display is replaced with a new object before the renderer is
            // written into it.
            JsonObject display = displayElement != null && displayElement.isJsonObject()
                    ? displayElement.getAsJsonObject() : new JsonObject();
            saved.add("display", display);
            display.add("modelRenderer", settings.toJson());
            display.addProperty("modelRendererExplicit", true);
            savedSnapshot = GSON.toJson(saved);
        } catch (RuntimeException ignored) {
        }
    }

    private void openModelBehaviorPicker() {
        // Box values are synced first because init() rebuilds every widget.
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        for (String behavior : MODEL_BEHAVIORS) {
            rows.add(new FlyoutRow(modelBehaviorLabel(behavior), behavior, () -> {
                modelBehaviorId = behavior;
                // The preview clip follows the chosen behavior's bound clip.
                modelPreviewClip = modelSettings().clip(behavior);
                flyout = null;
                init();
            }));
        }
        openFlyout(modelText("model.behavior", "Behavior"), rows, false);
    }

    private void openModelClipPicker() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        GeckoLibCompat.requestSettings(settings);
        List<String> names = GeckoLibCompat.animationNames(settings);
        // Names may be empty while GeckoLib data is still loading after requestSettings; the
        // picker stays closed and the user retries.
        if (names.isEmpty()) {
            status = modelText("model.clip_loading", "Animation data is loading. Try Clips again.");
            return;
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (String name : names) {
            rows.add(new FlyoutRow(name, settings.animation, () -> {
                set(modelBehaviorPath("clip"), name);
                modelPreviewClip = name;
                GeckoLibCompat.restartPreview();
                flyout = null;
                status = modelText("model.clip_selected", "Animation clip selected; applying") + ": " + name;
                applyModelImmediately(true);
                init();
            }));
        }
        openFlyout(modelText("model.clips", "Clips"), rows, true);
    }

    private String modelBehaviorLabel(String behavior) {
        // Null or blank shows as idle, and only the first letter is capitalised, e.g. "fly_idle" →
        // "Behavior: Fly_idle".
        String clean = behavior == null || behavior.isBlank() ? "idle" : behavior;
        return modelText("model.behavior", "Behavior") + ": "
                + Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    private String playbackLabel(String playback) {
        return modelText("model.playback", "Playback") + ": "
                + (playback == null || playback.isBlank() ? "loop" : playback);
    }

    private String speedPolicyLabel(NpcAnimationBinding binding) {
        boolean movement = binding != null && binding.followsCustomNpcMovement();
        return modelText("model.speed_policy", "Speed") + ": "
                + (movement ? modelText("model.speed_policy.movement", "NPC movement")
                : modelText("model.speed_policy.fixed", "Fixed"));
    }

    private String attackTimelineLabel(NpcAnimationBinding binding) {
        boolean enabled = binding != null && binding.attackTiming != null && binding.attackTiming.enabled;
        return modelText("model.attack_timeline", "Attack sync") + ": " + (enabled ? "ON" : "OFF");
    }

    private void cycleModelPlayback() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        NpcAnimationBinding binding = ensureModelBehavior(settings);
        // Cycles loop → once → hold_last → loop. Any other value goes to loop.
        binding.playback = switch (binding.playback) {
            case "loop" -> "once";
            case "once" -> "hold_last";
            default -> "loop";
        };
        section("display").add("modelRenderer", settings.toJson());
        GeckoLibCompat.restartPreview();
        applyModelImmediately(true);
        init();
    }

    private void cycleModelSpeedPolicy() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        NpcAnimationBinding binding = ensureModelBehavior(settings);
        // Toggles between the two policies. Any value other than the movement policy becomes
        // movement.
        binding.speedPolicy = binding.followsCustomNpcMovement()
                ? "fixed" : "customnpcs_movement";
        section("display").add("modelRenderer", settings.toJson());
        applyModelImmediately(false);
        init();
    }

    private void toggleModelAttackTiming() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        // Prefers the existing attack binding and falls back to ensureModelBehavior when none
        // exists.
        NpcAnimationBinding binding = settings.behavior("attack");
        if (binding == null) {
            binding = ensureModelBehavior(settings);
        }
        if (binding.attackTiming == null) {
            binding.attackTiming = new NpcAttackTiming();
        }
        binding.attackTiming.enabled = !binding.attackTiming.enabled;
        if (binding.attackTiming.enabled) {
            // Keeps the hit inside the clip. Duration 0 becomes 1 and hitTick 5 becomes 0. For
            // duration 20, hitTick stays at most 19.
            binding.attackTiming.durationTicks = Math.max(1, binding.attackTiming.durationTicks);
            binding.attackTiming.hitTick = Math.min(binding.attackTiming.hitTick,
                    binding.attackTiming.durationTicks - 1);
            // Attack sync forces single playback. Turning sync off leaves playback as it was.
            binding.playback = "once";
        }
        // clamp() also runs when sync is being turned off.
        binding.attackTiming.clamp();
        section("display").add("modelRenderer", settings.toJson());
        // A preview is requested only when sync was just turned on.
        applyModelImmediately(binding.attackTiming.enabled);
        init();
    }

    private String modelText(String suffix, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(
                "screen.lorvifen_rpg_maker.npc_basic." + suffix, fallback);
    }

    private void addHitboxEditorWidgets(int x, int y, int width) {
        // Worked layout: width 300 gives shapeW 116 and numberW min(52, (300-116-18)/3=55) = 52.
        // Width 220 gives shapeW 94 and numberW max(44, 36) = 44.
        int safeWidth = Math.max(220, width);
        int shapeW = Math.min(116, Math.max(94, safeWidth - 162));
        int numberW = Math.max(44, Math.min(52, (safeWidth - shapeW - 18) / 3));
        int numberX = x + shapeW + 8;
        // Box is the only shape, so the shape selector is drawn as a disabled control.
        disabledControls.add(new DisabledControl(x, y, shapeW, 20,
                LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.npc_basic.hitbox.shape_box", "Shape: Box"),
                false));
        addBox("display.hitboxWidth", numberX, y, numberW, formatHitboxFloat(hitboxWidth()), 8);
        addBox("display.hitboxHeight", numberX + numberW + 5, y, numberW, formatHitboxFloat(hitboxHeight()), 8);
        addBox("display.hitboxDepth", numberX + (numberW + 5) * 2, y, numberW, formatHitboxFloat(hitboxDepth()), 8);
        addButton(x, y + 28, shapeW, LorvifenGameEditorText.translate("lorvifen.editor.ui.reset_box_e9e9ec"),
                button -> resetHitboxBox());
        addBox("display.hitboxEyeHeight", numberX, y + 28, numberW, formatHitboxFloat(hitboxEyeHeight()), 8);
    }

    private void addHitboxPreviewWidgets(int previewX, int previewY) {
        addButton(previewX + 16, previewY + 60, 218,
                previewHitboxForeground ? modelText("hitbox.preview_front", "Hitbox: Front")
                        : modelText("hitbox.preview_back", "Hitbox: Back"),
                button -> {
                    // Synced before the rebuild so typed values survive the toggle.
                    syncFields();
                    previewHitboxForeground = !previewHitboxForeground;
                    init();
                });
    }

    private void addFactionWidgets() {
        int x = 236;
        int y = 92;
        // factionSubTab 0 shows this NPC's faction and 1 shows the global faction list.
        addRoleButton(x, y, 150, basicText("NPC Faction"), EditorFormStyle.Role.PAGE, factionSubTab == 0,
                button -> {
                    syncFields();
                    factionSubTab = 0;
                    init();
                });
        addRoleButton(x + 164, y, 170, basicText("Global Factions"), EditorFormStyle.Role.PAGE, factionSubTab == 1,
                button -> {
                    syncFields();
                    factionSubTab = 1;
                    init();
                });
        if (factionSubTab == 1) {
            addGlobalFactionWidgets(x, y + 48);
            return;
        }
        int formY = y + 58;
        addChoiceButton(x + 150, formY, 460, factionLabel(),
                button -> openFactionFlyout("Faction", "faction.id", "faction.name"));
        addSwitchButton(x + 150, formY + 58, 220, "Attack hostile factions",
                "faction.attackHostileFactions", button -> toggle("faction.attackHostileFactions"));
        addSwitchButton(x + 430, formY + 58, 220, "Defend faction members",
                "faction.defendFactionMembers", button -> toggle("faction.defendFactionMembers"));
        addButton(x + 150, formY + 132, 220,
                String.format(Locale.ROOT, LorvifenGameEditorText.translate("lorvifen.npc_basic.table.death_count"), deathRules().size()),
                button -> openDeathRules());
    }

    private void addGlobalFactionWidgets(int x, int y) {
        syncGlobalFactionIndex();
        JsonArray factions = globalFactions();
        // Drop checked rows that are no longer part of the faction list.
        checkedGlobalFactions.removeIf(row -> {
            for (JsonElement current : factions) {
                if (current == row) return false;
            }
            return true;
        });
        List<Integer> indexes = visibleGlobalFactionIndexes();
        addButton(x, y, 130, LorvifenGameEditorText.translate("lorvifen.faction_editor.manage.add"),
                button -> addGlobalFactionDraft());
        JsonObject selected = selectedGlobalFaction();
        Button delete = addButton(x + font.width(LorvifenGameEditorText.translate("lorvifen.faction_editor.manage.add")) + 26, y,
                130, basicText("Delete"), button -> deleteCheckedGlobalFactions());
        delete.active = !checkedGlobalFactions.isEmpty();

        // Header checkbox. When every visible row is checked it clears the whole set, including
        // checked rows outside the visible list. Otherwise it adds all visible rows.
        addRoleButton(x, y + 28, 20, "", EditorFormStyle.Role.CHECKBOX,
                !indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i))),
                b -> {
                    if (!indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i))))
                        checkedGlobalFactions.clear();
                    else for (int i : indexes) checkedGlobalFactions.add(factions.get(i));
                    init();
                });
        int listY = y + 56;
        // i is a position in the visible list, mapped through indexes to the faction array.
        completeGlobalRows.checkedRows(i -> checkedGlobalFactions.contains(factions.get(indexes.get(i))))
                .wrapped(true);
        completeGlobalRows.entries(indexes.stream().map(index -> {
            JsonObject entry = factions.get(index).getAsJsonObject();
            return List.of(LorvifenGameEditorText.literal(text(entry, "name", "Faction")
                    + " (#" + intFrom(entry, "id", -1) + ")"));
        }).toList());
        // Height is kept at least 1 on very short screens.
        completeGlobalRows.bounds(font, x, listY, 280, Math.max(1, editorHeight() - listY - 64));
        completeGlobalRows.reveal(globalFactionIndex);

        int detailX = x + 306;
        // Detail fields are built only when a faction is selected.
        if (selected == null) return;
        addBox("globalFaction.name", detailX + 128, y + 42, 280, text(selected, "name", ""), 64);
        // An absent colour shows as FFFFFF.
        addBox("globalFaction.color", detailX + 128, y + 80, 120, hexColor(intFrom(selected, "color", 0xFFFFFF)), 8);
        addRenderableWidget(EditorControlUi.swatchButton(detailX + 258, y + 80,
                () -> EditorControlUi.parseColor(boxes.get("globalFaction.color").getValue(), 0xFFFFFFFF),
                LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")),
                b -> { syncFields(); EditorColorPickerScreen.open(this,
                        LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")),
                        boxes.get("globalFaction.color").getValue(),
                        chosen -> { boxes.get("globalFaction.color").setValue(chosen);
                            // The picked colour is stored with the alpha byte masked off, e.g.
                            // 0xFF336699 → 0x336699.
                            selected.addProperty("color", EditorControlUi.parseColor(chosen, 0xFFFFFFFF) & 0xFFFFFF); });
                }));
        addBox("globalFaction.defaultPoints", detailX + 128, y + 118, 96, Integer.toString(intFrom(selected, "defaultPoints", 0)), 8);
        addBox("globalFaction.neutralPoints", detailX + 128, y + 156, 96, Integer.toString(intFrom(selected, "neutralPoints", 0)), 8);
        addBox("globalFaction.friendlyPoints", detailX + 128, y + 194, 96, Integer.toString(intFrom(selected, "friendlyPoints", 0)), 8);
        addRoleButton(detailX + 128, y + 236, 160, basicText("Hidden"), EditorFormStyle.Role.SWITCH,
                boolFrom(selected, "hidden", false), button -> toggleGlobalFactionBool("hidden"));
        addRoleButton(detailX + 302, y + 236, 190, basicText("Attacked by mobs"), EditorFormStyle.Role.SWITCH,
                boolFrom(selected, "attackedByMobs", false), button -> toggleGlobalFactionBool("attackedByMobs"));
        addBox("globalFaction.hostileIds", detailX + 128, y + 278, 360, hostileIdsText(selected), 160);
    }

    /**
     * A non-interactive control drawn with a text label in place of a real widget.
     */
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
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

    private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
        /**
         * Rows built this way carry no file path and are not directories.
         */
        FlyoutRow(String label, String detail, Runnable action) {
            this(label, detail, action, "", false);
        }
    }

    /**
     * behaviorId is captured at send time, so the preview plays the behavior that was selected
     * when the request was made, even if the user has switched since.
     */
    private record PendingModelApply(NpcModelSettings settings, boolean previewAnimation, String behaviorId) {
    }
}
