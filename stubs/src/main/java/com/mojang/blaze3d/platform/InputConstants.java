// Stand-in for Minecraft's InputConstants (not served by any registry): keys by type and code.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int code) { return code == -1 ? UNKNOWN : new Key(this, code); }
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        public Type getType() { return type; }
    }
}
