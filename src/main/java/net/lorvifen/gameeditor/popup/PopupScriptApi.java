/*
 * Exposes popup actions to scripts. Each action resolves its target argument into a deduplicated
 * list of server players, runs the matching PopupService call on them and returns its count, or 0
 * on failure. Failures are stored per thread in lastError and logged, and every action resets that
 * error first, so lastError describes only the latest action on the calling thread.
 */
package net.lorvifen.gameeditor.popup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.minecraft.server.level.ServerPlayer;

/**
 * CustomNPCs script surface exposed as the {@code drmPopup} global. Targets are resolved to server players
 * and the last failure is readable from the same script thread.
 */
public final class PopupScriptApi {
    /**
     * Upper bound on distinct players collected from one target argument.
     */
    private static final int MAX_TARGETS = 1024;
    private final ThreadLocal<String> lastError = ThreadLocal.withInitial(() -> "");

    public int show(Object targets, String definition) {
        return invoke("show", targets, players -> PopupService.show(players, definition));
    }

    public int text(Object targets, String definition, String text) {
        return invoke("text", targets, players -> PopupService.showText(players, definition, text));
    }

    public int timed(Object targets, String definition, int fadeInTicks, int holdTicks, int fadeOutTicks) {
        return timed(targets, definition, fadeInTicks, holdTicks, fadeOutTicks, "");
    }

    public int timed(Object targets, String definition, int fadeInTicks, int holdTicks, int fadeOutTicks, String text) {
        return invoke("timed", targets,
                players -> PopupService.showTimed(players, definition, fadeInTicks, holdTicks, fadeOutTicks, text));
    }

    public int stop(Object targets, String instanceKey) {
        return invoke("stop", targets, players -> PopupService.stop(players, instanceKey));
    }

    public int clear(Object targets) {
        return invoke("clear", targets, PopupService::clear);
    }

    public String lastError() {
        return lastError.get();
    }

    /**
     * A negative count from the operation is reported as 0; any runtime exception or linkage error
     * becomes a 0 result and an error text, using the exception's simple class name when its
     * message is null or blank.
     */
    private int invoke(String action, Object targets, Function<Collection<ServerPlayer>, Integer> operation) {
        lastError.set("");
        try {
            List<ServerPlayer> players = resolvePlayers(targets);
            if (players.isEmpty()) {
                lastError.set("no server players resolved");
                return 0;
            }
            return Math.max(0, operation.apply(players));
        } catch (RuntimeException | LinkageError exception) {
            String reason = exception.getMessage();
            if (reason == null || reason.isBlank()) {
                reason = exception.getClass().getSimpleName();
            }
            lastError.set(reason);
            LorvifenGameEditorMod.log("drmPopup " + action + " rejected: " + reason);
            return 0;
        }
    }

    /**
     * The LinkedHashSet drops repeated players while keeping first-seen order, so a player listed
     * twice is handled once.
     */
    private static List<ServerPlayer> resolvePlayers(Object targets) {
        LinkedHashSet<ServerPlayer> resolved = new LinkedHashSet<>();
        resolveInto(targets, resolved, 0);
        return new ArrayList<>(resolved);
    }

    private static void resolveInto(Object target, LinkedHashSet<ServerPlayer> output, int depth) {
        // Depth counts from 0 at the top argument: a player nested inside five arrays or
        // collections arrives at depth 5 and is skipped, while four levels still resolve.
        if (target == null || depth > 4 || output.size() >= MAX_TARGETS) {
            return;
        }
        if (target instanceof ServerPlayer player) {
            output.add(player);
            return;
        }
        if (target instanceof Object[] values) {
            for (Object value : values) {
                resolveInto(value, output, depth + 1);
                // Checking after each element stops the walk at the cap, so the result never
                // exceeds MAX_TARGETS.
                if (output.size() >= MAX_TARGETS) {
                    break;
                }
            }
            return;
        }
        if (target instanceof Iterable<?> items) {
            for (Object value : items) {
                resolveInto(value, output, depth + 1);
                if (output.size() >= MAX_TARGETS) {
                    break;
                }
            }
            return;
        }
        // Any other object, including primitive arrays, goes to NpcModelApi.resolveTarget and is
        // kept only when that yields a server player.
        if (NpcModelApi.resolveTarget(target) instanceof ServerPlayer player) {
            output.add(player);
        }
    }
}
