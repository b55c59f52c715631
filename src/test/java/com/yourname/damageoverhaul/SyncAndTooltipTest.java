/*
 * Loads one set of config files on the server, records each cache as JSON, then logs a player in
 * so the login sync sends those caches. The first test compares the received ConfigSyncPacket
 * field by field with the recordings, both as carried and as applied to the caches afterwards. The
 * rest read tooltips through the tooltip helper. Game, player and the loaded config are shared by
 * every test in the class. The tests that switch a section off put it back in a finally block.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.registry.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import standin.Game;

/** The config sync on login, the item tooltips and the lang file they read. */
class SyncAndTooltipTest {

    /**
     * The key the sync and cache checks use to look up the sword's entries.
     */
    static final ResourceLocation IRON_SWORD = new ResourceLocation("minecraft", "iron_sword");
    /** Every cache the ConfigSyncPacket carries, by its field in the packet, as the server holds it. */
    static final Map<String, Supplier<Object>> CACHES = Map.ofEntries(
            Map.entry("damageTypes", ConfigLoader::getDamageTypes),
            Map.entry("weapons", ConfigLoader::getWeaponCacheSnapshot),
            Map.entry("armors", ConfigLoader::getArmorCacheSnapshot),
            Map.entry("projectiles", ConfigLoader::getProjectileCacheSnapshot),
            Map.entry("projItemMap", ConfigLoader::getProjItemMapSnapshot),
            Map.entry("manaRepairs", ConfigLoader::getManaRepairCacheSnapshot),
            Map.entry("displayConfig", ConfigLoader::getDisplayConfigSnapshot),
            Map.entry("externalCharms", ConfigLoader::getExternalCharmCacheSnapshot),
            Map.entry("mobEffects", ConfigLoader::getMobEffectCacheSnapshot),
            Map.entry("weaponScaling", ConfigLoader::getWeaponScalingSnapshot),
            Map.entry("armorScaling", ConfigLoader::getArmorScalingSnapshot),
            Map.entry("scalingAttributes", ConfigLoader::getScalingAttributes),
            Map.entry("weaponGuardBreak", ConfigLoader::getWeaponGuardBreakSnapshot),
            Map.entry("armorToughness", ConfigLoader::getArmorToughnessSnapshot),
            Map.entry("impactEffects", ConfigLoader::getImpactEffectsSnapshot));

    static Game game;
    static ServerPlayer player;
    /**
     * Each cache is serialised by Gson right after the reload and before login, so the sync checks
     * compare against what the server loaded, not what the client later wrote in.
     */
    static Map<String, String> serverLoaded = new java.util.HashMap<>();
    /**
     * The server's own sword entry, kept to prove by identity that the client's cache was replaced
     * by decoded objects.
     */
    static ConfigLoader.WeaponDistribution serverSword;

    @BeforeAll
    static void startAndLogIn() {
        game = GameTest.start();
        // Takes pairs of config path and JSON text. weapon_guard_break names heavy_knockback,
        // which is defined in impact_effects.json in the same reload.
        GameTest.reload(game,
                "weapon_distributions/minecraft.json", """
                        {"_schema_version": 4, "weapon_distributions": {
                          "minecraft:iron_sword": {"damage_distribution": {"slashing": 0.7, "piercing": 0.3}}}}""",
                "armor_resistances.json", """
                        {"_schema_version": 4, "armor_resistances": {
                          "minecraft:iron_chestplate": {"resistances": {"slashing": 10.0, "piercing": 8.0}}}}""",
                "ranged_config/minecraft.json", """
                        {"_schema_version": 4, "projectile_distributions": {
                          "minecraft:arrow": {"follow_default": true, "damage_distribution": {"piercing": 0.6, "fire": 0.4}}}}""",
                "mana_repair_config.json", """
                        {"_schema_version": 4, "enabled": true,
                         "items": {"minecraft:iron_sword": {"enabled": true, "mana_per_durability": 35}}}""",
                "external_charms.json", """
                        {"_schema_version": 4, "enable_external_charms": true, "auto_scan_curios_items": false,
                         "charms": [{"item_id": "minecraft:egg", "attack_bonuses": {"fire": 0.25},
                                     "defense_resistances": {"holy": 0.1}, "toughness": 2.0}]}""",
                "mob_effects_config.json", """
                        {"_schema_version": 4, "enable_mob_effects": true, "per_type": {"fire": {
                          "resist_up_per_level": 7.0, "resist_down_per_level": 3.0,
                          "damage_up_per_level": 0.2, "damage_down_per_level": 0.05}}}""",
                "weapon_scaling/minecraft.json", """
                        {"_schema_version": 4, "items": {
                          "minecraft:iron_sword": {"slashing": {"strength": 0.03}, "piercing": {"strength": 0.015, "agility": 0.01}},
                          "minecraft:diamond_sword": {"magic": {"strength": 0.05, "health": 0.05, "focus": 0.05, "stamina": 0.05,
                            "endurance": 0.05, "intelligence": 0.05, "agility": 0.05, "skill": 0.05, "luck": 0.05}}}}""",
                "impact_effects.json", """
                        {"_schema_version": 4, "effects": {"heavy_knockback": {"up_down": 0.5, "left_right": 0.0,
                          "forward_backward": 1.0, "distance": 4.5, "duration_tick": 40, "ai_pause_tick": 20}}}""",
                "weapon_guard_break.json", """
                        {"_schema_version": 4, "items": {
                          "minecraft:iron_sword": {"guard_break": 5.5, "impact_effect": "heavy_knockback"}}}""",
                "armor_toughness.json", """
                        {"_schema_version": 4, "items": {"minecraft:iron_chestplate": {"toughness": 3.0}}}""");
        // Comparing Gson text rather than objects still matches when the client holds different
        // instances with equal content.
        CACHES.forEach((name, cache) -> serverLoaded.put(name, new Gson().toJson(cache.get())));
        serverSword = ConfigLoader.getWeaponDistribution(IRON_SWORD);
        // Logged in last, so the login sync sends the caches loaded above.
        player = game.login("Dev");
    }

    /** The tooltip as the client builds it, as plain lines; no line may show an untranslated key. */
    static List<String> tooltip(ItemStack stack) {
        // Rendered for this class's player with the normal, not advanced, flag, then flattened to
        // plain strings so the asserts compare visible text.
        List<String> lines = stack.getTooltipLines(player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
        // Text still holding the mod's key prefix means a lang entry had no translation and the
        // raw key was shown.
        for (String line : lines) assertFalse(line.contains("damageoverhaul."), "untranslated: " + line);
        return lines;
    }

    @Test
    void loginSendsTheLoadedConfigThroughTheChannelAndTheClientAppliesIt() {
        // Other messages on the channel are ignored; only ConfigSyncPacket instances count.
        List<Object> received = ModMessages.CHANNEL.received().stream()
                .filter(m -> m instanceof ModMessages.ConfigSyncPacket).toList();
        assertEquals(1, received.size());
        // Gson reflects over the packet's fields, so each name in CACHES must match a packet
        // field, or decoded.get returns null and the compare fails.
        JsonObject decoded = new Gson().toJsonTree(received.get(0)).getAsJsonObject();
        CACHES.forEach((field, cache) -> {
            assertEquals(serverLoaded.get(field), decoded.get(field).toString(), "carried: " + field);
            // Reading the cache again now gives the same JSON, so the client stored what it
            // received.
            assertEquals(serverLoaded.get(field), new Gson().toJson(cache.get()), "applied: " + field);
        });
        // the client's caches now hold the decoded objects, not the server's
        assertNotSame(serverSword, ConfigLoader.getWeaponDistribution(IRON_SWORD));
        // and what the files said came through
        assertEquals(0.7f, ConfigLoader.getWeaponDistribution(IRON_SWORD).damageDistribution.get("slashing"));
        assertEquals(0.25f, ConfigLoader.getExternalCharmConfig("minecraft:egg").attackBonuses.get("fire"));
        assertEquals(2.0f, ConfigLoader.getExternalCharmConfig("minecraft:egg").toughness);
        // The file's damage_down_per_level of 0.05 arrives in the camelCase field, so the key
        // mapping survived the round trip.
        assertEquals(0.05f, ConfigLoader.getMobEffectValues("fire").damageDownPerLevel);
        assertEquals(4.5f, ConfigLoader.getImpactEffect("heavy_knockback").distance);
        assertEquals(40, ConfigLoader.getImpactEffect("heavy_knockback").durationTick);
        // 35 comes from mana_repair_config.json above.
        assertEquals(35, ConfigLoader.getManaRepairEntry(IRON_SWORD).manaPerDurability);
    }

    @Test
    void reloadSendsTheConfigToTheOnlinePlayersClient() {
        // Counts relative to before, since login and other tests' reloads may already have sent
        // packets.
        long before = ModMessages.CHANNEL.received().stream().filter(m -> m instanceof ModMessages.ConfigSyncPacket).count();
        // A reload with no file arguments is enough to trigger one more sync to the logged-in
        // player.
        GameTest.reload(game);
        assertEquals(before + 1, ModMessages.CHANNEL.received().stream().filter(m -> m instanceof ModMessages.ConfigSyncPacket).count());
    }

    @Test
    void swordShowsItsSplitWithDamageNumbersAndTheStrikeBonus() {
        // iron sword: 1 + 5 attack damage = 6; strike_fire II adds 2 x 10 % fire
        List<String> lines = tooltip(GameTest.enchanted(Items.IRON_SWORD, "strike_fire", 2));
        assertTrue(lines.contains("Fire Strike II"), lines::toString);
        // indexOf gives -1 when the title is missing; title > 0 catches that, and also a title in
        // the item-name position, before subList is used.
        int title = lines.indexOf("Damage Types (Enchanted)");
        assertTrue(title > 0, lines::toString);
        // 6 x 0.7 = 4.2 and 6 x 0.3 = 1.8; fire 6 x 0.2 = 1.2 is added on top, so the listed
        // shares sum to 120%.
        assertEquals(List.of("  Slashing 4.2 (70%)", "  Piercing 1.8 (30%)", "  Fire 1.2 (20%) (+1.2)"),
                lines.subList(title + 1, title + 4));
        // the other sections of the same tooltip, with their lang arguments
        assertTrue(lines.containsAll(List.of("Mana Repair: Enabled", "  35 mana per durability point", "Guard Break",
                "  Guard damage: 5.5",
                "  Impact: heavy_knockback (U:0.5 L:0.0 F:1.0, Distance 4.5, Stun 40 ticks)")), lines::toString);
    }

    @Test
    void arrowShowsItsProjectileSplitAndAReplacingItemWarnsWhenAllowed() {
        List<String> lines = tooltip(new ItemStack(Items.ARROW));
        int title = lines.indexOf("Projectile Damage Types");
        // Projectile splits show shares only, with no damage numbers: 0.6 and 0.4 from
        // ranged_config.
        assertEquals(List.of("  Piercing 60%", "  Fire 40%"), lines.subList(title + 1, title + 3), lines::toString);

        // With allow_dangerous_replace true, the snowball maps to the arrow entity; this reload is
        // not undone, so the mapping stays for the rest of the class.
        GameTest.reload(game, "projectile_item_mappings.json", """
                {"_schema_version": 2, "allow_dangerous_replace": true, "mappings": {
                  "minecraft:snowball": {"entity": "minecraft:arrow", "replace_entity": true}}}""");
        lines = tooltip(GameTest.enchanted(Items.SNOWBALL, "projectile_strike_holy", 1));
        assertTrue(lines.contains("Replaces the fired projectile with minecraft:arrow"), lines::toString);
        // the arrow's split, plus projectile_strike_config level 1 (0.1) holy
        title = lines.indexOf("Projectile Damage Types (Enchanted)");
        // The (+10%) suffix marks the part added by the enchantment, as the (+1.2) does for the
        // sword.
        assertEquals(List.of("  Piercing 60%", "  Fire 40%", "  Holy 10% (+10%)"), lines.subList(title + 1, title + 4));
    }

    @Test
    void chestplateShowsResistancesWithTheProtectionBonusAndToughness() {
        // protect_fire III: 3 x 5 %
        List<String> lines = tooltip(GameTest.enchanted(Items.IRON_CHESTPLATE, "protect_fire", 3));
        int title = lines.indexOf("Damage Resistances (Enchanted)");
        assertTrue(title > 0, lines::toString);
        // Fire has no resistance in armor_resistances.json, so its 15.0% comes only from the
        // enchantment and carries the (+15.0%) marker.
        assertEquals(List.of("  Fire +15.0% (+15.0%)", "  Slashing +10.0%", "  Piercing +8.0%"),
                lines.subList(title + 1, title + 4));
        // 3.0 comes from armor_toughness.json.
        assertTrue(lines.containsAll(List.of("Stagger Toughness", "  Toughness: 3.0")), lines::toString);
        // an item listed in external_charms.json shows its bonuses
        assertTrue(tooltip(new ItemStack(Items.EGG)).containsAll(List.of("Charm Bonuses",
                "  Attack: Fire +25%", "  Defense: Holy +10%")));
    }

    @Test
    void scalingGradesShowWhileInternalAttributesAreOnAndWrapToTheFont() {
        // strength 0.03 + 0.015 = 0.045 -> A (>= 0.04); agility 0.01 -> D
        List<String> lines = tooltip(new ItemStack(Items.IRON_SWORD));
        int title = lines.indexOf("Attribute Scaling");
        // Chips that fit share one line, separated by three spaces.
        assertEquals("  Strength: A   Agility: D", lines.get(title + 1), lines::toString);

        // nine S chips do not fit in 220 pixels: several lines, each within the width
        lines = tooltip(new ItemStack(Items.DIAMOND_SWORD));
        // Everything after the heading is taken as scaling rows, so this relies on that section
        // ending the tooltip.
        List<String> rows = lines.subList(lines.indexOf("Attribute Scaling") + 1, lines.size());
        assertTrue(rows.size() > 1, rows::toString);
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // ": S" matches: nine chips give ten pieces.
        assertEquals(9, String.join("", rows).split(": S", -1).length - 1, rows::toString);
        // Each row's width from the client font's m_92895_ must stay within 220.
        for (String row : rows) assertTrue(Minecraft.getInstance().font.m_92895_(row) <= 220, row);

        // With internal attributes off, the whole section goes; the finally switches it back so
        // the shared config is as other tests expect.
        GameTest.reload(game, "internal_attributes.json", """
                {"_schema_version": 4, "enable_internal_attributes": false}""");
        try {
            assertFalse(tooltip(new ItemStack(Items.IRON_SWORD)).contains("Attribute Scaling"));
        } finally {
            GameTest.reload(game, "internal_attributes.json", """
                    {"_schema_version": 4, "enable_internal_attributes": true}""");
        }
    }

    @Test
    void switchingTheWeaponSectionOffRemovesIt() {
        // show_weapon_distribution false must drop only the damage-types section; the scaling
        // section of the same sword still shows.
        GameTest.reload(game, "display_config.json", """
                {"_schema_version": 2, "show_weapon_distribution": false}""");
        try {
            List<String> lines = tooltip(new ItemStack(Items.IRON_SWORD));
            assertFalse(lines.contains("Damage Types"), lines::toString);
            assertTrue(lines.contains("Attribute Scaling"), lines::toString);
        } finally {
            GameTest.reload(game, "display_config.json", """
                    {"_schema_version": 2, "show_weapon_distribution": true}""");
        }
    }
}
