/*
 * Reads longs stored eight bytes each at a native address, one per call to next or copied in bulk
 * into a long array, byte array, raw address or IOBuffer. Instances come only from create and are
 * rebound by init, which also resets the cursor. next advances _index, and toFirst and iterator
 * reset it; iterator returns this object, so two iterations over one instance share position.
 */
package com.prilavia.quark;

import com.prilavia.lang.XLongIterator;

import java.util.NoSuchElementException;

public final class QuarkLongArrayDeserializer implements XLongIterator {

	private QuarkLongArrayDeserializer() {
	}

	public static final QuarkLongArrayDeserializer create() {
		return new QuarkLongArrayDeserializer();
	}

	private long _addr;
	private int _offset;
	private int _nelem;
	private int _index;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean hasNext() {
		return _index < _nelem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long next() {
		// Throws NoSuchElementException once every element has been read, rather than reading
		// beyond the region.
		if (_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		return com.prilavia.io.IOBuffer.getLong(_addr, _offset + _index++ * 8);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XLongIterator toFirst() {
		_index = 0;
		return this;
	}

	public final QuarkLongArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		// len counts bytes and is divided by 8; len 24 gives 3 longs, and leftover bytes below 8
		// are dropped.
		this._nelem = len / 8;
		this._index = 0;
		return this;
	}
	
	public final QuarkLongArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
		return init(buffer.getNativeAddress(), offset, len);
	}
	
	public final int numElements() {
		return _nelem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int serializedLength() {
		return _nelem * 8;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTo(final long[] val, final int offset) {
		// Copies _nelem longs but reports the byte size; for example, 3 longs returns 24.
		com.prilavia.io.IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
		return serializedLength();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTo(final byte[] val, final int offset) {
		final int len = serializedLength();
		com.prilavia.io.IOBuffer.getTo(_addr, _offset, val, offset, len);
		return len;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTo(final long allocationAddress, final int offset) {
		final int len = serializedLength();
		com.prilavia.io.IOBuffer.copy(_addr, _offset, allocationAddress, offset, len);
		return len;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTo(final com.prilavia.io.IOBuffer dst, final int offset) {
		final int len = serializedLength();
		dst.putFrom(offset, _addr, _offset, len);
		return len;
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public final XLongIterator iterator() {
		return toFirst();
	}
	
}
