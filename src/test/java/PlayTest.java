import static org.junit.Assert.*;

import game.core.GameUtils;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The board: cursor, moves, lines, game over, and how the screen draws them. */
public class PlayTest {

	private BallGameCanvas canvas;

	@Before
	public void newGame() throws Exception {
		canvas = Phone.newGame();
	}

	/**
	 * Row-major index on the 9-wide board; at(2, 3) is 2 + 27 = 29.
	 */
	static int at(int x, int y) {
		return x + 9 * y;
	}

	private Object state(String name) throws Exception {
		return Phone.get(canvas, name);
	}

	@Test
	public void cursorMovesWithArrowsAndDigitsAndWrapsAtEveryEdge() throws Exception {
		// Only places the cursor at (0, 0); the press on an empty cell moves nothing.
		Phone.fireAt(0, 0);
		// Each row is key, expected x, expected y, and the cursor wraps: LEFT from (0, 0) goes to
		// (8, 0), 1 goes up-left to (8, 8), 7 goes down-left from (0, 0) to (8, 1), and 3 goes
		// up-right from (8, 1) back to (0, 0).
		int[][] steps = { { canvas.getKeyCode(Canvas.LEFT), 8, 0 }, { Canvas.KEY_NUM6, 0, 0 },
				{ canvas.getKeyCode(Canvas.UP), 0, 8 }, { Canvas.KEY_NUM8, 0, 0 },
				{ Canvas.KEY_NUM1, 8, 8 }, { Canvas.KEY_NUM9, 0, 0 },
				{ Canvas.KEY_NUM7, 8, 1 }, { Canvas.KEY_NUM3, 0, 0 },
				{ canvas.getKeyCode(Canvas.RIGHT), 1, 0 }, { canvas.getKeyCode(Canvas.DOWN), 1, 1 },
				{ Canvas.KEY_NUM4, 0, 1 }, { Canvas.KEY_NUM2, 0, 0 } };
		for (int i = 0; i < steps.length; i++) {
			Phone.key(steps[i][0]);
			assertEquals("step " + i, steps[i][1], state("cursorX"));
			assertEquals("step " + i, steps[i][2], state("cursorY"));
		}
	}

	@Test
	public void fireSelectsAndMovesABallThenThePreviewLandsAndIsRolledAgain() throws Exception {
		// A fixed seed makes the preview and the cells where balls land repeat on every run.
		GameUtils.random.setSeed(1);
		byte[] board = Phone.emptyBoard();
		board[at(0, 0)] = 1;
		board[at(5, 5)] = 2;
		Phone.set(canvas, "filledCells", new Integer(2));
		byte[] preview = (byte[]) ((byte[]) state("nextBalls")).clone();
		Phone.fireAt(0, 0);
		// selectionState is 1 after picking a ball and 2 after a finished move or a refused press,
		// as these asserts show.
		assertEquals(1, state("selectionState"));
		Phone.set(canvas, "cursorX", new Integer(5));
		Phone.set(canvas, "cursorY", new Integer(5));
		// FIRE's device key acts as 5 does; firing on another ball moves the selection to it.
		Phone.key(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(5, state("selectedX"));
		Phone.fireAt(8, 8);
		assertEquals(2, board[at(8, 8)]);
		assertEquals(0, board[at(5, 5)]);
		assertEquals(2, state("selectionState"));
		assertFalse(Arrays.equals(preview, (byte[]) state("nextBalls")));
		byte[] landed = new byte[3];
		// Skips cell 0, the unmoved ball, and cell 80, (8, 8), where the moved ball went, so it
		// collects only the three landed balls; the sorts compare colours in any order.
		for (int i = 1, n = 0; i < 80; i++)
			if (board[i] != 0)
				landed[n++] = board[i];
		Arrays.sort(landed);
		Arrays.sort(preview);
		assertArrayEquals(preview, landed);
	}

	@Test
	public void refusedMovesPlayTheErrorSoundAndChangeNothing() throws Exception {
		byte[] board = Phone.emptyBoard();
		board[at(0, 0)] = 3;
		// (8, 8) is walled in.
		board[at(7, 8)] = 1;
		board[at(8, 7)] = 2;
		Phone.set(canvas, "filledCells", new Integer(3));
		Phone.printed();
		// Firing on an empty cell with nothing selected is refused with Sound(700, 200).
		Phone.fireAt(4, 4);
		assertEquals(2, state("selectionState"));
		assertTrue(Phone.printed().indexOf("Sound(700, 200)") >= 0);
		// (0, 0) is selected, then the walled-in (8, 8) is refused for lack of a path.
		Phone.fireAt(0, 0);
		Phone.fireAt(8, 8);
		assertTrue(Phone.printed().indexOf("Sound(700, 200)") >= 0);
		assertEquals(3, board[at(0, 0)]);
		// Still three balls: no move happened and no preview balls landed.
		assertEquals(3, Phone.balls());
	}

	@Test
	public void freePathMayWindAroundWalls() throws Exception {
		byte[] board = Phone.emptyBoard();
		// A wall across row 1 with a gap at its right end.
		for (int x = 0; x < 8; x++)
			board[at(x, 1)] = 2;
		// Eight wall balls plus the mover make 9; the path from (0, 0) to (0, 2) must run right
		// along row 0, down through (8, 1) and back left along row 2.
		board[at(0, 0)] = 1;
		Phone.set(canvas, "filledCells", new Integer(9));
		Phone.fireAt(0, 0);
		Phone.fireAt(0, 2);
		assertEquals(1, board[at(0, 2)]);
		assertEquals(0, board[at(0, 0)]);
	}

	@Test
	public void pathMayRunThroughEveryRowOfABoardTallerThanItIsWide() throws Exception {
		// The test treats gameProps[4] as the board width; a copy is changed and the original
		// restored in finally, because later tests reuse this canvas.
		byte[] props = (byte[]) state("gameProps");
		byte[] narrow = (byte[]) props.clone();
		// 5 cells wide and still 9 high.
		narrow[4] = 5;
		Phone.set(canvas, "gameProps", narrow);
		try {
			byte[] board = Phone.emptyBoard();
			// With width 5, (0, 8) is 0 + 5 * 8 = 40.
			board[0 + 5 * 8] = 1;
			Phone.set(canvas, "filledCells", new Integer(1));
			Phone.fireAt(0, 8);
			// (4, 7) lies in a row past the width of 5, so the path search must cover rows 5 to 8
			// too.
			Phone.fireAt(4, 7);
			assertEquals(1, board[4 + 5 * 7]);
		} finally {
			Phone.set(canvas, "gameProps", props);
		}
	}

	@Test
	public void lineOfSixIsClearedAndScoredWithSoundAndVibrationAndBringsNoNewBalls() throws Exception {
		byte[] board = Phone.emptyBoard();
		// Five balls in row 0 leave a gap at x 3; the ball moved from (3, 8) fills it and makes
		// six.
		int[] row = { 0, 1, 2, 4, 5 };
		for (int i = 0; i < row.length; i++)
			board[at(row[i], 0)] = 1;
		board[at(3, 8)] = 1;
		Phone.set(canvas, "filledCells", new Integer(6));
		Phone.fireAt(3, 8);
		// Clears output so only what the clearing prints is checked.
		Phone.printed();
		Phone.fireAt(3, 0);
		// 10 base points and 2 for the ball past five.
		assertEquals(12, state("score"));
		assertEquals(0, Phone.balls());
		String printed = Phone.printed();
		assertTrue(printed.indexOf("Sound(1100, 60)") >= 0);
		assertTrue(printed.indexOf("DeviceControl.startVibra(20, 60)") >= 0);
	}

	@Test
	public void linesAreFoundOnAllFourAxes() throws Exception {
		// Horizontal, vertical and both diagonals; the game and its score carry over between
		// iterations, so the expected score grows by 10 each time.
		int[][] axes = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
		for (int a = 0; a < axes.length; a++) {
			byte[] board = Phone.emptyBoard();
			// Four balls at offsets -2, -1, 1 and 2 around (4, 4); the ball moved in makes a line
			// of five worth 10.
			for (int k = -2; k <= 2; k++)
				if (k != 0)
					board[at(4 + k * axes[a][0], 4 + k * axes[a][1])] = 1;
			board[at(0, 8)] = 1;
			Phone.set(canvas, "filledCells", new Integer(5));
			Phone.fireAt(0, 8);
			Phone.fireAt(4, 4);
			assertEquals("axis " + a, 10 * (a + 1), state("score"));
			assertEquals("axis " + a, 0, Phone.balls());
		}
	}

	@Test
	public void fullBoardEndsTheGameOkLeadsToMenuAndASoftKeyStartsANewGame() throws Exception {
		byte[] board = (byte[]) state("board");
		// No two neighbours share a colour, so no new ball can complete a line.
		for (int i = 0; i < board.length; i++)
			board[i] = (byte) (1 + i % 9 % 2 + 2 * (i / 9 % 2));
		// 79 cells stay filled; after the move from (6, 8) to (7, 8) only (6, 8) and (8, 8) are
		// empty, too few for three new balls, and the game ends.
		board[at(7, 8)] = 0;
		board[at(8, 8)] = 0;
		Phone.set(canvas, "filledCells", new Integer(79));
		Phone.fireAt(6, 8);
		Phone.fireAt(7, 8);
		Form alert = (Form) Phone.current();
		assertEquals("Koniec gry", alert.getTitle());
		assertEquals("Koniec gry! Zdobyłeś 0 punktów.\nSpróbuj jeszcze raz!", MenuTest.text(alert));
		assertFalse(canvas.isRunning());
		// OK leads to the menu, Powrót returns to the stopped canvas, and key -7 there starts a
		// new game with three balls.
		Phone.midlet.commandAction(GameUtils.okCommand, alert);
		Phone.back();
		assertSame(canvas, Phone.current());
		Phone.key(-7);
		assertTrue(canvas.isRunning());
		assertEquals(3, Phone.balls());
	}

	@Test
	public void panelIsDrawnAcrossTheWholeScreen() throws Exception {
		// Paints into an off-screen image of the canvas size, then scans column x 0 for a black
		// pixel.
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paintScreen(screen.getGraphics());
		// The separator line above the panel starts at x 0, left of the board.
		int[] column = new int[canvas.getHeight()];
		screen.getRGB(column, 0, 1, 0, 0, 1, column.length);
		boolean separator = false;
		for (int y = 0; y < column.length; y++)
			separator |= (column[y] & 0xffffff) == 0;
		assertTrue(separator);
	}

	@Test
	public void ballCompletingTwoLinesScoresBothAndIsTakenOffOnce() throws Exception {
		byte[] board = Phone.emptyBoard();
		// Four balls left of (4, 4) in row 4 and four above it in column 4; the ball from (8, 8)
		// completes both lines of five.
		for (int i = 0; i < 4; i++) {
			board[at(i, 4)] = 1;
			board[at(4, i)] = 1;
		}
		board[at(8, 8)] = 1;
		Phone.set(canvas, "filledCells", new Integer(9));
		Phone.fireAt(8, 8);
		Phone.fireAt(4, 4);
		// Each line scores 10, and filledCells 0 shows the shared centre ball was counted off
		// once.
		assertEquals(20, state("score"));
		assertEquals(0, Phone.balls());
		assertEquals(0, state("filledCells"));
	}
}
