/*
 * Tracks the current scene with undo and redo stacks of serialized JSON snapshots. edit applies a
 * change to a copy of the current JSON and validates it by constructing a new document, and
 * replace records the old state only when the serialized text differs. Undo and redo swap
 * snapshots between the stacks and re-parse them.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.function.Consumer;

public final class SceneEditHistory {
    private static final int LIMIT=48, MAX_HISTORY_CHARS=4 * 1024 * 1024; private final ArrayDeque<String> undo=new ArrayDeque<>(),redo=new ArrayDeque<>(); private SceneDocument current;
    public SceneEditHistory(SceneDocument initial){current=initial;} public SceneDocument current(){return current;} public boolean canUndo(){return !undo.isEmpty();} public boolean canRedo(){return !redo.isEmpty();}
    public void edit(Consumer<JsonObject> action){JsonObject next=current.json();action.accept(next);replace(new SceneDocument(next));}
    /**
     * An unchanged result records nothing; any real change clears the redo stack.
     */
    public void replace(SceneDocument next){if(current.serialize().equals(next.serialize()))return;push(undo,current.serialize());redo.clear();current=next;}
    public void undo(){if(!undo.isEmpty()){push(redo,current.serialize());current=SceneDocument.parse(undo.removeLast());}}
    public void redo(){if(!redo.isEmpty()){push(undo,current.serialize());current=SceneDocument.parse(redo.removeLast());}}
    /**
     * Drops oldest snapshots until at most 48 remain and their total length is within 4M chars,
     * subtracting each removed length from the running sum.
     */
    private static void push(ArrayDeque<String> target,String json){target.addLast(json);for(int chars=target.stream().mapToInt(String::length).sum();target.size()>LIMIT||chars>MAX_HISTORY_CHARS;chars-=target.removeFirst().length());}
}
