package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.config.ConfigLoader;

import net.minecraft.resources.ResourceLocation;
import standin.Game;

/** Job 1: config files are generated, read back after a user edit, migrated and backed up. */
class ConfigFilesTest {

    static Game game;

    @BeforeAll
    static void start() {
        game = GameTest.start();
    }

    @Test
    void startGeneratesEveryFileWithDefaultsFromTheRegistries() {
        for (String name : new String[]{"damage_types.json", "damage_type_mappings.json", "charms.json",
                "entity_resistances/_meta.json", "entity_resistances/minecraft.json",
                "weapon_distributions/_meta.json", "weapon_distributions/minecraft.json",
                "ranged_config/minecraft.json", "special_mechanics.json", "display_config.json"}) {
            assertTrue(Files.exists(GameTest.config(game, name)), name);
        }
        assertTrue(GameTest.read(game, "entity_resistances/minecraft.json").contains("minecraft:zombie"));
        assertTrue(GameTest.read(game, "weapon_distributions/minecraft.json").contains("minecraft:iron_sword"));
    }

    @Test
    void userEditIsReadBackAndMissingTypesAreFilled() {
        String reply = GameTest.reload(game, "weapon_distributions/minecraft.json", """
                {"_schema_version": 4, "weapon_distributions": {
                  "minecraft:iron_sword": {"damage_distribution": {"fire": 0.25, "slashing": 0.75}}}}""");
        assertTrue(reply.contains("[DamageOverhaul]"), reply);
        Map<String, Float> dist = ConfigLoader.getWeaponDistribution(new ResourceLocation("minecraft", "iron_sword"))
                .damageDistribution;
        assertEquals(0.25f, dist.get("fire"));
        assertEquals(0.75f, dist.get("slashing"));
        // the missing types were written back into the user's file
        assertTrue(GameTest.read(game, "weapon_distributions/minecraft.json").contains("\"holy\""));
    }
}
