/*
 * Reads chars stored two bytes each at a native address, either one at a time through next or in
 * bulk into a char array, byte array, raw address or IOBuffer. init binds a region and rewinds the
 * cursor. The reading methods share _index, and iterator rewinds it and returns this object.
 */
package com.prilavia.quark;

import com.prilavia.lang.XCharIterator;

import java.util.NoSuchElementException;

public final class QuarkCharArrayDeserializer implements XCharIterator {

	private QuarkCharArrayDeserializer() {
	}

	public static final QuarkCharArrayDeserializer create() {
		return new QuarkCharArrayDeserializer();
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
	public final char next() {
		if (_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// Element i sits at _offset + i*2; the post-increment reads the current element before
		// moving on.
		return com.prilavia.io.IOBuffer.getChar(_addr, _offset + _index++ * 2);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public XCharIterator toFirst() {
		_index = 0;
		return this;
	}

	public final QuarkCharArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		// len is a byte length, so it is halved to get the element count. An odd len such as 7
		// yields 3 chars, the last byte is ignored, and serializedLength becomes 6.
		this._nelem = len / 2;
		this._index = 0;
		return this;
	}
	
	public final QuarkCharArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
		return init(buffer.getNativeAddress(), offset, len);
	}
	
	public final int numElements() {
		return _nelem;
	}

	@Override
	public final int serializedLength() {
		return _nelem * 2;
	}

	@Override
	public final int getTo(final char[] val, final int offset) {
		// The count passed here is in chars, while the value returned is in bytes; for example,
		// copying 3 chars returns 6.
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
	public final XCharIterator iterator() {
		return toFirst();
	}
	
}
