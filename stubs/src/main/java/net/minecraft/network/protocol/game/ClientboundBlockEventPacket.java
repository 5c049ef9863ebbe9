// Stand-in for Minecraft's ClientboundBlockEventPacket (not served by any registry): a block's event with two numbers.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;

public class ClientboundBlockEventPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final Block block;
    private final int b0, b1;

    public ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) {
        this.pos = pos;
        this.block = block;
        this.b0 = b0;
        this.b1 = b1;
    }

    public BlockPos getPos() { return pos; }

    public Block getBlock() { return block; }

    public int getB0() { return b0; }

    public int getB1() { return b1; }

    @Override public void handle(ClientGamePacketListener l) { l.handleBlockEvent(this); }
}
