/*
 * Sets a sword guard break of 6, three impact effects and per-entity toughness. It then hits mobs,
 * or lets a zombie hit the player, until toughness reaches zero, and checks the entry kept under
 * STUN in persistent data. The mob tests cover the pause of target and navigation, the push,
 * immunity, remap and delayed regeneration. The player test checks that the client player gets the
 * same end tick, has its input cleared and has world clicks refused until then. Non-player
 * entities are discarded after each test, while the player and the config stay shared.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.registry.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import standin.Game;

/**
 * Weapon guard break wears toughness down; at zero the impact effect pushes and stuns the target
 * (mob AI paused by the mixin, players held by the client), and toughness regenerates.
 */
class ToughnessStunTest {

    /**
     * stunned() treats any entry under this key as a stun, and the tests compare its stored value
     * with now() plus the effect's pause.
     */
    static final String STUN = "damageoverhaul.stun_end_tick";
    static Game game;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = GameTest.start();
        player = game.login("Steve");
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Players remap light_knockback to heavy_knockback, skeletons to launch_up, and spiders
        // are immune, so one sword config exercises every path.
        GameTest.reload(game,
                "weapon_guard_break.json", """
                {"_schema_version": 4, "items": {"minecraft:iron_sword": {"guard_break": 6, "impact_effect": "light_knockback"}}}""",
                "impact_effects.json", """
                {"_schema_version": 4, "effects": {
                  "light_knockback": {"left_right": 1, "distance": 2, "duration_tick": 25, "ai_pause_tick": 5},
                  "launch_up": {"up_down": 1, "distance": 3, "duration_tick": 30, "ai_pause_tick": 15},
                  "heavy_knockback": {"forward_backward": -1, "distance": 4, "duration_tick": 40}}}""",
                "entity_resistances/minecraft.json", """
                {"_schema_version": 4, "entity_resistances": {
                  "minecraft:zombie": {"base_toughness": 10},
                  "minecraft:skeleton": {"base_toughness": 10, "impact_effect_remap": {"light_knockback": "launch_up"}},
                  "minecraft:spider": {"base_toughness": 10, "immune_impact_effects": ["light_knockback"]}}}""",
                "player_config.json", """
                {"_schema_version": 4, "base_toughness": 4, "immune_impact_effects": [],
                 "impact_effect_remap": {"light_knockback": "heavy_knockback"}}""",
                "armor_toughness.json", """
                {"_schema_version": 4, "items": {"minecraft:iron_chestplate": {"toughness": 4}}}""");
    }

    @AfterEach
    void clearMobs() {
        // Players stay, so equipment given to the shared player, such as the chestplate, remains
        // for later tests.
        for (Entity e : game.level().getAllEntities()) if (!(e instanceof Player)) e.discard();
    }

    /**
     * Positioned before addFreshEntity, so it enters the world at the given spot.
     */
    static <T extends Mob> T spawn(EntityType<T> type, double x, double y, double z) {
        T mob = type.m_20615_(game.level());
        mob.setPos(x, y, z);
        game.level().addFreshEntity(mob);
        return mob;
    }

    /**
     * Game time, the base for every expected stun end tick.
     */
    static long now() {
        return game.level().getGameTime();
    }

    static boolean stunned(Entity e) {
        return e.getPersistentData().m_128441_(STUN);
    }

    @Test
    void secondSwordHitBreaksZombieToughnessPushesAndStunsItAndItsAiWaitsForTheEnd() {
        // Three blocks along +z, so, facing the player, it looks along -z.
        Mob zombie = spawn(EntityType.ZOMBIE, player.getX(), 0, player.getZ() + 3);
        zombie.setTarget(player);
        game.tick(1);
        player.attack(zombie);                       // 10 - 6 = 4 left
        assertFalse(stunned(zombie));
        game.tick(10);                               // out of the invulnerability window, before regeneration
        player.attack(zombie);                       // 4 - 6 <= 0: light_knockback

        assertEquals(now() + 5, zombie.getPersistentData().m_128454_(STUN), "a mob is stunned for ai_pause_tick");
        // The stun clears the target and stops navigation at once.
        assertNull(zombie.getTarget());
        assertTrue(zombie.getNavigation().isDone());
        // left_right +1 is its right (as impact_effects.json says); facing the player (-z), that is +x:
        // push 2 * 0.3 = 0.6 sideways, halved by the hit's knockback
        assertEquals(0.3, zombie.getDeltaMovement().x, 1e-6);

        // The target is given back so a resumed AI would start moving; four ticks stay inside the
        // five-tick pause.
        zombie.setTarget(player);
        game.tick(4);
        assertTrue(zombie.getNavigation().isDone(), "AI paused while stunned");
        assertEquals(0f, zombie.zza);
        game.tick(1);                                // end tick reached
        assertFalse(stunned(zombie));
        assertTrue(zombie.getNavigation().isInProgress(), "AI runs again");
    }

    @Test
    void immuneEffectIsIgnoredAndRemappedEffectIsUsedInstead() {
        // Both have base toughness 10, so the second sword hit of 6 breaks each.
        Mob spider = spawn(EntityType.SPIDER, 5, 0, 3);
        Mob skeleton = spawn(EntityType.SKELETON, -5, 0, 3);
        game.tick(1);
        player.attack(spider);
        player.attack(skeleton);
        game.tick(10);
        player.attack(spider);
        player.attack(skeleton);

        // The spider lists light_knockback as immune, so breaking its toughness sets no stun.
        assertFalse(stunned(spider));
        // The skeleton's remap to launch_up gives its 15-tick pause instead of light_knockback's
        // 5.
        assertEquals(now() + 15, skeleton.getPersistentData().m_128454_(STUN), "launch_up's AI pause");
    }

    @Test
    void mobToughnessRegeneratesOnlyAfterTwentyTicks() {
        Mob early = spawn(EntityType.ZOMBIE, 5, 0, 3);
        Mob late = spawn(EntityType.ZOMBIE, -5, 0, 3);
        game.tick(1);
        player.attack(early);
        player.attack(late);                         // both at 4 of 10
        // each tick from the 20th after the hit regains 1/40 of the gap:
        // after 30 ticks 11 regen ticks -> 10 - 6 * (39/40)^11 = 5.46 < 6: breaks (without the delay 7.19 would hold)
        game.tick(30);
        player.attack(early);
        assertTrue(stunned(early));
        // after 60 ticks 41 regen ticks -> 10 - 6 * (39/40)^41 = 7.88 > 6: holds
        game.tick(30);
        player.attack(late);
        assertFalse(stunned(late));
    }

    @Test
    void stunnedPlayerIsHeldOnTheClientAndClicksAreRefusedUntilTheEndTick() {
        Minecraft mc = Minecraft.getInstance();
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        Mob zombie = spawn(EntityType.ZOMBIE, 0, 0, 1);
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        zombie.setTarget(player);
        game.tick(1);                                // first sword hit: toughness 4 + 4 (chestplate) - 6 = 2
        assertTrue(player.getHealth() < 20);
        assertFalse(stunned(player));
        // The zombie attacks on its own timing, so this waits up to 60 ticks for the hit that
        // breaks the remaining 2.
        for (int i = 0; i < 60 && !stunned(player); i++) game.tick(1);
        long end = player.getPersistentData().m_128454_(STUN);
        assertEquals(now() + 40, end, "light_knockback remapped to heavy_knockback for players");
        // Removed so it lands no further hits during the client checks.
        zombie.discard();

        assertEquals(end, mc.f_91074_.getPersistentData().m_128454_(STUN), "sent to the client player");
        // Values are set on the client player's input before a tick; the stun must clear them
        // during that tick.
        Input input = mc.f_91074_.f_108618_;
        input.f_108567_ = 1;
        input.f_108566_ = 1;
        input.f_108572_ = true;
        game.tick(1);
        assertEquals(0f, input.f_108567_);
        assertEquals(0f, input.f_108566_);
        assertFalse(input.f_108572_);
        mc.keyPress(69);                             // a key is not cancellable in Forge 47: must not be cancelled
        // World clicks are refused while stunned, returning false.
        assertFalse(mc.mouseClick(0));
        assertFalse(mc.triggerInteraction(0));
        // An anonymous Screen is enough to show that an open screen still gets clicks while
        // stunned.
        mc.setScreen(new Screen(Component.m_237113_("open")) {});
        assertTrue(mc.mouseClick(0), "a screen still gets clicks");
        mc.setScreen(null);

        // Advances exactly to the end tick; the next tick then shows input passing through again.
        game.tick((int) (end - now()));
        input.f_108567_ = 1;
        game.tick(1);
        assertEquals(1f, input.f_108567_);
        assertFalse(stunned(mc.f_91074_));
        assertTrue(mc.mouseClick(0));
    }

    @Test
    void stunEffectKeepsFourFifthsOfVerticalAndNoHorizontalMotion() {
        // Spawned ten blocks up, so it is in the air and gravity acts during the tick.
        Mob zombie = spawn(EntityType.ZOMBIE, 0, 10, 8);
        zombie.addEffect(new MobEffectInstance(ModMobEffects.STUN.get(), 100));
        zombie.setDeltaMovement(0.5, 0.5, 0.5);
        game.tick(1);
        // Expected y: 0.5 x 0.8 = 0.4, minus 0.08 gives 0.32, times 0.98 gives 0.3136; x and z
        // drop to zero.
        Vec3 v = zombie.getDeltaMovement();
        assertEquals(0.0, v.x);
        assertEquals(0.0, v.z);
        assertEquals((0.5 * 0.8 - 0.08) * 0.98, v.y, 1e-9);   // then gravity and drag of the tick's travel
    }
}
