// Stand-in for Minecraft's EntityRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

/** What one frame shows of an entity, copied from it. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float partialTick;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public int outlineColor;
    public int lightCoords;
    /** The name shown above the entity, or null for none. */
    public Component nameTag;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {}
}
