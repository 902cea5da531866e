/*
 * Tests each menu item through Phone, which starts the real MIDlet once per JVM and picks items by
 * index: 0 Kontynuuj, 1 Nowa gra, 2 Instrukcje, 3 Najlepszy, 4 Ustawienia, 5 O grze. Before each
 * test Nowa gra starts a fresh game. The tests then read and set the canvas's private fields by
 * reflection and inspect the record store through GameUtils. All tests share one MIDlet and its
 * store, so the tests about best scores first delete the high-score store.
 */
import static org.junit.Assert.*;

import game.core.GameUtils;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The menu and the screens it leads to, and what they keep in the record store. */
public class MenuTest {

	private BallGameCanvas canvas;

	@Before
	public void newGame() throws Exception {
		canvas = Phone.newGame();
	}

	static String text(Form form) {
		return ((StringItem) form.get(0)).getText();
	}

	/**
	 * Deletes the whole high-score store so every level reads 0; the exception thrown when the
	 * store does not exist yet is ignored.
	 */
	private static void forgetScores() {
		try {
			RecordStore.deleteRecordStore(BallGameCanvas.HI_SCORE_KEY);
		} catch (Exception e) {
		}
	}

	/**
	 * Offsets step by 2 per level from level 4, so level 4 reads at offset 0, level 5 at 2 and
	 * level 7 at 6.
	 */
	private static int bestScore(int level) {
		return BallGameCanvas.readScore(GameUtils.loadBytesFromRms(BallGameCanvas.HI_SCORE_KEY), 2 * (level - 4));
	}

	/** Picks Najlepszy and gives the text of its alert. */
	private static String najlepszy() throws Exception {
		Phone.menu(3);
		Form alert = (Form) Phone.current();
		assertEquals("Najlepszy", alert.getTitle());
		return text(alert);
	}

	@Test
	public void softKeyOpensTheMenuAndPowrotReturnsToTheGame() throws Exception {
		Phone.key(-6);
		Phone.back();
		assertSame(canvas, Phone.current());
	}

	@Test
	public void kontynuujResumesTheRunningGame() throws Exception {
		// Cloned because the canvas changes this same array in place; comparing against the live
		// reference would pass whatever happened.
		byte[] board = (byte[]) ((byte[]) Phone.get(canvas, "board")).clone();
		Phone.key(-6);
		Phone.menu(0);
		assertSame(canvas, Phone.current());
		assertArrayEquals(board, (byte[]) Phone.get(canvas, "board"));
	}

	@Test
	public void gameHiddenByTheMenuIsSavedAndKontynuujAfterGameOverRestoresAndEmptiesTheSave() throws Exception {
		byte[] board = Phone.emptyBoard();
		board[PlayTest.at(2, 3)] = 4;
		// The canvas counts balls in filledCells apart from the board, so the count is set to
		// match the one ball placed above.
		Phone.set(canvas, "filledCells", new Integer(1));
		Phone.set(canvas, "score", new Integer(300));
		Phone.key(-6);
		// Opening the menu hides the canvas, and hideNotify saves the game; 81 of the bytes match
		// the 9 by 9 board.
		assertEquals(9 + 3 + 81, GameUtils.loadBytesFromRms(BallGameCanvas.SAVE_KEY).length);
		// As after game over.
		Phone.set(canvas, "gameState", new Integer(30));
		// With no game running, Kontynuuj restores the save instead of resuming, then empties the
		// record.
		Phone.menu(0);
		assertSame(canvas, Phone.current());
		assertEquals(4, ((byte[]) Phone.get(canvas, "board"))[PlayTest.at(2, 3)]);
		assertEquals(1, Phone.balls());
		assertEquals(300, Phone.get(canvas, "score"));
		// An emptied record reads as null.
		assertNull(GameUtils.loadBytesFromRms(BallGameCanvas.SAVE_KEY));
	}

	@Test
	public void nowaGraStartsANewGameAndRecordsTheLastScore() throws Exception {
		forgetScores();
		// Nowa gra records this score as the current level's best before resetting the score to 0
		// and placing three balls.
		Phone.set(canvas, "score", new Integer(33));
		Phone.menu(1);
		assertSame(canvas, Phone.current());
		assertEquals(0, Phone.get(canvas, "score"));
		assertEquals(3, Phone.balls());
		assertEquals(33, bestScore(canvas.getLevel()));
	}

	@Test
	public void instrukcjeShowsTheHelpAndOkReturnsToTheMenu() throws Exception {
		Phone.menu(2);
		Form help = (Form) Phone.current();
		assertEquals("Pomoc", help.getTitle());
		assertEquals(GameUtils.localize("helptext"), text(help));
		Phone.midlet.commandAction(GameUtils.okCommand, help);
		assertSame(Phone.get(Phone.midlet, "menuList"), Phone.current());
	}

	@Test
	public void najlepszyShowsTheBestScoreOfEachDifficulty() throws Exception {
		forgetScores();
		canvas.setLevel(5);
		Phone.menu(1);
		Phone.set(canvas, "score", new Integer(40));
		// Level 7 applies only from the next new game, so the 40 is still credited to level 5,
		// Stażysta, and the 60 then goes to Mistrz.
		canvas.setLevel(7);
		Phone.menu(1);
		Phone.set(canvas, "score", new Integer(60));
		Phone.menu(1);
		assertEquals("Najlepsze wyniki:\nNowicjusz: 0\nStażysta: 40\nEkspert: 0\nMistrz: 60\n", najlepszy());
	}

	@Test
	public void najlepszyShowsZeroForEveryDifficultyBeforeAnyScore() throws Exception {
		forgetScores();
		Phone.key(-6);
		assertEquals("Najlepsze wyniki:\nNowicjusz: 0\nStażysta: 0\nEkspert: 0\nMistrz: 0\n", najlepszy());
	}

	@Test
	public void ustawieniaOkAppliesFlagsAndDifficultyAndReturnsToTheMenu() throws Exception {
		Phone.menu(4);
		Form form = (Form) Phone.current();
		assertEquals("Ustawienia", form.getTitle());
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] { false, false, false });
		((ChoiceGroup) form.get(1)).setSelectedIndex(3, true);
		// Clears captured output so the check below sees only what the OK handler prints.
		Phone.printed();
		Phone.midlet.commandAction(GameUtils.okCommand, form);
		assertSame(Phone.get(Phone.midlet, "menuList"), Phone.current());
		assertTrue(Phone.printed().indexOf("DeviceControl.setLights(0, 0)") >= 0);
		// Difficulty index 3 becomes level 7, the top of the range bestScore uses.
		assertEquals(7, canvas.getLevel());
		Phone.menu(1);
		// The new game uses the level as its number of ball kinds.
		assertEquals(7, ((Byte) Phone.get(canvas, "ballKinds")).intValue());
		// Sound off: a refused move is silent.
		Phone.emptyBoard();
		// Firing on an empty cell with nothing selected is refused; with sound off no Sound is
		// created.
		Phone.fireAt(0, 0);
		assertEquals(-1, Phone.printed().indexOf("Sound("));
	}

	@Test
	public void oGrzeShowsTheAbout() throws Exception {
		Phone.menu(5);
		Form about = (Form) Phone.current();
		assertEquals("O grze...", about.getTitle());
		// The about text begins with a localized string followed by the studio name.
		assertTrue(text(about).startsWith(GameUtils.localize("about_first") + "Example Studio"));
	}
}
