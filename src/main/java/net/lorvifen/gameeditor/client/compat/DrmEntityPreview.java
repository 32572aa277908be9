package net.lorvifen.gameeditor.client.compat;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Helpers for creating and drawing entity previews. */
public final class DrmEntityPreview {
    /**
     * Preview ids count down from -1. After Integer.MIN_VALUE the next id is -1 again, so the
     * sequence wraps rather than overflowing to positive.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(-1);

    private DrmEntityPreview() {}

    /** Assigns a unique negative runtime id to a preview entity. */
    public static <T extends Entity> T initialize(T entity) {
        // A null entity is returned unchanged and consumes no id.
        if (entity != null) {
            // getAndUpdate is atomic, so concurrent callers get distinct ids until the sequence
            // wraps.
            entity.setId(NEXT_ID.getAndUpdate(id -> id == Integer.MIN_VALUE ? -1 : id - 1));
        }
        return entity;
    }

    /** Creates and initializes a preview entity. */
    public static <T extends Entity> T create(EntityType<T> type, Level level, EntitySpawnReason reason) {
        return initialize(type.create(level, reason));
    }

    /**
     * Draws a living entity into the GUI. Shadow pieces and the outline colour are cleared from the
     * render state before it is submitted.
     */
    public static void draw(GuiGraphicsExtractor g, LivingEntity entity, int centerX, int baseY, int scale,
            Vector3f translation, Quaternionf rotation, Quaternionf camera) {
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(entity).createRenderState(entity, 1f);
        // Both are cleared on this freshly created state only; the entity itself is not touched.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Example: scale 20, width 0.6 gives max(2, 1.2)*20 = 40; height 1.8 gives max(2.5,
        // 2.8)*20 = 56. Each is at least 32 pixels.
        int halfWidth = Math.max(32, (int) Math.ceil(scale * Math.max(2f, entity.getBbWidth() * 2f)));
        int height = Math.max(32, (int) Math.ceil(scale * Math.max(2.5d, entity.getBbHeight() + 1f)));
        // The translation is copied, so the caller's vector is left as it is. It is raised by half
        // the box height in model units, e.g. 56 / 40 = 1.4.
        Vector3f safeTranslation = new Vector3f(translation).add(0f, height / (2f * scale), 0f);
        // The draw box spans centerX ± halfWidth horizontally and runs from baseY - height to
        // baseY.
        g.entity(state, scale, safeTranslation, rotation, camera,
                centerX - halfWidth, baseY - height, centerX + halfWidth, baseY);
    }
}
