// Stand-in for Minecraft's EntityType (not served by any registry): a registered kind of entity, its size and maker.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;

/**
 * Only these twelve types are registered in this stub, so byString finds nothing for any other
 * game entity id, unlike Minecraft, which registers every entity type.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = reg("player", null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<Cow> COW = reg("cow", Cow::new, MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<Sheep> SHEEP = reg("sheep", Sheep::new, MobCategory.CREATURE, 0.9f, 1.3f);
    public static final EntityType<Chicken> CHICKEN = reg("chicken", Chicken::new, MobCategory.CREATURE, 0.4f, 0.7f);
    public static final EntityType<Frog> FROG = reg("frog", Frog::new, MobCategory.CREATURE, 0.5f, 0.5f);
    public static final EntityType<Camel> CAMEL = reg("camel", Camel::new, MobCategory.CREATURE, 1.7f, 2.375f);
    public static final EntityType<Allay> ALLAY = reg("allay", Allay::new, MobCategory.CREATURE, 0.35f, 0.6f);
    public static final EntityType<IronGolem> IRON_GOLEM = reg("iron_golem", IronGolem::new, MobCategory.MISC, 1.4f, 2.7f);
    public static final EntityType<Zombie> ZOMBIE = reg("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Villager> VILLAGER = reg("villager", Villager::new, MobCategory.MISC, 0.6f, 1.95f);
    public static final EntityType<Minecart> MINECART = reg("minecart", Minecart::new, MobCategory.MISC, 0.98f, 0.7f);
    public static final EntityType<ItemEntity> ITEM = reg("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final MobCategory category;
    private final float width, height;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> reg(String name, BiFunction<EntityType<T>, Level, T> factory,
                                                       MobCategory category, float width, float height) {
        EntityType<T> t = new EntityType<>(factory, category, width, height);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)), t);
        return t;
    }

    /** A new entity of this type in the level, not yet added to it; null for types made another way (players). */
    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }

    /** Creates, places at the block's bottom centre and adds the entity. */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T e = create(level);
        if (e == null) return null;
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360f, 0f);
        // Returns null when addFreshEntity refuses the entity, while Minecraft's spawn returns it
        // anyway; this stub also never runs finalizeSpawn on mobs as the game does.
        return level.addFreshEntity(e) ? e : null;
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public MobCategory getCategory() { return category; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public String getDescriptionId() { return getKey(this).toLanguageKey("entity"); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() { return getDescriptionId(); }
}
