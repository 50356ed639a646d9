/*
 * Plays one external Ogg Vorbis file at a time through OpenAL directly. play decodes the whole
 * file to 16-bit PCM with STB Vorbis, uploads it into a single OpenAL buffer, attaches that buffer
 * to a new source and starts it. The source id, buffer id, track id, path, last gain and start
 * time are static state shared by all methods, and the synchronized methods guard it with the
 * class lock. tick must be called regularly: it keeps the gain in step with the game's music
 * volume and, once the source has stopped after a startup grace window, releases it and clears
 * MusicPicker. play calls stop first, so only one source and buffer are kept.
 */
package com.example.menutunes;

import com.example.menutunes.config.MenuTunesConfig;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.libc.LibCStdlib;

/**
 * 播放外部 OGG Vorbis 文件，直接使用 OpenAL，绕过 Minecraft 的声音系统。
 *
 * 解码策略：
 * - 使用 STBVorbis 将 .ogg 完整解码为 ShortBuffer
 * - 获取采样率和声道数，手动创建 OpenAL Buffer
 * - 创建 Source 并设置音量，播放
 */
public class FileMusicPlayer {

    /**
     * -1 means there is no live OpenAL source. stop, isPlaying and tick test the sign before
     * touching OpenAL.
     */
    private static int sourceId = -1;
    private static int bufferId = -1;
    private static String activeTrackId = null;
    private static String activeSourcePath = null;
    /**
     * -1 marks that no gain has been applied since the last stop; otherwise this holds the gain
     * most recently sent to the source.
     */
    private static float lastAppliedGain = -1.0f;
    private static long startedAtMs = 0;
    /**
     * For 1500 ms after play, tick does not treat a non-playing source as finished, because a
     * newly started source may not report PLAYING yet.
     */
    private static final long STARTUP_GRACE_MS = 1500;

    /**
     * 播放外部 OGG 文件（不带曲目 ID）
     * @param oggPath OGG 文件路径
     * @param volume 音量 (0.0 - 1.0)
     */
    public static synchronized boolean play(Path oggPath, float volume) {
        // Passes a null track id, so hasActiveTrack reports false while a file started this way is
        // playing.
        return play(oggPath, volume, null);
    }

    /**
     * 播放外部 OGG 文件
     * @param oggPath OGG 文件路径
     * @param volume 音量 (0.0 - 1.0)
     * @param trackId 曲目 ID，用于状态跟踪
     */
    public static synchronized boolean play(Path oggPath, float volume, String trackId) {
        // Releasing the previous source and buffer first keeps only one allocation alive. Because
        // this also runs when the path is missing or decoding fails, a failed call still silences
        // the earlier track.
        stop(); // 先停止当前播放

        if (!Files.exists(oggPath)) {
            return false;
        }

        // The stack frame holds the two one-int out-parameters for channel count and sample rate,
        // and is popped when the block exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 解码 OGG 文件
            IntBuffer channelsBuffer = stack.mallocInt(1);
            IntBuffer sampleRateBuffer = stack.mallocInt(1);

            // Decodes the entire file at once into natively allocated memory. A null return means
            // the file could not be decoded.
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_filename(
                oggPath.toAbsolutePath().toString(),
                channelsBuffer,
                sampleRateBuffer
            );

            if (pcm == null) {
                return false;
            }

            // Any channel count other than 1 is uploaded as stereo 16-bit data.
            int channels = channelsBuffer.get(0);
            int sampleRate = sampleRateBuffer.get(0);

            // 确定 OpenAL 格式
            int format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;

            // 创建 OpenAL buffer 并上传 PCM 数据
            bufferId = AL10.alGenBuffers();
            // The decoder allocated the PCM block natively, so it is freed here whether or not the
            // upload succeeds. OpenAL keeps its own copy of the samples in the buffer.
            try {
                AL10.alBufferData(bufferId, format, pcm, sampleRate);
            } finally {
                LibCStdlib.free(pcm);
            }

            // 创建 source
            int src = AL10.alGenSources();
            AL10.alSourcei(src, AL10.AL_BUFFER, bufferId);
            // The initial gain is clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0. The
            // next tick replaces it with the value derived from the game settings.
            float gain = Math.max(0.0f, Math.min(1.0f, volume));
            AL10.alSourcef(src, AL10.AL_GAIN, gain);

            // 播放
            AL10.alSourcePlay(src);
            // The source id and track fields are recorded only after playback has started, so a
            // failure earlier leaves them as stop cleared them.
            sourceId = src;
            activeTrackId = trackId;
            activeSourcePath = oggPath.toAbsolutePath().toString();
            lastAppliedGain = gain;
            startedAtMs = System.currentTimeMillis();
            // Opens the file again to measure its real length and passes it to MusicPicker, so the
            // display uses the measured duration instead of the table value.
            MusicPicker.setDisplayDurationSec(readDurationSec(oggPath));
            if (MenuTunesLog.isDebugEnabled()) {
                MenuTunesLog.debug("FileMusicPlayer.play started: trackId={}, path={}, gain={}, startedAtMs={}, durationSec={}",
                    trackId, activeSourcePath, gain, startedAtMs, MusicPicker.getDisplayDurationSec());
            }
            return true;
        } catch (Exception e) {
            MenuTunesLog.error("Failed to play OGG: " + oggPath, e);
            return false;
        }
    }

    /**
     * 停止当前播放并释放 OpenAL source 和 buffer。
     */
    public static synchronized void stop() {
        // The source is deleted before the buffer because OpenAL refuses to delete a buffer that a
        // source is still using.
        if (sourceId >= 0) {
            AL10.alSourceStop(sourceId);
            AL10.alDeleteSources(sourceId);
            sourceId = -1;
        }
        if (bufferId >= 0) {
            AL10.alDeleteBuffers(bufferId);
            bufferId = -1;
        }
        // The track fields are cleared even when no source existed, so calling stop twice ends in
        // the same cleared state.
        activeTrackId = null;
        activeSourcePath = null;
        lastAppliedGain = -1.0f;
        startedAtMs = 0;
    }

    public static synchronized boolean isPlaying() {
        if (sourceId < 0) return false;
        // Asks OpenAL for the live state. Paused, stopped and initial states all count as not
        // playing.
        return AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    /**
     * 每 tick 更新音量（跟随 Minecraft 音乐音量设置），播放结束时停止并清理
     */
    public static synchronized void tick(Minecraft client) {
        // Does nothing when there is no source or the client window is not available yet.
        if (sourceId < 0 || client == null || client.getWindow() == null) return;

        if (!isPlaying()) {
            // 刚起播时 source 可能还未进入 PLAYING 状态；
            // 启动宽限期内不判定为播放结束。
            if (System.currentTimeMillis() - startedAtMs < STARTUP_GRACE_MS) {
                if (MenuTunesLog.isDebugEnabled()) {
                    MenuTunesLog.debug("FileMusicPlayer.tick within startup grace: trackId={}, elapsedMs={}, sourceState={}",
                        activeTrackId, System.currentTimeMillis() - startedAtMs,
                        sourceId >= 0 ? AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) : -1);
                }
                // The volume is still updated during the grace window, so a settings change takes
                // effect at once.
                applyVolume(client);
                return;
            }
            if (MenuTunesLog.isDebugEnabled()) {
                MenuTunesLog.debug("FileMusicPlayer.tick stopping playback: trackId={}, elapsedMs={}, sourceState={}, displayPicked={}, lastPicked={}",
                    activeTrackId, System.currentTimeMillis() - startedAtMs,
                    sourceId >= 0 ? AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) : -1,
                    MusicPicker.getDisplayPicked(), MusicPicker.getLastPicked());
            }
            // Past the grace window, a non-playing source means the track ended. Releasing it and
            // clearing MusicPicker resets lastPickTime, so the next pick is not held back by the
            // duration lock.
            stop();
            MusicPicker.clear();
            return;
        }

        applyVolume(client);
    }

    private static void applyVolume(Minecraft client) {
        // 音量 = MUSIC 分类最终音量 × mod 自身音量百分比
        float musicVol = client.getMusicVolume();
        // Falls back to the raw music volume when the options object is missing.
        float categoryFinal = client.options != null
                ? client.options.getFinalSoundSourceVolume(SoundSource.MUSIC)
                : musicVol;
        // The config volume is a percentage. With a category volume of 0.8 and a setting of 50,
        // the gain is 0.8 × 0.5 = 0.4.
        float modVolume = MenuTunesConfig.getInstance().volume / 100.0f;
        float vol = categoryFinal * modVolume;
        AL10.alSourcef(sourceId, AL10.AL_GAIN, vol);
        lastAppliedGain = vol;
    }

    /**
     * True only for playback started with a track id, not for plays started through the
     * two-argument overload.
     */
    public static boolean hasActiveTrack() {
        return activeTrackId != null;
    }

    public static String getActiveTrackId() {
        return activeTrackId;
    }

    public static String getActiveSourcePath() {
        return activeSourcePath;
    }

    public static float getLastAppliedGain() {
        return lastAppliedGain;
    }

    /**
     * Opens a separate decoder just to read the stream length and closes it in finally; any
     * failure returns 300. Lengths are rounded to whole seconds with a floor of 1, so 183.6 gives
     * 184 and 0.3 gives 1, while zero or a negative length gives 300.
     */
    private static int readDurationSec(Path oggPath) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer errorBuffer = stack.mallocInt(1);
            long decoder = STBVorbis.stb_vorbis_open_filename(
                oggPath.toAbsolutePath().toString(),
                errorBuffer,
                null
            );
            if (decoder == 0L) {
                return 300;
            }
            try {
                float seconds = STBVorbis.stb_vorbis_stream_length_in_seconds(decoder);
                return seconds > 0 ? Math.max(1, Math.round(seconds)) : 300;
            } finally {
                STBVorbis.stb_vorbis_close(decoder);
            }
        } catch (Exception e) {
            MenuTunesLog.error("Failed to read OGG duration: " + oggPath, e);
            return 300;
        }
    }
}
