// Stand-in for Minecraft's ClientboundSetPassengersPacket (not served by any registry): who rides a vehicle now.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    /**
     * Ids are passed in; the game reads the vehicle's passengers itself.
     */
    public ClientboundSetPassengersPacket(Entity vehicle, int[] passengers) {
        this.vehicle = vehicle.getId();
        this.passengers = passengers.clone();
    }

    public int getVehicle() { return vehicle; }

    public int[] getPassengers() { return passengers; }

    @Override public void handle(ClientGamePacketListener l) { l.handleSetPassengers(this); }
}
