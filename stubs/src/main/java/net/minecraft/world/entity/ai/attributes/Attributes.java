// Stand-in for Minecraft's Attributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute MAX_HEALTH = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute KNOCKBACK_RESISTANCE = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute MOVEMENT_SPEED = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute ATTACK_DAMAGE = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    /** ATTACK_DAMAGE under its SRG name (the mod uses both) */
    public static final Attribute f_22281_ = ATTACK_DAMAGE;
    public static final Attribute ARMOR = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0);
    public static final Attribute ARMOR_TOUGHNESS = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0);
}
