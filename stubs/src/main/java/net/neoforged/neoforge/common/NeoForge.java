// Stand-in for NeoForge's NeoForge: the real bus (8.0.2) of the game's events; mod-bus events go on ModLoader's bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    /** Refuses a listener of a mod-bus event at registration, as NeoForge's game bus does. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type))
            throw new IllegalArgumentException(type.getName() + " is a mod-bus event: it does not go on the game bus");
    }).build();
}
