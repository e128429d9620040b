/*
 * Reads dates stored as 8-byte long timestamps at a native address. It returns them either as raw
 * longs through nextAsTimestamp or wrapped in new Date objects through next. Instances are built
 * by create and rebound with init. Both next and nextAsTimestamp advance the same _index, so
 * mixing them walks one shared sequence; iterator rewinds that cursor and returns this object.
 */
package com.prilavia.quark;

import com.prilavia.lang.XDateIterator;

import java.util.Date;
import java.util.NoSuchElementException;

public final class QuarkDateArrayDeserializer implements XDateIterator {

	private QuarkDateArrayDeserializer() {
	}

	public static final QuarkDateArrayDeserializer create() {
		return new QuarkDateArrayDeserializer();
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
	public final Date next() {
		// Each call creates a new Date from the timestamp; nextAsTimestamp yields the same value
		// without creating an object.
		return new Date(nextAsTimestamp());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long nextAsTimestamp() {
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
	public XDateIterator toFirst() {
		_index = 0;
		return this;
	}

	public final QuarkDateArrayDeserializer init(final long addr, final int offset, final int len) {
		this._addr = addr;
		this._offset = offset;
		// len is in bytes and divided by 8; a len of 20 gives 2 dates, and the last 4 bytes are
		// not read.
		this._nelem = len / 8;
		this._index = 0;
		return this;
	}
	
	public final QuarkDateArrayDeserializer init(final com.prilavia.io.IOBuffer buffer, final int offset, final int len) {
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
	public final int getTo(final Date[] val, final int offset) {
		int n = 0;
		// Goes through iterator(), so the shared cursor is rewound and ends at _nelem. The Date
		// array receives one new object per element, while the return value is the byte length.
		for (final XDateIterator iterator = iterator(); iterator.hasNext(); ++n) {
			val[offset + n] = iterator.next();
		}
		return serializedLength();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTo(final long[] val, final int offset) {
		// Copies the raw timestamps without creating Date objects; the count passed is in
		// elements.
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
	public final XDateIterator iterator() {
		return toFirst();
	}
	
}
