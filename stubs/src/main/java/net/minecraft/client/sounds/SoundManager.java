/*
 * Opens OpenAL when it can and counts down the remaining ticks of each started sound. The length
 * comes from the pack's .ogg, read with STB Vorbis, or is -1, meaning the sound plays until
 * stopped.
 */
package net.minecraft.client.sounds;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Minecraft's sound manager. It opens OpenAL's default device and a context, as the
 * game's sound engine does, and keeps track of the sounds that play: a sound whose .ogg a pack holds
 * lasts that file's length, one without a file plays until it is stopped. It prints each start and stop.
 */
public class SoundManager {

    private final ResourceManager resources;
    private final Random random = new Random();
    /** Playing sounds and the ticks each has left (-1: until stopped). */
    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();
    private long device;
    private long context;

    public SoundManager(ResourceManager resources) {
        this.resources = resources;
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                System.out.println("[host] no OpenAL device: the game goes on silent");
                return;
            }
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
            System.out.println("[host] OpenAL device opened: " + ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
        } catch (Throwable e) {
            System.out.println("[host] no OpenAL device (" + e.getMessage() + "): the game goes on silent");
        }
    }

    /**
     * Nothing is sent to OpenAL: play only records and prints the sound, whereas Minecraft's
     * engine actually plays it.
     */
    public void play(SoundInstance instance) {
        Sound sound = resolve(instance.getIdentifier());
        instance.setSound(sound);
        playing.put(instance, sound.getLengthTicks());
        System.out.println("[sound] start " + describe(instance));
    }

    public void stop(SoundInstance instance) {
        if (playing.remove(instance) != null) {
            System.out.println("[sound] stop " + describe(instance));
        }
    }

    public boolean isActive(SoundInstance instance) {
        return playing.containsKey(instance);
    }

    /** The sounds that play now, oldest first. */
    public List<SoundInstance> getPlayingSounds() {
        return List.copyOf(playing.keySet());
    }

    public void tick() {
        for (SoundInstance instance : getPlayingSounds()) {
            int left = playing.get(instance);
            if (left > 1) {
                playing.put(instance, left - 1);
            } else if (left >= 0) {
                playing.remove(instance);
                System.out.println("[sound] end " + describe(instance));
            }
        }
    }

    public static String describe(SoundInstance instance) {
        Sound sound = instance.getSound();
        int ticks = sound.getLengthTicks();
        return instance.getIdentifier() + " (" + sound.getLocation() + ", "
                + (ticks < 0 ? "no file: plays until stopped" : ticks / 20 + " s") + ")";
    }

    public void close() {
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
        }
        if (device != 0L) {
            ALC10.alcCloseDevice(device);
        }
    }

    /** A random entry of the event's pool in the top-most pack that defines it; the event itself when none does. */
    private Sound resolve(Identifier event) {
        Identifier soundsJson = Identifier.fromNamespaceAndPath(event.getNamespace(), "sounds.json");
        // Stops at the first pack in the stack whose sounds.json has a usable pool, whereas
        // Minecraft merges the pools of all packs unless one sets replace.
        for (Resource resource : resources.getResourceStack(soundsJson)) {
            try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement definition = JsonParser.parseReader(reader).getAsJsonObject().get(event.getPath());
                if (definition == null || !definition.isJsonObject()) continue;
                JsonArray pool = definition.getAsJsonObject().getAsJsonArray("sounds");
                if (pool == null || pool.isEmpty()) continue;
                // The pick is uniform and ignores each entry's weight, whereas Minecraft weights
                // the choice.
                JsonElement entry = pool.get(random.nextInt(pool.size()));
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("name").getAsString() : entry.getAsString();
                Identifier location = Identifier.tryParse(name);
                if (location == null) continue;
                return new Sound(location, lengthTicks(location));
            } catch (Exception e) {
                System.out.println("[host] unreadable " + soundsJson + " in " + resource.getPackId() + ": " + e.getMessage());
            }
        }
        return new Sound(event, -1);
    }

    private int lengthTicks(Identifier location) {
        Identifier file = Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
        Resource resource = resources.getResource(file).orElse(null);
        if (resource == null) return -1;
        ByteBuffer data = null;
        try (InputStream in = resource.getInputStream(); MemoryStack stack = MemoryStack.stackPush()) {
            byte[] bytes = in.readAllBytes();
            data = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
            long decoder = STBVorbis.stb_vorbis_open_memory(data, stack.mallocInt(1), null);
            if (decoder == 0L) return -1;
            try {
                return Math.max(1, Math.round(STBVorbis.stb_vorbis_stream_length_in_seconds(decoder) * 20));
            } finally {
                STBVorbis.stb_vorbis_close(decoder);
            }
        } catch (Exception e) {
            return -1;
        } finally {
            MemoryUtil.memFree(data);
        }
    }
}
