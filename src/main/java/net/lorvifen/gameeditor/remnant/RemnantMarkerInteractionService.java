/*
 * Handles the server side of remnant message markers. A click on a marker block goes either to the
 * setter editor or to the read-only view. A setter submission becomes a stored message file plus
 * an updated marker record. Records come from RemnantMarkerSavedData for the level, message
 * content is read through RemnantMsgDefinitionCache and written through RemnantMsgStorage, and
 * each write path ends by invalidating the cached definition for the file it touched. Edit rights
 * come from LorvifenGameEditorUtil.canEdit and, when saving, from the marker's policy. The
 * saveFromSetter overloads only fill in defaults and end in the thirteen-argument form, which does
 * the work.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.runtime.RemnantMsgRuntimeBridge;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

public final class RemnantMarkerInteractionService {
    private RemnantMarkerInteractionService() {
    }

    /**
     * Handles a right-click on a marker block. Missing arguments give PASS so other handlers may
     * act. Once the arguments are present the click is always CONSUME, even when no record exists
     * at the position, so the click is not passed on.
     */
    public static InteractionResult use(ServerLevel level, BlockPos markerPos, ServerPlayer player, InteractionHand hand) {
        if (level == null || markerPos == null || player == null) {
            return InteractionResult.PASS;
        }
        // Cleanup at this position runs before the lookup, so the record read below reflects its
        // outcome.
        RemnantMarkerRemovalService.cleanupMarkerAt(level, markerPos);
        RemnantMarkerRecord record = RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), markerPos);
        if (record == null) {
            return InteractionResult.CONSUME;
        }
        // ensure may return a different record when the stored appearance needs syncing. The
        // reference comparison detects that, and only then is the new record persisted and used
        // for the rest of the click.
        RemnantMarkerRecord synced = RemnantMarkerAppearanceService.ensure(level, record);
        if (synced != record) {
            RemnantMarkerSavedData.get(level).upsert(synced);
            record = synced;
        }

        ItemStack held = player.getItemInHand(hand);
        // Opening the setter needs both the setter item in the used hand and edit rights; a setter
        // item held by a non-editor falls through to the plain view.
        if (RemnantMsgSetterItem.isSetter(held) && LorvifenGameEditorUtil.canEdit(player)) {
            RemnantMsgNetwork.openSetter(player, record);
        } else {
            openView(player, record);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Used by placement when a marker already exists or was just placed. editRequested still needs
     * edit rights to take effect; otherwise the view opens.
     */
    public static void openExisting(ServerPlayer player, RemnantMarkerRecord record, boolean editRequested) {
        if (player == null || record == null) {
            return;
        }
        if (editRequested && LorvifenGameEditorUtil.canEdit(player)) {
            RemnantMsgNetwork.openSetter(player, record);
        } else {
            openView(player, record);
        }
    }

    public static void openView(ServerPlayer player, RemnantMarkerRecord record) {
        if (player == null || record == null) {
            return;
        }
        RemnantMsgDefinition definition = definition(record);
        // Both runtime bridge calls receive null as their second argument. When the view
        // conditions fail, the player gets a system message and neither the view actions nor the
        // screen run.
        if (!RemnantMsgRuntimeBridge.canView(player, null, definition)) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] remnant message conditions failed."), false);
            return;
        }
        // View actions run before the screen is sent and are given the record's message file.
        RemnantMsgRuntimeBridge.runViewActions(player, null, definition, record.messageFile());
        RemnantMsgNetwork.openView(player, record, definition);
    }

    public static boolean saveFromSetter(
            ServerPlayer sender,
            ServerLevel level,
            RemnantMarkerRecord current,
            String message,
            String requestedMessageFile,
            String requestedPolicyFile
    ) {
        // Keeps the marker's current appearance by copying type, id, scale, billboard and item
        // transform from current. A null current gets defaults ("default", empty id, scale 1.0),
        // but the final overload then returns false anyway.
        return saveFromSetter(
                sender,
                level,
                current,
                message,
                requestedMessageFile,
                requestedPolicyFile,
                current == null ? "default" : current.appearanceType(),
                current == null ? "" : current.appearanceId(),
                current == null ? 1.0F : current.appearanceScale(),
                current == null ? "" : current.appearanceBillboard(),
                current == null ? "" : current.appearanceItemTransform()
        );
    }

    public static boolean saveFromSetter(
            ServerPlayer sender,
            ServerLevel level,
            RemnantMarkerRecord current,
            String message,
            String requestedMessageFile,
            String requestedPolicyFile,
            String appearanceType,
            String appearanceId
    ) {
        // Takes a new appearance type and id while keeping scale, billboard and item transform
        // from current.
        return saveFromSetter(
                sender,
                level,
                current,
                message,
                requestedMessageFile,
                requestedPolicyFile,
                appearanceType,
                appearanceId,
                current == null ? 1.0F : current.appearanceScale(),
                current == null ? "" : current.appearanceBillboard(),
                current == null ? "" : current.appearanceItemTransform()
        );
    }

    public static boolean saveFromSetter(
            ServerPlayer sender,
            ServerLevel level,
            RemnantMarkerRecord current,
            String message,
            String requestedMessageFile,
            String requestedPolicyFile,
            String appearanceType,
            String appearanceId,
            float appearanceScale,
            String appearanceBillboard,
            String appearanceItemTransform
    ) {
        // Passes null for the message styles.
        return saveFromSetter(
                sender,
                level,
                current,
                message,
                requestedMessageFile,
                requestedPolicyFile,
                appearanceType,
                appearanceId,
                appearanceScale,
                appearanceBillboard,
                appearanceItemTransform,
                null
        );
    }

    public static boolean saveFromSetter(
            ServerPlayer sender,
            ServerLevel level,
            RemnantMarkerRecord current,
            String message,
            String requestedMessageFile,
            String requestedPolicyFile,
            String appearanceType,
            String appearanceId,
            float appearanceScale,
            String appearanceBillboard,
            String appearanceItemTransform,
            JsonArray requestedMessageStyles
    ) {
        // Defaults the message alignment to LEFT.
        return saveFromSetter(
                sender,
                level,
                current,
                message,
                requestedMessageFile,
                requestedPolicyFile,
                appearanceType,
                appearanceId,
                appearanceScale,
                appearanceBillboard,
                appearanceItemTransform,
                requestedMessageStyles,
                TextBoxAlignment.LEFT
        );
    }

    /**
     * Non-editors keep the marker's own policy, whatever they request, and are refused when that
     * policy disallows general use. Appearance is validated before any file is written,
     * so a bad model id leaves storage untouched.
     */
    public static boolean saveFromSetter(
            ServerPlayer sender,
            ServerLevel level,
            RemnantMarkerRecord current,
            String message,
            String requestedMessageFile,
            String requestedPolicyFile,
            String appearanceType,
            String appearanceId,
            float appearanceScale,
            String appearanceBillboard,
            String appearanceItemTransform,
            JsonArray requestedMessageStyles,
            TextBoxAlignment requestedMessageAlignment
    ) {
        // Without a current record there is nothing to update, so the save fails before any
        // permission check or file work.
        if (sender == null || level == null || current == null) {
            return false;
        }
        boolean admin = LorvifenGameEditorUtil.canEdit(sender);
        // An editor's requested policy name is cut to a bare file name by cleanShort, e.g.
        // "../policies/strict.json" becomes "strict.json", and an empty request falls back to
        // default_policy.json.
        String policyFile = admin ? cleanShort(requestedPolicyFile, "default_policy.json") : current.policyFile();
        RemnantMsgPolicy policy = RemnantMsgPolicyCache.load(policyFile);
        if (!admin && !policy.generalUseAllowed()) {
            return false;
        }
        RemnantMarkerAppearanceService.AppearanceRequest appearance = RemnantMarkerAppearanceService.validate(
                appearanceType,
                appearanceId,
                appearanceScale,
                appearanceBillboard,
                appearanceItemTransform
        );
        if (appearance == null) {
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] invalid remnant marker model id."), false);
            return false;
        }

        // For non-editors, or when the policy disallows JSON files for editors, this cleaned name
        // is discarded and replaced by the generated per-marker file below.
        String messageFile = cleanShort(requestedMessageFile, "");
        // The text is cut to the policy limit as clamped by cleanMessage. The styles are then
        // normalized against that cut length rather than the raw one.
        String cleanMessage = cleanMessage(message, policy.maxMessageLength());
        JsonArray cleanMessageStyles = RichTextStyleSupport.normalize(requestedMessageStyles, cleanMessage.length());
        try {
            // Only an editor whose policy allows JSON, and who names a file, updates that named
            // file and keeps the name it returns. Every other save goes to the generated file
            // marker_<id>.json derived from the marker id.
            if (admin && policy.adminCanUseJson() && !messageFile.isBlank()) {
                messageFile = RemnantMsgStorage.updateMessageText(messageFile, cleanMessage, cleanMessageStyles, requestedMessageAlignment);
            } else {
                messageFile = materializeMessage(current.id(), cleanMessage, cleanMessageStyles, requestedMessageAlignment, policy);
            }
        } catch (IOException exception) {
            // A failed write leaves the saved record unchanged, because the new record is only
            // built and upserted after this block.
            DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] remnant message file save failed."), false);
            return false;
        }

        // Rebuilt from current with only messageFile and policyFile replaced. The old appearance
        // fields are carried over here and then overridden by apply with the validated request.
        RemnantMarkerRecord next = new RemnantMarkerRecord(
                current.id(),
                current.dimension(),
                current.markerPos(),
                current.anchorPos(),
                current.face(),
                current.owner(),
                current.ownerName(),
                messageFile,
                policyFile,
                current.createdGameTime(),
                current.appearanceType(),
                current.appearanceId(),
                current.appearanceScale(),
                current.appearanceBillboard(),
                current.appearanceItemTransform(),
                current.visualEntityId()
        );
        // apply may return a different instance, so the returned value is the one stored.
        next = RemnantMarkerAppearanceService.apply(level, next, appearance);
        RemnantMarkerSavedData.get(level).upsert(next);
        // materializeMessage already invalidates its own file; this call also covers the
        // updateMessageText path, so the next read gets the new text.
        RemnantMsgDefinitionCache.invalidate(messageFile);
        DrmMinecraft.message(sender, LorvifenGameEditorText.literal("[system] remnant message saved."), false);
        return true;
    }

    public static RemnantMsgDefinition definition(RemnantMarkerRecord record) {
        // Message content always comes through the definition cache, which is why each save path
        // invalidates the file it wrote.
        return RemnantMsgDefinitionCache.forRecord(record);
    }

    public static String messageForEditor(RemnantMarkerRecord record) {
        // The setter screen gets the text from the cached definition of the record's message file,
        // not from a field of the record.
        return definition(record).message();
    }

    public static String materializeMessage(UUID markerId, String text, RemnantMsgPolicy policy) throws IOException {
        // Convenience forms for callers with plain text, such as migration; they pass null styles
        // and LEFT alignment.
        return materializeMessage(markerId, text, null, policy);
    }

    public static String materializeMessage(UUID markerId, String text, JsonArray messageStyles, RemnantMsgPolicy policy) throws IOException {
        return materializeMessage(markerId, text, messageStyles, TextBoxAlignment.LEFT, policy);
    }

    /**
     * Writes a generated message file for one marker and returns its name. A null policy loads
     * default_policy.json, so a length limit still applies. The same markerId always targets the
     * same file name, while a null markerId yields a new random name on each call.
     */
    public static String materializeMessage(UUID markerId, String text, JsonArray messageStyles, TextBoxAlignment messageAlignment, RemnantMsgPolicy policy) throws IOException {
        RemnantMsgPolicy safePolicy = policy == null ? RemnantMsgPolicyCache.load("default_policy.json") : policy;
        String messageFile = generatedMessageFile(markerId);
        String cleanMessage = cleanMessage(text, safePolicy.maxMessageLength());
        // The text is truncated before styles are normalized. When called from saveFromSetter with
        // the same policy, this second cleanMessage pass leaves the already-cut text unchanged.
        RemnantMsgStorage.saveMessage(messageFile, generatedMessageRoot(markerId, cleanMessage, RichTextStyleSupport.normalize(messageStyles, cleanMessage.length()), messageAlignment));
        RemnantMsgDefinitionCache.invalidate(messageFile);
        return messageFile;
    }

    private static JsonObject generatedMessageRoot(UUID markerId, String text, JsonArray messageStyles, TextBoxAlignment messageAlignment) {
        // Starts from the definition defaults for the generated id and overrides name, message,
        // styles and alignment. Styles are deep-copied, so later changes to the caller's array
        // don't alter the saved JSON. Null text becomes an empty message and null alignment
        // becomes LEFT.
        JsonObject root = RemnantMsgDefinition.defaults(generatedMessageId(markerId));
        root.addProperty("name", "Marker " + shortId(markerId));
        root.addProperty("message", text == null ? "" : text);
        root.add("messageStyles", messageStyles == null ? new JsonArray() : messageStyles.deepCopy());
        root.addProperty(TextBoxAlignment.key("message"), (messageAlignment == null ? TextBoxAlignment.LEFT : messageAlignment).serializedName());
        return root;
    }

    private static String generatedMessageFile(UUID markerId) {
        return generatedMessageId(markerId) + ".json";
    }

    private static String generatedMessageId(UUID markerId) {
        // Example: marker id 123e4567-e89b-12d3-a456-426614174000 gives
        // marker_123e4567_e89b_12d3_a456_426614174000, and generatedMessageFile appends .json.
        // Locale.ROOT keeps lowercasing independent of the server locale.
        String raw = markerId == null ? UUID.randomUUID().toString() : markerId.toString();
        return "marker_" + raw.replace("-", "_").toLowerCase(Locale.ROOT);
    }

    private static String shortId(UUID markerId) {
        String raw = markerId == null ? "" : markerId.toString();
        // The display name uses the first eight characters, e.g. "Marker 123e4567"; a null id
        // gives "Marker " with nothing after it.
        return raw.length() <= 8 ? raw : raw.substring(0, 8);
    }

    private static String cleanMessage(String raw, int maxLength) {
        String value = raw == null ? "" : raw;
        // The policy limit is clamped to 64..8192: a policy maximum of 20 still allows 64
        // characters, and 10000 is capped at 8192. Length is counted in Java chars.
        int limit = Math.max(64, Math.min(8192, maxLength));
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    private static String cleanShort(String raw, String fallback) {
        // Reduces a requested file name to its last path segment and turns any character other
        // than letters, digits, underscore, dot and hyphen into an underscore. For example, "
        // notes\my file.json" becomes "my_file.json". Null input, or a result that is blank such
        // as from "dir/", yields the fallback.
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        return value.isBlank() ? fallback : value;
    }
}
