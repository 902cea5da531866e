import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsGameScreenAndFirstGameAfterDelay() throws Exception {
		Phone.start();
		assertSame(Phone.canvas(), Phone.current());
		assertTrue(Phone.canvas().isRunning());
		int balls = 0;
		byte[] board = (byte[]) Phone.get(Phone.canvas(), "board");
		for (int i = 0; i < board.length; i++)
			if (board[i] != 0)
				balls++;
		assertEquals(3, balls);
	}
}
