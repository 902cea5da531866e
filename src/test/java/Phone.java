import game.core.GameUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Kulki under MicroEmulator's Headless host and
 * drives it as a phone user does.
 */
class Phone {

	static Kulki midlet;

	/** What the game and the Nokia stand-ins print. */
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Starts Kulki (once per test JVM) and waits until its first game runs. */
	static Kulki start() throws Exception {
		if (midlet == null) {
			System.setOut(new PrintStream(out, true));
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Kulki" });
			midlet = (Kulki) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 100 && !canvas().isRunning(); i++)
				Thread.sleep(50);
			sync();
		}
		return midlet;
	}

	/** What was printed since the last call. */
	static String printed() {
		String text = out.toString();
		out.reset();
		return text;
	}

	static BallGameCanvas canvas() throws Exception {
		return (BallGameCanvas) get(midlet, "gameScreen");
	}

	/**
	 * Waits until the display has handled every event queued so far, and those
	 * that they queued in turn: a key that shows another screen queues the show,
	 * which queues the old screen's hideNotify.
	 */
	static void sync() throws Exception {
		for (int i = 0; i < 3; i++)
			syncOnce();
	}

	private static void syncOnce() throws Exception {
		final Object done = new Object();
		synchronized (done) {
			GameUtils.getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
	}

	/** Presses a key on the current screen, as the phone's keypad does. */
	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		sync();
	}

	/** Picks item i of the menu, the way its implicit List reports a pick. */
	static void pick(int i) throws Exception {
		List menu = (List) get(midlet, "menuList");
		menu.setSelectedIndex(i, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
	}

	/**
	 * Picks item i of the menu on the display's event thread, where the phone
	 * delivers it ahead of the screen changes it queues, and waits for them.
	 */
	static void menu(final int i) throws Exception {
		GameUtils.getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					pick(i);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		sync();
	}

	/** Starts Kulki if need be and a new game through Nowa gra; gives the game screen. */
	static BallGameCanvas newGame() throws Exception {
		start();
		menu(1);
		return canvas();
	}

	/** Powrót on the menu (asserting that the menu is on screen). */
	static void back() throws Exception {
		List menu = (List) get(midlet, "menuList");
		org.junit.Assert.assertSame(menu, current());
		midlet.commandAction((Command) get(midlet, "backCommand"), menu);
		sync();
	}

	/** Moves the cursor to a cell and presses 5 (fire) there. */
	static void fireAt(int x, int y) throws Exception {
		set(canvas(), "cursorX", new Integer(x));
		set(canvas(), "cursorY", new Integer(y));
		key(Canvas.KEY_NUM5);
	}

	/** The board of the running game, emptied, with filledCells to match. */
	static byte[] emptyBoard() throws Exception {
		byte[] board = (byte[]) get(canvas(), "board");
		java.util.Arrays.fill(board, (byte) 0);
		set(canvas(), "filledCells", new Integer(0));
		return board;
	}

	static int balls() throws Exception {
		byte[] board = (byte[]) get(canvas(), "board");
		int n = 0;
		for (int i = 0; i < board.length; i++)
			if (board[i] != 0)
				n++;
		return n;
	}

	static Displayable current() throws Exception {
		sync();
		return GameUtils.getDisplay().getCurrent();
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class cls, String name) throws Exception {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			return field(cls.getSuperclass(), name);
		}
	}
}
