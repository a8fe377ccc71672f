/*
 * Drives the menus in the emulator as a user would: opening submenus and going back with the right
 * soft key, the help and about screens, paging, scrolling and editing a text, and the site item.
 * Emulator messages are recorded, so a platform request for a web address can be seen. All tests
 * share one MIDlet started once, so each test first returns to the main menu through Phone.open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
	private static final Vector<String> messages = new Vector<String>(); // сообщения эмулятора

	@BeforeClass
	public static void start() throws Exception {
		// Every message the emulator reports is recorded by its text.
		Message.addListener((level, title, text, error) -> messages.add(text));
		Phone.start("Application.jad");
	}

	@Test
	public void submenusOpenAndRightSoftKeyGoesBack() throws Exception {
		Phone.open("Еще картинки");
		assertArrayEquals(new String[] { "Животные", "Пейзажи" }, ImageMenuScreen.itemLabels);
		Phone.press(Phone.RIGHT_SOFT);
		// menuId 0 is the top grid menu, so one right soft key from a submenu returns there.
		assertEquals(0, Phone.get("menuId"));
		Phone.choose("Еще");
		assertArrayEquals(new String[] { "Рассказать другу", "Сайт", "О программе" },
				ImageMenuScreen.itemLabels);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose("Цветы");
		assertArrayEquals(new String[] { "Роза для тебя", "Весенние тюльпаны" }, ImageMenuScreen.itemLabels);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.get("menuId"));
		// Submenus change only the menu shown; the screen stays 3 throughout.
		assertEquals(3, BaseScreen.screenId);
	}

	@Test
	public void helpAndAboutWithTheVersion() throws Exception {
		Phone.open("Помощь");
		Phone.awaitScreen(5);
		assertEquals(BaseScreen.getString(10), Phone.field("titleText"));
		// FIRE closes help and returns to menu screen 3.
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(3);
		Phone.choose("Еще");
		Phone.choose("О программе");
		Phone.awaitScreen(6);
		// The lines are joined because the text may be wrapped across several of them.
		assertTrue(String.join(" ", Phone.lines()).contains("Версия 1.2.0."));
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(3);
	}

	@Test
	public void textIsScrolledSwipedAndEdited() throws Exception {
		Phone.open("Тексты", "Просто так");
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		assertEquals("Привет! Думаю о тебе.", ImageMenuScreen.messageText);

		// вправо - соседний, длинный текст; листается вниз и обратно
		Phone.press(Canvas.RIGHT);
		// Switching texts takes frames, so the test waits for the new text before waiting for
		// screen 10 to settle.
		Phone.waitFor("the next text", () -> ImageMenuScreen.messageText.startsWith("Доброе утро!"));
		Phone.awaitScreen(10);
		Phone.press(Canvas.DOWN);
		// scrollY is a private field read through reflection.
		Phone.waitFor("scrolling down", () -> Phone.get("scrollY") > 0);
		Phone.press(Canvas.UP);
		Phone.waitFor("scrolling up", () -> Phone.get("scrollY") == 0);
		Phone.press(Canvas.LEFT);
		Phone.waitFor("the text before", () -> ImageMenuScreen.messageText.startsWith("Привет!"));
		Phone.awaitScreen(10);

		// левая клавиша - меню текста; последняя строка - правка
		Phone.press(Phone.LEFT_SOFT);
		// With the cursor on the first row, UP moves to the last row, which is the edit item.
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		TextBox box = ImageMenuScreen.getTextBox();
		assertEquals(box, Phone.display().getCurrent());
		assertEquals("Привет! Думаю о тебе.", box.getString());
		box.setString("Привет из теста");
		// OK is delivered straight to the display; CommandHandler stores the text, requests screen
		// 10 and shows the canvas again.
		Phone.display().commandAction(ImageMenuScreen.getOkCommand(), box);
		Phone.waitFor("the text again", () -> Phone.display().getCurrent() == Application.screen);
		Phone.awaitScreen(10);
		assertEquals("Привет из теста", ImageMenuScreen.messageText);
		// The edited text becomes the message and its first displayed line.
		assertEquals("Привет из теста", Phone.lines()[0]);

		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		ImageMenuScreen.getTextBox().setString("пропадет");
		// Back leaves the message unchanged and only returns to the canvas.
		Phone.display().commandAction(ImageMenuScreen.getBackCommand(), ImageMenuScreen.getTextBox());
		Phone.waitFor("the text again", () -> Phone.display().getCurrent() == Application.screen);
		assertEquals("Привет из теста", ImageMenuScreen.messageText);
	}

	@Test
	public void webSiteGoesToPlatformRequest() throws Exception {
		Phone.open("Еще");
		// Cleared just before choosing, so the only message expected is the one the site item
		// causes.
		messages.clear();
		Phone.choose("Сайт");
		Phone.waitFor("the host to be asked", () -> !messages.isEmpty());
		assertTrue(messages.get(0).endsWith("http://images.example/"));
		// The menu stays on screen 3 after the request.
		assertEquals(3, BaseScreen.screenId);
	}
}
