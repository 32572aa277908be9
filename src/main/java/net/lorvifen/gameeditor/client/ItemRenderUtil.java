/*
 * Draws item stacks for the editor HUD and its tooltip slots in three ways: plain GUI item calls
 * at 16px or at a scaled size, a captured item mesh drawn with a configurable rotation, or the
 * item equipped on a cached armor stand or player preview entity. renderTooltipItem reads the
 * element's JSON settings, resolves a render mode against the stack's equipment slot and sends the
 * stack to one of these paths. The preview entities live in static fields shared by all calls.
 * They are re-equipped on each draw and dropped when the client level instance changes. Callers
 * pass the current time in milliseconds, which drives the spin angle.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.lorvifen.gameeditor.client.compat.DrmEntityPreview;
import net.lorvifen.gameeditor.item.TooltipItemModelView;
import net.lorvifen.gameeditor.item.TooltipItemRenderMode;
import net.lorvifen.gameeditor.item.TooltipJson;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Item rendering helpers shared by the editor HUD.
 *
 * <p>Static items use {@link GuiGraphicsExtractor#item}, rotated items are drawn from a
 * captured {@link ItemStackRenderState} mesh, and equipment roles are drawn on cached
 * preview entities. Each preview entity is kept as one instance per role and is
 * rebuilt only when the client level changes.
 */
final class ItemRenderUtil {
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int NO_OVERLAY = 655360;

    /** One cached instance per equipment role; rebuilt when the level changes. */
    private static ClientLevel previewLevel;
    private static ArmorStand armorStandPreview;
    private static ArmorStand wornArmorPreview;
    private static RemotePlayer playerPreview;
    /**
     * Owner of the cached player preview; when the local player's UUID differs from it, playerWith
     * rebuilds the preview.
     */
    private static UUID playerPreviewId;

    private ItemRenderUtil() {
    }

    /** Renders an item at exactly 16px with its stack-size/durability decorations. */
    static void renderWithCount(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y) {
        // Empty or null stacks draw nothing, so callers can pass slot contents without checking
        // them.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The flag lets the finally block pop only a matrix that was actually pushed, so the pose
        // stack stays balanced even if item drawing throws.
        boolean matrixPushed = false;
        try {
            graphics.pose().pushMatrix();
            matrixPushed = true;
            graphics.item(stack, x, y);
            graphics.itemDecorations(font, stack, x, y);
        } finally {
            if (matrixPushed) {
                graphics.pose().popMatrix();
            }
        }
    }

    /** Renders an item scaled to fit {@code size} pixels (no decorations). */
    static void renderScaled(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int size) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // A size of 0 or less is treated as 1px. For example, size 32 gives scale 2.0, which draws
        // the 16px item at twice its size from the translated origin.
        int drawSize = Math.max(1, size);
        float scale = drawSize / 16.0F;
        boolean matrixPushed = false;
        try {
            graphics.pose().pushMatrix();
            matrixPushed = true;
            graphics.pose().translate(x, y);
            graphics.pose().scale(scale, scale);
            graphics.item(stack, 0, 0);
        } finally {
            if (matrixPushed) {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Renders a tooltip item slot. The render mode is resolved against the item's
     * equipment slot ({@code Equippable} component, falling back to main hand):
     * {@code item_static}/{@code item_spin} draw the item itself (or, in the 3D model
     * view, wearable items on an invisible armor stand); the other modes draw the item
     * on an armor stand or on a player preview.
     */
    static void renderTooltipItem(
            GuiGraphicsExtractor graphics,
            Font font,
            ItemStack stack,
            UiRenderProfile profile,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            long nowMillis
    ) {
        // Passes a no-op retained layer, so only the frame and the item are drawn.
        renderTooltipItem(graphics, font, stack, profile, element, x, y, width, height, nowMillis, () -> {});
    }

    /**
     * Renders a tooltip item in the order: slot frame, supplied layer, then the item.
     */
    static void renderTooltipItem(
            GuiGraphicsExtractor graphics,
            Font font,
            ItemStack stack,
            UiRenderProfile profile,
            JsonObject element,
            int x,
            int y,
            int width,
            int height,
            long nowMillis,
            Runnable retainedLayer
    ) {
        // Nonpositive slot sizes draw nothing, not even the frame or the retained layer.
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        // The skin renderer's slot is tried first, and the light-blue outline is drawn only when
        // it returns false; slotFrame defaults to true.
        if (TooltipJson.bool(element, "slotFrame", true)
                && !DrmUiSkinRenderer.drawScaledItemSlot(graphics, profile, x, y, width, height)) {
            graphics.outline(x, y, width, height, 0xFF8DB7FF);
        }
        // The retained layer runs even for an empty stack, so it always sits between the frame and
        // any item.
        retainedLayer.run();
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The item keeps a 2px margin on each side. A 40x30 slot allows at most 26px, so the
        // default itemSize 24 stays 24, while itemSize 50 is cut to 26.
        int maxItemSize = Math.max(1, Math.min(width, height) - 4);
        int itemSize = Math.max(1, Math.min(maxItemSize, TooltipJson.integer(element, "itemSize", 24)));
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        // The default mode is item_spin, and none stops after the frame and retained layer.
        String mode = TooltipItemRenderMode.normalize(TooltipJson.string(element, "itemRenderMode", "item_spin"));
        if ("none".equals(mode)) {
            return;
        }

        // Items without an Equippable component are treated as main-hand items.
        Equippable equipable = stack.get(DataComponents.EQUIPPABLE);
        EquipmentSlot equipmentSlot = equipable == null ? EquipmentSlot.MAINHAND : equipable.slot();
        // The requested mode may be replaced by one suited to the slot, and every later check uses
        // the resolved mode.
        mode = TooltipItemRenderPolicy.presentation(mode, equipmentSlot);
        if ("item_static".equals(mode) || "item_spin".equals(mode)) {
            boolean threeDimensional = "3d".equals(TooltipItemModelView.normalize(TooltipJson.string(element, "itemModelView", "3d")));
            boolean spinning = TooltipItemRenderMode.spins(mode);
            // In the 3D view a wearable item is shown worn on the invisible armor stand instead of
            // as a mesh; with no client level nothing is drawn.
            if (threeDimensional && TooltipItemRenderPolicy.wearableSlot(equipmentSlot)) {
                LivingEntity model = wornArmorWith(stack, equipmentSlot);
                if (model != null) {
                    renderEquipmentModel(graphics, model, element, x, y, width, height, spinning, nowMillis);
                }
            } else {
                // The 3D mesh size applies modelScalePercent, clamped to 25 to 200, and is capped
                // by the slot. For example, itemSize 24 at 150% rounds to 36, and the 26px cap of
                // a 40x30 slot brings it to 26.
                int renderSize = threeDimensional
                        ? Math.min(maxItemSize, Math.max(1, Math.round(itemSize * clamp(TooltipJson.integer(element, "modelScalePercent", 100), 25, 200) / 100.0F)))
                        : itemSize;
                renderRotatedItem(graphics, stack, element, centerX, centerY, renderSize, spinning, nowMillis, threeDimensional);
            }
        } else {
            // Armor stand modes use the stand with arms and player modes use the player preview;
            // any other resolved mode gives no model and draws nothing.
            LivingEntity model = TooltipItemRenderMode.armorStand(mode) ? armorStandWith(stack, equipmentSlot)
                    : TooltipItemRenderMode.player(mode) ? playerWith(stack, equipmentSlot) : null;
            if (model != null) {
                renderEquipmentModel(graphics, model, element, x, y, width, height, TooltipItemRenderMode.spins(mode), nowMillis);
            }
        }

        // Decorations are added only for the item modes. They are placed in a 16px box centered on
        // the slot, whatever size the item was drawn at.
        if (("item_static".equals(mode) || "item_spin".equals(mode))
                && TooltipJson.bool(element, "showDecorations", false)
                && font != null) {
            graphics.itemDecorations(font, stack, centerX - 8, centerY - 8);
        }
    }

    private static void renderRotatedItem(GuiGraphicsExtractor graphics, ItemStack stack, JsonObject element, int centerX, int centerY, int itemSize, boolean spinning, long nowMillis, boolean threeDimensional) {
        double seconds = nowMillis / 1000.0D;
        // The older tiltDegrees setting, limited to -80 to 80, is only the default for
        // rotationXDegrees, which wins when it is present.
        int legacyTilt = clamp(TooltipJson.integer(element, "tiltDegrees", -24), -80, 80);
        int rotationX = clamp(TooltipJson.integer(element, "rotationXDegrees", legacyTilt), -180, 180);
        int rotationY = clamp(TooltipJson.integer(element, "rotationYDegrees", 0), -180, 180);
        int rotationZ = clamp(TooltipJson.integer(element, "rotationZDegrees", 0), -180, 180);
        int speed = clamp(TooltipJson.integer(element, "spinSpeed", 42), -360, 360);
        // The spin angle grows with time: at 2.5 s and speed 42 it is 105 degrees. The remainder
        // keeps it within one turn, and it is negative for negative speeds.
        double animatedY = spinning ? ((seconds * speed) % 360.0D) : 0.0D;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (minecraft == null) return;
        ItemDisplayContext displayContext = TooltipItemRenderPolicy.displayContext(
                threeDimensional,
                stack.getItem() instanceof BlockItem
        );
        ItemStackRenderState state = new ItemStackRenderState();
        // The model is resolved into a fresh render state on each call, using the display context
        // chosen from the view and whether the item is a block item; its geometry is then captured
        // as a mesh.
        minecraft.getItemModelResolver().updateForTopItem(state, stack, displayContext, level, minecraft.player, 0);
        TooltipItemMesh mesh = TooltipItemMesh.capture(state);
        // A mesh with no geometry draws nothing.
        if (mesh.isEmpty()) return;
        // The quaternion is built as yaw plus spin, then X, then Z. Changing this chain order
        // changes the final orientation.
        TooltipItemPipRenderer.draw(
                graphics,
                mesh,
                centerX,
                centerY,
                itemSize,
                new Quaternionf()
                        .rotateY((float) Math.toRadians(rotationY + animatedY))
                        .rotateX((float) Math.toRadians(rotationX))
                        .rotateZ((float) Math.toRadians(rotationZ))
        );
    }

    /**
     * Invisible armor stand with the item in its wearable slot (or the main hand),
     * every other slot empty.
     */
    private static ArmorStand wornArmorWith(ItemStack stack, EquipmentSlot slot) {
        ClientLevel level = clientLevel();
        if (level == null) {
            return null;
        }
        ensurePreviewLevel(level);
        // Created once per level and made invisible, so only the worn item shows.
        if (wornArmorPreview == null) {
            wornArmorPreview = DrmEntityPreview.initialize(new ArmorStand(level, 0.0D, 0.0D, 0.0D));
            wornArmorPreview.setInvisible(true);
        }
        equipOnly(wornArmorPreview, stack, slot);
        return wornArmorPreview;
    }

    /** Armor stand with arms, holding or wearing only the given item. */
    private static ArmorStand armorStandWith(ItemStack stack, EquipmentSlot usageSlot) {
        ClientLevel level = clientLevel();
        if (level == null) {
            return null;
        }
        ensurePreviewLevel(level);
        // Arms are enabled so that a held item has something to appear on.
        if (armorStandPreview == null) {
            armorStandPreview = DrmEntityPreview.initialize(new ArmorStand(level, 0.0D, 0.0D, 0.0D));
            armorStandPreview.setShowArms(true);
        }
        equipOnly(armorStandPreview, stack, usageSlot);
        return armorStandPreview;
    }

    /**
     * Player preview using the local player's profile: wearable items land on their
     * armor slot, anything else is held in the main hand. The preview is recreated
     * when the local player changes.
     */
    private static RemotePlayer playerWith(ItemStack stack, EquipmentSlot usageSlot) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (level == null || player == null) {
            return null;
        }
        ensurePreviewLevel(level);
        UUID id = player.getUUID();
        // Rebuilt when it is missing or when the local player's UUID differs from the one it was
        // built for, so it carries the current player's profile.
        if (playerPreview == null || !id.equals(playerPreviewId)) {
            playerPreview = createPlayerPreview(level, player);
            playerPreviewId = id;
        }
        equipOnly(playerPreview, stack, usageSlot);
        return playerPreview;
    }

    private static RemotePlayer createPlayerPreview(ClientLevel level, LocalPlayer player) {
        return DrmEntityPreview.initialize(new RemotePlayer(level, player.getGameProfile()));
    }

    private static ClientLevel clientLevel() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.level;
    }

    private static void resetPreviewEntities(ClientLevel level) {
        previewLevel = level;
        armorStandPreview = null;
        wornArmorPreview = null;
        playerPreview = null;
        playerPreviewId = null;
    }

    private static void ensurePreviewLevel(ClientLevel level) {
        // Levels are compared by identity, so any new level instance drops every cached preview
        // and the next request builds fresh entities in that level.
        if (previewLevel != level) {
            resetPreviewEntities(level);
        }
    }

    private static void equipOnly(LivingEntity entity, ItemStack stack, EquipmentSlot worn) {
        if (entity == null) {
            return;
        }
        // The cached entities keep their equipment between calls, so all six slots are emptied
        // before the new item is placed.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.MAINHAND,
                EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            entity.setItemSlot(slot, ItemStack.EMPTY);
        }
        // A slot that is not wearable falls back to the main hand. The entity receives a copy, so
        // the preview never holds the caller's stack.
        EquipmentSlot place = TooltipItemRenderPolicy.wearableSlot(worn) ? worn : EquipmentSlot.MAINHAND;
        entity.setItemSlot(place, stack.copy());
    }

    /**
     * Draws an equipment model inside the tooltip slot. The body is fitted by
     * both height and half-width, the model is centered on its rotated middle,
     * and spinning changes only the yaw. A scissor clips drawing to the slot.
     */
    private static void renderEquipmentModel(GuiGraphicsExtractor graphics, LivingEntity entity, JsonObject element, int x, int y, int width, int height, boolean spinning, long nowMillis) {
        float entityHeight = entityBbHeight(entity);
        // Pixels per block of entity height. With height 60 and a body 2.0 tall, 60 / (2.0 * 1.15)
        // truncates to 26; the 0.75 floor limits the scale for very short bodies.
        int fitByHeight = Math.max(1, (int) (height / Math.max(0.75F, entityHeight * 1.15F)));
        int fitByWidth = Math.max(1, width / 2);
        // The smaller of the height fit and the half-width fit wins. With width 40 that is 20, and
        // modelScalePercent 150 then makes 30.
        int fitScale = Math.max(1, Math.min(fitByHeight, fitByWidth));
        int percent = clamp(TooltipJson.integer(element, "modelScalePercent", 100), 25, 200);
        int scale = Math.max(1, Math.round(fitScale * percent / 100.0F));
        int rotationX = clamp(TooltipJson.integer(element, "rotationXDegrees", TooltipJson.integer(element, "tiltDegrees", -24)), -180, 180);
        int rotationY = clamp(TooltipJson.integer(element, "rotationYDegrees", 0), -180, 180);
        int rotationZ = clamp(TooltipJson.integer(element, "rotationZDegrees", 0), -180, 180);
        // The half-turn about Z comes first in the chain. rotationYDegrees is not part of this
        // quaternion; it sets the entity's yaw instead.
        Quaternionf rotation = new Quaternionf()
                .rotateZ((float) Math.PI)
                .rotateX((float) Math.toRadians(rotationX))
                .rotateZ((float) Math.toRadians(rotationZ));
        // The body's middle is rotated like the model and subtracted from the slot center. With
        // rotationX and rotationZ at 0, the half-turn maps (0, 1, 0) for a 2.0 body to about (0,
        // -1, 0), so at scale 20 the base sits 20px below the center.
        Vector3f modelCenter = new Vector3f(0.0F, entityHeight / 2.0F, 0.0F).rotate(rotation);
        int centerX = x + width / 2 - Math.round(modelCenter.x * scale);
        int baseY = y + height / 2 - Math.round(modelCenter.y * scale);
        int speed = clamp(TooltipJson.integer(element, "spinSpeed", 42), -360, 360);
        // Spin is added to rotationY the same way as in renderRotatedItem: seconds times speed,
        // modulo 360.
        float yaw = rotationY + (spinning ? (float) ((nowMillis / 1000.0D * speed) % 360.0D) : 0.0F);
        // The helper always enables the scissor and returns true, so the finally block always
        // disables it again.
        boolean scissorPushed = enablePoseAwareScissor(graphics, x, y, width, height);
        try {
            graphics.nextStratum();
            renderEntityAtYaw(graphics, centerX, baseY, scale, yaw, entity, rotation);
        } catch (RuntimeException | LinkageError ignored) {
            // A failed entity render leaves the slot empty.
        } finally {
            if (scissorPushed) {
                graphics.disableScissor();
            }
        }
    }

    private static boolean enablePoseAwareScissor(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.enableScissor(x, y, x + width, y + height);
        return true;
    }

    /**
     * Temporarily sets body, entity and head yaw (and zero pitch) for the draw,
     * restoring the previous rotation afterwards.
     */
    private static void renderEntityAtYaw(GuiGraphicsExtractor graphics, int centerX, int baseY, int scale, float yaw, LivingEntity entity, Quaternionf rotation) {
        // The previous rotation is saved because the cached preview entity is reused across draws,
        // and the finally block restores it even if drawing throws.
        float previousBodyYaw = entity.yBodyRot;
        float previousYaw = entity.getYRot();
        float previousPitch = entity.getXRot();
        float previousHeadYaw = entity.yHeadRot;
        float previousHeadYawOld = entity.yHeadRotO;
        float renderYaw = 180.0F + yaw;
        try {
            entity.yBodyRot = renderYaw;
            entity.setYRot(renderYaw);
            entity.setXRot(0.0F);
            entity.yHeadRot = renderYaw;
            // The previous-tick head yaw is set too, so head and body agree without interpolating
            // from an older value.
            entity.yHeadRotO = renderYaw;
            DrmEntityPreview.draw(graphics, entity, centerX, baseY, scale, new Vector3f(), rotation, null);
        } finally {
            entity.yBodyRot = previousBodyYaw;
            entity.setYRot(previousYaw);
            entity.setXRot(previousPitch);
            entity.yHeadRot = previousHeadYaw;
            entity.yHeadRotO = previousHeadYawOld;
        }
    }

    /** The entity's bounding-box height, at least 0.5. */
    private static float entityBbHeight(LivingEntity entity) {
        return Math.max(0.5F, entity.getBbHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
