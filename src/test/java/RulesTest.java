/*
 * Checks the rules the screens depend on. Texts end at the next separator, and their list captions
 * are ellipsized copies; wrapped lines fit the width and break at spaces, newlines or punctuation;
 * long captions get a trailing ellipsis within the list column. Palette PNGs are recoloured with
 * their chunk CRC rewritten, while other PNGs are left alone. The private wrapping method is
 * reached through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// правила, на которых стоят экраны: разбор данных, перенос строк, многоточие, окраска PNG
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Application.jad");
	}

	private static String[] wrap(String text, int width) throws Exception {
		// wrapText is private, so it is looked up by its (String, int, int) signature and called
		// with 1, the font index that the widths below are measured in.
		Method m = ImageMenuScreen.class.getDeclaredMethod("wrapText", String.class, int.class, int.class);
		m.setAccessible(true);
		return (String[]) m.invoke(null, text, width, 1);
	}

	@Test
	public void textsRunToTheNextSeparatorAndListTheirEllipsizedCopy() throws Exception {
		Phone.open("Тексты", "Праздники");
		// The section holds three texts; DOWN twice reaches the third, whose text stops before the
		// next separator.
		assertEquals(3, ImageMenuScreen.itemLabels.length);
		Phone.press(Canvas.DOWN, 2);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		assertEquals("С праздником весны! Тепла, цветов и улыбок.", ImageMenuScreen.messageText);
		Phone.open("Тексты", "Просто так");
		String label = ImageMenuScreen.itemLabels[1];
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		String text = ImageMenuScreen.messageText;
		assertTrue(text.startsWith("Доброе утро!") && text.endsWith("Обнимаю и жду встречи."));
		// The seven newlines inside the text are kept, not flattened.
		assertEquals("its inner lines stay", 7, text.length() - text.replace("\n", "").length());
		// The list caption is exactly the ellipsized message text.
		assertEquals(ImageMenuScreen.ellipsizeText(text), label);
	}

	@Test
	public void wrappedLinesFitAndBreakAtSpacesNewlinesOrPunctuation() throws Exception {
		String text = "Пусть сбудутся все мечты и желания\nи будет весело";
		String[] lines = wrap(text, 100);
		for (int i = 0; i < lines.length; i++) {
			// Each line must fit 100 pixels in font 1.
			assertTrue(lines[i], BaseScreen.stringWidth(lines[i], 1) <= 100);
		}
		// Joining with spaces restores the input with its newline as a space, so wrapping drops
		// only break characters and loses no word.
		assertEquals(text.replace('\n', ' '), String.join(" ", lines));
		// The newline forces a break, so the last line starts right after it.
		assertEquals("и будет весело", lines[lines.length - 1]);

		String[] parts = wrap("friend.name.with.dots@images.example", 100);
		// With no spaces, the break falls after a dot or @, and joining with no separator restores
		// the whole string, so those characters stay on their line.
		assertTrue(parts[0], parts[0].endsWith(".") || parts[0].endsWith("@"));
		assertEquals("friend.name.with.dots@images.example", String.join("", parts));
	}

	@Test
	public void longCaptionsGetAnEllipsisWithinTheListColumn() {
		// The list column is the width of icon 23 less 8 pixels.
		int column = BaseScreen.iconWidth(23) - 8;
		String cut = ImageMenuScreen.ellipsizeText("Пусть сбудутся все мечты и желания этого года");
		// The cut ends in three dots with no space before them and fits the column in font 2.
		assertTrue(cut, cut.endsWith("...") && !cut.endsWith(" ..."));
		assertTrue(BaseScreen.stringWidth(cut, 2) <= column);
		assertEquals("Море", ImageMenuScreen.ellipsizeText("Море"));
		// Only the first line counts: text after a newline is dropped, with no ellipsis.
		assertEquals("Море", ImageMenuScreen.ellipsizeText("Море\nи горы"));
	}

	@Test
	public void paletteIsTintedAndItsCrcRewrittenOtherPngsStay() throws Exception {
		byte[] png = BaseScreen.loadResource(28); // палитра из одного серого 0x80
		byte[] tinted = ImageMenuScreen.tintPng(png);
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the chunk
		// type.
		int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
		int c = BaseScreen.tintColor;
		// Each channel becomes the tint channel scaled by 0x80/0xff: for tint 0x3060a0, red
		// 48*128/255 is 24, green 96 gives 48, and blue 160 gives 80.
		assertArrayEquals(new byte[] { (byte) (((c >> 16) & 0xff) * 0x80 / 0xff), (byte) (((c >> 8) & 0xff) * 0x80 / 0xff),
				(byte) ((c & 0xff) * 0x80 / 0xff) }, java.util.Arrays.copyOfRange(tinted, plte + 4, plte + 7));
		CRC32 crc = new CRC32();
		// The CRC covers the 4-byte type plus the 3 bytes of one palette entry, and the stored CRC
		// follows at plte+7.
		crc.update(tinted, plte, 4 + 3);
		assertEquals(crc.getValue(), readUInt(tinted, plte + 7));

		ByteArrayOutputStream rgb = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", rgb);
		// An RGB PNG has no palette, so tintPng returns null and getIcon keeps the original bytes.
		assertNull(ImageMenuScreen.tintPng(rgb.toByteArray()));
	}

	private static long readUInt(byte[] b, int pos) {
		// Big-endian unsigned read; the first byte is widened to long, so a set top bit does not
		// make the value negative.
		return ((b[pos] & 0xffL) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}
}
