// Stand-in for Minecraft's Skeleton: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Skeleton extends Monster {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    /** Vanilla's Skeleton.createAttributes() values. */
    @Override
    protected void defineAttributes(AttributeMap attributes) {
        super.defineAttributes(attributes);
        attributes.add(Attributes.MOVEMENT_SPEED, 0.25);
    }
}
