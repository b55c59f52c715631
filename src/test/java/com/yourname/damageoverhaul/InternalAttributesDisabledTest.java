/*
 * Turns internal attributes off in the config and checks that the activities which award XP in
 * InternalAttributesTest award nothing here, and that the client shows the disabled state. It
 * borrows that class's helpers for kills, zombies, sync counts, opening the screen and counting
 * pixels.
 */
package com.yourname.damageoverhaul;

import static com.yourname.damageoverhaul.InternalAttributesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.client.InternalAttributesClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import standin.Game;

/** Internal attributes switched off: {@code enable_internal_attributes: false} awards nothing and the client shows state 0. */
class InternalAttributesDisabledTest {

    static Game game;

    @BeforeAll
    static void start() {
        game = GameTest.start();
        // XP sources stay configured, so only the enable flag can explain why nothing is awarded.
        GameTest.reload(game, "internal_attributes.json", """
                {"enable_internal_attributes": false, "kill_health_divisor": 4,
                 "xp_sources": {"kill": {"strength": 50}, "deal_damage": {"focus": 1}, "take_damage": {"endurance": 1},
                                "sprint_second": {"agility": 1}, "jump": {"agility": 1}}}""");
    }

    @Test
    void nothingIsAwardedAndTheScreenSaysDisabled() {
        // Sync packets are counted over the whole run, so only the rise across this login is
        // checked.
        long before = syncs();
        ServerPlayer player = game.login("Idle");
        assertEquals(before + 1, syncs(), "the login sync reaches the client");
        kill(game, player);
        Zombie zombie = zombie(game);
        zombie.doHurtTarget(player);
        game.tick(1);
        // Twenty sprint ticks and one jump would each give agility if the feature were on.
        player.setSprinting(true);
        game.tick(20);
        player.setSprinting(false);
        player.setJumping(true);
        game.tick(1);
        assertTrue(attrs(player).getLevels().isEmpty());
        assertTrue(attrs(player).getXpMap().isEmpty());
        // getLevels is empty, yet getLevel still answers with 10.
        assertEquals(10, attrs(player).getLevel("strength"), "the base level");
        assertTrue(player.getReceivedMessages().stream().noneMatch(m -> m.getString().contains("Lv.")));

        assertEquals(InternalAttributesClient.STATE_DISABLED, InternalAttributesClient.getState());
        GuiGraphics screen = pressKeyAndDraw(game, "attributes_state0.png");
        List<String> text = screen.drawnText();
        // Exactly three lines, the title and two disabled lines, with no attribute rows.
        assertEquals(List.of(tr("screen.damageoverhaul.attributes_title"), tr("screen.damageoverhaul.disabled_1"),
                tr("screen.damageoverhaul.disabled_2")), text);
        assertTrue(countInRows(screen.getImage(), 0xFFB0B0C0, 56 + 124 - 14, 56 + 124 + 15) > 100, "message drawn");
        // 0xFF22222A is the colour InternalAttributesTest counts as XP bars, so a zero count means
        // none were drawn.
        assertEquals(0, count(screen.getImage(), 0xFF22222A), "no XP bars");
    }
}
