import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;

/**
 * Test harness: MicroEmulator's headless phone (the device profile and app descriptor the game
 * ships with, a memory record store) inside the test JVM, on the system class loader so that tests
 * read the game's statics directly.
 */
final class Phone {
    /**
     * Only the first call starts the emulator. Later calls, whatever device or MIDlet they name,
     * do nothing, so every test class in one JVM shares the first phone.
     */
    private static boolean booted;

    /** A MIDlet that does nothing: boot() needs one to bring the phone up without the game. */
    public static final class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static synchronized void start(String device, String midlet) {
        if (!booted) {
            booted = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "-d", device,
                    "--propertiesjad", "game.jad", midlet});
        }
    }

    /** Makes lcdui, rms and media usable without starting the game. */
    static void boot() {
        start("device/device.xml", Idle.class.getName());
    }

    /** Starts the game's MIDlet and returns once its screen exists. */
    static void startGame() {
        startGame("device/device.xml");
    }

    /** Starts the game's MIDlet on the given phone and returns once its screen exists. */
    static void startGame(String device) {
        start(device, "Ridge");
        // The MIDlet starts on the emulator's own thread, so its screen appears some time after
        // start returns.
        waitFor("the game screen", () -> Screen.instance != null, 20000);
    }

    /** Holds a key on the game screen for a few frames, then lets it go. */
    static void press(int keyCode) {
        Screen.instance.keyPressed(keyCode);
        // In all, each press takes 250 ms: 150 held and 100 released.
        sleep(150);
        Screen.instance.keyReleased(keyCode);
        sleep(100);
    }

    static void waitFor(String what, BooleanSupplier cond, long millis) {
        // The condition is tested before the deadline, so one that already holds returns at once.
        // On a miss the test fails by name.
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers in lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
