// Stand-in for the outside com.prilavia.lang.XLongIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XLongIterator {
	boolean hasNext();
	long next();
	void remove();
	XLongIterator toFirst();
	int serializedLength();
	int getTo(long[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XLongIterator iterator();
}
