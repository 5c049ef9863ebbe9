// Stand-in for Minecraft's Camel (not served by any registry): a camel, with a slow long stride.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.animal.Animal;

public class Camel extends Animal {
    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    @Override protected float walkScale() { return 6f; }
}
