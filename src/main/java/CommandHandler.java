/*
 * Handles the commands of the text entry box. OK on a phone-number box appends a recipient, with
 * the typed text as both name and phone and type 0, and requests list screen 12. OK on any other
 * box stores the text as the message and requests screen 10. Every command then shows the canvas
 * again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Команды окна ввода: номер адресата или текст сообщения.
 */
public class CommandHandler implements CommandListener {
	public void commandAction(Command c, Displayable d) {
		if (c == ImageMenuScreen.getOkCommand()) {
			String text = ImageMenuScreen.getTextBox().getString();
			// The mask strips modifier flags, so the box still counts as a phone-number box when
			// flags are set.
			if ((ImageMenuScreen.getTextBox().getConstraints() & TextField.CONSTRAINT_MASK) == TextField.PHONENUMBER) {
				// новый адресат
				ImageMenuScreen.contactNames = BaseScreen.appendString(ImageMenuScreen.contactNames, text);
				ImageMenuScreen.contactPhones = BaseScreen.appendString(ImageMenuScreen.contactPhones, text);
				ImageMenuScreen.contactTypes = BaseScreen.appendInt(ImageMenuScreen.contactTypes, 0);
				BaseScreen.nextScreen = 12;
			} else {
				ImageMenuScreen.messageText = text;
				BaseScreen.nextScreen = 10;
			}
		}
		// A command other than OK changes nothing and only returns to the canvas.
		Display.getDisplay(Application.midlet).setCurrent(Application.screen);
	}
}
