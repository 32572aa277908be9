// Stand-in for Minecraft's ProblemReporter: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util;

/** Collects problems met while reading or writing saved data. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(String child) { return this; }
        @Override public void report(String problem) {}
    };

    ProblemReporter forChild(String child);

    void report(String problem);
}
