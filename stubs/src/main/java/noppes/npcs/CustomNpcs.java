// Stand-in for CustomNPCs' mod class: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.items.EmptySoulStoneItem;

/**
 * CustomNPCs' entry point. Its NPC entity type and soul stone items (empty and filled) are registered when the
 * class loads; the host constructs it at start as the loader would. Server is the running server.
 */
public class CustomNpcs {
    public static final String MODID = "customnpcs";

    public static final EntityType<EntityCustomNpc> ENTITY_CUSTOM_NPC = registerEntity("customnpc");
    public static final Item NPC_SOULSTONE_EMPTY = registerItem("npcsoulstoneempty", EmptySoulStoneItem::new);
    public static final Item NPC_SOULSTONE_FILLED = registerItem("npcsoulstonefilled", Item::new);

    public static MinecraftServer Server;

    public CustomNpcs() {
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, event -> Server = event.getServer());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> Server = null);
    }

    /** The folder for this kind of CustomNPCs data: under the world on an integrated server, under the server folder on a dedicated one. */
    public static File getLevelSaveDirectory(String name) {
        MinecraftServer server = Server;
        if (server == null) return null;
        Path base = server.isDedicatedServer()
                ? server.getServerDirectory().resolve(MODID)
                : server.getWorldPath(LevelResource.ROOT).resolve(MODID);
        File dir = base.resolve(name).toFile();
        dir.mkdirs();
        return dir;
    }

    private static EntityType<EntityCustomNpc> registerEntity(String path) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(MODID, path));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, EntityType.Builder.of(EntityCustomNpc::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build(key));
    }

    private static Item registerItem(String path, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(MODID, path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key).stacksTo(1)));
    }
}
