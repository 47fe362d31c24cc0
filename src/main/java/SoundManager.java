/*
 * Plays one sound clip at a time through MIDP media Players, using clips read once by load. Each
 * clip's bytes end with a format byte that selects its MIME subtype. Players are created on
 * demand, cached per clip, and torn down when another clip starts or sound is switched off. Sound
 * options 1 to 3 pick a volume level, and option 0 disables sound. A clip that fails to create or
 * start is cleared so it is not tried again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements javax.microedition.media.PlayerListener {
    private static final SoundManager INSTANCE = new SoundManager();

    /**
     * Volume levels for options 1 to 3, in ascending order; getSoundOption picks the first level
     * at or above soundLevel.
     */
    private static final byte[] OPTION_LEVELS = { 0x21, 0x42, 0x64 };

    /**
     * Indexed by a clip's final byte to build an audio MIME type such as audio/midi.
     */
    private static final String MIME_TYPES[] = {
        "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb",
    };

    private static int soundLevel = 100;
    public static boolean enabled = true;

    /**
     * Maps resource ids 0 to 4 to clip indices. An id no clip registered maps to 0, whose
     * soundData entry is always null, so play returns early.
     */
    private static int[] soundIndices;
    private static int[] loopCounts;
    private static Object[] soundData;

    private static Player[] players;
    private static int[] volumes;

    /**
     * Clip whose player was last started, or -1 when none is active.
     */
    private static int currentSound = -1;

    /**
     * Returns 0 when disabled, else 1 to 3 for the first level that soundLevel does not exceed.
     */
    public static final int getSoundOption() {
        if (!enabled) return 0;

        for (int i = 0; i < OPTION_LEVELS.length; ++i) {
            if (soundLevel <= OPTION_LEVELS[i]) return i + 1;
        }

        return 0;
    }

    public static final void setSoundOption(final int option) {
        assert ((option >= 0) && (option < 4)) : "illegal sound option " + option;

        // Option 0 disables sound and stops playback once; a repeated 0 does nothing more.
        if (option == 0) {
            if (enabled) {
                enabled = false;
                stopAll();
            }
            return;
        }

        enabled = true;
        soundLevel = OPTION_LEVELS[option - 1];

        // Only the current clip has a player whose volume needs updating.
        if (currentSound < 0) return;

        setVolume(currentSound, soundLevel);
    }

    public static final void play(final int resourceId) {
        if (!enabled) return;

        final int sound = soundIndices[resourceId];

        if (soundData[sound] == null) return;

        // Starting a different clip stops the current one; replaying the same clip reuses its
        // cached player.
        final boolean soundChanged = (currentSound >= 0) && (sound != currentSound);

        if (soundChanged) {
            stopAll();
        }

        final Player player = createPlayer(sound);

        // A clip that yields no player is cleared, so later plays of it return early.
        if (player == null) {
            soundData[sound] = null;
            return;
        }

        setVolume(sound, soundLevel);

        // Prefetch failures are ignored, and start is still tried.
        try {
            player.prefetch();
        } catch (Exception e) {}

        try {
            player.start();
        } catch (Exception e) {
            stopPlayer(sound);
            soundData[sound] = null;
            return;
        }

        currentSound = sound;
    }

    private static Player createPlayer(final int soundIndex) {
        // A clip with a cached player reuses it.
        if (players[soundIndex] != null) return players[soundIndex];

        Player player = null;

        final byte[] data = (byte[]) soundData[soundIndex];

        // The last byte holds the MIME index, not audio, so the stream stops one byte short.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(data, 0, data.length - 1);

        try {
            final String mimeType = "audio/" + MIME_TYPES[data[data.length - 1]];
            player = Manager.createPlayer(inputStream, mimeType);

            player.addPlayerListener(INSTANCE);
            player.realize();
            player.setLoopCount(loopCounts[soundIndex]);

            players[soundIndex] = player;
            // players[soundIndex] must be set before this call, because setVolume reads the player
            // from there.
            setVolume(soundIndex, soundLevel);
        } catch (Exception e) {
            if (player != null) {
                try {
                    player.close();
                } catch (Exception e2) {}
                player = null;
            }
        }

        return player;
    }

    public static final void stopAll() {
        if (currentSound >= 0) {
            stopPlayer(currentSound);
            currentSound = -1;
        }
    }

    /**
     * Each teardown step is guarded separately, so a failure in one still lets the rest run.
     * Resetting the volume to 100 makes the next player apply any other level.
     */
    private static void stopPlayer(final int soundIndex) {
        final Player player = players[soundIndex];

        if (player == null) return;

        // stop
        try {
            player.stop();
        } catch (Exception e) {}

        try {
            player.deallocate();
        } catch (Exception e) {}

        try {
            player.close();
        } catch (Exception e) {}

        players[soundIndex] = null;

        volumes[soundIndex] = 100;
    }

    /**
     * Caches the level per clip and skips the control when the level is unchanged; a player
     * without VolumeControl keeps only the cached value.
     */
    private static void setVolume(final int soundIndex, final int volume) {
        if (volumes[soundIndex] == volume) return;

        volumes[soundIndex] = volume;

        final Player player = players[soundIndex];

        final VolumeControl volCtrl =
            (VolumeControl) player.getControl("VolumeControl");

        if (volCtrl != null) {
            volCtrl.setLevel(volume);
        }
    }

    public final void playerUpdate(
        final javax.microedition.media.Player player,
        final String event, final Object eventData) {
    }

    /**
     * Reads a 16-bit clip count, then for each clip a skipped byte, a 16-bit length, length + 1
     * bytes (audio plus format byte), a counted list of resource ids and a trailing skipped short.
     * Ids must be 0 to 4. Ids 0 and 1 make their clip loop forever (-1), and the last id listed
     * decides the loop count.
     */
    public static final void load(final DataInputStream input) throws IOException {
        soundIndices = new int[5];

        final short count = input.readShort();

        // +1: sound indices start at 1
        soundData = new Object[count + 1];
        loopCounts = new int[count + 1];
        volumes = new int[count + 1];
        players = new Player[count + 1];

        for (int sound = 1; sound <= count; ++sound) {
            input.readByte(); // extra; skipped

            final short len = input.readShort();

            // sound data followed by a format byte
            final byte[] snd = new byte[len + 1];

            input.readFully(snd);

            soundData[sound] = snd;
            loopCounts[sound] = 1;
            volumes[sound] = 100;

            for (int n = input.readShort(); n-- > 0;) {
                final byte index = input.readByte();
                soundIndices[index] = sound;
                loopCounts[sound] = ((index == 1) || (index == 0)) ? -1 : 1;
            }

            // extra; skipped
            input.readShort();
        }
    }
}
