import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The menu and the screens it leads to, and what they keep in the record store. */
public class MenuTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	static String text(Form form) {
		return ((StringItem) form.get(0)).getText();
	}

	@Test
	public void najlepszyShowsZeroForEveryDifficultyBeforeAnyScore() throws Exception {
		try {
			RecordStore.deleteRecordStore(BallGameCanvas.HI_SCORE_KEY);
		} catch (Exception e) {
		}
		Phone.key(-6);
		Phone.menu(3);
		Form alert = (Form) Phone.current();
		assertEquals("Najlepszy", alert.getTitle());
		assertEquals("Najlepsze wyniki:\nNowicjusz: 0\nStażysta: 0\nEkspert: 0\nMistrz: 0\n", text(alert));
	}
}
