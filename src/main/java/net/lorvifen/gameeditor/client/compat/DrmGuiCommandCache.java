package net.lorvifen.gameeditor.client.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Captures and replays one frame's GUI commands. */
public final class DrmGuiCommandCache {
    /**
     * Each thread has its own capture. Nested captures stack through the saved previous value.
     */
    private static final ThreadLocal<Recording> CURRENT = new ThreadLocal<>();

    private DrmGuiCommandCache() {}

    private record Recording(GuiRenderState state, List<Consumer<GuiRenderState>> commands) {}

    /**
     * Replays into a fresh stratum: every recorded command is applied to the current target state,
     * then the captured tooltip is restored.
     */
    public record Frame(List<Consumer<GuiRenderState>> commands, Runnable tooltip, int width, int height) {
        public void replay(GuiGraphicsExtractor graphics) {
            DrmGuiExtraction access = (DrmGuiExtraction) graphics;
            // Replay targets whatever state the graphics holds now, not the state that was
            // captured.
            graphics.nextStratum();
            for (Consumer<GuiRenderState> command : commands) command.accept(access.drm$guiState());
            access.drm$tooltip(tooltip);
        }
    }

    /** Runs the extraction in a fresh stratum and records the commands it emits on this thread. */
    public static Frame capture(GuiGraphicsExtractor graphics, Runnable extract) {
        DrmGuiExtraction access = (DrmGuiExtraction) graphics;
        // A fresh stratum is opened first so that the captured commands start on their own layer.
        graphics.nextStratum();
        Recording recording = new Recording(access.drm$guiState(), new ArrayList<>());
        Recording previous = CURRENT.get();
        CURRENT.set(recording);
        try {
            extract.run();
            // List.copyOf freezes the commands, so anything recorded afterwards is not in the
            // frame. The tooltip is read after extraction has finished.
            return new Frame(List.copyOf(recording.commands()), access.drm$tooltip(),
                    graphics.guiWidth(), graphics.guiHeight());
        } finally {
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    /** Records the command only while this thread is capturing the given render state. */
    public static void record(GuiRenderState target, Consumer<GuiRenderState> command) {
        Recording current = CURRENT.get();
        // Matching is by identity. Commands for another render state, or with no capture active,
        // are dropped; the command is never run here.
        if (current != null && current.state() == target) current.commands().add(command);
    }
}
