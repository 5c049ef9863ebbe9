// Stand-in for Minecraft's HoverEvent (not served by any registry): what hovering a chat text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }

    public final Action<?> action;
    public final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }
}
