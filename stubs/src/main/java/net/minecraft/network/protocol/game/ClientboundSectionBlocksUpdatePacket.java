// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket (not served by any registry): several blocks changed
// in one section, positions packed x<<8|z<<4|y inside it.
package net.minecraft.network.protocol.game;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final SectionPos section;
    private final short[] positions;
    private final BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos section, short[] positions, BlockState[] states) {
        this.section = section;
        this.positions = positions.clone();
        this.states = states.clone();
    }

    /** Each change with its world position. */
    public void runUpdates(BiConsumer<BlockPos, BlockState> action) {
        for (int i = 0; i < positions.length; i++) {
            int p = positions[i];
            action.accept(new BlockPos(section.minBlockX() + (p >> 8 & 15), section.minBlockY() + (p & 15),
                    section.minBlockZ() + (p >> 4 & 15)), states[i]);
        }
    }

    @Override public void handle(ClientGamePacketListener l) { l.handleSectionBlocksUpdate(this); }
}
