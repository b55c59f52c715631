// Stand-in for Minecraft's Tiers: the vanilla tool materials the stand-in's tools are made of (uses, damage bonus).
package net.minecraft.world.item;

public enum Tiers implements Tier {
    IRON(250, 2.0F),
    DIAMOND(1561, 3.0F);

    private final int uses;
    private final float damage;

    Tiers(int uses, float damage) {
        this.uses = uses;
        this.damage = damage;
    }

    @Override public int getUses() { return uses; }
    @Override public float getAttackDamageBonus() { return damage; }
}
