// Stand-in for Minecraft's ArmorMaterials: the vanilla armour materials with their vanilla values.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    // durability multiplier, protection (boots, leggings, chestplate, helmet), toughness
    LEATHER(5, new int[]{1, 2, 3, 1}, 0.0F),
    CHAIN(15, new int[]{1, 4, 5, 2}, 0.0F),
    IRON(15, new int[]{2, 5, 6, 2}, 0.0F),
    GOLD(7, new int[]{1, 3, 5, 2}, 0.0F),
    DIAMOND(33, new int[]{3, 6, 8, 3}, 2.0F),
    TURTLE(25, new int[]{2, 5, 6, 2}, 0.0F),
    /**
     * Only durability, protection and toughness are stored here; vanilla's netherite also has 0.1
     * knockback resistance, which this enum does not keep.
     */
    NETHERITE(37, new int[]{3, 6, 8, 3}, 3.0F);

    private final int durabilityMultiplier;
    private final int[] protection;
    private final float toughness;

    ArmorMaterials(int durabilityMultiplier, int[] protection, float toughness) {
        this.durabilityMultiplier = durabilityMultiplier;
        this.protection = protection;
        this.toughness = toughness;
    }

    private static int index(ArmorItem.Type type) {
        return switch (type) {
            case BOOTS -> 0;
            case LEGGINGS -> 1;
            case CHESTPLATE -> 2;
            case HELMET -> 3;
        };
    }

    @Override public int getDurabilityForType(ArmorItem.Type type) { return type.getHealthMultiplier() * durabilityMultiplier; }
    @Override public int getDefenseForType(ArmorItem.Type type) { return protection[index(type)]; }
    @Override public float getToughness() { return toughness; }
}
