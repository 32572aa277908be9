/*
 * Edits one item set definition as a Gson tree: a left column for name, description and stat set,
 * a middle list of tiers, and a right column for the selected tier's piece count, description,
 * stat bonuses and attribute modifiers. All edits land in the draft object. pullState copies draft
 * values into the screen fields and clamps the three selection indices. buildContentWidgets
 * creates boxes from the draft, and syncDraft writes box text back into the draft. Every action
 * calls syncDraft first, then changes the draft or the selection, then calls init() to rebuild.
 * Stat sets for the pickers come from the local StatSetIndex or from a server "stat_index" reply.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.item.ItemSetDefinition;
import net.lorvifen.gameeditor.item.ItemSetDefinitionIndex;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.lwjgl.glfw.GLFW;

final class ItemSetEditorScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Allowed modifier operations; pullOperation turns any stored value not in this list into
     * "add".
     */
    private static final List<String> OPERATIONS = List.of("add", "multiply_base", "multiply_total");

    /**
     * Working JSON tree. Tiers, bonuses and attributes are edited in place through the references
     * returned by array and objectAt, so no separate write-back step exists for them.
     */
    private JsonObject draft = ItemSetDefinition.defaults().root();
    /**
     * Stat set roots offered by the stat set picker and used by statChoices; filled locally in
     * refreshStatSets or replaced by a server index reply.
     */
    private final List<JsonObject> availableStatSets = new ArrayList<>();
    /**
     * Names the draft or tier array that copy and paste shortcuts act on; set by the last row
     * click: "tiers", "statBonuses" or "attributeModifiers".
     */
    private String clipboardList = "tiers";
    /**
     * Indices into the tier array and into the selected tier's two arrays; pullState and the row
     * renderers clamp them, so a stale index after a removal falls back to the nearest valid
     * entry.
     */
    private int selectedTier;
    private int selectedBonus;
    private int selectedAttribute;
    /**
     * While autoId is true, syncDraft derives "id" from the display name; loading or saving a file
     * turns it off so later renames keep the stored id.
     */
    private boolean enabled = true, autoId = true;
    private String statSet = "";
    private String operation = "add";
    /**
     * Holds "bonus" while the stat picker is open for a bonus, so a late server stat index reply
     * reopens the picker with fresh choices instead of only rebuilding.
     */
    private String statPickerTarget = "";

    /**
     * Hit rectangles rebuilt on every render; clicks are matched against the rows drawn in the
     * last frame.
     */
    private final List<Row> tierRows = new ArrayList<>();
    private final List<Row> bonusRows = new ArrayList<>();
    private final List<Row> attributeRows = new ArrayList<>();

    /**
     * refreshStatSets runs before pullState, so the stat set list is filled before the first
     * widget build.
     */
    ItemSetEditorScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "lorvifen.item_set_editor.title");
        refreshStatSets();
        pullState();
    }

    @Override protected String jsonKind(){return "item_set_definition";}
    @Override protected String titleText(){return tr("lorvifen.item_set_editor.title");}
    @Override protected String subtitleText(){return tr("lorvifen.item_set_editor.subtitle");}
    /**
     * Restores the default definition, clears all selections to the first entry and turns
     * automatic ids back on.
     */
    @Override protected void resetDraft(){draft=ItemSetDefinition.defaults().root();selectedTier=selectedBonus=selectedAttribute=0;autoId=true;pullState();}

    /**
     * Writes the current box text back into the draft. It must run before any selection change,
     * because the tier, bonus and attribute values are written to whatever selectedTier(),
     * selectedBonus and selectedAttribute point at now.
     */
    @Override protected void syncDraft() {
        String name = field("displayName", StatSetDefinition.string(draft, "displayName", "Item Set"));
        draft.addProperty("displayName", name);
        // An empty normalized name falls back to "item_set", so the id is never blank while
        // automatic ids are on.
        if (autoId) {
            String id = StatSetDefinition.normalizeId(name);
            draft.addProperty("id", id.isBlank() ? "item_set" : id);
        }
        draft.addProperty("description", field("description", StatSetDefinition.string(draft, "description", "")));
        draft.addProperty("enabled", enabled);
        draft.addProperty("statSet", statSet);

        // With no tiers there is no tier box to read, so only the top-level fields are written.
        JsonObject tier = selectedTier();
        if (tier == null) return;
        // Required piece count is kept in 1..6 with 2 as the parse fallback; typing 9 stores 6 and
        // typing 0 stores 1.
        tier.addProperty("pieces", clamp(integer(field("pieces", "2"), 2), 1, 6));
        tier.addProperty("description", field("tierDescription", StatSetDefinition.string(tier, "description", "")));
        JsonArray bonuses = array(tier, "statBonuses");
        JsonObject bonus = objectAt(bonuses, selectedBonus);
        // The current stored amount is the fallback for the box lookup, and 0 is used if the text
        // is not an integer.
        if (bonus != null) bonus.addProperty("amount", integer(field("bonusAmount", Integer.toString(StatSetDefinition.integer(bonus, "amount", 0))), 0));
        JsonArray attributes = array(tier, "attributeModifiers");
        JsonObject attribute = objectAt(attributes, selectedAttribute);
        if (attribute != null) {
            // The operation is written from the field rather than from a box, because it is chosen
            // through a picker.
            attribute.addProperty("amount", decimal(field("attributeAmount", Double.toString(StatSetDefinition.decimal(attribute, "amount", 0.0))), 0.0));
            attribute.addProperty("operation", operation);
        }
    }

    /**
     * The draft is round-tripped through ItemSetDefinition for output; if that parse fails, the
     * raw draft is printed instead.
     */
    @Override protected String currentJson(){ ItemSetDefinition set=ItemSetDefinition.fromJson(GSON.toJson(draft)); return set==null?GSON.toJson(draft):set.toJson(); }
    @Override protected String suggestedFileName(){ return sanitizeFile(StatSetDefinition.string(draft,"id","item_set"),"item_set"); }
    /**
     * Rejected JSON only sets an error status and leaves the current draft untouched; accepted
     * JSON replaces it and resets the selections.
     */
    @Override protected void applyLoadedJson(String path,String json){ ItemSetDefinition set=ItemSetDefinition.fromJson(json); if(set==null){status=tr("lorvifen.database_editor.status.invalid_json");return;} draft=set.root();selectedTier=selectedBonus=selectedAttribute=0;autoId=false;pullState(); }
    /**
     * The local index is reloaded only when the server does not own the data.
     */
    @Override protected void afterSuccessfulSave(){autoId=false; if(!jsonPipeline.serverAuthoritative()){ItemSetDefinitionIndex.reload();}}

    @Override protected void addTopbarActions(int startX){
        addButton(startX,16,112,tr("lorvifen.item_set_editor.back_to_items"),b->{syncDraft();EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(entityId,document));});
        // The switch syncs the boxes first so typed text survives the rebuild, then flips the flag
        // in both the field and the draft.
        addSwitch(startX+120,16,86,tr("lorvifen.common.enabled"),enabled,b->{syncDraft();enabled=!enabled;draft.addProperty("enabled",enabled);init();});
    }

    /**
     * pullState runs first so the widgets reflect the draft after any change made since the last
     * build.
     */
    @Override protected void buildContentWidgets(){
        pullState();
        addBox("displayName",118,124,186,StatSetDefinition.string(draft,"displayName","Item Set"),128);
        addMultilineBox("description",38,174,266,72,StatSetDefinition.string(draft,"description",""),512);
        addButton(38,270,266,pickerLabel("lorvifen.item_set_editor.stat_set",statSet),b->openStatSetPicker());

        addButton(338,332,58,tr("lorvifen.common.add"),b->addTier());
        addButton(402,332,66,tr("lorvifen.common.remove"),b->removeTier());
        addButton(474,332,56,tr("lorvifen.item_editor.move_up"),b->moveTier(-1));
        addButton(536,332,62,tr("lorvifen.item_editor.move_down"),b->moveTier(1));

        // Tier editing widgets are created only when a tier exists; the bonus and attribute value
        // widgets likewise need a selected entry.
        JsonObject tier=selectedTier();
        if(tier==null)return;
        addBox("pieces",736,124,74,Integer.toString(StatSetDefinition.integer(tier,"pieces",2)),1);
        addMultilineBox("tierDescription",650,174,278,56,StatSetDefinition.string(tier,"description",""),512);

        JsonArray bonuses=array(tier,"statBonuses");
        addButton(650,314,48,tr("lorvifen.common.add"),b->addBonus());
        addButton(704,314,58,tr("lorvifen.common.remove"),b->removeBonus());
        JsonObject bonus=objectAt(bonuses,selectedBonus);
        if(bonus!=null){
            addButton(770,314,158,pickerLabel("lorvifen.common.stat",StatSetDefinition.string(bonus,"stat","")),b->openStatPicker());
            addBox("bonusAmount",848,342,80,Integer.toString(StatSetDefinition.integer(bonus,"amount",0)),8);
        }

        JsonArray attributes=array(tier,"attributeModifiers");
        addButton(650,454,48,tr("lorvifen.common.add"),b->addAttribute());
        addButton(704,454,58,tr("lorvifen.common.remove"),b->removeAttribute());
        JsonObject attribute=objectAt(attributes,selectedAttribute);
        if(attribute!=null){
            addButton(770,454,158,attributeLabel(StatSetDefinition.string(attribute,"attribute","")),b->openAttributePicker());
            addBox("attributeAmount",650,482,82,Double.toString(StatSetDefinition.decimal(attribute,"amount",0.0)),16);
            // The picker callback looks up the selected attribute when it runs and writes the
            // chosen value into it as well as into the operation field.
            addButton(740,482,188,tr("lorvifen.common.operation")+": "+operation,b->{syncDraft();openStringChoice(tr("lorvifen.item_editor.select.operation"),tr("lorvifen.item_set_editor.attribute_bonuses"),operation,OPERATIONS,v->{operation=v;JsonObject a=selectedAttribute();if(a!=null)a.addProperty("operation",v);});});
        }
    }

    @Override protected void renderContent(GuiGraphicsExtractor g,int mouseX,int mouseY,float partialTick){
        // Panels are at least 330 tall, and the right panel at least 318 wide, whatever the editor
        // size.
        int h=Math.max(330,editorHeight()-130);
        drawPanel(g,24,98,292,h);drawPanel(g,328,98,282,h);drawPanel(g,622,98,Math.max(318,editorWidth()-646),h);
        DrmUiSkinRenderer.drawClientColumnDivider(g, 322, 98, h, 0xFF556172);
        DrmUiSkinRenderer.drawClientColumnDivider(g, 616, 98, h, 0xFF556172);
        heading(g,"lorvifen.item_set_editor.definition",38,110);label(g,tr("lorvifen.common.name"),38,130);label(g,tr("lorvifen.item_set_editor.description"),38,158);label(g,tr("lorvifen.item_set_editor.stat_set_help"),38,254);
        heading(g,"lorvifen.item_set_editor.tiers",338,110);renderTierRows(g);
        heading(g,"lorvifen.item_set_editor.selected_tier",636,110);label(g,tr("lorvifen.item_set_editor.required_pieces"),636,130);label(g,tr("lorvifen.item_set_editor.tier_description"),636,158);
        heading(g,"lorvifen.item_set_editor.stat_bonuses",636,244);renderBonusRows(g);label(g,tr("lorvifen.common.amount"),770,348);
        heading(g,"lorvifen.item_set_editor.attribute_bonuses",636,384);renderAttributeRows(g);
    }

    /**
     * Only the primary button (0) selects rows. Each branch syncs the boxes before moving the
     * selection and records which list the clipboard shortcuts should target.
     */
    @Override protected boolean handleContentClick(double mouseX,double mouseY,int button){
        if(button!=0)return false;
        // Choosing another tier resets the bonus and attribute selections to the first entry,
        // since the old indices belonged to the previous tier.
        for(Row r:tierRows)if(r.contains(mouseX,mouseY)){syncDraft();selectedTier=r.index();clipboardList="tiers";selectedBonus=selectedAttribute=0;init();return true;}
        for(Row r:bonusRows)if(r.contains(mouseX,mouseY)){syncDraft();selectedBonus=r.index();clipboardList="statBonuses";init();return true;}
        // The operation field is refreshed from the newly selected attribute so the operation
        // button shows its stored value.
        for(Row r:attributeRows)if(r.contains(mouseX,mouseY)){syncDraft();selectedAttribute=r.index();clipboardList="attributeModifiers";pullOperation();init();return true;}
        return false;
    }

    private void renderTierRows(GuiGraphicsExtractor g){
        // Shows at most 7 tiers in a window kept near the selected tier. For example, with 10
        // tiers and selection 8, start is clamp(5,0,3)=3, so tiers 3..9 appear; with selection 1,
        // start is 0.
        tierRows.clear();JsonArray values=array(draft,"tiers");selectedTier=clamp(selectedTier,0,Math.max(0,values.size()-1));int start=values.size()<=7?0:clamp(selectedTier-3,0,values.size()-7);
        for(int row=0;row<Math.min(7,values.size());row++){int index=start+row;JsonObject value=objectAt(values,index);int pieces=value==null?1:StatSetDefinition.integer(value,"pieces",1);String desc=value==null?"":StatSetDefinition.string(value,"description","");int y=138+row*27;drawListRow(g,338,y,260,24,index==selectedTier,pieces+" "+tr("lorvifen.item_set_editor.pieces"),desc);tierRows.add(new Row(338,y,260,24,index));}
    }

    private void renderBonusRows(GuiGraphicsExtractor g){
        // Same windowing with 2 visible rows. With 5 bonuses and selection 3, start is
        // clamp(2,0,3)=2, showing bonuses 2 and 3.
        bonusRows.clear();JsonObject tier=selectedTier();if(tier==null)return;JsonArray values=array(tier,"statBonuses");selectedBonus=clamp(selectedBonus,0,Math.max(0,values.size()-1));int start=values.size()<=2?0:clamp(selectedBonus-1,0,values.size()-2);
        for(int row=0;row<Math.min(2,values.size());row++){int index=start+row;JsonObject value=objectAt(values,index);int y=270+row*22;String stat=value==null?"":StatSetDefinition.string(value,"stat","");int amount=value==null?0:StatSetDefinition.integer(value,"amount",0);drawListRow(g,650,y,278,20,index==selectedBonus,stat+" "+signed(amount),"");bonusRows.add(new Row(650,y,278,20,index));}
    }

    private void renderAttributeRows(GuiGraphicsExtractor g){
        // Attribute rows use the same 2-row window as bonuses, with shorter 18-pixel rows spaced
        // 20 apart.
        attributeRows.clear();JsonObject tier=selectedTier();if(tier==null)return;JsonArray values=array(tier,"attributeModifiers");selectedAttribute=clamp(selectedAttribute,0,Math.max(0,values.size()-1));int start=values.size()<=2?0:clamp(selectedAttribute-1,0,values.size()-2);
        for(int row=0;row<Math.min(2,values.size());row++){int index=start+row;JsonObject value=objectAt(values,index);int y=410+row*20;String id=value==null?"":StatSetDefinition.string(value,"attribute","");double amount=value==null?0.0:StatSetDefinition.decimal(value,"amount",0.0);drawListRow(g,650,y,278,18,index==selectedAttribute,EditorValueProvider.attributeDisplayName(id)+" "+signed(amount),"");attributeRows.add(new Row(650,y,278,18,index));}
    }

    /**
     * Copies only the active element of the chosen list; any other recognised shortcut appends
     * every clipboard element to that list. The "itemset." prefix keeps tier, bonus and attribute
     * clipboards apart, and bonus or attribute shortcuts do nothing when no tier exists.
     */
    @Override protected boolean handleListShortcut(int key,int modifiers){if(!EditorListClipboard.shortcut(this,key,modifiers))return false;syncDraft();JsonObject owner=clipboardList.equals("tiers")?draft:selectedTier();if(owner==null)return false;JsonArray values=array(owner,clipboardList);int active=clipboardList.equals("tiers")?selectedTier:clipboardList.equals("statBonuses")?selectedBonus:selectedAttribute;String kind="itemset."+clipboardList;if(key==GLFW.GLFW_KEY_C){if(active>=0&&active<values.size())EditorListClipboard.copy(kind,List.of(values.get(active)));}else{for(JsonElement v:EditorListClipboard.read(kind))values.add(v);init();}return true;}

    /**
     * A new tier gets the first unused piece threshold and empty bonus and modifier arrays, then
     * becomes the selection.
     */
    private void addTier(){syncDraft();JsonArray tiers=array(draft,"tiers");JsonObject value=new JsonObject();value.addProperty("pieces",nextThreshold(tiers));value.addProperty("description","");value.add("statBonuses",new JsonArray());value.add("attributeModifiers",new JsonArray());tiers.add(value);selectedTier=tiers.size()-1;selectedBonus=selectedAttribute=0;init();}
    /**
     * Removal clamps both the removed index and the new selection, so removing the last tier
     * leaves the selection at the new last tier or 0.
     */
    private void removeTier(){syncDraft();JsonArray tiers=array(draft,"tiers");if(tiers.size()==0)return;tiers.remove(clamp(selectedTier,0,tiers.size()-1));selectedTier=clamp(selectedTier,0,Math.max(0,tiers.size()-1));selectedBonus=selectedAttribute=0;init();}
    /**
     * Moving beyond either end clamps to the same index and swaps nothing. Deep copies are used so
     * each slot holds its own element after the swap.
     */
    private void moveTier(int direction){syncDraft();JsonArray tiers=array(draft,"tiers");if(tiers.size()<2)return;int from=clamp(selectedTier,0,tiers.size()-1),to=clamp(from+direction,0,tiers.size()-1);if(from!=to){JsonElement a=tiers.get(from).deepCopy();tiers.set(from,tiers.get(to).deepCopy());tiers.set(to,a);selectedTier=to;}init();}
    private void addBonus(){syncDraft();JsonObject tier=selectedTier();if(tier==null)return;JsonObject value=new JsonObject();value.addProperty("stat","");value.addProperty("amount",0);JsonArray values=array(tier,"statBonuses");values.add(value);selectedBonus=values.size()-1;init();}
    private void removeBonus(){syncDraft();JsonObject tier=selectedTier();if(tier==null)return;JsonArray values=array(tier,"statBonuses");if(values.size()>0)values.remove(clamp(selectedBonus,0,values.size()-1));selectedBonus=clamp(selectedBonus,0,Math.max(0,values.size()-1));init();}
    /**
     * New modifiers start with operation "add", and the operation field is set to match so the
     * next syncDraft does not overwrite it.
     */
    private void addAttribute(){syncDraft();JsonObject tier=selectedTier();if(tier==null)return;JsonObject value=new JsonObject();value.addProperty("attribute","");value.addProperty("amount",0.0);value.addProperty("operation","add");JsonArray values=array(tier,"attributeModifiers");values.add(value);selectedAttribute=values.size()-1;operation="add";init();}
    /**
     * After removal the operation field is reloaded from whichever attribute is now selected, or
     * "add" if none remain.
     */
    private void removeAttribute(){syncDraft();JsonObject tier=selectedTier();if(tier==null)return;JsonArray values=array(tier,"attributeModifiers");if(values.size()>0)values.remove(clamp(selectedAttribute,0,values.size()-1));selectedAttribute=clamp(selectedAttribute,0,Math.max(0,values.size()-1));pullOperation();init();}

    private void openStatSetPicker(){syncDraft();List<ChoiceEntry> choices=new ArrayList<>();choices.add(choice("",tr("lorvifen.common.not_selected"),""));for(JsonObject set:availableStatSets){String id=StatSetDefinition.string(set,"id","");choices.add(choice(id,StatSetDefinition.string(set,"name",id),id));}openChoice(tr("lorvifen.item_editor.select.stat_set"),tr("lorvifen.item_editor.select.stat_set_help"),statSet,choices,value->{statSet=clean(value);draft.addProperty("statSet",statSet);});}
    /**
     * In server mode a fresh stat index is requested after the picker opens; the reply reopens
     * this picker because statPickerTarget is "bonus".
     */
    private void openStatPicker(){syncDraft();statPickerTarget="bonus";JsonObject bonus=selectedBonus();String current=bonus==null?"":StatSetDefinition.string(bonus,"stat","");openChoice(tr("lorvifen.item_editor.select.stat"),tr("lorvifen.item_editor.select.stat_help"),current,statChoices(current),value->{JsonObject selected=selectedBonus();if(selected!=null)selected.addProperty("stat",value);statPickerTarget="";});if(jsonPipeline.serverAuthoritative())jsonPipeline.requestLoad("stat_index","");}
    private void openAttributePicker(){syncDraft();JsonObject attribute=selectedAttribute();String current=attribute==null?"":StatSetDefinition.string(attribute,"attribute","");List<ChoiceEntry> choices=new ArrayList<>();choices.add(choice("",tr("lorvifen.common.not_selected"),""));Arrays.stream(EditorValueProvider.attributeIds()).forEach(id->choices.add(choice(id,EditorValueProvider.attributeDisplayName(id),id)));openChoice(tr("lorvifen.item_editor.select.attribute"),tr("lorvifen.item_editor.select.attribute_help"),current,choices,value->{JsonObject selected=selectedAttribute();if(selected!=null)selected.addProperty("attribute",value);});}

    /**
     * Only "stat_index" replies are handled here; others go to the superclass. An unparsable reply
     * leaves the stat set list empty, not unchanged. After the list is refilled, a pending bonus
     * picker is reopened with the new choices; otherwise the widgets are rebuilt.
     */
    @Override public void receiveServerJsonLoadResult(long requestId,String kind,String path,boolean success,String json,String message){if(!"stat_index".equals(kind)){super.receiveServerJsonLoadResult(requestId,kind,path,success,json,message);return;}if(!success)return;JsonObject index=null;try{JsonElement e=JsonParser.parseString(json);index=e!=null&&e.isJsonObject()?e.getAsJsonObject():null;}catch(RuntimeException ignored){}availableStatSets.clear();JsonElement sets=index==null?null:index.get("sets");if(sets!=null&&sets.isJsonArray())for(JsonElement e:sets.getAsJsonArray())if(e.isJsonObject())availableStatSets.add(e.getAsJsonObject().deepCopy());if("bonus".equals(statPickerTarget)){JsonObject bonus=selectedBonus();String current=bonus==null?"":StatSetDefinition.string(bonus,"stat","");openChoice(tr("lorvifen.item_editor.select.stat"),tr("lorvifen.item_editor.select.stat_help"),current,statChoices(current),value->{JsonObject selected=selectedBonus();if(selected!=null)selected.addProperty("stat",value);statPickerTarget="";});}else init();}
    /**
     * Choices are limited to stats of the set whose id equals statSet. The current value is kept
     * as an entry even if the set lacks it, and ids already listed are skipped, so each value
     * appears once.
     */
    private List<ChoiceEntry> statChoices(String current){List<ChoiceEntry> choices=new ArrayList<>();choices.add(choice("",tr("lorvifen.common.not_selected"),""));if(!clean(current).isBlank())choices.add(choice(current,current,tr("lorvifen.item_editor.current_value")));for(JsonObject set:availableStatSets){if(!statSet.equals(StatSetDefinition.string(set,"id","")))continue;JsonElement stats=set.get("stats");if(stats==null||!stats.isJsonArray())continue;for(JsonElement e:stats.getAsJsonArray()){if(!e.isJsonObject())continue;JsonObject stat=e.getAsJsonObject();String id=StatSetDefinition.string(stat,"id","");if(!id.isBlank()&&choices.stream().noneMatch(choice->choice.value().equals(id)))choices.add(choice(id,StatSetDefinition.string(stat,"name",id),id));}}return choices;}
    /**
     * Exceptions from the local index are ignored and leave the list as filled so far. In server
     * mode the local index is not reloaded, and the server reply later replaces the list.
     */
    private void refreshStatSets(){try{if(!jsonPipeline.serverAuthoritative())StatSetIndex.reload();for(StatSetDefinition set:StatSetIndex.all())availableStatSets.add(set.root());}catch(RuntimeException ignored){}if(jsonPipeline.serverAuthoritative())jsonPipeline.requestLoad("stat_index","");}
    /**
     * Reloads the enabled flag, stat set and operation from the draft and clamps every selection
     * index; with an empty array an index becomes 0.
     */
    private void pullState(){enabled=StatSetDefinition.bool(draft,"enabled",true);statSet=StatSetDefinition.string(draft,"statSet","");selectedTier=clamp(selectedTier,0,Math.max(0,array(draft,"tiers").size()-1));JsonObject tier=selectedTier();selectedBonus=clamp(selectedBonus,0,Math.max(0,tier==null?0:array(tier,"statBonuses").size()-1));selectedAttribute=clamp(selectedAttribute,0,Math.max(0,tier==null?0:array(tier,"attributeModifiers").size()-1));pullOperation();}
    private void pullOperation(){JsonObject value=selectedAttribute();String current=value==null?"add":StatSetDefinition.string(value,"operation","add");operation=OPERATIONS.contains(current)?current:"add";}
    /**
     * Each lookup returns null when its index is out of range or the element is not an object,
     * which callers treat as nothing selected.
     */
    private JsonObject selectedTier(){return objectAt(array(draft,"tiers"),selectedTier);}private JsonObject selectedBonus(){JsonObject tier=selectedTier();return tier==null?null:objectAt(array(tier,"statBonuses"),selectedBonus);}private JsonObject selectedAttribute(){JsonObject tier=selectedTier();return tier==null?null:objectAt(array(tier,"attributeModifiers"),selectedAttribute);}
    /**
     * Blank values show the "not selected" text, and attribute ids show their display name.
     */
    private String pickerLabel(String key,String value){return tr(key)+": "+(clean(value).isBlank()?tr("lorvifen.common.not_selected"):value);}private String attributeLabel(String value){return tr("lorvifen.common.attribute")+": "+(clean(value).isBlank()?tr("lorvifen.common.not_selected"):EditorValueProvider.attributeDisplayName(value));}
    private void heading(GuiGraphicsExtractor g,String key,int x,int y){g.text(font,tr(key),x,y,0xFF8DB7FF,false);}private void label(GuiGraphicsExtractor g,String text,int x,int y){g.text(font,text,x,y,DrmUiTextColors.primary(),DrmUiTextColors.shadowEnabled());}
    /**
     * A missing or non-array value is replaced by a new empty array stored under the key, so items
     * added later stay in the tree; with a null root the array is detached.
     */
    private static JsonArray array(JsonObject root,String key){JsonElement e=root==null?null:root.get(key);if(e!=null&&e.isJsonArray())return e.getAsJsonArray();JsonArray a=new JsonArray();if(root!=null)root.add(key,a);return a;}private static JsonObject objectAt(JsonArray a,int i){return i>=0&&i<a.size()&&a.get(i).isJsonObject()?a.get(i).getAsJsonObject():null;}
    /**
     * Picks the first unused piece count from 2 to 6, then 1, else 6. For example, tiers at 2 and
     * 4 yield 3; tiers at 2 through 6 yield 1 if unused.
     */
    private static int nextThreshold(JsonArray tiers){boolean[] used=new boolean[7];for(JsonElement e:tiers){if(e.isJsonObject()){int p=StatSetDefinition.integer(e.getAsJsonObject(),"pieces",1);if(p>=1&&p<=6)used[p]=true;}}for(int i=2;i<=6;i++)if(!used[i])return i;for(int i=1;i<=6;i++)if(!used[i])return i;return 6;}
    /**
     * Positive values get a leading "+": 5 prints "+5", 1.5 prints "+1.5", and 0 prints "0". Row
     * keeps a hit rectangle with the list index it selects.
     */
    private static String signed(double value){return value>0.0?"+"+value:Double.toString(value);}private static String signed(int value){return value>0?"+"+value:Integer.toString(value);}private record Row(int x,int y,int width,int height,int index){boolean contains(double mouseX,double mouseY){return DatabaseJsonEditorScreen.inside(mouseX,mouseY,x,y,width,height);}}
}
