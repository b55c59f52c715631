/*
 * Loads the mana repair config, gives one player a damaged chestplate and sword plus 1000 mana,
 * hurts the player and runs 40 ticks. It then reads back both stacks and the mana. The game is
 * started with no extra mod id, unlike the More Attributes test.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.Game;
import vazkii.botania.api.mana.ManaItemHandler;

/** With mana repair enabled but Botania not loaded, nothing is repaired and no mana is drawn. */
class ManaRepairWithoutBotaniaTest {

    @Test
    void withoutBotaniaNothingIsRepaired() {
        Game game = GameTest.start();
        GameTest.reload(game, "mana_repair_config.json", ManaRepairTest.CONFIG);
        ServerPlayer player = game.login("NoMana");
        ItemStack chest = ManaRepairTest.damaged(Items.IRON_CHESTPLATE, 40);
        ItemStack sword = ManaRepairTest.damaged(Items.IRON_SWORD, 30);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.MAINHAND, sword);
        // Mana is set beforehand so an unchanged 1000 shows that none was drawn, not that none was
        // there to draw.
        ManaItemHandler.setMana(player, 1000);
        ManaRepairTest.hurt(player);
        // Forty ticks give any per-tick repair a chance to run before the three asserts read back
        // the starting values.
        game.tick(40);
        assertEquals(40, chest.m_41773_());
        assertEquals(30, sword.m_41773_());
        assertEquals(1000, ManaItemHandler.getMana(player));
    }
}
