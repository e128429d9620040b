// Stand-in for the outside com.prilavia.lang.XStringIterator (no registry serves it): only the members this project calls.
package com.prilavia.lang;

public interface XStringIterator {
	boolean hasNext();
	String next();
	void remove();
	XStringIterator toFirst();
}
