/*
 * Runs the game's display thread on a MIDP GameCanvas: it reads launch properties and picks a
 * language, shows a loading bar while assets load, then steps a numbered state machine in
 * Config.state until Ridge.finished is set. The states cover the title, options menu, race, a race
 * with no player input, dialogs, text pages and an info panel. Each loop pass applies pending
 * hide/show events, turns raw key bits into keys, pressedKeys and Config action bits, steps the
 * current state, repaints through paint() and paces the frame, then handles the soft-key commands.
 * Those commands are kept in the input buffer's list rather than the platform's, and drawSoftKeys
 * paints their labels on a bar below the play area. Most state sits in static fields shared with
 * Game, MenuScreen, TextViewer, MenuTextHolder and GameHud, so setLanguage must run before run()
 * builds pages or draws commands.
 */
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class Screen extends GameCanvas implements Runnable {
    /**
     * Proportional bold medium system font (MIDP constants 64, 1, 0); smallFont refers to the same
     * Font object.
     */
    public static Font font = Font.getFont(64, 1, 0);
    public static Font smallFont = font;
    public static Ridge midlet = null;
    public static Screen instance;
    public static Localization localization;
    public static SoundPlayer sound;
    /**
     * Key bits set by keyPressed and keyReleased accumulate here, and its entries list also holds
     * the currently installed soft-key commands.
     */
    EntryBuffer input = new EntryBuffer();
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The game view rectangle, always the full width; run() and sizeChanged set it, and paint
     * fills the rows above and below it with the background color in the race states.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Number of upcoming paints that first fill the whole screen with the background color; paint
     * counts it down.
     */
    public static int clearPasses = 1;
    /**
     * keys holds the key bits sampled this frame, pressedKeys only those that were not set in the
     * previous sample.
     */
    public static int keys;
    public static int pressedKeys;
    /**
     * frameTime is drawn frames per second times 100, and frameTimes keeps the last four such
     * values as a ring.
     */
    public static long frameTime;
    public static long[] frameTimes = new long[4];
    public static int frameIndex = 0;
    /**
     * Race pause menu state; pauseCursor selects one of three rows, 0 to 2, and wraps.
     */
    public static boolean inPauseMenu = false;
    public static int pauseCursor = 0;
    /**
     * Set once the title first reaches scene state 1; it gates the star-key sound toggle and the
     * sound-off marker in paint.
     */
    private static boolean soundKeyEnabled = false;
    private static TitleScreen scene = null;
    private static MenuScreen menuScreen = null;
    /**
     * Soft-key command pairs by set index 0 to 4; setLanguage builds every entry.
     */
    static Command[] leftCommands = new Command[5];
    static Command[] rightCommands = new Command[5];
    /**
     * Index of the installed pair; -1 means none, so the first setCommandSet removes nothing.
     */
    private static int commandSet = -1;
    /**
     * Meter state used to cover the view: level stays in 0..1000 and velocity in -40..40 per tick,
     * as updateMeter clamps both.
     */
    private static boolean meterFilling = false;
    private static boolean meterOverflowed = false;
    private static int meterLevel = 0;
    private static int meterVelocity = 0;
    /**
     * Counts every loop pass, drawn or not, and drives the blinking text in paint and
     * drawPauseMenu.
     */
    public static int frameCounter = 0;
    long lastFrameTime;
    /**
     * Pause menu row labels, filled from strings 61 to 63 by setLanguage.
     */
    static final String[] menuLabels = new String[3];
    static Graphics3D renderer = Graphics3D.getInstance();
    /**
     * Set by hideNotify and showNotify on the event side and cleared by the main loop once
     * handled.
     */
    boolean pendingHide;
    boolean pendingShow;
    /**
     * Loading bar value in percent; drawLoading caps it at 100.
     */
    static int loadProgress;
    /**
     * Language codes for the picker; they exist only while initLocalization runs.
     */
    String[] localeCodes;

    /**
     * Reads launch properties into Config and selects a language when one can be decided without
     * asking the user.
     */
    Screen(Ridge ridge) {
        // GameCanvas(false) keeps key events delivered, so keyPressed and keyReleased below
        // receive the keys.
        super(false);
        Runtime.getRuntime();
        midlet = ridge;
        instance = this;
        sound = new SoundPlayer(true);
        // Defaults used when the properties below are absent: every frame is drawn and the polygon
        // budget is 3000.
        Config.frameSkip = 1;
        Config.maxPolygons = 3000;
        // Property values go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of the constructor.
        String appProperty = midlet.getAppProperty("TH-SKIPDRAW");
        if (appProperty != null) {
            Config.frameSkip = Integer.parseInt(appProperty);
        }
        String appProperty2 = midlet.getAppProperty("TH-MAXPOL");
        if (appProperty2 != null) {
            Config.maxPolygons = Integer.parseInt(appProperty2);
        }
        // A TH-CLIPHEIGHT value is kept by run(), which only computes the 4:3 height while
        // viewHeight is still zero.
        String appProperty3 = midlet.getAppProperty("TH-CLIPHEIGHT");
        if (appProperty3 != null) {
            viewHeight = Integer.parseInt(appProperty3);
        }
        Config.spinVibration = 4;
        String appProperty4 = midlet.getAppProperty("TH-VIB-CRUSH");
        if (appProperty4 != null) {
            Integer.parseInt(appProperty4);
        }
        String appProperty5 = midlet.getAppProperty("TH-VIB-SPIN0");
        if (appProperty5 != null) {
            Config.spinVibration = Integer.parseInt(appProperty5);
        }
        String appProperty6 = midlet.getAppProperty("TH-VIB-SPIN1");
        if (appProperty6 != null) {
            Integer.parseInt(appProperty6);
        }
        String appProperty7 = midlet.getAppProperty("TH-VIB-CRUSH");
        if (appProperty7 != null) {
            Integer.parseInt(appProperty7);
        }
        // Config.frameWait is the minimum number of milliseconds per drawn frame used by the
        // pacing wait in run().
        String appProperty8 = midlet.getAppProperty("NAMCO-WAIT");
        if (appProperty8 != null) {
            Config.frameWait = Integer.parseInt(appProperty8);
        }
        // These arrays must exist before setLanguage fills slots 1 to 4 of both.
        MenuTextHolder.headers = new String[5][];
        MenuTextHolder.options = new String[5][];
        String appProperty9 = midlet.getAppProperty("NAMCO-RUNTIME-LOCALIZE");
        String locale;
        // Only a value starting with 'Y' lets the device locale be used; otherwise locale is null
        // and the default language property is taken instead.
        if (appProperty9 != null && appProperty9.charAt(0) == 'Y') {
            locale = System.getProperty("microedition.locale");
        } else {
            locale = null;
        }
        // fall back to the default language when the device locale is not offered
        if (locale == null || midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(locale.substring(0, 2)) == -1) {
            locale = midlet.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
        }
        // If no language is found here, localization stays null and initLocalization in run()
        // shows a language picker until the user chooses one.
        if (locale != null) {
            setLanguage(locale);
        }
    }

    /**
     * Drops buffered key state and asks for one full background clear on the next paint.
     */
    void reset() {
        input.reset();
        clearPasses = 1;
    }

    /**
     * Installs soft-key pair set (0 to 4) from leftCommands and rightCommands; calling it with the
     * installed set does nothing, so the race loop can call it every frame.
     */
    final void setCommandSet(int set) {
        if (set != commandSet) {
            if (commandSet != -1) {
                // The old pair is removed before the new one is added, which keeps the list at two
                // entries; mapKey and drawSoftKeys read the first entry as the left key and the
                // last as the right key, so left must be added before right.
                removeCommand(leftCommands[commandSet]);
                removeCommand(rightCommands[commandSet]);
            }
            commandSet = set;
            addCommand(leftCommands[set]);
            addCommand(rightCommands[set]);
        }
    }

    private static boolean isCommandSet(int i) {
        if (commandSet == i) {
            return true;
        }
        return false;
    }

    /**
     * Installs set 0, whose left and right entries are the same empty-label command from
     * setLanguage, so both soft keys yield no key bits.
     */
    public static void resetCommands() {
        instance.setCommandSet(0);
    }

    /**
     * Runs Config.frameSkip ticks per drawn frame so the meter speed stays the same when frames are
     * skipped. Velocity changes 5 per tick, capped at +-40; level is clamped to 0..1000.
     */
    private static void updateMeter() {
        for (int i = 0; i < Config.frameSkip; i++) {
            if (meterFilling) {
                meterVelocity += 5;
                if (meterVelocity > 40) {
                    meterVelocity = 40;
                }
                if (meterLevel + meterVelocity > 1000) {
                    meterLevel = 1000;
                    // Worked from rest: velocity climbs 5, 10, up to 40 over 8 ticks (level 180),
                    // then the level gains 40 per tick up to 980; the next tick would give 1020,
                    // so the level is clamped to 1000, velocity flips to -40 and the call returns,
                    // dropping any remaining skipped-frame ticks. The meter then dips and rises
                    // again, and on the second hit the velocity just stops at 0.
                    if (!meterOverflowed) {
                        meterVelocity = -40;
                        meterOverflowed = true;
                        return;
                    }
                    meterVelocity = 0;
                } else {
                    meterLevel += meterVelocity;
                }
            } else {
                meterVelocity -= 5;
                if (meterVelocity < -40) {
                    meterVelocity = -40;
                }
                meterLevel += meterVelocity;
                if (meterLevel < 0) {
                    meterLevel = 0;
                }
            }
        }
    }

    /**
     * Covers the view with two background-colored bands that grow from its top and bottom edges in
     * proportion to meterLevel. Example: viewHeight 180 gives a half height of 91; level 500 draws
     * 45-row bands, and level 1000 draws 91-row bands that overlap by two rows and hide the whole
     * view.
     */
    static void drawMeter(Graphics graphics) {
        if (meterLevel == 0) {
            return;
        }
        int i = (viewHeight / 2) + 1;
        int i2 = (i * meterLevel) / 1000;
        graphics.setColor(Config.backgroundColor);
        graphics.fillRect(viewX, viewY, viewWidth, i2);
        graphics.fillRect(viewX, (viewY + viewHeight) - i2, viewWidth, i2);
    }

    /**
     * Mode 0 starts filling and keeps the current velocity if the meter is already filling, so
     * repeated calls don't restart the motion; 1 jumps to full with the bounce already spent; 2
     * starts draining from the current level; 3 empties at once. Any other value is ignored.
     */
    public static void setMeterMode(int mode) {
        switch (mode) {
            case 0:
                if (!meterFilling) {
                    meterOverflowed = false;
                    meterVelocity = 0;
                }
                meterFilling = true;
                return;
            case 1:
                meterFilling = true;
                meterOverflowed = true;
                meterLevel = 1000;
                meterVelocity = 0;
                return;
            case 2:
                if (meterFilling) {
                    meterVelocity = 0;
                }
                meterFilling = false;
                meterOverflowed = false;
                return;
            case 3:
                meterFilling = false;
                meterOverflowed = false;
                meterLevel = 0;
                meterVelocity = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Recomputes the view as a 4:3 area spanning the full width, centered in the height less 8
     * rows. Example: 240x320 gives viewHeight 180 and viewY (312 - 180) / 2 = 66. Unlike run(),
     * this always replaces viewHeight.
     */
    protected final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        viewX = 0;
        viewWidth = screenWidth;
        viewHeight = (viewWidth * 3) / 4;
        viewY = ((screenHeight - 8) - viewHeight) >> 1;
        viewY += 0;
    }

    /**
     * Thread body: it waits for the canvas to be shown, lays out the view, loads data while
     * drawLoading shows the loadProgress steps in state 1, then runs the main loop until
     * Ridge.finished and finally calls notifyDestroyed.
     */
    public final void run() {
        // wait until the canvas is on the display, so that it reports its size
        while (!isShown()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException unused) {
            }
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewX = 0;
        viewWidth = screenWidth;
        if (viewHeight == 0) {
            viewHeight = (viewWidth * 3) / 4;
        }
        viewY = ((screenHeight - 8) - viewHeight) >> 1;
        viewY += 0;
        // initLocalization reads Config.languageIndex and may call SaveData.save, so it follows
        // SaveData.loadOrInit here.
        GameHud.loadImages(1);
        SaveData.loadOrInit();
        initLocalization();
        // Fills rows 3 to 5 of the about page, uppercasing the name and vendor; the six-slot array
        // and rows 0 to 2 come from setLanguage, which must already have run.
        TextViewer.pages[1][3] = new StringBuffer().append("%C%").append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).toString();
        TextViewer.pages[1][4] = new StringBuffer().append("%C%").append(midlet.getAppProperty("MIDlet-Vendor").toUpperCase()).toString();
        TextViewer.pages[1][5] = new StringBuffer().append("%C%").append(localization.strings[0]).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
        TextViewer.layout(1, screenHeight);
        // Only i == 0 passes the test, so page 0 is laid out once, with a height 8 rows less than
        // page 1.
        for (int i = 2; i >= 0; i--) {
            if (i != 2 && i != 1) {
                TextViewer.layout(0, screenWidth, screenHeight - 8);
            }
        }
        // State 1 makes paint() draw the loading bar; each repaint and serviceRepaints pair below
        // paints it at once, because this thread stays busy loading in between.
        Config.state = 1;
        loadProgress = 0;
        instance.repaint();
        instance.serviceRepaints();
        // Bit 3 of the stored unlocks sets the unlocked flag before the title scene is built.
        if ((Config.unlocks & 8) != 0) {
            Game.unlocked = true;
        }
        GameHud.loadImages(2);
        loadProgress = 15;
        instance.repaint();
        instance.serviceRepaints();
        TitleScreen.buildScene();
        loadProgress = 25;
        instance.repaint();
        instance.serviceRepaints();
        GameHud.init3D();
        loadProgress = 33;
        instance.repaint();
        instance.serviceRepaints();
        setCommandSet(0);
        reset();
        CarView.loadCarModels();
        // frameNumber drives frame skipping; firstTitle makes the first title scene use mode 0 and
        // every later one mode 1.
        int frameNumber = 0;
        int firstTitle = 1;
        lastFrameTime = System.currentTimeMillis();
        setMeterMode(3);
        Background2.init();
        loadSounds();
        applySound();
        loadProgress = 100;
        instance.repaint();
        instance.serviceRepaints();
        // State 2 builds the title scene on the first loop pass.
        Config.state = 2;
        // Main loop: visibility events are applied first, then input, then the state step, then
        // paint and frame pacing, then soft key and sound key handling.
        while (!Ridge.finished) {
            // A hide event forces two full clears, always pauses sound and may open the pause menu
            // (see checkPauseRequest).
            if (pendingHide) {
                clearPasses = 2;
                checkPauseRequest();
                pendingHide = false;
            }
            // On show, sound stops unless the pause menu is open, lastFrameTime is reset so the
            // time spent hidden isn't counted as frame time, and stale key bits are dropped.
            if (pendingShow) {
                if (!inPauseMenu) {
                    sound.stopAll();
                }
                clearPasses = 2;
                lastFrameTime = System.currentTimeMillis();
                input.reset();
                pendingShow = false;
            }
            // While hidden the loop only sleeps, but it still handles the pending flags on each
            // pass.
            if (!isShown()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException unused) {
                }
                continue;
            }
            // Must run before the state switch, since every state reads keys, pressedKeys or
            // Config.actions from this frame.
            readInput();
            boolean redraw = true;
            switch (Config.state) {
                // Rebuilds the title scene after clearing input and car state, then moves to state
                // 3 with an empty meter and reset sound.
                case 2:
                    System.gc();
                    reset();
                    System.gc();
                    CarView.resetState();
                    System.gc();
                    if (firstTitle != 0) {
                        scene = new TitleScreen(0);
                        firstTitle = 0;
                        setCommandSet(0);
                    } else {
                        scene = new TitleScreen(1);
                        setCommandSet(1);
                    }
                    System.gc();
                    Config.state = 3;
                    clearPasses = 1;
                    setMeterMode(3);
                    sound.resetSound();
                    break;
                // Title: update returns true when the scene reports a choice, and the scene's own
                // state then selects the next step.
                case 3:
                    if (scene.update(keys, pressedKeys)) {
                        input.reset();
                        int state = scene.getState();
                        // Scene state 3 opens dialog 1 in state 7 when ExtraContent finds a file
                        // for the current language, otherwise it opens the options menu directly.
                        if (state == 3) {
                            if (ExtraContent.findFile(midlet, localization.getLanguage()) != null) {
                                MenuTextHolder.dialog = 1;
                                MenuTextHolder.selection = 0;
                                Config.state = 7;
                                setCommandSet(4);
                                scene.setState(1);
                                break;
                            }
                            openMenu();
                            break;
                        }
                        // Scene state 1 installs the title soft keys and from now on allows the
                        // star key to toggle sound.
                        if (state == 1) {
                            setCommandSet(1);
                            soundKeyEnabled = true;
                        }
                        break;
                    }
                    int stateTimer;
                    if (scene.getState() == 1) {
                        stateTimer = scene.getStateTimer();
                    } else {
                        stateTimer = 0;
                    }
                    // After 210 frames in title state 1, the scene is released and state 6 runs a
                    // race with no player input, starting at Game.phase 11.
                    if (stateTimer >= 210) {
                        System.gc();
                        scene = null;
                        System.gc();
                        System.gc();
                        Config.state = 6;
                        clearPasses = 1;
                        redraw = false;
                        Game.resetGame();
                        Game.phase = 11;
                        System.gc();
                        setCommandSet(0);
                    }
                    break;
                // Options menu: handleKey returning true means start a race; settings and save
                // data are written before the menu and title objects are released.
                case 4:
                    if (menuScreen.handleKey(pressedKeys)) {
                        sound.play(16, false);
                        sound.play(10, true);
                        System.gc();
                        CarView.resetState();
                        System.gc();
                        menuScreen.saveSettings();
                        System.gc();
                        SaveData.saveAll();
                        SaveData.save();
                        System.gc();
                        scene = null;
                        menuScreen = null;
                        System.gc();
                        Config.state = 5;
                        clearPasses = 1;
                        redraw = false;
                        Game.resetGame();
                        setCommandSet(0);
                        System.gc();
                    }
                    break;
                // Race: while the pause menu is open only the menu is driven and Game.tick is not
                // called; otherwise Game.tick gets this frame's action bits and returns true when
                // the race is over.
                case 5:
                    Menu.update();
                    boolean raceOver = false;
                    if (inPauseMenu) {
                        if (!isCommandSet(0)) {
                            setCommandSet(0);
                        }
                        // Up (4096) and down (32768) move the cursor over three rows with
                        // wrap-around, so up from row 0 goes to row 2; fire (65536) selects the
                        // row.
                        if ((pressedKeys & 4096) != 0) {
                            pauseCursor--;
                            if (pauseCursor < 0) {
                                pauseCursor = 2;
                            }
                        } else if ((pressedKeys & 32768) != 0) {
                            pauseCursor++;
                            if (pauseCursor > 2) {
                                pauseCursor = 0;
                            }
                        } else if ((pressedKeys & 65536) != 0) {
                            switch (pauseCursor) {
                                case 0:
                                    // Row 0 resumes: sound stops and command set 3 brings back the
                                    // pause key.
                                    sound.stopAll();
                                    setCommandSet(3);
                                    inPauseMenu = false;
                                    break;
                                case 1:
                                    // Row 1 resets the game with phase -2 and stays in state 5.
                                    Game.resetGame();
                                    Game.phase = -2;
                                    sound.resetSound();
                                    redraw = false;
                                    setCommandSet(0);
                                    inPauseMenu = false;
                                    break;
                                case 2:
                                    // Row 2 opens dialog 2 in state 8 while inPauseMenu stays set.
                                    MenuTextHolder.dialog = 2;
                                    MenuTextHolder.selection = 0;
                                    Config.state = 8;
                                    setCommandSet(4);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        raceOver = Game.tick(Config.actions, Config.pressedActions);
                    }
                    if (raceOver) {
                        returnToTitle();
                        redraw = false;
                        break;
                    }
                    // When Config.frameSkip is above 1, only every frameSkip-th frame is painted; skipped
                    // frames still run game logic.
                    if (frameNumber % Config.frameSkip != 0) {
                        redraw = false;
                    }
                    break;
                // Ticks the race with no actions until Game.tick returns true or fire is pressed,
                // then goes to state 2 to rebuild the title; frame skipping applies as in state 5.
                case 6:
                    Menu.update();
                    if (!Game.tick(0, 0) && (pressedKeys & 65536) == 0) {
                        if (frameNumber % Config.frameSkip != 0) {
                            redraw = false;
                        }
                        break;
                    }
                    System.gc();
                    CarView.resetState();
                    redraw = false;
                    System.gc();
                    Config.state = 2;
                    clearPasses = 1;
                    break;
                // Dialog 1: selection 1 shows the controls page, 2 and 3 show TextViewer pages 0
                // and 1, 0 opens the options menu, 5 opens the ExtraContent screen, and any other
                // choice shows the info panel in state 14.
                case 7:
                    if (MenuTextHolder.handleKey(pressedKeys)) {
                        if (MenuTextHolder.selection == 1) {
                            updateMenuLabels();
                            Config.state = 9;
                            break;
                        }
                        if (MenuTextHolder.selection == 2) {
                            TextViewer.page = 0;
                            Config.state = 9;
                            break;
                        }
                        if (MenuTextHolder.selection == 3) {
                            TextViewer.page = 1;
                            Config.state = 9;
                            break;
                        }
                        if (MenuTextHolder.selection == 0) {
                            // The scene is passed a fire press with no held keys before the menu
                            // opens.
                            scene.update(0, 65536);
                            openMenu();
                            setCommandSet(2);
                            break;
                        }
                        if (MenuTextHolder.selection == 5) {
                            // -21 and -22 are the key codes that mapKey ties to the left and right
                            // command labels.
                            ExtraContent extra = new ExtraContent(midlet, -21, -22, 8, 2, 10, 5, 10, localization.getLanguage());
                            extra.show(this);
                            repaint();
                            break;
                        }
                        Config.state = 14;
                    }
                    break;
                // Dialog 2: selection 1 shows text page 0 and selection 0 the controls page, both
                // in state 11; any other choice asks for confirmation with dialog 3 in state 12.
                case 8:
                    if (MenuTextHolder.handleKey(pressedKeys)) {
                        if (MenuTextHolder.selection == 1) {
                            TextViewer.page = 0;
                            Config.state = 11;
                            setCommandSet(4);
                            break;
                        }
                        if (MenuTextHolder.selection == 0) {
                            updateMenuLabels();
                            Config.state = 11;
                            setCommandSet(4);
                            break;
                        }
                        MenuTextHolder.dialog = 3;
                        MenuTextHolder.selection = 0;
                        Config.state = 12;
                        setCommandSet(0);
                    }
                    break;
                // Text pages read held keys rather than fresh presses.
                case 9:
                case 10:
                case 11:
                    TextViewer.handleKeys(keys);
                    break;
                // Dialog 3: selection 0 leaves the race for the title; otherwise dialog 2 reopens
                // with row 2 highlighted.
                case 12:
                    if (MenuTextHolder.handleKey(pressedKeys)) {
                        if (MenuTextHolder.selection == 0) {
                            returnToTitle();
                            redraw = false;
                            break;
                        }
                        MenuTextHolder.dialog = 2;
                        MenuTextHolder.selection = 2;
                        Config.state = 8;
                        setCommandSet(4);
                    }
                    break;
                // Dialog 4: selection 0 destroys the midlet; otherwise the title resumes with its
                // timer reset to 0, so the no-input race does not start at once.
                case 13:
                    if (MenuTextHolder.handleKey(pressedKeys)) {
                        if (MenuTextHolder.selection == 0) {
                            midlet.destroyApp(true);
                            break;
                        }
                        scene.setStateTimer(0);
                        Config.state = 3;
                        setCommandSet(1);
                    }
                    break;
                default:
                    break;
            }
            // Skipped frames neither paint nor wait, so their game logic runs back-to-back.
            if (redraw) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                switch (Config.state) {
                    case 3:
                        if (scene != null && scene.getState() == 0) {
                            break;
                        }
                        // otherwise reserve the soft key bar like every other state
                    default:
                        // Nine rows at the bottom are kept for the soft-key bar; only the title
                        // whose scene is in state 0 uses the full height.
                        screenHeight -= 9;
                        break;
                }
                if (Game.phase >= 0) {
                    Game.syncSprites();
                }
                updateMeter();
                instance.repaint();
                instance.serviceRepaints();
                // Measures the work time before waiting, then waits until at least
                // Config.frameWait ms have passed since the last frame, which caps the frame rate.
                frameTime = System.currentTimeMillis() - lastFrameTime;
                long now;
                do {
                    Thread.yield();
                } while (((int) ((now = System.currentTimeMillis()) - lastFrameTime)) < Config.frameWait);
                // frameTime becomes drawn frames per second times 100, from the work time measured
                // before the wait: 40 ms gives 100000 / 40 = 2500, that is 25 frames per second. A
                // zero time stores 0, so there is no division by zero.
                if (frameTime > 0L) {
                    frameTime = 100000L / frameTime;
                } else {
                    frameTime = 0L;
                }
                // frameIndex cycles 0 to 3, so frameTimes always holds the four latest values.
                frameTimes[frameIndex++] = frameTime;
                frameIndex %= 4;
                lastFrameTime = now;
            }
            // 393216 is the left (131072) plus the right (262144) command bit, so this block runs
            // only on a frame where one of them was newly pressed; the branches then test the held
            // bits in keys.
            if ((pressedKeys & 393216) != 0) {
                switch (commandSet) {
                    // Title set: left asks to exit through dialog 4; right opens dialog 1 only
                    // when there is no ExtraContent file, and in that case setLanguage gives the
                    // right key a real label.
                    case 1:
                        if ((keys & 131072) != 0) {
                            MenuTextHolder.dialog = 4;
                            MenuTextHolder.selection = 0;
                            Config.state = 13;
                            setCommandSet(0);
                            break;
                        }
                        if ((keys & 262144) != 0 && ExtraContent.findFile(midlet, localization.getLanguage()) == null) {
                            MenuTextHolder.dialog = 1;
                            MenuTextHolder.selection = 0;
                            Config.state = 7;
                            setCommandSet(4);
                        }
                        break;
                    // Menu set: left saves and returns to the title, to dialog 1 in state 7 if an
                    // ExtraContent file exists; right opens text page 0 in state 10.
                    case 2:
                        if ((keys & 131072) != 0) {
                            System.gc();
                            CarView.resetState();
                            menuScreen.saveSettings();
                            menuScreen = null;
                            SaveData.saveAll();
                            SaveData.save();
                            System.gc();
                            setCommandSet(0);
                            sound.resetSound();
                            scene.setStateTimer(0);
                            scene.setState(1);
                            if (ExtraContent.findFile(midlet, localization.getLanguage()) != null) {
                                Config.state = 7;
                                setCommandSet(4);
                                break;
                            }
                            Config.state = 3;
                            setCommandSet(1);
                            break;
                        }
                        if ((keys & 262144) != 0) {
                            TextViewer.page = 0;
                            Config.state = 10;
                            setCommandSet(4);
                        }
                        break;
                    // Race set: left opens the pause menu, but only in Game.phase 1 to 3.
                    case 3:
                        if ((pressedKeys & 131072) != 0 && (Game.phase == 1 || Game.phase == 2 || Game.phase == 3)) {
                            inPauseMenu = true;
                            sound.pauseAll();
                            pauseCursor = 0;
                            setCommandSet(0);
                        }
                        break;
                    // Set 4 is the back key of dialogs and text pages: each state returns to where
                    // it was opened from, for example 9 and 14 back to dialog state 7, 10 back to
                    // the menu, 11 back to dialog state 8.
                    case 4:
                        if ((pressedKeys & 131072) != 0) {
                            TextViewer.scroll = 0;
                            switch (Config.state) {
                                case 7:
                                    scene.setStateTimer(0);
                                    Config.state = 3;
                                    setCommandSet(1);
                                    break;
                                case 8:
                                    Config.state = 5;
                                    setCommandSet(0);
                                    break;
                                case 9:
                                case 14:
                                    Config.state = 7;
                                    break;
                                case 10:
                                    Config.state = 4;
                                    setCommandSet(2);
                                    break;
                                case 11:
                                    Config.state = 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // The star key toggles the sound only after the title first reached state 1.
            if (soundKeyEnabled && (pressedKeys & 1024) != 0) {
                Config.sound = 1 - Config.sound;
                applySound();
            }
            // frameCounter is shared with paint for blinking, while the local frameNumber only
            // drives frame skipping.
            frameCounter++;
            frameNumber++;
        }
        midlet.notifyDestroyed();
    }

    /**
     * Enters the options menu (state 4) with a new MenuScreen, an empty meter and command set 2.
     */
    private void openMenu() {
        menuScreen = new MenuScreen();
        Config.state = 4;
        clearPasses = 1;
        setMeterMode(3);
        setCommandSet(2);
        sound.play(16, true);
        sound.play(9, true);
    }

    /**
     * Applies Config.sound, where 0 mutes the music, and writes save data at once so the choice
     * persists.
     */
    public static void applySound() {
        if (Config.sound == 0) {
            sound.muteMusic();
        } else {
            sound.unmuteMusic();
        }
        SaveData.saveAll();
        SaveData.save();
    }

    /**
     * Frees race data and closes the pause menu; state 2 then builds a TitleScreen(1) on the next
     * pass, because firstTitle was already cleared.
     */
    private static void returnToTitle() {
        System.gc();
        CarView.resetState();
        System.gc();
        sound.resetSound();
        System.gc();
        Config.state = 2;
        inPauseMenu = false;
    }

    /**
     * Builds text page 2 for the current control scheme: its title joins row label 3 with the
     * scheme's name, and the page holds the first length - 1 hints followed by hint 5. Example:
     * transmission 0 gives 4 rows (hints 0 to 2, then 5); any other value gives 6 rows (hints 0 to
     * 4, then 5).
     */
    private static void updateMenuLabels() {
        String[][] strArr = MenuScreen.keyHints;
        TextViewer.titles[2] = new StringBuffer().append(MenuScreen.rowLabels[3]).append(" - ").append(MenuScreen.labels[3][Config.controls]).toString();
        TextViewer.page = 2;
        TextViewer.pages[2] = new String[Config.transmission == 0 ? 4 : 6];
        System.arraycopy(strArr[Config.controls], 0, TextViewer.pages[2], 0, TextViewer.pages[2].length - 1);
        TextViewer.pages[2][TextViewer.pages[2].length - 1] = strArr[Config.controls][5];
        TextViewer.layout(2, screenHeight);
    }

    /**
     * Samples the key mask once per frame and derives three views of it: keys (held), pressedKeys
     * (newly down) and the Config action bits, which depend on the Config.controls scheme.
     */
    private void readInput() {
        int mask = input.getMask();
        input.clearFlagBits();
        // A bit lands in pressedKeys only if it is set now and was clear in the previous keys; for
        // example, previous keys 4096 and mask 4096|65536 give pressedKeys 65536.
        pressedKeys = (keys ^ (-1)) & mask;
        keys = mask;
        int mask2 = 0;
        // In each scheme, right (16384) sets action 1 and left (8192) sets action 2, while the
        // number-key groups differ; in scheme 0, for example, 65828 is fire plus the 2, 5 and 8
        // keys in mapKey's bit layout.
        switch (Config.controls) {
            case 0:
                if ((mask & 16384) != 0) {
                    mask2 = 1;
                }
                if ((mask & 8192) != 0) {
                    mask2 |= 2;
                }
                if ((mask & 65828) != 0) {
                    mask2 |= 4;
                }
                if ((mask & 1) != 0) {
                    mask2 |= 8;
                }
                if ((mask & 584) != 0) {
                    mask2 |= 32;
                }
                if ((mask & 2194) != 0) {
                    mask2 |= 64;
                }
                break;
            case 1:
                if ((mask & 16384) != 0) {
                    mask2 = 1;
                }
                if ((mask & 8192) != 0) {
                    mask2 |= 2;
                }
                if ((mask & 67616) != 0) {
                    mask2 |= 4;
                }
                if ((mask & 1) != 0) {
                    mask2 |= 8;
                }
                if ((mask & 4166) != 0) {
                    mask2 |= 32;
                }
                if ((mask & 33552) != 0) {
                    mask2 |= 64;
                }
                break;
            case 2:
                if ((mask & 16384) != 0) {
                    mask2 = 1;
                }
                if ((mask & 8192) != 0) {
                    mask2 |= 2;
                }
                if ((mask & 71712) != 0) {
                    mask2 |= 4;
                }
                if ((mask & 32769) != 0) {
                    mask2 |= 8;
                }
                if ((mask & 70) != 0) {
                    mask2 |= 32;
                }
                if ((mask & 784) != 0) {
                    mask2 |= 64;
                }
                break;
            case 3:
                if ((mask & 16384) != 0) {
                    mask2 = 1;
                }
                if ((mask & 8192) != 0) {
                    mask2 |= 2;
                }
                // Scheme 3 inverts one group: action 4 is set whenever no key of the 67616 group
                // is held, and action 8 while one is.
                if ((mask & 67616) != 0) {
                    mask2 |= 8;
                } else {
                    mask2 |= 4;
                }
                if ((mask & 70) != 0) {
                    mask2 |= 32;
                }
                if ((mask & 784) != 0) {
                    mask2 |= 64;
                }
                break;
            default:
                break;
        }
        // These three apply in every scheme, including an unknown Config.controls value: fire sets
        // 128, the right command bit sets 16 and the star key sets 256.
        if ((mask & 65536) != 0) {
            mask2 |= 128;
        }
        if ((mask & 262144) != 0) {
            mask2 |= 16;
        }
        if ((mask & 1024) != 0) {
            mask2 |= 256;
        }
        // pressedActions holds only the action bits that rose this frame; actions keeps the full
        // current set for the next comparison, so this line must run before actions is
        // overwritten.
        Config.pressedActions = mask2 & (Config.actions ^ (-1));
        Config.actions = mask2;
    }

    /**
     * Restores the clip to the current play area, which excludes the soft-key bar while
     * screenHeight is reduced.
     */
    public static void setClipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sizes a box to the longest of the title (string 60) and the three row labels, using 8 pixels
     * per character as the centering math does.
     */
    private static void drawPauseMenu(Graphics graphics, Graphics3D graphics3D) {
        int maxLength = localization.strings[60].length();
        int length1;
        if ((length1 = menuLabels[0].length()) > maxLength) {
            maxLength = length1;
        }
        int length2;
        if ((length2 = menuLabels[1].length()) > maxLength) {
            maxLength = length2;
        }
        int length3;
        if ((length3 = menuLabels[2].length()) > maxLength) {
            maxLength = length3;
        }
        // Example: a longest label of 10 characters gives boxWidth 112, and the frame is then 116
        // wide and 52 tall, starting 8 rows above the title.
        int boxWidth = (maxLength + 4) * 8;
        int centerX = screenWidth / 2;
        // Centers a 48-row block in the view; the rows start 12 below the title and are 10 apart.
        int y = viewY + (viewHeight - 48 >> 1);
        graphics.setColor(0);
        graphics.fillRect(centerX - ((boxWidth >> 1) + 2), y - 8, boxWidth + 4, 52);
        graphics.setColor(32832);
        graphics.drawRect(centerX - ((boxWidth >> 1) + 2), y - 8, boxWidth + 4, 52);
        // blinking title
        if ((frameCounter & 4) == 0) {
            GameHud.drawTextAtWithDevice(graphics, graphics3D, centerX - localization.strings[60].length() * 8 / 2, y, 2160672, localization.strings[60]);
        }
        y += 12;
        for (int row = 0; row < 3; row++) {
            GameHud.drawTextAt(graphics, centerX - (menuLabels[row].length() * 8 >> 1), y + row * 10, menuLabels[row]);
        }
        // Markers bracket the selected row: '>' 10 pixels left of its text and '<' 1 pixel right
        // of it.
        int halfWidth = menuLabels[pauseCursor].length() * 8 >> 1;
        GameHud.drawTextAt(graphics, centerX - halfWidth - 10, y + pauseCursor * 10, ">");
        GameHud.drawTextAt(graphics, centerX + halfWidth + 1, y + pauseCursor * 10, "<");
    }

    /**
     * Called when the canvas is hidden: sound is always paused, and the pause menu opens only
     * mid-race (state 5, phases 1 to 3).
     */
    private static void checkPauseRequest() {
        if (Config.state == 5 && (Game.phase == 1 || Game.phase == 2 || Game.phase == 3)) {
            inPauseMenu = true;
            pauseCursor = 0;
        }
        sound.pauseAll();
    }

    /**
     * Draws by Config.state, then overlays the phase-14 transition, the sound-off marker and the
     * soft-key bar; run() and initLocalization force it through repaint and serviceRepaints.
     */
    public final void paint(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Show and hide events set clearPasses to 2, and most state changes set it to 1.
        if (clearPasses > 0) {
            graphics.setColor(Config.backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            clearPasses--;
        }
        // In states 3 and 4 the title scene renders in mode 0 first, and a true result releases
        // the scene.
        if (scene != null && (Config.state == 3 || Config.state == 4) && scene.render(graphics, renderer, 0)) {
            scene = null;
            System.gc();
        }
        int i2 = viewY + viewHeight;
        switch (Config.state) {
            case 0:
            case 7:
            case 8:
            case 12:
            case 13:
                if (scene != null) {
                    scene.render(graphics, renderer, 1);
                } else {
                    GameHud.drawBackgroundTiles(graphics, screenHeight);
                }
                MenuTextHolder.draw(graphics, renderer, screenHeight);
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 4:
                menuScreen.paint(graphics, renderer);
                break;
            case 5:
                // With Game.phase at or below 0 and the pause menu open, the view is filled with
                // the current color instead of running the 3D render.
                if (Game.phase <= 0 && inPauseMenu) {
                    graphics.fillRect(0, viewY, screenWidth, viewHeight);
                } else {
                    // Exceptions from Menu.render are swallowed, so releaseTarget still runs and
                    // unbinds the graphics.
                    renderer.bindTarget(graphics);
                    try {
                        Menu.render(renderer);
                    } catch (Exception unused) {
                    }
                    renderer.releaseTarget();
                }
                // The rows above and below the view are filled with the background color before
                // Game.render draws.
                graphics.setColor(Config.backgroundColor);
                graphics.fillRect(0, 0, screenWidth, viewY);
                graphics.fillRect(0, i2, screenWidth, screenHeight - i2);
                Game.render(graphics, renderer, this);
                if (inPauseMenu) {
                    drawPauseMenu(graphics, renderer);
                }
                break;
            case 6:
                renderer.bindTarget(graphics);
                try {
                    Menu.render(renderer);
                } catch (Exception unused2) {
                }
                renderer.releaseTarget();
                graphics.setColor(Config.backgroundColor);
                graphics.fillRect(0, 0, screenWidth, viewY);
                graphics.fillRect(0, i2, screenWidth, screenHeight - i2);
                // String 9 blinks just below the view, shown for 8 frames and hidden for 8.
                if ((frameCounter & 15) < 8) {
                    GameHud.drawTextAt(graphics, (screenWidth - (localization.strings[9].length() * 8)) >> 1, viewY + viewHeight + 8, localization.strings[9]);
                }
                drawMeter(graphics);
                break;
            case 9:
            case 10:
            case 11:
                if (scene != null) {
                    scene.render(graphics, renderer, 1);
                } else {
                    GameHud.drawBackgroundTiles(graphics, screenHeight);
                }
                TextViewer.draw(graphics, renderer, screenWidth, screenHeight);
                break;
            case 14:
                if (scene != null) {
                    scene.render(graphics, renderer, 1);
                } else {
                    GameHud.drawBackgroundTiles(graphics, screenHeight);
                }
                InfoPanel.draw(graphics, renderer);
                break;
            default:
                break;
        }
        if (Game.phase == 14) {
            Game.renderTransition(graphics);
        }
        // The sound-off marker appears only after the star key has been enabled on the title.
        if (soundKeyEnabled && Config.sound == 0) {
            GameHud.drawCursor(graphics, true);
        }
        // The soft-key bar is skipped in states 0 to 2 and on the title while its scene is in
        // state 0, matching the full-height case in run().
        switch (Config.state) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
                if (scene != null && scene.getState() == 0) {
                    return;
                }
                break;
            default:
                break;
        }
        drawSoftKeys(graphics);
    }

    /**
     * Only sets a flag; the loop thread applies the hide at the top of its next pass.
     */
    protected final void hideNotify() {
        this.pendingHide = true;
    }

    /**
     * Handled by the loop like hideNotify, through pendingShow.
     */
    protected final void showNotify() {
        this.pendingShow = true;
    }

    /**
     * Registers 19 sound slots with SoundPlayer, then calls updateSound and repaints once per unit
     * it reports, until it returns 0 or less or throws.
     */
    private static void loadSounds() {
        int[] kinds = new int[19];
        int[] starts = new int[19];
        int[] loopFlags = new int[19];
        for (int i = 18; i >= 0; i--) {
            kinds[i] = 3;
            starts[i] = 0;
            loopFlags[i] = 1;
        }
        starts[11] = 0;
        starts[12] = 0;
        starts[13] = 0;
        starts[14] = 0;
        starts[15] = 0;
        kinds[11] = 2;
        kinds[12] = 2;
        kinds[13] = 2;
        kinds[14] = 2;
        kinds[15] = 2;
        kinds[16] = 3;
        starts[16] = 0;
        loopFlags[16] = 0;
        kinds[17] = 3;
        starts[17] = 0;
        loopFlags[17] = 0;
        kinds[18] = 3;
        starts[18] = 0;
        loopFlags[18] = 1;
        String[] soundNames = new String[19];
        for (int i2 = 18; i2 >= 0; i2--) {
            // Only slots 5 to 8 and 16 to 18 get a file name, e.g. "6.wav" and "17.mid"; all other
            // slots are passed as null.
            if ((i2 >= 5 && i2 <= 8) || (i2 >= 16 && i2 <= 18)) {
                soundNames[i2] = new StringBuffer().append(i2).append(i2 < 16 ? ".wav" : ".mid").toString();
            }
        }
        sound.loadSounds(soundNames, starts, kinds, loopFlags);
        try {
            int updateSound;
            while ((updateSound = sound.updateSound()) > 0) {
                while (updateSound > 0) {
                    updateSound--;
                    loadProgress += 0;
                    instance.repaint();
                    instance.serviceRepaints();
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Sets the mapped bit in both flags and mask, while keyReleased clears it only from mask.
     */
    public final void keyPressed(int i) {
        int mapKey = mapKey(i);
        input.flags |= mapKey;
        input.mask |= mapKey;
    }

    public final void keyReleased(int i) {
        input.mask &= mapKey(i) ^ (-1);
    }

    /**
     * Maps a key code to one bit: digits (codes 48 to 57) to 1 through 512, star to 1024, pound to
     * 2048, the game actions up, left, right, down and fire to 4096, 8192, 16384, 32768 and 65536,
     * and codes -21 and -22 to 131072 and 262144. Unmatched codes give 0.
     */
    private int mapKey(int i) {
        int i2 = 0;
        // -21 yields a bit only when a first command exists and its label is not empty, so set 0's
        // empty command silences it.
        if (i == -21) {
            if (this.input.entries.size() > 0) {
                try {
                    if (!((Command) this.input.entries.firstElement()).getLabel().equals("")) {
                        i2 = 131072;
                    }
                } catch (NoSuchElementException unused) {
                }
            }
        } else if (i == -22) {
            // -22 needs two commands, since with one the last entry is also the left one; an empty
            // label (sets 0 and 4, and set 1 when an ExtraContent file exists) also gives 0.
            if (this.input.entries.size() > 1) {
                try {
                    if (!((Command) this.input.entries.lastElement()).getLabel().equals("")) {
                        i2 = 262144;
                    }
                } catch (NoSuchElementException unused2) {
                }
            }
        } else if (i >= 48 && i <= 57) {
            i2 = 1 << (i - 48);
        } else if (i == 42) {
            i2 = 1024;
        } else if (i == 35) {
            i2 = 2048;
        } else {
            try {
                int i3 = 0;
                try {
                    // If getGameAction throws, the action stays 0 and the key maps to nothing.
                    i3 = getGameAction(i);
                } catch (Exception unused3) {
                }
                switch (i3) {
                    case 1:
                        i2 = 4096;
                        break;
                    case 2:
                        i2 = 8192;
                        break;
                    case 5:
                        i2 = 16384;
                        break;
                    case 6:
                        i2 = 32768;
                        break;
                    case 8:
                        i2 = 65536;
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException unused4) {
            }
        }
        return i2;
    }

    /**
     * Overrides the platform method without calling it: commands only go into the input list,
     * which mapKey and drawSoftKeys read, and are not passed to the platform.
     */
    public final void addCommand(Command command) {
        input.entries.addElement(command);
    }

    public final void removeCommand(Command command) {
        input.entries.removeElement(command);
    }

    /**
     * Paints the bar in the rows below screenHeight, which run() reduced by 9; the clip is widened
     * to the full canvas height first because paint() clipped to screenHeight.
     */
    private void drawSoftKeys(Graphics graphics) {
        int fullHeight = getHeight();
        graphics.setClip(0, 0, screenWidth, fullHeight);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight, screenWidth, fullHeight - screenHeight);
        int size = this.input.entries.size();
        if (size > 0) {
            String label = ((Command) this.input.entries.firstElement()).getLabel();
            int i = fullHeight - 8;
            GameHud.drawTextAt(graphics, 1, i, label);
            // The right label is right-aligned at 8 pixels per character plus a 1-pixel margin.
            if (size > 1) {
                String label2 = ((Command) this.input.entries.lastElement()).getLabel();
                GameHud.drawTextAt(graphics, screenWidth - ((label2.length() * 8) + 1), i, label2);
            }
        }
    }

    /**
     * Draws the loading text and a 180x20 frame centered on screen, filled from the left in
     * proportion to loadProgress capped at 100; progress 33 gives a 33 * 176 / 100 = 58-pixel bar.
     */
    private static void drawLoading(Graphics graphics) {
        int i = loadProgress;
        if (i > 100) {
            i = 100;
        }
        int i2 = (i * 176) / 100;
        // The box top lands at (screenHeight - 20) / 2, centering the 20-row box, with the text 16
        // rows above it.
        int y = ((screenHeight - 20) >> 1) - 8 - 8;
        GameHud.drawBackgroundTiles(graphics, screenHeight);
        graphics.setColor(16777215);
        GameHud.drawTextAt(graphics, (screenWidth - (8 * localization.strings[2].length())) >> 1, y, localization.strings[2]);
        y += 16;
        int x = (screenWidth - 180) >> 1;
        graphics.drawRect(x, y, 180, 20);
        graphics.setColor(2160672);
        y += 2;
        x += 2;
        graphics.fillRect(x, y, i2, 17);
    }

    /**
     * Does real work only when the constructor found no language: it builds the picker from
     * NAMCO-AVAILABLE-LANGUAGES, or uses "en" when that property is absent, then blocks this
     * thread until a choice calls setLanguage. The picker list is released at the end in both
     * cases.
     */
    private void initLocalization() {
        if (localization == null) {
            String appProperty = midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
            if (appProperty == null) {
                localization = new Localization("en");
            } else {
                // Codes are two letters, three characters apart, so the count is length / 3 + 1: a
                // value like "en,fr,de" (8 characters) gives 3 codes, read at 0, 3 and 6.
                this.localeCodes = new String[(appProperty.length() / 3) + 1];
                MenuTextHolder.options[0] = new String[this.localeCodes.length];
                for (int i = 0; i < this.localeCodes.length; i++) {
                    this.localeCodes[i] = appProperty.substring(i * 3, 2 + (i * 3));
                    int i2;
                    // the name table alternates language codes and display names
                    for (i2 = 0; !Localization.localeNames[i2].equals(this.localeCodes[i]); i2 += 2) {
                    }
                    MenuTextHolder.options[0][i] = Localization.localeNames[i2 + 1].toUpperCase();
                }
                // The saved index preselects a row only if it lies within the list.
                if (Config.languageIndex < MenuTextHolder.options[0].length) {
                    MenuTextHolder.selection = Config.languageIndex;
                }
            }
            this.input.reset();
            // Polls keys and repaints without sleeping; once handleKey confirms, a changed index
            // is saved, and setLanguage makes localization non-null, which ends the loop.
            while (localization == null) {
                readInput();
                if (MenuTextHolder.handleKey(pressedKeys)) {
                    if (Config.languageIndex != MenuTextHolder.selection) {
                        Config.languageIndex = MenuTextHolder.selection;
                        SaveData.saveAll();
                        SaveData.save();
                    }
                    setLanguage(this.localeCodes[MenuTextHolder.selection]);
                }
                instance.repaint();
                instance.serviceRepaints();
            }
        }
        this.localeCodes = null;
        MenuTextHolder.options[0] = null;
    }

    /**
     * Loads the string table for a language code, pushes its strings into the shared label arrays
     * of TextViewer, InfoPanel, MenuScreen and MenuTextHolder, and rebuilds every left and right
     * command, so it must run before any of those is drawn.
     */
    private static void setLanguage(String str) {
        if (localization != null) {
            localization = null;
            System.gc();
        }
        localization = new Localization(str);
        TextViewer.pages = new String[3][];
        TextViewer.pages[0] = localization.stringTable[0];
        // String ids for MenuScreen.labels rows 1 and 2; row 3 is built from string 43 instead.
        int[][] labelIds = {{37, 38, 0, 0}, {39, 40, 41, 42}};
        // One pass over i2 = 5 down to 0 fills arrays of different lengths, and each length check
        // keeps the shorter ones from being overrun.
        for (int i2 = 5; i2 >= 0; i2--) {
            InfoPanel.lines[i2] = localization.strings[11 + i2];
            int length;
            if ((length = InfoPanel.lines[i2].length()) > InfoPanel.maxLineLength) {
                InfoPanel.maxLineLength = length;
            }
            if (i2 < MenuScreen.rowLabels.length) {
                MenuScreen.rowLabels[i2] = localization.strings[26 + i2];
            }
            String keyName = localization.strings[53 + i2];
            // pad the key name to a fixed column width
            String padded = new StringBuffer().append(keyName).append("         ".substring(keyName.length())).append(' ').toString();
            // Example: a 4-letter key name gets substring(4) of the nine spaces, that is 5 spaces,
            // plus one more, so the hint text follows a 10-character column.
            MenuScreen.keyHints[0][i2] = new StringBuffer().append(padded).append(MenuScreen.keyHints[0][i2]).toString();
            MenuScreen.keyHints[1][i2] = new StringBuffer().append(padded).append(MenuScreen.keyHints[1][i2]).toString();
            MenuScreen.keyHints[2][i2] = new StringBuffer().append(padded).append(MenuScreen.keyHints[2][i2]).toString();
            MenuScreen.keyHints[3][i2] = new StringBuffer().append(padded).append(MenuScreen.keyHints[3][i2]).toString();
            if (i2 > 0 && i2 < 4) {
                for (int i3 = MenuScreen.labels[i2].length - 1; i3 >= 0; i3--) {
                    if (i2 != 3) {
                        MenuScreen.labels[i2][i3] = localization.strings[labelIds[i2 - 1][i3]];
                    } else {
                        // Row 3 labels are string 43 plus a letter: 'A' for i3 = 0, 'B' for 1, and
                        // so on.
                        MenuScreen.labels[i2][i3] = new StringBuffer().append(localization.strings[43]).append(' ').append((char) (65 + i3)).toString();
                    }
                }
            }
            if (i2 < MenuScreen.headers.length) {
                MenuScreen.headers[i2] = localization.strings[33 + i2];
            }
            if (i2 < menuLabels.length) {
                menuLabels[i2] = localization.strings[61 + i2];
            }
        }
        MenuScreen.labels[4][0] = localization.strings[51];
        MenuScreen.labels[4][1] = localization.strings[52];
        for (int i2 = 0; i2 < 4; i2++) {
            MenuScreen.extraLabels[i2] = new String[3];
        }
        // extraLabels holds four rows of three entries, and several rows share one String object.
        MenuScreen.extraLabels[0][0] = MenuScreen.extraLabels[1][0] = localization.strings[44];
        MenuScreen.extraLabels[2][0] = MenuScreen.extraLabels[3][0] = localization.strings[45];
        String lapPrefix = localization.strings[47];
        String lapSuffix = localization.strings[48];
        MenuScreen.extraLabels[0][1] = new StringBuffer().append(lapPrefix).append("2 ").append(lapSuffix).toString();
        // Rows 1 to 3 share this text, with 3 between strings 47 and 48, while row 0 uses 2.
        String threeLaps = new StringBuffer().append(lapPrefix).append("3 ").append(lapSuffix).toString();
        MenuScreen.extraLabels[3][1] = threeLaps;
        MenuScreen.extraLabels[2][1] = threeLaps;
        MenuScreen.extraLabels[1][1] = threeLaps;
        String speedPrefix = localization.strings[49];
        String speedSuffix = localization.strings[50];
        // Column 2 places 160 in row 0, 200 in rows 1 and 2 and 220 in row 3, between strings 49
        // and 50.
        MenuScreen.extraLabels[0][2] = new StringBuffer().append(speedPrefix).append(" 160").append(speedSuffix).toString();
        MenuScreen.extraLabels[1][2] = MenuScreen.extraLabels[2][2] = new StringBuffer().append(speedPrefix).append(" 200").append(speedSuffix).toString();
        MenuScreen.extraLabels[3][2] = new StringBuffer().append(speedPrefix).append(" 220").append(speedSuffix).toString();
        MenuScreen.keyHints[3][1] = new StringBuffer().append(MenuScreen.keyHints[3][1]).append(localization.strings[59]).toString();
        MenuTextHolder.headers[1] = new String[1];
        MenuTextHolder.headers[1][0] = localization.strings[18];
        // headers[2] and headers[1] are the same array, as are options[4] and options[3] below, so
        // changing one changes both.
        MenuTextHolder.headers[2] = MenuTextHolder.headers[1];
        MenuTextHolder.headers[3] = new String[2];
        MenuTextHolder.headers[4] = new String[2];
        MenuTextHolder.headers[3][0] = localization.strings[66];
        MenuTextHolder.headers[3][1] = localization.strings[67];
        MenuTextHolder.headers[4][0] = localization.strings[64];
        MenuTextHolder.headers[4][1] = localization.strings[65];
        String extra;
        // Dialog 1 gets a sixth option, the uppercased ExtraContent name, only when a file exists
        // for this language; selection 5 in run() relies on that slot.
        if ((extra = ExtraContent.findFile(midlet, str)) != null) {
            MenuTextHolder.options[1] = new String[6];
        } else {
            MenuTextHolder.options[1] = new String[5];
        }
        MenuTextHolder.options[2] = new String[3];
        MenuTextHolder.options[1][2] = MenuTextHolder.options[2][1] = localization.strings[19];
        MenuTextHolder.options[1][3] = localization.strings[20];
        MenuTextHolder.options[1][4] = localization.strings[21];
        MenuTextHolder.options[1][1] = MenuTextHolder.options[2][0] = MenuScreen.rowLabels[3];
        // One empty-label command fills the unused slots: mapKey gives no bit for it and
        // drawSoftKeys draws an empty label.
        Command emptyCommand = new Command("", 1, 1);
        rightCommands[4] = emptyCommand;
        rightCommands[0] = emptyCommand;
        leftCommands[0] = emptyCommand;
        leftCommands[1] = new Command(localization.strings[3], 1, 1);
        // With an ExtraContent file, the title's right key is the empty command, so dialog 1 is
        // then reached only through the scene's own choice.
        if (extra != null) {
            rightCommands[1] = leftCommands[0];
        } else {
            rightCommands[1] = new Command(localization.strings[4], 1, 1);
        }
        leftCommands[2] = leftCommands[4] = new Command(localization.strings[5], 1, 1);
        rightCommands[2] = new Command(MenuTextHolder.options[1][2], 1, 1);
        leftCommands[3] = new Command(localization.strings[6], 1, 1);
        rightCommands[3] = new Command(localization.strings[7], 1, 1);
        // Option 0 is string 1 up to its last ':' (char 58), trimmed, so a text like "Start : go"
        // becomes "Start".
        MenuTextHolder.options[1][0] = localization.strings[1].substring(0, localization.strings[1].lastIndexOf(58)).trim();
        if (extra != null) {
            String upperExtra = extra.toUpperCase();
            MenuTextHolder.options[1][5] = upperExtra;
        }
        MenuTextHolder.options[2][2] = localization.strings[23];
        MenuTextHolder.options[3] = new String[2];
        MenuTextHolder.options[3][0] = localization.strings[68];
        MenuTextHolder.options[3][1] = localization.strings[69];
        MenuTextHolder.options[4] = MenuTextHolder.options[3];
        TextViewer.titles = new String[3];
        TextViewer.titles[0] = MenuTextHolder.options[1][2];
        // Rows 0 and 2 of the about page stay empty, row 1 puts option 3 in brackets, and run()
        // fills rows 3 to 5.
        TextViewer.pages[1] = new String[6];
        String[] aboutPage = TextViewer.pages[1];
        TextViewer.pages[1][2] = "";
        aboutPage[0] = "";
        TextViewer.pages[1][1] = new StringBuffer().append("%C%[").append(MenuTextHolder.options[1][3]).append(']').toString();
    }
}
