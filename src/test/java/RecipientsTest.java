/*
 * Builds the recipient list on screen 12 and sends through the test SMS centre, which writes each
 * message to the file named by the sms.outbox property. Every test starts with no recipients and
 * no outbox file, opens a text, and reaches the list from the text menu. The tests cover typing
 * and deleting numbers, taking numbers from the phone book, sending once per recipient, a failing
 * number, leaving while a send waits, and the tell-a-friend text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// адресаты, телефонная книга и отправка через стенд СМС-центра
public class RecipientsTest {
	private static File outbox;

	@BeforeClass
	public static void start() throws Exception {
		outbox = File.createTempFile("outbox", ".txt");
		// Set before the start so sending writes there; sent() reads the file back as UTF-8.
		System.setProperty("sms.outbox", outbox.getPath());
		Phone.start("Application.jad");
	}

	@Before
	public void noRecipients() {
		// Names start empty and the other two arrays null; the append helpers treat null as empty,
		// so either way clears the list. Deleting the file leaves only this test's messages in it.
		ImageMenuScreen.contactNames = new String[0];
		ImageMenuScreen.contactPhones = null;
		ImageMenuScreen.contactTypes = null;
		outbox.delete();
	}

	// первый текст, меню текста, "Отправить": список адресатов
	private static void openRecipients() throws Exception {
		Phone.open("Тексты", "Праздники");
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		Phone.press(Phone.LEFT_SOFT);
		// The first row of the text menu is Send, which opens list screen 12.
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(12);
	}

	private static void enterNumber(String number) throws Exception {
		Phone.choose("Ввести номер");
		// The number box opens prefilled with +7.
		assertEquals("+7", ImageMenuScreen.getTextBox().getString());
		ImageMenuScreen.getTextBox().setString(number);
		// OK on the phone-number box adds the number as both name and phone and returns to list
		// 12.
		Phone.display().commandAction(ImageMenuScreen.getOkCommand(), ImageMenuScreen.getTextBox());
		Phone.waitFor("the list again", () -> Phone.display().getCurrent() == Application.screen);
		Phone.awaitScreen(12);
	}

	private static String sent() throws Exception {
		return new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void numbersAreEnteredAndDeleted() throws Exception {
		openRecipients();
		// An empty list shows only the two entry rows; once there are recipients, Send comes first
		// and the numbers follow.
		assertArrayEquals(new String[] { "Ввести номер", "Найти в телефонной книге" }, ImageMenuScreen.itemLabels);
		enterNumber("+79990001122");
		enterNumber("+79990003344");
		assertArrayEquals(new String[] { "Отправить", "Ввести номер", "Найти в телефонной книге", "+79990001122",
				"+79990003344" }, ImageMenuScreen.itemLabels);
		// Choosing a number row deletes that recipient at once.
		Phone.choose("+79990001122");
		assertArrayEquals(new String[] { "+79990003344" }, ImageMenuScreen.contactPhones);
		Phone.choose("+79990003344");
		// Deleting the last recipient also drops the Send row.
		assertEquals(0, ImageMenuScreen.contactNames.length);
		assertArrayEquals(new String[] { "Ввести номер", "Найти в телефонной книге" }, ImageMenuScreen.itemLabels);
	}

	@Test
	public void phoneBookNumbersAreAddedOnce() throws Exception {
		openRecipients();
		Phone.choose("Найти в телефонной книге");
		Phone.awaitScreen(13);
		// The phone book yields one row per number, so a contact with two numbers appears twice.
		assertArrayEquals(new String[] { "Анна Петрова", "Анна Петрова", "Иван Сидоров" }, ImageMenuScreen.itemLabels);
		assertArrayEquals(new String[] { "+79161234567", "+79031112233", "+79267654321" },
				ImageMenuScreen.contactDetails);
		// Row 1 is the second number; the first FIRE shows hint string 36, the next one dismisses
		// it, and the third adds the number, confirmed by string 37.
		Phone.select(1);
		assertEquals(BaseScreen.getString(36), Phone.lines()[0]);
		Phone.press(Canvas.FIRE); // гасит подсказку
		Phone.press(Canvas.FIRE);
		assertEquals(BaseScreen.getString(37), Phone.lines()[0]);
		assertArrayEquals(new String[] { "+79031112233" }, ImageMenuScreen.contactPhones);
		Phone.press(Canvas.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitScreen(12);
		// Four rows on list 12: Send, the two entry rows and the added number, ending in kind 1,
		// the kind RecordCleaner gives phone-book rows.
		assertArrayEquals(new int[] { -1, -1, 1, 1 }, ImageMenuScreen.itemKinds);

		File empty = File.createTempFile("contacts", ".txt");
		// An empty contacts file makes the search show string 35, and FIRE returns to list 12; the
		// finally block restores the contacts path for the other tests.
		System.setProperty("pim.contacts", empty.getPath());
		try {
			Phone.choose("Найти в телефонной книге");
			Phone.awaitScreen(13);
			assertEquals(BaseScreen.getString(35), Phone.lines()[0]);
			Phone.press(Canvas.FIRE);
			Phone.awaitScreen(12);
		} finally {
			System.setProperty("pim.contacts", "stubs/contacts.txt");
		}
	}

	@Test
	public void messageGoesToEveryRecipient() throws Exception {
		openRecipients();
		enterNumber("+79990001122");
		enterNumber("+79990003344");
		Phone.choose("Отправить");
		Phone.awaitScreen(15);
		String text = ImageMenuScreen.messageText;
		// One entry per recipient in list order: a To line, the text and a blank line.
		assertEquals("To: +79990001122\n" + text + "\n\nTo: +79990003344\n" + text + "\n\n", sent());
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(12);

		// картинка как сообщение: ее адрес новой строкой
		outbox.delete();
		Phone.open("Цветы", "Роза для тебя");
		Phone.awaitScreen(11);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(10);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Canvas.FIRE);
		Phone.awaitScreen(12);
		Phone.choose("Отправить");
		Phone.awaitScreen(15);
		// A picture message carries its caption and then its address on a new line.
		String url = "http://images.example/free/-/rose/17/img.jpg";
		assertEquals("To: +79990001122\nРоза для тебя\n" + url + "\n\nTo: +79990003344\nРоза для тебя\n" + url
				+ "\n\n", sent());
	}

	@Test
	public void numberThatIsNoneFailsToSend() throws Exception {
		openRecipients();
		// +7 alone is not a number, so the send ends on failure screen 16 with string 39.
		enterNumber("+7");
		Phone.choose("Отправить");
		Phone.awaitScreen(16);
		assertEquals(BaseScreen.getString(39), Phone.lines()[0]);
	}

	@Test
	public void rightSoftKeyWhileSendingLeavesForTheList() throws Exception {
		// очередь СМС-центра - канал: отправка ждет, пока его не прочтут
		new ProcessBuilder("mkfifo", outbox.getPath()).start().waitFor();
		openRecipients();
		enterNumber("+79990001122");
		Phone.choose("Отправить");
		// Screen 14 stays up while the send blocks on the unread pipe, and the right soft key
		// returns to list 12.
		Phone.awaitScreen(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitScreen(12);
		// Reading the pipe lets the send finish; half a second later the app must still be on 12,
		// so a late finish does not change the screen.
		FileInputStream in = new FileInputStream(outbox);
		in.read(new byte[1000]);
		in.close();
		Thread.sleep(500);
		assertEquals(12, BaseScreen.screenId);
	}

	@Test
	public void tellAFriendPutsFriendUrlIntoTheMessage() throws Exception {
		Phone.open("Еще", "Рассказать другу");
		// Tell-a-friend opens the list directly, with a prepared message that holds the friend
		// address from the descriptor.
		Phone.awaitScreen(12);
		assertEquals("Посмотри поздравления и картинки для SMS: http://images.example/get", ImageMenuScreen.messageText);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitScreen(3);
	}
}
