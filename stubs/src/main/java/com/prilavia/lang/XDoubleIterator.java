// Stand-in for the outside com.prilavia.lang.XDoubleIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XDoubleIterator {
	boolean hasNext();
	double next();
	void remove();
	XDoubleIterator toFirst();
	int serializedLength();
	int getTo(double[] val, int offset);
	int getTo(byte[] val, int offset);
	int getTo(long allocationAddress, int offset);
	int getTo(com.prilavia.io.IOBuffer dst, int offset);
	XDoubleIterator iterator();
}
