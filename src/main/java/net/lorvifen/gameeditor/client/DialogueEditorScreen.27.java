package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.DialogueSetNamePolicy;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueEditorSelection;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final List<StreamButton> streamButtons = new ArrayList<>();

    /**
     * Start nodes summarize their routes and the first route's goto; every other node summarizes
     * its choices and the first goto action found among them.
     */
    private String blueprintDetail(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        JsonArray choices = DialogueDocument.array(node, "choice");
        StringBuilder out = new StringBuilder();
        if ("start".equals(nodeType(node))) {
            out.append(routes.size()).append(" routes");
            if (routes.size() > 0 && routes.get(0).isJsonObject()) {
                out.append(" -> ").append(DialogueDocument.string(routes.get(0).getAsJsonObject(), "goto", ""));
            }
        } else {
            out.append(choices.size()).append(" choices");
            String target = firstChoiceTarget(choices);
            if (!target.isBlank()) out.append(" -> ").append(target);
        }
        return out.toString();
    }

    /**
     * Scans choices and their actions in order, skipping non-object entries, and returns the value
     * of the first "goto" action, or "" if there is none.
     */
    private String firstChoiceTarget(JsonArray choices) {
        for (JsonElement element : choices) {
            if (!element.isJsonObject()) continue;
            JsonArray actions = DialogueDocument.array(element.getAsJsonObject(), "actions");
            for (JsonElement actionElement : actions) {
                if (!actionElement.isJsonObject()) continue;
                JsonObject action = actionElement.getAsJsonObject();
                if ("goto".equals(DialogueDocument.string(action, "type", ""))) {
                    return DialogueDocument.string(action, "value", "");
                }
            }
        }
        return "";
    }

    /**
     * Quest actions are checked first. Other types fall through to fixed per-type formats, and
     * unknown types show their raw type name.
     */
    private String actionSummary(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "action");
        if (DialogueQuestAction.editable(type)) {
            return displaySelectValue("action.type", type) + ": "
                    + firstNonBlank(DialogueQuestAction.questId(action), tr("lorvifen.dialogue.quest.unassigned", "Select a quest"))
                    + (DialogueQuestAction.objectiveAction(type)
                    ? " / " + DialogueQuestAction.objectiveId(action)
                    : "");
        }
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(action, "value", ""), "(select node)");
        if ("close".equals(type)) return "close dialogue";
        if ("go_shop".equals(type)) return "shop -> " + firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""), "bound");
        if ("go_teleporter".equals(type)) return "teleporter -> " + TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", "")));
        if ("command".equals(type)) return "command: " + firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", ""), "(empty)");
        if ("gecko_animation".equals(type)) return "GeckoLib: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), "(clip)") + " [" + DialogueDocument.string(action, "playback", "once") + "]";
        if ("item".equals(type)) return "item: " + DialogueDocument.string(action, "itemOp", "give") + " " + firstNonBlank(DialogueDocument.string(action, "itemId", ""), "minecraft:stone") + " x" + DialogueDocument.string(action, "count", "1");
        if ("faction_score".equals(type)) return "faction: " + DialogueDocument.string(action, "factionOp", "add") + " " + firstNonBlank(DialogueDocument.string(action, "faction", ""), "(id/name)") + " " + DialogueDocument.string(action, "amount", "0");
        if ("tag".equals(type)) return "tag: " + DialogueDocument.string(action, "op", "add") + " " + firstNonBlank(DialogueDocument.string(action, "key", ""), "(tag)");
        if ("advancement".equals(type)) return "advancement: " + DialogueDocument.string(action, "advancementOp", "grant") + " " + firstNonBlank(DialogueDocument.string(action, "advancement", ""), "(id)");
        if ("gecko_animation".equals(type)) return "gecko: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), "idle") + " / " + DialogueDocument.string(action, "playback", "once");
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) return type + ": " + firstNonBlank(DialogueDocument.string(action, "quest", ""), "(quest)");
        return type;
    }

    /**
     * A goto route is summarized directly. Any other route is copied, given a "type" and
     * summarized as an action, so the route object itself is never modified.
     */
    private String routeSummary(JsonObject route) {
        String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        JsonObject action = route == null ? new JsonObject() : route.deepCopy();
        action.addProperty("type", type);
        String summary = actionSummary(action);
        // Routes carrying an animation also name a next node, so the target is appended.
        if ("gecko_animation".equals(type)) summary += " -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        return summary;
    }

    private String jsonText(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.toString();
    }

    /**
     * Blank or malformed JSON becomes JsonNull rather than an exception; jsonText maps JsonNull
     * back to "".
     */
    private JsonElement parseJsonOrNull(String raw) {
        if (raw == null || raw.isBlank()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(raw);
        } catch (RuntimeException ex) {
            return JsonNull.INSTANCE;
        }
    }

    private void putNumberOrString(JsonObject object, String key, String value) {
        if (value == null || value.isBlank()) {
            object.addProperty(key, "");
            return;
        }
        try {
            // A dot selects double, otherwise int. Input that fits neither, such as "1e5" or
            // "3000000000", is kept as the raw string, and blank input is stored as "".
            if (value.contains(".")) {
                object.addProperty(key, Double.parseDouble(value));
            } else {
                object.addProperty(key, Integer.parseInt(value));
            }
        } catch (NumberFormatException ex) {
            object.addProperty(key, value);
        }
    }

    /**
     * Unparsable or null input is stored as 0; Integer.parseInt throws NumberFormatException for
     * null too.
     */
    private void putInt(JsonObject object, String key, String value) {
        try {
            object.addProperty(key, Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            object.addProperty(key, 0);
        }
    }

    /**
     * NullPointerException is caught because Float.parseFloat throws it for null rather than
     * NumberFormatException.
     */
    private float parseFloatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * Visible fields are synced first so fieldOr reads the values being edited. Blank volume or
     * pitch falls back to "1".
     */
    private void playSoundFromFields(String soundKey, String volumeKey, String pitchKey) {
        syncVisibleFields();
        selectSoundVolume = firstNonBlank(fieldOr(volumeKey, "1"), "1");
        selectSoundPitch = firstNonBlank(fieldOr(pitchKey, "1"), "1");
        playSelectSoundPreview(fieldOr(soundKey, ""));
    }

    // Tries the sound manager by resource id first, then the registered SoundEvent.
    private void playSelectSoundPreview(String rawSound) {
        String soundRaw = rawSound == null ? "" : rawSound.trim();
        logSoundDebug("request id=" + soundRaw + " volumeField=" + selectSoundVolume + " pitchField=" + selectSoundPitch);
        if (soundRaw.isBlank()) {
            logSoundDebug("skip blank sound id");
            showStatus("No sound selected.");
            return;
        }
        try {
            ResourceLocation sound = ResourceLocation.tryParse(soundRaw);
            if (sound == null) {
                showStatus("Invalid sound id: " + soundRaw);
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null || minecraft.player == null) {
                logSoundDebug("abort missing active world/player minecraft=" + (minecraft != null) + " level=" + (minecraft != null && minecraft.level != null) + " player=" + (minecraft != null && minecraft.player != null));
                showStatus("Sound preview requires an active world.");
                return;
            }
            // Volume is floored at 0 and pitch at 0.05; blank or unparsable fields fall back to
            // 1.0.
            float volume = Math.max(0.0F, parseFloatValue(firstNonBlank(selectSoundVolume, "1"), 1.0F));
            float pitch = Math.max(0.05F, parseFloatValue(firstNonBlank(selectSoundPitch, "1"), 1.0F));
            SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(sound).orElse(null);
            logSoundDebug("registry lookup id=" + sound + " found=" + (event != null) + " player=" + minecraft.player.getClass().getName() + " level=" + minecraft.level.getClass().getName() + " volume=" + volume + " pitch=" + pitch);
            // Resource-id lookup goes first because it can resolve ids that have no registered
            // SoundEvent; the event-based chain runs only if that fails.
            boolean played = invokeSoundManagerPreview(minecraft, sound, volume, pitch);
            if (!played) {
                played = invokeLocalSound(minecraft, event, volume, pitch);
            }
            if (played) {
                logSoundDebug("play result success id=" + soundRaw);
            } else {
                logSoundDebug("play result failed all local methods id=" + soundRaw);
                showStatus("Sound preview failed. Check " + LorvifenEditorPaths.display("debug/sound_preview.log"));
            }
        } catch (Throwable ex) {
            logSoundDebug("play request exception " + soundError(ex));
            showStatus("Sound preview failed.");
        }
    }

    private boolean invokePlaySoundCommand(Minecraft minecraft, String soundRaw, float volume, float pitch) {
        String target = soundCommandTarget(minecraft);
        // The command has no leading slash. Volume and pitch use Float.toString, so 1 becomes
        // "1.0".
        String command = "playsound " + soundRaw + " master " + target + " ~ ~ ~ " + volume + " " + pitch;
        return invokeClientCommand(minecraft, command);
    }

    private String soundCommandTarget(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return "@s";
        LocalPlayer player = minecraft.player;
        String name = player.getGameProfile().getName();
        if (!name.isBlank()) return sanitizeCommandTarget(name);
        name = player.getScoreboardName();
        if (!name.isBlank()) return sanitizeCommandTarget(name);
        name = minecraft.getUser().getName();
        if (!name.isBlank()) return sanitizeCommandTarget(name);
        name = player.getName().getString();
        return sanitizeCommandTarget(name);
    }

    private String sanitizeCommandTarget(String raw) {
        String clean = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9_]", "");
        return clean.isBlank() ? "@s" : clean;
    }

    /**
     * Sends through the connection as a server command. It returns false without a player, a
     * connection or a non-blank command, and never throws.
     */
    private boolean invokeClientCommand(Minecraft minecraft, String command) {
        if (minecraft == null || minecraft.player == null || command == null || command.isBlank()) return false;
        try {
            ClientPacketListener connection = minecraft.getConnection();
            if (connection == null) return false;
            connection.sendCommand(command);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Fallback order is player sound, then level sound at the player position, then a UI instance
     * through the sound manager; the first success wins. A null event skips all three.
     */
    private boolean invokeLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (event == null) {
            logSoundDebug("skip player/level sound because SoundEvent is null");
            return false;
        }
        logSoundDebug("try player direct sound");
        if (invokePlayerSound(minecraft, event, volume, pitch)) {
            logSoundDebug("player direct sound success");
            return true;
        }
        logSoundDebug("try level local sound");
        if (invokeLevelLocalSound(minecraft, event, volume, pitch)) {
            logSoundDebug("level local sound success");
            return true;
        }
        logSoundDebug("try sound manager preview");
        return invokeSoundManagerPreview(minecraft, event, volume, pitch);
    }

    private RandomSource previewRandom(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return null;
        try {
            return minecraft.player.getRandom();
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player random failed " + soundError(ex));
            return null;
        }
    }

    private boolean invokeSoundManagerPreview(Minecraft minecraft, ResourceLocation soundId, float volume, float pitch) {
        if (minecraft == null || soundId == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null for resource preview");
                return false;
            }
            Object resolved = invokeSoundManagerResourceLookup(soundManager, soundId);
            logSoundDebug("sound manager lookup id=" + soundId + " found=" + (resolved != null) + (resolved == null ? "" : " class=" + resolved.getClass().getName()));
            if (resolved == null) return false;
            // The instance needs the player's RandomSource, so this path fails without a player.
            RandomSource random = previewRandom(minecraft);
            if (random == null) {
                logSoundDebug("sound manager resource preview failed random source missing");
                return false;
            }
            // Attenuation NONE with relative=true at 0,0,0 plays at the listener at full level
            // wherever the player stands, and looping=false with delay 0 makes it a one-shot
            // preview.
            SimpleSoundInstance instance = new SimpleSoundInstance(
                    soundId,
                    SoundSource.MASTER,
                    volume,
                    pitch,
                    random,
                    false,
                    0,
                    SoundInstance.Attenuation.NONE,
                    0.0D,
                    0.0D,
                    0.0D,
                    true);
            // The id is recorded before play is tried, so the stop path can target it by id and by
            // stopsound command even when play then fails.
            lastPreviewSoundId = soundId.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager resource preview success");
            return true;
        } catch (Throwable ex) {
            logSoundDebug("sound manager resource preview failed " + soundError(ex));
            return false;
        }
    }

    private Object invokeSoundManagerResourceLookup(SoundManager soundManager, ResourceLocation soundId) {
        if (soundManager == null || soundId == null) return null;
        try {
            return soundManager.getSoundEvent(soundId);
        } catch (RuntimeException ex) {
            logSoundDebug("sound manager lookup failed " + soundError(ex));
            return null;
        }
    }

    private boolean playSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.play(instance);
            activeSoundPreviews.add(instance);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager play failed " + soundError(ex));
            return false;
        }
    }

    private boolean invokeLevelLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.level.playLocalSound(
                    minecraft.player.getX(),
                    minecraft.player.getY(),
                    minecraft.player.getZ(),
                    event,
                    SoundSource.MASTER,
                    volume,
                    pitch,
                    false);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("level local sound failed " + soundError(ex));
            return false;
        }
    }

    /**
     * If playNotifySound throws, playSound with the same event, volume and pitch is tried before
     * giving up.
     */
    private boolean invokePlayerSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.player.playNotifySound(event, SoundSource.MASTER, volume, pitch);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player playNotifySound failed " + soundError(ex));
            try {
                minecraft.player.playSound(event, volume, pitch);
                return true;
            } catch (LinkageError | RuntimeException ex2) {
                logSoundDebug("player playSound failed " + soundError(ex2));
                return false;
            }
        }
    }

    private boolean invokeSoundManagerPreview(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || event == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null");
                return false;
            }
            // forUI takes pitch before volume, so the arguments are in that order on purpose.
            SoundInstance instance = SimpleSoundInstance.forUI(event, pitch, volume);
            ResourceLocation key = BuiltInRegistries.SOUND_EVENT.getKey(event);
            if (key != null) lastPreviewSoundId = key.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager preview success");
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager preview failed " + soundError(ex));
            return false;
        }
    }

    /**
     * Each line is appended with a local timestamp and the directory is created on demand. IO
     * failures are swallowed so logging can never break a preview.
     */
    private void logSoundDebug(String line) {
        try {
            Path logDir = LorvifenEditorPaths.editorRoot(gameDirectory()).resolve("debug");
            Files.createDirectories(logDir);
            Path log = logDir.resolve("sound_preview.log");
            String out = LocalDateTime.now() + " " + (line == null ? "" : line) + System.lineSeparator();
            Files.writeString(log, out, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private String soundError(Throwable ex) {
        if (ex == null) return "(null)";
        String message = ex.getMessage();
        return ex.getClass().getName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Stops happen in layers: stopsound commands for sounds the server may be playing, then
     * tracked instances, then the last id on MASTER, then everything the sound manager is playing.
     */
    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        String target = soundCommandTarget(minecraft);
        invokeClientCommand(minecraft, "stopsound " + target);
        invokeClientCommand(minecraft, "stopsound " + target + " master");
        // Only sent when a preview id has been recorded; the two commands above run regardless.
        if (!lastPreviewSoundId.isBlank()) {
            invokeClientCommand(minecraft, "stopsound " + target + " master " + lastPreviewSoundId);
        }
        try {
            if (minecraft != null) {
                SoundManager soundManager = minecraft.getSoundManager();
                if (soundManager != null) {
                    stopTrackedSoundPreviews(soundManager);
                    stopSoundByLastId(soundManager);
                    // This stops every sound the client sound manager is playing, not just
                    // previews.
                    soundManager.stop();
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
        logSoundDebug("stop requested");
    }

    private void stopTrackedSoundPreviews(SoundManager soundManager) {
        if (soundManager == null || activeSoundPreviews.isEmpty()) return;
        // Iterates over a copy so that stop callbacks cannot change the list mid-loop; the list is
        // cleared after all stops are tried.
        for (SoundInstance instance : new ArrayList<>(activeSoundPreviews)) {
            stopSoundManagerInstance(soundManager, instance);
        }
        activeSoundPreviews.clear();
    }

    private boolean stopSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.stop(instance);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private void stopSoundByLastId(SoundManager soundManager) {
        if (soundManager == null || lastPreviewSoundId.isBlank()) return;
        try {
            ResourceLocation id = ResourceLocation.tryParse(lastPreviewSoundId);
            if (id != null) soundManager.stop(id, SoundSource.MASTER);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * An empty array is a no-op; any other index goes through clampIndex before removal.
     */
    private void removeAt(JsonArray array, int index) {
        if (array.size() <= 0) return;
        array.remove(clampIndex(index, array.size()));
    }

    private static int clampIndex(int index, int count) {
        return DialogueEditorSelection.clampIndex(index, count);
    }

    /**
     * If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Trims, turns spaces into underscores and then keeps only ASCII letters, digits, '_', '-' and
     * '.', so " My Set!" becomes "My_Set". The result may be empty.
     */
    private static String sanitizeName(String raw) {
        String clean = raw == null ? "" : raw.trim().replace(' ', '_');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String setFolderName(String raw) {
        return DialogueSetNamePolicy.folderName(raw);
    }

    /**
     * Example: width 200 gives 182 usable pixels, so 30 chars per line. A 65-char single line then
     * needs 3 lines, and 28 + 3*12 = 64. The result is kept between 48 and max(48, baseHeight).
     */
    private static int computeMultilineHeight(String text, int width, int baseHeight) {
        int usable = Math.max(40, width) - 18;
        int charsPerLine = Math.max(8, usable / 6);
        // Null or empty text counts as one line. The -1 limit keeps trailing empty lines, so a
        // final line break adds a line.
        String[] parts = (text == null || text.isEmpty() ? " " : text).split("\\R", -1);
        int lines = 0;
        for (String part : parts) {
            lines += Math.max(1, (part.length() + charsPerLine - 1) / charsPerLine);
        }
        int desired = 28 + lines * 12;
        return clamp(desired, 48, Math.max(48, baseHeight));
    }

    /**
     * Characters below 0x20, such as line breaks and tabs, become spaces before trimming. Null or
     * blank input shows "(empty)".
     */
    private static String singleLine(String value) {
        if (value == null || value.isBlank()) return "(empty)";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(c < 0x20 ? ' ' : c);
        }
        return out.toString().trim();
    }

    /**
     * The button message holds the full text while the visible label shows what streamText returns
     * for the stored char count.
     */
    private void updateStreamingButtons() {
        for (StreamButton streamButton : streamButtons) {
            String text = streamText(streamButton.text, streamButton.chars);
            setButtonMessage(streamButton.button, streamButton.text);
            setStyledLabel(streamButton.button, text);
        }
    }

    /**
     * Instances started by this screen, kept so stopSoundPreview can stop each one.
     */
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private String lastPreviewSoundId = "";
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";

    /**
     * Pairs a button with its full text and a character count for the streamed label.
     */
    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

}
