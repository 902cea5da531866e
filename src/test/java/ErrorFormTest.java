import static org.junit.Assert.*;

import game.core.GameUtils;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The error form stays for the MIDlet's life, so this class has a MIDlet of its own. */
public class ErrorFormTest {

	@Test
	public void unexpectedErrorShowsTheErrorFormWithItsPlaceAndItStays() throws Exception {
		Phone.start();
		// A damaged save, restored by Kontynuuj when no game runs.
		GameUtils.saveBytesToRms(BallGameCanvas.SAVE_KEY, new byte[3]);
		Phone.set(Phone.canvas(), "gameState", new Integer(30));
		Phone.menu(0);
		Form form = (Form) Phone.current();
		assertEquals("OPIS BLEDU", form.getTitle());
		assertTrue(MenuTest.text(form).indexOf("<loadGame datalength=3>") >= 0);
		Phone.menu(1);
		Phone.midlet.commandAction(GameUtils.okCommand, form);
		assertSame(form, Phone.current());
	}
}
