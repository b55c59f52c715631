// Stand-in for Botania's ManaItemHandler: only the members this mod looks up, drawing from one
// mana amount per player (what the mana items in the player's inventory hold), set by the game.
package vazkii.botania.api.mana;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ManaItemHandler {
    static ManaItemHandler instance() {
        return Pool.INSTANCE;
    }

    /** Game side: the mana the player carries. */
    static void setMana(Player player, int mana) {
        Pool.MANA.put(player, Math.max(0, mana));
    }

    static int getMana(Player player) {
        return Pool.MANA.getOrDefault(player, 0);
    }

    /** Takes up to {@code manaToGet} from the player's mana (only when {@code remove}); returns what it got. */
    int requestMana(ItemStack stack, Player player, int manaToGet, boolean remove);

    /**
     * For a tool drawing its repair or use cost: takes exactly {@code manaToGet} (only when {@code remove}) if the
     * player has that much; returns whether it did.
     */
    boolean requestManaExactForTool(ItemStack stack, Player player, int manaToGet, boolean remove);

    final class Pool implements ManaItemHandler {
        private static final Map<Player, Integer> MANA = Collections.synchronizedMap(new WeakHashMap<>());
        private static final Pool INSTANCE = new Pool();

        private Pool() {
        }

        @Override
        public int requestMana(ItemStack stack, Player player, int manaToGet, boolean remove) {
            if (stack.m_41619_() || manaToGet <= 0) return 0;
            synchronized (MANA) {
                int have = getMana(player);
                int got = Math.min(have, manaToGet);
                if (remove) MANA.put(player, have - got);
                return got;
            }
        }

        @Override
        public boolean requestManaExactForTool(ItemStack stack, Player player, int manaToGet, boolean remove) {
            if (stack.m_41619_()) return false;
            synchronized (MANA) {
                int have = getMana(player);
                // The full manaToGet is charged here. Botania first lowers a tool's cost by the
                // mana discount of what the player wears.
                if (have < manaToGet) return false;
                if (remove) MANA.put(player, have - manaToGet);
                return true;
            }
        }
    }
}
