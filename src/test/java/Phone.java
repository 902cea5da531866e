import game.core.GameUtils;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Kulki under MicroEmulator's Headless host and
 * drives it as a phone user does.
 */
class Phone {

	static Kulki midlet;

	/** Starts Kulki (once per test JVM) and waits until its first game runs. */
	static Kulki start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Kulki" });
			midlet = (Kulki) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 100 && !canvas().isRunning(); i++)
				Thread.sleep(50);
			sync();
		}
		return midlet;
	}

	static BallGameCanvas canvas() throws Exception {
		return (BallGameCanvas) get(midlet, "gameScreen");
	}

	/** Waits until the display has handled every event queued so far. */
	static void sync() throws Exception {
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

	static Displayable current() throws Exception {
		sync();
		return GameUtils.getDisplay().getCurrent();
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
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
