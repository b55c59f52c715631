// Stand-in for Minecraft's EntityType: only the members this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER =
            register("player", Builder.<Player>createNothing().sized(0.6F, 1.8F));
    public static final EntityType<Zombie> ZOMBIE =
            register("zombie", Builder.of(Zombie::new).sized(0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON =
            register("skeleton", Builder.of(Skeleton::new).sized(0.6F, 1.99F));
    public static final EntityType<Creeper> CREEPER =
            register("creeper", Builder.of(Creeper::new).sized(0.6F, 1.7F));
    public static final EntityType<Spider> SPIDER =
            register("spider", Builder.of(Spider::new).sized(1.4F, 0.9F));
    public static final EntityType<Arrow> ARROW =
            register("arrow", Builder.<Arrow>of(Arrow::new).sized(0.5F, 0.5F));
    public static final EntityType<Snowball> SNOWBALL =
            register("snowball", Builder.<Snowball>of(Snowball::new).sized(0.25F, 0.25F));
    public static final EntityType<SmallFireball> SMALL_FIREBALL =
            register("small_fireball", Builder.<SmallFireball>of(SmallFireball::new).sized(0.3125F, 0.3125F));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new).sized(0.9F, 1.4F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.of(Villager::new).sized(0.6F, 1.95F));
    public static final EntityType<FishingHook> FISHING_BOBBER =
            register("fishing_bobber", Builder.<FishingHook>createNothing().sized(0.25F, 0.25F));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    @Nullable
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("minecraft", id), builder.build(id));
    }

    /** create: a new entity of this type in the level, or null when the type cannot be summoned (player). */
    @Nullable
    public T m_20615_(Level level) {
        // There is no feature-flag check here, unlike vanilla, which returns null for a type that
        // is not enabled in the level.
        return factory.create(this, level);
    }

    /** getBaseClass: as in vanilla, an EntityType tests against Entity, not its own entity class. */
    public Class<? extends Entity> m_142225_() {
        return Entity.class;
    }

    /** getDescriptionId, e.g. entity.minecraft.zombie */
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(this);
            descriptionId = "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory) {
            return new Builder<>(factory);
        }

        public static <T extends Entity> Builder<T> createNothing() {
            return new Builder<>((type, level) -> null);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(String id) {
            // The id is ignored here. Vanilla's build uses it to look up the entity's data-fixer
            // type.
            return new EntityType<>(factory, width, height);
        }
    }
}
