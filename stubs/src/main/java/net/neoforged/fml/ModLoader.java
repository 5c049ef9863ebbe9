// Stand-in for FML's ModLoader (not served by any registry): the mod's own event bus, which takes only mod-bus events.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class ModLoader {
    /** The mod's bus: a listener of an event that is not an {@link IModBusEvent} is refused at registration. */
    public static final IEventBus MOD_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();

    private ModLoader() {}

    public static <T extends Event & IModBusEvent> void postEvent(T e) { MOD_BUS.post(e); }
}
