// Stand-in for Forge's FMLPaths: the game folder and its config folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(),
    CONFIGDIR("config");

    private final String[] relative;
    private Path absolutePath;

    FMLPaths(String... relative) {
        this.relative = relative;
        this.absolutePath = Paths.get("", relative).toAbsolutePath().normalize();
    }

    /** Host side: resolves every path against the game folder and creates the config folder. */
    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths p : values()) {
            p.absolutePath = rootPath.resolve(Paths.get("", p.relative)).toAbsolutePath().normalize();
        }
        try {
            Files.createDirectories(CONFIGDIR.absolutePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path get() {
        return absolutePath;
    }
}
