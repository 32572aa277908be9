package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.components.Button;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    @Override
    public boolean charTyped(char c, int modifiers) {
        // An open dropdown gets typed characters first. An open description style popup then
        // swallows them before the focused widget sees them.
        if (EditorDropdownLayer.character(this)) return true;
        if (descriptionStyleOpen()) return true;
        return super.charTyped(c, modifiers);
    }

    /**
     * Dropdowns are closed before the screen is torn down.
     */
    @Override public void removed() { EditorDropdownLayer.close(this); super.removed(); }

    /**
     * Turns value into whole units plus one decimal digit. The digit is cut off, not rounded: 1999
     * with unit 1000 and "k" gives "1.9k". The digit is dropped when it is 0 or when whole is 100
     * or more: 1000 gives "1k", 123456 gives "123k". value * 10 must stay within long range.
     */
    private static String compactUnit(long value, long unit, String suffix) {
        long whole = value / unit;
        long decimal = value * 10L / unit % 10L;
        return whole < 100L && decimal != 0L ? whole + "." + decimal + suffix : whole + suffix;
    }

    private void clearScreenWidgets() {
        clearWidgets();
        // Focus is cleared with the widgets so keys do not go to a widget that is no longer on
        // screen.
        setFocused(null);
    }

    private static final class ShopItem {
        String productId;String itemId; int count; int price; int stock; int maxStock;
        boolean restockEnabled; int restockIntervalTicks; int restockAmount; long nextRestockGameTime;
        String action; String nbt; String name; boolean nameTranslationKey; String descriptionKey; boolean descriptionTranslationKey; String description; ShopCurrencySpec.Mode currencyMode; ShopCurrencySpec.Kind currencyKind; String currencyItem; String currencyItemNbt; String currencyId; JsonObject source;

        /**
         * The short constructors set maxStock to stock and use a 24000-tick restock interval.
         * Restock is on only for a stock of 0 or more. A negative stock gives restock amount 0.
         */
        ShopItem(String itemId, int count, int price, int stock, String action) { this("", itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, "", "", false, "", ""); }

        ShopItem(String itemId, int count, int price, int stock, String action, String nbt) { this("", itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, nbt, "", false, "", ""); }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt) { this(productId, itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, nbt, "", false, "", ""); }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt, String descriptionKey, String description) { this(productId, itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, nbt, "", false, descriptionKey, description); }

        ShopItem(String productId, String itemId, int count, int price, int stock, int maxStock, boolean restockEnabled, int restockIntervalTicks, int restockAmount, long nextRestockGameTime, String action, String nbt, String name, boolean nameTranslationKey, String descriptionKey, String description) {
            this(productId,itemId,count,price,stock,maxStock,restockEnabled,restockIntervalTicks,restockAmount,nextRestockGameTime,action,nbt,name,nameTranslationKey,descriptionKey,description,ShopCurrencySpec.Mode.INHERIT,ShopCurrencySpec.Kind.NONE,"","","",new JsonObject());
        }

        /**
         * Null strings become "", and null currency mode and kind become INHERIT and NONE.
         * normalizeRestockFields runs as soon as the restock fields are set. source is
         * deep-copied, so later edits here do not reach the caller's object. Either translation
         * flag is forced true when the text looks like a key. The description flag is also forced
         * true by a non-blank descriptionKey or a true flag in source.
         */
        ShopItem(String productId, String itemId, int count, int price, int stock, int maxStock, boolean restockEnabled, int restockIntervalTicks, int restockAmount, long nextRestockGameTime, String action, String nbt, String name, boolean nameTranslationKey, String descriptionKey, String description, ShopCurrencySpec.Mode currencyMode, ShopCurrencySpec.Kind currencyKind, String currencyItem, String currencyItemNbt, String currencyId, JsonObject source) { this.productId = productId == null ? "" : productId; this.itemId=itemId; this.count=count; this.price=price; this.stock=stock; this.maxStock=maxStock; this.restockEnabled=restockEnabled; this.restockIntervalTicks=restockIntervalTicks; this.restockAmount=restockAmount; this.nextRestockGameTime=nextRestockGameTime; normalizeRestockFields(this); this.action = action == null ? "" : action; this.nbt = nbt == null ? "" : nbt; this.name = name == null ? "" : name; this.nameTranslationKey = nameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(this.name); this.descriptionKey = descriptionKey == null ? "" : descriptionKey; this.description = description == null ? "" : description; this.currencyMode = currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : currencyMode; this.currencyKind = currencyKind == null ? ShopCurrencySpec.Kind.NONE : currencyKind; this.currencyItem = currencyItem == null ? "" : currencyItem; this.currencyItemNbt = currencyItemNbt == null ? "" : currencyItemNbt; this.currencyId = currencyId == null ? "" : currencyId; this.source = source == null ? new JsonObject() : source.deepCopy(); this.descriptionTranslationKey = ShopDocument.boolValue(this.source,"descriptionTranslationKey",false) || !this.descriptionKey.isBlank() || LorvifenGameEditorText.looksLikeTranslationKey(this.description); }

        /**
         * The copy has no identity: productId is blank and "productId" and "id" are removed from
         * its source. The current descriptionTranslationKey is written into the source first
         * because the constructor reads it from there. That way a true flag set after construction
         * survives the copy.
         */
        ShopItem copy(){
            JsonObject copiedSource = source == null ? new JsonObject() : source.deepCopy();
            copiedSource.addProperty("descriptionTranslationKey", descriptionTranslationKey);
            copiedSource.remove("productId"); copiedSource.remove("id");
            return new ShopItem("",itemId,count,price,stock,maxStock,restockEnabled,restockIntervalTicks,restockAmount,nextRestockGameTime,action,nbt,name,nameTranslationKey,descriptionKey,description,currencyMode,currencyKind,currencyItem,currencyItemNbt,currencyId,copiedSource);
        }
    }

    private String currencyMode = "item", currencyItemNbt = "", currencyId = "";
    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {}

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {}

    private record MetricCell(int labelX, int fieldX, int fieldW) {}

    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {}

    private record ShopRootFormLayout(int identitySectionY, int shopIdY, int titleY, int guiY, int guiPathY, int tradeSectionY, int currencyY, int currencyDetailY, int tradeModeY, int displayY, int selectedSectionY, int detailsViewportY, int itemBaseY) {}

    private record ShopItemFormLayout(int itemSectionY, int itemIdY, int nameY, int offerSectionY, int metricsY, int paymentSectionY, int paymentY, int paymentNbtY, int effectiveY, int restockSectionY, int timeModeY, int restockY, int contentSectionY, int nbtY, int descriptionY, int contentHeight, MetricGrid metrics) {}

    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        /**
         * Width and height are kept at least 1 so the clip never has an empty area.
         */
        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * Zero or negative sizes of the tested widget count as 1.
         */
        boolean fullyContains(int otherX, int otherY, int otherWidth, int otherHeight) {
            return otherX >= x
                    && otherY >= y
                    && otherX + Math.max(1, otherWidth) <= x + width
                    && otherY + Math.max(1, otherHeight) <= y + height;
        }
    }

    /**
     * Edges are inclusive, so a point on the shared border of two adjacent rows lies in both.
     */
    private record ItemRow(int x,int y,int width,int height,int index){ boolean contains(double mx,double my){return mx>=x&&mx<=x+width&&my>=y&&my<=y+height;} }

    private record InventorySlotHit(int x,int y,int width,int height,int index){boolean contains(double mx,double my){return mx>=x&&mx<=x+width&&my>=y&&my<=y+height;}}
    private record PreviewItemRow(int x,int y,int width,int height,int index){boolean contains(double mx,double my){return mx>=x&&mx<=x+width&&my>=y&&my<=y+height;}}

    private record ShopFileRow(int x,int y,int width,int height,int index){boolean contains(double mx,double my){return mx>=x&&mx<=x+width&&my>=y&&my<=y+height;}}

    private record CurrencyRow(int x,int y,int width,int height,int index){boolean contains(double mx,double my){return mx>=x&&mx<=x+width&&my>=y&&my<=y+height;}}

    private record PreviewRect(int x,int y,int w,int h){}

    private record PreviewFrame(int x,int y,int width,int height,double scale){
        /**
         * Maps stage coordinates into the frame. Width and height never drop below 1 pixel after
         * scaling.
         */
        PreviewRect rect(PreviewGuiElement element){ return new PreviewRect(x+(int)Math.round(element.x*scale), y+(int)Math.round(element.y*scale), Math.max(1,(int)Math.round(element.w*scale)), Math.max(1,(int)Math.round(element.h*scale))); }
    }

    /**
     * Stage size comes from "stage" and defaults to 800x450. Width is clamped to 320-1600 and
     * height to 240-1200. Elements that are not objects are skipped. The rest are sorted by
     * ascending z, and the stable sort keeps file order among equal z.
     */
    private static final class PreviewShopGui {
        private final int stageWidth; private final int stageHeight; private final java.util.List<PreviewGuiElement> elements;
        private PreviewShopGui(int stageWidth,int stageHeight,java.util.List<PreviewGuiElement> elements){this.stageWidth=Math.max(1,stageWidth); this.stageHeight=Math.max(1,stageHeight); this.elements=elements==null?java.util.List.of():java.util.List.copyOf(elements);}
        /**
         * Fits the stage inside the box and centres it. The scale is clamped to 0.05-6.0. Example:
         * an 800x450 stage in a 400x300 box gives scale min(0.5, 0.667) = 0.5, a 400x225 frame,
         * and a y offset of 37.
         */
        private PreviewFrame frame(int x,int y,int width,int height){ double scale=Math.min((double)width/stageWidth,(double)height/stageHeight); scale=Math.max(0.05,Math.min(6.0,scale)); int frameW=Math.max(1,(int)Math.round(stageWidth*scale)); int frameH=Math.max(1,(int)Math.round(stageHeight*scale)); return new PreviewFrame(x+Math.max(0,(width-frameW)/2), y+Math.max(0,(height-frameH)/2), frameW, frameH, scale); }
        // Search bars tagged with a different shop section than the requested mode are left out.
        private static PreviewShopGui fromJson(JsonObject root,String mode){ if(root==null)return null; JsonObject stage=ShopDocument.object(root,"stage"); int stageWidth=NpcShopEditorScreen.clamp(ShopDocument.intValue(stage,"width",800),320,1600); int stageHeight=NpcShopEditorScreen.clamp(ShopDocument.intValue(stage,"height",450),240,1200); java.util.List<PreviewGuiElement>elements=new java.util.ArrayList<>(); for(JsonElement element:ShopDocument.array(root,"elements")){ if(element==null||!element.isJsonObject())continue; JsonObject object=element.getAsJsonObject(); PreviewGuiElement draft=PreviewGuiElement.fromJson(object); String section=ShopDocument.string(object,"shopSection","").trim(); if(draft.searchBar()&&!section.isBlank()&&!section.equalsIgnoreCase(mode))continue; elements.add(draft);} elements.sort(java.util.Comparator.comparingInt(value->((PreviewGuiElement)value).z)); return new PreviewShopGui(stageWidth,stageHeight,elements);}    }

    private record PreviewGuiElement(String id,String type,String role,int x,int y,int w,int h,int z,int opacity,String fill,String border,String text,boolean textTranslationKey){
        /**
         * id, type and role are lower-cased so the role checks below can compare exactly.
         * fillOpacity is read before opacity, defaults to 74 and is clamped to 0-100. Width and
         * height are at least 1.
         */
        private static PreviewGuiElement fromJson(JsonObject object){ String id=ShopDocument.string(object,"id","").toLowerCase(java.util.Locale.ROOT); String type=ShopDocument.string(object,"type","").toLowerCase(java.util.Locale.ROOT); String role=ShopDocument.string(object,"shopRole","").toLowerCase(java.util.Locale.ROOT); int opacity=NpcShopEditorScreen.clamp(ShopDocument.intValue(object,"fillOpacity",ShopDocument.intValue(object,"opacity",74)),0,100); return new PreviewGuiElement(id,type,role,ShopDocument.intValue(object,"x",0),ShopDocument.intValue(object,"y",0),Math.max(1,ShopDocument.intValue(object,"w",80)),Math.max(1,ShopDocument.intValue(object,"h",24)),ShopDocument.intValue(object,"z",0),opacity,NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object,"fillColor",""),ShopDocument.string(object,"fill","")),NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object,"borderColor",""),ShopDocument.string(object,"border","")),ShopDocument.string(object,"text",""),ShopDocument.boolValue(object,"textTranslationKey",false)); }
        /**
         * An item_slot element counts only when its role is blank or item_slots, so a slot given
         * another role is not treated as the item list.
         */
        private boolean itemSlots(){return "item_slots".equals(role)||"shop_rows".equals(id)||("item_slot".equals(type)&&(role.isBlank()||"item_slots".equals(role)));}
        private boolean itemDescription(){return "item_description".equals(role)||"shop_item_description".equals(type)||id.contains("description");}
        private boolean pageSelector(){return "page_selector".equals(role)||"shop_page_selector".equals(type)||id.contains("page_selector")||id.contains("page_nav");}
        /**
         * Any id containing "search" matches, so these checks can mark one element as several
         * kinds.
         */
        private boolean searchBar(){return "search_bar".equals(role)||"shop_search_bar".equals(type)||id.contains("search");}
        private boolean quantitySelector(){return "quantity_selector".equals(role)||id.contains("quantity");}
        /**
         * Besides role, type and id, an element whose text is "buy" in any case also counts as the
         * buy button.
         */
        private boolean buyButton(){return "action_button".equals(role)||"shop_action_button".equals(type)||"buy_button".equals(role)||"shop_buy_button".equals(type)||id.contains("action_button")||id.contains("buy_button")||"buy".equalsIgnoreCase(text);}
        private boolean currencyIcon(){return id.contains("currency")||"currency_icon".equals(role);}    private boolean playerInventory(){return"player_inventory".equals(role)||"player_inventory".equals(type)||id.contains("inventory");} private boolean transactionViewer(){return"transaction_viewer".equals(role)||"shop_transaction_viewer".equals(type)||id.contains("transaction_viewer")||id.contains("trade_preview");} private boolean entityPreview(){return "entity".equals(type)||id.contains("npc_render")||id.contains("entity");} private boolean panel(){return "panel".equals(type);}
    }

    private record InventoryItemEntry(String itemId,String nbt,int count,String displayName){}
    private record OverlayButton(int x,int y,int width,int height,String label,Runnable action){
        boolean contains(double mx,double my){ return mx>=x&&mx<=x+width&&my>=y&&my<=y+height; }
    }
}
