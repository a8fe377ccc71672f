/* Stand-in for the JSR-75 PIM API (see PIM.java): the phone book. */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
