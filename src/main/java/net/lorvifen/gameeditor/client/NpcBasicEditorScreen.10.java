package net.lorvifen.gameeditor.client;
import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.client.compat.DrmEntityPreview;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private boolean collectingCaptions;
    private final int entityId;
    private int tab;
    private int combatAiScroll;
    private boolean previewFollowCursor = true;
    private boolean previewHitboxForeground = true;
    private float previewYaw;
    private float previewPitch;
    private int lastMainPreviewScale = 80;
    private int lastMainPreviewBaseY = -1;
    private long lastPreviewFailureLogMillis;
    private String lastPreviewFailureSignature = "";
    private String hitboxDragKind = "";
    private String modelPreviewClip = "idle";

    // Screen-space layout of the hitbox editing area inside the preview panel.
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY,
                float pixelsPerBlock) {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipW = clipW;
            this.clipH = clipH;
            this.centerX = centerX;
            this.baseY = baseY;
            this.planeY = planeY;
            this.pixelsPerBlock = pixelsPerBlock;
        }
    }

    private void drawCombatAiLabels(GuiGraphicsExtractor graphics) {
        int leftX = 236;
        int y = combatAiContentTop() - combatAiScroll;
        // The override notice is drawn only outside caption collection.
        if (!collectingCaptions && taczFireManaged()) {
            graphics.fill(leftX, 94, editorWidth() - 54, 118, 1429025080);
            graphics.outline(leftX, 94, editorWidth() - leftX - 54, 24, -7696488);
            graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.overridden_by_tacz_fire_dc72a8"), leftX + 12, 102, DrmTextColor.legacy(-11398), false);
        }
        sectionTitle(graphics, "Core Combat", leftX, y - 26);
        combatLabel(graphics, "Max health", leftX, y + 5);
        combatLabel(graphics, "Aggro range", leftX + 300, y + 5);
        combatLabel(graphics, "Idle regen", leftX, y + 47);
        combatLabel(graphics, "Combat regen", leftX + 300, y + 47);
        combatLabel(graphics, "Respawn", leftX, y + 89);
        combatLabel(graphics, "Creature", leftX + 300, y + 89);
        sectionTitle(graphics, "Damage Rules", leftX, y + 208);
        sectionTitle(graphics, "Melee", leftX, y + 224);
        combatLabel(graphics, "Strength", leftX, y + 253);
        combatLabel(graphics, "Delay", leftX + 300, y + 253);
        combatLabel(graphics, "Range", leftX, y + 295);
        combatLabel(graphics, "Knockback", leftX + 300, y + 295);
        sectionTitle(graphics, "Ranged", leftX, y + 352);
        combatLabel(graphics, "Strength", leftX, y + 381);
        combatLabel(graphics, "Speed", leftX + 300, y + 381);
        combatLabel(graphics, "Range", leftX, y + 423);
        combatLabel(graphics, "Accuracy (1-100)", leftX + 300, y + 423);
        combatLabel(graphics, "Delay min", leftX, y + 465);
        combatLabel(graphics, "Delay max", leftX + 300, y + 465);
        combatLabel(graphics, "Burst", leftX, y + 507);
        combatLabel(graphics, "Shots", leftX + 300, y + 507);
        // The AI section starts 606 px below the core section. The label offsets after this line
        // are relative to the new y.
        y += 606;
        sectionTitle(graphics, "AI", leftX, y - 30);
        combatLabel(graphics, "Walk speed", leftX, y + 5);
        combatLabel(graphics, "Wander range", leftX + 300, y + 5);
    }

    private void drawManagedNpcLock(GuiGraphicsExtractor graphics, int x, int y) {
        // Nothing is drawn while captions are being collected.
        if (collectingCaptions) {
            return;
        }
        // The lock panel is at least 360 px wide.
        int width = Math.max(360, editorWidth() - x - 86);
        graphics.fill(x, y, x + width, y + 108, 1714237752);
        graphics.outline(x, y, width, 108, -7696488);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.managed_npc_471c4c"), x + 16, y + 16, DrmTextColor.legacy(-11398), false);
        completeLabels.drawParagraphs(graphics, font, "managed-lock", List.of(
                LorvifenGameEditorText.literal(editorCustomizationLockMessage()),
                LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.editor.ui.only_delete_and_clone_are_available_81a4d8"))
        ), x + 16, y + 34, width - 32, 58, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false, null, 1.0F);
        // The hint about the top buttons appears only when entityId is non-negative.
        if (entityId >= 0) {
            graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.use_the_top_buttons_to_delete_this_npc_or_save_it_as_a_customnpcs_clone_923d70"), x + 16, y + 76, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        }
    }

    private void sectionTitle(GuiGraphicsExtractor graphics, String title, int x, int y) {
        basicCaption(graphics, basicText(title), x, y, -7488513, true);
    }

    private void combatLabel(GuiGraphicsExtractor graphics, String value, int x, int y) {
        label(graphics, value, x, y);
    }

    private String textureModeFieldLabel() {
        NpcModelSettings settings = modelSettings();
        String renderer = activeTextureMode(settings);
        // Modes other than native, url and player are labelled as a skin texture.
        return "native".equals(renderer) ? modelText("texture.native", "Native Entity") : ("url".equals(renderer) ? "Skin URL" : ("player".equals(renderer) ? "Skin player" : "Skin texture"));
    }

    private void renderNpcPreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (collectingCaptions) {
            return;
        }
        renderNpcPreviewAt(graphics, editorWidth() - 326, 122, 250, 330, mouseX, mouseY);
    }

    private void renderNpcPreviewAt(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        // The panel never shrinks below 120x180.
        int panelWidth = Math.max(120, width);
        int panelHeight = Math.max(180, height);
        drawNpcPreviewPanel(graphics, x, y, panelWidth, panelHeight);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_preview_5b2aa0"), x + 16, y + 14, DrmTextColor.legacy(9288703), false);
        Entity previewed = clientEntity();
        if (previewed instanceof LivingEntity living) {
            if (!editorCustomizationLocked()) {
                applyPreviewDisplay(living);
                applyPreviewEquipment(living);
            }
            NpcModelSettings previewSettings = previewModelSettings();
            if (renderLocalGeckoDisplayPreview(graphics, living, previewSettings, x, y, panelWidth, panelHeight, mouseX, mouseY)) {
                return;
            }
            // Rendering waits until the player skin is ready and shows a loading hint meanwhile.
            if (!previewPlayerSkinReady(living)) {
                help(graphics, "Loading player skin...", x + 16, y + panelHeight - 16);
                return;
            }
            int fitScale = intValue("display.previewSize", 80);
            // A non-positive setting falls back to 80 before the 24..140 clamp, and
            // fittedPreviewScale can shrink it further.
            if (fitScale <= 0) {
                fitScale = 80;
            }
            fitScale = clamp(fitScale, 24, 140);
            boolean moddedPreview = previewSettings.usesModdedEntity();
            LivingEntity renderEntity = moddedPreview ? previewModelEntity(living) : living;
            // previewModelEntity returns the NPC itself when no surrogate is available, so
            // identity here means the modded model could not be resolved.
            if (moddedPreview && renderEntity == living) {
                reportPreviewModelUnavailable(living);
            }
            syncPreviewModelEquipment(living, renderEntity);
            fitScale = fittedPreviewScale(renderEntity, fitScale, panelWidth, panelHeight);
            boolean hitboxPreview = mainHitboxPreview(x, y, width, height);
            if (hitboxPreview) {
                lastMainPreviewScale = fitScale;
            }
            int centerX = x + panelWidth / 2;
            int baseY = y + panelHeight - 44;
            if (hitboxPreview) {
                lastMainPreviewBaseY = baseY;
            }
            // The cursor drives the angles at 0.38° yaw per pixel, capped at ±75°, and 0.2° pitch
            // per pixel, capped at ±30°. A cursor 100 px right of centre gives 38° of yaw.
            float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - centerX) * 0.38F, -75.0F, 75.0F) : previewYaw;
            float pitch = previewFollowCursor ? clampPreviewAngle((mouseY - (y + panelHeight / 2.0F)) * 0.2F, -30.0F, 30.0F) : previewPitch;
            RuntimeException failure = null;
            try {
                graphics.nextStratum();
                // The scissor takes physical pixels, so GUI coordinates are multiplied by the
                // render scale. At scale 2, x = 100 gives clipLeft = 216.
                float guiScale = (float) renderScale();
                int clipLeft = Math.round((x + 8) * guiScale);
                int clipTop = Math.round((y + 36) * guiScale);
                int clipRight = Math.round((x + panelWidth - 8) * guiScale);
                int clipBottom = Math.round((y + panelHeight - 8) * guiScale);
                graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
                if (renderEntity != living) {
                    syncPreviewModelEquipment(living, renderEntity);
                }
                HitboxCanvas canvas = null;
                if (hitboxPreview) {
                    canvas = hitboxCanvas(x, y, panelWidth, panelHeight, centerX, baseY, fitScale);
                    drawHitboxGrid(graphics, canvas);
                    // In background mode the box is drawn before the entity, so the entity covers
                    // it. In foreground mode it is drawn after the entity, in a later stratum.
                    if (!previewHitboxForeground) {
                        drawHitboxBox(graphics, canvas, mouseX, mouseY);
                    }
                    graphics.nextStratum();
                }
                renderNativeNpcEntity(graphics, living, x, y, panelWidth, panelHeight, mouseX, mouseY, fitScale, yaw);
                graphics.nextStratum();
                if (canvas != null && previewHitboxForeground) {
                    renderHitboxForeground(graphics, canvas, mouseX, mouseY);
                }
            } catch (RuntimeException exception) {
                failure = exception;
            } finally {
                graphics.disableScissor();
            }
            if (failure != null) {
                reportPreviewFailure(living, failure);
                help(graphics, "Preview unavailable. Check latest.log.", x + 16, y + panelHeight - 16);
            }
        } else {
            help(graphics, "Target NPC is not visible on this client.", x + 16, y + panelHeight - 16);
        }
    }

    private boolean renderLocalGeckoDisplayPreview(GuiGraphicsExtractor graphics, LivingEntity living, NpcModelSettings settings, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
        if (settings == null || !settings.usesGeckoLib() || !"texture".equalsIgnoreCase(activeTextureMode(settings))) {
            return false;
        }
        // A null or blank clip falls back to the settings' idle clip. GeckoLibCompat then resolves
        // the final clip name.
        String requestedClip = modelPreviewClip == null || modelPreviewClip.isBlank() ? settings.clip("idle") : modelPreviewClip;
        requestedClip = GeckoLibCompat.resolvePreviewClip(settings, requestedClip);
        float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - (x + panelWidth / 2.0F)) * 0.38F, -75.0F, 75.0F) : previewYaw;
        int modelWidth = Math.max(104, panelWidth - 16);
        int modelHeight = Math.max(136, panelHeight - 44);
        // For a 250x330 panel, modelWidth = 234 and modelHeight = 286, giving referenceScale =
        // 234/3.15 ≈ 74.3. It never drops below 18.
        float referenceScale = Math.max(18.0F, Math.min(modelWidth, modelHeight) / 3.15F);
        HitboxCanvas canvas = null;
        if (mainHitboxPreview(x, y, panelWidth, panelHeight)) {
            int centerX = x + panelWidth / 2;
            // The ground line is kept between 86 px below the panel top and 8 px above its bottom.
            int baseY = clamp(Math.round(y + 36 + modelHeight / 2.0F + referenceScale * (float) settings.assetScale), y + 86, y + panelHeight - 8);
            lastMainPreviewScale = clamp(Math.round(referenceScale), 4, 140);
            lastMainPreviewBaseY = baseY;
            canvas = hitboxCanvas(x, y, panelWidth, panelHeight, centerX, baseY, lastMainPreviewScale);
            drawHitboxGrid(graphics, canvas);
            if (!previewHitboxForeground) {
                drawHitboxBox(graphics, canvas, mouseX, mouseY);
            }
            graphics.nextStratum();
        }
        String texture = value("display.skinTexture", "");
        boolean rendered = GeckoLibCompat.renderPreview(graphics, settings, living, texture, x + 8, y + 36, modelWidth, modelHeight, requestedClip, yaw);
        if (canvas != null && previewHitboxForeground) {
            renderHitboxForeground(graphics, canvas, mouseX, mouseY);
        }
        if (!rendered) {
            help(graphics, modelText("model.preview_unavailable", "Gecko preview unavailable."), x + 16, y + panelHeight - 16);
        }
        // Returns true even when the Gecko render failed, so the caller stops here and never falls
        // through to the native entity renderer.
        return true;
    }

    /**
     * Bounding boxes are floored at 0.35 so tiny entities do not blow up the scale. For a 250x330
     * panel and a 0.6x1.8 entity, byWidth = 218/0.99 ≈ 220 and byHeight = 226/1.944 ≈ 116. A
     * request of 140 is therefore cut to 116, and the result always stays within 4..140.
     */
    private int fittedPreviewScale(LivingEntity entity, int requested, int panelWidth, int panelHeight) {
        float entityWidth = Math.max(0.35F, entity.getBbWidth());
        float entityHeight = Math.max(0.35F, entity.getBbHeight());
        float byWidth = Math.max(4.0F, (panelWidth - 32.0F) / (entityWidth * 1.65F));
        float byHeight = Math.max(4.0F, (panelHeight - 104.0F) / (entityHeight * 1.08F));
        return clamp((int) Math.floor(Math.min(requested, Math.min(byWidth, byHeight))), 4, 140);
    }

    private void drawNpcPreviewPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!DrmUiSkinRenderer.drawClientNpcPreviewPanel(graphics, x, y, width, height)) {
            drawPanel(graphics, x, y, width, height);
        }
    }
    /**
     * Every lookup goes through reflection. A missing field or method, a failed invoke, or a
     * non-LivingEntity result all fall back to the NPC itself.
     */
    private LivingEntity previewModelEntity(LivingEntity npc) {
        Object modelData = previewField(npc, "modelData");
        Method getter = findCompatibleMethod(modelData == null ? null : modelData.getClass(), "getEntity", new Object[] { npc });
        if (getter != null) {
            try {
                Object result = getter.invoke(modelData, npc);
                return result instanceof LivingEntity living ? living : npc;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                return npc;
            }
        }
        return npc;
    }

    private void syncPreviewModelEquipment(LivingEntity source, LivingEntity rendered) {
        if (source == null || rendered == null || source == rendered) {
            return;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each stack is copied so the surrogate does not share item instances with the NPC.
            rendered.setItemSlot(slot, source.getItemBySlot(slot).copy());
        }
    }

    private void reportPreviewModelUnavailable(LivingEntity npc) {
        String entityClass = npc == null ? "null" : npc.getClass().getName();
        NpcModelSettings settings = previewModelSettings();
        String signature = entityClass + "|model-unavailable|" + settings.model;
        long now = System.currentTimeMillis();
        // Identical signatures are logged at most once per 5 seconds. The signature fields are
        // shared with reportPreviewFailure, so alternating messages are not suppressed.
        if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < 5000L) {
            return;
        }
        lastPreviewFailureSignature = signature;
        lastPreviewFailureLogMillis = now;
        LorvifenGameEditorMod.log("[DRM_NPC_PREVIEW] model.unavailable"
                + " entityClass=" + entityClass
                + " renderer=" + settings.provider
                + " model=" + settings.model
                + " reason=CustomNPCs ModelData did not provide a LivingEntity surrogate yet");
    }

    private void reportPreviewFailure(LivingEntity renderedEntity, RuntimeException exception) {
        String entityClass = renderedEntity == null ? "null" : renderedEntity.getClass().getName();
        // The exception message is part of the signature, so a message that changes every frame is
        // never throttled.
        String signature = entityClass + "|" + exception.getClass().getName() + "|" + exception.getMessage();
        long now = System.currentTimeMillis();
        if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < 5000L) {
            return;
        }
        lastPreviewFailureSignature = signature;
        lastPreviewFailureLogMillis = now;
        NpcModelSettings settings = modelSettings();
        LorvifenGameEditorMod.log("[DRM_NPC_PREVIEW] render.failed"
                + " entityClass=" + entityClass
                + " renderer=" + settings.provider
                + " model=" + settings.model
                + " type=" + exception.getClass().getSimpleName()
                + " message=" + exception.getMessage());
        exception.printStackTrace(System.err);
    }

    private void renderNativeNpcEntity(GuiGraphicsExtractor graphics, LivingEntity entity, int x, int y, int width, int height, int mouseX, int mouseY, int scale, float yaw) {
        float pitch = previewFollowCursor ? clampPreviewAngle((mouseY - y - height / 2.0F) * 0.2F, -30.0F, 30.0F) : previewPitch;
        // The Z rotation by pi flips the model to match the GUI's downward y axis, and pitch is
        // applied after the flip.
        DrmEntityPreview.draw(graphics, entity, x + width / 2, y + height - 44, scale, new Vector3f(), new Quaternionf().rotationZ((float) Math.PI).rotateX((float) Math.toRadians(pitch)), new Quaternionf());
    }

    private boolean mainHitboxPreview(int x, int y, int width, int height) {
        // Only the exact placement renderNpcPreview uses, on tab 0 and at least 220x280, counts as
        // the main preview. Any other call site gets no hitbox overlay and leaves
        // lastMainPreviewScale and lastMainPreviewBaseY untouched.
        return tab == 0 && width >= 220 && height >= 280
            && x == editorWidth() - 326 && y == 122;
    }

    private HitboxCanvas hitboxCanvas(int x, int y, int width, int height, int centerX, int baseY, int previewScale) {
        int clipX = x + 12;
        int clipY = y + 86;
        int clipWidth = Math.max(48, width - 24);
        int clipHeight = Math.max(76, height - 106);
        // Pixels per block never drop below 18. At preview scale 80 it is 57.6, so a vertical
        // offset of 0.5 places planeY 29 px above baseY.
        float pixelsPerBlock = Math.max(18.0F, previewScale * 0.72F);
        int planeY = Math.round(baseY - hitboxOffsetY() * pixelsPerBlock);
        return new HitboxCanvas(clipX, clipY, clipWidth, clipHeight, centerX, baseY, planeY, pixelsPerBlock);
    }

    private void renderHitboxPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int centerX, int baseY, int previewScale, int mouseX, int mouseY) {
        HitboxCanvas canvas = hitboxCanvas(x, y, width, height, centerX, baseY, previewScale);
        drawHitboxGrid(graphics, canvas);
        drawHitboxBox(graphics, canvas, mouseX, mouseY);
    }

    private void renderHitboxForeground(GuiGraphicsExtractor graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
        // The pose is popped in finally so transforms pushed here never leak into later drawing,
        // even on an exception.
        graphics.pose().pushMatrix();
        try {
            graphics.nextStratum();
            drawHitboxBox(graphics, canvas, mouseX, mouseY);
            graphics.nextStratum();
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private void drawHitboxGrid(GuiGraphicsExtractor graphics, HitboxCanvas canvas) {
        int faint = 574313844;
        int strong = 1431009448;
        int axis = -1434859521;
        int floor = 1719722378;
        // Grid spacing is a quarter block, clamped to 8..18 px. At 57.6 px per block that gives 14
        // px.
        int spacing = clamp(Math.round(canvas.pixelsPerBlock / 4.0F), 8, 18);
        int left = canvas.clipX;
        int top = canvas.clipY;
        int right = canvas.clipX + canvas.clipW - 1;
        int bottom = canvas.clipY + canvas.clipH - 1;
        // The first line is aligned so one line falls exactly on centerX. It may start slightly
        // outside the clip area.
        int startX = canvas.centerX - Math.round((canvas.centerX - left) / (float) spacing) * spacing;
        for (int x = startX; x <= right; x += spacing) {
            // The centre line uses the axis colour and every fourth line from it is strong.
            // Vertical lines work the same way around planeY with the floor colour.
            int color = Math.abs(x - canvas.centerX) < 1 ? axis : (Math.abs(x - canvas.centerX) / spacing % 4 == 0 ? strong : faint);
            drawSharpLine(graphics, x, top, x, bottom, color, canvas);
        }
        int startY = canvas.planeY - Math.round((canvas.planeY - top) / (float) spacing) * spacing;
        for (int y = startY; y <= bottom; y += spacing) {
            int color = Math.abs(y - canvas.planeY) < 1 ? floor : (Math.abs(y - canvas.planeY) / spacing % 4 == 0 ? strong : faint);
            drawSharpLine(graphics, left, y, right, y, color, canvas);
        }
    }

    private void drawHitboxBox(GuiGraphicsExtractor graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
        float width = hitboxWidth();
        float height = hitboxHeight();
        float length = hitboxDepth();
        float centerOffsetX = hitboxOffsetX();
        float centerOffsetY = hitboxOffsetY();
        float centerOffsetZ = hitboxOffsetZ();
        int frontLeft = Math.round(canvas.centerX + (centerOffsetX - width * 0.5F) * canvas.pixelsPerBlock);
        int frontRight = Math.round(canvas.centerX + (centerOffsetX + width * 0.5F) * canvas.pixelsPerBlock);
        // Screen y grows downward, so upward offsets are subtracted from baseY.
        int frontTop = Math.round(canvas.baseY - (centerOffsetY + height * 0.5F) * canvas.pixelsPerBlock);
        int frontBottom = Math.round(canvas.baseY - (centerOffsetY - height * 0.5F) * canvas.pixelsPerBlock);
        // The back face is an oblique projection shifted left and up by (offsetZ + depth). At 57.6
        // px per block and depth 0.6 with no Z offset, the shift is 12 px left and 6 px up.
        int shiftX = Math.round((centerOffsetZ + length) * canvas.pixelsPerBlock * 0.34F);
        int shiftY = -Math.round((centerOffsetZ + length) * canvas.pixelsPerBlock * 0.18F);
        int backLeft = frontLeft - shiftX;
        int backRight = frontRight - shiftX;
        int backTop = frontTop + shiftY;
        int backBottom = frontBottom + shiftY;
        int edge = -6881429;
        int backEdge = -1435969025;
        int active = -3990;
        // The back face is drawn before the front outline so front edges stay on top.
        drawRectOutline(graphics, backLeft, backTop, backRight, backBottom, backEdge, canvas);
        drawRectOutline(graphics, frontLeft, frontTop, frontRight, frontBottom, edge, canvas);
        drawSharpLine(graphics, frontLeft, frontTop, backLeft, backTop, backEdge, canvas);
        drawSharpLine(graphics, frontRight, frontTop, backRight, backTop, backEdge, canvas);
        drawSharpLine(graphics, frontLeft, frontBottom, backLeft, backBottom, backEdge, canvas);
        drawSharpLine(graphics, frontRight, frontBottom, backRight, backBottom, backEdge, canvas);
        // The resize handle is highlighted during a box drag or while the cursor is within 12 px
        // of the front top-right corner.
        boolean activeResize = "boxResize".equals(hitboxDragKind) || inside(mouseX, mouseY, frontRight - 12, frontTop - 12, 24, 24);
        drawHandle(graphics, frontRight, frontTop, activeResize ? active : edge, canvas);
        drawEyeHeightMarker(graphics, canvas, mouseX, mouseY);
    }

}
