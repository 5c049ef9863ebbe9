// Stand-in for Minecraft's ClientboundSetEquipmentPacket (not served by any registry): items in an entity's slots.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        // Copies into an unmodifiable list that rejects nulls; the game stores the given list as
        // is.
        this.slots = List.copyOf(slots);
    }

    public int getEntity() { return entity; }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() { return slots; }

    @Override public void handle(ClientGamePacketListener l) { l.handleSetEquipment(this); }
}
