/*
 * Serves pictures from a local HTTP server set up as the HTTP proxy, then checks in the emulator
 * how a picture is fetched, stored in a record store and shown on screen 11. It also checks that
 * LEFT and RIGHT move to neighbouring pictures, that a picture the server lacks leads to screen 9,
 * and that a picture becomes a message or is attached to a text and removed from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// картинки с сервера-стенда через прокси-настройку
public class PicturesTest {
	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and the proxy properties point HTTP requests at
		// that port.
		HttpServer server = PictureServer.start(0, new File("stubs/pictures"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		Phone.start("Application.jad");
	}

	@Test
	public void downloadedPictureIsShownStoredAndMarkedLoaded() throws Exception {
		Phone.open("Цветы");
		// The two flower entries have kinds 6 and 5; after the download the second turns into 6,
		// as checked at the end.
		assertArrayEquals(new int[] { 6, 5 }, ImageMenuScreen.itemKinds);
		Phone.choose("Весенние тюльпаны");
		Phone.awaitScreen(11);
		// No image is shown until FIRE; the wait then covers the download.
		assertNull(ImageMenuScreen.currentImage);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the picture", () -> ImageMenuScreen.currentImage != null);
		byte[] served = Files.readAllBytes(new File("stubs/pictures/tulips.jpg").toPath());
		// The stored bytes equal the served file exactly, with no re-encoding.
		assertArrayEquals(served, ImageMenuScreen.currentImage);
		RecordStore rs = RecordStore.openRecordStore("Mix_il_2_1", false);
		// The newest record has the id one below getNextRecordID.
		assertArrayEquals(served, rs.getRecord(rs.getNextRecordID() - 1));
		rs.closeRecordStore();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitScreen(3);
		// Back on menu screen 3, the downloaded entry now has kind 6 like the bundled one.
		assertArrayEquals(new int[] { 6, 6 }, ImageMenuScreen.itemKinds);
	}

	@Test
	public void leftAndRightSwipeToNeighbourPictures() throws Exception {
		Phone.open("Цветы", "Весенние тюльпаны"); // роза в ресурсах, тюльпаны с сервера
		Phone.awaitScreen(11);
		Phone.press(Canvas.RIGHT);
		// With two pictures, RIGHT from id 1 reaches id 0, and LEFT goes back to 1.
		Phone.waitFor("the next picture", () -> Phone.get("currentImageId") == 0);
		Phone.awaitScreen(11);
		assertNotNull("the bundled rose is here", ImageMenuScreen.currentImage);
		Phone.press(Canvas.LEFT);
		Phone.waitFor("the picture before", () -> Phone.get("currentImageId") == 1);
	}

	@Test
	public void pictureTheServerLacksEndsInScreen9() throws Exception {
		Phone.open("Еще картинки", "Пейзажи", "Горы");
		Phone.awaitScreen(11);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(9);
		// The failure screen's first line is string 19, and FIRE returns to the picture screen
		// with nothing loaded.
		assertEquals(BaseScreen.getString(19), Phone.lines()[0]);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(11);
		assertNull(ImageMenuScreen.currentImage);
	}

	@Test
	public void pictureOpensAsMessageAndIsAddedToAndRemovedFromAText() throws Exception {
		Phone.open("Цветы", "Роза для тебя");
		Phone.awaitScreen(11);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		assertEquals("Роза для тебя", ImageMenuScreen.messageText);
		assertNotNull(ImageMenuScreen.currentImage);

		// текст, затем "Добавить картинку": меню 3 с разделами картинок
		Phone.open("Тексты", "Праздники");
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		String text = ImageMenuScreen.messageText;
		Phone.press(Phone.LEFT_SOFT);
		// Row 1 of the text menu adds a picture and opens menu screen 3 listing only the picture
		// sections.
		Phone.select(1);
		Phone.awaitScreen(3);
		assertArrayEquals(new String[] { "Цветы", "Животные", "Пейзажи" }, ImageMenuScreen.itemLabels);
		Phone.choose("Цветы");
		Phone.choose("Роза для тебя");
		Phone.awaitScreen(11);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		// The text is kept and the picture attached, so both are set on screen 10.
		assertEquals(text, ImageMenuScreen.messageText);
		assertNotNull(ImageMenuScreen.currentImage);

		// "Убрать картинку" - предпоследняя строка
		Phone.press(Phone.LEFT_SOFT);
		// Row 2 removes the picture at once, keeping the text and staying on screen 10.
		Phone.select(2);
		assertNull(ImageMenuScreen.currentImage);
		assertEquals(text, ImageMenuScreen.messageText);
		assertEquals(10, BaseScreen.screenId);
	}
}
