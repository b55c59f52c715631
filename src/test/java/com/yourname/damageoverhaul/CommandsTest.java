/*
 * Runs the mod's commands through Game.runCommand at a chosen permission level and checks the
 * joined reply text. One game is started for the whole class. The migrate step writes a
 * damage_types.json without max_enchant_level. The later status and migrations commands must then
 * report the same count as ConfigLoader's migration log.
 */
package com.yourname.damageoverhaul;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.yourname.damageoverhaul.config.ConfigLoader;

import standin.Game;

/** The /damageoverhaul commands, for operators (level 2) only. */
class CommandsTest {

    static Game game;

    @BeforeAll
    static void start() {
        game = GameTest.start();
    }

    /**
     * Joins the reply lines with newlines, so one contains check can match text from any line of
     * the reply.
     */
    private static String run(String command, int level) {
        return String.join("\n", game.runCommand(command, level));
    }

    @Test
    void operatorCommandsReloadMigrateAndReport() {
        String reload = run("/damageoverhaul reload", 2);
        assertTrue(reload.contains("配置已热重载") && reload.contains("伤害类型: 8"), reload);
        // the files the mod wrote itself need no migration when read back
        String clean = run("damageoverhaul migrations", 2);
        assertTrue(clean.contains("上次加载未执行任何自动迁移"), clean);

        // The schema version is current, but max_enchant_level is absent, so migrate has at least
        // one change to make.
        GameTest.write(game, "damage_types.json", """
                {"_schema_version": 4, "damage_types": ["slashing", "blunt", "piercing", "magic", "fire", "lightning", "dark", "holy"]}""");
        String migrate = run("damageoverhaul migrate", 2);
        assertTrue(migrate.contains("配置迁移检查完成"), migrate);
        // Ties the count printed in the reply to the number of entries in ConfigLoader's migration
        // log.
        int migrated = ConfigLoader.getMigrationLog().size();
        assertTrue(migrated > 0 && migrate.contains("本次共执行 " + migrated + " 项自动修改"), migrate);

        String status = run("damageoverhaul status", 2);
        assertTrue(status.contains("[DamageOverhaul] 状态") && status.contains("[slashing, blunt, piercing"), status);

        // The log is kept after the command, so migrations reports the same count and names the
        // filled-in key.
        String migrations = run("damageoverhaul migrations", 2);
        assertTrue(migrations.contains("上次加载执行了 " + migrated + " 项自动迁移")
                && migrations.contains("max_enchant_level"), migrations);
    }

    @Test
    void nonOperatorsAndUnknownSubCommandsAreRefused() {
        // At level 0 the command is not offered at all, so the dispatcher's generic error comes
        // back instead of the status text.
        String refused = run("damageoverhaul status", 0);
        assertFalse(refused.contains("状态"), refused);
        assertTrue(refused.contains("Unknown or incomplete command"), refused);

        // Level 4 passes the permission check, so an unknown sub-command fails at argument parsing
        // instead.
        String unknown = run("damageoverhaul frobnicate", 4);
        assertTrue(unknown.contains("Incorrect argument"), unknown);
    }
}
