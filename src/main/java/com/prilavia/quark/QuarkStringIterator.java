/*
 * Extends string iteration with length peeks and copying elements into a QuarkString or raw
 * memory.
 */
package com.prilavia.quark;

import com.prilavia.lang.XStringIterator;

public interface QuarkStringIterator extends XStringIterator {
    int nextLength(boolean advance);
    int nextLength();
    short nextInto(QuarkString to);
    short nextInto(long addr, int offset);
}
