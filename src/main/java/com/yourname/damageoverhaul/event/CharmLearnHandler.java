/*
 * Finds items worn in a player's Curios slots that have no external charm config yet, and hands
 * their registry ids to `ConfigLoader.learnExternalCharms` in one batch. A scan runs once when a
 * player logs in and then every `SCAN_INTERVAL_TICKS` ticks during the player tick. Both triggers
 * are skipped when the player's `m_9236_().f_46443_` flag is set. The whole scan is skipped while
 * `ConfigLoader.isExternalCharmsEnabled()` is false. Each unknown id is reported at most once per
 * scan, however many slots hold it.
 */
package com.yourname.damageoverhaul.event;

import com.yourname.damageoverhaul.DamageOverhaulMod;
import com.yourname.damageoverhaul.config.ConfigLoader;
import com.yourname.damageoverhaul.item.DynamicCharmItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Mod.EventBusSubscriber(modid = "damageoverhaul", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CharmLearnHandler {

    /**
     * Period of the repeating scan, checked against `f_19797_`.
     */
    private static final int SCAN_INTERVAL_TICKS = 200;

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        scanEquippedCharms(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the `END` phase passes, so a tick event fires at most one scan.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        // Runs when `f_19797_` is a multiple of 200: at 400 it scans, at 401 it does not.
        if (event.player.f_19797_ % SCAN_INTERVAL_TICKS != 0) return;
        scanEquippedCharms(event.player);
    }

    private static void scanEquippedCharms(Player player) {
        if (!ConfigLoader.isExternalCharmsEnabled()) return;

        try {
            List<String> unknown = new ArrayList<>();
            // Players without a Curios inventory produce no ids, so nothing is learned.
            CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
                List<SlotResult> slots = inventory.findCurios(candidate -> !candidate.m_41619_());
                for (SlotResult r : slots) {
                    ItemStack stack = r.stack();
                    // 跳过本模块动态饰品——它们走原路
                    if (stack.m_41720_() instanceof DynamicCharmItem) continue;

                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                    if (id == null) continue;
                    String idStr = id.toString();
                    // Anything in this mod's namespace is excluded, even items that are not
                    // `DynamicCharmItem`.
                    if ("damageoverhaul".equals(id.m_135827_())) continue;
                    // Ids that already have a config are not reported again.
                    if (ConfigLoader.getExternalCharmConfig(idStr) != null) continue;
                    // Removes duplicates when the same item fills several slots.
                    if (!unknown.contains(idStr)) {
                        unknown.add(idStr);
                    }
                }
            });

            // The learn call is made only when at least one new id was found.
            if (!unknown.isEmpty()) {
                ConfigLoader.learnExternalCharms(unknown);
            }
        } catch (Throwable t) {
            // Failures are logged with the player's name and do not stop the tick or login
            // handling.
            DamageOverhaulMod.LOGGER.warn("[CharmLearn] 遍历玩家 {} 的 Curios 槽位失败: {}",
                player.m_7755_().getString(), t.getMessage());
        }
    }
}
