package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcAnimationClientRuntime;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog;
import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelDisplayPolicy;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Editor screen for an NPC's display settings and its model renderer. Widgets are rebuilt from the
 * draft JSON on each init, so handlers write into the draft first and then call init.
 */
final class NpcBasicEditorScreen extends LorvifenEditorScreen {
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

    private record Choice(int value, String label, String detail) {}
    private record FlyoutRow(
            String label,
            String detail,
            Runnable action,
            String filePath,
            boolean directory) {
        FlyoutRow(String label, String detail, Runnable action) { this(label, detail, action, "", false); }
    }

    /**
     * Placeholders drawn in slots where the current provider does not allow a control, so the grid
     * keeps the same layout for every provider.
     */
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private Flyout flyout;
    private boolean modelFileAnimation;
    private List<String> modelFileCatalog = List.of();
    private String status = "Loading NPC basic data...";
    private String modelBehaviorId = "idle";
    private String modelPreviewClip = "idle";

    private void addDisplayWidgets() {
        int x = 236;
        int y = 92;
        int fieldX = x + 150;
        int buttonW = 150;
        int previewX = this.editorWidth() - 326;
        // Clamped to 260..430. For editorWidth 1200: previewX 874, fieldX 386, and 874 - 386 - 150
        // - 40 = 298, so fieldW is 298 and buttonX is 700.
        int fieldW = Math.min(430, Math.max(260, previewX - fieldX - buttonW - 40));
        int buttonX = fieldX + fieldW + 16;
        NpcModelSettings modelSettings = modelSettings();
        String provider = modelSettings.provider;
        String managedLabel = NpcModelDisplayPolicy.managedLabel(provider);
        boolean skinAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SKIN);
        boolean capeAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.CAPE);
        boolean overlayAllowed = NpcModelDisplayPolicy.allows(
                provider, NpcModelDisplayPolicy.Capability.OVERLAY);
        boolean sizeAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SIZE);
        boolean tintAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.TINT);
        this.addBox("display.name", fieldX, y, fieldW, this.value("display.name", ""), 128);
        this.addBox("display.title", fieldX, y + 38, fieldW, this.value("display.title", ""), 128);
        // Read outside the skin branch, but it only picks a texture widget when skins are allowed.
        String mode = activeTextureMode(modelSettings);
        if (skinAllowed) {
            this.addChoiceButton(
                    fieldX,
                    y + 76,
                    170,
                    basicText("Texture") + ": " + basicText(this.textureModeLabel()),
                    b -> this.openTextureModeFlyout());
            // Native mode has no path to edit, so one placeholder spans both the field and the
            // button column.
            if ("native".equals(mode)) {
                this.addRendererManagedControl(
                        fieldX,
                        y + 114,
                        fieldW + buttonW + 16,
                        modelText("texture.native_detail", "Use the modded entity's original renderer texture."));
            } else if ("url".equals(mode)) {
                this.addBox("display.skinUrl", fieldX, y + 114, fieldW, value("display.skinUrl", ""), 512);
            } else if ("player".equals(mode)) {
                this.addBox("display.skinPlayer", fieldX, y + 114, Math.min(320, fieldW),
                        value("display.skinPlayer", ""), 128);
            } else {
                this.addBox("display.skinTexture", fieldX, y + 114, fieldW,
                        this.value("display.skinTexture", ""), 256);
                this.addButton(buttonX, y + 114, buttonW,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")),
                        b -> this.openTextureSelector("Skin Texture", "display.skinTexture"));
            }
        } else {
            // Skins are not allowed, so placeholders fill the texture-mode, path and picker slots.
            // The next row then lines up as usual.
            this.addRendererManagedControl(fieldX, y + 76, 170, managedLabel);
            this.addRendererManagedControl(fieldX, y + 114, fieldW, managedLabel);
            this.addRendererManagedControl(buttonX, y + 114, buttonW, "Unavailable");
        }
        if (capeAllowed) {
            this.addBox("display.capeTexture", fieldX, y + 152, fieldW,
                    this.value("display.capeTexture", ""), 256);
            this.addButton(buttonX, y + 152, buttonW,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.ui.cape_select_0a064d")),
                    b -> this.openTextureSelector("Cape Texture", "display.capeTexture"));
        } else {
            this.addRendererManagedControl(fieldX, y + 152, fieldW, managedLabel);
            this.addRendererManagedControl(buttonX, y + 152, buttonW, "Unavailable");
        }
        if (overlayAllowed) {
            this.addBox("display.overlayTexture", fieldX, y + 190, fieldW,
                    this.value("display.overlayTexture", ""), 256);
            this.addButton(buttonX, y + 190, buttonW,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.ui.overlay_select_99b867")),
                    b -> this.openTextureSelector("Overlay Texture", "display.overlayTexture"));
        } else {
            this.addRendererManagedControl(fieldX, y + 190, fieldW, managedLabel);
            this.addRendererManagedControl(buttonX, y + 190, buttonW, "Unavailable");
        }
        if (sizeAllowed) {
            this.addBox("display.size", fieldX, y + 228, 90, this.value("display.size", "5"), 6);
        } else {
            this.addRendererManagedControl(fieldX, y + 228, 90, "Managed");
        }
        if (tintAllowed) {
            // The box shows the stored int as hex, white if unset. The swatch below reads this box
            // live, so the box has to be added before it.
            this.addBox("display.tint", fieldX, y + 266, 120,
                    hexColor(this.intValue("display.tint", 0xFFFFFF)), 8);
            this.addRenderableWidget(EditorControlUi.swatchButton(
                    fieldX + 128,
                    y + 266,
                    () -> 0xFF000000 | parseColor(this.boxes.get("display.tint").getValue(),
                            this.intValue("display.tint", 0xFFFFFF)),
                    LorvifenGameEditorText.literal(basicText("Tint")),
                    b -> this.openColorPicker("display.tint", this.boxes.get("display.tint").getValue())));
        } else {
            this.addRendererManagedControl(fieldX, y + 266, 120, "Managed by renderer");
            // Holds the 20-wide slot where the swatch would be.
            this.addRendererManagedControl(fieldX + 128, y + 266, 20, "");
        }
        String renderTitle = LorvifenGameEditorText.translateOrFallback(
                "lorvifen.npc_basic.render_visibility", "Render");
        Choice[] renderChoices = renderVisibilityChoices();
        this.addChoiceButton(
                buttonX,
                y,
                buttonW,
                choiceLabel(renderTitle, "display.renderVisibility.mode", renderChoices),
                b -> this.openChoiceFlyout(renderTitle, "display.renderVisibility.mode", renderChoices));
        this.addChoiceButton(
                buttonX,
                y + 38,
                buttonW,
                choiceLabel("Nameplate", "display.showName", nameplateChoices()),
                b -> this.openChoiceFlyout("Nameplate", "display.showName", nameplateChoices()));
        this.addChoiceButton(
                buttonX,
                y + 76,
                buttonW,
                choiceLabel("Bossbar", "display.bossbar", bossbarChoices()),
                b -> this.openChoiceFlyout("Bossbar", "display.bossbar", bossbarChoices()));
        this.addChoiceButton(
                buttonX,
                y + 228,
                buttonW,
                choiceLabel("Hitbox", "display.hitboxState", hitboxChoices()),
                b -> this.openChoiceFlyout("Hitbox", "display.hitboxState", hitboxChoices()));
        this.addSwitchButton(
                buttonX,
                y + 266,
                buttonW,
                "Invert visibility",
                "display.renderVisibility.inverted",
                b -> this.toggle("display.renderVisibility.inverted"));
        if (NpcModelDisplayPolicy.allows(
                provider, NpcModelDisplayPolicy.Capability.LIVING_ANIMATION)) {
            this.addSwitchButton(fieldX, y + 342, 140, "Living Anim", "display.livingAnimation",
                    b -> this.toggle("display.livingAnimation"));
        } else {
            this.addRendererManagedControl(fieldX, y + 342, 140, "Living Anim: Managed");
        }
        if (NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.LAYERS)) {
            this.addSwitchButton(fieldX + 154, y + 342, 128, "Layers", "display.showLayers",
                    b -> this.toggle("display.showLayers"));
        } else {
            this.addRendererManagedControl(fieldX + 154, y + 342, 128, "Layers: Managed");
        }
        if (NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.GLOW_OVERLAY)) {
            this.addSwitchButton(fieldX + 296, y + 342, 150, "Glow Overlay", "display.overlayGlowing",
                    b -> this.toggle("display.overlayGlowing"));
        } else {
            this.addRendererManagedControl(fieldX + 296, y + 342, 150, "Glow Overlay: Managed");
        }
        // Width is at least 220 and at most fieldW, and it stays clear of the preview column by
        // 18.
        this.addHitboxEditorWidgets(fieldX, y + 370, Math.max(220, Math.min(fieldW, previewX - fieldX - 18)));
        this.addPreviewControlWidgets(previewX, 122);
        this.addHitboxPreviewWidgets(previewX, 122);
    }

    private void addRendererManagedControl(int x, int y, int width, String text) {
        // Width is floored at 20 and height is always 20. A null text gives an empty label without
        // calling basicText.
        this.disabledControls.add(new DisabledControl(
                x, y, Math.max(20, width), 20, text == null ? "" : basicText(text), false));
    }

    private void addModelWidgets() {
        int x = 236;
        int y = 112;
        int labelW = 112;
        int fieldX = x + labelW;
        int previewX = this.editorWidth() - 326;
        int actionW = 56;
        // Clamped to 220..360. For editorWidth 1200: previewX 874, fieldX 348, and 874 - 348 - 56
        // - 12 = 458, so fieldW is 360 and actionX is 716.
        int fieldW = Math.max(220, Math.min(360, previewX - fieldX - actionW - 12));
        int actionX = fieldX + fieldW + 8;
        NpcModelSettings settings = modelSettings();
        boolean geckoProvider = "geckolib".equals(settings.provider);
        boolean entityProvider = "entity".equals(settings.provider);
        this.addChoiceButton(
                fieldX,
                y,
                Math.min(246, actionX + actionW - fieldX),
                modelText("model.provider", "Renderer")
                        + ": " + modelProviderLabel(settings.provider),
                button -> this.openModelProviderPicker());
        // Only "geckolib" and "entity" have model fields. Any other provider shows just the
        // renderer button.
        if (!geckoProvider && !entityProvider) return;
        // The provider stays "geckolib" in the draft. Only the fields are withheld while GeckoLib
        // is absent.
        if (geckoProvider && !GeckoLibCompat.isAvailable()) {
            this.disabledControls.add(new DisabledControl(
                    fieldX, y + 36, 246, 20,
                    modelText("model.unavailable_button", "GeckoLib not installed"),
                    false));
            return;
        }
        this.addBox("display.modelRenderer.model", fieldX, y + 36, fieldW, settings.model, 512);
        if (geckoProvider) {
            this.addButton(actionX, y + 36, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModelAssetPicker(false));
            this.addBox("display.modelRenderer.animation", fieldX, y + 70, fieldW,
                    settings.animation, 512);
            this.addButton(actionX, y + 70, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModelAssetPicker(true));
        } else if (entityProvider) {
            this.addButton(actionX, y + 36, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModdedEntityModelPicker());
        }
        // This can add an empty binding for the current behavior to the draft. Building the screen
        // may therefore change the JSON.
        NpcAnimationBinding binding = ensureModelBehavior(settings);
        this.addChoiceButton(fieldX, y + 108, Math.min(190, fieldW + actionW + 8),
                modelBehaviorLabel(this.modelBehaviorId), button -> this.openModelBehaviorPicker());
        // Box paths include modelBehaviorId, so these fields edit whichever behavior is currently
        // selected.
        this.addBox(modelBehaviorPath("clip"), fieldX, y + 142, fieldW, binding.clip, 96);
        if (geckoProvider) {
            this.addButton(actionX, y + 142, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModelClipPicker());
        }
        boolean attackBehavior = "attack".equals(this.modelBehaviorId);
        // Attack sync only exists for the "attack" behavior. While it is on, playback and speed
        // policy are shown but locked.
        boolean attackTimelineEnabled = attackBehavior && binding.attackTiming.enabled;
        int playbackButtonW = Math.min(210, fieldW);
        if (attackTimelineEnabled) {
            this.disabledControls.add(new DisabledControl(
                    fieldX, y + 176, playbackButtonW, 20,
                    playbackLabel(binding.playback), false));
        } else {
            this.addChoiceButton(fieldX, y + 176, playbackButtonW,
                    playbackLabel(binding.playback), button -> this.cycleModelPlayback());
        }
        int speedButtonX = fieldX + playbackButtonW + 8;
        // Stretches to the right edge of the action column, at least 140 wide.
        int speedButtonW = Math.max(140, actionX + actionW - speedButtonX);
        if (attackTimelineEnabled) {
            this.disabledControls.add(new DisabledControl(
                    speedButtonX, y + 176, speedButtonW, 20,
                    speedPolicyLabel(binding), false));
        } else {
            this.addChoiceButton(speedButtonX, y + 176, speedButtonW, speedPolicyLabel(binding),
                    button -> this.cycleModelSpeedPolicy());
        }
        this.addBox(modelBehaviorPath("speedMultiplier"), fieldX, y + 210, 76,
                Double.toString(binding.speedMultiplier), 12);
        // The reference walking speed only matters for bindings that follow NPC movement.
        if (binding.followsCustomNpcMovement()) {
            this.addBox(modelBehaviorPath("referenceWalkingSpeed"), fieldX + 166, y + 210, 76,
                    Double.toString(binding.referenceWalkingSpeed), 12);
        }
        int providerExtrasY = y + 244;
        if (attackBehavior) {
            this.addRoleButton(fieldX, providerExtrasY, 172,
                    modelText("model.attack_sync", "Attack sync"),
                    EditorFormStyle.Role.SWITCH, binding.attackTiming.enabled,
                    button -> this.toggleModelAttackTiming());
            this.addBox(modelBehaviorPath("attackTiming.durationTicks"), fieldX + 238, providerExtrasY,
                    48, Integer.toString(binding.attackTiming.durationTicks), 4);
            this.addBox(modelBehaviorPath("attackTiming.hitTick"), fieldX + 336, providerExtrasY,
                    48, Integer.toString(binding.attackTiming.hitTick), 4);
            // The attack row takes one 34-pixel row, so the GeckoLib extras move below it.
            providerExtrasY += 34;
        }
        if (geckoProvider) {
            this.addBox("display.modelRenderer.assetScale", fieldX, providerExtrasY, 76,
                    Double.toString(settings.assetScale), 12);
            this.addButton(fieldX + 92, providerExtrasY,
                    Math.max(110, actionX + actionW - fieldX - 92),
                    modelText("model.preview_selected", "Preview selected"),
                    button -> {
                        // Syncs first so the preview plays the clip typed in the box even before
                        // it is saved. If the box has no value, the binding's clip is used.
                        this.syncFields();
                        this.modelPreviewClip = this.value(
                                modelBehaviorPath("clip"), binding.clip);
                        GeckoLibCompat.restartPreview();
                    });
            this.renderModelAssetRequestHint(fieldX, providerExtrasY + 34);
        }
    }

    private void renderModelAssetRequestHint(int x, int y) {
        // The hint shows only while no server asset list has been received.
        if (NpcAnimationClientRuntime.assetList().isEmpty()) {
            this.disabledControls.add(new DisabledControl(
                    x, y, 280, 20,
                    modelText("model.asset_loading",
                            "Open Models to request the server asset list"),
                    false));
        }
    }

    /**
     * Rewrites modelRenderer as a full settings object. A missing or non-object value becomes the
     * defaults, so later reads see every field.
     */
    private void normalizeModelDefaults() {
        JsonObject display = this.section("display");
        JsonElement element = display.get("modelRenderer");
        NpcModelSettings settings = element != null && element.isJsonObject()
                ? NpcModelSettings.fromJson(element.getAsJsonObject()) : NpcModelSettings.defaults();
        display.add("modelRenderer", settings.toJson());
    }

    /**
     * Parses the draft on each call. Changes to the result are kept only when a caller writes them
     * back with toJson into the display section.
     */
    private NpcModelSettings modelSettings() {
        JsonElement model = this.element("display.modelRenderer");
        return model != null && model.isJsonObject()
                ? NpcModelSettings.fromJson(model.getAsJsonObject()) : NpcModelSettings.defaults();
    }

    private NpcAnimationBinding ensureModelBehavior(NpcModelSettings settings) {
        NpcAnimationBinding binding = settings.behavior(this.modelBehaviorId);
        if (binding == null) {
            binding = new NpcAnimationBinding();
            settings.behaviors.put(this.modelBehaviorId, binding);
            this.section("display").add("modelRenderer", settings.toJson());
        }
        return binding;
    }

    private String modelBehaviorPath(String property) {
        return "display.modelRenderer.behaviors." + this.modelBehaviorId + "." + property;
    }

    private String modelProviderLabel(String provider) {
        // A null or unknown provider is labelled as CustomNPCs, the same fall-through
        // addModelWidgets uses.
        return switch (provider == null ? "" : provider) {
            case "geckolib" -> "GeckoLib";
            case "entity" -> "Modded Entity";
            default -> "CustomNPCs";
        };
    }

    private void openModelProviderPicker() {
        this.syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        rows.add(new FlyoutRow("CustomNPCs",
                "Use the normal NPC renderer.",
                () -> this.chooseModelProvider("customnpcs")));
        rows.add(new FlyoutRow("GeckoLib",
                GeckoLibCompat.isAvailable()
                        ? "Use server-owned Gecko geometry and animations."
                        : "Optional GeckoLib 4.8.4 is not installed.",
                () -> this.chooseModelProvider("geckolib")));
        rows.add(new FlyoutRow("Modded Entity",
                "Use another living entity renderer.",
                () -> this.chooseModelProvider("entity")));
        this.openFlyout(modelText("model.provider", "Renderer"), rows, false);
    }

    private void chooseModelProvider(String provider) {
        // GeckoLib is absent: the draft is left unchanged and the screen rebuilds to show the
        // status message.
        if ("geckolib".equals(provider) && !GeckoLibCompat.isAvailable()) {
            this.flyout = null;
            this.status = modelText("model.unavailable",
                    "GeckoLib is not installed. CustomNPCs rendering remains active.");
            this.init();
            return;
        }
        this.syncFields();
        NpcModelSettings settings = modelSettings();
        String previousProvider = settings.provider;
        settings.provider = provider;
        if ("geckolib".equals(provider)) {
            // Switching in from another provider always resets to the default zombie geometry.
            // Staying on "geckolib" keeps the paths unless they are blank.
            if (!"geckolib".equals(previousProvider) || settings.model.isBlank()) {
                settings.model = "geometry/default_zombie.geo.json";
            }
            if (!"geckolib".equals(previousProvider) || settings.animation.isBlank()) {
                settings.animation = "animations/default_zombie.animation.json";
            }
            GeckoLibCompat.requestSettings(settings);
        } else if ("customnpcs".equals(provider)) {
            settings.model = "";
            settings.animation = "";
        } else if (!"entity".equals(previousProvider)) {
            settings.model = "";
            settings.animation = "";
            settings.entityTextureMode = "native";
        }
        this.section("display").add("modelRenderer", settings.toJson());
        this.flyout = null;
        this.status = modelText("model.provider.selected",
                "Renderer applied immediately to the NPC.") + " "
                + this.modelProviderLabel(provider);
        // Passes false because the boxes were built for the previous provider. Syncing them again
        // would overwrite the settings just written. Applying and rebuilding wait until an entity
        // is picked.
        if ("entity".equals(provider)) {
            this.openModdedEntityModelPicker(false);
        } else {
            this.applyModelImmediately(false);
            this.init();
        }
    }

    private void openModdedEntityModelPicker() {
        this.openModdedEntityModelPicker(true);
    }

    private void openModdedEntityModelPicker(boolean syncDraftFields) {
        if (syncDraftFields) this.syncFields();
        Entity target = clientEntity();
        // The catalog is built from the target's client-side entity, so a target that is missing
        // or not a living entity opens no picker.
        if (target instanceof LivingEntity living) {
            List<FlyoutRow> rows = new ArrayList<>();
            for (ModdedEntityModelCatalog.Entry entry : ModdedEntityModelCatalog.entries(living)) {
                rows.add(new FlyoutRow(entry.label(), entry.id(),
                        () -> this.selectModdedEntityModel(entry.id())));
            }
            if (rows.isEmpty()) {
                this.flyout = null;
                this.status = modelText("model.entity_empty", "No modded entity types are registered.");
                return;
            }
            this.openFlyout(modelText("model.entity_choose", "Choose modded entity model"),
                    rows, true);
            return;
        }
        this.flyout = null;
        this.status = modelText("model.entity_target_missing",
                "The target NPC is not available on this client.");
    }

    private void selectModdedEntityModel(String entityTypeId) {
        this.syncFields();
        NpcModelSettings settings = modelSettings();
        settings.provider = "entity";
        // A null id is stored as empty. The animation is cleared because entity models use their
        // own renderer.
        settings.model = entityTypeId == null ? "" : entityTypeId;
        settings.animation = "";
        this.section("display").add("modelRenderer", settings.toJson());
        this.flyout = null;
        this.status = modelText("model.entity_selected", "Applying modded entity model:")
                + " " + settings.model;
        this.applyModelImmediately(false);
        this.init();
    }

    private void openModelAssetPicker(boolean animation) {
        this.syncFields();
        try {
            // The request only asks the server for a new list. The flyout opens on the list cached
            // now, and a failed request does not stop it.
            NpcModelNetwork.requestAssetList();
        } catch (RuntimeException ignored) {
        }
        this.modelFileAnimation = animation;
        this.modelFileCatalog = NpcAnimationClientRuntime.assetList();
        this.openModelFileFlyout(animation
                ? modelText("model.animation", "Animation JSON")
                : modelText("model.geometry", "Geometry JSON"), modelFileEntries());
    }

    private List<FlyoutRow> modelFileEntries() {
        // Keyed by path in insertion order. Bundled presets come first, for geometry only, and
        // putIfAbsent keeps the preset row when a server path duplicates it.
        Map<String, FlyoutRow> rows = new LinkedHashMap<>();
        if (!this.modelFileAnimation) {
            for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
                rows.put(preset.modelPath(), new FlyoutRow(preset.fallbackName(), preset.modelPath(),
                        () -> this.chooseBundledPreset(preset), preset.modelPath(), false));
            }
        }
        for (String path : this.modelFileCatalog) {
            boolean matches = this.modelFileAnimation
                    ? NpcModelAssetStore.isAnimationPath(path)
                    : NpcModelAssetStore.isGeometryPath(path);
            if (matches)
                rows.putIfAbsent(path, new FlyoutRow(path, path,
                        () -> this.chooseModelAsset(this.modelFileAnimation, path),
                        path, false));
        }
        return new ArrayList<>(rows.values());
    }

    /**
     * No syncFields here, so unsaved box edits are replaced by the preset. The skin texture is set
     * only when the preset has one.
     */
    private void chooseBundledPreset(NpcBundledModelCatalog.Preset preset) {
        NpcModelSettings settings = modelSettings();
        applyBundledPreset(settings, preset);
        JsonObject display = this.section("display");
        display.add("modelRenderer", settings.toJson());
        if (!preset.textureId().isBlank()) {
            display.addProperty("textureMode", "texture");
            display.addProperty("skinTexture", preset.textureId());
        }
        // The preview starts on the preset's idle clip.
        this.modelPreviewClip = settings.clip("idle");
        GeckoLibCompat.requestSettings(settings);
        this.flyout = null;
        this.applyModelImmediately(false);
        this.init();
    }

    private void applyBundledPreset(NpcModelSettings settings, NpcBundledModelCatalog.Preset preset) {
        settings.provider = "geckolib";
        settings.model = preset.modelPath();
        settings.animation = preset.animationPath();
        // The paths are set first, so applyTo can still change them or any other setting.
        preset.applyTo(settings);
    }

}
