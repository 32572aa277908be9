/*
 * An invisible, physics-free entity tied to a block face that carries a remnant message, either
 * inline (text, style ranges, alignment) or as a message file name, along with a policy file name
 * and an owner name. All of these live in synched entity data, so clients receive the same values
 * the server holds. Placement fields are set by configure, and the save methods write every field
 * to one compound tag and restore it with defaults for blank or missing values. Right-clicking
 * opens the setter screen for editors holding the setter item and runs the view checks for
 * everyone else. A server-side tick check removes the entity once its anchor block turns to air.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.runtime.RemnantMsgRuntimeBridge;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class RemnantMsgEntity extends Entity {
    /**
     * Sentinel for "no anchor": configure stores it for a null anchor, and tick skips the air
     * check when the anchor equals it, so a real anchor at 0,0,0 is treated the same way.
     */
    private static final BlockPos ZERO_BLOCK = new BlockPos(0, 0, 0);
    private static final EntityDataAccessor<String> MESSAGE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MESSAGE_FILE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    /**
     * Holds a JSON array serialized as text; every write passes through
     * RichTextStyleSupport.normalize against the current message length.
     */
    private static final EntityDataAccessor<String> MESSAGE_STYLES = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MESSAGE_ALIGNMENT = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> POLICY_FILE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Direction> FACE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Reset to 0 by configure and on load, and written to the save tag under ExpiresGameTime.
     */
    private long expiresGameTime;

    public RemnantMsgEntity(EntityType<? extends RemnantMsgEntity> type, Level level) { super(type, level); this.noPhysics = true; this.setNoGravity(true); }

    /**
     * Null arguments fall back to the origin anchor, Direction.UP and an empty owner; the policy
     * file is always reset to default_policy.json, and the message fields are left untouched.
     */
    public void configure(BlockPos anchor, Direction face, String owner, RemnantMsgPolicy policy) {
        this.entityData.set(ANCHOR, anchor == null ? ZERO_BLOCK : anchor);
        this.entityData.set(FACE, face == null ? Direction.UP : face);
        this.entityData.set(OWNER, owner == null ? "" : owner);
        this.entityData.set(POLICY_FILE, "default_policy.json");
        this.expiresGameTime = 0L;
    }

    /**
     * These defaults are what a new entity holds before configure or a load runs; the "[]" styles
     * parse to an empty array in getMessageStyles.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MESSAGE, ""); builder.define(MESSAGE_FILE, ""); builder.define(MESSAGE_STYLES, "[]"); builder.define(MESSAGE_ALIGNMENT, TextBoxAlignment.LEFT.serializedName()); builder.define(POLICY_FILE, "default_policy.json"); builder.define(OWNER, ""); builder.define(FACE, Direction.UP); builder.define(ANCHOR, ZERO_BLOCK);
    }

    @Override public void tick() {
        super.tick();
        this.noPhysics = true; this.setNoGravity(true);
        // Runs on the server only, once every 40 ticks (every 2 seconds at 20 ticks per second),
        // to limit block lookups.
        if (!this.level().isClientSide() && this.tickCount % 40 == 0) {
            BlockPos anchor = getAnchorPos();
            // The entity discards itself when the anchored block is air, so breaking the block
            // removes the message on the next check.
            if (!ZERO_BLOCK.equals(anchor) && this.level().getBlockState(anchor).isAir()) this.discard();
        }
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!this.level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            ItemStack held = player.getItemInHand(hand);
            // The setter screen needs both the setter item in the used hand and edit permission;
            // an editor with an empty hand, or any other player, goes through openFor instead.
            if (RemnantMsgSetterItem.isSetter(held) && LorvifenGameEditorUtil.canEdit(player)) RemnantMsgNetwork.openSetter(serverPlayer, this); else this.openFor(serverPlayer);
        }
        // The client reports SUCCESS for the hand swing and the server CONSUME; all real work
        // happens in the server branch above.
        return this.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    /**
     * Only an attack from a player with edit permission removes the entity; every other hit
     * returns false and leaves it unharmed.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        Entity attacker = sourceEntity(source);
        if (!this.level().isClientSide() && attacker instanceof Player player && LorvifenGameEditorUtil.canEdit(player)) { this.discard(); return true; }
        return false;
    }

    private void openFor(ServerPlayer player) {
        RemnantMsgDefinition definition = this.definition();
        // View conditions are checked first; on failure the player gets a system line and no
        // actions run and no view opens.
        if (!RemnantMsgRuntimeBridge.canView(player, null, definition)) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] remnant message conditions failed."), false);
            return;
        }
        // Actions run before the view opens and receive the raw message file name, which may be
        // blank for inline messages.
        RemnantMsgRuntimeBridge.runViewActions(player, null, definition, getMessageFile());
        RemnantMsgNetwork.openView(player, this, definition);
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = DrmNbt.read(input);
        // Order matters: setMessage runs before setMessageStylesJson, so the loaded styles are
        // normalized against the loaded message length rather than the previous one. A blank
        // PolicyFile becomes default_policy.json, and an unknown Face becomes UP.
        this.setMessage(tag.getStringOr("Message", "")); this.setMessageFile(tag.getStringOr("MessageFile", "")); this.setMessageStylesJson(tag.getStringOr("MessageStyles", "")); this.setMessageAlignment(TextBoxAlignment.from(tag.getStringOr("MessageAlignment", ""), TextBoxAlignment.LEFT)); this.entityData.set(POLICY_FILE, tag.getStringOr("PolicyFile", "").isBlank() ? "default_policy.json" : tag.getStringOr("PolicyFile", "")); this.entityData.set(OWNER, tag.getStringOr("Owner", "")); Direction face = directionByName(tag.getStringOr("Face", "")); this.entityData.set(FACE, face == null ? Direction.UP : face);
        // Tag type 4 is a long tag; if Anchor is absent or of another type, the current anchor
        // (the origin by default) is kept.
        if (DrmNbt.contains(tag, "Anchor", 4)) this.entityData.set(ANCHOR, BlockPos.of(tag.getLongOr("Anchor", 0L)));
        this.expiresGameTime = 0L;
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // The face is stored by its lowercase name and the anchor as BlockPos.asLong, which are
        // the forms readAdditionalSaveData parses back.
        tag.putString("Message", getMessage()); tag.putString("MessageFile", getMessageFile()); tag.putString("MessageStyles", this.entityData.get(MESSAGE_STYLES)); tag.putString("MessageAlignment", getMessageAlignment().serializedName()); tag.putString("PolicyFile", getPolicyFile()); tag.putString("Owner", getOwnerName()); tag.putString("Face", directionName(getAttachFace())); tag.putLong("Anchor", getAnchorPos().asLong()); tag.putLong("ExpiresGameTime", this.expiresGameTime); DrmNbt.write(output, tag);
    }

    public boolean isAlwaysTicking() { return true; }
    @Override public boolean shouldBeSaved() { return true; }
    public void sendSystemMessage(Component component) { }
    public boolean acceptsSuccess() { return false; }
    public boolean acceptsFailure() { return false; }
    public boolean shouldInformAdmins() { return false; }
    @Override public Component getName() { return LorvifenGameEditorText.literal("Remnant Message"); }

    /**
     * A non-blank message file wins; if storage returns nothing for it, or the name is blank, the
     * inline fields are used. For example, the file "intro.json" with no stored file yields the
     * inline definition.
     */
    public RemnantMsgDefinition definition() { return !getMessageFile().isBlank() ? RemnantMsgStorage.loadMessage(getMessageFile()).orElseGet(() -> RemnantMsgDefinition.from(embeddedRoot())) : RemnantMsgDefinition.from(embeddedRoot()); }
    /**
     * Starts from the defaults under the id "embedded_message", overlays the inline text, styles
     * and alignment, and turns off the use-condition, message-condition and message-action
     * switches for inline messages.
     */
    private JsonObject embeddedRoot() { JsonObject root = RemnantMsgDefinition.defaults("embedded_message"); root.addProperty("message", getMessage()); root.add("messageStyles", getMessageStyles()); root.addProperty(TextBoxAlignment.key("message"), getMessageAlignment().serializedName()); root.addProperty("useConditionsEnabled", false); root.addProperty("messageConditionsEnabled", false); root.addProperty("messageActionsEnabled", false); return root; }

    public String getMessage() { return this.entityData.get(MESSAGE); }
    /**
     * After the text changes, the current styles are stored again so they are renormalized against
     * the new length.
     */
    public void setMessage(String message) { this.entityData.set(MESSAGE, message == null ? "" : message); this.setMessageStyles(this.getMessageStyles()); }
    /**
     * A non-array value is treated as an empty array before normalizing; any parse exception
     * returns a bare empty array.
     */
    public JsonArray getMessageStyles() { try { JsonElement parsed = JsonParser.parseString(this.entityData.get(MESSAGE_STYLES)); return RichTextStyleSupport.normalize(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray(), getMessage().length()); } catch (RuntimeException ignored) { return new JsonArray(); } }
    public void setMessageStyles(JsonArray styles) { this.entityData.set(MESSAGE_STYLES, RichTextStyleSupport.normalize(styles, getMessage().length()).toString()); }
    public TextBoxAlignment getMessageAlignment() { return TextBoxAlignment.from(this.entityData.get(MESSAGE_ALIGNMENT), TextBoxAlignment.LEFT); }
    public void setMessageAlignment(TextBoxAlignment alignment) { this.entityData.set(MESSAGE_ALIGNMENT, (alignment == null ? TextBoxAlignment.LEFT : alignment).serializedName()); }
    /**
     * Null or blank input is parsed as "[]"; invalid JSON stores an empty style list instead of
     * throwing during load.
     */
    private void setMessageStylesJson(String json) { try { JsonElement parsed = JsonParser.parseString(json != null && !json.isBlank() ? json : "[]"); this.setMessageStyles(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray()); } catch (RuntimeException ignored) { this.setMessageStyles(new JsonArray()); } }
    public String getMessageFile() { return this.entityData.get(MESSAGE_FILE); }
    /**
     * Names are trimmed, so " a.json " and "a.json" refer to the same file.
     */
    public void setMessageFile(String fileName) { this.entityData.set(MESSAGE_FILE, fileName == null ? "" : fileName.trim()); }
    public String getPolicyFile() { return this.entityData.get(POLICY_FILE); }
    /**
     * Null or blank falls back to default_policy.json, so the policy file is never empty.
     */
    public void setPolicyFile(String fileName) { this.entityData.set(POLICY_FILE, fileName == null || fileName.isBlank() ? "default_policy.json" : fileName.trim()); }
    public String getOwnerName() { return this.entityData.get(OWNER); }
    public Direction getAttachFace() { return this.entityData.get(FACE); }
    public BlockPos getAnchorPos() { return this.entityData.get(ANCHOR); }

    private static Entity sourceEntity(DamageSource source) { return source == null ? null : source.getEntity(); }
    /**
     * Matching ignores case and surrounding spaces, so " North " resolves to NORTH; blank or
     * unrecognized text such as "sideways" resolves to UP.
     */
    private static Direction directionByName(String value) { String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT); if (clean.isBlank()) return Direction.UP; for (Direction direction : Direction.values()) if (directionName(direction).equals(clean) || direction.name().equalsIgnoreCase(clean)) return direction; return Direction.UP; }
    private static String directionName(Direction direction) { return (direction == null ? Direction.UP : direction).name().toLowerCase(Locale.ROOT); }
}
