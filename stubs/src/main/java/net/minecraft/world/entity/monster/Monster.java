// Stand-in for Minecraft's Monster: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Adds only attack damage, without calling super; vanilla's monster attributes build on the
     * mob set.
     */
    @Override
    protected void defineAttributes(AttributeMap attributes) {
        attributes.add(Attributes.ATTACK_DAMAGE);
    }
}
