// Stand-in for Minecraft's Zombie: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** Vanilla's Zombie.createAttributes() values. */
    @Override
    protected void defineAttributes(AttributeMap attributes) {
        super.defineAttributes(attributes);
        // Unlike vanilla, follow range 35 and the reinforcement spawn chance are left out.
        attributes.add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ARMOR, 2.0);
    }
}
