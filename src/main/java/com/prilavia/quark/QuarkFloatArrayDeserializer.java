/*
 * Reads floats stored four bytes each at a native address, one per call to next or in bulk into a
 * float array, byte array, raw address or IOBuffer. One instance from create is rebound by init,
 * which rewinds the cursor. next, toFirst and iterator all share _index, so iterator returns this
 * object rather than a fresh cursor.
 */
package com.prilavia.quark;

import com.prilavia.lang.XFloatIterator;

import java.util.NoSuchElementException;

public final class QuarkFloatArrayDeserializer implements XFloatIterator {

	private QuarkFloatArrayDeserializer() {
	}

	public static final QuarkFloatArrayDeserializer create() {
		return new QuarkFloatArrayDeserializer();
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
	public final float next() {
		if (_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// The offset of element i is _offset + i*4, and _index advances only after the read.
		return com.prilavia.io.IOBuffer.getFloat(_addr, _offset + _index++ * 4);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public XFloatIterator toFirst() {
		_index = 0;
		return this;
	}

	public final QuarkFloatArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		// len is a byte length divided by 4; len 10 gives 2 floats and serializedLength 8, so the
		// last 2 bytes are never read.
		this._nelem = len / 4;
		this._index = 0;
		return this;
	}
	
	public final QuarkFloatArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
		return init(buffer.getNativeAddress(), offset, len);
	}
	
	public final int numElements() {
		return _nelem;
	}

	@Override
	public final int serializedLength() {
		return _nelem * 4;
	}

	@Override
	public final int getTo(final float[] val, final int offset) {
		// The element count _nelem sizes the copy, while the byte length is returned; for example,
		// 2 floats returns 8.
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
	public final XFloatIterator iterator() {
		return toFirst();
	}
	
}
