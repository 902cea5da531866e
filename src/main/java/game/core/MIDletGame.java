/*
 * Abstract game shell: the constructor wires GameUtils, loads locale.bin, shows the subclass's
 * game screen, then starts a thread that builds the menu, waits startDelay and starts the game.
 * One commandAction routes the menu list, the settings form and the text forms from showAlert.
 * Subclasses supply createGameScreen and may override onMenuSelect, showHighScore and
 * createSettingsForm. menuList stays null until the background thread has built it.
 */
package game.core;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Klasa szkieletu gry, proponowana struktura menu gry: -Kontynuuj -Nowa gra
 * -Instrukcje -Najlepszy -Ustawienia -O grze -Wyjście
 * 
 */
public abstract class MIDletGame extends MIDlet implements CommandListener,
		Runnable {
	/**
	 * Milliseconds the start thread waits after building the menu before calling startGame.
	 */
	protected int startDelay = 1 * 1000;

	protected GameScreen gameScreen;

	/** menuList jest inicjalizowana w wątku ładującym grę */
	protected List menuList;

	/**
	 * przypisz odpowiednie teksty obiektom helpText i aboutText przed
	 * rozpoczęciem gry
	 */
	protected String helpText = "no help, sorry", aboutText = "about...not yet";

	private Displayable settingsForm;

	private ChoiceGroup settingsChoices;

	/**
	 * Order is vibration, sound, backlight, matching the entries of createSettingsForm; kept
	 * between form rebuilds so the form opens with the last saved choices.
	 */
	private boolean[] optionFlags = { true, true, true };

	/**
	 * Order must match the cases of onMenuSelect and the icon cells of /m_icons.png.
	 */
	private static final String[] menuItems = { " Kontynuuj", " Nowa gra",
			" Instrukcje", " Najlepszy", " Ustawienia", " O grze",
			" Wyjdź" };

	private Command backCommand = new Command("Powrót", Command.STOP, 1);
 

	/**
	 * Tworzy MIDletGame: ładuje teksty z pliku "locale.bin", wyświetla ekran
	 * gry i uruchamia wątek tworzący menu.
	 */
	public MIDletGame() {
		try {

			// Must come first, because errors from the steps below are reported through GameUtils.
			GameUtils.init(this, Display.getDisplay(this));
			InputStream in = getClass().getResourceAsStream("locale.bin");
			if (in == null)
				throw new IllegalStateException(
						"nie znaleziono pliku \"locale.bin\" w katalogu takim jak klasa "
								+ getClass().toString());
			GameUtils.loadLocales(in);

			System.gc();

			this.gameScreen = createGameScreen();
 
			GameUtils.showScreen(gameScreen);
			gameScreen.repaint();

			GameUtils.vibrate(10, 20);

			// Runs run(), which builds the menu outside the constructor.
			new Thread(this).start();
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "MIDletGame.<init>");
		}
	}

	public void startApp() {
	}

	public void showMenu() {
		GameUtils.showScreen(menuList);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		// Any command from the list other than back counts as a menu selection. Back from the
		// menu, and any non-OK command outside the settings form, resumes the game; OK from a text
		// form returns to the menu.
		if (cmd != backCommand && disp instanceof List) {
			onMenuSelect(menuList.getSelectedIndex());
		} else {
			if (disp == settingsForm)
				saveSettings(cmd);
			else if (cmd == GameUtils.okCommand)
				GameUtils.showScreen(menuList);
			else
				showGameScreen();
		}
	}

	protected void onMenuSelect(int index) {
		switch (index) {
		case 0:
			showGameScreen();
			break;
		case 1:
			gameScreen.newGame();
			showGameScreen();
			break;
		case 2:
			GameUtils.showAlert(helpText, "Pomoc");
			break;
		case 3:
			showHighScore();
			break;
		case 4:
			// Rebuilt on each visit so settingsChoices refers to the group now on screen.
			settingsForm = createSettingsForm();
			GameUtils.showScreen(settingsForm);
			break;
		case 5:
			GameUtils.showAlert(aboutText
					+ "\n\nFramework: Jan Kowalski",
					"O grze...");
			break;
		case 6:
			destroyApp(false);
			notifyDestroyed();
			break;
		}
	}

	protected void saveSettings(Command cmd) {
		if (cmd == GameUtils.okCommand) {
			settingsChoices.getSelectedFlags(optionFlags);
			int optionMask = 0;
			if (optionFlags[0])
				optionMask |= GameUtils.vibrationFlag;
			if (optionFlags[1])
				optionMask |= GameUtils.soundFlag;
			GameUtils.setOptionMask(optionMask);
			GameUtils.setBacklight(optionFlags[2]);
			GameUtils.showScreen(menuList);
		}
	}

	protected Displayable createSettingsForm() {
		Form settingsForm = new Form("Ustawienia");
		settingsChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		settingsChoices.append("Wibracje", null);
		settingsChoices.append("Dźwięk", null);
		settingsChoices.append("Podświetlenie", null);
		settingsChoices.setSelectedFlags(optionFlags);
		settingsForm.append(settingsChoices);
		settingsForm.setCommandListener(this);
		settingsForm.addCommand(GameUtils.okCommand);
		return settingsForm;
	}

	protected void showHighScore() {
		GameUtils.showAlert("nie ma hiScora", "Najlepszy");
	}

	public final void showGameScreen() {
		GameUtils.showScreen(gameScreen);
		// Resumed only after the game screen is set as current.
		gameScreen.resume();
	}

	public void pauseApp() {
		if (gameScreen != null)
			gameScreen.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (gameScreen != null)
			gameScreen.destroy();
	}

	protected abstract GameScreen createGameScreen() throws Exception;

	public final void run() {
		try {
			menuList = createMenu();
			Thread.sleep(startDelay);
			gameScreen.startGame();
			gameScreen.repaint();
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "MIDletGame.run");
		}
	}

	private List createMenu() {
		List menu = new List("Menu", List.IMPLICIT);
		// The icon strip is cut horizontally into one equal cell per menu item.
		Image[] subimages = GameUtils.loadImages("/m_icons.png",
				menuItems.length, true);
		menu.setCommandListener(this);
		menu.addCommand(backCommand);
		for (int i = 0; i < menuItems.length; i++) {
			// splitImages returns mutable images; createImage(Image) passes an immutable copy to
			// the list.
			menu.append(menuItems[i], Image.createImage(subimages[i]));
		}
		return menu;
	}
}
