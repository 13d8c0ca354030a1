// Stand-in for Minecraft's net.minecraft.util.ProblemReporter, written from the mod's callers.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = message -> {};

    void report(String message);
}
