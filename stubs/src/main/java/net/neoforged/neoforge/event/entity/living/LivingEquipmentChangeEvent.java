// Stand-in for NeoForge's LivingEquipmentChangeEvent: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Posted when an item in one of a living entity's equipment slots changes. */
public class LivingEquipmentChangeEvent extends LivingEvent {
    public LivingEquipmentChangeEvent(LivingEntity entity) {
        super(entity);
    }
}
