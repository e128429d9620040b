/*
 * Walks a serialized string array held in native memory, where each element is a 2-byte length
 * followed by that many single-byte chars, inside a region of _len bytes that starts at _addr plus
 * _offset. init sets the region and rewinds the cursor. next, nextLength and the nextInto forms
 * each get the length from readElementLength, which checks bounds, then decode or copy the bytes
 * and move _index past the element. getTo copies the whole raw region out, and toFirst or a new
 * init lets one instance be reused.
 */
package com.prilavia.quark;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;

import java.util.NoSuchElementException;

public final class QuarkStringArrayDeserializer implements QuarkStringIterator {

    /**
     * Native base address; every read adds _offset and then the cursor to it.
     */
    private long _addr;
    private int _offset;
    private int _len;
    /**
     * Byte cursor relative to _offset, not an element count; it grows by 2 plus the length of each
     * element read.
     */
    private int _index;

    private QuarkStringArrayDeserializer() {
    }

    public final static QuarkStringArrayDeserializer create() {
        return new QuarkStringArrayDeserializer();
    }

    final public boolean hasNext() {
        // Compares bytes, so it stays true while any byte of the region is unread.
        return (_index < _len);
    }

    /**
     * Checks that both the 2-byte header and the body fit in the region before anything reads
     * them. For example, with _len 10, _index 4 and a header of 5, 4+2+5=11 exceeds 10, so it
     * throws.
     */
    private short readElementLength() {
        if (_index + 2 > _len) {
            throw new IndexOutOfBoundsException("element length at index " + _index + " exceeds array length " + _len);
        }
        // Reads relative to _addr plus _offset, the same base getTo copies from, with _index added.
        final short len = IOBuffer.getShort(_addr, _offset + _index);
        // A header with its top bit set reads as a negative short and is rejected, so element
        // lengths run from 0 to 32767.
        if (len < 0 || _index + 2 + len > _len) {
            throw new IndexOutOfBoundsException("element of length " + len + " at index " + _index + " exceeds array length " + _len);
        }
        return len;
    }

    @Override
    final public String next() {
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        else {
            // each element is a 2 byte length followed by that many single byte chars
            final StringBuilder sb = new StringBuilder();
            final short len = readElementLength();
            final int strSerializedLength = len + 2;
            for (int i = 0; i < len; i++)        
                sb.append((char)(IOBuffer.getByte(_addr, _offset + _index+2+i) & 0xFF));
            _index += strSerializedLength;
            return sb.toString();
        }
    }

    @Override
    final public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public QuarkStringIterator toFirst() {
        _index = 0;
        return this;
    }

    /**
     * With advance false it only peeks: the cursor stays put, so a following next or nextInto
     * reads the same element.
     */
    public int nextLength(boolean advance) {
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }

        final short len = readElementLength();
        if (advance) {
            final int strSerializedLength = len + 2;
            _index += strSerializedLength;
        }
        return len;
    }

    @Override
    public int nextLength() {
        return this.nextLength(true);
    }

    public void nextInto(XString to) {
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        else {
            final short len = readElementLength();
            final int strSerializedLength = len + 2;
            // Passes one absolute address past the 2-byte header, while the other forms pass base
            // and offset separately.
            to.setValueFromMemory(_addr + _offset + _index + 2, len);
            _index += strSerializedLength;
        }
    }

    @Override
    public short nextInto(QuarkString to) {
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        else {
            final short len = readElementLength();
            final int strSerializedLength = len + 2;
            to.setFrom(_addr, _offset + _index+2, len);
            _index += strSerializedLength;
            // Returns the bytes consumed with the header included; a 3-char element returns 5.
            return (short)strSerializedLength;
        }
    }

    @Override
    public short nextInto(long addr, int offset) {
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        else {
            final short len = readElementLength();
            final int strSerializedLength = len + 2;
            IOBuffer.copy(_addr, _offset + _index+2, addr, offset, len);
            _index += strSerializedLength;
            return (short)strSerializedLength;
        }
    }

    /**
     * Rewinds the cursor; len is the region size in bytes, not the number of elements.
     */
    public final QuarkStringArrayDeserializer init(long addr, int offset, int len) {
        _addr = addr;
        _offset = offset;
        _len = len;
        _index = 0;
        return this;
    }

    public final QuarkStringArrayDeserializer init(IOBuffer buffer, int offset, int len) {
        return this.init(buffer.getNativeAddress(), offset, len);
    }

    public final int serializedLength() {
        return _len;
    }

    /**
     * Copies the raw bytes, headers included, and returns their count without moving the cursor.
     */
    public final int getTo(byte[] val, int offset) {
        IOBuffer.getTo(_addr, _offset, val, offset, _len);
        return _len;
    }

    public final int getTo(long addr, int offset) {
        IOBuffer.copy(_addr, _offset, addr, offset, _len);
        return _len;
    }

    public final int getTo(IOBuffer val, int offset) {
        val.putFrom(offset, _addr, _offset, _len);
        return _len;
    }

    /**
     * Rewinds and returns this same object, so two iterators taken from one deserializer share one
     * cursor.
     */
    public final QuarkStringIterator iterator() {
        return this.toFirst();
    }

}
