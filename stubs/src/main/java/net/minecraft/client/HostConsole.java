package net.minecraft.client;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

/**
 * The stand-in host's console: the game ticks 20 times a second and takes the player's actions from
 * standard input, one a line and one a tick, saying in a line what each did.
 */
final class HostConsole {

    static final String HELP = "join, leave, mods, render, click X Y, doubleclick X Y, drag X Y, release X Y, "
            + "scroll X Y AMOUNT, type TEXT, esc, reload, status, quit";

    private final Minecraft minecraft;

    HostConsole(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    void run() {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException ignored) {
            }
            input.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[host] on the title screen; commands: " + HELP);
        long nextTick = System.nanoTime();
        while (true) {
            String line = input.poll();
            if (line != null && !line.isBlank()) {
                if (line.trim().equals("quit")) break;
                System.out.println("> " + line.trim() + ": " + execute(line.trim()));
            }
            minecraft.tick();
            minecraft.renderFrame();
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        System.out.println("[host] quit");
    }

    private String execute(String line) {
        String[] words = line.split("\\s+");
        Screen screen = minecraft.screen;
        try {
            switch (words[0]) {
                case "join" -> {
                    minecraft.player = new LocalPlayer();
                    minecraft.getMusicManager().stopPlaying();
                    minecraft.setScreenAndShow(null);
                    return "joined a world";
                }
                case "leave" -> {
                    minecraft.player = null;
                    minecraft.getMusicManager().stopPlaying();
                    minecraft.setScreenAndShow(null);
                    return "left the world: title screen";
                }
                case "mods" -> {
                    for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                        Screen config = api.getModConfigScreenFactory().create(screen);
                        if (config != null) {
                            minecraft.setScreenAndShow(config);
                            return "opened " + config.getTitle().getString() + " (" + config.getClass().getSimpleName() + ")";
                        }
                    }
                    return "no mod has a config screen";
                }
                case "render" -> {
                    var frame = minecraft.getLastFrame();
                    return frame == null ? "nothing drawn" : "last frame of " + screenName() + ":\n  "
                            + String.join("\n  ", frame.describe());
                }
                case "click", "doubleclick", "drag", "release", "scroll" -> {
                    if (screen == null) return "no screen open";
                    int x = Integer.parseInt(words[1]);
                    int y = Integer.parseInt(words[2]);
                    MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
                    boolean handled = switch (words[0]) {
                        case "click" -> screen.mouseClicked(event, false);
                        case "doubleclick" -> {
                            screen.mouseClicked(event, false);
                            screen.mouseReleased(event);
                            yield screen.mouseClicked(event, true);
                        }
                        case "drag" -> screen.mouseDragged(event, x - minecraft.mouseX, y - minecraft.mouseY);
                        case "release" -> screen.mouseReleased(event);
                        default -> screen.mouseScrolled(x, y, 0, Double.parseDouble(words[3]));
                    };
                    minecraft.mouseX = x;
                    minecraft.mouseY = y;
                    return (handled ? "handled" : "nothing there") + "; screen: " + screenName();
                }
                case "type" -> {
                    String text = line.substring(line.indexOf(' ') + 1);
                    return screen != null && screen.charTyped(text) ? "typed \"" + text + "\"" : "no text box has the focus";
                }
                case "esc" -> {
                    if (screen == null) return "no screen open";
                    screen.onClose();
                    return "closed; screen: " + screenName();
                }
                case "reload" -> {
                    minecraft.reloadResources();
                    return "packs: " + minecraft.getResourceManager().getPackIds();
                }
                case "status" -> {
                    StringBuilder status = new StringBuilder(minecraft.player == null ? "title screen" : "in a world");
                    status.append("; screen: ").append(screenName()).append("; playing:");
                    for (SoundInstance sound : minecraft.getSoundManager().getPlayingSounds()) {
                        status.append(' ').append(SoundManager.describe(sound));
                    }
                    return status.toString();
                }
                default -> {
                    return "unknown command; commands: " + HELP;
                }
            }
        } catch (RuntimeException e) {
            return "failed: " + e;
        }
    }

    private String screenName() {
        return minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName();
    }
}
