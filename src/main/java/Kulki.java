/*
 * Sets up the MIDlet: localized difficulty names and texts, a BallGameCanvas as game screen, the
 * high-score alert, the resume-or-load action for menu item 0, and a difficulty choice whose index
 * i means level i + 4.
 */
import game.core.GameScreen;
import game.core.GameUtils;
import game.core.MIDletGame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class Kulki extends MIDletGame {

	public Kulki() {

		difficultyNames = new String[] { GameUtils.localize("nowicjusz"),
				GameUtils.localize("stażysta"), GameUtils.localize("ekspert"),
				GameUtils.localize("mistrz") };

		aboutText = GameUtils.localize("about_first") + "Example Studio"
				+ GameUtils.localize("about_second") + "Jan Przykladowy";

		helpText = GameUtils.localize("helptext");
	}

	protected GameScreen createGameScreen() throws Exception {
		BallGameCanvas canvas = new BallGameCanvas(this);
		// Level 5, the second difficulty, is the starting setting and applies from the next new
		// game.
		canvas.setLevel(5);
		return canvas;
	}

	protected void showHighScore() {
		byte[] scores = GameUtils.loadBytesFromRms(BallGameCanvas.HI_SCORE_KEY);

		// The four difficulties read the byte pairs at offsets 0, 2, 4 and 6 of the score record.
		GameUtils.showAlert(GameUtils.localize("najlepszeWyniki")
				+ difficultyNames[0] + ": "
				+ BallGameCanvas.readScore(scores, 0) + "\n"
				+ difficultyNames[1] + ": "
				+ BallGameCanvas.readScore(scores, 2) + "\n"
				+ difficultyNames[2] + ": "
				+ BallGameCanvas.readScore(scores, 4) + "\n"
				+ difficultyNames[3] + ": "
				+ BallGameCanvas.readScore(scores, 6) + "\n",
				GameUtils.localize("najlepszy"));
	}

	protected void onMenuSelect(int menuItem) {
		super.onMenuSelect(menuItem);

		if (menuItem == 0) {
			// A running game is resumed; otherwise loadGame restores a save or starts afresh.
			if (((BallGameCanvas) gameScreen).isRunning()) {
				showGameScreen();
			} else {
				((BallGameCanvas) gameScreen).loadGame();
			}
		}
	}

	private ChoiceGroup difficultyChoice;
	private static String[] difficultyNames;

	protected Displayable createSettingsForm() {
		Form form = (Form) super.createSettingsForm();

		difficultyChoice = new ChoiceGroup(GameUtils.localize("trudnosc"),
				ChoiceGroup.EXCLUSIVE, difficultyNames, null);
		// Levels 4 to 7 map to choice indexes 0 to 3.
		difficultyChoice.setSelectedIndex(
				((BallGameCanvas) gameScreen).getLevel() - 4, true);
		form.append(difficultyChoice);
		return form;
	}

	protected void saveSettings(Command action) {
		((BallGameCanvas) gameScreen).setLevel(difficultyChoice
				.getSelectedIndex() + 4);
		super.saveSettings(action);
	}
}
