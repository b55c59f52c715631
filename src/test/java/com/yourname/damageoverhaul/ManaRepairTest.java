/*
 * Loads Botania beside the mod and checks mana repair against one config. Items with an enabled
 * entry are repaired at their own mana cost per durability point: worn and held items when the
 * player is hurt, and inventory items at each static repair interval. Each test logs in its own
 * player, sets an exact mana amount through ManaItemHandler, and reads back both the stack's
 * damage and the mana left. Repairs take only as many whole points as the mana pays for, and a
 * disabled entry blocks repair.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.Game;
import vazkii.botania.api.mana.ManaItemHandler;

/**
 * With Botania loaded, mana repairs a hurt player's armour, held items when the player takes
 * damage, and damaged inventory items every static_repair_interval ticks.
 */
class ManaRepairTest {

    /** Sword 10 mana per durability, chestplate 5, helmet disabled; 3 durability every 20 ticks. */
    static final String CONFIG = """
            {"_schema_version": 4, "enabled": true, "default_mana_per_durability": 60,
             "static_repair_enabled": true, "static_repair_interval": 20, "static_repair_per_tick": 3,
             "items": {"minecraft:iron_sword": {"enabled": true, "mana_per_durability": 10},
                       "minecraft:iron_chestplate": {"enabled": true, "mana_per_durability": 5},
                       "minecraft:iron_helmet": {"enabled": false, "mana_per_durability": 1}}}""";

    static Game game;

    @BeforeAll
    static void start() {
        // The extra mod name makes the game load Botania as well, which the ManaItemHandler calls
        // need.
        game = GameTest.start("botania");
        // Writes CONFIG and reloads, so the tests start from it.
        GameTest.reload(game, "mana_repair_config.json", CONFIG);
    }

    /**
     * Sets the stack's damage with m_41721_; the tests read it back with m_41773_, where 0 means
     * fully repaired.
     */
    static ItemStack damaged(Item item, int damage) {
        ItemStack stack = new ItemStack(item);
        stack.m_41721_(damage);
        return stack;
    }

    /** Magic bypasses armour, so the hit itself wears nothing. */
    static void hurt(ServerPlayer player) {
        // 2 magic damage sets off the on-hurt repair.
        player.hurt(player.damageSources().magic(), 2.0F);
    }

    @Test
    void hurtPlayersChestplateIsRepairedByManaWithEmptyHands() {
        ServerPlayer player = game.login("Plate");
        // 40 damage at 5 mana each costs 200, within the 1000 given, so the plate is fully
        // repaired and 800 remains.
        ItemStack chest = damaged(Items.IRON_CHESTPLATE, 40);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        ManaItemHandler.setMana(player, 1000);
        hurt(player);
        assertEquals(0, chest.m_41773_());
        assertEquals(1000 - 40 * 5, ManaItemHandler.getMana(player));
    }

    @Test
    void tooLittleManaForTheExactRequestRepairsWhatThePartialAmountPays() {
        ServerPlayer player = game.login("Blade");
        ItemStack sword = damaged(Items.IRON_SWORD, 30);
        player.setItemSlot(EquipmentSlot.MAINHAND, sword);
        ManaItemHandler.setMana(player, 125); // 300 needed for all 30 points
        hurt(player);
        // 125 mana buys 125 / 10 = 12 whole points, costing 120; 30 − 12 = 18 damage is left.
        assertEquals(30 - 12, sword.m_41773_());
        assertEquals(5, ManaItemHandler.getMana(player), "only whole points' mana is taken");
    }

    @Test
    void damagedInventorySwordGainsRepairPerTickEveryIntervalAndAnUndamagedOneCostsNothing() {
        ServerPlayer player = game.login("Bag");
        ItemStack sword = damaged(Items.IRON_SWORD, 10);
        ItemStack whole = new ItemStack(Items.IRON_SWORD);
        // Slots 5 and 6 are neither worn nor held, so the interval repair is what reaches them.
        player.m_150109_().setItem(5, sword);
        player.m_150109_().setItem(6, whole);
        ManaItemHandler.setMana(player, 1000);
        // After 19 ticks the interval of 20 has not come, so nothing changes.
        game.tick(19);
        assertEquals(10, sword.m_41773_());
        assertEquals(1000, ManaItemHandler.getMana(player));
        // The 20th tick repairs 3 points for 3 × 10 = 30 mana.
        game.tick(1);
        assertEquals(7, sword.m_41773_());
        assertEquals(1000 - 3 * 10, ManaItemHandler.getMana(player));
        // The next interval repairs 3 more points, 7 → 4, and the undamaged sword costs nothing.
        game.tick(20);
        assertEquals(4, sword.m_41773_());
        assertEquals(0, whole.m_41773_());
        assertEquals(1000 - 2 * 3 * 10, ManaItemHandler.getMana(player));
    }

    @Test
    void intervalRepairSpendsManaOnlyOnThePointsItRepairs() {
        ServerPlayer player = game.login("Pouch");
        ItemStack sword = damaged(Items.IRON_SWORD, 10);
        player.m_150109_().setItem(5, sword);
        ManaItemHandler.setMana(player, 25); // 30 needed for 3 points
        game.tick(20);
        // 25 mana pays for 2 of the 3 points, 20 mana, leaving 5.
        assertEquals(10 - 2, sword.m_41773_());
        assertEquals(5, ManaItemHandler.getMana(player));
        // A sword with 1 damage gets only that 1 point for 10 mana, not the full 3 per interval.
        ItemStack nearlyWhole = damaged(Items.IRON_SWORD, 1);
        player.m_150109_().setItem(5, nearlyWhole);
        ManaItemHandler.setMana(player, 100);
        game.tick(20);
        assertEquals(0, nearlyWhole.m_41773_());
        assertEquals(100 - 10, ManaItemHandler.getMana(player));
    }

    @Test
    void intervalZeroRepairsEveryTick() {
        // Interval 0 replaces 20.
        GameTest.reload(game, "mana_repair_config.json", CONFIG.replace("\"static_repair_interval\": 20", "\"static_repair_interval\": 0"));
        try {
            ServerPlayer player = game.login("Zero");
            ItemStack sword = damaged(Items.IRON_SWORD, 10);
            player.m_150109_().setItem(5, sword);
            ManaItemHandler.setMana(player, 1000);
            // One tick is enough for the 3-point repair.
            game.tick(1);
            assertEquals(10 - 3, sword.m_41773_());
        } finally {
            // Restores interval 20 even when an assertion fails, so the other tests keep their
            // timing.
            GameTest.reload(game, "mana_repair_config.json", CONFIG);
        }
    }

    @Test
    void itemWithDisabledEntryIsLeftAloneWhenHurtAndEveryInterval() {
        ServerPlayer player = game.login("Helm");
        // The helmet's entry is disabled, so neither the hurt nor 40 ticks, two intervals, repair
        // it or spend mana.
        ItemStack helmet = damaged(Items.IRON_HELMET, 20);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        ManaItemHandler.setMana(player, 1000);
        hurt(player);
        game.tick(40);
        assertEquals(20, helmet.m_41773_());
        assertEquals(1000, ManaItemHandler.getMana(player));
    }
}
