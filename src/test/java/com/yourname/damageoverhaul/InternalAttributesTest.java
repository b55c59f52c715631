/*
 * Drives a player through each configured activity and checks the internal attribute XP and levels
 * it yields, then follows those values through death, respawn, save and load, the sync packets to
 * the client, and the screen the key mapping opens. start reloads internal_attributes.json once
 * with small, exact XP sources and a linear level curve, so every expected number can be worked
 * out by hand. Static helpers read a player's attribute capability, spawn zombies, make one-hit
 * kills, open and draw the screen, count sync packets, translate keys and count pixels, and
 * InternalAttributesDisabledTest reuses them. Each test logs in a player under its own name, while
 * the game and its client are shared.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.capability.InternalAttributes;
import com.yourname.damageoverhaul.capability.InternalAttributesCapability;
import com.yourname.damageoverhaul.client.AttributesScreen;
import com.yourname.damageoverhaul.client.InternalAttributesClient;
import com.yourname.damageoverhaul.registry.ModMessages;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import standin.Game;

/** Activities give internal attribute XP, levels rise, survive death and saving, reach the client and its screen. */
class InternalAttributesTest {

    /**
     * Started once; the tests differ only in the player name they log in with.
     */
    static Game game;

    @BeforeAll
    static void start() {
        game = GameTest.start();
        // Level n -> n+1 costs 10 * (n - base + 1) XP; a zombie (20 max health) scales kill XP by 20 / 4 = 5.
        GameTest.reload(game, "internal_attributes.json", """
                {"enable_internal_attributes": true, "level_curve": {"base_xp": 10, "exponent": 1},
                 "kill_health_divisor": 4, "attributes": {"strength": {"base_level": 10, "max_level": 12}},
                 "xp_sources": {"kill": {"strength": 5}, "deal_damage": {"focus": 1}, "take_damage": {"endurance": 0.5},
                                "mine_block": {"stamina": 3},
                                "sprint_second": {"agility": 0.5}, "jump": {"agility": 2}, "craft_item": {"skill": 1},
                                "fish": {"luck": 2}, "trade": {"intelligence": 4}, "breed_animal": {"luck": 3},
                                "eat_food": {"health": 6}}}""");
    }

    /**
     * Reads the attribute data attached to the player; orElseThrow makes a test fail at once if
     * the capability is missing.
     */
    static InternalAttributes attrs(Player player) {
        return player.getCapability(InternalAttributesCapability.INTERNAL).resolve().orElseThrow();
    }

    /**
     * Creates a zombie through m_20615_ and adds it to the game's level at (1, 0, 0); it keeps its
     * full 20 health unless the caller lowers it.
     */
    static Zombie zombie(Game game) {
        Zombie zombie = EntityType.ZOMBIE.m_20615_(game.level());
        zombie.setPos(1, 0, 0);
        game.level().addFreshEntity(zombie);
        return zombie;
    }

    /** A sword kill of a fresh zombie left at 1 health. */
    static void kill(Game game, ServerPlayer player) {
        // Equips the sword on every call, since the caller's hand may be empty or hold something
        // else.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = zombie(game);
        // At 1 health any sword hit kills, so one attack is enough; kill XP still scales by the 20
        // max health, 5 × 20 / 4 = 25 strength XP under this class's config.
        zombie.setHealth(1);
        player.attack(zombie);
        // Fails here if the hit did not kill, instead of later on a missing XP award.
        assertTrue(zombie.isDeadOrDying());
    }

    /** Presses the mod's key mapping, then draws the opened screen and writes it to a PNG in the game folder. */
    static GuiGraphics pressKeyAndDraw(Game game, String png) {
        // Finds the mod's key by name among the registered mappings; orElseThrow fails if it was
        // never registered.
        KeyMapping key = game.keyMappings().stream()
                .filter(k -> k.getName().equals("key.damageoverhaul.attributes")).findFirst().orElseThrow();
        Minecraft mc = Minecraft.getInstance();
        // Closes any open screen so the key press opens the attributes screen anew.
        mc.setScreen(null);
        mc.keyPress(key.getKeyCode());
        // One tick lets the key press be handled before the screen is checked.
        game.tick(1);
        // The screen held in mc.f_91080_ must now be the attributes screen.
        assertInstanceOf(AttributesScreen.class, mc.f_91080_);
        GuiGraphics graphics = mc.drawScreen(0, 0, 0);
        try {
            // An IOException while writing the PNG is rethrown unchecked, so the test fails.
            ImageIO.write(graphics.getImage(), "png", game.gameDir().resolve(png).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Closes the screen again so the next caller starts with no screen open.
        mc.setScreen(null);
        return graphics;
    }

    /** How many InternalAttributeSyncPackets the client has received. */
    static long syncs() {
        // Counts every sync packet the channel has received since the game started, for all
        // players, so callers compare a count taken before an action with one taken after it.
        return ModMessages.CHANNEL.received().stream().filter(m -> m instanceof ModMessages.InternalAttributeSyncPacket).count();
    }

    /**
     * A key missing from the lang file comes back as the key itself, which the key-name checks
     * rely on.
     */
    static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Counts pixels whose full ARGB value, alpha included, equals the colour exactly; blended
     * edges of another shade are not counted.
     */
    static int count(BufferedImage image, int argb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) == argb) n++;
        }
        return n;
    }

    /** Pixels of this colour in the image's horizontal band [fromY, toY) of GUI rows (scale 2). */
    static int countInRows(BufferedImage image, int argb, int fromY, int toY) {
        int n = 0;
        // GUI rows are doubled into pixel rows: the title band 56 + 12 to 56 + 21 becomes pixel
        // rows 136 up to 154, end excluded; a band reaching past the image makes getRGB throw.
        for (int y = fromY * 2; y < toY * 2; y++) {
            for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) == argb) n++;
        }
        return n;
    }

    @Test
    void damageMiningSprintAndJumpGiveTheConfiguredXp() {
        ServerPlayer player = game.login("Runner");
        Zombie zombie = zombie(game);
        // The damage dealt is read back from the health the zombie lost, and focus XP must equal
        // it at 1 XP per point.
        player.attack(zombie);
        float dealt = zombie.getMaxHealth() - zombie.getHealth();
        assertTrue(dealt > 0);
        assertEquals(dealt, attrs(player).getXp("focus"), 1e-4);
        float before = player.getHealth();
        // The zombie hits back; endurance gains 0.5 XP per point of health lost.
        zombie.doHurtTarget(player);
        float taken = before - player.getHealth();
        assertTrue(taken > 0);
        assertEquals(taken * 0.5, attrs(player).getXp("endurance"), 1e-4);
        // Removed so it takes no part in the ticks below.
        zombie.discard();
        // Breaking the block at (3, -1, 0) must succeed, and it gives 3 stamina XP.
        assertTrue(player.gameMode.destroyBlock(new BlockPos(3, -1, 0)));
        assertEquals(3.0, attrs(player).getXp("stamina"));

        game.tick(1); // lands on the floor
        // Two 15-tick sprint runs with a one-tick break: neither run reaches 20 ticks, so no
        // agility XP is paid yet.
        player.setSprinting(true);
        game.tick(15);
        player.setSprinting(false);
        game.tick(1);
        player.setSprinting(true);
        game.tick(15);
        assertEquals(0.0, attrs(player).getXp("agility"), "a break in sprinting restarts the 20 ticks");
        // Five more ticks make the second run 20 ticks long, which pays 0.5 agility once.
        game.tick(5);
        assertEquals(0.5, attrs(player).getXp("agility"), 1e-9);
        player.setSprinting(false);

        // One jump adds 2 agility: 0.5 + 2 = 2.5.
        player.setJumping(true);
        game.tick(1);
        player.setJumping(false);
        assertEquals(2.5, attrs(player).getXp("agility"), 1e-9);
        assertEquals(0, attrs(player).getLevel("agility"), "2.5 of the 10 XP that level 1 costs");
    }

    @Test
    void craftingFishingTradingBreedingAndEatingGiveTheConfiguredXp() {
        ServerPlayer player = game.login("Farmer");
        ServerLevel level = game.server().m_129783_();
        // Taking a crafted sword from a result slot counts as crafting and gives 1 skill XP.
        new ResultSlot().onTake(player, new ItemStack(Items.IRON_SWORD));
        assertEquals(1.0, attrs(player).getXp("skill"));

        // A hook reeled in right after it is added has no bite, so it pays no luck XP.
        FishingHook early = new FishingHook(player, level);
        level.addFreshEntity(early);
        early.retrieve();
        assertEquals(0.0, attrs(player).getXp("luck"), "reeled in before a bite: no catch");
        FishingHook hook = new FishingHook(player, level);
        level.addFreshEntity(hook);
        // Ticks until the hook bites, for at most 700 ticks; without a bite by then the retrieve
        // pays nothing and the assertion fails.
        for (int i = 0; i < 700 && !hook.isBiting(); i++) game.tick(1);
        hook.retrieve();
        assertEquals(2.0, attrs(player).getXp("luck"));

        // The villager is only created, not added to the level; notifyTrade with the player set as
        // trader gives 4 intelligence XP.
        Villager villager = EntityType.VILLAGER.m_20615_(level);
        villager.setTradingPlayer(player);
        villager.notifyTrade();
        assertEquals(4.0, attrs(player).getXp("intelligence"));

        Cow cow = EntityType.COW.m_20615_(level);
        Cow partner = EntityType.COW.m_20615_(level);
        level.addFreshEntity(cow);
        level.addFreshEntity(partner);
        // Only the partner is put in love by the player, yet the birth pays that player 3 luck: 2
        // from the catch + 3 = 5.
        partner.setInLove(player);
        cow.spawnChildFromBreeding(level, partner);
        // Three cows: the two parents and the calf.
        assertEquals(3, level.getAllEntities().stream().filter(e -> e instanceof Cow).count());
        assertEquals(5.0, attrs(player).getXp("luck"), 1e-9, "the partner's feeder caused the birth");

        // Two breads, so the one left over shows that exactly one was eaten.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BREAD, 2));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        // Thirty-one ticks into eating nothing is paid yet; the 32nd tick finishes the bread and
        // adds 6 health XP.
        game.tick(31);
        assertEquals(0.0, attrs(player).getXp("health"), "still eating");
        game.tick(1);
        assertEquals(6.0, attrs(player).getXp("health"));
        assertEquals(1, player.getMainHandItem().getCount());

        long before = syncs();
        // Moving the player to the nether sends exactly one more sync.
        player.changeDimension(game.server().getLevel(Level.NETHER));
        assertEquals(before + 1, syncs(), "sent again on a dimension change");
        player.setSprinting(true);
        // 25 sprint ticks in the nether make one 20-tick payment of 0.5, with 5 ticks left
        // counting toward the next.
        game.tick(25);
        assertEquals(0.5, attrs(player).getXp("agility"), "ticked in the nether, once a tick; 5 sprint ticks counted");
        // Removing the player logs it out; logging back in must not bring those 5 ticks back,
        // since 15 more would then make 20 and pay again.
        game.server().remove(player);
        ServerPlayer back = game.login("Farmer");
        back.setSprinting(true);
        game.tick(15);
        back.setSprinting(false);
        assertEquals(0.0, attrs(back).getXp("agility"), "logging out dropped the 5 sprint ticks");
    }

    @Test
    void killsRaiseStrengthWithAMessageUpToItsMaxLevelAndTheClientIsTold() {
        ServerPlayer player = game.login("Hunter");
        kill(game, player); // 25 XP: 10 -> 11 costs 10, 15 left of the 20 that 12 costs
        assertEquals(11, attrs(player).getLevel("strength"));
        assertEquals(15.0, attrs(player).getXp("strength"), 1e-9);
        kill(game, player); // 40 XP: 11 -> 12 (max) costs 20, XP at the max is 0
        kill(game, player); // at the max: nothing
        assertEquals(12, attrs(player).getLevel("strength"));
        assertEquals(0.0, attrs(player).getXp("strength"));

        // Level-up messages start with the prefix text followed by the attribute's translated
        // name.
        String prefix = tr("message.damageoverhaul.level_up_prefix") + tr("attribute.damageoverhaul.strength");
        List<String> levelUps = player.getReceivedMessages().stream().map(Component::getString)
                .filter(s -> s.startsWith(prefix)).toList();
        // Exactly two level-ups, to 11 and 12; the kill at the max level sends none.
        assertEquals(List.of(prefix + " Lv.11", prefix + " Lv.12"), levelUps);

        // After the syncs the client mirrors the server: active state, and strength at 12 with
        // base 10 and max 12.
        assertEquals(InternalAttributesClient.STATE_ACTIVE, InternalAttributesClient.getState());
        assertEquals(12, InternalAttributesClient.getLevel("strength"));
        assertEquals(10, InternalAttributesClient.getBaseLevel("strength"));
        assertEquals(12, InternalAttributesClient.getMaxLevel("strength"));
        assertEquals(100, InternalAttributesClient.getMaxLevel("luck"), "filled in with the default limits");
        // Nine attributes in all, though the config names only strength.
        assertEquals(9, InternalAttributesClient.getNames().size());
    }

    @Test
    void levelsSurviveDeathAndASaveAndLoad() {
        ServerPlayer player = game.login("Survivor");
        // One kill leaves strength at 11 with 15 XP.
        kill(game, player);
        // 1000 out-of-world damage kills at any health.
        player.hurt(player.damageSources().fellOutOfWorld(), 1000);
        assertTrue(player.isDeadOrDying());
        long before = syncs();

        // Respawning makes a new player object, so the values must be carried over to it, and one
        // more sync is sent.
        ServerPlayer respawned = game.server().respawn(player, false);
        assertEquals(11, attrs(respawned).getLevel("strength"));
        assertEquals(15.0, attrs(respawned).getXp("strength"), 1e-9);
        assertEquals(before + 1, syncs(), "sent again on respawn");

        // The respawned player's save tag is loaded into a brand-new ServerPlayer, which must read
        // the same level and XP back.
        CompoundTag saved = respawned.saveWithoutId(new CompoundTag());
        ServerPlayer loaded = new ServerPlayer(game.server(), game.level(), "Survivor");
        loaded.load(saved);
        assertEquals(11, attrs(loaded).getLevel("strength"));
        assertEquals(15.0, attrs(loaded).getXp("strength"), 1e-9);
        // Whatever endurance XP was written to the save must come back unchanged.
        assertEquals(attrs(respawned).getXp("endurance"), attrs(loaded).getXp("endurance"));
    }

    @Test
    void theKeyOpensTheScreenWithARowPerAttribute() {
        KeyMapping key = game.keyMappings().stream()
                .filter(k -> k.getName().equals("key.damageoverhaul.attributes")).findFirst().orElseThrow();
        // tr returns the key unchanged when the lang file lacks it, so inequality proves a
        // translation exists.
        assertNotEquals(key.getName(), tr(key.getName()), "key name in the lang file");
        assertNotEquals(key.getCategory(), tr(key.getCategory()), "key category in the lang file");

        ServerPlayer player = game.login("Viewer");
        kill(game, player);
        // 25 + 25 = 50 XP covers the 10 and 20 that levels 11 and 12 cost.
        kill(game, player); // strength at its max, 12 = base 10 + 2
        GuiGraphics screen = pressKeyAndDraw(game, "attributes_state1.png");
        List<String> text = screen.drawnText();
        assertEquals(tr("screen.damageoverhaul.attributes_title"), text.get(0));
        for (String name : InternalAttributesClient.getNames()) {
            assertTrue(text.contains(tr("attribute.damageoverhaul." + name)), name);
        }
        // The bonus above the base level, 12 − 10 = 2, is drawn as its own text piece.
        assertTrue(text.contains(" (+2)"), text.toString());
        assertTrue(text.contains(tr("screen.damageoverhaul.attributes_level", 12)), text.toString());
        // The max marker is drawn because strength is at its max.
        assertTrue(text.contains(tr("screen.damageoverhaul.attributes_max")));

        BufferedImage image = screen.getImage();
        assertTrue(countInRows(image, 0xFFFFFFFF, 56 + 12, 56 + 21) > 20, "title drawn in white");
        assertTrue(count(image, 0xFFFFD54A) > 2 * 2 * 200 * 5, "strength's full MAX bar");
        assertTrue(count(image, 0xFF22222A) > 8 * 2 * 2 * 100 * 5, "eight more XP bars");
    }
}
