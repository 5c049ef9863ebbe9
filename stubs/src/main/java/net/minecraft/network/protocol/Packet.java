// Stand-in for Minecraft's Packet (not served by any registry): a message object that dispatches itself to a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
