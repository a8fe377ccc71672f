/*
 * Stand-in for the JSR-75 PIM API, which no registry serves: only what RecordCleaner calls.
 * The phone book is the UTF-8 file named by the system property pim.contacts, one contact a
 * line: "Name|number|number...". A file that can't be read fails as a phone book that can't
 * be opened.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	public static PIM getInstance() {
		return new PIM();
	}

	public PIMList openPIMList(int type, int mode) throws PIMException {
		final Vector<Contact> contacts = new Vector<Contact>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(System.getProperty("pim.contacts")), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.trim().length() > 0) {
					contacts.add(new FileContact(line.split("\\|")));
				}
			}
		} catch (IOException | NullPointerException e) {
			throw new PIMException("phone book not readable: " + e);
		}
		return new ContactList() {
			public Enumeration<Contact> items() {
				return contacts.elements();
			}

			public void close() {
			}
		};
	}

	private static class FileContact implements Contact {
		private final String[] fields; // name, then the numbers

		FileContact(String[] fields) {
			this.fields = fields;
		}

		public int countValues(int field) {
			return field == TEL ? fields.length - 1 : 1;
		}

		public String getString(int field, int index) {
			return field == TEL ? fields[1 + index] : fields[0];
		}
	}
}
