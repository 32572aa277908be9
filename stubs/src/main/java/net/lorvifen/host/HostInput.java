// Stand-in host (not Minecraft): the player's hands and eyes; each input line becomes what the game does for it.
package net.lorvifen.host;

import java.util.Map;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import noppes.npcs.CustomNpcs;
import noppes.npcs.entity.EntityCustomNpc;

final class HostInput {
    /** Key codes of the host version's key events (Escape 41, Enter 40, letters 4..29), as the mod's DrmInput maps them. */
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("enter", 40), Map.entry("escape", 41), Map.entry("tab", 43),
            Map.entry("backspace", 42), Map.entry("delete", 76), Map.entry("space", 44),
            Map.entry("up", 82), Map.entry("down", 81), Map.entry("left", 80),
            Map.entry("right", 79), Map.entry("home", 74), Map.entry("end", 77),
            Map.entry("pageup", 75), Map.entry("pagedown", 78));
    /** The left button in the host version's mouse events. */
    private static final int LEFT_BUTTON = 1;

    private final HostRun host;
    private double mouseX = -1;
    private double mouseY = -1;

    HostInput(HostRun host) {
        this.host = host;
    }

    void act(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        try {
            if (line.startsWith("/")) {
                host.localPlayer.connection.sendCommand(line.substring(1));
                host.settle();
                return;
            }
            switch (words[0]) {
                case "hold" -> hold(rest);
                case "use" -> use();
                case "use-on-block" -> useOnBlock(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                case "use-on-entity" -> useOnEntity(rest);
                case "hurt" -> host.player.hurtServer(host.server.overworld(), host.player.damageSources().generic(), Float.parseFloat(rest));
                case "drop" -> drop(rest);
                case "spawn-npc" -> spawnNpc(rest);
                case "key" -> key(rest);
                case "mod-config" -> modConfig(rest);
                case "click" -> click(words);
                case "type" -> type(rest);
                case "press" -> press(rest);
                case "scroll" -> scroll(Double.parseDouble(rest));
                case "tick" -> host.tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                case "wait" -> waitFor(Long.parseLong(rest));
                case "screen" -> printScreen();
                case "hud" -> printHud();
                case "inventory" -> printInventory();
                case "where" -> printWhere();
                default -> host.out.println("[host] unknown action: " + words[0]
                        + " (actions: /command, hold, use, use-on-block, use-on-entity, hurt, drop, spawn-npc, key, mod-config, click, type, press, scroll, tick, wait, screen, hud, inventory, where, quit)");
            }
            if (!words[0].equals("tick") && !words[0].equals("screen") && !words[0].equals("hud") && !words[0].equals("inventory") && !words[0].equals("where")) host.settle();
        } catch (RuntimeException | LinkageError e) {
            host.out.println("[host] " + words[0] + " failed: " + e);
            e.printStackTrace();
        }
    }

    // ---- hands

    private void hold(String id) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null || !BuiltInRegistries.ITEM.containsKey(key) ? null : BuiltInRegistries.ITEM.getValue(key);
        if (item == null) {
            host.out.println("[host] no such item: " + id);
            return;
        }
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        host.localPlayer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        host.out.println("[host] holding " + key);
    }

    /** Right click in the air: the client uses the item, then the server does. */
    private void use() {
        for (Player player : sides()) {
            ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
            // Item.use is called directly here. The game first posts
            // PlayerInteractEvent.RightClickItem and skips the use while the item is on cooldown;
            // this stub does neither.
            if (!stack.isEmpty()) stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        }
    }

    private void useOnBlock(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        for (Player player : sides()) {
            // The event's cancellation is never read here. In NeoForge, a cancelled
            // RightClickBlock stops both the block and the item from acting.
            host.post(NeoForge.EVENT_BUS, new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hit));
            // The clicked block acts first (main hand, not sneaking); the item's useOn only when the block passed.
            if (!player.isShiftKeyDown() && player.level().getBlockState(pos).useWithoutItem(player.level(), player, hit).consumesAction()) continue;
            ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (!stack.isEmpty()) stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
    }

    /** The client side is handed the client level's copy of the entity, the server side the server's entity. */
    private void useOnEntity(String target) {
        Entity found = findEntity(target);
        if (found == null) {
            host.out.println("[host] no such entity: " + target);
            return;
        }
        for (Player player : sides()) {
            Entity entity = player.level().getEntity(found.getId());
            PlayerInteractEvent.EntityInteract event = host.post(NeoForge.EVENT_BUS,
                    new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity));
            if (event.isCanceled()) continue;
            ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (!stack.isEmpty() && entity instanceof LivingEntity living) {
                // Only the item's interactLivingEntity runs here. The game first lets the entity's
                // own interact act, and calls the item only when that does not consume the action.
                stack.getItem().interactLivingEntity(stack, player, living, InteractionHand.MAIN_HAND);
            }
        }
    }

    /** Throws the held stack (or the stack of the given inventory slot) as an item entity at the player's feet. */
    private void drop(String slot) {
        Inventory inventory = host.player.getInventory();
        ItemStack stack = inventory.removeItemNoUpdate(slot.isEmpty() ? inventory.getSelectedSlot() : Integer.parseInt(slot));
        ItemEntity entity = host.player.drop(stack, false, Prediction.SERVER_ONLY);
        if (entity == null) {
            host.out.println("[host] nothing to drop");
            return;
        }
        host.out.println("[host] dropped " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + " as item entity id " + entity.getId());
    }

    private void spawnNpc(String name) {
        Level level = host.server.overworld();
        EntityCustomNpc npc = CustomNpcs.ENTITY_CUSTOM_NPC.create(level, EntitySpawnReason.COMMAND);
        npc.snapTo(host.player.getX() + 2, host.player.getY(), host.player.getZ(), 0.0F, 0.0F);
        if (!name.isEmpty()) npc.display.setName(name);
        level.addFreshEntity(npc);
        host.post(NeoForge.EVENT_BUS, new EntityJoinLevelEvent(npc, level));
        host.post(NeoForge.EVENT_BUS, new PlayerEvent.StartTracking(host.player, npc));
        host.out.println("[host] spawned NPC " + (name.isEmpty() ? "" : name + " ") + "id " + npc.getId() + " uuid " + npc.getUUID());
    }

    /** The client's player, then the server's: what the client does first and then tells the server. */
    private Player[] sides() {
        return new Player[] {host.localPlayer, host.player};
    }

    private Entity findEntity(String target) {
        for (Entity entity : host.server.overworld().getAllEntities()) {
            if (String.valueOf(entity.getId()).equals(target) || entity.getName().getString().equalsIgnoreCase(target)) return entity;
        }
        return null;
    }

    // ---- keyboard and mouse

    private void key(String name) {
        KeyMapping mapping = null;
        for (KeyMapping candidate : KeyMapping.all()) {
            if (candidate.getName().equalsIgnoreCase(name) || Component.translatable(candidate.getName()).getString().equalsIgnoreCase(name)) mapping = candidate;
        }
        if (mapping == null) {
            host.out.println("[host] no such key mapping: " + name);
            for (KeyMapping candidate : KeyMapping.all()) host.out.println("  " + candidate.getName());
            return;
        }
        keyPress(mapping.getKey().getValue());
    }

    /** The Config button of the mod list: opens the screen the mod's config factory gives. */
    private void modConfig(String modId) {
        ModContainer container = ModList.get().getModContainerById(modId).orElse(null);
        IConfigScreenFactory factory = container == null ? null : container.getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (factory == null) {
            host.out.println("[host] no config screen for mod: " + modId);
            return;
        }
        host.minecraft.setScreen(factory.createScreen(container, host.minecraft.screen));
    }

    private void press(String name) {
        Integer code = KEYS.get(name.toLowerCase());
        if (code == null && name.length() == 1 && Character.isLetter(name.charAt(0))) code = 4 + Character.toUpperCase(name.charAt(0)) - 'A';
        if (code == null) {
            host.out.println("[host] unknown key: " + name + " (keys: " + KEYS.keySet() + " or one letter)");
            return;
        }
        keyPress(code);
    }

    /** A key going down and up, as the keyboard handler takes it: to the open screen, else to the key mappings. */
    private void keyPress(int code) {
        KeyEvent event = new KeyEvent(code, 0, 0);
        InputConstants.Key key = InputConstants.getKey(event);
        Screen screen = host.minecraft.screen;
        if (screen != null) {
            // Only ScreenEvent.KeyPressed.Pre is posted. NeoForge also posts KeyPressed.Post after
            // keyPressed, and ScreenEvent.KeyReleased events around the release, which this stub
            // skips.
            if (!host.post(NeoForge.EVENT_BUS, new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled()) screen.keyPressed(event);
        } else {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
        }
        host.post(NeoForge.EVENT_BUS, new InputEvent.Key(event, GLFW.GLFW_PRESS));
        host.tick(1);
        if (host.minecraft.screen != null) host.minecraft.screen.keyReleased(event);
        KeyMapping.set(key, false);
        host.post(NeoForge.EVENT_BUS, new InputEvent.Key(event, GLFW.GLFW_RELEASE));
    }

    private void type(String text) {
        Screen screen = host.minecraft.screen;
        if (screen == null) {
            host.out.println("[host] no screen is open");
            return;
        }
        // Each code point goes straight to charTyped. The game posts ScreenEvent.CharacterTyped
        // events around each character; this stub posts none.
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
    }

    private void click(String[] words) {
        Screen screen = host.minecraft.screen;
        if (screen == null) {
            host.out.println("[host] no screen is open");
            return;
        }
        if (words.length == 3 && words[1].matches("-?\\d+") && words[2].matches("-?\\d+")) {
            clickAt(screen, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            return;
        }
        String label = String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length));
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().strip().equalsIgnoreCase(label)) {
                clickAt(screen, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return;
            }
        }
        // A label the screen draws itself (no widget of its own): click the middle of that text.
        for (GuiRenderState.Drawn drawn : render(screen).drawn()) {
            if (drawn.kind().equals("text") && drawn.text() != null && drawn.text().strip().equalsIgnoreCase(label)) {
                clickAt(screen, drawn.bounds().left() + drawn.bounds().width() / 2.0, drawn.bounds().top() + drawn.bounds().height() / 2.0);
                return;
            }
        }
        host.out.println("[host] no widget or text \"" + label + "\" on the screen (see: screen)");
    }

    private void clickAt(Screen screen, double x, double y) {
        mouseX = x;
        mouseY = y;
        screen.mouseMoved(x, y);
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(LEFT_BUTTON, 0));
        // Only the Pre events are posted. The game also posts ScreenEvent.MouseButtonPressed.Post
        // and MouseButtonReleased.Post after mouseClicked and mouseReleased.
        if (!host.post(NeoForge.EVENT_BUS, new ScreenEvent.MouseButtonPressed.Pre(screen, event)).isCanceled()) screen.mouseClicked(event, false);
        if (!host.post(NeoForge.EVENT_BUS, new ScreenEvent.MouseButtonReleased.Pre(screen, event)).isCanceled()) screen.mouseReleased(event);
    }

    private void scroll(double amount) {
        Screen screen = host.minecraft.screen;
        if (screen == null) {
            host.out.println("[host] no screen is open");
            return;
        }
        render(screen); // the game draws a frame before the wheel turns: screens lay out their lists while drawing
        double x = mouseX < 0 ? screen.width / 2.0 : mouseX;
        double y = mouseY < 0 ? screen.height / 2.0 : mouseY;
        if (!host.post(NeoForge.EVENT_BUS, new ScreenEvent.MouseScrolled.Pre(screen, x, y, amount)).isCanceled()) {
            screen.mouseScrolled(x, y, 0, amount);
        }
    }

    /** The player waits: real time passes, the game ticks at its pace (50 ms a tick) and the open screen is drawn each tick. */
    private void waitFor(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            host.tick(1);
            if (host.minecraft.screen != null) render(host.minecraft.screen);
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
    }

    // ---- eyes

    private void printScreen() {
        Screen screen = host.minecraft.screen;
        if (screen == null) {
            host.out.println("[screen] none open");
            return;
        }
        GuiRenderState state = render(screen);
        host.out.println("[screen] " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                String value = widget instanceof EditBox box ? " value \"" + box.getValue() + "\""
                        : widget instanceof MultiLineEditBox box ? " value \"" + box.getValue() + "\"" : "";
                host.out.println("  widget " + widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\" at "
                        + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight() + value
                        + (widget.visible ? "" : " hidden") + (widget.active ? "" : " inactive"));
            } else {
                host.out.println("  widget " + child.getClass().getSimpleName());
            }
        }
        printText(state);
    }

    /** One frame of the screen, with the render events around it; what it drew is recorded. */
    private GuiRenderState render(Screen screen) {
        GuiRenderState state = new GuiRenderState();
        int x = (int) mouseX, y = (int) mouseY;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(host.minecraft, state, x, y);
        host.post(NeoForge.EVENT_BUS, new ScreenEvent.Render.Pre(screen, graphics, x, y));
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, x, y, 0.0F);
        host.post(NeoForge.EVENT_BUS, new ScreenEvent.Render.Post(screen, graphics, x, y));
        return state;
    }

    private void printHud() {
        GuiRenderState state = new GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(host.minecraft, state, -1, -1);
        // Only RenderGuiEvent.Post is posted and no vanilla layer is drawn. The game posts
        // RenderGuiEvent.Pre, draws the layers, then posts Post.
        host.post(NeoForge.EVENT_BUS, new RenderGuiEvent.Post(graphics, DeltaTracker.ONE));
        host.out.println("[hud]");
        if (host.minecraft.gui.getOverlayMessage() != null) host.out.println("  overlay \"" + host.minecraft.gui.getOverlayMessage().getString() + "\"");
        printText(state);
        // The vanilla bar layers, each posted as NeoForge does before drawing it; a cancelled one is not drawn.
        StringBuilder bars = new StringBuilder("  vanilla bars:");
        for (String bar : new String[] {"player_health", "armor_level", "food_level", "air_level"}) {
            // Only RenderGuiLayerEvent.Pre is posted for each bar. The game also posts the layer's
            // Post event after drawing an uncancelled layer.
            if (!host.post(NeoForge.EVENT_BUS, new RenderGuiLayerEvent.Pre(Identifier.withDefaultNamespace(bar))).isCanceled()) bars.append(' ').append(bar);
        }
        host.out.println(bars);
    }

    /** The player's inventory as the client holds it: each stack with the text its tooltip draws when hovering it. */
    private void printInventory() {
        Inventory inventory = host.localPlayer.getInventory();
        host.out.println("[inventory]");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            host.out.println("  slot " + slot + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
            GuiRenderState state = new GuiRenderState();
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(host.minecraft, state, 0, 0);
            graphics.setTooltipForNextFrame(host.minecraft.font, stack, 0, 0);
            graphics.extractDeferredElements();
            for (GuiRenderState.Drawn drawn : state.drawn()) {
                if (drawn.text() != null && drawn.kind().equals("text")) host.out.println("    \"" + drawn.text() + "\"");
            }
        }
    }

    /** The player's position, as the debug screen shows it. */
    private void printWhere() {
        host.out.println("[where] " + host.player.getX() + " " + host.player.getY() + " " + host.player.getZ());
    }

    private void printText(GuiRenderState state) {
        for (GuiRenderState.Drawn drawn : state.drawn()) {
            if (drawn.text() != null && drawn.kind().equals("text")) {
                host.out.println("  text " + drawn.bounds().left() + "," + drawn.bounds().top() + " \"" + drawn.text() + "\"");
            }
        }
    }
}
