import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SoundPlayer with the shipped sound files, driven the way Screen, Game and MenuScreen
 * drive it. Here there may be no audio device: wav players then fail to start (the game must go
 * on), while MicroEmulator's MIDI player still runs through its states.
 */
public class SoundTest {
    static SoundPlayer sound;

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    // As Screen.loadSounds: 19 slots, files only for 5-8 (.wav) and 16-18 (.mid); 16 and 17 loop.
    @Before
    public void load() throws Exception {
        String[] names = new String[19];
        int[] loops = new int[19];
        for (int i = 0; i < 19; i++) {
            // Loop count: 0 for the looping slots 16 and 17, 1 for the rest.
            loops[i] = i == 16 || i == 17 ? 0 : 1;
            if ((i >= 5 && i <= 8) || i >= 16) {
                names[i] = i + (i < 16 ? ".wav" : ".mid");
            }
        }
        sound = new SoundPlayer(true);
        sound.loadSounds(names, new int[19], new int[19], loops);
        // Each updateSound loads one file and returns how many are left. With 7 files it returns 6
        // down to 1, then 0, leaving left at 1.
        int left = 7, n;
        while ((n = sound.updateSound()) > 0) {
            assertEquals(--left, n);
        }
        assertEquals(1, left);
    }

    @Test
    public void shippedFilesAreValidMedia() throws Exception {
        for (int i = 5; i <= 8; i++) {
            assertTrue(AudioSystem.getAudioFileFormat(getClass().getResource("/" + i + ".wav")).getFrameLength() > 0);
        }
        for (int i = 16; i <= 18; i++) {
            // Each shipped MIDI file is a single track.
            assertEquals(1, MidiSystem.getSequence(getClass().getResourceAsStream("/" + i + ".mid")).getTracks().length);
        }
    }

    // Menu music, then the countdown 5, 6, 7, 8 replaces it, then Game's rule starts 17, which loops.
    @Test
    public void countdownThenRaceMusicLoops() throws Exception {
        sound.play(16, true);
        assertTrue(sound.isPlaying(16));
        Player menu = sound.player;
        sound.play(16, false); // race start: the menu music goes on, slot 10 has no file
        sound.play(10, true);
        // The same menu player keeps going: playing it again does not restart it.
        assertSame(menu, sound.player);
        assertTrue(sound.isPlaying(16));
        for (int slot = 5; slot <= 8; slot++) {
            sound.play(slot, true);
            assertFalse(sound.isPlaying(16));
            // Without an audio device the wav player is null and nothing counts as playing.
            assertEquals(sound.player != null, sound.isPlaying(slot));
        }
        // The countdown closed the menu player rather than pausing it.
        assertEquals(Player.CLOSED, menu.getState());
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for the last beep to end.
        while (sound.isPlaying(8) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(sound.isPlaying(8) || sound.isPlaying(17)); // so Game starts 17
        sound.play(17, true);
        endOfTrack(); // 17 loops: MicroEmulator's player rewinds instead of ending
        assertTrue(sound.isPlaying(17));
        sound.play(18, true); // time-out
        assertFalse(sound.isPlaying(17));
        assertTrue(sound.isPlaying(18));
        endOfTrack(); // 18 plays once
        assertFalse(sound.isPlaying(18));
    }

    // Hands the current MIDI player the end-of-track event its sequencer sends.
    static void endOfTrack() throws Exception {
        try {
            ((MetaEventListener) sound.player).meta(new MetaMessage(47, new byte[0], 0));
        } catch (NullPointerException noSequencer) {
            // Without an audio device MicroEmulator has no sequencer to rewind.
        }
    }

    // Sound option off (Config.sound 0): stops the music and nothing plays until it is on again.
    @Test
    public void soundOffPlaysNothingAndOnLetsMusicPlay() {
        sound.play(17, true);
        sound.muteMusic();
        assertFalse(sound.isPlaying(17));
        sound.play(16, true);
        assertFalse(sound.isPlaying(16));
        assertNull(sound.player);
        sound.unmuteMusic();
        sound.play(16, true);
        assertTrue(sound.isPlaying(16));
    }

    // The pause menu pauses the music; leaving the race (or resuming, which Screen follows with
    // stopAll) closes it, and the next play starts afresh.
    @Test
    public void pausingPausesAndLeavingStops() {
        sound.play(17, true);
        Player music = sound.player;
        sound.pauseAll();
        assertFalse(sound.isPlaying(17));
        // Under JSR-135 a stopped player falls back to PREFETCHED and can be started again.
        assertEquals(Player.PREFETCHED, music.getState());
        sound.stopAll();
        assertEquals(Player.CLOSED, music.getState());
        assertNull(sound.player);
        sound.play(17, true);
        assertTrue(sound.isPlaying(17));
        sound.resetSound();
        assertFalse(sound.isPlaying(17));
    }

    // Without an audio device a wav player cannot be made: the beep plays nothing, raises
    // nothing, and the race music still starts after it.
    @Test
    public void noAudioDeviceDoesNotStopTheGame() {
        boolean device = true;
        try {
            // getClip throws when there is no audio line, which marks a machine without a device.
            AudioSystem.getClip().close();
        } catch (Exception none) {
            device = false;
        }
        // Runs only where there is no audio device.
        Assume.assumeFalse("this machine has an audio device", device);
        sound.play(8, true);
        assertNull(sound.player);
        assertFalse(sound.isPlaying(8));
        sound.play(17, true);
        assertTrue(sound.isPlaying(17));
    }
}
