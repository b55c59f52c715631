// Stand-in for Minecraft's MobCategory: only the members this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", false), CREATURE("creature", true), AMBIENT("ambient", true), MISC("misc", true);

    private final String name;
    private final boolean isFriendly;

    MobCategory(String name, boolean isFriendly) {
        this.name = name;
        this.isFriendly = isFriendly;
    }

    public String getName() { return name; }
    public boolean isFriendly() { return isFriendly; }
}
