// Stand-in for Fabric Loader's FabricLoader: the config dir is "config" under the game directory that the
// host was started with.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static volatile Path gameDir = Path.of("");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public static void setGameDir(Path directory) {
        gameDir = directory;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
