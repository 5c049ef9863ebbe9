// Stand-in for FML's IModBusEvent (not served by any registry): marks events of the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
