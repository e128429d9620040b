// Stand-in for the outside com.prilavia.lang.XFloatIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XFloatIterator {
	boolean hasNext();
	float next();
	void remove();
	XFloatIterator toFirst();
	int serializedLength();
	int getTo(float[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XFloatIterator iterator();
}
