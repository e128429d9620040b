/*
 * Reads doubles stored eight bytes each at a native address, one at a time through next or in bulk
 * into a double array, byte array, raw address or IOBuffer. create supplies instances, and init
 * rebinds them to a new region and resets _index. next advances _index, and toFirst and iterator
 * rewind it; iterator returns this object.
 */
package com.prilavia.quark;

import com.prilavia.lang.XDoubleIterator;

import java.util.NoSuchElementException;

public final class QuarkDoubleArrayDeserializer implements XDoubleIterator {

	private QuarkDoubleArrayDeserializer() {
	}

	public static final QuarkDoubleArrayDeserializer create() {
		return new QuarkDoubleArrayDeserializer();
	}

	private long _addr;
	private int _offset;
	private int _nelem;
	private int _index;

	@Override
	public final boolean hasNext() {
		return _index < _nelem;
	}

	@Override
	public final double next() {
		if (_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// Element i sits at _offset + i*8; the post-increment reads the current element before
		// moving on.
		return com.prilavia.io.IOBuffer.getDouble(_addr, _offset + _index++ * 8);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public XDoubleIterator toFirst() {
		_index = 0;
		return this;
	}

	public final QuarkDoubleArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		// len counts bytes, so it is divided by 8; len 16 gives 2 elements, and any remainder
		// bytes are dropped.
		this._nelem = len / 8;
		this._index = 0;
		return this;
	}
	
	public final QuarkDoubleArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
		return init(buffer.getNativeAddress(), offset, len);
	}
	
	public final int numElements() {
		return _nelem;
	}

	@Override
	public final int serializedLength() {
		return _nelem * 8;
	}

	@Override
	public final int getTo(final double[] val, final int offset) {
		// The copy length is given in elements while the method reports bytes; for example, 2
		// doubles returns 16.
		com.prilavia.io.IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
		return serializedLength();
	}

	@Override
	public final int getTo(final byte[] val, final int offset) {
		final int len = serializedLength();
		com.prilavia.io.IOBuffer.getTo(_addr, _offset, val, offset, len);
		return len;
	}
	
	@Override
	public final int getTo(final long allocationAddress, final int offset) {
		final int len = serializedLength();
		com.prilavia.io.IOBuffer.copy(_addr, _offset, allocationAddress, offset, len);
		return len;
	}

	@Override
	public final int getTo(final com.prilavia.io.IOBuffer dst, final int offset) {
		final int len = serializedLength();
		dst.putFrom(offset, _addr, _offset, len);
		return len;
	}
	
	@Override
	public final XDoubleIterator iterator() {
		return toFirst();
	}
	
}
