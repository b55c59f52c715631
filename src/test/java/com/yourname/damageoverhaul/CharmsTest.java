/*
 * Starts one game on a temporary folder holding a charms.json with a fire and a storm charm plus
 * external PNG files, then checks the charm items, the curios tag and slot data, generated models
 * and textures, the animated frame property, tooltips and the damage a worn charm adds. The tests
 * share the static game and the login counter, so each player comes from login under a new name.
 * Damage checks go through hit, which measures the health one melee attack removes with an iron
 * sword that start sets to half fire, half slashing. Several tests reload charms.json or
 * external_charms.json and restore it afterwards.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yourname.damageoverhaul.item.DynamicCharmItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import standin.Game;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Charms from charms.json as Curios items with their data pack, models, external textures,
 * frame property and tooltip, their bonuses in a hit; unknown worn curios learned into external_charms.json.
 */
class CharmsTest {

    /**
     * Fire charm: +50% fire attack and 25% fire resistance, used by the damage and tooltip tests.
     */
    static final String FIRE = """
            {"id": "fire_charm", "damage_type": "fire", "effects": {"attack_damage_bonus": 0.5, "defense_resistance": 0.25}}""";
    /**
     * Storm charm: a lightning flat of 2 and four frames of 4 ticks each, used by the frame and
     * model tests.
     */
    static final String STORM = """
            {"id": "storm_charm", "damage_type": "lightning", "effects": {"attack_damage_flat": 2},
             "texture": {"frames": ["storm_0", "storm_1", "storm_2", "storm_3"], "frame_order": [0, 1, 2, 3], "frame_speed": 4}}""";
    /**
     * The charms.json content the game starts with and that reloads restore.
     */
    static final String CHARMS = "{\"charms\": [" + FIRE + ", " + STORM + "]}";
    /**
     * Written as external texture files and compared byte for byte with what the client pack
     * serves.
     */
    static final byte[] STORM_PNG = {(byte) 0x89, 'P', 'N', 'G', 7};

    static Game game;
    static int logins;

    @BeforeAll
    static void start() throws IOException {
        // charms are registered when the mod is constructed, from the charms.json already in the game folder
        Path dir = Files.createTempDirectory("damageoverhaul-charms");
        Files.writeString(Files.createDirectories(dir.resolve("config/damageoverhaul")).resolve("charms.json"), CHARMS);
        Files.write(Files.createDirectories(dir.resolve("damageoverhaul/item")).resolve("storm_0.png"), STORM_PNG);
        // fire_charm_0 also has a built-in texture, so this copy checks which one the pack serves.
        Files.write(dir.resolve("damageoverhaul/item/fire_charm_0.png"), STORM_PNG); // a built-in name
        // The folder must be written before the game starts, since charms are registered from it
        // at mod construction.
        game = Game.start(dir);
        login();
        // an iron sword (6 damage) hits half fire, half slashing
        GameTest.reload(game, "weapon_distributions/minecraft.json", """
                {"weapon_distributions": {"minecraft:iron_sword": {"damage_distribution": {"fire": 0.5, "slashing": 0.5}}}}""");
    }

    @Test
    void charmsJsonRegistersCurioItemsAndTheirSlotData() throws IOException {
        // Both configured charms become registered DynamicCharmItem instances.
        assertInstanceOf(DynamicCharmItem.class, item("fire_charm"));
        assertInstanceOf(DynamicCharmItem.class, item("storm_charm"));
        assertTrue(charmTag().containsAll(List.of("damageoverhaul:fire_charm", "damageoverhaul:storm_charm")));
        // a charm added by a reload has no item until a restart: the tag loader drops a whole tag that names one
        try {
            GameTest.reload(game, "charms.json", "{\"charms\": [" + FIRE + ", " + STORM + ", {\"id\": \"ice_charm\", \"damage_type\": \"magic\"}]}");
            // The reload leaves the tag as it was, without the new id.
            assertFalse(charmTag().contains("damageoverhaul:ice_charm"));
        } finally {
            // Restores the two-charm file so later tests see the same charms.
            GameTest.reload(game, "charms.json", CHARMS);
        }
        try (MultiPackResourceManager data = game.resources(PackType.SERVER_DATA)) {
            // The slot data maps the player entity to the "charm" slot.
            JsonObject slots = json(data.listResources("curios/entities", l -> true)
                    .get(new ResourceLocation("damageoverhaul", "curios/entities/player.json")));
            assertEquals("[\"minecraft:player\"]", slots.get("entities").toString());
            assertEquals("[\"charm\"]", slots.get("slots").toString());
        }
    }

    @Test
    void clientPackServesModelsFramesExternalAndBuiltInTextures() throws IOException {
        try (MultiPackResourceManager res = game.resources(PackType.CLIENT_RESOURCES)) {
            Map<ResourceLocation, Resource> models = res.listResources("models", l -> l.m_135815_().endsWith(".json"));
            JsonArray overrides = json(models.get(model("storm_charm"))).getAsJsonArray("overrides");
            // One override per storm frame.
            assertEquals(4, overrides.size());
            for (int i = 0; i < 4; i++) {
                JsonObject o = overrides.get(i).getAsJsonObject();
                // Override i matches frame value i and points to the model for frame i.
                assertEquals(i, o.getAsJsonObject("predicate").get("damageoverhaul:frame").getAsFloat());
                assertEquals("damageoverhaul:item/storm_charm_frame_" + i, o.get("model").getAsString());
            }
            // Frame models reference the frame's texture name whether or not that file exists.
            assertEquals("damageoverhaul:item/storm_2", layer0(json(models.get(model("storm_charm_frame_2")))));
            JsonObject fire = json(models.get(model("fire_charm")));
            // A single-frame charm gets a plain model with no overrides.
            assertFalse(fire.has("overrides"));
            assertEquals("damageoverhaul:item/fire_charm_0", layer0(fire));

            Map<ResourceLocation, Resource> textures = res.listResources("textures/item", l -> true);
            try (InputStream in = textures.get(texture("storm_0")).open()) {
                assertArrayEquals(STORM_PNG, in.readAllBytes()); // from <game>/damageoverhaul/item/
            }
            try (InputStream in = textures.get(texture("fire_charm_0")).open()) {
                assertArrayEquals(STORM_PNG, in.readAllBytes(), "the external file wins over the built-in one");
            }
            // an auto-filled charm's built-in frame is the shipped 16x16 art
            try (InputStream in = textures.get(texture("magic_charm_0")).open()) {
                BufferedImage img = ImageIO.read(in);
                assertEquals(16, img.getWidth());
                assertEquals(16, img.getHeight());
            }
            // storm_1 has no file in the game folder, so no texture is served for it.
            assertFalse(textures.containsKey(texture("storm_1")), "no file, no texture");
        }
    }

    @Test
    void framePropertyAdvancesWithTheClientLevelsGameTime() {
        ItemStack stack = new ItemStack(item("storm_charm"));
        ItemPropertyFunction frame = ItemProperties.getProperty(stack.getItem(), new ResourceLocation("damageoverhaul", "frame"));
        ClientLevel level = Minecraft.getInstance().f_91073_;
        // Advances to the next multiple of 16 game ticks; e.g. game time 37 ticks 11 more to 48,
        // so frame 0 starts at a cycle boundary.
        game.tick((int) (16 - level.getGameTime() % 16)); // start of a cycle: 4 frames of 4 ticks
        // read as the item renderer reads it, with the client level
        assertEquals(0f, frame.call(stack, level, null, 0));
        // Three ticks into a 4-tick frame the value is still 0; the fourth tick moves it to 1.
        game.tick(3);
        assertEquals(0f, frame.call(stack, level, null, 0));
        game.tick(1);
        assertEquals(1f, frame.call(stack, level, null, 0));
        game.tick(4);
        // Eight ticks from the cycle start the frame reads 2.
        assertEquals(2f, frame.call(stack, level, null, 0), "frames above 1 are not clamped");
        ItemStack fire = new ItemStack(item("fire_charm"));
        assertEquals(0f, ItemProperties.getProperty(fire.getItem(), new ResourceLocation("damageoverhaul", "frame"))
                .call(fire, level, null, 0), "one frame never moves");
    }

    @Test
    void wornFireCharmRaisesFireDamageAndFireResistance() {
        ServerPlayer attacker = swordsman();
        // With no charm each part of 3 passes unchanged, 6 in all; each hit uses a new target so
        // invulnerability from an earlier hit cannot cut the damage.
        assertEquals(6f, hit(attacker, login()), 1e-4f);
        CuriosApi.equip(attacker, "charm", new ItemStack(item("fire_charm")));
        // Two fire charms are worn to show the percentage does not double.
        CuriosApi.equip(attacker, "charm", new ItemStack(item("fire_charm")));
        assertEquals(3 * 1.5f + 3, hit(attacker, login()), 1e-4f, "fire × (1 + 0.5), the same type twice does not stack");
        CuriosApi.equip(attacker, "charm", new ItemStack(item("storm_charm")));
        assertEquals(3 * 1.5f + 3, hit(attacker, login()), 1e-4f, "a lightning flat bonus adds nothing to a fire/slashing hit");
        ServerPlayer defender = login();
        CuriosApi.equip(defender, "charm", new ItemStack(item("fire_charm")));
        // The defender's charm scales fire by 0.75: 4.5 × 0.75 = 3.375, plus slashing 3 gives
        // 6.375.
        assertEquals(3 * 1.5f * 0.75f + 3, hit(attacker, defender), 1e-4f, "fire × (1 − 0.25)");
    }

    @Test
    void wornUnknownCurioIsLearnedOnTheScanTickAndItsConfiguredBonusActs() {
        Item ring = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("othermod", "ring"), new Item(new Item.Properties()));
        ServerPlayer player = swordsman();
        CuriosApi.equip(player, "ring", new ItemStack(ring));
        // 199 ticks are one short of the scan, so nothing is learned yet.
        game.tick(199);
        assertFalse(GameTest.read(game, "external_charms.json").contains("othermod:ring"));
        game.tick(1); // the player's 200th tick
        assertTrue(GameTest.read(game, "external_charms.json").contains("\"item_id\": \"othermod:ring\""));
        assertEquals(6f, hit(player, login()), 1e-4f, "learned as an all-zero row");

        String row = "\"charms\": [{\"item_id\": \"othermod:ring\", \"attack_bonuses\": {\"fire\": 1.0}}]";
        GameTest.reload(game, "external_charms.json", "{" + row + "}");
        // A fire bonus of 1.0 doubles the fire part: 3 × 2 + 3 = 9.
        assertEquals(3 * 2f + 3, hit(player, login()), 1e-4f);
        GameTest.reload(game, "external_charms.json", "{\"enable_external_charms\": false, " + row + "}");
        assertEquals(6f, hit(player, login()), 1e-4f, "switched off");
        // Restores the enabled row so the file is left switched on.
        GameTest.reload(game, "external_charms.json", "{" + row + "}");
    }

    @Test
    void toughnessOnlyExternalCharmStillHoldsOffAStunAfterALogin() {
        Item pin = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("othermod", "topaz_pin"), new Item(new Item.Properties()));
        GameTest.reload(game, "external_charms.json", "{\"charms\": [{\"item_id\": \"othermod:topaz_pin\", \"toughness\": 4}]}",
                "weapon_guard_break.json", """
                {"items": {"minecraft:diamond_sword": {"guard_break": 12, "impact_effect": "light_knockback"}}}""");
        ServerPlayer bare = login(), pinned = login(), attacker = login(); // each login syncs the config to the client
        CuriosApi.equip(pinned, "ring", new ItemStack(pin));
        attacker.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        attacker.attack(bare);   // guard break 12 against toughness 10
        attacker.attack(pinned); // against 10 + 4
        // Only the unprotected player gets the stun end tick.
        assertTrue(bare.getPersistentData().m_128441_("damageoverhaul.stun_end_tick"));
        assertFalse(pinned.getPersistentData().m_128441_("damageoverhaul.stun_end_tick"));
    }

    @Test
    void reloadLearnsCuriosTaggedItemsOfOtherModsOnly() {
        Item amulet = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("othermod", "amulet"), new Item(new Item.Properties()));
        // Binds the curios:charm tag to one item of another mod and one of this mod.
        BuiltInRegistries.ITEM.bindTag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", "charm")),
                List.of(amulet, item("fire_charm")));
        GameTest.reload(game);
        String file = GameTest.read(game, "external_charms.json");
        // The foreign item is learned into external_charms.json while the mod's own charm is left
        // out.
        assertTrue(file.contains("\"item_id\": \"othermod:amulet\""), file);
        assertFalse(file.contains("damageoverhaul:fire_charm"), file);
    }

    @Test
    void tooltipForAConfiguredAndAnUnconfiguredCharm() {
        assertEquals("Fire Charm", new ItemStack(item("fire_charm")).getHoverName().getString());
        assertEquals(List.of(tr("type") + ": fire", tr("attack") + ": +50%", tr("defense") + ": +25%", tr("stack_rule")),
                tooltip("fire_charm"));
        assertEquals(List.of(tr("type") + ": lightning", tr("attack_flat") + ": +2.0", tr("stack_rule")), tooltip("storm_charm"));
        // removed from charms.json and reloaded: the item stays until restart, unconfigured
        try {
            GameTest.reload(game, "charms.json", "{\"charms\": [" + FIRE + "]}");
            // The removed charm's item still exists but shows only the unconfigured line.
            assertEquals(List.of(tr("unconfigured")), tooltip("storm_charm"));
        } finally {
            GameTest.reload(game, "charms.json", CHARMS);
        }
        // After the restore the storm charm again shows its three lines.
        assertEquals(3, tooltip("storm_charm").size());
    }

    // ---- helpers ----

    /** The curios:charm tag's values, read the way the tag loader reads them: by listing the folder. */
    static List<String> charmTag() throws IOException {
        // Reads the tag from server data exactly as the pack exposes it.
        try (MultiPackResourceManager data = game.resources(PackType.SERVER_DATA)) {
            JsonObject tag = json(data.listResources("tags/items", l -> true).get(new ResourceLocation("curios", "tags/items/charm.json")));
            List<String> values = new ArrayList<>();
            tag.getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
            return values;
        }
    }

    /**
     * Names run P0, P1, … so every call yields a distinct player.
     */
    static ServerPlayer login() {
        return game.login("P" + logins++);
    }

    static ServerPlayer swordsman() {
        ServerPlayer p = login();
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        return p;
    }

    static float hit(ServerPlayer attacker, ServerPlayer target) {
        // Damage is measured as health lost, so it reflects the final amount after every step in
        // DamageHandler.
        float before = target.getHealth();
        attacker.attack(target);
        return before - target.getHealth();
    }

    static Item item(String id) {
        // Looks up a charm item by path in the damageoverhaul namespace.
        return BuiltInRegistries.ITEM.m_7745_(new ResourceLocation("damageoverhaul", id));
    }

    static ResourceLocation model(String name) {
        return new ResourceLocation("damageoverhaul", "models/item/" + name + ".json");
    }

    static ResourceLocation texture(String name) {
        return new ResourceLocation("damageoverhaul", "textures/item/" + name + ".png");
    }

    static JsonObject json(Resource resource) throws IOException {
        // Fails the test with a clear assertion when the listed resource is missing.
        assertNotNull(resource);
        try (var reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static String layer0(JsonObject model) {
        return model.getAsJsonObject("textures").get("layer0").getAsString();
    }

    static String tr(String key) {
        // Reads the translated text of a charm tooltip key so comparisons follow the loaded
        // language.
        return Language.getInstance().getOrDefault("tooltip.damageoverhaul.charm." + key);
    }

    /** The tooltip lines under the item name, as the game builds them for the client player. */
    static List<String> tooltip(String id) {
        // subList drops the first line, the item name.
        List<Component> lines = new ItemStack(item(id)).getTooltipLines(Minecraft.getInstance().f_91074_, TooltipFlag.NORMAL);
        return lines.subList(1, lines.size()).stream().map(Component::getString).toList();
    }
}
