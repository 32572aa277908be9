// Stand-in host (not Minecraft, not NeoForge): does the loader's and the game's part around the mod, inside the transforming loader.
package net.lorvifen.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.InProcessNetwork;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import noppes.npcs.CustomNpcs;

/** One run: load the mod, start the integrated server with one operator player, then act on each input line. */
public final class HostRun {
    static final String MOD_ID = "lorvifen_rpg_maker";
    static final String MOD_CLASS = "net.lorvifen.gameeditor.LorvifenGameEditorFabric";
    static final String PLAYER_NAME = "Player";

    final PrintStream out;
    final Path gameDir;
    final IEventBus modBus = BusBuilder.builder().build();
    Minecraft minecraft;
    MinecraftServer server;
    ServerPlayer player;
    LocalPlayer localPlayer;
    private HostEntityTracker entities;
    private Screen lastScreen;

    private HostRun(PrintStream out, Path gameDir) {
        this.out = out;
        this.gameDir = gameDir;
    }

    public static void run(String[] args, InputStream in, PrintStream out) throws Exception {
        Path dir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Path.of(args[++i]);
        }
        if (dir == null) dir = Files.createTempDirectory("lorvifen-host");
        Files.createDirectories(dir);
        HostRun host = new HostRun(out, dir.toAbsolutePath().normalize());
        host.start();
        HostInput input = new HostInput(host);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            if (line.equals("quit")) break;
            input.act(line);
            out.flush();
        }
        host.stop();
    }

    // ---- start

    void start() throws Exception {
        out.println("[host] game directory: " + gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        Bootstrap.bootStrap();
        minecraft = new Minecraft(gameDir.toFile(), PLAYER_NAME);
        minecraft.gui.getChat().setListener((message, overlay) -> out.println((overlay ? "[overlay] " : "[chat] ") + message.getString()));

        ModContainer container = new ModContainer(modInfo(MOD_ID, displayName()));
        ModList.get().add(container);
        ModList.get().add(new ModContainer(modInfo(CustomNpcs.MODID, "CustomNPCs")));
        ModList.get().add(new ModContainer(modInfo("geckolib", "GeckoLib")));
        ModList.get().add(new ModContainer(modInfo("player_animation_lib", "Player Animation Library")));
        new CustomNpcs();
        constructMod(container);

        // Mod bus, in the loader's order: registries, payloads, then the client's setup.
        post(modBus, new RegisterEvent(Registries.BLOCK, sink(BuiltInRegistries.BLOCK)));
        post(modBus, new RegisterEvent(Registries.ITEM, sink(BuiltInRegistries.ITEM)));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (registry != BuiltInRegistries.BLOCK && registry != BuiltInRegistries.ITEM) {
                post(modBus, new RegisterEvent(registry.key(), sink(registry)));
            }
        }
        post(modBus, new RegisterPayloadHandlersEvent());
        post(modBus, new RegisterKeyMappingsEvent());
        post(modBus, new EntityRenderersEvent.RegisterRenderers());
        ClientTooltipComponentManager.init(post(modBus, new RegisterClientTooltipComponentFactoriesEvent()));
        post(modBus, new RegisterPictureInPictureRenderersEvent());
        post(modBus, new FMLClientSetupEvent());
        for (ResourceKey<CreativeModeTab> tab : creativeTabs()) post(modBus, new BuildCreativeModeTabContentsEvent(tab));

        startServer();
        logIn();
        tick(1);
    }

    private void constructMod(ModContainer container) throws Exception {
        Class<?> modClass;
        try {
            modClass = Class.forName(MOD_CLASS);
        } catch (ClassNotFoundException e) {
            out.println("[host] the mod's entry class " + MOD_CLASS + " is not in the build; running without it");
            return;
        }
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            out.println("[host] constructing the mod failed: " + e.getCause());
            e.getCause().printStackTrace();
        }
    }

    private void startServer() {
        Commands commands = new Commands();
        server = new MinecraftServer(gameDir, false, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), commands);
        ServerLevel overworld = server.createLevel(Level.OVERWORLD);
        // The ground the player stands on: a stone floor at y=63 around the spawn point.
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) overworld.setBlock(new net.minecraft.core.BlockPos(x, 63, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        }
        CustomNpcs.Server = server;
        InProcessNetwork.setServer(server);
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(commands.getDispatcher()));
        post(NeoForge.EVENT_BUS, new ServerAboutToStartEvent(server));
    }

    private void logIn() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        NameAndId id = new NameAndId(profile);
        server.setSingleplayerProfile(id);
        server.getPlayerList().op(id, PermissionLevel.OWNERS);
        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(server, overworld, profile);
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);

        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        ClientPacketListener connection = new ClientPacketListener(this::runCommand);
        connection.levels().add(Level.OVERWORLD);
        localPlayer = new LocalPlayer(clientLevel, profile, connection, player.permissions());
        localPlayer.snapTo(player.getX(), player.getY(), player.getZ(), 0.0F, 0.0F);
        clientLevel.addFreshEntity(localPlayer);
        entities = new HostEntityTracker(overworld, clientLevel, localPlayer);
        minecraft.level = clientLevel;
        minecraft.player = localPlayer;
        minecraft.setConnection(connection);
        InProcessNetwork.connect(player, localPlayer);

        post(NeoForge.EVENT_BUS, new EntityJoinLevelEvent(player, overworld));
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedInEvent(player));
        post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingIn());
        out.println("[host] " + PLAYER_NAME + " joined the game (operator)");
    }

    void stop() {
        post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingOut());
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        InProcessNetwork.disconnect();
        post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        server.saveEverything();
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
        InProcessNetwork.setServer(null);
        out.println("[host] stopped");
        out.flush();
    }

    /** A chat command of the player: sent by the client, run by the server. */
    void runCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }

    // ---- ticks

    /** Runs n game ticks: the server's, then the client's; the client level's time and entities, then payloads sent, go across in the same tick. */
    void tick(int n) {
        // Ticks run only when this is called, the server's and then the client's in lockstep on
        // the calling thread, unlike Minecraft, where the server thread ticks on its own twenty
        // times a second and the client ticks apart from it.
        for (int i = 0; i < n; i++) {
            server.tickServer();
            InProcessNetwork.runServerQueue();
            post(NeoForge.EVENT_BUS, new ServerTickEvent.Post(server));
            InProcessNetwork.runServerQueue();
            syncInventory();
            // The client's game and day time are copied from the overworld on every tick, where
            // Minecraft's server sends a time packet only on every twentieth tick.
            minecraft.level.setGameTime(server.overworld().getGameTime());
            minecraft.level.setDayTime(server.overworld().getDayTime());
            entities.sync();
            InProcessNetwork.runClientQueue();
            minecraft.runAllTasks();
            // ScreenEvent.Closing is posted only when the screen left at the end of a tick differs
            // from the one before, so a screen opened and replaced inside one tick gets none,
            // unlike NeoForge, which posts it as Minecraft.setScreen swaps screens.
            if (lastScreen != null && lastScreen != minecraft.screen) post(NeoForge.EVENT_BUS, new ScreenEvent.Closing(lastScreen));
            lastScreen = minecraft.screen;
            if (minecraft.screen != null) minecraft.screen.tick();
            entities.tickCopies();
            post(NeoForge.EVENT_BUS, new ClientTickEvent.Post());
            InProcessNetwork.runClientQueue();
        }
    }

    /** The server sends the client the player's inventory slots that changed (the server's copy wins). */
    private void syncInventory() {
        // Every slot whose stack differs is copied straight into the client's inventory on each
        // tick, unlike Minecraft, where slot changes reach the client as packets through the
        // player's open menu.
        Inventory from = player.getInventory(), to = localPlayer.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            if (!ItemStack.matches(from.getItem(slot), to.getItem(slot))) to.setItem(slot, from.getItem(slot).copy());
        }
    }

    /** One tick, then more while payloads are still going back and forth (at most 20); entities the server added meanwhile reach the client before its payloads. */
    void settle() {
        tick(1);
        for (int i = 0; i < 20; i++) {
            int ran = InProcessNetwork.runServerQueue();
            entities.sync();
            ran += InProcessNetwork.runClientQueue();
            if (ran == 0) return;
            tick(1);
        }
    }

    // ---- helpers

    /** Posts the event; an exception of a listener is printed and the host goes on, as the loader reports and continues here. */
    <E extends Event> E post(IEventBus bus, E event) {
        try {
            bus.post(event);
        } catch (RuntimeException | LinkageError e) {
            out.println("[host] " + event.getClass().getName() + " failed: " + e);
            e.printStackTrace();
        }
        return event;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static java.util.function.BiConsumer<Identifier, Object> sink(Registry<?> registry) {
        return (id, value) -> Registry.register((Registry) registry, ResourceKey.create((ResourceKey) registry.key(), id), value);
    }

    private static List<ResourceKey<CreativeModeTab>> creativeTabs() {
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) tabs.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
        return tabs;
    }

    private static IModInfo modInfo(String id, String name) {
        return new IModInfo() {
            @Override public String getModId() { return id; }
            @Override public String getDisplayName() { return name; }
        };
    }

    /** The display name the mod declares in its mods.toml. */
    private static String displayName() throws IOException {
        try (InputStream in = HostRun.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return MOD_ID;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split("=", 2);
                if (parts.length == 2 && parts[0].strip().equals("displayName")) return parts[1].strip().replace("\"", "");
            }
            return MOD_ID;
        }
    }
}
