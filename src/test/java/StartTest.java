import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsGameScreenAndFirstGameAfterDelay() throws Exception {
		Phone.start();
		assertSame(Phone.canvas(), Phone.current());
		assertTrue(Phone.canvas().isRunning());
		assertEquals(3, Phone.balls());
	}
}
