package net.fabricmc.loader.impl.launch;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader's launcher (Knot): finds the mods, boots Mixin with the mods' mixin
 * configs, loads the game through a transforming class loader and starts the stand-in Minecraft.
 *
 * <p>Run it with the game dir as its argument (the working folder when none is given).
 */
public final class Launcher {

    private static final String GAME_CLASS = "net.minecraft.client.Minecraft";

    private static ClassLoader gameClassLoader;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "");
        Object game = boot(gameDir);
        game.getClass().getMethod("run").invoke(game);
    }

    /** The class loader of the game, the mods and the tests, once {@link #boot} ran. */
    public static ClassLoader getGameClassLoader() {
        return gameClassLoader;
    }

    /** Boots Mixin and the game in this game dir, and returns the started Minecraft. */
    public static synchronized Object boot(Path gameDir) throws Exception {
        if (gameClassLoader != null) {
            throw new IllegalStateException("The game has already been started");
        }
        ClassLoader libraries = Launcher.class.getClassLoader();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        loader.discoverMods(libraries);

        MixinBootstrap.init();
        for (FabricLoaderImpl.Mod mod : loader.getMods()) {
            for (String config : mod.mixins()) {
                Mixins.addConfiguration(config);
            }
        }
        MixinEnvironment.getEnvironment(MixinEnvironment.Phase.PREINIT).setSide(MixinEnvironment.Side.CLIENT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Set<String> mixinPackages = new LinkedHashSet<>();
        for (Config config : Mixins.getConfigs()) {
            mixinPackages.add(config.getConfig().getMixinPackage());
        }
        MixinServiceStandIn service = (MixinServiceStandIn) MixinService.getService();
        ClassLoader game = new GameClassLoader(libraries, service.createTransformer(), mixinPackages);
        MixinServiceStandIn.setGameClassLoader(game);
        loader.setGameClassLoader(game);
        gameClassLoader = game;

        Thread.currentThread().setContextClassLoader(game);
        return Class.forName(GAME_CLASS, true, game).getConstructor().newInstance();
    }
}
