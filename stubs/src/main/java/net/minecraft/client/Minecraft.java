package net.minecraft.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundSource;

/**
 * Stand-in for Minecraft's client: no world, no rendering, only what the mod meets — the title
 * screen, a world to join and leave, options, the sound and music managers, the resource packs,
 * the screens — and the mods' entrypoints, "main" then "client", called as the game starts.
 */
public class Minecraft {

    private static Minecraft instance;

    public LocalPlayer player;
    public final Options options;
    public final Font font = new Font();
    public Screen screen;

    /**
     * A fixed 427 by 240 GUI-scaled size, unlike the game, whose size follows its window and GUI
     * scale.
     */
    private final Window window = new Window(427, 240);
    private final ResourceManager resourceManager;
    private final SoundManager soundManager;
    private final MusicManager musicManager;
    private final AtlasManager atlasManager = new AtlasManager();
    private final Music menuMusic;
    private final Music gameMusic;
    private GuiGraphicsExtractor lastFrame;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Where the console's mouse was last. */
    int mouseX;
    int mouseY;

    public Minecraft() {
        instance = this;
        Path gameDir = FabricLoader.getInstance().getGameDir();
        System.out.println("[host] game dir: " + gameDir);
        options = new Options(gameDir);
        resourceManager = new ResourceManager(gameDir);
        reloadResources();
        soundManager = new SoundManager(resourceManager);
        musicManager = new MusicManager(this);
        menuMusic = new Music(BuiltInRegistries.SOUND_EVENT.get(Identifier.withDefaultNamespace("music.menu")).orElseThrow(), 20, 600, true);
        gameMusic = new Music(BuiltInRegistries.SOUND_EVENT.get(Identifier.withDefaultNamespace("music.game")).orElseThrow(), 12000, 24000, false);

        for (ModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
            System.out.println("[host] main entrypoint ran: " + entrypoint.getClass().getName());
        }
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
            System.out.println("[host] client entrypoint ran: " + entrypoint.getClass().getName());
        }
        try (Stream<Path> files = Files.list(FabricLoader.getInstance().getConfigDir())) {
            files.forEach(file -> System.out.println("[host] config: " + file));
        } catch (Exception ignored) {
        }
        setScreenAndShow(null);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The game's loop, ticking 20 times a second and taking the player's actions from standard input. */
    public void run() {
        new HostConsole(this).run();
        soundManager.close();
        // Ends the process, as the game does when it closes: a dialog's AWT thread would keep it alive
        System.exit(0);
    }

    /** Re-reads the packs, and the mods' languages from them. */
    public void reloadResources() {
        resourceManager.reload();
        Map<String, String> language = new HashMap<>();
        for (FabricLoaderImpl.Mod mod : FabricLoaderImpl.INSTANCE.getMods()) {
            // Only en_us is read, whatever language is chosen, unlike the game, which loads the
            // chosen language over en_us.
            Identifier file = Identifier.fromNamespaceAndPath(mod.id(), "lang/en_us.json");
            for (Resource resource : resourceManager.getResourceStack(file).reversed()) {
                try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        language.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception e) {
                    System.out.println("[host] unreadable " + file + ": " + e.getMessage());
                }
            }
        }
        I18n.setLanguage(language);
    }

    /** The menu music on the title screen, the game music in a world. */
    public Music getSituationalMusic() {
        // Only these two, unlike the game, which also picks music by screen, dimension, biome and
        // game mode.
        return player == null ? menuMusic : gameMusic;
    }

    /** Runs a task, from any thread, on the game's thread at its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        musicManager.tick();
        soundManager.tick();
    }

    /** Draws the open screen, quietly, and keeps what it drew. */
    public GuiGraphicsExtractor renderFrame() {
        if (screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractRenderState(graphics, mouseX, mouseY, 1.0f);
            lastFrame = graphics;
        }
        return lastFrame;
    }

    /** What the last frame drew. */
    public GuiGraphicsExtractor getLastFrame() {
        return lastFrame;
    }

    /** Shows a screen (the title screen for null on the title screen) and lays it out. */
    public void setScreenAndShow(Screen next) {
        if (next == null && player == null) next = new TitleScreen();
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public float getMusicVolume() {
        return options.getFinalSoundSourceVolume(SoundSource.MUSIC);
    }

    public Window getWindow() {
        return window;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }
}
