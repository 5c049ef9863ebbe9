// Stand-in for Minecraft's DeltaTracker (not served by any registry): how far the frame is into the current tick.
package net.minecraft.client;

public interface DeltaTracker {
    /** @param runsNormally whether the partial tick should ignore a pause (false: frozen while paused). */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A fixed partial tick. */
    static DeltaTracker of(float partial) { return b -> partial; }
}
