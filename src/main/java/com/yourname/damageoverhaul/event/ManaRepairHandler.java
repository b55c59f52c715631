/*
 * Repairs damaged items by spending mana drawn from the botania mod, driven by three Forge event
 * handlers. A hurt event repairs every armor-slot item, and a damage event repairs the main-hand
 * and offhand stacks. At the END phase of player ticks, inventory slots are repaired a few points
 * at a time on a configured interval. Each path checks the item's registry id against a
 * ConfigLoader entry for whether repair is enabled and the mana cost per point, then asks
 * requestManaFromPlayer for mana. That method returns how much mana it obtained, and any botania
 * absence or reflection failure counts as zero.
 */
package com.yourname.damageoverhaul.event;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

public class ManaRepairHandler {

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof Player player) {
            if (!ConfigLoader.isManaRepairEnabled()) return;
            repairArmor(player);
        }
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof Player player) {
            if (!ConfigLoader.isManaRepairEnabled()) return;
            repairWeapon(player);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Forge fires player ticks in both START and END phases, so filtering to END keeps static
        // repair to one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;
        if (!ConfigLoader.isManaRepairEnabled()) return;
        if (!ConfigLoader.isStaticRepairEnabled()) return;

        Player player = event.player;
        int interval = ConfigLoader.getStaticRepairInterval();
        // Runs only on ticks where f_19797_ is a multiple of the interval; with interval 20 that
        // is counter values 0, 20, 40 and so on.
        if (player.f_19797_ % interval != 0) return;

        int repairPerTick = ConfigLoader.getStaticRepairPerTick();
        // A zero or negative per-tick amount turns static repair off even when its toggle is
        // enabled.
        if (repairPerTick <= 0) return;

        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41619_() || !stack.m_41768_()) continue;
            // Undamaged items need no repair, so no mana is spent on them
            if (stack.m_41773_() <= 0) continue;

            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (itemId == null) continue;
            ConfigLoader.ManaRepairEntry entry = ConfigLoader.getManaRepairEntry(itemId);
            if (entry == null || !entry.enabled) continue;

            // The request is capped at the remaining damage, so with repairPerTick 2, damage 5 and
            // cost 10 it asks for 20 mana, but with damage 1 it asks for only 10.
            int manaNeeded = Math.min(repairPerTick, stack.m_41773_()) * entry.manaPerDurability;
            if (manaNeeded <= 0) continue;
            int manaAvailable = requestManaFromPlayer(player, stack, manaNeeded, entry.manaPerDurability);
            // Repair needs at least one point's worth of mana; the division below rounds down, so
            // 25 mana at 10 per point repairs 2 points.
            if (manaAvailable >= entry.manaPerDurability) {
                int damage = stack.m_41773_();
                // Taking the minimum with damage keeps the stored damage from going below zero.
                int actualRepaired = Math.min(manaAvailable / entry.manaPerDurability, damage);
                stack.m_41721_(damage - actualRepaired);
            }
        }
    }

    private void repairArmor(Player player) {
        // Every EquipmentSlot value is scanned and only those whose m_20743_ is the ARMOR type are
        // kept, so each armor piece gets its own mana request.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack armor = player.m_6844_(slot);
                if (!armor.m_41619_() && armor.m_41768_()) {
                    tryRepairWithMana(player, armor);
                }
            }
        }
    }

    private void repairWeapon(Player player) {
        // Both hands get separate mana requests, and mainhand goes first, so it is served first
        // when the mana supply runs short.
        ItemStack mainhand = player.m_21205_();
        if (!mainhand.m_41619_() && mainhand.m_41768_()) {
            tryRepairWithMana(player, mainhand);
        }
        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && offhand.m_41768_()) {
            tryRepairWithMana(player, offhand);
        }
    }

    /**
     * Tries to restore the whole damage in one go: damage 12 at cost 5 requests 60 mana, and if
     * only 20 comes back, 4 points are repaired and damage becomes 8.
     */
    private void tryRepairWithMana(Player player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41768_()) return;
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) return;
        ConfigLoader.ManaRepairEntry entry = ConfigLoader.getManaRepairEntry(itemId);
        if (entry == null || !entry.enabled) return;

        int damage = stack.m_41773_();
        int manaNeeded = damage * entry.manaPerDurability;
        // Skips the request when damage or the configured cost is zero.
        if (manaNeeded <= 0) return;

        int manaAvailable = requestManaFromPlayer(player, stack, manaNeeded, entry.manaPerDurability);
        if (manaAvailable > 0) {
            int repaired = manaAvailable / entry.manaPerDurability;
            if (repaired > 0) {
                int actualRepaired = Math.min(repaired, damage);
                stack.m_41721_(damage - actualRepaired);
            }
        }
    }

    /**
     * Returns how much mana was taken for the tool. The exact request for manaToGet is tried first
     * and reports the full amount on success; otherwise a partial amount that is a whole multiple
     * of manaPerDurability is drawn.
     */
    private int requestManaFromPlayer(Player player, ItemStack tool, int manaToGet, int manaPerDurability) {
        if (!ModList.get().isLoaded("botania")) {
            return 0;
        }
        try {
            // The class and methods are looked up by name on every call, so a missing or renamed
            // botania API only leads to the catch below.
            Class<?> handlerClass = Class.forName("vazkii.botania.api.mana.ManaItemHandler");
            Object handler = handlerClass.getMethod("instance").invoke(null);

            Method exactMethod = handlerClass.getMethod("requestManaExactForTool",
                    ItemStack.class, Player.class, int.class, boolean.class);
            Boolean exactResult = (Boolean) exactMethod.invoke(handler, tool, player, manaToGet, true);
            // A null or false result from the exact request falls through to the partial path.
            if (exactResult != null && exactResult) {
                return manaToGet;
            } else {
                Method manaMethod = handlerClass.getMethod("requestMana",
                        ItemStack.class, Player.class, int.class, boolean.class);
                // 只取整点耐久的魔力：先试算可得量，再按整点取走
                Object available = manaMethod.invoke(handler, tool, player, manaToGet, false);
                // Rounds down to whole points: 37 available at 10 per point gives whole = 30, so
                // 30 is requested with true and the 7 left over stay with the player.
                int whole = available instanceof Integer ? (Integer) available / manaPerDurability * manaPerDurability : 0;
                if (whole <= 0) return 0;
                Object result = manaMethod.invoke(handler, tool, player, whole, true);
                return result instanceof Integer ? (Integer) result : 0;
            }
        } catch (Exception e) {
            // Failures are logged only at debug level and count as no mana, so the repair is
            // skipped without an error.
            DamageOverhaulMod.LOGGER.debug("Mana request failed: {}", e.getMessage());
            return 0;
        }
    }
}
