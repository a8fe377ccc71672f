/*
 * Reads the device contact list read-only through JSR-75 and appends one row per telephone number
 * to three parallel arrays: the contact's formatted name, the number, and kind 1. A contact with
 * two numbers yields two rows with the same name. A PIMException propagates, and the list is
 * closed even when reading fails.
 */
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Чтение телефонной книги (JSR-75): по строке на каждый номер каждого контакта.
 */
public class RecordCleaner {
	public static void readContacts() throws PIMException {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(
				PIM.CONTACT_LIST, PIM.READ_ONLY);
		try {
			for (Enumeration e = list.items(); e.hasMoreElements();) {
				Contact contact = (Contact) e.nextElement();
				String name = contact.getString(Contact.FORMATTED_NAME, 0);
				for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
					ImageMenuScreen.itemLabels = BaseScreen.appendString(ImageMenuScreen.itemLabels, name);
					ImageMenuScreen.contactDetails = BaseScreen.appendString(ImageMenuScreen.contactDetails,
							contact.getString(Contact.TEL, i));
					ImageMenuScreen.itemKinds = BaseScreen.appendInt(ImageMenuScreen.itemKinds, 1); // значок телефонной книги
				}
			}
		} finally {
			list.close();
		}
	}
}
