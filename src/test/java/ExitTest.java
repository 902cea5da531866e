import static org.junit.Assert.*;

import game.core.GameUtils;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Wyjdź ends the MIDlet, so this class has a MIDlet of its own. */
public class ExitTest {

	@Test
	public void wyjdzSavesTheGameAndEndsTheMidlet() throws Exception {
		Phone.start();
		// Picked as Phone.menu does, less its wait on the display, which ends with the MIDlet.
		List menu = (List) Phone.get(Phone.midlet, "menuList");
		menu.setSelectedIndex(6, true);
		Phone.midlet.commandAction(List.SELECT_COMMAND, menu);
		assertEquals(9 + 3 + 81, GameUtils.loadBytesFromRms(BallGameCanvas.SAVE_KEY).length);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
