/*
 * Drives one running game through its menus and dialogs by pressing keys with Phone.press, then
 * polling the game's statics with Phone.waitFor until the expected state appears. The statics
 * polled are Config.state, MenuTextHolder, TextViewer, Screen and Ridge. frame and openTitleMenu
 * are the shared steps. Because the game is never restarted, each test's key counts depend on
 * where the previous test left the selection. After f_ sets Ridge.finished, no test can follow it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dialogs outside the race, driven with keys through Screen's own loop on one running game.
 * The tests run in name order: each starts and ends on the title, and the last one ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
	/**
	 * Key codes are handed unchanged to Screen.instance.keyPressed and keyReleased by Phone.press,
	 * which holds each key for about 150 ms.
	 */
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, FIRE = -5;

	@BeforeClass
	public static void start() {
		// Phone.start boots the emulator only once, so all tests here share this one game.
		Phone.startGame();
	}

	static void frame(int frame) {
		// A "frame" is a Config.state value: 3 is the title, 7 the title menu, 9 the text viewer,
		// 14 the info panel.
		Phone.waitFor("frame " + frame, () -> Config.state == frame, 20000);
	}

	static void openTitleMenu() {
		// The press is repeated on every poll, so presses the game ignores before the title takes
		// keys do not stall the test.
		Phone.waitFor("the title menu", () -> {
			Phone.press(RIGHT_SOFT);
			return Config.state == 7;
		}, 30000);
		// The title menu is dialog 1 and opens on option 0, which the key counts below start from.
		assertEquals(1, MenuTextHolder.dialog);
		assertEquals(0, MenuTextHolder.selection);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			Phone.press(code);
		}
	}

	@Test
	public void a_languagePickerChoiceIsUsedAndSaved() throws Exception {
		// A non-null options[0] means the picker is built; this test must run first, before any
		// language exists.
		Phone.waitFor("the language picker", () -> MenuTextHolder.options[0] != null, 20000);
		assertArrayEquals(new String[] {"ENGLISH", "FRANÇAIS"}, MenuTextHolder.options[0]);
		// up from the first language wraps to the last
		Phone.waitFor("a move", () -> {
			Phone.press(UP);
			return MenuTextHolder.selection == 1;
		}, 5000);
		Phone.press(FIRE);
		Phone.waitFor("the loading screen", () -> Config.state != 0, 5000);
		// Picking index 1 switches to French, and option row 4 now holds the French yes/no labels.
		assertEquals("fr", Screen.localization.getLanguage());
		assertArrayEquals(new String[] {"OUI", "NON"}, MenuTextHolder.options[4]);
		// Opening with false fails if the store does not exist; the first byte of record 1 holds
		// the chosen index, 1 here.
		RecordStore store = RecordStore.openRecordStore("RidgeRacer", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void b_titleMenuPagesOpenScrollAndClose() {
		openTitleMenu();
		// There are five options without extra content; e_ adds a sixth.
		assertEquals(5, MenuTextHolder.options[1].length);
		keys(DOWN, DOWN, FIRE);
		frame(9);
		assertEquals(0, TextViewer.page);
		// Two downs must scroll the page; one up must scroll back part of the way.
		keys(DOWN, DOWN);
		int scrolled = TextViewer.scroll;
		assertTrue(scrolled > 0);
		Phone.press(UP);
		assertTrue(TextViewer.scroll < scrolled);
		// Closing the viewer resets its scroll to 0 for the next page.
		Phone.press(LEFT_SOFT);
		frame(7);
		assertEquals(0, TextViewer.scroll);
		keys(DOWN, FIRE);
		frame(9);
		assertEquals(1, TextViewer.page);
		Phone.press(LEFT_SOFT);
		frame(7);
		keys(UP, UP, FIRE);
		frame(9);
		assertEquals(2, TextViewer.page);
		assertTrue(TextViewer.titles[2].startsWith("COMMANDES - TYPE "));
		// The first left soft key closes the viewer, the second closes the menu.
		keys(LEFT_SOFT, LEFT_SOFT);
		frame(3);
	}

	@Test
	public void c_infoPanelShowsAndCloses() {
		openTitleMenu();
		// Up from option 0 selects the last of the five options, which opens the info panel.
		keys(UP, FIRE);
		frame(14);
		Phone.press(LEFT_SOFT);
		frame(7);
		Phone.press(LEFT_SOFT);
		frame(3);
	}

	@Test
	public void d_raceMenuQuitAsksThenReturnsToTitle() {
		openTitleMenu();
		Phone.press(FIRE);
		frame(4);
		Phone.press(FIRE);
		frame(5);
		Phone.waitFor("the race", () -> Game.phase >= 1 && Game.phase <= 3, 30000);
		Phone.press(LEFT_SOFT);
		// Phone.press already waits 250 ms, so the pause flag can be checked at once.
		assertTrue(Screen.inPauseMenu);
		keys(DOWN, DOWN, FIRE);
		frame(8);
		assertEquals(2, MenuTextHolder.dialog);
		keys(DOWN, FIRE);
		frame(11);
		Phone.press(LEFT_SOFT);
		frame(8);
		// Two ups from the third item reach its first item, the quit question, dialog 3.
		keys(UP, UP, FIRE);
		frame(12);
		assertEquals(3, MenuTextHolder.dialog);
		// NO goes back to the menu with its quit option selected, YES to the title
		keys(DOWN, FIRE);
		frame(8);
		assertEquals(2, MenuTextHolder.selection);
		// The first Fire reopens the question from the selected quit option; the second answers it
		// with its initial selection.
		keys(FIRE, FIRE);
		frame(3);
		assertFalse(Screen.inPauseMenu);
	}

	@Test
	public void e_extraContentIsTheSixthTitleOption() throws Exception {
		openTitleMenu();
		keys(UP, FIRE);
		frame(14);
		// the descriptor announces extra content; setLanguage is rerun while the info panel shows
		Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		((java.util.jar.Manifest) jad.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("EXTRA-CONTENT-fr", "Extras");
		Method setLanguage = Screen.class.getDeclaredMethod("setLanguage", String.class);
		setLanguage.setAccessible(true);
		setLanguage.invoke(null, "fr");
		assertEquals("EXTRAS", MenuTextHolder.options[1][5]);
		assertEquals("", Screen.rightCommands[1].getLabel());
		// Closing the panel leaves the last old option (4) selected, so one down reaches the new
		// sixth option.
		keys(LEFT_SOFT, DOWN, FIRE);
		Display display = Display.getDisplay(Screen.midlet);
		Phone.waitFor("the extra content", () -> display.getCurrent() instanceof ExtraContent, 5000);
		((ExtraContent) display.getCurrent()).keyPressed(LEFT_SOFT);
		Phone.waitFor("the game screen", () -> display.getCurrent() == Screen.instance, 5000);
		Phone.waitFor("the title", () -> {
			Phone.press(LEFT_SOFT);
			return Config.state == 3;
		}, 5000);
	}

	@Test
	public void f_exitConfirmEndsTheGame() {
		frame(3);
		// The left soft key on the title asks the exit question, state 13, dialog 4.
		Phone.waitFor("the exit question", () -> {
			Phone.press(LEFT_SOFT);
			return Config.state == 13;
		}, 30000);
		assertEquals(4, MenuTextHolder.dialog);
		// Choosing the second answer returns to the title without ending the game.
		keys(DOWN, FIRE);
		frame(3);
		assertFalse(Ridge.finished);
		Phone.waitFor("the exit question", () -> {
			Phone.press(LEFT_SOFT);
			return Config.state == 13;
		}, 5000);
		Phone.press(FIRE);
		Phone.waitFor("the end", () -> Ridge.finished, 5000);
	}
}
