// Stand-in for the outside com.prilavia.lang.XIntIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XIntIterator {
	boolean hasNext();
	int next();
	void remove();
	XIntIterator toFirst();
	int serializedLength();
	int getTo(int[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XIntIterator iterator();
}
