import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The board: cursor, moves, lines, game over, and how the screen draws them. */
public class PlayTest {

	@Before
	public void newGame() throws Exception {
		Phone.start();
		Phone.menu(1);
	}

	@Test
	public void panelIsDrawnAcrossTheWholeScreen() throws Exception {
		BallGameCanvas canvas = Phone.canvas();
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
		for (int i = 0; i < 4; i++) {
			board[i + 4 * 9] = 1;
			board[4 + i * 9] = 1;
		}
		board[8 + 8 * 9] = 1;
		Phone.set(Phone.canvas(), "filledCells", new Integer(9));
		Phone.fireAt(8, 8);
		Phone.fireAt(4, 4);
		assertEquals(20, Phone.get(Phone.canvas(), "score"));
		assertEquals(0, Phone.balls());
		assertEquals(0, Phone.get(Phone.canvas(), "filledCells"));
	}
}
