// Stand-in for Minecraft's Cow: only the members this mod calls (a farm animal the game breeds).
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    /** Vanilla's Cow.createAttributes() values. */
    @Override
    protected void defineAttributes(AttributeMap attributes) {
        attributes.add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2);
    }

    @Override
    public Cow getBreedOffspring(ServerLevel level, Animal partner) {
        return EntityType.COW.m_20615_(level);
    }
}
