// Stand-in for CustomNPCs' DataDisplay: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import noppes.npcs.controllers.data.Availability;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * How an NPC looks: name, title, skin (skinType 0 texture, 1 player, 2 url), cape, overlay, model (an
 * entity type id, blank for the NPC's own), size (5 is normal), tint, name/boss bar modes, visibility
 * (0 visible, 1 invisible) and availability.
 */
public class DataDisplay {
    private final EntityNPCInterface npc;
    public final Availability availability = new Availability();
    public int skinType;
    private String name = "";
    private String title = "";
    private String skinTexture = "";
    private String url = "";
    private String skinPlayer = "";
    private String capeTexture = "";
    private String overlayTexture = "";
    private String model = "";
    private int showName;
    private int size = 5;
    private int tint = 0xFFFFFF;
    private int bossbar;
    private int hitboxState;
    private int visible;
    private boolean livingAnimation = true;
    private boolean showLayers = true;
    private boolean overlayGlowing;

    public DataDisplay(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title == null ? "" : title; }
    public String getSkinTexture() { return skinTexture; }
    public void setSkinTexture(String texture) { this.skinTexture = texture == null ? "" : texture; }
    public String getSkinUrl() { return url; }
    public void setSkinUrl(String url) { this.url = url == null ? "" : url; }
    public String getSkinPlayer() { return skinPlayer; }
    public void setSkinPlayer(String player) { this.skinPlayer = player == null ? "" : player; }
    public String getCapeTexture() { return capeTexture; }
    public void setCapeTexture(String texture) { this.capeTexture = texture == null ? "" : texture; }
    public String getOverlayTexture() { return overlayTexture; }
    public void setOverlayTexture(String texture) { this.overlayTexture = texture == null ? "" : texture; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model == null ? "" : model; }
    public int getShowName() { return showName; }
    public void setShowName(int showName) { this.showName = showName; }
    public int getTint() { return tint; }
    public void setTint(int tint) { this.tint = tint; }
    public int getBossbar() { return bossbar; }
    public void setBossbar(int bossbar) { this.bossbar = bossbar; }
    public int getHitboxState() { return hitboxState; }
    public void setHitboxState(int hitboxState) { this.hitboxState = hitboxState; }
    public boolean getHasLivingAnimation() { return livingAnimation; }
    public void setHasLivingAnimation(boolean livingAnimation) { this.livingAnimation = livingAnimation; }
    public boolean getShowLayers() { return showLayers; }
    public void setShowLayers(boolean showLayers) { this.showLayers = showLayers; }
    public boolean getOverlayGlowing() { return overlayGlowing; }
    public void setOverlayGlowing(boolean overlayGlowing) { this.overlayGlowing = overlayGlowing; }
    public int getVisible() { return visible; }
    public void setVisible(int visible) { this.visible = visible; }

    public int getSize() {
        return size;
    }

    /** The NPC's dimensions follow its size. */
    public void setSize(int size) {
        // The size is stored as given, with no limit; CustomNPCs keeps an NPC's size between 1 and
        // 30.
        this.size = size;
        npc.refreshDimensions();
    }

    /** Whether this player is sent the NPC: it must not be invisible and must be available to them. */
    public boolean isVisibleTo(ServerPlayer player) {
        return visible != 1 && availability.isAvailable(player);
    }

    public void save(CompoundTag tag) {
        tag.putString("Name", name);
        tag.putString("Title", title);
        tag.putInt("SkinType", skinType);
        tag.putString("Texture", skinTexture);
        tag.putString("SkinUrl", url);
        tag.putString("SkinUsername", skinPlayer);
        tag.putString("CloakTexture", capeTexture);
        tag.putString("GlowTexture", overlayTexture);
        tag.putString("Model", model);
        tag.putInt("ShowName", showName);
        tag.putInt("Size", size);
        tag.putInt("Tint", tint);
        tag.putInt("BossBar", bossbar);
        tag.putInt("HitboxState", hitboxState);
        tag.putInt("Visible", visible);
        tag.putBoolean("LivingAnimation", livingAnimation);
        tag.putBoolean("ShowLayers", showLayers);
        tag.putBoolean("OverlayGlowing", overlayGlowing);
        availability.save(tag);
    }

    public void load(CompoundTag tag) {
        name = tag.getStringOr("Name", name);
        title = tag.getStringOr("Title", title);
        skinType = tag.getIntOr("SkinType", skinType);
        skinTexture = tag.getStringOr("Texture", skinTexture);
        url = tag.getStringOr("SkinUrl", url);
        skinPlayer = tag.getStringOr("SkinUsername", skinPlayer);
        capeTexture = tag.getStringOr("CloakTexture", capeTexture);
        overlayTexture = tag.getStringOr("GlowTexture", overlayTexture);
        model = tag.getStringOr("Model", model);
        showName = tag.getIntOr("ShowName", showName);
        size = tag.getIntOr("Size", size);
        tint = tag.getIntOr("Tint", tint);
        bossbar = tag.getIntOr("BossBar", bossbar);
        hitboxState = tag.getIntOr("HitboxState", hitboxState);
        visible = tag.getIntOr("Visible", visible);
        livingAnimation = tag.getBooleanOr("LivingAnimation", livingAnimation);
        showLayers = tag.getBooleanOr("ShowLayers", showLayers);
        overlayGlowing = tag.getBooleanOr("OverlayGlowing", overlayGlowing);
        availability.load(tag);
        npc.refreshDimensions();
    }
}
