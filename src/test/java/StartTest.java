/*
 * Tests start-up, which shows the game screen with a running game of three balls. Also tests that
 * loadLocales picks the locale matching the language tag, or else the first locale.
 */
import static org.junit.Assert.*;

import game.core.GameUtils;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsGameScreenAndFirstGameAfterDelay() throws Exception {
		Phone.start();
		assertSame(Phone.canvas(), Phone.current());
		assertTrue(Phone.canvas().isRunning());
		assertEquals(3, Phone.balls());
	}

	@Test
	public void textsComeFromTheLocaleOfTheLanguageOrElseTheFirst() throws Exception {
		Phone.start();
		String[][] cases = { { "en", "Game over" }, { "en-GB", "Game over" }, { "de-DE", "Koniec gry" },
				{ null, "Koniec gry" } };
		for (int i = 0; i < cases.length; i++) {
			if (cases[i][0] == null)
				System.clearProperty("microedition.locale");
			else
				System.setProperty("microedition.locale", cases[i][0]);
			// A jar's inflating stream may give fewer bytes a read than asked for.
			GameUtils.loadLocales(new FilterInputStream(getClass().getResourceAsStream("/locale.bin")) {
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 100));
				}
			});
			assertEquals(cases[i][0], cases[i][1], GameUtils.localize("koniecGryTytul"));
		}
		// Leaves the property at pl-PL for tests run later in the same JVM.
		System.setProperty("microedition.locale", "pl-PL");
	}
}
