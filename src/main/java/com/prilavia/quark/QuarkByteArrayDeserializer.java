/*
 * Exposes a run of bytes at a native address as a byte iterator and copies them in bulk to a byte
 * array, a raw address or an IOBuffer. Instances come only from create and are reused by calling
 * init, which rewinds the cursor. next, toFirst and iterator all act on the single _index, so
 * iterator hands back this object.
 */
package com.prilavia.quark;

import com.prilavia.lang.XByteIterator;

import java.util.NoSuchElementException;

public final class QuarkByteArrayDeserializer implements XByteIterator {

	private QuarkByteArrayDeserializer() {
	}

	public static final QuarkByteArrayDeserializer create() {
		return new QuarkByteArrayDeserializer();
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
	public final byte next() {
		// Throws NoSuchElementException once _index reaches _nelem, rather than reading past the
		// run.
		if (_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		return com.prilavia.io.IOBuffer.getByte(_addr, _offset + _index++ * 1);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public XByteIterator toFirst() {
		_index = 0;
		return this;
	}

	public final QuarkByteArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		this._nelem = len;
		this._index = 0;
		return this;
	}
	
	public final QuarkByteArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
		return init(buffer.getNativeAddress(), offset, len);
	}
	
	public final int numElements() {
		return _nelem;
	}

	@Override
	public final int serializedLength() {
		return _nelem * 1;
	}

	@Override
	public final int getTo(final byte[] val, final int offset) {
		// Copies _nelem bytes, which equals serializedLength because each element is one byte. The
		// destination must have room from offset onward.
		com.prilavia.io.IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
		return serializedLength();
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
	public final XByteIterator iterator() {
		return toFirst();
	}
	
}
