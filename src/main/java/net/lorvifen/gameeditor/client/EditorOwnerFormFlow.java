/*
 * Re-stacks form widgets inside scrollable regions. A layout pass calls begin with a scope,
 * declares the regions, adds entries with their declared rectangles and measured heights, then
 * calls finish. finish pushes later rows below taller ones and moves each widget through its
 * callback with the region's scroll subtracted. Scroll offsets are saved per scope and region
 * index, so a rebuilt form keeps its position. After finish, wheel, scrollbar click, drag and
 * release, and reveal change a region's scroll and reapply positions; clip and allows limit
 * drawing and input to an entry's region.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class EditorOwnerFormFlow {
    record Rect(int x, int y, int width, int height) { boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; } }
    /**
     * original is the rectangle as declared. finish may narrow width and height for captions, and
     * top is the laid-out y before scroll is subtracted.
     */
    private static final class Entry { final Object key; final Rect original; final String label; final boolean caption; final Consumer<Rect> move; int width, height, top; Entry(Object key, Rect r, String label, boolean caption, Consumer<Rect> move){ this.key=key; original=r; this.label=label; this.caption = caption; this.move=move; width=r.width; height=r.height; } }
    /**
     * total is at least the region height, so max is the overflow. The thumb is at least 16 and at
     * most height minus 1 when scrollable. For a region 100 high with total 250, the thumb is 40
     * and max is 150; scroll 75 puts the thumb 30 below the top.
     */
    private static final class Region { final Rect bounds; final List<Entry> entries=new ArrayList<>(); int scroll; int total; Region(Rect bounds,int scroll){this.bounds=bounds;this.scroll=scroll;} int max(){return Math.max(0,total-bounds.height);} int thumbH(){int limit=max()>0?Math.max(1,bounds.height-1):bounds.height;return Math.min(limit,Math.max(16,bounds.height*bounds.height/Math.max(1,total)));} int barX(){return bounds.x+bounds.width+1;} boolean barContains(double x,double y){int hitPadding=2;return x>=barX()-hitPadding&&x<barX()+4+hitPadding&&y>=bounds.y&&y<bounds.y+bounds.height;} int thumbY(){return bounds.y+(max()==0?0:(bounds.height-thumbH())*scroll/max());} void apply(){for(var e:entries)e.move.accept(new Rect(e.original.x,e.top-scroll,e.width,e.height));} }
    /**
     * offsets maps "scope:regionIndex" to a saved scroll. owners maps keys by identity to their
     * region. grab is the pointer's offset within the thumb while dragging.
     */
    private final List<Region> regions=new ArrayList<>(); private final Map<Object,Region> owners=new IdentityHashMap<>(); private final Map<String,Integer> offsets=new HashMap<>(); private String scope=""; private Region dragging; private int grab;

    /**
     * Takes both the source's saved offsets and its live region scrolls, so a form rebuilt under
     * the same scope starts where the source was.
     */
    void copyScrollFrom(EditorOwnerFormFlow source) {
        offsets.clear();
        offsets.putAll(source.offsets);
        for (int i = 0; i < source.regions.size(); i++) offsets.put(source.scope + ":" + i, source.regions.get(i).scroll);
    }

    void begin(String scope){
        // Saves the current scrolls under the old scope before clearing. Regions are matched by
        // declaration order, so reordering them swaps their scrolls.
        for(int i=0;i<regions.size();i++) offsets.put(this.scope+":"+i, regions.get(i).scroll);
        this.scope=scope; regions.clear(); owners.clear(); dragging=null;
    }
    /**
     * The restored scroll is not clamped here; finish clamps it once total is known.
     */
    void region(int x,int y,int w,int h){ regions.add(new Region(new Rect(x,y,Math.max(1,w),Math.max(1,h)),offsets.getOrDefault(scope+":"+regions.size(),0))); }
    /**
     * The owner is the region whose column holds x and whose top is at or above y, preferring the
     * lowest top and then the narrowest. There is no bottom check. Entries outside every region
     * are dropped, and the height keeps the larger of the declared and measured values.
     */
    void add(Object key,int x,int y,int w,int oldHeight,int measuredHeight,String label,boolean caption,Consumer<Rect> move){ Region owner=null; for(var r:regions) if(x>=r.bounds.x&&x<r.bounds.x+r.bounds.width&&y>=r.bounds.y&&(owner==null||r.bounds.y>owner.bounds.y||(r.bounds.y==owner.bounds.y&&r.bounds.width<owner.bounds.width))) owner=r; if(owner==null) return; var e=new Entry(key,new Rect(x,y,Math.max(1,w),Math.max(1,oldHeight)),label,caption,move); e.height=Math.max(oldHeight,measuredHeight); owner.entries.add(e); owners.put(key,owner); }

    void finish(Font font) {
        for (var r : regions) {
            for (var e : r.entries) if (e.caption) {
                // A caption is cut off 8 pixels before the nearest control on its line (within 8
                // pixels vertically), or 10 pixels before the region's right edge, but kept at
                // least 12 wide before it is re-measured as wrapped text.
                int edge = r.bounds.x + r.bounds.width - 10;
                for (var other : r.entries) if (other != e && !other.caption && other.original.x > e.original.x && Math.abs(other.original.y - e.original.y) <= 8) edge = Math.min(edge, other.original.x - 8);
                e.width = Math.max(12, Math.min(e.width, edge - e.original.x));
                e.height = Math.max(10, EditorLabelUi.height(font, LorvifenGameEditorText.literal(e.label), e.width));
            }
            TreeMap<Integer,List<Entry>> bands=new TreeMap<>(); List<Integer> anchors=new ArrayList<>();
            // Groups control rows: ys 10, 13, 16 and 30 give anchors 10, 16 and 30, because a new
            // anchor starts only more than 4 pixels after the previous anchor.
            for (int y : r.entries.stream().filter(e -> !e.caption).map(e -> e.original.y).distinct().sorted().toList()) {
                if (anchors.isEmpty() || y - anchors.get(anchors.size()-1) > 4) anchors.add(y);
            }
            for (var e:r.entries) {
                int anchor=e.original.y;
                // A caption joins the band of the closest control to its right on the same line,
                // so the label moves with its field. A caption with no such control keys a band by
                // its own y.
                if (e.caption) {
                    Entry inline=null;
                    for (var other:r.entries) if(!other.caption&&other.original.x>e.original.x&&Math.abs(other.original.y-e.original.y)<=8&&(inline==null||other.original.x<inline.original.x)) inline=other;
                    if (inline!=null) {
                        for (int a:anchors) if(Math.abs(a-inline.original.y)<=4) { anchor=a; break; }
                    }
                } else for (int a:anchors) if(Math.abs(a-e.original.y)<=4) { anchor=a; break; }
                bands.computeIfAbsent(anchor,k->new ArrayList<>()).add(e);
            }
            List<Entry> placed=new ArrayList<>(); int end=r.bounds.y;
            for (var band:bands.entrySet()) {
                // The band starts at its anchor and is pushed below every placed entry that
                // overlaps it horizontally, keeping the original gap up to 4 pixels. Entries that
                // originally overlapped by more than 4 pixels are ignored. If the previous entry
                // is at y 10 with declared height 20 but measured height 40, and this one is at
                // 34, the gap is 4 and top becomes 54.
                int original=band.getKey(), top=original;
                for (var e:band.getValue()) {
                    int delta = e.caption ? e.original.y-original : 0;
                    for (var previous:placed) if (e.original.x<previous.original.x+previous.width&&previous.original.x<e.original.x+e.width) {
                        int originalGap=e.original.y-previous.original.y-previous.original.height;
                        if(originalGap<-4) continue;
                        top=Math.max(top,previous.top+previous.height+Math.max(0,Math.min(4,originalGap))-delta);
                    }
                }
                // All entries in a band share one top; captions keep their original offset from
                // the anchor.
                for (var e:band.getValue()) { e.top=top+(e.caption?e.original.y-original:0); end=Math.max(end,e.top+e.height); }
                placed.addAll(band.getValue());
            }
            // Clamps the restored scroll into the new range before positioning the widgets.
            r.total=Math.max(r.bounds.height,end-r.bounds.y); r.scroll=Math.max(0,Math.min(r.scroll,r.max())); r.apply();
        }
    }

    /**
     * Same innermost-region preference as add, but the point must lie fully inside the region.
     */
    private Region pointerRegion(double x,double y){ Region result=null; for(var r:regions) if(r.bounds.contains(x,y)&&(result==null||r.bounds.y>result.bounds.y||(r.bounds.y==result.bounds.y&&r.bounds.width<result.bounds.width))) result=r; return result; }
    void bind(Object key,int x,int y){ Region r=pointerRegion(x,y); if(r!=null) owners.put(key,r); }
    /**
     * A key with no region is allowed anywhere. Otherwise the pointer must be inside the region,
     * so parts scrolled out of view ignore clicks.
     */
    boolean allows(Object key,double x,double y){ Region r=owners.get(key); return r==null||r.bounds.contains(x,y); }
    /**
     * The return value must be passed to unclip so a scissor is popped only if one was pushed.
     */
    boolean clip(GuiGraphicsExtractor g,Object key){ Region r=owners.get(key); if(r==null) return false; GuiPoseScissor.push(g,r.bounds.x,r.bounds.y,r.bounds.width,r.bounds.height); return true; }
    void unclip(GuiGraphicsExtractor g,boolean clipped){ if(clipped){ g.nextStratum(); g.disableScissor(); } }
    /**
     * Each wheel unit scrolls 30 pixels, and positive delta scrolls up; delta 1 at scroll 50 gives
     * 20.
     */
    boolean wheel(double x,double y,double delta){ Region r=pointerRegion(x,y); if(r==null||r.max()==0) return false; r.scroll=Math.max(0,Math.min(r.max(),r.scroll-(int)Math.round(delta*30))); r.apply(); return true; }
    /**
     * Only the left button. The first scrollable region whose bar is hit captures the drag, and
     * the immediate drag call jumps the thumb to the pointer.
     */
    boolean click(double x,double y,int button){ if(button!=0) return false; for(var r:regions) if(r.max()>0&&r.barContains(x,y)) { dragging=r; grab=y>=r.thumbY()&&y<r.thumbY()+r.thumbH()?(int)y-r.thumbY():r.thumbH()/2; return drag(x,y,button); } return false; }
    /**
     * Maps the thumb's top back to scroll. In the 100-high, total-250 example, travel is 60, so a
     * thumb top 30 pixels down gives 30 times 150 over 60, which is 75.
     */
    boolean drag(double x,double y,int button){ if(button!=0||dragging==null) return false; Region r=dragging; int travel=Math.max(1,r.bounds.height-r.thumbH()); r.scroll=Math.max(0,Math.min(r.max(),(int)Math.round((y-r.bounds.y-grab)*r.max()/travel))); r.apply(); return true; }
    boolean release(int button){ if(button==0&&dragging!=null){dragging=null;return true;} return false; }
    void draw(GuiGraphicsExtractor g){ for(var r:regions) if(r.max()>0){ int x=r.barX(),y=r.bounds.y,h=r.bounds.height; if(!DrmUiSkinRenderer.drawClientScrollbar(g,x,y,4,h,r.thumbY(),r.thumbH(),true,dragging==r)){g.fill(x,y,x+4,y+h,0x66111820);g.fill(x,r.thumbY(),x+4,r.thumbY()+r.thumbH(),0xFF6FA8FF);} } }
    /**
     * Scrolls as little as possible: an entry above the view is top-aligned, and one below it is
     * bottom-aligned. Only the first entry with that key, compared by identity, is used.
     */
    void reveal(Object key){ Region r=owners.get(key); if(r==null) return; for(var e:r.entries) if(e.key==key){ if(e.top<r.bounds.y+r.scroll)r.scroll=e.top-r.bounds.y; else if(e.top+e.height>r.bounds.y+r.scroll+r.bounds.height)r.scroll=e.top+e.height-r.bounds.y-r.bounds.height; r.scroll=Math.max(0,Math.min(r.max(),r.scroll)); r.apply(); return; } }
    void cancelCapture(){dragging=null;}

    /**
     * An invisible button whose reported rectangle follows its laid-out position rather than its
     * construction bounds.
     */
    static final class Control extends InvisibleButton {
        private Rect actual;
        Control(int x,int y,int w,int h,net.minecraft.client.gui.components.Button.OnPress press){super(x,y,w,h,press);actual=new Rect(x,y,w,h);}
        @Override public net.minecraft.client.gui.navigation.ScreenRectangle getRectangle(){return new net.minecraft.client.gui.navigation.ScreenRectangle(actual.x,actual.y,actual.width,actual.height);}
    }
    /**
     * Meant as an entry's move callback: it updates a Control's reported rectangle and sets the
     * position and size of any AbstractWidget.
     */
    static void widget(Object widget, Rect r){ if(widget instanceof Control c)c.actual=r; if(widget instanceof net.minecraft.client.gui.components.AbstractWidget nativeWidget){nativeWidget.setX(r.x);nativeWidget.setY(r.y);nativeWidget.setWidth(r.width);nativeWidget.setHeight(r.height);} }
}
