// Stand-in for Minecraft's MinecraftServer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

/** A server in this process: its game directory, levels, players, ticks and command tree. The world lives in <game dir>/world. */
public class MinecraftServer {
    private final Path serverDirectory;
    private final boolean dedicated;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread;
    private NameAndId singleplayerProfile;
    private int tickCount;

    public MinecraftServer(Path serverDirectory, boolean dedicated, RegistryAccess registryAccess, Commands commands) {
        Bootstrap.bootStrap();
        this.serverDirectory = serverDirectory;
        this.dedicated = dedicated;
        this.registryAccess = registryAccess;
        this.commands = commands;
        this.serverThread = Thread.currentThread();
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.id()).normalize();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    // Levels

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    // Players and permissions

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public void setSingleplayerProfile(NameAndId profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        return singleplayerProfile != null && singleplayerProfile.id().equals(profile.id());
    }

    public PermissionSet getProfilePermissions(NameAndId profile) {
        return LevelBasedPermissionSet.forLevel(playerList.getOpLevel(profile));
    }

    // Ticks and tasks

    public int getTickCount() {
        return tickCount;
    }

    /** One game tick: pending tasks, then every level. */
    public void tickServer() {
        tickCount++;
        // Queued tasks are drained here as part of the tick, before the levels tick. In Minecraft,
        // the server loop runs queued tasks between ticks instead.
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs at once on the server thread; from another thread, waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** Writes every level's saved data. */
    public void saveEverything() {
        // Only each level's saved data is written here. Minecraft's saveEverything takes flags and
        // also saves players and chunks.
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
    }
}
