// Stand-in for Minecraft's PacketListener (not served by any registry): the side that packets are handed to.
package net.minecraft.network;

public interface PacketListener {}
