/*
 * Static helpers shared by the game: screen switching, error reporting, slicing an image strip
 * into frames, sound and vibration gated by an option mask, single-record store persistence, and
 * string lookup from a binary locale table. init must run before any screen is shown, because
 * showScreen and showAlert use the stored display and midlet. Once reportErrorAt has run,
 * errorShown stays true and every later showScreen call is ignored, so the error form stays
 * visible. loadLocales must run before localize.
 */
package game.core;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameUtils {

    /**
     * Shared instance that MIDletGame.commandAction compares by identity to tell OK apart from
     * other commands.
     */
    public static final Command okCommand = new Command( "OK", Command.STOP, 1);
	
	private static boolean errorShown = false;
	/**
	 * Created on the first appendLog call; reportErrorAt appends the whole log to its message.
	 */
	private static StringBuffer systemLog;

	public static final int vibrationFlag = 1;
	public static final int soundFlag = 2;

	/**
	 * Bit set of vibrationFlag and soundFlag; both are on until setOptionMask changes it.
	 */
	private static int optionMask = vibrationFlag | soundFlag;

	public static final Random random = new Random(System.currentTimeMillis());

	/**
	 * Returned by loadBytesFromRms when no record can be read, so callers get a zero-length array
	 * rather than null.
	 */
	private static final byte[] emptyBytes = new byte[0];

	private static Hashtable strings;

	public static void showScreen(Displayable nextScreen) {
		if (!errorShown)
			getDisplay().setCurrent(nextScreen);
	}

	private static Display display;

	public static Display getDisplay() {
		return display;
	}

	private static MIDletGame midlet;

	public static void showAlert(String msg, String caption) {
		Form form = new Form(caption);
		form.append(msg);
 
        form.addCommand(okCommand);

		// The midlet's commandAction sends okCommand from such a form back to the menu list.
		form.setCommandListener(midlet);
		showScreen(form);
	}

	public static void appendLog(String info) {
		if (systemLog == null) {
			systemLog = new StringBuffer(100);
			systemLog.append("\n\nSYSTEM LOG:\n");
		}
		systemLog.append("*").append(info);
	}

	public static void reportError(Exception e) {
		reportErrorAt(e, "brak opisu");
	}

	public static void reportErrorAt(Exception e, String where) {
		StringBuffer msg = new StringBuffer(); 
        msg.append("Nieoczekiwany blad: ").append(e.toString());
		msg.append(" <").append(where).append(">");
		// With no log, nothing follows the place.
		if (systemLog != null)
			msg.append((Object) systemLog);
		System.err.println(msg.toString());
		e.printStackTrace();
		showAlert(msg.toString(), "OPIS BLEDU");
		// Set only after showAlert, so the error form itself is still displayed.
		errorShown = true;
	}

	public static void init(MIDletGame midlet, Display display) {
		GameUtils.display = display;
		GameUtils.midlet = midlet;
	}

	public static final Image[] loadImages(String filename, int num,
			boolean horizontal) {
		Image whole = null;
		try {
			whole = Image.createImage(filename);
		} catch (Exception e) {
			reportErrorAt(e, "loadImageTable " + filename);
		}
		return splitImages(whole, num, horizontal);
	}

	public static final Image[] splitImages(Image whole, int num,
			boolean horizontal) {
		Image[] results = new Image[num];
		// Example: a 140x20 strip with num 7, horizontal, gives 20x20 cells; integer division
		// drops any leftover pixels.
		int subH = horizontal ? whole.getHeight() : whole.getHeight() / num;
		int subW = horizontal ? whole.getWidth() / num : whole.getWidth();
		for (int i = 0; i < results.length; i++) {
			results[i] = Image.createImage(subW, subH);
			int x, y;
			if (horizontal) {
				// The negative offset shifts the strip left so cell i lands at the origin of the
				// cell-sized image and the rest is clipped.
				x = -i * subW;
				y = 0;
			} else {
				x = 0;
				y = -i * subH;
			}
			results[i].getGraphics().drawImage(whole, x, y,
					Graphics.LEFT | Graphics.TOP);
		}
		return results;
	}

	public static void setOptionMask(int flags) {
		optionMask = flags;
	}

	public static void playSound(int frequency, long duration) {
		if ((optionMask & soundFlag) != 0)
			new Sound(frequency, duration).play(1);
	}

	public static void vibrate(int level, long duration) {
		if ((optionMask & vibrationFlag) != 0)
			try {
				DeviceControl.startVibra(level, duration);
			} catch (IllegalStateException e) {
			} catch (Exception e) {
				reportError(e);
			}
	}

	public static void setBacklight(boolean state) {
		DeviceControl.setLights(0, state ? 100 : 0);
	}

	public static final int nextRandom() {
		int r = random.nextInt();
		// ~r maps negatives onto non-negatives without overflow: -1 becomes 0 and
		// Integer.MIN_VALUE becomes Integer.MAX_VALUE.
		if (r < 0)
			r = ~r;
		return r;
	}

	public static final byte[] loadBytesFromRms(String name) {
		byte[] result = emptyBytes;
		try {
			RecordStore rms = RecordStore.openRecordStore(name, true);
			try {
				// Only record 1 is read; saveBytesToRms recreates the store before its single
				// addRecord, and the first record of a new store gets id 1.
				result = rms.getRecord(1);
			} catch (InvalidRecordIDException e) {
			} // puste saved
			rms.closeRecordStore();
		} catch (Exception e) {
			reportErrorAt(e, "loadBytesFromRMS name=" + name);
		}
		return result;
	}

	public static final void saveBytesToRms(String name, byte[] bytes) {
		try {
			try {
				// Deleting first keeps the store at one record; a missing store is ignored, other
				// failures are reported but the write is still tried.
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException e) {
			} catch (Exception e) {
				reportErrorAt(e, "writeBytesToRMS name=" + name + " len="
						+ bytes.length);
			}
			RecordStore rms = RecordStore.openRecordStore(name, true);
			try {
				rms.addRecord(bytes, 0, bytes.length);
			} finally {
				// Closes the store even when addRecord throws.
				rms.closeRecordStore();
			}
		} catch (Exception e) {
			reportErrorAt(e, "writeBytesToRMS name=" + name);
		}
	}

	public static void loadLocales(InputStream in) throws Exception {
		// wpierw wczytujemy wszystkie bajty z 'in' do pamięci i zamykamy strumień
		DataInputStream dis = new DataInputStream(in);
		// The stream starts with an int byte count followed by that many payload bytes, all read
		// into memory before parsing.
		byte[] data = new byte[dis.readInt()];
		dis.readFully(data);
		dis.close();
		dis = new DataInputStream(new ByteArrayInputStream(data));
		// Payload layout: a short count, that many key strings, an unsigned byte locale count,
		// that many locale names, then one block of count values per locale.
		int cnt = dis.readShort();
		String[] defaultKeys = new String[cnt];
		readStrings(dis, defaultKeys);
		String microLocale = System.getProperty("microedition.locale");
		// A device without the property matches no locale.
		if (microLocale == null)
			microLocale = "";
		// Keeps only the language part, so "pl-PL" becomes "pl".
		int microseparator = microLocale.indexOf('-');
		if (microseparator >= 0)
			microLocale = microLocale.substring(0, microseparator);
		int locales = dis.readUnsignedByte();
		int index = 0;
		for (int i = 0; i < locales; i++) {
			String s = dis.readUTF();
			// The last matching name wins; with no match index stays 0, the first locale's block.
			if (s.equals(microLocale))
				index = i;
		}
		String[] valuesToLocalize = new String[cnt];
		// Blocks 0 to index are read into the same array, each overwriting the previous; for index
		// 2 three blocks are read and later blocks stay unread.
		for (int i = 0; i <= index; i++)
			readStrings(dis, valuesToLocalize);
		strings = new Hashtable();
		// Key i maps to value i; a repeated key keeps its later value.
		for (int i = 0; i < valuesToLocalize.length; i++)
			strings.put(defaultKeys[i], valuesToLocalize[i]);
	}

	private static final void readStrings(DataInputStream dis, String[] dst)
			throws Exception {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = dis.readUTF();
		}
	}

	public static String localize(String key) {
		if (strings == null)
			throw new IllegalStateException(
					"zawołano metodę localize bez uprzedniego zainicjalizowania metodą initLocales");
		Object value = strings.get(key);
		// A missing key throws instead of falling back to the key text.
		if (value == null)
			throw new IllegalArgumentException(
					"Nie istnieje taki klucz do przetłumaczenia: \"" + key + "\"");
		return (String) value;
	}
}
