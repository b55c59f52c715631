// Stand-in for Minecraft's FoodProperties: only the members this mod calls (an item with food is edible).
package net.minecraft.world.food;

/**
 * Keeps only nutrition and saturation; vanilla's builder also sets meat, always-edible, fast
 * eating and effects.
 */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;

    FoodProperties(int nutrition, float saturationModifier) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationMod(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(nutrition, saturationModifier);
        }
    }
}
