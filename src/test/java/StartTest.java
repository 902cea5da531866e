import static org.junit.Assert.*;

import game.core.GameUtils;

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
		String[][] cases = { { "en", "Game over" }, { "en-GB", "Game over" }, { "de-DE", "Koniec gry" } };
		for (int i = 0; i < cases.length; i++) {
			System.setProperty("microedition.locale", cases[i][0]);
			GameUtils.loadLocales(getClass().getResourceAsStream("/locale.bin"));
			assertEquals(cases[i][0], cases[i][1], GameUtils.localize("koniecGryTytul"));
		}
		System.setProperty("microedition.locale", "pl-PL");
	}
}
