// Stand-in for Minecraft's ClientboundSetTimePacket (not served by any registry): game time and time of day; as in
// 1.21.1, a stopped daylight cycle is sent as a negative time of day (-1 for 0).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime, dayTime;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) {
        this.gameTime = gameTime;
        this.dayTime = doDaylightCycle ? dayTime : dayTime == 0 ? -1 : -dayTime;
    }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    @Override public void handle(ClientGamePacketListener l) { l.handleSetTime(this); }
}
