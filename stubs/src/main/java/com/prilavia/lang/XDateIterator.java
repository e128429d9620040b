// Stand-in for the outside com.prilavia.lang.XDateIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XDateIterator {
	boolean hasNext();
	java.util.Date next();
	long nextAsTimestamp();
	void remove();
	XDateIterator toFirst();
	int serializedLength();
	int getTo(java.util.Date[] val, int offset);
	int getTo(long[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XDateIterator iterator();
}
