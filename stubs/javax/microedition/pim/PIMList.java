/* Stand-in for the JSR-75 PIM API (see PIM.java): a list of PIM items. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
