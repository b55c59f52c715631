/*
 * Drives real hits in one shared game and reads the hurt amount on both sides of the mod's
 * handler. @BeforeAll logs in a player at the origin and loads fixed configs. The iron sword
 * splits half slashing and half fire, and the bow is all fire. The zombie has slashing 20 and fire
 * -50, and the skeleton has fire 150. Each test spawns targets, then attacks, shoots or calls hurt
 * directly. It compares the after value with the split parts, each times one minus its resistance
 * over 100. Tests that change a config reload the earlier content at their end, because every
 * later test runs in the same game.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.capability.InternalAttributes;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.config.ConfigLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import standin.Game;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * event.DamageHandler: every hit is split into damage types, raised by the attacker's
 * bonuses and lowered by the target's resistances. Amounts are read at LivingHurtEvent: {@code before}
 * as the game computed it (first listener), {@code after} as the mod leaves it (last listener), before
 * vanilla armour.
 */
class DamageHandlerTest {

    static Game game;
    /**
     * One player attacks in every test; its main hand is emptied after each test, while effects
     * and internal levels are reset by the tests that set them.
     */
    static ServerPlayer player;
    /**
     * Written by the two listeners on every hurt event, so after an action they hold the values of
     * its last hurt event only.
     */
    static float before, after;

    @BeforeAll
    static void start() {
        game = GameTest.start();
        player = game.login("Dev");
        player.setPos(0, 0, 0);
        // The false argument means cancelled events are not delivered, so a cancelled hit leaves
        // before and after at the previous hit's values.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingHurtEvent.class, e -> before = e.getAmount());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, e -> after = e.getAmount());
        // The bonus_levels map of projectile_strike_config.json is what the snowball test reads at
        // enchantment level 2.
        GameTest.reload(game, "special_mechanics.json", mechanics(false),
                "weapon_distributions/minecraft.json", """
                {"_schema_version": 4, "weapon_distributions": {
                  "minecraft:iron_sword": {"damage_distribution": {"slashing": 0.5, "fire": 0.5}},
                  "minecraft:bow": {"damage_distribution": {"fire": 1.0}}}}""",
                "entity_resistances/minecraft.json", """
                {"_schema_version": 4, "entity_resistances": {
                  "minecraft:zombie": {"modifiers": {"slashing": 20, "fire": -50}},
                  "minecraft:skeleton": {"modifiers": {"fire": 150}}}}""",
                "projectile_strike_config.json", """
                {"_schema_version": 1, "bonus_levels": {"1": 0.1, "2": 0.4}}""");
    }

    @AfterEach
    void clearLevel() {
        // Every non-player entity is discarded so a test that searches the level for an entity
        // type finds only what it spawned itself.
        game.level().getAllEntities().stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        hold(ItemStack.EMPTY);
    }

    /** Deflection of slashing only, with X = 0.5 and Z = 1. */
    static String mechanics(boolean deflection) {
        // Only the enabled flag varies; debug logging stays on in both cases.
        return "{\"_schema_version\": 4, \"enabled\": " + deflection + ", \"x_value\": 0.5, \"z_value\": 1.0,"
                + " \"enable_debug_logging\": true, \"affected_damage_types\": [\"slashing\"]}";
    }

    static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double y, double z) {
        // The position is set before the entity is added to the level, so it starts where the test
        // places it.
        T entity = type.m_20615_(game.level());
        entity.setPos(x, y, z);
        game.level().addFreshEntity(entity);
        return entity;
    }

    static void hold(ItemStack stack) {
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);
    }

    @Test
    void swordHitIsSplitLessTheZombiesResistancesAndStrikeFireAddsFire() {
        hold(new ItemStack(Items.IRON_SWORD));
        player.attack(spawn(EntityType.ZOMBIE, 0, 0, 1));
        assertEquals(6f, before); // player 1 + iron sword 5
        // slashing 0.5 x (1 - 20 %) + fire 0.5 x (1 + 50 %)
        assertEquals(6f * (0.5f * 0.8f + 0.5f * 1.5f), after, 1e-4);

        hold(GameTest.enchanted(Items.IRON_SWORD, "strike_fire", 2)); // fire +0.1 per level
        player.attack(spawn(EntityType.ZOMBIE, 0, 0, 1));
        // strike_fire level 2 adds 0.2 to fire and leaves slashing at 0.5, so the parts now sum to
        // 1.2: 6 x (0.4 + 1.05) = 8.7.
        assertEquals(6f * (0.5f * 0.8f + 0.7f * 1.5f), after, 1e-4);
    }

    @Test
    void overFullResistanceHealsAndLastHurtHoldsTheAdjustedDamageInsideTheWindowToo() throws ReflectiveOperationException {
        Skeleton skeleton = spawn(EntityType.SKELETON, 0, 0, 1);
        // Health 10 sits below the skeleton's maximum, so a heal shows up as a rise.
        skeleton.setHealth(10);
        hold(new ItemStack(Items.IRON_SWORD));
        // lastHurt is read through reflection by its field name.
        Field lastHurt = LivingEntity.class.getDeclaredField("lastHurt");
        lastHurt.setAccessible(true);
        player.attack(skeleton);
        // slashing 3 stays; fire 3 x (1 - 150 %) = -1.5 heals; the skeleton wears no armour
        assertEquals(3f, after, 1e-4);
        // 10 - 3 + 1.5 = 8.5: the negative fire part heals on its own instead of cancelling the
        // slashing part, which alone is passed on as 3.
        assertEquals(10f - 3f + 1.5f, skeleton.getHealth(), 1e-4);
        // lastHurt records the adjusted 3, not the 6 the game computed.
        assertEquals(3f, lastHurt.getFloat(skeleton), 1e-4);
        // same tick, inside the window: the game passes 6 - lastHurt; lastHurt grows by the adjusted excess
        player.attack(skeleton); // excess 3 -> 1.5 (and heals 0.75), lastHurt 3 + 1.5
        player.attack(skeleton); // excess 1.5 -> 0.75
        assertEquals(0.75f, after, 1e-4);
        // After three hits lastHurt is 3 + 1.5 + 0.75 = 5.25.
        assertEquals(4.5f + 0.75f, lastHurt.getFloat(skeleton), 1e-4);
    }

    /** A zombie 2 blocks ahead is hit by an arrow the player shoots in the first tick. */
    static float shootArrow() {
        // The arrow is shot from the origin along +z at speed 3, so it reaches the zombie 2 blocks
        // away within the one tick.
        spawn(EntityType.ZOMBIE, 0, 0, 2);
        Arrow arrow = new Arrow(game.level(), player);
        arrow.shoot(0, 0, 1, 3f, 0f);
        game.level().addFreshEntity(arrow);
        game.tick(1);
        assertTrue(arrow.isRemoved(), "the arrow hit");
        assertEquals(6f, before); // ceil(speed 3 x base 2)
        return after;
    }

    @Test
    void arrowUsesItsOwnOrTheBowsSplitAndAnUnknownRangedWeaponIsLearned() {
        hold(new ItemStack(Items.BOW));
        assertEquals(6f, shootArrow(), 1e-4); // projectile: arrow piercing 1.0, zombie piercing 0 %
        // In weapon mode the split comes from the launching item instead of the arrow itself.
        GameTest.reload(game, "ranged_config/_meta.json", "{\"_schema_version\": 4, \"ranged_damage_source\": \"weapon\"}");
        assertEquals(6f * 1.5f, shootArrow(), 1e-4); // weapon: bow fire 1.0, zombie fire -50 %
        hold(new ItemStack(Items.EGG)); // not a ranged weapon: the bow in the off hand shoots, the egg is not learned
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.BOW));
        assertEquals(6f * 1.5f, shootArrow(), 1e-4);
        // The egg held in the main hand gets no learned split at all.
        assertNull(ConfigLoader.getWeaponDistribution(new ResourceLocation("minecraft", "egg")));
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);

        // A new BowItem under an unknown namespace has no configured split, so the first shot has
        // to learn one for it.
        ResourceLocation slingId = new ResourceLocation("othermod", "sling");
        hold(new ItemStack(Registry.register(BuiltInRegistries.f_257033_, slingId, new BowItem(new Item.Properties()))));
        assertEquals(6f, shootArrow(), 1e-4); // learned as piercing 1.0
        assertEquals(1f, ConfigLoader.getWeaponDistribution(slingId).damageDistribution.get("piercing"));
        // The learned split is saved to a file named after the item's namespace.
        assertTrue(GameTest.read(game, "weapon_distributions/othermod.json").contains("othermod:sling"));
        // Puts projectile mode back so later arrow shots use the arrow's own split again.
        GameTest.reload(game, "ranged_config/_meta.json", "{\"_schema_version\": 4, \"ranged_damage_source\": \"projectile\"}");
    }

    @Test
    void projectileStrikeSnowballCarriesItsOverrideIntoTheHit() {
        // The snowball is never shot; hurt is called directly with a thrown source whose direct
        // entity is the enchanted snowball.
        Snowball snowball = new Snowball(game.level(), player);
        snowball.setItem(GameTest.enchanted(Items.SNOWBALL, "projectile_strike_fire", 2));
        game.level().addFreshEntity(snowball);
        Zombie zombie = spawn(EntityType.ZOMBIE, 0, 0, 3);
        zombie.hurt(game.level().damageSources().thrown(snowball, player), 10f);
        // snowball blunt 1.0 plus bonus_levels "2" = 0.4 fire (zombie fire -50 %)
        assertEquals(10f * (1f + 0.4f * 1.5f), after, 1e-4);
    }

    /**
     * Builds a projectile_item_mappings.json that replaces each thrown snowball with the given
     * entity type; allow_dangerous_replace decides whether a non-projectile may be spawned.
     */
    static String mapSnowball(String entity, boolean dangerous) {
        return "{\"_schema_version\": 2, \"allow_dangerous_replace\": " + dangerous + ", \"mappings\": {"
                + "\"minecraft:snowball\": {\"entity\": \"" + entity + "\", \"replace_entity\": true}}}";
    }

    static Snowball throwSnowball() {
        Snowball snowball = new Snowball(game.level(), player);
        snowball.shoot(0, 0, 1, 1.5f, 0f);
        game.level().addFreshEntity(snowball);
        return snowball;
    }

    @Test
    void replaceEntitySpawnsTheMappedTypeAndANonProjectileOnlyWhenDangerousIsAllowed() {
        // A small fireball is itself a projectile, so the replacement happens without the
        // dangerous flag.
        GameTest.reload(game, "projectile_item_mappings.json", mapSnowball("minecraft:small_fireball", false));
        Snowball snowball = throwSnowball();
        List<Entity> entities = game.level().getAllEntities();
        assertFalse(entities.contains(snowball));
        SmallFireball fireball = (SmallFireball) entities.stream().filter(SmallFireball.class::isInstance).findFirst().orElseThrow();
        // The replacement takes over the snowball's position, velocity and owner.
        assertEquals(snowball.position(), fireball.position());
        assertEquals(snowball.getDeltaMovement(), fireball.getDeltaMovement());
        assertSame(player, fireball.getOwner());

        // A zombie is not a projectile: without the flag the snowball stays and no zombie appears.
        GameTest.reload(game, "projectile_item_mappings.json", mapSnowball("minecraft:zombie", false));
        Snowball kept = throwSnowball();
        assertTrue(game.level().getAllEntities().contains(kept));
        assertTrue(game.level().getAllEntities().stream().noneMatch(Zombie.class::isInstance));

        // With the flag the same mapping removes the snowball and spawns a zombie.
        GameTest.reload(game, "projectile_item_mappings.json", mapSnowball("minecraft:zombie", true));
        Snowball replaced = throwSnowball();
        assertFalse(game.level().getAllEntities().contains(replaced));
        assertTrue(game.level().getAllEntities().stream().anyMatch(Zombie.class::isInstance));
        // Maps the snowball to itself so later snowball throws are left alone.
        GameTest.reload(game, "projectile_item_mappings.json", """
                {"_schema_version": 2, "mappings": {"minecraft:snowball": {"entity": "minecraft:snowball"}}}""");
    }

    @Test
    void theBlockTheBoxIsInIsLearnedAndItsOwnSplitReplacesTheMappingButAFallUsesTheMapping() {
        // a zombie on stone whose box reaches into the cactus cell beside it
        game.level().setBlockAndUpdate(new BlockPos(5, 0, 5), Blocks.CACTUS.defaultBlockState());
        // A zombie box is 0.6 wide, so at x 4.8 it spans 4.5 to 5.1 and reaches into cell x 5,
        // where the cactus deals 1 damage.
        Zombie zombie = spawn(EntityType.ZOMBIE, 4.8, 0, 5.5);
        game.tick(1);
        assertEquals(1f, before);
        assertEquals(1f, after); // use_default: minecraft:cactus -> piercing, zombie piercing 0 %
        String learned = GameTest.read(game, "block_distributions.json");
        // Only the block the box touches is learned; the stone underneath is not.
        assertTrue(learned.contains("\"minecraft:cactus\"") && !learned.contains("minecraft:stone"), learned);

        zombie.discard();
        // With use_default false the cactus's own fire split replaces the mapping: 1 x 1.5 = 1.5.
        GameTest.reload(game, "block_distributions.json", """
                {"_schema_version": 4, "block_distributions": {
                  "minecraft:cactus": {"use_default": false, "damage_distribution": {"fire": 1.0}},
                  "minecraft:magma_block": {"use_default": false, "damage_distribution": {"fire": 1.0}}}}""");
        spawn(EntityType.ZOMBIE, 4.8, 0, 5.5);
        game.tick(1);
        assertEquals(1.5f, after, 1e-4); // zombie fire -50 %

        // The zombie at y 1 stands on magma, yet a direct fall hit must use the fall mapping to
        // blunt: 4 x 1.0 = 4.
        game.level().setBlockAndUpdate(new BlockPos(8, 0, 5), Blocks.MAGMA_BLOCK.defaultBlockState());
        spawn(EntityType.ZOMBIE, 8.5, 1, 5.5).hurt(game.level().damageSources().source(DamageTypes.FALL), 4f);
        assertEquals(4f, after, 1e-4); // minecraft:fall -> blunt, not the magma block's fire

        // after a reload that could not read the file, a block learned on stone is not written over it
        String blocks = GameTest.read(game, "block_distributions.json");
        GameTest.reload(game, "block_distributions.json", "{ broken");
        // A hit on a zombie standing on stone gives the chance to learn a block while the file is
        // unreadable; the broken text must survive it.
        spawn(EntityType.ZOMBIE, 0.5, 0, 0.5).hurt(game.level().damageSources().magic(), 1f);
        assertEquals("{ broken", GameTest.read(game, "block_distributions.json"));
        // Restores the readable block file for later tests.
        GameTest.reload(game, "block_distributions.json", blocks);
    }

    @Test
    void deflectionZeroesAnAffectedPartWithChanceXOverYTimesZ() {
        GameTest.reload(game, "special_mechanics.json", mechanics(true));
        hold(new ItemStack(Items.IRON_SWORD));
        // zombie armour 2, slashing part 6 x 0.5 x 0.8 = 2.4: Y = 2 / 2.4 >= X, chance = 0.5 / Y x 1 = 0.6;
        // java.util.Random's first nextFloat: seed 7777 -> 0.135 (deflected), seed 42 -> 0.728
        for (long seed : new long[]{7777, 42}) {
            // Fire is 6 x 0.5 x 1.5 = 4.5. A deflected hit keeps only that; otherwise the slashing
            // 2.4 is added. 0.135 is below the chance 0.6 and deflects, while 0.728 is not.
            Zombie zombie = spawn(EntityType.ZOMBIE, 0, 0, 1);
            // Seeding the zombie's own random just before the attack makes the deflection roll the
            // first float from that seed.
            zombie.getRandom().setSeed(seed);
            player.attack(zombie);
            assertEquals(seed == 7777 ? 4.5f : 2.4f + 4.5f, after, 1e-4);
        }
        // Turns deflection off again for later tests.
        GameTest.reload(game, "special_mechanics.json", mechanics(false));
    }

    @Test
    void hitWithoutSplitUsesTheDamageTypeMappingAndAnAllZeroSplitStaysAsTheGameComputedIt() {
        GameTest.reload(game, "damage_type_mappings.json", """
                {"_schema_version": 4, "damage_type_mappings": {"minecraft:player_attack": {"fire": 1.0}}}""");
        // An arrow held as a melee item has no weapon split, so the hit falls back to the
        // player_attack mapping: 1 x 1.5 = 1.5.
        hold(new ItemStack(Items.ARROW)); // no weapon split
        player.attack(spawn(EntityType.ZOMBIE, 0, 0, 1));
        assertEquals(1.5f, after, 1e-4); // player_attack -> fire, zombie fire -50 %

        ItemStack sword = new ItemStack(Items.IRON_SWORD); // its own NBT split wins over the configured one
        CompoundTag zero = new CompoundTag();
        zero.putFloat("slashing", 0f);
        // With every fraction 0 the split carries no weight, so neither the sword's config nor the
        // mapping applies and 6 stays.
        sword.getOrCreateTag().m_128365_("damage_distribution", zero);
        hold(sword);
        player.attack(spawn(EntityType.ZOMBIE, 0, 0, 1));
        assertEquals(6f, after);
    }

    @Test
    void scalingCorrectionsAndEffectsShareTheAttackZone() {
        // Strength scales the sword's slashing by 0.02 per point above base, and the amplify
        // effect adds 0.25 per level to slashing.
        GameTest.reload(game, "weapon_scaling/minecraft.json", """
                {"_schema_version": 4, "items": {"minecraft:iron_sword": {"slashing": {"strength": 0.02}}}}""",
                "mob_effects_config.json", """
                {"_schema_version": 4, "enable_mob_effects": true,
                 "per_type": {"slashing": {"damage_up_per_level": 0.25}}}""");
        InternalAttributes attributes = player.getCapability(InternalAttributesCapability.INTERNAL).resolve().orElseThrow();
        attributes.setLevel("strength", ConfigLoader.getInternalBaseLevel("strength") + 5); // 5 points x 0.02
        MobEffect amplify = BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation("damageoverhaul", "amplify_slashing"));
        // Amplifier 0 is effect level 1, hence +0.25.
        player.addEffect(new MobEffectInstance(amplify, 100, 0));
        hold(new ItemStack(Items.IRON_SWORD));
        player.attack(spawn(EntityType.ZOMBIE, 0, 0, 1));
        // slashing 3 x (1 + 0.25 + 0.1) x (1 - 20 %) + fire 3 x (1 + 50 %)
        assertEquals(3f * 1.35f * 0.8f + 3f * 1.5f, after, 1e-4);
        // The effect and the strength level are put back so later attacks by the same player are
        // unscaled.
        player.removeEffect(amplify);
        attributes.setLevel("strength", ConfigLoader.getInternalBaseLevel("strength"));
    }

    @Test
    void armourScalingPerPieceAndCharmResistanceMultiplyAfterTheSummedResistances() {
        // The chestplate carries fire resistance 10 from armor_resistances.json, and its scaling
        // and the helmet's scaling use the target's endurance and health levels.
        GameTest.reload(game, "armor_resistances.json", """
                {"_schema_version": 4, "armor_resistances": {"minecraft:iron_chestplate": {"resistances": {"fire": 10.0}}}}""",
                "armor_scaling/minecraft.json", """
                {"_schema_version": 4, "items": {"minecraft:iron_chestplate": {"fire": {"endurance": 0.04}},
                  "minecraft:iron_helmet": {"fire": {"health": 0.02}}}}""");
        // A second player is the target so internal levels, armour and a Curios charm can be set
        // on it.
        ServerPlayer target = game.login("Alex");
        target.setPos(0, 0, 1);
        target.setItemSlot(EquipmentSlot.CHEST, GameTest.enchanted(Items.IRON_CHESTPLATE, "protect_fire", 2));
        target.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        InternalAttributes attributes = target.getCapability(InternalAttributesCapability.INTERNAL).resolve().orElseThrow();
        attributes.setLevel("endurance", ConfigLoader.getInternalBaseLevel("endurance") + 5); // 5 x 0.04 = 20 %
        attributes.setLevel("health", ConfigLoader.getInternalBaseLevel("health") + 3); // 3 x 0.02 = 6 %
        // The charm is equipped in the Curios charm slot; its fire defence multiplies after the
        // summed resistances.
        CuriosApi.equip(target, "charm", new ItemStack(BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation("damageoverhaul", "fire_charm")))); // default defence 0.1
        hold(new ItemStack(Items.IRON_SWORD));
        player.attack(target);
        // slashing 3 x (1 - the iron helmet's default 3.2 %); fire 3 x (1 - (10 + 2 x 5) %) x (1 - 0.2) x (1 - 0.06) x (1 - 0.1)
        assertEquals(3f * 0.968f + 3f * 0.8f * 0.8f * 0.94f * 0.9f, after, 1e-4);
    }
}
