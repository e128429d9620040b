// Stand-in for the outside com.prilavia.lang.XBooleanIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XBooleanIterator {
	boolean hasNext();
	boolean next();
	void remove();
	XBooleanIterator toFirst();
	int serializedLength();
	int getTo(boolean[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XBooleanIterator iterator();
}
