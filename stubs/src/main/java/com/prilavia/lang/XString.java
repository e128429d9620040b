// Stand-in for the outside com.prilavia.lang.XString (no registry serves it): only the members this project calls, copying from native memory.
package com.prilavia.lang;

public class XString {

	private String _value = "";

	/**
	 * Takes len one byte chars starting at the absolute address.
	 */
	public void setValueFromMemory(final long address, final int len) {
		final StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append((char)(com.prilavia.io.IOBuffer.getByte(address, i) & 0xFF));
		}
		_value = sb.toString();
	}

	@Override
	public String toString() {
		return _value;
	}

}
