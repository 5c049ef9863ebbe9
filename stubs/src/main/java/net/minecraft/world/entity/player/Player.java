// Stand-in for Minecraft's Player (not served by any registry): a player's body and abilities.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Abilities getAbilities() { return abilities; }

    /** Tells the other side that the abilities changed. */
    public void onUpdateAbilities() {}

    public abstract void displayClientMessage(Component message, boolean overlay);

    @Override public float getEyeHeight() { return 1.62f; }

    /** The profile name of the stand-in's only player. */
    @Override public Component getName() { return Component.literal("Player"); }
}
