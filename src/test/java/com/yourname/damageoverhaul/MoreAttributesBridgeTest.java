/*
 * Registers More Attributes base data before starting the game with that mod, then drives one
 * player through the bridge and the internal attribute screen. A set strength level checks both
 * the single-point and all-points readers. A death, a zombie hit and a jump give the internal
 * system chances to record XP. The captured screen must then show only the title and two sleeping
 * lines, with no pixel of the XP bar colour.
 */
package com.yourname.damageoverhaul;

import static com.yourname.damageoverhaul.InternalAttributesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mantodea.more_attributes.MoreAttributes;
import org.mantodea.more_attributes.capability.IPlayerClassCapability;
import org.mantodea.more_attributes.datas.AttributeLoader;

import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.integration.MoreAttributesBridge;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import standin.Game;

/** With More Attributes loaded its levels minus its base levels are the points, and internal XP sleeps (state 2). */
class MoreAttributesBridgeTest {

    static Game game;

    /**
     * The base data must be added before GameTest.start, so it is in place when the mod loads.
     */
    @BeforeAll
    static void start() {
        AttributeLoader.add("strength", 5); // More Attributes' own attribute data (internal strength base is 10)
        AttributeLoader.add("agility", 2);
        game = GameTest.start("more_attributes");
    }

    @Test
    void pointsComeFromMoreAttributesAndInternalXpSleeps() {
        ServerPlayer player = game.login("Classy");
        IPlayerClassCapability playerClass = player.getCapability(MoreAttributes.PLAYER_CLASS).resolve().orElseThrow();
        playerClass.setLevel("strength", 9);
        // 9 minus More Attributes' own strength base of 5 gives 4, not 9 minus the internal base
        // of 10; agility, left unset, comes out as 0.
        assertEquals(4, MoreAttributesBridge.getEffectivePoint(player, "strength"));
        assertEquals(Map.of("strength", 4, "agility", 0), MoreAttributesBridge.getEffectivePoints(player));

        kill(game, player);
        zombie(game).doHurtTarget(player);
        game.tick(1);
        player.setJumping(true);
        game.tick(1);
        assertTrue(attrs(player).getXpMap().isEmpty(), "internal XP sleeps");
        assertTrue(attrs(player).getLevels().isEmpty());

        assertEquals(InternalAttributesClient.STATE_SLEEPING, InternalAttributesClient.getState());
        GuiGraphics screen = pressKeyAndDraw(game, "attributes_state2.png");
        assertEquals(List.of(tr("screen.damageoverhaul.attributes_title"), tr("screen.damageoverhaul.sleeping_1"),
                tr("screen.damageoverhaul.sleeping_2")), screen.drawnText());
        // Counting pixels of the bar colour in the capture proves no bar was drawn, not only that
        // no bar text appeared.
        assertEquals(0, count(screen.getImage(), 0xFF22222A), "no XP bars");
    }
}
