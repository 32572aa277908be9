/*
 * Draws HUD definitions loaded from the game directory every frame, and tells callers whether a
 * vanilla HUD slot has a replacement. render and hasReplacement both call reloadIfNeeded, which
 * schedules loading on a single background thread. completeLoad then publishes the results into
 * the volatile definitions and replacements fields, which render reads without locking. A
 * generation counter, raised by invalidate or by a change of game root, makes completeLoad drop
 * results from older loads. For players in creative or instabuild mode, HudCreativeModePolicy
 * decides whether replacement definitions apply.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.client.CurrencyHudOverlay;
import net.lorvifen.gameeditor.layout.HudCreativeModePolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public final class HudMakerRuntime {
    private static final HudTextureCache TEXTURE_CACHE=new HudTextureCache();
    /**
     * Loads run one at a time in the order they are submitted. The thread is a daemon, so it does
     * not keep the JVM running.
     */
    private static final ExecutorService DEFINITION_LOADER=Executors.newSingleThreadExecutor(task->{Thread thread=new Thread(task,"drm-hud-definition-loader");thread.setDaemon(true);return thread;});
    /**
     * Both published fields are swapped as whole immutable values, never changed in place.
     */
    private static volatile List<HudDefinition> definitions=List.of();
    private static volatile Map<VanillaHudSlot,HudDefinition> replacements=Map.of();
    private static Path loadedGameRoot;
    private static long loadGeneration;
    /**
     * Zero means a check may run right away.
     */
    private static long nextCheckNanos;
    /**
     * At most one load is queued or running at any time.
     */
    private static boolean loadPending;
    /**
     * Tells the next scheduled load to clear HudDefinitionLoader's own cache first.
     */
    private static boolean forceReload=true;
    /**
     * Lets each different failure message be logged once, instead of on every retry.
     */
    private static String lastLoadFailure="";
    private HudMakerRuntime(){}

    public static void render(GuiGraphicsExtractor graphics,float partialTick){
        if(!CurrencyHudOverlay.shouldRenderCustomHud())return;
        Minecraft minecraft=Minecraft.getInstance();
        LocalPlayer player=minecraft==null?null:minecraft.player;
        if(graphics==null||minecraft==null||player==null)return;
        Path gameRoot=gameRoot(minecraft);
        // The list stays empty until the first background load finishes, so the first frames after
        // start or invalidate draw nothing.
        reloadIfNeeded(gameRoot);if(definitions.isEmpty())return;
        int screenWidth=guiWidth(minecraft),screenHeight=guiHeight(minecraft);
        HudRenderContext context=new HudRenderContext(graphics,minecraft,player,partialTick,screenWidth,screenHeight,TEXTURE_CACHE);
        HudElementRenderer.Rect screen=new HudElementRenderer.Rect(0,0,screenWidth,screenHeight);
        boolean creativeLike=isCreativeLike(player);
        // A survival player gets true. A creative player gets true only if the policy allows it;
        // otherwise replacement-mode definitions are skipped and the other definitions still draw.
        boolean renderSurvivalHudInCreative=!creativeLike||HudCreativeModePolicy.renderSurvivalHudInCreative(gameRoot);
        for(HudDefinition definition:definitions){
            if(definition==null||!definition.enabled())continue;
            if(!renderSurvivalHudInCreative&&definition.mode()==HudMode.VANILLA_REPLACEMENT)continue;
            HudElementRenderer.renderElements(definition.elements(),context,screen);
        }
    }

    public static boolean hasReplacement(VanillaHudSlot slot){
        Minecraft minecraft=Minecraft.getInstance();
        LocalPlayer player=minecraft==null?null:minecraft.player;
        // Returns false in creative when the policy forbids the survival HUD, so the vanilla
        // element is drawn.
        Path gameRoot=gameRoot(minecraft);if(isCreativeLike(player)&&!HudCreativeModePolicy.renderSurvivalHudInCreative(gameRoot))return false;
        reloadIfNeeded(gameRoot);return slot!=null&&replacements.containsKey(slot);
    }

    /**
     * Clears the published data at once and raises the generation, so an in-flight load is
     * dropped. The next reloadIfNeeded then schedules a forced reload right away.
     */
    public static synchronized void invalidate(){loadGeneration++;loadPending=false;nextCheckNanos=0L;forceReload=true;definitions=List.of();replacements=Map.of();HudElementRenderer.clearRuntimeStates();HudCreativeModePolicy.invalidate();}

    // Schedules an asynchronous definition reload at most once per second; stale results are dropped by generation.
    private static synchronized void reloadIfNeeded(Path gameRoot){
        // A null root falls back to the working directory, and normalizing lets equal locations
        // compare equal.
        Path normalizedRoot=(gameRoot==null?Path.of("."):gameRoot).toAbsolutePath().normalize();
        // A different root resets everything, as invalidate does, but leaves renderer states and
        // the creative policy alone.
        if(!normalizedRoot.equals(loadedGameRoot)){
            loadedGameRoot=normalizedRoot;loadGeneration++;loadPending=false;nextCheckNanos=0L;forceReload=true;definitions=List.of();replacements=Map.of();
        }
        // The subtraction form stays correct if nanoTime wraps; with now one nanosecond before
        // nextCheckNanos, the result is negative and the method returns.
        long now=System.nanoTime();if(loadPending||nextCheckNanos!=0L&&now-nextCheckNanos<0L)return;
        // Generation and force are taken under the lock, so the worker compares against the values
        // from when it was scheduled.
        loadPending=true;long generation=loadGeneration;boolean force=forceReload;forceReload=false;
        List<HudDefinition> previous=definitions;Map<VanillaHudSlot,HudDefinition> previousSlots=replacements;
        nextCheckNanos=now+TimeUnit.SECONDS.toNanos(1L);
        DEFINITION_LOADER.execute(()->{
            List<HudDefinition> fresh=null;Map<VanillaHudSlot,HudDefinition> slots=null;
            try{if(force)HudDefinitionLoader.invalidate();fresh=HudDefinitionLoader.load(normalizedRoot);
                // When the loader returns the same list instance, the previous slot map is reused;
                // the finally block still runs and publishes the same pair.
                if(fresh==previous){slots=previousSlots;return;}
                EnumMap<VanillaHudSlot,HudDefinition> next=new EnumMap<>(VanillaHudSlot.class);
                // Only enabled replacement definitions with a target slot count, and the first one
                // for each slot wins, in list order.
                for(HudDefinition definition:fresh){if(definition==null||!definition.enabled()||definition.mode()!=HudMode.VANILLA_REPLACEMENT||definition.replaceVanilla()==null)continue;next.putIfAbsent(definition.replaceVanilla(),definition);}
                slots=Map.copyOf(next);
            }catch(RuntimeException exception){String failure=exception.getClass().getSimpleName()+": "+exception.getMessage();if(!failure.equals(lastLoadFailure))LorvifenGameEditorMod.log("HUD definition reload failed: "+failure);lastLoadFailure=failure;fresh=null;slots=null;}
            finally{completeLoad(generation,normalizedRoot,fresh,slots);}
        });
    }

    private static synchronized void completeLoad(long generation,Path gameRoot,List<HudDefinition> fresh,Map<VanillaHudSlot,HudDefinition> slots){
        // A stale result is ignored; the invalidation that made it stale has already cleared
        // loadPending.
        if(generation!=loadGeneration||!gameRoot.equals(loadedGameRoot))return;
        if(fresh!=null&&slots!=null){definitions=fresh;replacements=slots;lastLoadFailure="";}
        else nextCheckNanos=System.nanoTime()+TimeUnit.SECONDS.toNanos(5L);
        loadPending=false;
    }
    private static Path gameRoot(Minecraft minecraft){return minecraft==null?Path.of("."):minecraft.gameDirectory.toPath();}
    /**
     * If reading the window size throws, a width of 1 is used, matching the floor that
     * HudRenderContext keeps.
     */
    private static int guiWidth(Minecraft minecraft){try{return Math.max(1,minecraft.getWindow().getGuiScaledWidth());}catch(RuntimeException ignored){return 1;}}
    private static int guiHeight(Minecraft minecraft){try{return Math.max(1,minecraft.getWindow().getGuiScaledHeight());}catch(RuntimeException ignored){return 1;}}
    private static boolean isCreativeLike(LocalPlayer player){return player!=null&&(player.isCreative()||player.getAbilities().instabuild);}
}
