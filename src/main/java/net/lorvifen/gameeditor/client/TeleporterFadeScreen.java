/*
 * Runs the client-side black fade for one teleport transition and reports each stage to the server
 * through TeleporterNetwork, keyed by the transition id. Ticks first darken the screen over the
 * fade-out length, sending a fade-out phase notice and then a ready notice once fully dark. The
 * screen then stays opaque until finish() supplies the fade-in length, outcome and message, after
 * which ticks lighten it and complete() reports success or shows the failure message before
 * closing. The sent flags make each network notice go out at most once per screen.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;

final class TeleporterFadeScreen extends DrmCustomBackgroundScreen {
    private final long transitionId;
    private final int fadeOutTicks;
    private int fadeOutProgress;
    private int fadeInTicks;
    private int fadeInProgress;
    private boolean fadeOutPhaseSent;
    private boolean fadeInPhaseSent;
    private boolean completionSent;
    private boolean readySent;
    private boolean finishing;
    private boolean success;
    private String messageKey = "";

    TeleporterFadeScreen(
        long transitionId,
        int fadeOutTicks,
        String departureSound,
        float volume,
        float pitch
    ) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.teleporter_runtime.transition"));
        this.transitionId = transitionId;
        // Both fade lengths are held to 0..200 ticks; with 0 the first tick skips the phase notice
        // and sends ready at once, because progress 0 already meets the length 0.
        this.fadeOutTicks = Math.max(0, Math.min(200, fadeOutTicks));
        // The departure sound starts as soon as the screen is built; playSound ignores a null or
        // blank id.
        playSound(departureSound, volume, pitch);
    }

    long transitionId() {
        return transitionId;
    }

    void finish(
        int ticks,
        String arrivalSound,
        float volume,
        float pitch,
        boolean success,
        String messageKey
    ) {
        // Resetting the progress restarts the fade-in from fully dark if finish is called again.
        fadeInTicks = Math.max(0, Math.min(200, ticks));
        fadeInProgress = 0;
        finishing = true;
        this.success = success;
        // A null key becomes empty so the isBlank check in complete() cannot fail.
        this.messageKey = messageKey == null ? "" : messageKey;
        if (success) playSound(arrivalSound, volume, pitch);

        // A zero-length fade-in completes right here, without waiting for a tick or for the
        // fade-out to reach its ready point.
        if (fadeInTicks == 0) complete();
    }

    @Override
    public void tick() {
        super.tick();
        // Fade-out stage: with 20 ticks, ready is sent on the 20th tick, and the return keeps
        // fade-in work out of that same tick.
        if (!readySent) {
            if (!fadeOutPhaseSent && fadeOutTicks > 0) {
                fadeOutPhaseSent = true;
                TeleporterNetwork.fadePhase(
                    transitionId,
                    TeleporterCommandTiming.DURING_FADE_OUT
                );
            }
            if (fadeOutProgress < fadeOutTicks) fadeOutProgress++;
            if (fadeOutProgress >= fadeOutTicks) {
                readySent = true;
                TeleporterNetwork.fadeReady(transitionId);
            }
            return;
        }
        // Between ready and finish() the screen only holds opaque.
        if (!finishing) return;
        if (!fadeInPhaseSent && fadeInTicks > 0) {
            fadeInPhaseSent = true;
            TeleporterNetwork.fadePhase(
                transitionId,
                TeleporterCommandTiming.DURING_FADE_IN
            );
        }
        fadeInProgress++;
        // With a 10-tick fade-in, complete() runs on the 10th tick after finishing starts.
        if (fadeInProgress >= fadeInTicks) complete();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics);
    }

    private void renderScreen(GuiGraphicsExtractor graphics) {
        float alpha;
        // Alpha goes 1 to 0 while fading in and 0 to 1 while fading out; for example, fade-out
        // progress 5 of 20 gives 0.25.
        if (finishing) {
            alpha = fadeInTicks <= 0 ? 0f : 1f - fadeInProgress / (float) fadeInTicks;
        } else if (readySent || fadeOutTicks <= 0) {
            alpha = 1f;
        } else {
            alpha = fadeOutProgress / (float) fadeOutTicks;
        }
        // 0.25 × 255 = 63.75 rounds to 64, clamped to a valid byte.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        // Black fill with the computed alpha in the top byte and zero RGB.
        graphics.fill(0, 0, width, height, a << 24);
        // The transition caption appears only once the overlay is mostly opaque, above 180 of 255.
        if (a > 180) {
            String text = I18n.get("screen.lorvifen.teleporter_runtime.transition");
            graphics.text(
                font,
                text,
                Math.max(4, (width - font.width(text)) / 2),
                height / 2 + 18,
                0xffe5eaf2,
                false
            );
        }
    }

    private void complete() {
        Minecraft minecraft = Minecraft.getInstance();
        // On success the completion notice goes to the server once, even if complete() runs again
        // on later ticks.
        if (success && !completionSent) {
            completionSent = true;
            TeleporterNetwork.fadeComplete(transitionId);
        }
        // On failure a non-blank message key is translated locally and shown to the player as a
        // system message.
        if (
            !success
            && minecraft != null
            && minecraft.player != null
            && !messageKey.isBlank()
        ) {
            minecraft.player.sendSystemMessage(
                LorvifenGameEditorText.literal(I18n.get(messageKey))
            );
        }
        // Closes only while this screen is still the active one, so a screen opened meanwhile is
        // left alone.
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }

    private static void playSound(String raw, float volume, float pitch) {
        if (raw == null || raw.isBlank()) return;
        TeleporterSoundPlayback.play(raw, volume, pitch);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape does not dismiss the fade; within this class only complete() closes it.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running underneath while the fade is shown.
        return false;
    }
}
