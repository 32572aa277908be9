/*
 * Manages timeline track rows: five fixed rows plus any user-named tracks stored in the "tracks"
 * array. row() picks an item's row, add() appends a named track up to MAX_COUNT total, and
 * validate() checks the names and each item's track index against the current count.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/** Derives track rows from current timeline data; the saved document contains only user tracks. */
public final class SceneTracks{
	public static final int BASE_COUNT=5,MAX_COUNT=64;
	private SceneTracks(){}
	public static int count(JsonObject root){return BASE_COUNT+(root.has("tracks")?root.getAsJsonArray("tracks").size():0);}
	/**
	 * An explicit "track" field wins. Otherwise cameras go to row 0, subtitle overlays to 1, audio
	 * to 3, events to 4, and anything else to 2.
	 */
	public static int row(String group,JsonObject item){if(item.has("track"))return item.get("track").getAsInt();return switch(group){case"cameras"->0;case"audio"->3;case"events"->4;default->SceneDocument.string(item,"type","",128).equals("subtitle")?1:2;};}
	public static void add(JsonObject root,String name){if(count(root)>=MAX_COUNT)throw SceneDocument.invalid("too many tracks");if(!root.has("tracks"))root.add("tracks",new JsonArray());root.getAsJsonArray("tracks").add(name);}
	/**
	 * Item track indexes are bounded by count(root)-1, which includes the user tracks. The rint
	 * comparison rejects fractional values such as 2.5.
	 */
	public static void validate(JsonObject root){if(root.has("tracks")){if(!root.get("tracks").isJsonArray()||count(root)>MAX_COUNT)throw SceneDocument.invalid("tracks count/type");for(JsonElement e:root.getAsJsonArray("tracks"))if(!e.isJsonPrimitive()||!e.getAsJsonPrimitive().isString()||e.getAsString().isBlank()||e.getAsString().length()>128)throw SceneDocument.invalid("track name");}for(String group:List.of("cameras","overlays","audio","events"))if(root.has(group)&&root.get(group).isJsonArray())for(JsonElement e:root.getAsJsonArray(group))if(e.isJsonObject()){double v=SceneDocument.number(e.getAsJsonObject(),"track",0,0,count(root)-1);if(v!=Math.rint(v))throw SceneDocument.invalid("track must be an integer");}}
}
