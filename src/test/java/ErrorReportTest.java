import static org.junit.Assert.*;

import game.core.GameUtils;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The error form; it stays for the MIDlet's life, so this class has a MIDlet of its own. */
public class ErrorReportTest {

	@Test
	public void errorFormEndsAtThePlaceWhenNothingWasLogged() throws Exception {
		Phone.start();
		GameUtils.reportErrorAt(new RuntimeException("probe"), "here");
		Form form = (Form) Phone.current();
		assertEquals("OPIS BLEDU", form.getTitle());
		assertEquals("Nieoczekiwany blad: java.lang.RuntimeException: probe <here>", MenuTest.text(form));
	}
}
