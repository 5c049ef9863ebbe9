// Stand-in for Minecraft's Connection (not served by any registry): the client end of a connection, an in-memory netty
// channel whose pipeline ends in "packet_handler", which hands each packet object to the listener on the sending thread.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.protocol.Packet;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private PacketListener listener;

    public Connection() {
        channel.pipeline().addLast("packet_handler", this);
    }

    public Channel channel() { return channel; }

    public void setListener(PacketListener l) { listener = l; }

    /** Delivers a packet to the client end; a failure in the pipeline or the listener is rethrown. */
    public void send(Packet<?> p) { channel.writeInbound(p); }

    @SuppressWarnings("unchecked")
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> p) {
        ((Packet<PacketListener>) p).handle(listener);
    }

    public boolean isConnected() { return channel.isOpen(); }

    public void disconnect() { channel.close(); }
}
