// Stand-in for Minecraft's Blocks: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().air().noCollision());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    /**
     * A plain Block here with no state properties, unlike Minecraft's lantern, which has hanging
     * and waterlogged properties.
     */
    public static final Block LANTERN = register("lantern", BlockBehaviour.Properties.of().strength(3.5F));

    private Blocks() {
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
    }
}
