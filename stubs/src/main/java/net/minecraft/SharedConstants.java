// Stand-in for Minecraft's SharedConstants (not served by any registry): the game version and its data version.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public record DataVersion(int getVersion) {}

    public record WorldVersion(String getName, DataVersion getDataVersion) {}

    private static final WorldVersion CURRENT = new WorldVersion("1.21.1", new DataVersion(3955));

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
