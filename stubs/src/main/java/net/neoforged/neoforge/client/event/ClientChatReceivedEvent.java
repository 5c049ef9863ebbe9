// Stand-in for NeoForge's ClientChatReceivedEvent (not served by any registry): a chat message reaching the client.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;

public class ClientChatReceivedEvent extends Event {
    private final Component message;

    public ClientChatReceivedEvent(Component message) { this.message = message; }

    public Component getMessage() { return message; }

    /** A system message (from the server or a command), not a player's. */
    public static class System extends ClientChatReceivedEvent {
        public System(Component message) { super(message); }
    }
}
