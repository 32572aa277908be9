/*
 * Turns stored popup definitions into per-player show packets. Each entry point loads the policy
 * and a definition from server JSON storage, applies any permitted text or timing override, and
 * funnels into the four-argument show. That method caps text and duration, loads the referenced
 * GUI, resolves placeholders for each player and hands the result to PopupNetwork. Definition or
 * GUI load failures and disallowed overrides surface as IllegalArgumentException, while a disabled
 * definition sends nothing.
 */
package net.lorvifen.gameeditor.popup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.UUID;

import net.lorvifen.gameeditor.ServerJsonStorage;
import net.minecraft.server.level.ServerPlayer;

public final class PopupService {
    private PopupService() {}

    /**
     * Without HTML escaping, characters such as < > & and = reach the client as-is rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Read from storage on every call, so policy edits apply to the next popup; a load or parse
     * failure, or non-object JSON, yields PopupPolicy.from(null).
     */
    public static PopupPolicy policy() {
        try {
            String loaded = ServerJsonStorage.load("popup_policy", "default_policy.json");
            JsonElement element = JsonParser.parseString(loaded);
            return PopupPolicy.from(element != null && element.isJsonObject() ? element.getAsJsonObject() : null);
        } catch (Exception ignored) {
            return PopupPolicy.from(null);
        }
    }

    public static int show(Collection<ServerPlayer> targets, String definitionPath) {
        return show(targets, definitionPath, true);
    }

    /**
     * No replace key is given, so the core show generates a random one.
     */
    public static int show(Collection<ServerPlayer> targets, String definitionPath, boolean playMappedSound) {
        return show(targets, loadDefinition(definitionPath), null, playMappedSound);
    }

    public static int showText(Collection<ServerPlayer> targets, String definitionPath, String body) {
        return showText(targets, definitionPath, body, true);
    }

    public static int showText(Collection<ServerPlayer> targets, String definitionPath, String body, boolean playMappedSound) {
        // Checked before the definition is loaded, so a disabled override throws even for a bad
        // path.
        PopupPolicy policy = policy();
        if (!policy.allowTextOverride()) {
            throw new IllegalArgumentException("Popup text override is disabled by policy.");
        }
        // Null becomes empty text; with maxTextLength 100, a 150-character body keeps its first
        // 100 characters.
        String safe = body == null ? "" : body;
        if (safe.length() > policy.maxTextLength()) {
            safe = safe.substring(0, policy.maxTextLength());
        }
        PopupDefinition definition = loadDefinition(definitionPath).withContentText(safe);
        return show(targets, definition, null, playMappedSound);
    }

    public static int showTimed(Collection<ServerPlayer> targets, String definitionPath, int fadeInTicks, int stayTicks, int fadeOutTicks, String body) {
        return showTimed(targets, definitionPath, fadeInTicks, stayTicks, fadeOutTicks, body, true);
    }

    /**
     * Timing is always applied; text is replaced only when body has non-whitespace content, and
     * only then does the text policy matter, so a blank body keeps the definition's own text.
     */
    public static int showTimed(Collection<ServerPlayer> targets, String definitionPath, int fadeInTicks, int stayTicks, int fadeOutTicks, String body, boolean playMappedSound) {
        PopupPolicy policy = policy();
        if (!policy.allowTimingOverride()) {
            throw new IllegalArgumentException("Popup timing override is disabled by policy.");
        }
        PopupDefinition definition = loadDefinition(definitionPath).withTiming(fadeInTicks, stayTicks, fadeOutTicks);
        if (body != null && !body.isBlank()) {
            if (!policy.allowTextOverride()) {
                throw new IllegalArgumentException("Popup text override is disabled by policy.");
            }
            String safe = body.length() > policy.maxTextLength() ? body.substring(0, policy.maxTextLength()) : body;
            definition = definition.withContentText(safe);
        }
        return show(targets, definition, null, playMappedSound);
    }

    /**
     * Title, subtitle and body are each truncated separately, null becoming empty; the mapped
     * sound is always requested.
     */
    public static int showContent(Collection<ServerPlayer> targets, String definitionPath, String title, String subtitle, String body) {
        PopupPolicy policy = policy();
        if (!policy.allowTextOverride()) {
            throw new IllegalArgumentException("Popup text override is disabled by policy.");
        }
        int max = policy.maxTextLength();
        PopupDefinition definition = loadDefinition(definitionPath)
                .withContent(truncate(title, max), truncate(subtitle, max), truncate(body, max));
        return show(targets, definition, null, true);
    }

    public static int showTimedContent(Collection<ServerPlayer> targets, String definitionPath, int fadeInTicks, int stayTicks, int fadeOutTicks, String title, String subtitle, String body) {
        PopupPolicy policy = policy();
        // Both overrides must be allowed before anything is loaded.
        if (!policy.allowTimingOverride()) {
            throw new IllegalArgumentException("Popup timing override is disabled by policy.");
        }
        if (!policy.allowTextOverride()) {
            throw new IllegalArgumentException("Popup text override is disabled by policy.");
        }
        int max = policy.maxTextLength();
        PopupDefinition definition = loadDefinition(definitionPath)
                .withTiming(fadeInTicks, stayTicks, fadeOutTicks)
                .withContent(truncate(title, max), truncate(subtitle, max), truncate(body, max));
        return show(targets, definition, null, true);
    }

    private static String truncate(String value, int max) {
        String safe = value == null ? "" : value;
        return safe.length() > max ? safe.substring(0, max) : safe;
    }

    public static int show(Collection<ServerPlayer> targets, PopupDefinition rawDefinition, String replaceKey) {
        return show(targets, rawDefinition, replaceKey, true);
    }

    /** @param playMappedSound whether the client should play the definition's mapped sound. */
    public static int show(Collection<ServerPlayer> targets, PopupDefinition rawDefinition, String replaceKey, boolean playMappedSound) {
        // A null or disabled definition returns 0 before the policy or GUI is loaded.
        if (rawDefinition == null || !rawDefinition.enabled()) {
            return 0;
        }
        PopupPolicy policy = policy();
        // Limits come from the policy read for this call; the text and timing overloads read it
        // once more before getting here.
        PopupDefinition definition = rawDefinition.limitText(policy.maxTextLength()).limitDuration(policy.maxDurationTicks());
        JsonObject gui = loadGui(definition.gui());
        // Built and serialized once per call; each player's root gets a deep copy of
        // runtimePolicy, so no two roots share that object.
        JsonObject runtimePolicy = new JsonObject();
        runtimePolicy.addProperty("maxActive", policy.maxActivePerPlayer());
        runtimePolicy.addProperty("maxQueued", policy.maxQueuedPerPlayer());
        String guiJson = GSON.toJson(gui);
        // One key for every target of this call; it is the same kind of id that stop sends.
        String key = replaceKey == null || replaceKey.isBlank() ? UUID.randomUUID().toString() : replaceKey;
        int sent = 0;
        if (targets != null) {
            for (ServerPlayer player : targets) {
                if (player == null) {
                    continue;
                }
                PopupPresentationContext.Context context = PopupPresentationContext.current();
                String playerName = player.getDisplayName().getString();
                String playerUuid = player.getUUID().toString();
                // Placeholders resolve against this player's name and UUID plus the presentation
                // context's NPC name and UUID; the text is limited again afterwards because
                // substitution can lengthen it past maxTextLength.
                PopupDefinition definitionForPlayer = definition.mapPresentationText(value -> PopupTextPlaceholders.resolve(value,
                                playerName, playerUuid, context.npcName(), context.npcUuid()))
                        .limitText(policy.maxTextLength());
                JsonObject rootObject = definitionForPlayer.root();
                rootObject.add("_runtimePolicy", runtimePolicy.deepCopy());
                rootObject.addProperty("_runtimePlaySound", playMappedSound);
                String definitionJson = GSON.toJson(rootObject);
                // Start time is the player's own level game time, so players in different levels
                // can get different values.
                long start = player.level().getGameTime();
                PopupNetwork.sendShow(player, key, start, definitionJson, guiJson);
                // Counts packets handed to the network, not popups confirmed on the client.
                sent++;
            }
        }
        return sent;
    }

    /**
     * The key is forwarded unchanged, and StopPacket.encode sends a null key as an empty one; the
     * count covers non-null players only.
     */
    public static int stop(Collection<ServerPlayer> targets, String key) {
        int sent = 0;
        if (targets != null) {
            for (ServerPlayer player : targets) {
                if (player != null) {
                    PopupNetwork.sendStop(player, key);
                    sent++;
                }
            }
        }
        return sent;
    }

    public static int clear(Collection<ServerPlayer> targets) {
        int sent = 0;
        if (targets != null) {
            for (ServerPlayer player : targets) {
                if (player != null) {
                    PopupNetwork.sendClear(player);
                    sent++;
                }
            }
        }
        return sent;
    }

    private static PopupDefinition loadDefinition(String path) {
        try {
            // The file name comes from PopupDefinition.jsonFile, given area_title.json as its
            // second argument.
            String loaded = ServerJsonStorage.load("popup_definition", PopupDefinition.jsonFile(path, "area_title.json"));
            JsonElement element = JsonParser.parseString(loaded);
            if (element == null || !element.isJsonObject()) {
                throw new IllegalArgumentException("Popup definition is not an object.");
            }
            return PopupDefinition.from(element.getAsJsonObject());
        } catch (Exception ex) {
            // Every failure, including the non-object check above, is rethrown as
            // IllegalArgumentException naming the path and the reason.
            throw new IllegalArgumentException("Unable to load popup definition: " + path + " (" + clean(ex) + ")");
        }
    }

    private static JsonObject loadGui(String path) {
        try {
            String loaded = ServerJsonStorage.load("gui", path);
            JsonElement element = JsonParser.parseString(loaded);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unable to load popup GUI: " + path + " (" + clean(ex) + ")");
        }
        // Reached when parsing succeeds but yields no object; it is thrown outside the try, so it
        // is not rewrapped.
        throw new IllegalArgumentException("Popup GUI is not an object: " + path);
    }

    private static String clean(Exception ex) {
        String message = ex == null ? "unknown" : ex.getMessage();
        // Uses the message, or the exception's simple class name when the message is null or
        // blank.
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }
}
