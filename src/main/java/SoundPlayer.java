import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's sounds over the phone's media API. One sound plays at a time: starting a slot
 * closes the one before. Each play makes a new Player from the file's bytes, loaded once by
 * updateSound (MicroEmulator's players close themselves when they end). Slots without a file,
 * and slots whose player once failed, play nothing.
 */
public final class SoundPlayer implements PlayerListener {
    private String[] names;
    private int[] loopFlags;
    private byte[][] data;
    private int next;
    private boolean enabled;
    private int current = -1;
    Player player;
    /**
     * volatile because playerUpdate runs on the media API's event thread, not the game's.
     */
    private volatile boolean playing;

    SoundPlayer(boolean enabled) {
        this.enabled = enabled;
    }

    // Only names and loop flags matter: every file slot starts at 0 and has the same kind.
    // A loop flag of 0 loops the sound until it is stopped; 1 plays it once.
    public void loadSounds(String[] names, int[] starts, int[] kinds, int[] loopFlags) {
        this.names = names;
        this.loopFlags = loopFlags;
        data = new byte[names.length][];
        next = 0;
    }

    // Reads the next file and returns how many files are still to read.
    public int updateSound() throws IOException {
        // Slots without a name are skipped; they are never read and never counted as left.
        while (next < names.length && names[next] == null) {
            next++;
        }
        if (next < names.length) {
            InputStream in = getClass().getResourceAsStream("/" + names[next]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops at read's -1 at the end of the file.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            data[next++] = out.toByteArray();
        }
        // With names {a, null, b}, the first call reads a and returns 1, and the second reads b
        // and returns 0.
        int left = 0;
        for (int i = next; i < names.length; i++) {
            if (names[i] != null) {
                left++;
            }
        }
        return left;
    }

    // Starts a slot, closing whatever plays. With restart false a slot that is already playing
    // goes on as it is.
    public void play(int slot, boolean restart) {
        // data[slot] is null for a slot with no file, one not loaded yet, and one that failed.
        if (!enabled || data[slot] == null || (!restart && isPlaying(slot))) {
            return;
        }
        // Closes the old Player first, so at most one exists at a time.
        stopAll();
        current = slot;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data[slot]),
                    names[slot].endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // -1 loops until the player is stopped or closed.
            if (loopFlags[slot] == 0) {
                player.setLoopCount(-1);
            }
            // Set before start, so an END_OF_MEDIA that arrives at once is not overwritten with
            // true.
            playing = true;
            player.start();
        } catch (Exception e) {
            // No audio device or an unplayable file: the slot is dropped and the game goes on.
            data[slot] = null;
            // Also closes a player that was half set up when it failed.
            stopAll();
        }
    }

    public boolean isPlaying(int slot) {
        return playing && current == slot;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // Events from a player already replaced are ignored, such as the old one's CLOSED after a
        // new one starts.
        if (p == player && (END_OF_MEDIA.equals(event) || ERROR.equals(event) || CLOSED.equals(event))) {
            playing = false;
        }
    }

    // Stops the current sound where it is; nothing resumes it, the next play replaces it.
    public void pauseAll() {
        // current is kept, but isPlaying is false for every slot until the next play.
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public void stopAll() {
        playing = false;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        // current -1 makes isPlaying false for every slot.
        current = -1;
    }

    public void resetSound() {
        stopAll();
    }

    // The sound option: off stops what plays and keeps every slot silent until it is on again.
    public void muteMusic() {
        enabled = false;
        stopAll();
    }

    public void unmuteMusic() {
        // Nothing restarts here; sound returns with the next play.
        enabled = true;
    }
}
