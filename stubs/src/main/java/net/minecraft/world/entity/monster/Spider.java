// Stand-in for Minecraft's Spider: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    /** Vanilla's Spider.createAttributes() values. */
    @Override
    protected void defineAttributes(AttributeMap attributes) {
        super.defineAttributes(attributes);
        attributes.add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3);
    }
}
