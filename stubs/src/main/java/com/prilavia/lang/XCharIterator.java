// Stand-in for the outside com.prilavia.lang.XCharIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XCharIterator {
	boolean hasNext();
	char next();
	void remove();
	XCharIterator toFirst();
	int serializedLength();
	int getTo(char[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XCharIterator iterator();
}
