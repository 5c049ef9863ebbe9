// Stand-in for Minecraft's ClientboundGameEventPacket (not served by any registry): a numbered game event and a value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
    /**
     * Only seven of Minecraft's event types exist here; ids such as 4 to 6 have none.
     */
    public static final Type NO_RESPAWN_BLOCK_AVAILABLE = new Type(0), START_RAINING = new Type(1),
            STOP_RAINING = new Type(2), CHANGE_GAME_MODE = new Type(3), RAIN_LEVEL_CHANGE = new Type(7),
            THUNDER_LEVEL_CHANGE = new Type(8), LEVEL_CHUNKS_LOAD_START = new Type(13);
    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    public Type getEvent() { return event; }

    public float getParam() { return param; }

    @Override public void handle(ClientGamePacketListener l) { l.handleGameEvent(this); }

    public static class Type {
        public final int id;

        private Type(int id) { this.id = id; }
    }
}
