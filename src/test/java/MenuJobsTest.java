import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dalnolor.util.BitmapFont;
import game.logic.Car;
import game.logic.Track;
import pelnetor.io.ResourceStore;
import pelnetor.tools.SoundManager;
import testsupport.Emulator;

/**
 * Language list, sound question, splash, main menu, options, about and exit, played in this order by keys on
 * one running MainMidlet (racer.jad).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends Links {

	@Test
	public void a_languageList() throws Throwable {
		Emulator.play(getClass(), "languageList");
	}

	@Test
	public void b_soundQuestion() throws Throwable {
		Emulator.play(getClass(), "soundQuestion");
	}

	@Test
	public void c_splashAndWheel() throws Throwable {
		Emulator.play(getClass(), "splashAndWheel");
	}

	@Test
	public void d_mainMenu() throws Throwable {
		Emulator.play(getClass(), "mainMenu");
	}

	@Test
	public void e_options() throws Throwable {
		Emulator.play(getClass(), "options");
	}

	@Test
	public void f_about() throws Throwable {
		Emulator.play(getClass(), "about");
	}

	@Test
	public void g_exit() throws Throwable {
		Emulator.play(getClass(), "exit");
	}

	public static void languageList() throws Exception {
		reach(14, 0);
		key(UP, 1);
		// UP on row 0 stays there.
		assertEquals(0, FlagsState.languageIndex);
		// Seven presses stop at 5, the last of the six rows.
		key(DOWN, 7);
		assertEquals(5, FlagsState.languageIndex);
		// each row loads its own strings; the list is shown again for the next row up
		String[] sound = {"Sound", "Son", "Ton", "Suono", "Sonido", "Som"};
		for (int row = 5; row >= 0; row--) {
			key(FIRE, 1);
			reach(10, 0);
			assertEquals(sound[row], screen().texts[4]);
			if (row > 0) {
				// Picking a language leaves the list, so the state is set back to it.
				GameCanvas.setState(14);
				reach(14, 0);
				key(UP, 1);
				assertEquals(row - 1, FlagsState.languageIndex);
			}
		}
	}

	public static void soundQuestion() throws Exception {
		reach(10, 0);
		key(UP, 1);
		// UP picks Yes and DOWN picks No. LSK answers, and the answer here is Yes.
		assertTrue(GameCanvas.options.musicOn);
		key(DOWN, 1);
		assertFalse(GameCanvas.options.musicOn);
		key(UP, 1);
		key(LSK, 1);
		// 13 is the splash.
		assertEquals(13, GameCanvas.screenState);
		assertTrue(GameCanvas.options.musicOn);
	}

	public static void splashAndWheel() throws Exception {
		final GameCanvas game = GameCanvas.getInstance();
		until("the splash", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return game.splashStart != 0;
			}
		});
		long shown = game.splashStart; // the game's own clock, read when the logo is painted
		assertEquals(13, GameCanvas.screenState);
		assertNotNull(game.logoGlow);
		reach(12, 0);
		// The splash stays at least 3 s.
		assertTrue(System.currentTimeMillis() - shown >= 3000);
		assertNull(game.logoFirst);
		// the wheel screen painted (and kept) its images
		assertNotNull(game.loadingWheel);
		assertTrue(GameCanvas.loadProgress > 0);
		// the answer Yes reached SoundManager: its muted flag is cleared for the menu music
		java.lang.reflect.Field muted = SoundManager.class.getDeclaredField("muted");
		muted.setAccessible(true);
		assertFalse(muted.getBoolean(null));
	}

	public static void mainMenu() throws Exception {
		reach(12, 0);
		MenuScreen m = screen();
		assertArrayEquals(new String[] {"Play", "Options", "About", "Exit"}, m.menuItems);
		assertEquals(0, m.selectedIndex);
		key(LEFT, 1);
		assertEquals(3, m.selectedIndex);
		key(RIGHT, 2);
		assertEquals(1, m.selectedIndex);
		// the main menu sets no marquee: moving the selection needs none
		m.selectNext();
		m.selectPrevious();
		// name entry: another key group commits the pending letter, a committed letter's group starts again
		m.setKeyboardGroup(-1, "", false);
		m.setKeyboardGroup(0, null, true);
		m.setKeyboardGroup(1, null, true);
		// A lastKeyTime of 0 makes the last press old, so the update settles the pending letter.
		m.lastKeyTime = 0;
		m.updateTextInput();
		assertEquals("AD_", m.inputText);
		m.setKeyboardGroup(1, null, true);
		m.lastKeyTime = 0;
		m.updateTextInput();
		assertEquals("ADD_", m.inputText);
		// Name entry is switched off, so FIRE goes to the menu.
		m.textInputActive = false;
		key(FIRE, 1);
		reach(4, 40010);
	}

	public static void options() throws Exception {
		reach(4, 40010);
		MenuScreen m = screen();
		// Music was on from the sound question's Yes, so this FIRE turns it off.
		key(FIRE, 1);
		assertFalse(GameCanvas.options.musicOn);
		key(RIGHT, 1);
		assertTrue(GameCanvas.options.musicOn);
		key(DOWN, 1);
		key(FIRE, 1);
		assertFalse(GameCanvas.options.soundOn);
		key(DOWN, 1);
		// The text is made longer than a page so that scrolling can be checked.
		m.texts[m.textHelpBody] = lengthen(m.texts[m.textHelpBody]);
		key(FIRE, 1);
		reach(4, 40030);
		scrolls(m);
		key(RSK, 1);
		reach(4, 40010);
		// Reset: No keeps the options, Yes puts them and the unlocks back and saves them
		Car.unlockedMask = 255;
		key(UP, 1);
		assertEquals(3, m.selectedIndex);
		key(FIRE, 1);
		assertTrue(m.dialogOpen);
		// Option 0 of the dialog is No.
		key(FIRE, 1);
		assertFalse(m.dialogOpen);
		assertTrue(GameCanvas.options.musicOn);
		assertFalse(GameCanvas.options.soundOn);
		key(UP, 1);
		key(FIRE, 1);
		key(DOWN, 1);
		key(FIRE, 1);
		assertFalse(GameCanvas.options.musicOn);
		assertTrue(GameCanvas.options.soundOn);
		// 65793 is 0x10101 tracks and 1 the car mask: the record is "tracks,cars".
		assertEquals("65793,1", record());
		key(RSK, 1);
		reach(12, 0);
	}

	public static void about() throws Exception {
		reach(12, 0);
		MenuScreen m = screen();
		key(RIGHT, 2);
		key(FIRE, 1);
		reach(4, 40020);
		String version = null;
		// The JAD is read relative to the working directory, the project root.
		BufferedReader jad = new BufferedReader(new FileReader("racer.jad"));
		for (String line; (line = jad.readLine()) != null;) {
			if (line.startsWith("MIDlet-Version:")) {
				// 15 is the length of "MIDlet-Version:".
				version = line.substring(15).trim();
			}
		}
		jad.close();
		assertTrue(m.texts[10].startsWith("Seed Racer\nVersion: " + version + "\n"));
		m.texts[10] = lengthen(m.texts[10]);
		scrolls(m);
		key(RSK, 1);
		reach(12, 0);
	}

	public static void exit() throws Exception {
		reach(12, 0);
		MenuScreen m = screen();
		// CLEAR opens the exit dialog. FIRE on its option 0 stays in the menu.
		key(CLEAR, 1);
		assertTrue(m.dialogOpen);
		key(FIRE, 1);
		reach(12, 0);
		assertFalse(m.dialogOpen);
		// the number keys leave the unlocks alone
		key('7', 1);
		key('9', 1);
		assertEquals("65793,1", record());
		Track.unlockedTracks = 268435455L;
		Car.unlockedMask = 255;
		// Yes writes the unlocks before the program ends
		ResourceStore.deleteRecord("RDO_CommonData");
		key(LEFT, 1);
		key(FIRE, 1);
		key(DOWN, 1);
		key(FIRE, 1);
		loopStopped();
		assertEquals("268435455,255", record());
		// The fields are changed first so that the load is seen to set them from the record.
		Track.unlockedTracks = 0x10101L;
		Car.unlockedMask = 1;
		m.loadCommonData();
		assertEquals(268435455L, Track.unlockedTracks);
		assertEquals(255, Car.unlockedMask);
	}

	static MenuScreen screen() {
		return MenuScreen.instance;
	}

	static String lengthen(String text) {
		return text + "\n\n" + text + "\n\n" + text + "\n\n" + text;
	}

	/** Down scrolls the page on, Up back to its start, once frames have laid out the page's new text. */
	static void scrolls(MenuScreen m) throws Exception {
		// The frames lay out the lengthened text before it is scrolled.
		frames(2);
		key(DOWN, 1);
		java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("scrollFont");
		f.setAccessible(true);
		BitmapFont font = (BitmapFont) f.get(m);
		assertTrue(font.hasPrevious());
		key(UP, 1);
		assertFalse(font.hasPrevious());
	}

	static String record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("RDO_CommonData", false);
		// The record holds only digits and a comma, so the default charset reads it.
		String s = new String(rs.getRecord(1));
		rs.closeRecordStore();
		return s;
	}
}
