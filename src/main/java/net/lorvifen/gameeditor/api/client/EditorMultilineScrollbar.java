/*
 * Draws a scrollbar to the right of a MultiLineEditBox and lets the left mouse button drag it,
 * reading and setting the box's scroll through methods that are looked up by reflection when the
 * class loads. A drag begins in clicked, moves in dragged and ends in released. The static
 * CAPTURES map holds each box being dragged with its grab offset, and draw uses it to highlight
 * the thumb. If none of the lookup names matches, class initialization fails with
 * IllegalStateException.
 */
package net.lorvifen.gameeditor.api.client;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineEditBox;

/** Draggable scrollbar beside a MultiLineEditBox, driving its scroll through reflection. */
public final class EditorMultilineScrollbar {
    /**
     * Weak keys let boxes that are no longer referenced drop out of the map.
     */
    private static final Map<MultiLineEditBox, Integer> CAPTURES = new WeakHashMap<>();
    private static final Method MAX = method("maxScrollAmount", "m_239509_", "method_44390");
    private static final Method SCROLL = method("scrollAmount", "m_239030_", "method_44387");
    private static final Method SET = method("setScrollAmount", "m_240206_", "method_44382", double.class);

    private EditorMultilineScrollbar() { }
    public static void draw(GuiGraphicsExtractor graphics, MultiLineEditBox box) {
        if (graphics == null || box == null) return;
        Geometry bar = geometry(box);
        // A box that cannot scroll shows no bar and loses any capture.
        if (!bar.visible()) { CAPTURES.remove(box); return; }
        if (!DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x, bar.y, bar.width, bar.height, bar.thumbY,
                bar.thumbHeight, true, CAPTURES.containsKey(box))) {
            graphics.fill(bar.x, bar.y, bar.x + bar.width, bar.y + bar.height, -14273988);
            graphics.fill(bar.x, bar.thumbY, bar.x + bar.width, bar.thumbY + bar.thumbHeight,
                    CAPTURES.containsKey(box) ? -5767312 : -6436157);
        }
    }
    public static boolean clicked(MultiLineEditBox box, double x, double y, int button) {
        if (box == null || button != 0) return false;
        // Any earlier capture is dropped first, so a click off the bar leaves no drag running.
        CAPTURES.remove(box);
        Geometry bar = geometry(box);
        // The hit area is 2 px wider than the bar on each side.
        if (!bar.visible() || x < bar.x - 2 || x >= bar.x + bar.width + 2 || y < bar.y || y >= bar.y + bar.height) return false;
        // A click on the thumb keeps the grab offset inside it; a click on the track centres the
        // thumb on the cursor.
        int grab = y >= bar.thumbY && y < bar.thumbY + bar.thumbHeight ? clamp((int) Math.round(y - bar.thumbY), 0, bar.thumbHeight)
                : bar.thumbHeight / 2;
        CAPTURES.put(box, grab); setFromMouse(box, bar, y, grab); return true;
    }
    public static boolean dragged(MultiLineEditBox box, double x, double y, int button) {
        Integer grab = CAPTURES.get(box);
        if (button != 0 || grab == null) return false;
        setFromMouse(box, geometry(box), y, grab); return true;
    }
    public static boolean released(MultiLineEditBox box, int button) {
        return button == 0 && CAPTURES.remove(box) != null;
    }

    private static Geometry geometry(MultiLineEditBox box) {
        int height = Math.max(1, box.getHeight());
        int max = ((Number) invoke(MAX, box)).intValue();
        max = Math.max(0, max);
        // The thumb is height squared over height plus max: height 100 and max 300 give 25, which
        // is then held at 12 px or more and below the full height.
        int thumb = max == 0 ? height : clamp((int) Math.round((double) height * height / (height + max)),
                1, Math.max(1, height - 1));
        if (max > 0) thumb = Math.min(Math.max(12, thumb), Math.max(1, height - 1));
        int travel = Math.max(1, height - thumb);
        // Scroll is clamped into 0..max before it is mapped to the thumb position.
        double scroll = Math.max(0.0D, Math.min(max, ((Number) invoke(SCROLL, box)).doubleValue()));
        int thumbY = box.getY() + (max == 0 ? 0 : (int) Math.round(travel * scroll / max));
        return new Geometry(box.getX() + box.getWidth() + 2, box.getY(), 6, height, thumbY, thumb, max, travel);
    }
    private static void setFromMouse(MultiLineEditBox box, Geometry bar, double mouseY, int grab) {
        // Maps the thumb top over its travel to a fraction: with travel 75, grab 12 and the cursor
        // 50 px below the bar top, this gives about 0.507, which times max 300 sets a scroll of
        // about 152.
        double fraction = Math.max(0.0D, Math.min(1.0D, (mouseY - bar.y - grab) / bar.travel));
        invoke(SET, box, fraction * bar.max);
    }
    private static Method method(String first, String second, String third, Class<?>... parameters) {
        // Walks from MultiLineEditBox up through its superclasses, trying the three names in order
        // at each level; the first declared match is made accessible and returned.
        for (Class<?> type = MultiLineEditBox.class; type != null; type = type.getSuperclass())
            for (String name : new String[] {first, second, third}) {
                try {
                    Method method = type.getDeclaredMethod(name, parameters);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) { }
            }
        throw new IllegalStateException("Native multiline scroll API unavailable");
    }
    private static Object invoke(Method method, Object target, Object... args) {
        // Exceptions thrown by the called method also arrive as a ReflectiveOperationException and
        // are rethrown unchecked.
        try { return method.invoke(target, args); } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native multiline scroll API", failure);
        }
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private record Geometry(int x, int y, int width, int height, int thumbY, int thumbHeight, int max, int travel) {
        boolean visible() { return max > 0; }
    }
}
