// Stand-in for Minecraft's GameRules (not served by any registry): the world's boolean rules the mod sets.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning");
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle");
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle");

    private final Map<String, BooleanValue> rules = new LinkedHashMap<>();

    public GameRules() {
        // Only these three rules exist, so getRule gives null for any other key.
        for (Key<?> k : new Key<?>[]{RULE_DOMOBSPAWNING, RULE_DAYLIGHT, RULE_WEATHER_CYCLE}) rules.put(k.id, new BooleanValue());
    }

    public BooleanValue getRule(Key<BooleanValue> key) { return rules.get(key.id); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public CompoundTag createTag() {
        CompoundTag t = new CompoundTag();
        rules.forEach((k, v) -> t.putString(k, String.valueOf(v.get())));
        return t;
    }

    public void loadFromTag(CompoundTag t) {
        rules.forEach((k, v) -> {
            if (t.contains(k)) v.set(Boolean.parseBoolean(t.getString(k)), null);
        });
    }

    public record Key<T>(String id) {}

    public static class BooleanValue {
        private boolean value = true;

        public boolean get() { return value; }

        /**
         * The server argument is ignored, unlike Minecraft, which runs the rule's change callback
         * with it.
         */
        public void set(boolean v, MinecraftServer server) { value = v; }
    }
}
