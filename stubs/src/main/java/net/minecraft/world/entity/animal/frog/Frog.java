// Stand-in for Minecraft's Frog (not served by any registry): a frog, whose legs swing fast for its short hops.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.animal.Animal;

public class Frog extends Animal {
    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }

    @Override protected float walkScale() { return 25f; }
}
