package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.npcmodel.NpcModelDisplayPolicy;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private JsonElement appliedPreviewEquipment;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private boolean collectingCaptions;
    private final int entityId;
    private JsonObject data;
    private String hitboxDragKind = "";
    private String previewAppliedTextureMode = "";
    private String previewAppliedSkinTexture = "";
    private String previewAppliedSkinUrl = "";
    private String previewAppliedSkinPlayer = "";
    private String previewUrlSkinRequestKey = "";
    private int previewUrlSkinRetryFrames;
    private String previewPlayerSkinRequestKey = "";
    private int previewPlayerSkinRetryFrames;

    /**
     * Immutable drawing context for the hitbox view. Every primitive below clips to the half-open
     * rectangle from clipX,clipY spanning clipW by clipH. centerX and baseY anchor block-space
     * values, and pixelsPerBlock scales them.
     */
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH,
                int centerX, int baseY, int planeY, float pixelsPerBlock) {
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

    private void drawEyeHeightMarker(GuiGraphicsExtractor graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
        // Screen y grows downward, so the eye height is subtracted from the base. For example,
        // 1.62 blocks at 20 pixels per block is 32.4, which rounds to 32 pixels above baseY.
        int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
        // Stays highlighted for the whole drag, or while the pointer is within a 24-pixel box
        // centred on the marker.
        boolean highlighted = "eyeHeight".equals(hitboxDragKind)
                || inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24);
        int color = highlighted ? 0xFFFFF06A : 0xFFFF6BD6;
        drawSharpLine(graphics, canvas.centerX - 9, eyeY, canvas.centerX + 9, eyeY, color, canvas);
        drawSharpLine(graphics, canvas.centerX, eyeY - 5, canvas.centerX, eyeY + 5, color, canvas);
        drawHandle(graphics, canvas.centerX, eyeY, color, canvas);
    }

    private void drawRectOutline(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color, HitboxCanvas canvas) {
        drawSharpLine(graphics, left, top, right, top, color, canvas);
        drawSharpLine(graphics, right, top, right, bottom, color, canvas);
        drawSharpLine(graphics, right, bottom, left, bottom, color, canvas);
        drawSharpLine(graphics, left, bottom, left, top, color, canvas);
    }

    private void drawHandle(GuiGraphicsExtractor graphics, int x, int y, int color, HitboxCanvas canvas) {
        // A 7x7 dark square under a 5x5 coloured one leaves a one-pixel border around the handle.
        drawFilledClipped(graphics, x - 3, y - 3, x + 4, y + 4, 0xFF101820, canvas);
        drawFilledClipped(graphics, x - 2, y - 2, x + 3, y + 3, color, canvas);
    }

    private void drawSharpLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, HitboxCanvas canvas) {
        if (x1 == x2) {
            // Axis-aligned fast path. The +1 makes the far end inclusive, matching the stepped
            // path, because fill's right and bottom edges are exclusive.
            drawFilledClipped(graphics, x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color, canvas);
            return;
        }

        if (y1 == y2) {
            drawFilledClipped(graphics, Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color, canvas);
            return;
        }

        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Integer line stepping for diagonal segments. Both endpoints are drawn, and the loop ends
        // on reaching x2,y2. Each pixel is clipped on its own.
        int err = dx - dy;
        int x = x1;
        int y = y1;
        while (true) {
            drawPixel(graphics, x, y, color, canvas);
            if (x == x2 && y == y2) {
                return;
            }
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    private void drawPixel(GuiGraphicsExtractor graphics, int x, int y, int color, HitboxCanvas canvas) {
        if (x < canvas.clipX || x >= canvas.clipX + canvas.clipW
                || y < canvas.clipY || y >= canvas.clipY + canvas.clipH) {
            return;
        }

        graphics.fill(x, y, x + 1, y + 1, color);
    }

    private void drawFilledClipped(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color, HitboxCanvas canvas) {
        // Clamping to the clip edges turns anything fully outside into an empty range, which the
        // check below skips.
        int x1 = clamp(left, canvas.clipX, canvas.clipX + canvas.clipW);
        int y1 = clamp(top, canvas.clipY, canvas.clipY + canvas.clipH);
        int x2 = clamp(right, canvas.clipX, canvas.clipX + canvas.clipW);
        int y2 = clamp(bottom, canvas.clipY, canvas.clipY + canvas.clipH);
        if (x2 > x1 && y2 > y1) {
            graphics.fill(x1, y1, x2, y2, color);
        }
    }

    private void applyPreviewEquipment(LivingEntity living) {
        if (living == null || data == null || editorCustomizationLocked() || !previewSectionChanged("inventory")) {
            return;
        }

        preparePreviewUpdates(living);
        JsonElement equipment = element("inventory");
        // Skips rewriting the slots when the inventory JSON equals the last applied snapshot and
        // previewEquipmentMatches agrees.
        if (previewEquipmentApplied && Objects.equals(appliedPreviewEquipment, equipment) && previewEquipmentMatches(living)) {
            return;
        }

        setPreviewSlot(living, EquipmentSlot.MAINHAND, stackFromJson(getStackTarget("rightHand")));
        setPreviewSlot(living, EquipmentSlot.OFFHAND, stackFromJson(getStackTarget("leftHand")));
        // armor.0 through armor.3 map from HEAD down to FEET.
        setPreviewSlot(living, EquipmentSlot.HEAD, stackFromJson(getStackTarget("armor.0")));
        setPreviewSlot(living, EquipmentSlot.CHEST, stackFromJson(getStackTarget("armor.1")));
        setPreviewSlot(living, EquipmentSlot.LEGS, stackFromJson(getStackTarget("armor.2")));
        setPreviewSlot(living, EquipmentSlot.FEET, stackFromJson(getStackTarget("armor.3")));
        // Deep copy, so later edits to the draft JSON cannot change the snapshot compared above.
        appliedPreviewEquipment = equipment == null ? null : equipment.deepCopy();
        previewEquipmentApplied = true;
    }

    private void setPreviewSlot(LivingEntity living, EquipmentSlot slot, ItemStack stack) {
        // A null stack empties the slot. The cache holds a copy rather than the stack given to the
        // entity.
        living.setItemSlot(slot, stack == null ? ItemStack.EMPTY : stack);
        previewEquipmentStacks.put(slot, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    private void applyPreviewDisplay(LivingEntity living) {
        if (living == null || data == null || editorCustomizationLocked()) {
            return;
        }

        preparePreviewUpdates(living);
        Object display = previewField(living, "display");
        if (display == null) {
            return;
        }
        NpcModelSettings settings = previewModelSettings();
        String provider = settings.provider;
        String textureMode = activeTextureMode(settings);
        // A GeckoLib model in texture mode previews its own texture, so NPC skin handling is
        // turned off.
        boolean localGeckoTexturePreview = settings.usesGeckoLib()
                && "texture".equalsIgnoreCase(textureMode);
        boolean skinAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SKIN)
                && NpcModelDisplayPolicy.appliesNpcSkin(settings)
                && !localGeckoTexturePreview;
        String skinUrl = value("display.skinUrl", "");
        String skinTexture = value("display.skinTexture", "").trim();
        String skinPlayer = value("display.skinPlayer", "").trim();
        boolean textureDraftChanged = previewValueChanged("display.textureMode")
                || previewValueChanged("display.skinTexture")
                || previewValueChanged("display.skinUrl")
                || previewValueChanged("display.skinPlayer");
        // && binds tighter than ||. Only the active mode's own value is compared, so edits to
        // other modes' fields never count as a texture change.
        boolean textureChanged = skinAllowed && textureDraftChanged && (
                !textureMode.equals(previewAppliedTextureMode)
                        || "texture".equals(textureMode) && !skinTexture.equals(previewAppliedSkinTexture)
                        || "url".equals(textureMode) && !skinUrl.equals(previewAppliedSkinUrl)
                        || "player".equals(textureMode) && !skinPlayer.equals(previewAppliedSkinPlayer));
        // Old texture locations and retry state are dropped so the new skin is resolved from
        // scratch.
        if (textureChanged) {
            clearPreviewTextureLocations(living);
            previewUrlSkinRequestKey = "";
            previewUrlSkinRetryFrames = 0;
            previewPlayerSkinRequestKey = "";
            previewPlayerSkinRetryFrames = 0;
        }
        if (previewValueChanged("display.name")) {
            applyPreviewValue(display, "setName", value("display.name", ""));
        }
        if (previewValueChanged("display.title")) {
            applyPreviewValue(display, "setTitle", value("display.title", ""));
        }
        if (skinAllowed && textureDraftChanged) {
            applyPreviewField(display, "skinType", previewSkinType(textureMode));
            if ("url".equals(textureMode)) {
                applyPreviewValue(display, "setSkinUrl", skinUrl);
            } else if ("player".equals(textureMode)) {
                // Reloading the profile only on a real change keeps unrelated draft edits from
                // refetching it.
                if (textureChanged) {
                    applyPreviewValue(display, "setSkinPlayer", skinPlayer);
                    loadPreviewPlayerProfile(display);
                }
            } else {
                applyPreviewValue(display, "setSkinTexture", skinTexture);
            }
            // Only the active mode's value is remembered, and the others are blanked. Returning to
            // a mode is therefore compared against "".
            previewAppliedTextureMode = textureMode;
            previewAppliedSkinTexture = "texture".equals(textureMode) ? skinTexture : "";
            previewAppliedSkinUrl = "url".equals(textureMode) ? skinUrl : "";
            previewAppliedSkinPlayer = "player".equals(textureMode) ? skinPlayer : "";
        }
        if (previewValueChanged("display.capeTexture")) {
            applyPreviewValue(display, "setCapeTexture", value("display.capeTexture", ""));
        }
        if (previewValueChanged("display.overlayTexture")) {
            applyPreviewValue(display, "setOverlayTexture", value("display.overlayTexture", ""));
        }
        if (previewValueChanged("display.showName")) {
            applyPreviewValue(display, "setShowName", intValue("display.showName", 0));
        }
        if (previewValueChanged("display.size")) {
            // Defaults: size 5, tint 0xFFFFFF, living animation and layers on, overlay glow off.
            applyPreviewValue(display, "setSize", intValue("display.size", 5));
        }
        if (previewValueChanged("display.tint")) {
            applyPreviewValue(display, "setTint", intValue("display.tint", 0xFFFFFF));
        }
        if (previewValueChanged("display.bossbar")) {
            applyPreviewValue(display, "setBossbar", intValue("display.bossbar", 0));
        }
        if (previewValueChanged("display.hitboxState")) {
            applyPreviewValue(display, "setHitboxState", intValue("display.hitboxState", 0));
        }
        if (previewValueChanged("display.livingAnimation")) {
            applyPreviewValue(display, "setHasLivingAnimation", boolValue("display.livingAnimation", true));
        }
        if (previewValueChanged("display.showLayers")) {
            applyPreviewValue(display, "setShowLayers", boolValue("display.showLayers", true));
        }
        if (previewValueChanged("display.overlayGlowing")) {
            applyPreviewValue(display, "setOverlayGlowing", boolValue("display.overlayGlowing", false));
        }
    }

    /**
     * url maps to 2 and player to 1. Anything else, including texture or an unknown mode, maps to
     * 0.
     */
    private int previewSkinType(String mode) {
        if ("url".equalsIgnoreCase(mode)) {
            return 2;
        }

        return "player".equalsIgnoreCase(mode) ? 1 : 0;
    }

    /**
     * Returns false only while a player-mode skin is named but its profile has no textures yet.
     * Any other case, including a missing display object, counts as ready.
     */
    private boolean previewPlayerSkinReady(LivingEntity living) {
        if (!"player".equalsIgnoreCase(activeTextureMode(previewModelSettings()))) {
            return true;
        }

        String skinPlayer = value("display.skinPlayer", "").trim();
        if (skinPlayer.isBlank()) {
            return true;
        }

        Object display = previewField(living, "display");
        if (display == null) {
            return true;
        }

        Object profile = previewField(display, "playerProfile");
        // Clearing the key makes the next missing-texture result reload immediately instead of
        // waiting out the counter.
        if (previewProfileHasTextures(profile)) {
            previewPlayerSkinRequestKey = "";
            return true;
        }

        // The short-circuit decrements the counter only while the same player is still pending.
        // From 20, it takes 20 calls to reach 0, so the profile reload repeats on every 21st call.
        // A different name reloads at once.
        if (!skinPlayer.equals(previewPlayerSkinRequestKey) || previewPlayerSkinRetryFrames-- <= 0) {
            previewPlayerSkinRequestKey = skinPlayer;
            previewPlayerSkinRetryFrames = 20;
            clearPreviewTextureLocations(living);
            loadPreviewPlayerProfile(display);
        }
        return false;
    }

    private void loadPreviewPlayerProfile(Object display) {
        setPreviewMethod(display, "loadProfile");
    }

    /**
     * Probes the profile reflectively for a "textures" property. Any reflective failure reads as
     * no textures.
     */
    private boolean previewProfileHasTextures(Object profile) {
        if (profile == null) {
            return false;
        }

        try {
            Method getProperties = findCompatibleMethod(profile.getClass(), "getProperties", new Object[0]);
            if (getProperties == null) {
                return false;
            }
            Object properties = getProperties.invoke(profile);
            Method containsKey = findCompatibleMethod(properties == null ? null : properties.getClass(), "containsKey",
                    new Object[]{"textures"});
            return containsKey != null && Boolean.TRUE.equals(containsKey.invoke(properties, "textures"));
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean previewTextureRegistered(Identifier location) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && location != null
                && minecraft.getTextureManager().getTexture(location) != null;
    }

    private Identifier defaultPlayerSkinLocation() {
        return DefaultPlayerSkin.getDefaultTexture();
    }

    private void clearPreviewTextureLocations(LivingEntity living) {
        setPreviewAny(living, "textureLocation", null);
        setPreviewAny(living, "textureGlowLocation", null);
        setPreviewAny(living, "textureCloakLocation", null);
    }

    /**
     * Blank names and reflection failures both yield null, the same as a field that is absent or
     * holds null.
     */
    private Object previewField(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) {
            return null;
        }

        try {
            Field field = NpcPreviewReflection.field(target.getClass(), fieldName);
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField sees only the exact class, so the lookup walks up the superclasses. A
     * failed set also moves on to the parent. Nothing happens if no class accepts the value.
     */
    private void setPreviewAny(Object target, String fieldName, Object value) {
        if (target == null) {
            return;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, coerceValue(field.getType(), value));
                return;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                type = type.getSuperclass();
            }
        }
    }

    private void setPreviewMethod(Object target, String methodName, Object... args) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return;
        }

        // A missing method, or an exception from the call, is silently ignored.
        Method method = findCompatibleMethod(target.getClass(), methodName, args);
        if (method == null) {
            return;
        }
        try {
            method.invoke(target, coerceArguments(method.getParameterTypes(), args));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private Method findCompatibleMethod(Class<?> type, String methodName, Object[] args) {
        return NpcPreviewReflection.compatible(type, methodName, args, this::parametersMatch);
    }

    /**
     * Indexes args by parameter position, so args must have at least as many entries as
     * parameterTypes. A null argument matches any parameter, and any argument matches a String
     * parameter. A Number matches any numeric wrapper or Boolean.
     */
    private boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            if (args[i] == null) {
                continue;
            }
            Class<?> expected = wrap(parameterTypes[i]);
            if (!expected.isInstance(args[i]) && !(args[i] instanceof Number && Number.class.isAssignableFrom(expected))
                    && !(expected == Boolean.class && args[i] instanceof Number) && expected != String.class
                    && !expected.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private Object[] coerceArguments(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = coerceValue(parameterTypes[i], args[i]);
        }
        return converted;
    }

    /**
     * Numbers narrow as Java conversions do, so 300 becomes (byte) 44. A non-zero number becomes
     * true. Strings parse to Boolean case-insensitively, so anything but "true" gives false.
     * Unconvertible values pass through unchanged.
     */
    private Object coerceValue(Class<?> targetType, Object value) {
        if (value == null) {
            return null;
        }
        Class<?> expected = wrap(targetType);
        if (expected.isInstance(value)) {
            return value;
        }
        if (value instanceof Number number) {
            if (expected == Byte.class) return number.byteValue();
            if (expected == Short.class) return number.shortValue();
            if (expected == Integer.class) return number.intValue();
            if (expected == Long.class) return number.longValue();
            if (expected == Float.class) return number.floatValue();
            if (expected == Double.class) return number.doubleValue();
            if (expected == Boolean.class) return number.intValue() != 0;
        }
        if (expected == String.class) {
            return String.valueOf(value);
        }
        if (expected == Boolean.class && value instanceof String text) {
            return Boolean.parseBoolean(text);
        }
        return value;
    }

    /**
     * Wrapping lets isInstance test primitive parameters. void has no wrapper here and is returned
     * as is.
     */
    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Null when there is no client level, or when the lookup throws.
     */
    private Entity clientEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        try {
            return minecraft.level.getEntity(entityId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void drawInventoryTab(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        boolean wrapHeader = wrapInventoryHeader(previewX);
        // In the wrapped layout, loot and drop controls move to a second row 42 pixels lower, and
        // the Drops label is omitted.
        int actionY = wrapHeader ? y + 42 : y;
        int lootLabelX = wrapHeader ? x : x + 540;
        int lootX = wrapHeader ? x + 120 : x + 640;
        int dropX = wrapHeader ? x + 300 : x + 830;
        int equipmentSlotY = inventoryEquipmentSlotY(y);
        int playerSlotY = inventoryPlayerSlotY(y);
        label(graphics, "Min EXP", x, y + 5);
        label(graphics, "Max EXP", x + 250, y + 5);
        label(graphics, "Loot mode", lootLabelX, actionY + 5);
        if (!wrapHeader) {
            label(graphics, "Drops", dropX - 54, actionY + 5);
        }

        // Caption collection needs only the labels above, so the slots, preview and count are
        // skipped.
        if (collectingCaptions) {
            return;
        }

        graphics.text(font, String.format(Locale.ROOT, LorvifenGameEditorText.translate("lorvifen.npc_basic.table.configured"), configuredDropCount()),
                dropX, actionY + 32, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());

        graphics.text(font, basicText("Equipment"), x, equipmentSlotY - 28, DrmTextColor.legacy(0x8DBBFF), false);
        drawTargetSlot(graphics, "rightHand", x, equipmentSlotY);
        drawTargetSlot(graphics, "leftHand", x + 86, equipmentSlotY);
        drawTargetSlot(graphics, "projectile", x + 172, equipmentSlotY);
        // Four armour slots 64 pixels apart, from x + 300 for armor.0 to x + 492 for armor.3.
        for (int i = 0; i < 4; i++) {
            drawTargetSlot(graphics, "armor." + i, x + 300 + i * 64, equipmentSlotY);
        }

        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + 258, equipmentSlotY - 8, 72, 0xFF313945);

        renderNpcPreview(graphics, mouseX, mouseY, partialTick);

        graphics.text(font, basicText("Player Inventory"), x, playerSlotY - 28, DrmTextColor.legacy(0x8DBBFF), false);
        drawPlayerInventory(graphics, x, playerSlotY);
    }

    private int configuredDropCount() {
        // Only object entries with a non-blank item count, so placeholder rows are not reported.
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int count = 0;
        for (JsonElement element : drops) {
            if (element.isJsonObject() && !text(element.getAsJsonObject(), "item", "").isBlank()) {
                count++;
            }
        }
        return count;
    }

    private void drawTargetSlot(GuiGraphicsExtractor graphics, String target, int x, int y) {
        drawTargetSlot(graphics, target, x, y, true);
    }

    private void drawTargetSlot(GuiGraphicsExtractor graphics, String target, int x, int y, boolean showLabel) {
        // Plain box when the skin renderer reports it did not draw the slot.
        if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 36, 36)) {
            graphics.fill(x, y, x + 36, y + 36, 0xFF141B25);
            graphics.outline(x, y, 36, 36, 0xFF48515F);
        }
        ItemStack stack = stackFromJson(getStackTarget(target));
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderWithCount(graphics, font, stack, x + 10, y + 10);
        }
        if (showLabel) {
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(basicText(targetLabel(target))), x, y + 42, 60,
                    DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
    }

}
