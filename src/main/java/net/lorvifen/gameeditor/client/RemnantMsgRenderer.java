/*
 * Shows a message entity as floating text. extractRenderState copies the wrapped message, its
 * alignment, its pinned face and the default marker display settings into a State. submit then
 * draws from that State alone: it lifts to mid-height, turns by billboard mode, scales, and
 * submits each line inside a block centred on the entity. A State that is never filled keeps its
 * empty line list, so it draws nothing.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.lorvifen.gameeditor.remnant.RemnantMarkerDisplaySettings;
import net.lorvifen.gameeditor.remnant.RemnantMarkerRecord;
import net.lorvifen.gameeditor.remnant.RemnantMsgEntity;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Quaternionf;

/**
 * Draws a legacy message entity's synced text on the face it is pinned to: a few wrapped lines,
 * aligned as the message asks, sized and turned by the default marker display settings.
 */
public final class RemnantMsgRenderer extends EntityRenderer<RemnantMsgEntity, RemnantMsgRenderer.State> {
    /**
     * The wrap width passed to wrapChars. Any lines after the sixth are cut off in
     * extractRenderState.
     */
    private static final int MAX_LINE_CHARS = 24;
    private static final int MAX_LINES = 6;
    /** World units per font pixel at display scale 1. */
    private static final float TEXT_SCALE = 0.02F;

    private final Font font;

    public RemnantMsgRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.font = context.getFont();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RemnantMsgEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        List<String> lines = RemnantMsgRenderHelper.wrapChars(entity.getMessage(), MAX_LINE_CHARS);
        // subList returns a view of the helper's list. List.copyOf gives the state its own
        // unmodifiable list.
        state.lines = List.copyOf(lines.size() > MAX_LINES ? lines.subList(0, MAX_LINES) : lines);
        state.alignment = entity.getMessageAlignment();
        state.face = entity.getAttachFace();
        // The entity carries no model of its own, so it shows as the default marker does.
        state.display = RemnantMarkerDisplaySettings.defaults(RemnantMarkerRecord.APPEARANCE_DEFAULT);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.lines.isEmpty()) {
            return;
        }
        pose.pushPose();
        // Lifting by half the bounding box height centres the text on the entity's middle, not its
        // feet.
        pose.translate(0.0F, state.boundingBoxHeight / 2.0F, 0.0F);
        pose.rotate(orientation(state, camera));
        float scale = TEXT_SCALE * state.display.scale();
        // Font y grows downwards, world y upwards.
        pose.scale(scale, -scale, scale);
        int widest = 0;
        for (String line : state.lines) {
            widest = Math.max(widest, font.width(line));
        }
        // One pixel of spacing is added between lines.
        int lineHeight = font.lineHeight + 1;
        // Starting half the block's height above the origin centres it vertically. With a 9-pixel
        // font, lineHeight is 10, so three lines run from -15 to +15.
        float top = -state.lines.size() * lineHeight / 2.0F;
        for (int i = 0; i < state.lines.size(); i++) {
            String line = state.lines.get(i);
            // The block spans widest pixels, starting at -widest/2. Alignment places each line
            // inside that span, so the lines stay flush with each other while the block stays
            // centred.
            int x = state.alignment.x(-widest / 2, widest, font.width(line));
            // Opaque white text is drawn with no shadow over a translucent black background.
            collector.submitText(pose, x, top + i * lineHeight, FormattedCharSequence.forward(line, Style.EMPTY), false,
                    Font.DisplayMode.NORMAL, state.lightCoords, 0xFFFFFFFF, 0x40000000, 0);
        }
        pose.popPose();
        // The base renderer runs after popPose, so whatever it draws uses the untouched pose.
        super.submit(state, pose, collector, camera);
    }

    /**
     * A fixed billboard lies flat on the face, reading outwards; any other turns towards the
     * camera.
     */
    private static Quaternionf orientation(State state, CameraRenderState camera) {
        if (!RemnantMarkerDisplaySettings.BILLBOARD_FIXED.equals(state.display.billboard())) {
            // The conjugate of the camera's view rotation turns the text to face the camera.
            return camera.viewRotationMatrix.getNormalizedRotation(new Quaternionf()).conjugate();
        }
        return switch (state.face) {
            case UP -> new Quaternionf().rotationX((float) Math.toRadians(-90.0D));
            case DOWN -> new Quaternionf().rotationX((float) Math.toRadians(90.0D));
            // Side faces use 180 minus the face's yaw. NORTH (yaw 180) gives no turn; SOUTH (yaw
            // 0) gives a half turn.
            default -> new Quaternionf().rotationY((float) Math.toRadians(180.0F - state.face.toYRot()));
        };
    }

    /**
     * Written during extraction and read during submit. The field defaults let a new state go
     * through submit and draw nothing.
     */
    public static final class State extends EntityRenderState {
        List<String> lines = List.of();
        TextBoxAlignment alignment = TextBoxAlignment.LEFT;
        Direction face = Direction.UP;
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.defaults(RemnantMarkerRecord.APPEARANCE_DEFAULT);
    }
}
