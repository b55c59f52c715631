// Stand-in for Minecraft's Language: the current translations that translatable components resolve through.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Only getOrDefault is abstract here; the game's Language also declares has, isDefaultRightToLeft
 * and getVisualOrder, which this stub lacks.
 */
public abstract class Language {
    private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    /** Vanilla's en_us.json entries for the stand-in game's content (items, entities, tooltip lines). */
    private static final Map<String, String> VANILLA_EN_US = Map.ofEntries(
            Map.entry("item.minecraft.air", "Air"),
            Map.entry("item.minecraft.iron_sword", "Iron Sword"),
            Map.entry("item.minecraft.diamond_sword", "Diamond Sword"),
            Map.entry("item.minecraft.iron_axe", "Iron Axe"),
            Map.entry("item.minecraft.iron_pickaxe", "Iron Pickaxe"),
            Map.entry("item.minecraft.iron_shovel", "Iron Shovel"),
            Map.entry("item.minecraft.iron_hoe", "Iron Hoe"),
            Map.entry("item.minecraft.bow", "Bow"),
            Map.entry("item.minecraft.crossbow", "Crossbow"),
            Map.entry("item.minecraft.trident", "Trident"),
            Map.entry("item.minecraft.arrow", "Arrow"),
            Map.entry("item.minecraft.snowball", "Snowball"),
            Map.entry("item.minecraft.egg", "Egg"),
            Map.entry("item.minecraft.leather_helmet", "Leather Cap"),
            Map.entry("item.minecraft.leather_chestplate", "Leather Tunic"),
            Map.entry("item.minecraft.leather_leggings", "Leather Pants"),
            Map.entry("item.minecraft.leather_boots", "Leather Boots"),
            Map.entry("item.minecraft.iron_helmet", "Iron Helmet"),
            Map.entry("item.minecraft.iron_chestplate", "Iron Chestplate"),
            Map.entry("item.minecraft.iron_leggings", "Iron Leggings"),
            Map.entry("item.minecraft.iron_boots", "Iron Boots"),
            Map.entry("item.minecraft.diamond_helmet", "Diamond Helmet"),
            Map.entry("item.minecraft.diamond_chestplate", "Diamond Chestplate"),
            Map.entry("item.minecraft.diamond_leggings", "Diamond Leggings"),
            Map.entry("item.minecraft.diamond_boots", "Diamond Boots"),
            Map.entry("item.minecraft.enchanted_book", "Enchanted Book"),
            Map.entry("entity.minecraft.player", "Player"),
            Map.entry("entity.minecraft.zombie", "Zombie"),
            Map.entry("entity.minecraft.skeleton", "Skeleton"),
            Map.entry("entity.minecraft.creeper", "Creeper"),
            Map.entry("entity.minecraft.spider", "Spider"),
            Map.entry("entity.minecraft.arrow", "Arrow"),
            Map.entry("entity.minecraft.snowball", "Snowball"),
            Map.entry("entity.minecraft.small_fireball", "Small Fireball"),
            Map.entry("item.modifiers.mainhand", "When in Main Hand:"),
            Map.entry("item.modifiers.offhand", "When in Off Hand:"),
            Map.entry("item.modifiers.head", "When on Head:"),
            Map.entry("item.modifiers.chest", "When on Body:"),
            Map.entry("item.modifiers.legs", "When on Legs:"),
            Map.entry("item.modifiers.feet", "When on Feet:"),
            Map.entry("attribute.modifier.plus.0", "+%s %s"),
            Map.entry("attribute.modifier.plus.1", "+%s%% %s"),
            Map.entry("attribute.modifier.plus.2", "+%s%% %s"),
            Map.entry("attribute.modifier.take.0", "-%s %s"),
            Map.entry("attribute.modifier.take.1", "-%s%% %s"),
            Map.entry("attribute.modifier.take.2", "-%s%% %s"),
            Map.entry("attribute.modifier.equals.0", "%s %s"),
            Map.entry("attribute.modifier.equals.1", "%s%% %s"),
            Map.entry("attribute.modifier.equals.2", "%s%% %s"),
            Map.entry("attribute.name.generic.attack_damage", "Attack Damage"),
            Map.entry("attribute.name.generic.attack_speed", "Attack Speed"),
            Map.entry("attribute.name.generic.armor", "Armor"),
            Map.entry("attribute.name.generic.armor_toughness", "Armor Toughness"),
            Map.entry("attribute.name.generic.max_health", "Max Health"),
            Map.entry("attribute.name.generic.movement_speed", "Speed"),
            Map.entry("attribute.name.generic.knockback_resistance", "Knockback Resistance"),
            Map.entry("itemGroup.combat", "Combat"),
            Map.entry("itemGroup.ingredients", "Ingredients"),
            Map.entry("item.durability", "Durability: %s / %s"),
            Map.entry("enchantment.level.1", "I"),
            Map.entry("enchantment.level.2", "II"),
            Map.entry("enchantment.level.3", "III"),
            Map.entry("enchantment.level.4", "IV"),
            Map.entry("enchantment.level.5", "V"),
            Map.entry("enchantment.level.6", "VI"),
            Map.entry("enchantment.level.7", "VII"),
            Map.entry("enchantment.level.8", "VIII"),
            Map.entry("enchantment.level.9", "IX"),
            Map.entry("enchantment.level.10", "X"));
    /**
     * The starting instance holds only the fixed English entries above, whereas the game's default
     * instance loads the full en_us.json bundled with it.
     */
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /**
     * Host: the vanilla English names of the stand-in game's content (vanilla's en_us.json entries
     * for them), overlaid with {@code translations} (e.g. a mod's assets/<modid>/lang/en_us.json).
     */
    public static Language fromMap(Map<String, String> translations) {
        Map<String, String> map = new HashMap<>(VANILLA_EN_US);
        map.putAll(translations);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return map.getOrDefault(key, fallback);
            }
        };
    }

    /** Reads a language JSON file (key to text), as the game does, into {@code output}. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String text = UNSUPPORTED_FORMAT_PATTERN.matcher(e.getValue().getAsString()).replaceAll("%$1s");
            output.accept(e.getKey(), text);
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);
}
