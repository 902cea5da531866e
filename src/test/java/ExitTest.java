import static org.junit.Assert.*;

import game.core.GameUtils;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Wyjdź ends the MIDlet, so this class has a MIDlet of its own. */
public class ExitTest {

	@Test
	public void wyjdzSavesTheGameAndEndsTheMidlet() throws Exception {
		Phone.start();
		// No wait on the display, which ends with the MIDlet.
		Phone.pick(6);
		assertEquals(9 + 3 + 81, GameUtils.loadBytesFromRms(BallGameCanvas.SAVE_KEY).length);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
