// Stand-in for Minecraft's GuiGraphicsExtractor: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.datafixers.util.Either;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Turns GUI draw calls into queued parts of a {@link GuiRenderState}. Nothing is drawn: the pose
 * and scissors are applied, and the state records the text, rectangles, images and items asked for.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final GuiRenderState guiRenderState;
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private Runnable deferredTooltip;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public Matrix3x2fStack pose() { return pose; }

    public void nextStratum() { guiRenderState.nextStratum(); }

    // ---- scissors

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle rect = new ScreenRectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)).transformMaxBounds(pose);
        ScreenRectangle parent = scissors.peekLast();
        if (parent != null) {
            ScreenRectangle inner = rect.intersection(parent);
            rect = inner == null ? ScreenRectangle.empty() : inner;
        }
        scissors.addLast(rect);
    }

    public void disableScissor() {
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle scissor = scissors.peekLast();
        return scissor == null || scissor.containsPoint(x, y);
    }

    private ScreenRectangle scissor() { return scissors.peekLast(); }

    // ---- rectangles

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fill(RenderPipelines.GUI, x0, y0, x1, y1, color);
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        fillGradient(pipeline, x0, y0, x1, y1, color, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        fillGradient(RenderPipelines.GUI, x0, y0, x1, y1, colorTop, colorBottom);
    }

    private void fillGradient(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        guiRenderState.addGuiElement(new ColoredRectangleRenderState(pipeline, TextureSetup.noTexture(), new Matrix3x2f(pose),
                Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), colorTop, colorBottom, scissor()));
    }

    /** A one-pixel frame inside the rectangle x, y, width, height. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- text

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, FormattedText.of(text), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, (FormattedText) text, x, y, color, shadow);
    }

    private void text(Font font, FormattedText text, int x, int y, int color, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, Integer.MAX_VALUE)) {
            text(font, line, x, y, color, shadow);
            y += font.lineHeight;
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null || color >>> 24 == 0) return;
        guiRenderState.addText(new GuiTextRenderState(font, text, new Matrix3x2f(pose), x, y, color, 0, shadow, scissor()));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        textWithWordWrap(font, text, x, y, width, color, true);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, shadow);
            y += font.lineHeight;
        }
    }

    // ---- textures

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        AbstractTexture resolved = minecraft.getTextureManager().getTexture(texture);
        innerBlit(pipeline, resolved.getTextureView(), resolved.getSampler(), x, x + width, y, y + height,
                u / textureWidth, (u + uWidth) / textureWidth, v / textureHeight, (v + vHeight) / textureHeight, color);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        // This stub treats the sprite id as the name of a texture view and stretches its whole
        // 0-to-1 UV range over the rectangle, unlike Minecraft, which looks the sprite up in the
        // GUI sprite atlas and applies that sprite's stretch, tile or nine-slice scaling.
        innerBlit(pipeline, new GpuTextureView(sprite.toString()), null, x, x + width, y, y + height, 0, 1, 0, 1, color);
    }

    private void innerBlit(RenderPipeline pipeline, GpuTextureView texture, GpuSampler sampler,
            int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int color) {
        guiRenderState.addBlitToCurrentLayer(new BlitRenderState(pipeline, TextureSetup.singleTexture(texture, sampler),
                new Matrix3x2f(pose), x0, y0, x1, y1, u0, u1, v0, v1, color, scissor()));
    }

    /** Repeats one tile over x0,y0 to x1,y1. */
    private void innerTiledBlit(RenderPipeline pipeline, GpuTextureView texture, GpuSampler sampler,
            int tileWidth, int tileHeight, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1, int color) {
        for (int x = x0; x < x1; x += Math.max(1, tileWidth)) {
            for (int y = y0; y < y1; y += Math.max(1, tileHeight)) {
                int w = Math.min(tileWidth, x1 - x), h = Math.min(tileHeight, y1 - y);
                innerBlit(pipeline, texture, sampler, x, x + w, y, y + h,
                        u0, u0 + (u1 - u0) * w / tileWidth, v0, v0 + (v1 - v0) * h / tileHeight, color);
            }
        }
    }

    // ---- items, entities, tooltips

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        guiRenderState.addItem(new GuiItemRenderState(stack.getHoverName().getString(), stack, new Matrix3x2f(pose), x, y,
                scissor(), GuiRenderState.bounds(x, y, x + 16, y + 16, pose, scissor())));
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            text(font, count, x + 17 - font.width(count), y + 9, -1, true);
        }
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        ScreenRectangle bounds = GuiRenderState.bounds(x0, y0, x1, y1, pose, scissor());
        if (bounds != null) guiRenderState.addPicturesInPictureState(new GuiEntityRenderState(state, translation, rotation,
                cameraRotation, x0, y0, x1, y1, scale, new Matrix3x2f(pose), scissor(), bounds));
    }

    /**
     * Shows the item's tooltip at the point once the frame is done: its lines and image are
     * gathered (the gather event may change them), each becomes its client component, and the
     * background (after the texture event) and the components are drawn.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (Component line : net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack)) elements.add(Either.left(line));
        stack.getTooltipImage().ifPresent(image -> elements.add(Math.min(1, elements.size()), Either.right(image)));
        NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(stack, elements));
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : elements) {
            components.add(element.map(text -> ClientTooltipComponent.create(Language.getInstance().getVisualOrder(text)), ClientTooltipComponent::create));
        }
        deferredTooltip = () -> {
            int width = 0, height = 0;
            for (ClientTooltipComponent component : components) {
                width = Math.max(width, component.getWidth(font));
                height += component.getHeight(font);
            }
            // This stub always places the box at this fixed offset from the point, unlike
            // Minecraft, whose tooltip positioner also moves the box so it stays inside the
            // screen.
            int left = x + 12, top = y - 12;
            NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Texture(stack));
            TooltipRenderUtil.extractTooltipBackground(this, left, top, width, height, null);
            int rowY = top;
            for (ClientTooltipComponent component : components) {
                component.extractText(this, font, left, rowY);
                component.extractImage(font, left, rowY, width, height, this);
                rowY += component.getHeight(font);
            }
        };
    }

    /** Shows the text as a tooltip at the point once the frame is done. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        // This stub queues only the plain text at a fixed offset, with no tooltip background,
        // unlike Minecraft, which draws it as a full tooltip box placed by its positioner.
        deferredTooltip = () -> text(font, text, x + 12, y - 12, -1, true);
    }

    /** Runs the tooltip set during the frame, on top of everything else. */
    public void extractDeferredElements() {
        if (deferredTooltip != null) {
            nextStratum();
            Runnable tooltip = deferredTooltip;
            deferredTooltip = null;
            tooltip.run();
        }
    }
}
