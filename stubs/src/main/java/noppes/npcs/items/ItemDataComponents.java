// Stand-in for CustomNPCs' item data components: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.items;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

public class ItemDataComponents {
    /** What a filled soul stone holds: the saved NPC under "Entity". */
    public static final DataComponentType<CustomData> SOULSTONE_DATA = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("customnpcs", "soulstone_data"),
            DataComponentType.<CustomData>builder().persistent(CustomData.CODEC).build());
}
