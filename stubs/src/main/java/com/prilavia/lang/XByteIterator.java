// Stand-in for the outside com.prilavia.lang.XByteIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XByteIterator {
	boolean hasNext();
	byte next();
	void remove();
	XByteIterator toFirst();
	int serializedLength();
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XByteIterator iterator();
}
