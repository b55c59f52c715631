/*
 * Starts one game whose damage_types.json leaves three usable types and a max enchant level of 10,
 * then checks what the mod registers for those types and how it behaves. Helpers look enchantments
 * up by name, build enchanted books and stacks, and open an anvil menu for the shared player. The
 * tests use them for the registry checks, the anvil's projectile merge and its cost, the creative
 * tab's book lists, and a sword hit whose fire share is scaled by effects. The game and player are
 * made once in start and shared by every test, so anything one test changes on them stays for the
 * next.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import standin.Game;

/**
 * Enchantments and potion effects for each type of a user's damage_types.json (three types,
 * max level 10), the anvil merge onto pure projectiles, the creative tab and the effects in a hit.
 */
class EnchantmentsEffectsTest {

    /**
     * Created once before all tests and shared by them; the registries the tests read are filled
     * while it starts.
     */
    static Game game;
    /**
     * Every anvil menu is opened for this player, and it is the attacker in the hit test; it is
     * logged in once, so items and effects given to it stay for later tests.
     */
    static ServerPlayer player;

    @BeforeAll
    static void start() throws IOException {
        // enchantments and effects are registered when the mod is constructed: the file must be there first;
        // an empty and a repeated name are skipped, as ConfigLoader does
        Path dir = Files.createTempDirectory("damageoverhaul-game");
        // The file goes under the game folder's config/damageoverhaul path, the same place
        // GameTest.config resolves for later reloads.
        Path types = dir.resolve("config/damageoverhaul/damage_types.json");
        Files.createDirectories(types.getParent());
        // Of the five names, the empty one and the second fire are dropped, leaving slashing, fire
        // and magic, so every registry check expects exactly three types.
        Files.writeString(types, """
                {"_schema_version": 4, "max_enchant_level": 10, "damage_types": ["slashing", "fire", "", "magic", "fire"]}""");
        game = Game.start(dir);
        player = game.login("Dev");
    }

    /**
     * Collects the path parts of the registry ids whose m_135827_ part equals damageoverhaul, so
     * vanilla entries fall away and the result can be compared whole against the expected names; a
     * set holds each name once.
     */
    private static Set<String> modIds(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.m_135827_().equals("damageoverhaul"))
                .map(ResourceLocation::m_135815_).collect(Collectors.toSet());
    }

    /**
     * Looks a mod enchantment up by name in f_256876_, the registry whose mod ids are checked
     * against the nine enchantment names.
     */
    private static Enchantment ench(String name) {
        return BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("damageoverhaul", name));
    }

    /**
     * Takes names and levels in alternating pairs, for example ("strike_fire", 3,
     * "projectile_strike_magic", 1) gives one book holding both; an odd count, a non-String name
     * or a non-int level makes the index or a cast fail.
     */
    private static ItemStack book(Object... nameLevel) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        for (int i = 0; i < nameLevel.length; i += 2) {
            EnchantedBookItem.addEnchantment(book, new EnchantmentInstance(ench((String) nameLevel[i]), (int) nameLevel[i + 1]));
        }
        return book;
    }

    /**
     * Puts one enchantment straight onto a new stack through m_44865_ with a one-entry map, so a
     * test can start from an already enchanted projectile instead of an anvil result.
     */
    private static ItemStack enchanted(Item item, String name, int level) {
        ItemStack stack = new ItemStack(item);
        EnchantmentHelper.m_44865_(Map.of(ench(name), level), stack);
        return stack;
    }

    /**
     * Each call makes a new menu for the shared player; tests read getResult and getCost from it
     * right after, so they rely on setInputs filling those in.
     */
    private static AnvilMenu anvil(ItemStack left, ItemStack right) {
        AnvilMenu anvil = new AnvilMenu(player);
        anvil.setInputs(left, right);
        return anvil;
    }

    @Test
    void eachTypeGetsThreeEnchantmentsAndFourEffectsPlusStun() {
        // Three types times protect, strike and projectile_strike give nine names; a set
        // comparison fails on any extra or missing one.
        Set<String> enchantments = Set.of("protect_slashing", "strike_slashing", "projectile_strike_slashing",
                "protect_fire", "strike_fire", "projectile_strike_fire",
                "protect_magic", "strike_magic", "projectile_strike_magic");
        assertEquals(enchantments, modIds(BuiltInRegistries.f_256876_));
        // Each type gets resist, vulnerable, amplify and weaken, twelve in all, plus one stun
        // effect not tied to a type.
        Set<String> effects = Set.of("stun", "resist_slashing", "vulnerable_slashing", "amplify_slashing", "weaken_slashing",
                "resist_fire", "vulnerable_fire", "amplify_fire", "weaken_fire",
                "resist_magic", "vulnerable_magic", "amplify_magic", "weaken_magic");
        assertEquals(effects, modIds(BuiltInRegistries.MOB_EFFECT));
        assertEquals(10, ench("protect_fire").m_6586_(), "max_enchant_level of damage_types.json");
    }

    @Test
    void anvilMergesProjectileStrikeBookOntoSnowballAndAnEqualBookRaisesIt() {
        // A plain snowball on the left and a level II book on the right.
        AnvilMenu anvil = anvil(new ItemStack(Items.SNOWBALL), book("projectile_strike_fire", 2));
        // Level II at 4 per level gives 2 × 4 = 8.
        assertEquals(8, anvil.getCost(), "rare: 4 per level");
        // One item, the book, is taken from the right slot.
        assertEquals(1, anvil.repairItemCountCost);
        // The result taken from this menu is fed back in as the left input below.
        ItemStack once = anvil.takeResult();
        assertEquals(Map.of(ench("projectile_strike_fire"), 2), EnchantmentHelper.m_44831_(once));

        // Two equal levels, II and II, merge into III, one above either, and the cost is then
        // counted on the result's level: 3 × 4 = 12.
        anvil.setInputs(once, book("projectile_strike_fire", 2));
        assertEquals(Map.of(ench("projectile_strike_fire"), 3), EnchantmentHelper.m_44831_(anvil.getResult()));
        assertEquals(12, anvil.getCost());
    }

    @Test
    void anvilLeavesOtherItemsAndOtherEnchantmentsAlone() {
        // a weapon, and an item with no entity type of its id, are no pure projectiles (vanilla refuses the book too)
        assertTrue(anvil(new ItemStack(Items.IRON_SWORD), book("projectile_strike_fire", 2)).getResult().isEmpty());
        assertTrue(anvil(new ItemStack(Items.IRON_HELMET), book("projectile_strike_fire", 2)).getResult().isEmpty());
        // of a mixed book only what fits a projectile is merged
        AnvilMenu mixed = anvil(new ItemStack(Items.SNOWBALL), book("strike_fire", 3, "projectile_strike_magic", 1));
        assertEquals(Map.of(ench("projectile_strike_magic"), 1), EnchantmentHelper.m_44831_(mixed.getResult()));
        assertEquals(4, mixed.getCost());
    }

    @Test
    void anvilKeepsTheHigherLevelCapsAtMaxLevelAndChargesOneForANewName() {
        // A level III snowball meets a lower level II book: the higher level III stays and is not
        // raised.
        AnvilMenu lower = anvil(enchanted(Items.SNOWBALL, "projectile_strike_fire", 3), book("projectile_strike_fire", 2));
        // A new name adds 1 to the cost: 3 × 4 + 1 = 13.
        lower.setItemName("Frost");
        assertEquals(Map.of(ench("projectile_strike_fire"), 3), EnchantmentHelper.m_44831_(lower.getResult()));
        assertEquals("Frost", lower.getResult().getHoverName().getString());
        assertEquals(3 * 4 + 1, lower.getCost());

        // Two level X inputs would merge to XI, but the result stays at 10, the max_enchant_level
        // written in start.
        AnvilMenu capped = anvil(enchanted(Items.ARROW, "projectile_strike_fire", 10), book("projectile_strike_fire", 10));
        assertEquals(Map.of(ench("projectile_strike_fire"), 10), EnchantmentHelper.m_44831_(capped.getResult()));
    }

    @Test
    void creativeTabHidesModBooksAboveLevelFour() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.INGREDIENTS);
        // Turns every enchantment on every search-tab stack into a string of id and level, such as
        // damageoverhaul:strike_fire 4; as a set, a repeated book adds nothing.
        Set<String> search = tab.getSearchTabDisplayItems().stream()
                .flatMap(s -> EnchantmentHelper.m_44831_(s).entrySet().stream())
                .map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.toSet());
        // Level IV is the highest shown, since V already lies in the hidden range above four.
        assertTrue(search.contains("damageoverhaul:strike_fire 4"), search::toString);
        assertFalse(search.contains("damageoverhaul:strike_fire 5"), search::toString);
        assertEquals(9 * 4, search.size(), "levels I-IV of each of the nine enchantments");
        // the tab itself shows the max-level (X) books: none is left
        assertTrue(tab.getDisplayItems().stream().noneMatch(s -> s.is(Items.ENCHANTED_BOOK)));
    }

    @Test
    void resistFireAndWeakenFireChangeTheNumbersOfAHitUntilEffectsAreSwitchedOff() {
        // Splits an iron sword's hit half fire and half slashing and sets fire's effects to 20 per
        // resist level and 0.25 per damage-down level, then reloads so the hit uses these numbers.
        GameTest.reload(game,
                "weapon_distributions/minecraft.json", """
                        {"_schema_version": 4, "weapon_distributions": {
                          "minecraft:iron_sword": {"damage_distribution": {"fire": 0.5, "slashing": 0.5}}}}""",
                "mob_effects_config.json", """
                        {"_schema_version": 4, "enable_mob_effects": true,
                         "per_type": {"fire": {"resist_up_per_level": 20, "damage_down_per_level": 0.25}}}""");
        // A second player is the target, with health of its own.
        ServerPlayer target = game.login("Alex");
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD)); // 6 damage
        player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation("damageoverhaul", "weaken_fire")), 6000, 0));
        // Amplifier 1 is resist_fire II on the target.
        target.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation("damageoverhaul", "resist_fire")), 6000, 1));

        // The sword's 6 damage splits into 3 fire and 3 slashing; only the fire part is touched by
        // the two fire effects.
        player.attack(target);
        // fire 3 * (1 - 0.25 * I) * (1 - 20 % * II) = 1.35, slashing 3
        assertEquals(20f - 4.35f, target.getHealth(), 1e-4f);

        // Effects are switched off while both are still active, so the same hit must now ignore
        // them.
        GameTest.reload(game, "mob_effects_config.json", """
                {"_schema_version": 4, "enable_mob_effects": false}""");
        // Twenty ticks pass between the two attacks, so the second is not made right after the
        // first.
        game.tick(20);
        // Back to full health so the loss can be read directly: 6, the whole sword damage, with
        // effects off.
        target.setHealth(20f);
        player.attack(target);
        assertEquals(20f - 6f, target.getHealth(), 1e-4f);
    }
}
