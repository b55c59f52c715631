// Stand-in for Forge's FMLEnvironment: the physical side (set by the launcher; CLIENT for the integrated game).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
