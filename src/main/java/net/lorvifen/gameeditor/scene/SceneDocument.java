/*
 * Validates a JSON scene description and turns it into immutable, sorted timeline lists for
 * cameras, overlays, audio and events. parse bounds the raw text and hands the parsed object to
 * the constructor, which checks tree shape, byte size, top-level settings and then each track in
 * order, rejecting any violation with an IllegalArgumentException from invalid. The number,
 * string, bool and choice helpers return a fallback for absent keys and throw on wrong type or
 * range, so validation and reading share one path. The untouched source object is kept for json,
 * serialize, text and flag.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SceneDocument {
    public static final int VERSION = 1;
    /**
     * Used twice: as a character count on raw text in parse and as a UTF-8 byte count of the
     * re-serialized tree in the constructor.
     */
    public static final int MAX_JSON = 512 * 1024;
    public static final double MAX_DURATION = 72000D;
    private final JsonObject source; private final List<CameraClip> cameras; private final List<Clip> overlays;
    private final List<Clip> audio; private final List<Cue> events; private final double duration;

    /**
     * lerp computes this + (b - this) * t, so from (0,0,0) to (2,4,6) at t = 0.5 it gives (1,2,3).
     */
    public record Vec(double x,double y,double z){ public static final Vec ZERO=new Vec(0,0,0); public Vec add(Vec b){return new Vec(x+b.x,y+b.y,z+b.z);} public Vec subtract(Vec b){return new Vec(x-b.x,y-b.y,z-b.z);} public Vec scale(double n){return new Vec(x*n,y*n,z*n);} public double length(){return Math.sqrt(x*x+y*y+z*z);} public Vec lerp(Vec b,double t){return add(b.subtract(this).scale(t));}}
    public record Pose(Vec position,double yaw,double pitch,double roll,double fov){}
    public record Anchor(String dimension,Vec position,double yaw){}
    public enum Space{ABSOLUTE,OFFSET,LOCAL}
    public record Spot(double time,Space space,Pose pose,String curve,String easing){}
    /**
     * The spots list and options object are copied on construction and options again on each read,
     * so callers cannot change a clip after validation.
     */
    public record CameraClip(String id,double start,double end,String mode,List<Spot> spots,String target,Vec targetOffset,boolean lookAt,JsonObject options){public CameraClip{spots=List.copyOf(spots);options=options.deepCopy();} public JsonObject options(){return options.deepCopy();}}
    /**
     * The interval is half-open, so a clip ending at 20 is inactive at 20, when a clip starting at
     * 20 takes over.
     */
    public record Clip(String id,String type,double start,double end,JsonObject data){public Clip{data=data.deepCopy();} public JsonObject data(){return data.deepCopy();} public boolean active(double t){return t>=start && t<end;}}
    public record Cue(String id,double time,String type,JsonObject data){public Cue{data=data.deepCopy();} public JsonObject data(){return data.deepCopy();}}

    /**
     * Returns whether the document is bound to a supported world anchor.
     */
    public boolean hasSupportedAnchor(){return Set.of("player","position").contains(text("anchor","player"));}
    /**
     * Refuses playback for anchors other than the player or a fixed position.
     */
    public void requirePlayableAnchor(){if(!hasSupportedAnchor())throw invalid("NPC anchors are no longer supported; choose Player or Fixed Position in Scene Settings");}

    /**
     * Parses an untrusted JSON string with size and schema validation.
     */
    public static SceneDocument parse(String json){
        if(json==null||json.length()>MAX_JSON) throw invalid("document size");
        // Deeply nested input can overflow the stack inside the parser; catching
        // StackOverflowError reports it as malformed JSON.
        try{JsonElement value=JsonParser.parseString(json);if(!value.isJsonObject())throw invalid("document object");return new SceneDocument(value.getAsJsonObject());}
        catch(StackOverflowError|JsonParseException exception){throw invalid("malformed JSON");}
    }

    /**
     * Validates the source document and builds normalized timeline data from it.
     */
    public SceneDocument(JsonObject root){
        if(root==null) throw invalid("document object");
        // Depth and node count are bounded before toString on the next line walks the whole tree.
        boundedTree(root,0,new int[]{0});
        if(root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length>MAX_JSON) throw invalid("document size");
        // The copy is taken before validation so later changes to the caller's root do not reach
        // json or serialize.
        source=root.deepCopy();
        SceneTracks.validate(root);
        if(number(root,"version",1,1,1)!=1) throw invalid("version");
        duration=number(root,"duration",200,1,MAX_DURATION);
        string(root,"id","scene",128);
        string(root,"name","",256); string(root,"dimension","",128); string(root,"gui","",256);
        if(root.has("_gui")) SceneGuiDefinition.validate(object(root,"_gui"));
        // npc is still accepted here, so such documents load; requirePlayableAnchor is what
        // refuses them for playback.
        choice(root,"anchor","player",Set.of("player","npc","position"));
        choice(root,"origin","eyes",Set.of("eyes","feet")); choice(root,"conflict","replace",Set.of("replace","ignore"));
        for(String flag:List.of("skippable","hideHud","lockInput")) bool(root,flag,true);
        vector(object(root,"anchorPosition"),Vec.ZERO); number(root,"anchorYaw",0,-360000,360000);
        // One id set is shared by cameras, overlays, audio and events, so ids must be unique
        // across all tracks, and totalSpots caps spots across all cameras at 4096.
        Set<String> ids=new HashSet<>(); List<CameraClip> cameraValues=new ArrayList<>(); int totalSpots=0;
        for(JsonElement element:array(root,"cameras",64)){JsonObject clip=requiredObject(element); String id=uniqueId(clip,ids);
            double start=number(clip,"start",0,0,duration), end=number(clip,"end",duration,0,duration); if(end<=start) throw invalid("camera interval: "+id);
            // The sampled window must fit in the source: start 10, end 30, sourceDuration 25,
            // sampleStart 6 gives 6 + 20 = 26 > 25 and is rejected. With defaults, sampleStart 0
            // plus the clip length equals sourceDuration and passes.
            double sourceDuration=number(clip,"sourceDuration",end-start,1e-6,MAX_DURATION); double sampleStart=number(clip,"sampleStart",0,0,sourceDuration); if(sampleStart+end-start>sourceDuration+1e-7) throw invalid("camera source interval: "+id);
            String mode=choice(clip,"mode","path",Set.of("path","follow","orbit")); Space space=space(string(clip,"space","local",16));
            List<Spot> spots=new ArrayList<>();
            // Spot times are bounded by the clip's source length, not the scene duration.
            for(JsonElement key:array(clip,"spots",2048)){JsonObject spot=requiredObject(key); double time=number(spot,"time",0,0,sourceDuration);
                // A spot without its own space inherits the clip's, by lowercasing the enum name
                // back to the JSON spelling.
                Space keySpace=space(string(spot,"space",space.name().toLowerCase(Locale.ROOT),16));
                spots.add(new Spot(time,keySpace,pose(spot),choice(spot,"curve","linear",Set.of("linear","smooth","hold")),choice(spot,"easing","linear",Set.of("linear","in","out","in_out"))));}
            if(spots.isEmpty()) throw invalid("camera has no spots: "+id); spots.sort(Comparator.comparingDouble(Spot::time));
            // After sorting, times must rise strictly, so two spots at the same time are rejected
            // rather than silently ordered.
            for(int i=1;i<spots.size();i++) if(spots.get(i).time<=spots.get(i-1).time) throw invalid("duplicate spot time: "+id); totalSpots+=spots.size(); if(totalSpots>4096) throw invalid("too many spots");
            String target=string(clip,"target","",128); if(!mode.equals("path")&&target.isBlank()) throw invalid("missing camera target: "+id);
            number(clip,"distance",4,.1,256); number(clip,"orbitDegrees",90,-360000,360000); bool(clip,"fullRotation",false);
            // Disabled clips are still fully validated and keep their id reserved, but are left
            // out of the timeline.
            if(bool(clip,"enabled",true)) cameraValues.add(new CameraClip(id,start,end,mode,spots,target,vector(object(clip,"targetOffset"),Vec.ZERO),bool(clip,"lookAt",false),clip));
        }
        // Only enabled clips are checked; touching clips (end 20, next start 20) pass, while start
        // 19 after end 20 fails.
        cameraValues.sort(Comparator.comparingDouble(CameraClip::start)); for(int i=1;i<cameraValues.size();i++) if(cameraValues.get(i).start<cameraValues.get(i-1).end) throw invalid("overlapping camera clips");
        cameras=List.copyOf(cameraValues);
        overlays=clips(root,"overlays",256,ids,Set.of("subtitle","fade","image","letterbox","shake")); audio=clips(root,"audio",64,ids,Set.of("sound"));
        List<Cue> cues=new ArrayList<>(); for(JsonElement element:array(root,"events",256)){JsonObject cue=requiredObject(element); String id=uniqueId(cue,ids); double time=number(cue,"time",0,0,duration); String type=string(cue,"type","",128); if(type.isBlank()) throw invalid("event type");
                            // Types need a namespace and path, such as lorvifen:command; uppercase
                            // letters or a missing colon fail.
                            if(!type.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) throw invalid("event type namespace");
                            if(type.equals("lorvifen:command")) string(cue,"command","",2048);
                            if(bool(cue,"enabled",true)) cues.add(new Cue(id,time,type,cue));}
        // Cues at the same time are ordered by id so playback order does not depend on array
        // order.
        cues.sort(Comparator.comparingDouble(Cue::time).thenComparing(Cue::id)); events=List.copyOf(cues);
    }

    /**
     * Parses one typed overlay or audio track array.
     */
    private List<Clip> clips(JsonObject root,String key,int limit,Set<String> ids,Set<String> types){List<Clip> result=new ArrayList<>();
        // An absent type defaults to sound for the audio track and subtitle for overlays, and must
        // still be in the allowed set.
        for(JsonElement element:array(root,key,limit)){JsonObject clip=requiredObject(element); String id=uniqueId(clip,ids); String type=choice(clip,"type",key.equals("audio")?"sound":"subtitle",types);
            double start=number(clip,"start",0,0,duration), end=number(clip,"end",duration,0,duration); if(end<=start) throw invalid("clip interval: "+id);
            double sourceDuration=number(clip,"sourceDuration",end-start,1e-6,MAX_DURATION); double sampleStart=number(clip,"sampleStart",0,0,sourceDuration); if(sampleStart+end-start>sourceDuration+1e-7) throw invalid("clip source interval: "+id);
            // Letterbox slide times share the source length: sourceDuration 10 with slideIn 6 and
            // slideOut 5 fails.
            if(type.equals("letterbox")){double slideIn=number(clip,"slideIn",0,0,sourceDuration),slideOut=number(clip,"slideOut",0,0,sourceDuration); if(slideIn+slideOut>sourceDuration) throw invalid("letterbox slide exceeds clip length: "+id); choice(clip,"slideEasing","linear",Set.of("linear","in","out","in_out"));}
            string(clip,"text","",8192); string(clip,"speaker","",256); string(clip,"translate","",256); string(clip,"resource","",256); string(clip,"color","",16); string(clip,"backgroundColor","",16); bool(clip,"background",true); bool(clip,"loop",false);
            if(clip.has("styles")&&!clip.get("styles").isJsonArray()) throw invalid("text styles must be an array"); number(clip,"fadeIn",0,0,sourceDuration); number(clip,"fadeOut",0,0,sourceDuration);
            // Fade in and out must fit together: sourceDuration 20 with fadeIn 12 and fadeOut 10
            // sums to 22 and fails. The other fields are only range-checked here; their values
            // stay in the clip data for later readers.
            if(number(clip,"fadeIn",0,0,sourceDuration)+number(clip,"fadeOut",0,0,sourceDuration)>sourceDuration) throw invalid("fade in/out exceed clip length: "+id); number(clip,"x",.5,0,1); number(clip,"y",.85,0,1); number(clip,"width",.8,.01,1); number(clip,"height",.2,.01,1); number(clip,"scale",1,.25,8); number(clip,"volume",1,0,4); number(clip,"pitch",1,.05,2); number(clip,"opacity",1,0,1); number(clip,"charsPerSecond",0,0,1000); number(clip,"amplitude",1,0,15); number(clip,"frequency",4,0,60); number(clip,"layer",0,-1000,1000); choice(clip,"align","center",Set.of("left","center","right")); if(bool(clip,"enabled",true)) result.add(new Clip(id,type,start,end,clip));}
        // Sorts by layer ascending; List.sort is stable, so clips on the same layer keep their
        // array order.
        result.sort(Comparator.comparingDouble(c->number(c.data,"layer",0,-1000,1000))); return List.copyOf(result);}

    /**
     * serialize returns the compact form of the source, which SceneEditHistory compares and
     * stores.
     */
    public JsonObject json(){return source.deepCopy();} public String serialize(){return source.toString();} public double duration(){return duration;}
    public List<CameraClip> cameras(){return cameras;} public List<Clip> overlays(){return overlays;} public List<Clip> audio(){return audio;} public List<Cue> events(){return events;}
    /**
     * Reads from the stored source, so keys the constructor never validated are type-checked only
     * at read time.
     */
    public String text(String key,String fallback){return string(source,key,fallback,8192);} public boolean flag(String key,boolean fallback){return bool(source,key,fallback);}
    /**
     * Creates the default scene document.
     */
    public static JsonObject defaults(){return JsonParser.parseString("""
        {"version":1,"id":"scene","name":"","duration":200,"anchor":"player","origin":"eyes",
         "conflict":"replace","skippable":true,"hideHud":true,"lockInput":true,
         "cameras":[{"id":"camera_1","start":0,"end":200,"space":"local","mode":"path","spots":[
           {"time":0,"x":0,"y":1,"z":-4,"yaw":0,"pitch":10,"fov":70,"easing":"in_out"},
           {"time":200,"x":3,"y":2,"z":-2,"yaw":-25,"pitch":15,"fov":60}]}],
         "overlays":[{"id":"opening","type":"fade","start":0,"end":20,"fadeOut":20},
           {"id":"closing","type":"fade","start":180,"end":200,"fadeIn":20}],"audio":[],"events":[]}
        """).getAsJsonObject();}
    /** Reads a camera pose from a parsed spot object. */
    public static Pose pose(JsonObject o){return new Pose(vector(o,Vec.ZERO),number(o,"yaw",0,-360000,360000),number(o,"pitch",0,-90,90),number(o,"roll",0,-360000,360000),number(o,"fov",70,1,170));}
    /**
     * x and z are limited to ±29,999,984 and y to ±20,000,000; missing axes take the fallback's
     * value.
     */
    public static Vec vector(JsonObject o,Vec fallback){double limit=30000000 - 16; return new Vec(number(o,"x",fallback.x,-limit,limit),number(o,"y",fallback.y,-20000000,20000000),number(o,"z",fallback.z,-limit,limit));}
    /**
     * A missing key yields an empty object, so callers such as vector fall back to their defaults.
     */
    public static JsonObject object(JsonObject o,String key){return !o.has(key)?new JsonObject():requiredObject(o.get(key));}
    /**
     * Only JSON numbers pass; a quoted "5" is rejected. Bounds are inclusive, and non-finite
     * values fail.
     */
    public static double number(JsonObject o,String key,double fallback,double min,double max){if(!o.has(key))return fallback;JsonElement v=o.get(key);if(!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isNumber())throw invalid(key+" must be a number");double n=v.getAsDouble();if(!Double.isFinite(n)||n<min||n>max) throw invalid(key+" out of range"); return n;}
    public static String string(JsonObject o,String key,String fallback,int max){if(!o.has(key))return fallback;JsonElement v=o.get(key);if(!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isString())throw invalid(key+" must be text");String s=v.getAsString();if(s.length()>max)throw invalid(key+" too long");return s;}
    public static boolean bool(JsonObject o,String key,boolean fallback){if(!o.has(key))return fallback;JsonElement v=o.get(key);if(!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isBoolean())throw invalid(key+" must be boolean");return v.getAsBoolean();}
    private static String choice(JsonObject o,String key,String fallback,Set<String> choices){String value=string(o,key,fallback,128); if(!choices.contains(value))throw invalid("unknown "+key);return value;}
    private static Space space(String s){try{return Space.valueOf(s.toUpperCase(Locale.ROOT));}catch(IllegalArgumentException e){throw invalid("coordinate space");}}
    /**
     * An absent array reads as empty; a non-array or one over max entries is rejected.
     */
    private static JsonArray array(JsonObject root,String key,int max){if(!root.has(key))return new JsonArray();JsonElement value=root.get(key);if(!value.isJsonArray()||value.getAsJsonArray().size()>max)throw invalid(key+" count/type");return value.getAsJsonArray();}
    private static JsonObject requiredObject(JsonElement value){if(value==null||!value.isJsonObject())throw invalid("expected object");return value.getAsJsonObject();}
    /**
     * Set.add returns false for a repeat, so one test catches both blank and duplicate ids.
     */
    private static String uniqueId(JsonObject root,Set<String> ids){String id=string(root,"id","",128);if(id.isBlank()||!ids.add(id))throw invalid("missing/duplicate id");return id;}
    /**
     * nodes is a one-element array so the count is shared across the whole recursion; every
     * element, primitives included, counts, and the root has depth 0.
     */
    private static void boundedTree(JsonElement e,int depth,int[] nodes){if(depth>24||++nodes[0]>100000)throw invalid("document complexity");if(e.isJsonObject())for(Map.Entry<String,JsonElement>p:e.getAsJsonObject().entrySet())boundedTree(p.getValue(),depth+1,nodes);else if(e.isJsonArray())for(JsonElement v:e.getAsJsonArray())boundedTree(v,depth+1,nodes);}
    /**
     * Returns rather than throws so callers write throw invalid(...) and the compiler sees the
     * branch end.
     */
    public static IllegalArgumentException invalid(String reason){return new IllegalArgumentException("Scene: "+reason);}
}
