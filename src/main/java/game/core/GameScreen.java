package game.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Ekran gry: stan gry, klawisz ognia urządzenia, start nowej gry i zapis przy
 * ukryciu ekranu. Podklasa rysuje ekran w paintScreen i zapisuje grę w onHide.
 */
public abstract class GameScreen extends Canvas {

	/** 10 while a game runs, 30 when it is over or before the first game. */
	protected int gameState = 30;

	/** The key code this device gives FIRE. */
	public static int fireKey;

	protected MIDletGame actionHandler;

	public GameScreen(MIDletGame midlet) {
		actionHandler = midlet;
		fireKey = getKeyCode(FIRE);
	}

	public void startNewGame() {
		gameState = 10;
	}

	/** Called by MIDletGame.run after the start delay. */
	public void startGame() {
		startNewGame();
	}

	/** Called from the menu, Nowa gra. */
	public void newGame() {
		startNewGame();
	}

	/** Called each time MIDletGame shows the screen. */
	public void resume() {
		repaint();
	}

	protected void hideNotify() {
		onHide();
	}

	/** MIDletGame.pauseApp. */
	public void pause() {
		onHide();
	}

	/** MIDletGame.destroyApp. */
	public void destroy() {
		onHide();
	}

	protected abstract void onHide();

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public abstract void paintScreen(Graphics g);
}
