/*
 * Reads a run of booleans stored one byte per element at a native address, either one at a time
 * through next or in bulk. Instances come only from create and are rebound to a new region by
 * init, so one object can be reused. The cursor lives in _index, which next advances and which
 * toFirst, iterator and init reset to zero. Because iterator returns this same object, it is not
 * an independent cursor.
 */
package com.prilavia.quark;

import com.prilavia.lang.XBooleanIterator;

import java.util.NoSuchElementException;

public final class QuarkBooleanArrayDeserializer implements XBooleanIterator {

	private QuarkBooleanArrayDeserializer() {
	}

	public static final QuarkBooleanArrayDeserializer create() {
		return new QuarkBooleanArrayDeserializer();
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
	public final boolean next() {
		if (_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// Only a byte equal to exactly 1 reads as true; 0, 2 or any other value reads as false.
		return com.prilavia.io.IOBuffer.getByte(_addr, _offset + _index++ * 1) == 1;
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
	public XBooleanIterator toFirst() {
		_index = 0;
		return this;
	}

	/**
	 * len is both the element count and the byte count, since each element takes one byte.
	 */
	public final QuarkBooleanArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		this._nelem = len;
		this._index = 0;
		return this;
	}
	
	public final QuarkBooleanArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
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
		return _nelem * 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTo(final boolean[] val, final int offset) {
		int n = 0;
		// Calling iterator() rewinds the shared cursor, so any iteration in progress is lost and
		// the cursor ends at _nelem after this loop. The return value is the byte length, which
		// equals the element count here.
		for (final XBooleanIterator iterator = iterator(); iterator.hasNext(); ++n) {
			val[offset + n] = iterator.next();
		}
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
	public final XBooleanIterator iterator() {
		return toFirst();
	}
	
}
