// Stand-in for CustomNPCs' ModelData: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * The body an NPC is drawn with. When the NPC's display model names an entity type, getEntity gives
 * an entity of that type standing in for it; simpleRender draws the plain body only.
 */
public class ModelData {
    public boolean simpleRender;
    private String entityModel = "";
    private LivingEntity entity;

    public LivingEntity getEntity(EntityNPCInterface npc) {
        String model = npc.display.getModel();
        if (model.isBlank()) {
            entityModel = "";
            entity = null;
            return null;
        }
        if (!model.equals(entityModel)) {
            entityModel = model;
            Entity created = EntityType.byString(model).map(type -> type.create(npc.level(), EntitySpawnReason.LOAD)).orElse(null);
            entity = created instanceof LivingEntity living ? living : null;
        }
        return entity;
    }
}
