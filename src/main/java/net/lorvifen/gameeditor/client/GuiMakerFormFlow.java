/*
 * Reflows a vertical form when parts measure taller than their nominal height. Overlapping parts
 * are grouped, each group's growth is added to a running offset, and Layout.at maps an original y
 * to its shifted y.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class GuiMakerFormFlow {
    record Part(int y, int nominal, int measured) {
    }

    record Shift(int top, int bottom, int before, int after) {
    }

    record Layout(List<Shift> shifts, int bottom) {
        /**
         * Walks the groups in order of top. A y inside a group moves by the offset from the groups
         * above it, and a y below a group moves by that group's after. For example, with shifts
         * (0,15,0,10) and (30,40,10,10), at(12)=12, at(20)=30 and at(35)=45.
         */
        int at(int y) {
            int delta = 0;
            for (Shift shift : shifts) {
                if (y < shift.top()) {
                    break;
                }
                if (y < shift.bottom()) {
                    return y + shift.before();
                }
                delta = shift.after();
            }
            return y + delta;
        }
    }

    /**
     * Parts are grouped while their nominal spans overlap, with a nominal height under 1 counted
     * as 1. Groups can only grow, because newBottom starts at oldBottom. An empty list gives no
     * shifts and a bottom of 0. The input list must not be null.
     */
    static Layout layout(List<Part> input) {
        ArrayList<Part> parts = new ArrayList<>(input);
        parts.sort(Comparator.comparingInt(Part::y));
        ArrayList<Shift> shifts = new ArrayList<>();
        int delta = 0;
        int bottom = 0;
        for (int i = 0; i < parts.size();) {
            int first = i;
            int top = parts.get(i).y();
            int oldBottom = top + Math.max(1, parts.get(i).nominal());
            for (i++; i < parts.size() && parts.get(i).y() < oldBottom; i++) {
                oldBottom = Math.max(oldBottom, parts.get(i).y() + Math.max(1, parts.get(i).nominal()));
            }
            int newBottom = oldBottom;
            for (int j = first; j < i; j++) {
                Part part = parts.get(j);
                newBottom = Math.max(newBottom, part.y() + part.measured());
            }
            int before = delta;
            delta += newBottom - oldBottom;
            shifts.add(new Shift(top, oldBottom, before, delta));
            bottom = Math.max(bottom, newBottom + before);
        }
        return new Layout(List.copyOf(shifts), bottom);
    }

}
