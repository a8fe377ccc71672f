/*
 * Checks the exit flow: the right soft key on the main menu opens confirmation screen 8 titled
 * with string 1, and the right soft key there answers no and returns to menu 3. Choosing the exit
 * item and pressing FIRE answers yes, reaches screen 7 and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
		Phone.start("Application.jad");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitScreen(8);
		assertEquals(BaseScreen.getString(1), Phone.field("titleText"));
		Phone.press(Phone.RIGHT_SOFT); // Нет
		Phone.awaitScreen(3);

		Phone.choose("Выход");
		Phone.awaitScreen(8);
		Phone.press(Canvas.FIRE); // Да
		Phone.waitFor("the MIDlet to end", () -> BaseScreen.screenId == 7
				&& MIDletBridge.getCurrentMIDlet() != Application.midlet);
		assertNotSame(Application.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
