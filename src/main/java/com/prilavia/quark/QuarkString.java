package com.prilavia.quark;

import com.prilavia.io.IOBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Reusable holder for a string of one byte chars copied out of native memory; setFrom overwrites the
 * previous value, growing the backing array only when needed.
 */
public final class QuarkString {

	private byte[] _bytes = new byte[0];
	private int _len;

	/**
	 * The array only ever grows, so after a long value it stays large; _len, not _bytes.length,
	 * bounds the current value.
	 */
	public void setFrom(final long addr, final int offset, final int len) {
		if (len > _bytes.length) {
			_bytes = new byte[len];
		}
		IOBuffer.getTo(addr, offset, _bytes, 0, len);
		_len = len;
	}

	@Override
	public String toString() {
		// ISO-8859-1 maps each byte to the char of the same value.
		return new String(_bytes, 0, _len, StandardCharsets.ISO_8859_1);
	}

}
