// Stand-in for Minecraft's Abilities (not served by any registry): what a player may do.
package net.minecraft.world.entity.player;

public class Abilities {
    /**
     * Minecraft also has mayBuild and speeds.
     */
    public boolean invulnerable, flying, mayfly, instabuild;
}
