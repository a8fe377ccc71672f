/*
 * Shared base for the canvas screens. It loads the numbered interface strings once when the class
 * loads, and it keeps the static state that the frame loop and the screens share: current and next
 * screen, last key, frame counter, sizes and colours. It also supplies resource loading, array
 * helpers, text drawing per font, a cache of tinted icons and pictures, panel and scrollbar
 * drawing, and a CRC-32 for PNG chunks. A subclass implements enterState, updateState and
 * paintState; paint draws the state, then the soft key labels chosen with setCommands.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Общая часть экранов: состояние, строки, ресурсы, шрифты, значки и клавиши.
 */
public abstract class BaseScreen extends Canvas {
	/**
	 * nextScreen starts at 0, so the first frame enters screen 0; -1 means no switch is pending.
	 */
	public static int screenId = -1, nextScreen = 0; // текущий и следующий экран
	/**
	 * keyCode holds the last press mapped to a game action and is cleared after each frame;
	 * frameCount counts the frames since the current screen was entered, starting at 0.
	 */
	public static int keyCode, frameCount;
	public static int screenWidth, screenHeight, contentHeight; // над полосой подписей клавиш
	public static int textColor = 0xffe080, tintColor = 0x3060a0;
	public static int clipFlag;
	public static String[] labelTexts; // строки интерфейса, затем тексты и подписи
	public static int[] variantIndex = new int[0];
	public static int[] charSpacing = { 0, 0, 0 }; // доп. интервал по шрифтам

	/**
	 * Index 0 holds no font, so only font numbers 1 (small plain) and 2 (medium bold) can be used.
	 */
	private static Font[] fonts = { null,
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
	/**
	 * Keys are Integer ids; entries stay until freeMemory clears them.
	 */
	private static Hashtable images = new Hashtable(); // значки и картинки по номеру ресурса
	/**
	 * -1 hides that soft key label.
	 */
	private static int leftCommand = -1, rightCommand = -1;
	/**
	 * Result of the last crcUpdate, read back by crcValue.
	 */
	private static int crc;

	static {
		// строки интерфейса: ресурс 0, по строке на номер
		String table = decodeText(loadResource(0));
		// Splitting on '\n' keeps empty entries so ids stay aligned: "A\n\nB" gives "A", "" and
		// "B" as ids 0 to 2, and a trailing newline adds no empty last entry. A missing resource
		// makes decodeText return an empty string, so the table comes out empty.
		labelTexts = new String[0];
		for (int pos = 0; pos < table.length();) {
			int end = table.indexOf('\n', pos);
			if (end < 0) {
				end = table.length();
			}
			labelTexts = appendString(labelTexts, table.substring(pos, end));
			pos = end + 1;
		}
	}

	protected BaseScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Leaves room for one soft key line in font 2 plus 4 pixels; a 320-pixel screen with an
		// 18-pixel font gets 298.
		contentHeight = screenHeight - fontHeight(2) - 4;
	}

	public abstract void enterState();

	public abstract void updateState();

	public abstract void paintState(Graphics g);

	protected void paint(Graphics g) {
		paintState(g);
		// paintState may narrow the clip, and resetting it lets the labels at the bottom edge
		// draw.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(textColor);
		if (leftCommand >= 0) {
			drawText(g, getString(leftCommand), 2, screenHeight - 2,
					Graphics.BOTTOM | Graphics.LEFT, 2);
		}
		if (rightCommand >= 0) {
			drawText(g, getString(rightCommand), screenWidth - 2,
					screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 2);
		}
	}

	// левая подэкранная клавиша - выбор, правая остается -7
	protected void keyPressed(int code) {
		// The left soft key -6 acts as FIRE, and the right soft key -7 is passed through
		// unchanged.
		if (code == -6) {
			keyCode = FIRE;
		} else if (code == -7) {
			keyCode = -7;
		} else {
			try {
				// Other codes become game actions; a code the device rejects becomes 0, which
				// reads as no key.
				keyCode = getGameAction(code);
			} catch (IllegalArgumentException e) {
				keyCode = 0;
			}
		}
	}

	public static void setCommands(int left, int right) {
		leftCommand = left;
		rightCommand = right;
	}

	public static String getString(int id) {
		// Ids index the table directly, so an id past its end throws
		// ArrayIndexOutOfBoundsException.
		return labelTexts[id];
	}

	// содержимое ресурса с номером id или null
	public static byte[] loadResource(int id) {
		try {
			// Resources are named by number at the jar root: id 28 is "/28".
			InputStream is = BaseScreen.class.getResourceAsStream("/" + id);
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies in 1 KB chunks until read reports the end of the stream.
			for (int n = is.read(buf); n > 0; n = is.read(buf)) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static String decodeText(byte[] data) {
		try {
			// Any failure, null data included, yields an empty string.
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// замена всех вхождений
	public static String replace(String text, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		// Appends the text before each match and then the replacement; pos skips past the match,
		// so inserted text is never rescanned: replace("a-b-c", "-", "+") gives "a+b+c".
		for (int i = text.indexOf(from); i >= 0; i = text.indexOf(from, pos)) {
			sb.append(text.substring(pos, i)).append(to);
			pos = i + from.length();
		}
		return sb.append(text.substring(pos)).toString();
	}

	// добавление в конец массива; null - пустой массив
	public static int[][][] appendMenu(int[][][] menus, int[][] menu) {
		// Every append helper returns a new array one element longer and leaves the passed one
		// unchanged, so callers must store the result: appendInt({4,5}, 6) gives {4,5,6}, and
		// appendInt(null, 6) gives {6}.
		int n = menus == null ? 0 : menus.length;
		int[][][] res = new int[n + 1][][];
		if (n > 0) {
			System.arraycopy(menus, 0, res, 0, n);
		}
		res[n] = menu;
		return res;
	}

	public static int[][] appendRow(int[][] rows, int[] row) {
		int n = rows == null ? 0 : rows.length;
		int[][] res = new int[n + 1][];
		if (n > 0) {
			System.arraycopy(rows, 0, res, 0, n);
		}
		res[n] = row;
		return res;
	}

	public static String[] appendString(String[] list, String s) {
		int n = list == null ? 0 : list.length;
		String[] res = new String[n + 1];
		if (n > 0) {
			System.arraycopy(list, 0, res, 0, n);
		}
		res[n] = s;
		return res;
	}

	public static int[] appendInt(int[] list, int v) {
		int n = list == null ? 0 : list.length;
		int[] res = new int[n + 1];
		if (n > 0) {
			System.arraycopy(list, 0, res, 0, n);
		}
		res[n] = v;
		return res;
	}

	// удаление элемента i
	public static String[] removeString(String[] list, int i) {
		// i must be in 0..length-1: removing 1 from {a,b,c} copies a, then copies c into slot 1,
		// giving {a,c}.
		String[] res = new String[list.length - 1];
		System.arraycopy(list, 0, res, 0, i);
		System.arraycopy(list, i + 1, res, i, res.length - i);
		return res;
	}

	public static int[] removeInt(int[] list, int i) {
		int[] res = new int[list.length - 1];
		System.arraycopy(list, 0, res, 0, i);
		System.arraycopy(list, i + 1, res, i, res.length - i);
		return res;
	}

	public static int fontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static int stringWidth(String s, int font) {
		return fonts[font].stringWidth(s);
	}

	public static int charWidth(char c, int font) {
		return fonts[font].charWidth(c);
	}

	public static void drawText(Graphics g, String s, int x, int y,
			int anchor, int font) {
		g.setFont(fonts[font]);
		g.drawString(s, x, y, anchor);
	}

	// значок из ресурса id (свои окрашиваются в tintColor); от 37 - картинка id - 37
	private static Image getIcon(int id) {
		// Cached images are reused; a failed load is not cached, so it is tried again on the next
		// call.
		Image icon = (Image) images.get(new Integer(id));
		if (icon == null) {
			byte[] data;
			// Ids from 37 up name pictures: id 40 loads picture 3 through
			// ImageMenuScreen.loadImage.
			if (id >= 37) {
				data = ImageMenuScreen.loadImage(id - 37, true);
			} else {
				data = loadResource(id);
				// tintPng returns null for a PNG it does not recolour, such as one without a
				// palette, and the untinted bytes are then used.
				byte[] tinted = data == null ? null : ImageMenuScreen.tintPng(data);
				if (tinted != null) {
					data = tinted;
				}
			}
			if (data == null) {
				return null;
			}
			try {
				icon = Image.createImage(data, 0, data.length);
			} catch (Exception e) {
				// Bytes that do not decode give null, so drawIcon draws nothing and the size
				// helpers return 0.
				return null;
			}
			images.put(new Integer(id), icon);
		}
		return icon;
	}

	public static void drawIcon(Graphics g, int id, int x, int y, int anchor) {
		Image icon = getIcon(id);
		if (icon != null) {
			g.drawImage(icon, x, y, anchor);
		}
	}

	// высота значка
	public static int iconSize(int id) {
		Image icon = getIcon(id);
		return icon == null ? 0 : icon.getHeight();
	}

	// ширина значка
	public static int iconWidth(int id) {
		Image icon = getIcon(id);
		return icon == null ? 0 : icon.getWidth();
	}

	// плашка под текстом, с полями 6 по бокам и 2 сверху и снизу
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		// The fill halves each tint channel, and the mask drops the bit that shifts in from the
		// next channel: 0x3060a0 becomes 0x183050.
		g.setColor((tintColor >> 1) & 0x7f7f7f);
		g.fillRoundRect(x - 6, y - 2, w + 12, h + 4, 8, 8);
		g.setColor(tintColor);
		// drawRoundRect spans width plus one pixel, so this outline rings the fill exactly one
		// pixel outside it on every side.
		g.drawRoundRect(x - 7, y - 3, w + 13, h + 5, 8, 8);
	}

	// полоса прокрутки у правого края x
	public static void drawScrollbar(Graphics g, int x, int y, int h, int pos,
			int visible, int total) {
		g.setColor(tintColor);
		g.fillRect(x - 3, y, 1, h);
		g.setColor(textColor);
		// Thumb offset and length scale by h/total: with h 100, total 20, pos 5 and visible 4, the
		// thumb starts at y+25 and is 20 pixels long; total must not be 0.
		g.fillRect(x - 4, y + pos * h / total, 3, visible * h / total);
	}

	// CRC-32 блока PNG
	public static void crcUpdate(byte[] data, int off, int len) {
		// Reflected CRC-32 with polynomial 0xedb88320, started from all ones and inverted at the
		// end, as PNG uses it over a chunk's type and data bytes.
		int c = 0xffffffff;
		for (int i = off; i < off + len; i++) {
			c ^= data[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
			}
		}
		crc = ~c;
	}

	/**
	 * Meaningful only after crcUpdate, and one value is shared by all callers.
	 */
	public static int crcValue() {
		return crc;
	}

	// картинка не разобралась: сбросить кэш значков
	public static void freeMemory() {
		// Drops every cached icon and picture; each is rebuilt on its next use.
		images.clear();
		System.gc();
	}
}
