/* Stand-in for the JSR-75 PIM API (see PIM.java): one phone book entry. */
package javax.microedition.pim;

public interface Contact {
	int FORMATTED_NAME = 105;
	int TEL = 115;

	int countValues(int field);

	String getString(int field, int index);
}
