/*
 * Exercises the mod's config directory from first start through edits. It covers the files a start
 * writes, how a user's edit is read back and completed, and how a legacy single
 * weapon_distributions.json moves into the per-mod folder. It also checks that a rewritten file is
 * first copied under backups/, that an unreadable file leaves both loaded values and disk
 * untouched, and how damage types registered by another mod get mappings. All tests share one
 * started game and its config directory, so a file changed by one test is what the next test
 * finds.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.config.ConfigLoader;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import standin.Game;

/**
 * Config files are generated, read back after a user edit, migrated and backed up;
 * unmapped damage types of the game's registry are inferred into damage_type_mappings.json.
 */
class ConfigFilesTest {

    static Game game;

    @BeforeAll
    static void start() {
        game = GameTest.start();
    }

    @Test
    void startGeneratesEveryFileWithDefaultsFromTheRegistries() {
        // Every file a start is expected to generate, including the _meta.json and per-namespace
        // files inside the entity_resistances, weapon_distributions and ranged_config folders.
        for (String name : new String[]{"damage_types.json", "damage_type_mappings.json", "charms.json",
                "entity_resistances/_meta.json", "entity_resistances/minecraft.json",
                "weapon_distributions/_meta.json", "weapon_distributions/minecraft.json",
                "ranged_config/minecraft.json", "special_mechanics.json", "display_config.json"}) {
            assertTrue(Files.exists(GameTest.config(game, name)), name);
        }
        // The defaults are filled from the game's registries, so a vanilla mob and a vanilla
        // weapon must appear in the minecraft files.
        assertTrue(GameTest.read(game, "entity_resistances/minecraft.json").contains("minecraft:zombie"));
        assertTrue(GameTest.read(game, "weapon_distributions/minecraft.json").contains("minecraft:iron_sword"));
    }

    @Test
    void userEditIsReadBackAndMissingTypesAreFilled() {
        // The edit lists only fire and slashing for the sword; the other configured types are
        // expected to be added back on load.
        String reply = GameTest.reload(game, "weapon_distributions/minecraft.json", """
                {"_schema_version": 4, "weapon_distributions": {
                  "minecraft:iron_sword": {"damage_distribution": {"fire": 0.25, "slashing": 0.75}}}}""");
        assertTrue(reply.contains("[DamageOverhaul]"), reply);
        // The loaded split keeps the user's values unchanged: fire 0.25 and slashing 0.75.
        Map<String, Float> dist = ConfigLoader.getWeaponDistribution(new ResourceLocation("minecraft", "iron_sword"))
                .damageDistribution;
        assertEquals(0.25f, dist.get("fire"));
        assertEquals(0.75f, dist.get("slashing"));
        // the missing types were written back into the user's file
        assertTrue(GameTest.read(game, "weapon_distributions/minecraft.json").contains("\"magic\""));
    }

    @Test
    void legacySingleFileMovesToFolderAndRewrittenFilesAreBackedUp() throws IOException {
        // With the per-mod file gone and an old-style file written without _schema_version, the
        // reload must take the legacy path.
        Files.delete(GameTest.config(game, "weapon_distributions/minecraft.json"));
        String reply = GameTest.reload(game, "weapon_distributions.json", """
                {"auto_learn_ranged_weapons": false, "weapon_distributions": {
                  "minecraft:iron_axe": {"damage_distribution": {"blunt": 1.0}}}}""",
                "damage_types.json", """
                {"_schema_version": 4, "damage_types": ["slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark"]}""");

        // The legacy file is renamed with a .bak suffix, not deleted, and its entry for iron_axe
        // lands in the minecraft file.
        assertTrue(Files.exists(GameTest.config(game, "weapon_distributions.json.bak")));
        assertFalse(Files.exists(GameTest.config(game, "weapon_distributions.json")));
        assertTrue(GameTest.read(game, "weapon_distributions/minecraft.json").contains("minecraft:iron_axe"));
        // A top-level setting of the legacy file, auto_learn_ranged_weapons, survives the move.
        assertFalse(ConfigLoader.isAutoLearnRangedWeapons());
        // the removed type is dropped, the missing max_enchant_level is filled in
        assertFalse(ConfigLoader.getDamageTypes().contains("holy"));
        assertFalse(GameTest.read(game, "weapon_distributions/minecraft.json").contains("\"holy\""));
        assertTrue(GameTest.read(game, "damage_types.json").contains("max_enchant_level"));
        // the user's file was backed up before it was rewritten
        assertTrue(reply.contains("backups/"), reply);
        // The backup subfolder's name is not known here, so any subfolder holding a copy of
        // damage_types.json satisfies the check.
        try (Stream<Path> backups = Files.list(GameTest.config(game, "backups"))) {
            assertTrue(backups.anyMatch(dir -> Files.exists(dir.resolve("damage_types.json"))));
        }
    }

    @Test
    void brokenFileIsLoggedAndDefaultsStay() {
        // Both files are saved first so the test can put them back at the end for the tests that
        // follow.
        String types = GameTest.read(game, "damage_types.json");
        String resistances = GameTest.read(game, "entity_resistances/minecraft.json");
        // a broken per-mod file is reported, neither dropped nor rewritten, and its entries keep their last values
        String brokenEdit = "{\"_schema_version\": 4, \"entity_resistances\": {\"minecraft:zombie\": { broken";
        String reply = GameTest.reload(game, "entity_resistances/minecraft.json", brokenEdit);
        assertTrue(reply.contains("读取失败") && reply.contains("entity_resistances"), reply);
        // The broken text stays on disk byte for byte, and the zombie keeps the entry from the
        // previous load.
        assertEquals(brokenEdit, GameTest.read(game, "entity_resistances/minecraft.json"));
        assertNotNull(ConfigLoader.getResistance(new ResourceLocation("minecraft", "zombie")));

        // a user type, then a typo in damage_types.json: the defaults stay, and no file loses the user type
        GameTest.reload(game, "entity_resistances/minecraft.json", resistances, "damage_types.json",
                "{\"_schema_version\": 4, \"max_enchant_level\": 255, \"damage_types\": [\"slashing\", \"blunt\", "
                        + "\"piercing\", \"magic\", \"fire\", \"lightning\", \"dark\", \"holy\", \"void\"]}");
        assertTrue(GameTest.read(game, "entity_resistances/minecraft.json").contains("\"void\""));
        // Then damage_types.json is made unreadable: the in-memory list falls back to the eight
        // default types, yet the resistances file is not rewritten with that fallback list and
        // keeps void.
        reply = GameTest.reload(game, "damage_types.json", "{ broken");
        assertTrue(reply.contains("damage_types.json"), reply);
        assertEquals(List.of("slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy"),
                ConfigLoader.getDamageTypes());
        assertEquals("{ broken", GameTest.read(game, "damage_types.json"));
        assertTrue(GameTest.read(game, "entity_resistances/minecraft.json").contains("\"void\""));
        // Restores the saved damage_types.json for the tests that follow.
        GameTest.reload(game, "damage_types.json", types);
    }

    @Test
    void unmappedRegistryTypesAreInferredFromTagRulesThenStar() {
        // Registers two damage types under another namespace. frostbite joins the freezing tag and
        // is expected to resolve to magic through a tag rule. void_touch is in no tag and is
        // expected to fall through to the star rule, giving blunt.
        Registry<DamageType> registry = game.server().m_206579_().m_175515_(Registries.f_268580_);
        DamageType frost = Registry.register(registry, new ResourceLocation("othermod", "frostbite"),
                new DamageType("frostbite", 0.1f));
        Registry.register(registry, new ResourceLocation("othermod", "void_touch"), new DamageType("voidTouch", 0f));
        List<DamageType> freezing = new ArrayList<>();
        registry.m_203431_(DamageTypes.IS_FREEZING).orElseThrow().forEach(h -> freezing.add(h.m_203334_()));
        freezing.add(frost);
        // The tag is rebound to its earlier members plus frostbite, so vanilla freezing types keep
        // their tag.
        registry.bindTag(DamageTypes.IS_FREEZING, freezing);

        // the user's file names a type that does not exist: the load migrates it, then the scan saves again
        String userFile = GameTest.read(game, "damage_type_mappings.json")
                .replace("\"minecraft:wither\": \"dark\"", "\"minecraft:wither\": {\"dark\": 0.7, \"shadow\": 0.3}");
        assertTrue(userFile.contains("shadow"));
        String reply = GameTest.reload(game, "damage_type_mappings.json", userFile);

        assertTrue(reply.contains("2)"), reply);
        // The backup folder's name is read out of the reply, since the test cannot know it in
        // advance.
        Matcher backup = Pattern.compile("backups/([^/]+)/").matcher(reply);
        assertTrue(backup.find(), reply);
        // The file is saved twice, once by the migration and once after the scan, yet the backup
        // must hold the text as written before either save.
        assertEquals(userFile, GameTest.read(game, "backups/" + backup.group(1) + "/damage_type_mappings.json"),
                "the backup keeps the file as the user left it");
        Map<String, Map<String, Float>> mappings = ConfigLoader.getDamageTypeMappings();
        // An inferred type maps to a single damage type with weight 1.0.
        assertEquals(Map.of("magic", 1.0f), mappings.get("othermod:frostbite"));
        assertEquals(Map.of("blunt", 1.0f), mappings.get("othermod:void_touch"));
        String file = GameTest.read(game, "damage_type_mappings.json");
        // On disk a single-type mapping is written in the short form, just the type name as a
        // string.
        assertTrue(file.contains("\"othermod:frostbite\": \"magic\""), file);
    }
}
