/*
 * Draws a preview of a quest objective's target inside a given box: a posed living-entity model
 * for "entity" targets, otherwise an item icon taken from the block or item registry. Call
 * beginFrame first in each frame, then render for each target box, then renderTooltip. Render
 * records the item stack under the mouse, and beginFrame clears that record. Entity previews are
 * built once per id and kept in a cache, which beginFrame empties whenever it finds a different
 * client level from the one it saw last.
 */
package net.lorvifen.gameeditor.client;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.gameeditor.client.compat.DrmEntityPreview;
import net.lorvifen.gameeditor.quest.QuestJournalViewModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class QuestObjectiveTargetRenderer {
    /**
     * Keyed by the raw id string. Only successfully created living entities are stored, so ids
     * that fail are tried again on every call.
     */
    private final Map<String, LivingEntity> entityCache = new LinkedHashMap<>();
    /**
     * Level the cached entities were created in; while it is null, entity() returns null and no
     * entity preview is drawn.
     */
    private ClientLevel cachedLevel;
    /**
     * Set by render when the mouse is over an item box and read by renderTooltip; EMPTY means no
     * tooltip.
     */
    private ItemStack hoveredStack = ItemStack.EMPTY;

    void beginFrame() {
        hoveredStack = ItemStack.EMPTY;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // Reference comparison, so leaving a world (null) or loading a new level instance drops
        // every cached preview.
        if (cachedLevel != level) {
            cachedLevel = level;
            entityCache.clear();
        }
    }

    /**
     * Returns false when nothing was drawn: missing or absent visual, a box with no area, an
     * unknown id, or an entity type that is not living.
     */
    boolean render(GuiGraphicsExtractor graphics, QuestJournalViewModel.TargetVisual visual,
                   int x, int y, int width, int height, int mouseX, int mouseY) {
        if (graphics == null || visual == null || !visual.present() || width <= 0 || height <= 0) {
            return false;
        }
        // Any other kind goes through stack(), which treats "block" as a block id and everything
        // else as an item id.
        if ("entity".equals(visual.kind())) {
            LivingEntity entity = entity(visual.id());
            if (entity == null) {
                return false;
            }
            renderEntity(graphics, x, y, width, height, entity);
            return true;
        }
        ItemStack stack = stack(visual);
        if (stack.isEmpty()) {
            return false;
        }
        // Icon size is the box's smaller side clamped to 8..32 px; for a 20x50 box size is 20 and
        // the icon lands at x+0, y+15, while a 4x4 box still gets 8 px and spills past its edges.
        int size = Math.max(8, Math.min(Math.min(width, height), 32));
        int itemX = x + (width - size) / 2;
        int itemY = y + (height - size) / 2;
        ItemRenderUtil.renderScaled(graphics, stack, itemX, itemY, size);
        // Only item icons set the hover stack; entity previews never produce a tooltip.
        if (inside(mouseX, mouseY, x, y, width, height)) {
            hoveredStack = stack;
        }
        return true;
    }

    void renderTooltip(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        if (graphics == null || font == null || hoveredStack.isEmpty()) {
            return;
        }
        // Push and pop sit around a finally block, so the pose stack stays balanced even if
        // tooltip setup throws.
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(0.0f, 0.0f);
            graphics.setTooltipForNextFrame(font, hoveredStack, mouseX, mouseY);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Parse or registry errors become EMPTY, which render treats as nothing to draw.
     */
    private ItemStack stack(QuestJournalViewModel.TargetVisual visual) {
        try {
            Identifier id = Identifier.parse(visual.id());
            if ("block".equals(visual.kind())) {
                Block block = BuiltInRegistries.BLOCK.getValue(id);
                return block == null ? ItemStack.EMPTY : new ItemStack(block);
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private LivingEntity entity(String id) {
        if (cachedLevel == null || id == null || id.isBlank()) {
            return null;
        }
        LivingEntity cached = entityCache.get(id);
        if (cached != null) {
            return cached;
        }
        try {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElse(null);
            if (type == null) {
                return null;
            }
            // The preview entity is created in the cached level with the LOAD spawn reason; it is
            // never added to the world by this code.
            Entity created = DrmEntityPreview.create(type, cachedLevel, EntitySpawnReason.LOAD);
            if (!(created instanceof LivingEntity living)) {
                return null;
            }
            entityCache.put(id, living);
            return living;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Scale fits both box dimensions: for a 40x60 box and an entity 1.8 tall, the height gives
     * 60/2.07 = 28 and the width gives 20, so scale is 20. The model is then 36 px tall, baseY is
     * y+48, and the model sits vertically centered. A scissor clips drawing to the box.
     */
    static void renderEntity(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity entity) {
        float entityHeight = entityBbHeight(entity);
        // The 0.75 floor keeps very short entities from getting an oversized scale.
        int scaleByHeight = Math.max(1, (int) (height / Math.max(0.75f, entityHeight * 1.15f)));
        int scaleByWidth = Math.max(1, width / 2);
        int scale = Math.max(1, Math.min(scaleByHeight, scaleByWidth));
        int centerX = x + width / 2;
        int entityPixelHeight = Math.max(1, Math.round(entityHeight * scale));
        int baseY = y + height / 2 + entityPixelHeight / 2;
        graphics.enableScissor(x, y, x + width, y + height);
        try {
            renderEntityInInventory(graphics, centerX, baseY, scale, 0.0f, 0.0f, entity);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Overrides five rotation fields to face the viewer and restores them in finally, so the
     * cached entity keeps its previous pose between draws. renderEntity passes 0 for both mouse
     * values, giving yaw 180 and pitch 0.
     */
    private static void renderEntityInInventory(GuiGraphicsExtractor graphics, int x, int y, int scale,
                                                float mouseX, float mouseY, LivingEntity entity) {
        float oldBodyYaw = entity.yBodyRot;
        float oldYaw = entity.getYRot();
        float oldPitch = entity.getXRot();
        float oldHeadYaw = entity.yHeadRot;
        float oldHeadYawO = entity.yHeadRotO;
        float yawOffset = (float) Math.atan(mouseX / 40.0f);
        float pitchOffset = (float) Math.atan(mouseY / 40.0f);
        try {
            entity.yBodyRot = 180.0f + yawOffset * 20.0f;
            entity.setYRot(180.0f + yawOffset * 40.0f);
            entity.setXRot(-pitchOffset * 20.0f);
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.yHeadRot;
            // A half turn about Z stands the model upright in GUI space; the camera tilt converts
            // pitch degrees to radians with the factor pi/180.
            Quaternionf bodyRotation = (new Quaternionf()).rotationZ((float) Math.PI);
            Quaternionf cameraRotation = (new Quaternionf()).rotationX(pitchOffset * 20.0f * 0.017453292f);
            bodyRotation.mul(cameraRotation);
            Vector3f translation = new Vector3f(0.0f, entity.getBbHeight() / 2.0f, 0.0f);
            DrmEntityPreview.draw(graphics, entity, x, y, scale, translation, bodyRotation, cameraRotation);
        } finally {
            entity.yBodyRot = oldBodyYaw;
            entity.setYRot(oldYaw);
            entity.setXRot(oldPitch);
            entity.yHeadRot = oldHeadYaw;
            entity.yHeadRotO = oldHeadYawO;
        }
    }

    /**
     * Reads the bounding-box height by reflection; results below 0.5 are raised to 0.5, and 2.0 is
     * used when the call fails or does not return a Number.
     */
    private static float entityBbHeight(LivingEntity entity) {
        for (String name : new String[] {"getBbHeight", "getBbHeight"}) {
            try {
                Method method = entity.getClass().getMethod(name);
                Object value = method.invoke(entity);
                if (value instanceof Number number) {
                    return Math.max(0.5f, number.floatValue());
                }
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            }
        }
        return 2.0f;
    }

    /**
     * Both edges are inclusive, so the pixel just past the right or bottom edge still counts as
     * inside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
}
