// Stand-in for Minecraft's Block: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    private BlockState defaultBlockState;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private final String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        Identifier id = properties.id() == null ? null : properties.id().identifier();
        this.descriptionId = id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : getStateProperties()) values.put(property, property.getPossibleValues().getFirst());
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        for (Property<?> property : builder.properties()) values.putIfAbsent(property, property.getPossibleValues().getFirst());
        this.defaultBlockState = new BlockState(this, values);
        this.stateDefinition = new StateDefinition<>(this, values.keySet(), defaultBlockState);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The properties a state of this block carries; none unless a subclass names them. */
    protected Iterable<Property<?>> getStateProperties() {
        return java.util.List.of();
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public boolean isAir() {
        return properties.isAir();
    }

    /** Called just before a player breaks the block at pos; returns the state being broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only returns the state, while Minecraft's default also spawns break particles and emits
        // a block-destroy game event.
        return state;
    }

    public boolean isReplaceable() {
        return properties.isReplaceable();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(descriptionId);
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? descriptionId : key.toString()) + "}";
    }
}
