/*
 * Keeps one game screen and the device size in static fields and paints that screen clipped to the
 * whole display, so setScreen and setScreenSize must come before paint.
 */
package game.core;

import javax.microedition.lcdui.Graphics;

/**
 * Rysuje bieżący ekran gry na całym ekranie urządzenia.
 */
public class ScreenPainter {

	private static int screenWidth, screenHeight;

	private static GameScreen screen;

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public static void setScreen(GameScreen gameScreen) {
		screen = gameScreen;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		screen.paintScreen(g);
	}
}
