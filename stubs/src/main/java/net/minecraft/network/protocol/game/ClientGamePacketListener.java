// Stand-in for Minecraft's ClientGamePacketListener (not served by any registry): the client's handler of every
// clientbound play packet (method = "handle" + the packet's name without "Clientbound" and "Packet").
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/**
 * These are far fewer handlers than Minecraft's interface declares, so packets of any other kind
 * have no handler here.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleAddEntity(ClientboundAddEntityPacket p);
    void handleRemoveEntities(ClientboundRemoveEntitiesPacket p);
    void handleMoveEntity(ClientboundMoveEntityPacket p);
    void handleTeleportEntity(ClientboundTeleportEntityPacket p);
    void handleRotateHead(ClientboundRotateHeadPacket p);
    void handleSetEntityMotion(ClientboundSetEntityMotionPacket p);
    void handleSetEntityData(ClientboundSetEntityDataPacket p);
    void handleAnimate(ClientboundAnimatePacket p);
    void handleEntityEvent(ClientboundEntityEventPacket p);
    void handleSetPassengers(ClientboundSetPassengersPacket p);
    void handleSetEquipment(ClientboundSetEquipmentPacket p);
    void handleBlockUpdate(ClientboundBlockUpdatePacket p);
    void handleSectionBlocksUpdate(ClientboundSectionBlocksUpdatePacket p);
    void handleLightUpdate(ClientboundLightUpdatePacket p);
    void handleBlockEntityData(ClientboundBlockEntityDataPacket p);
    void handleBlockEvent(ClientboundBlockEventPacket p);
    void handleSetTime(ClientboundSetTimePacket p);
    void handleGameEvent(ClientboundGameEventPacket p);
    void handleBundle(ClientboundBundlePacket p);
    void handleCustomPayload(ClientboundCustomPayloadPacket p);
    void handleLogin(ClientboundLoginPacket p);
    void handleRespawn(ClientboundRespawnPacket p);
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket p);
    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket p);
    void handlePlayerPosition(ClientboundPlayerPositionPacket p);
    void handleSystemChat(ClientboundSystemChatPacket p);
    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket p);
}
