// Stand-in for Minecraft's Minecraft (the client): a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * The one client: its player and level, the open screen, font, window, options, and the task
 * queue of the client thread. A host creates it once; {@link #getInstance()} then returns it.
 */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window(1920, 1080, 2);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final ResourceManager resourceManager = new ClasspathResourceManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final User user;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean localServer = true;
    private boolean paused;

    public Minecraft(File gameDirectory, String userName) {
        this.gameDirectory = gameDirectory;
        this.user = new User(userName);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    // ---- screen

    /** Opens the screen (or closes the open one for null), as {@link Gui#setScreen} does. */
    public void setScreen(Screen screen) { gui.setScreen(screen); }

    // ---- parts

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public RenderTarget getMainRenderTarget() { return gameRenderer.mainRenderTarget(); }
    public User getUser() { return user; }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public boolean isLocalServer() { return localServer; }
    public void setLocalServer(boolean localServer) { this.localServer = localServer; }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }

    // ---- client thread

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the task now on the client thread, else queues it for the client thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Always queues the task, to run at the next {@link #runAllTasks()}. */
    public void tell(Runnable task) { tasks.add(task); }

    /** Runs every queued task, including ones queued while running. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
