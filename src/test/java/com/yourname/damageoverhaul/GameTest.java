package com.yourname.damageoverhaul;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.Game;

/**
 * Test helper: starts the stand-in game with the mod once per test class (each class runs in its own
 * JVM, the mod keeps static state) and reads and writes files of its config folder.
 */
public final class GameTest {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private GameTest() {}

    /**
     * Each call gets a fresh temp folder, so config files from one test class never reach another.
     * IO failures are rethrown unchecked, so callers need no throws clause.
     */
    public static Game start(String... extraMods) {
        try {
            return Game.start(Files.createTempDirectory("damageoverhaul-game"), extraMods);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path config(Game game, String name) {
        return game.gameDir().resolve("config/damageoverhaul").resolve(name);
    }

    /**
     * Parent folders are created first, because a fresh game folder may not have the config folder
     * yet.
     */
    public static void write(Game game, String name, String json) {
        try {
            Path file = config(game, name);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String read(Game game, String name) {
        try {
            return Files.readString(config(game, name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the files and runs /damageoverhaul reload as an operator; returns the reply. */
    public static String reload(Game game, String... nameJsonPairs) {
        // Arguments alternate file name and JSON. An odd count writes the earlier pairs, then
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameJsonPairs.length; i += 2) write(game, nameJsonPairs[i], nameJsonPairs[i + 1]);
        return String.join("\n", game.runCommand("damageoverhaul reload", 4));
    }

    /** A stack of the item with one of the mod's enchantments at the level. */
    public static ItemStack enchanted(Item item, String enchantment, int level) {
        ItemStack stack = new ItemStack(item);
        stack.enchant(BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("damageoverhaul", enchantment)), level);
        return stack;
    }
}
