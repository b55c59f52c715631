// Stand-in for Minecraft's DamageTypes: only the members this mod calls, plus the vanilla data
// (damage_type/*.json and tags/damage_type/*.json) that fills a server's damage-type registry.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> DRY_OUT = key("dry_out");
    ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    ResourceKey<DamageType> STING = key("sting");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> TRIDENT = key("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> FIREWORKS = key("fireworks");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    ResourceKey<DamageType> WITHER_SKULL = key("wither_skull");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    // The vanilla damage-type tags (vanilla keeps these keys in net.minecraft.tags.DamageTypeTags).
    TagKey<DamageType> IS_FIRE = tag("is_fire");
    TagKey<DamageType> IS_PROJECTILE = tag("is_projectile");
    TagKey<DamageType> IS_EXPLOSION = tag("is_explosion");
    TagKey<DamageType> IS_FALL = tag("is_fall");
    TagKey<DamageType> IS_DROWNING = tag("is_drowning");
    TagKey<DamageType> IS_FREEZING = tag("is_freezing");
    TagKey<DamageType> IS_LIGHTNING = tag("is_lightning");
    TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor");
    TagKey<DamageType> BYPASSES_COOLDOWN = tag("bypasses_cooldown");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }

    /** Host: a server's damage-type registry with the vanilla damage types and their tags. */
    static Registry<DamageType> createRegistry() {
        // Here the registry is filled in code, with two arguments per type. Vanilla loads damage
        // types and their tags from the data pack, and each vanilla type also carries scaling,
        // effects and a death message type.
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.f_268580_);
        Map<ResourceKey<DamageType>, DamageType> types = new LinkedHashMap<>();
        types.put(IN_FIRE, new DamageType("inFire", 0.1F));
        types.put(LIGHTNING_BOLT, new DamageType("lightningBolt", 0.1F));
        types.put(ON_FIRE, new DamageType("onFire", 0.0F));
        types.put(LAVA, new DamageType("lava", 0.1F));
        types.put(HOT_FLOOR, new DamageType("hotFloor", 0.1F));
        types.put(IN_WALL, new DamageType("inWall", 0.0F));
        types.put(CRAMMING, new DamageType("cramming", 0.0F));
        types.put(DROWN, new DamageType("drown", 0.0F));
        types.put(STARVE, new DamageType("starve", 0.0F));
        types.put(CACTUS, new DamageType("cactus", 0.1F));
        types.put(FALL, new DamageType("fall", 0.0F));
        types.put(FLY_INTO_WALL, new DamageType("flyIntoWall", 0.0F));
        types.put(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        types.put(GENERIC, new DamageType("generic", 0.0F));
        types.put(MAGIC, new DamageType("magic", 0.0F));
        types.put(WITHER, new DamageType("wither", 0.0F));
        types.put(DRAGON_BREATH, new DamageType("dragonBreath", 0.0F));
        types.put(DRY_OUT, new DamageType("dryout", 0.1F));
        types.put(SWEET_BERRY_BUSH, new DamageType("sweetBerryBush", 0.1F));
        types.put(FREEZE, new DamageType("freeze", 0.0F));
        types.put(STALAGMITE, new DamageType("stalagmite", 0.0F));
        types.put(FALLING_BLOCK, new DamageType("fallingBlock", 0.1F));
        types.put(FALLING_ANVIL, new DamageType("anvil", 0.1F));
        types.put(FALLING_STALACTITE, new DamageType("fallingStalactite", 0.1F));
        types.put(STING, new DamageType("sting", 0.1F));
        types.put(MOB_ATTACK, new DamageType("mob", 0.1F));
        types.put(MOB_ATTACK_NO_AGGRO, new DamageType("mob", 0.1F));
        types.put(PLAYER_ATTACK, new DamageType("player", 0.1F));
        types.put(ARROW, new DamageType("arrow", 0.1F));
        types.put(TRIDENT, new DamageType("trident", 0.1F));
        types.put(MOB_PROJECTILE, new DamageType("mob", 0.1F));
        types.put(FIREWORKS, new DamageType("fireworks", 0.1F));
        types.put(FIREBALL, new DamageType("fireball", 0.1F));
        types.put(UNATTRIBUTED_FIREBALL, new DamageType("onFire", 0.1F));
        types.put(WITHER_SKULL, new DamageType("witherSkull", 0.1F));
        types.put(THROWN, new DamageType("thrown", 0.1F));
        types.put(INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F));
        types.put(THORNS, new DamageType("thorns", 0.1F));
        types.put(EXPLOSION, new DamageType("explosion", 0.1F));
        types.put(PLAYER_EXPLOSION, new DamageType("explosion.player", 0.1F));
        types.put(SONIC_BOOM, new DamageType("sonic_boom", 0.0F));
        types.put(BAD_RESPAWN_POINT, new DamageType("badRespawnPoint", 0.1F));
        types.put(OUTSIDE_BORDER, new DamageType("outsideBorder", 0.0F));
        types.put(GENERIC_KILL, new DamageType("genericKill", 0.0F));
        types.forEach((key, type) -> Registry.register(registry, key, type));

        // Vanilla has more damage-type tags than these nine, so a tag check outside this list
        // finds no binding here.
        bind(registry, types, IS_FIRE, IN_FIRE, ON_FIRE, LAVA, HOT_FLOOR, UNATTRIBUTED_FIREBALL, FIREBALL);
        bind(registry, types, IS_PROJECTILE, ARROW, TRIDENT, MOB_PROJECTILE, UNATTRIBUTED_FIREBALL, FIREBALL,
                WITHER_SKULL, THROWN);
        bind(registry, types, IS_EXPLOSION, FIREWORKS, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT);
        bind(registry, types, IS_FALL, FALL, STALAGMITE);
        bind(registry, types, IS_DROWNING, DROWN);
        bind(registry, types, IS_FREEZING, FREEZE);
        bind(registry, types, IS_LIGHTNING, LIGHTNING_BOLT);
        bind(registry, types, BYPASSES_ARMOR, ON_FIRE, IN_WALL, CRAMMING, DROWN, FLY_INTO_WALL, GENERIC, WITHER,
                DRAGON_BREATH, STARVE, FALL, FREEZE, STALAGMITE, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD,
                GENERIC_KILL, SONIC_BOOM, OUTSIDE_BORDER);
        bind(registry, types, BYPASSES_COOLDOWN);
        return registry;
    }

    @SafeVarargs
    private static void bind(Registry<DamageType> registry, Map<ResourceKey<DamageType>, DamageType> types,
                             TagKey<DamageType> tag, ResourceKey<DamageType>... members) {
        List<DamageType> values = new ArrayList<>();
        for (ResourceKey<DamageType> key : members) values.add(types.get(key));
        registry.bindTag(tag, values);
    }
}
