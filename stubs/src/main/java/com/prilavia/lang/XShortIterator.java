// Stand-in for the outside com.prilavia.lang.XShortIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XShortIterator {
	boolean hasNext();
	short next();
	void remove();
	XShortIterator toFirst();
	int serializedLength();
	int getTo(short[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XShortIterator iterator();
}
