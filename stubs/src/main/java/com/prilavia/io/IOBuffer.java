// Stand-in for the outside com.prilavia.io.IOBuffer (no registry serves it): only the members this project calls, doing the real work on native memory.
package com.prilavia.io;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * A direct buffer in native byte order plus static accessors reading native memory at an address
 * and offset.
 */
public final class IOBuffer {

	private static final Unsafe UNSAFE;
	private static final long BUFFER_ADDRESS_OFFSET;

	static {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe)field.get(null);
			BUFFER_ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
		}
		catch (final ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final ByteBuffer _buffer;
	private final long _address;

	private IOBuffer(final ByteBuffer buffer) {
		_buffer = buffer;
		_address = UNSAFE.getLong(buffer, BUFFER_ADDRESS_OFFSET);
	}

	/**
	 * Allocates a zeroed direct buffer of capacity bytes in native byte order.
	 */
	public static IOBuffer create(final int capacity) {
		return new IOBuffer(ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder()));
	}

	/**
	 * The backing direct buffer (native order); its contents live at getNativeAddress().
	 */
	public ByteBuffer getBufferUnsafe() {
		return _buffer;
	}

	public long getNativeAddress() {
		return _address;
	}

	/**
	 * Copies len bytes from srcAddr + srcOffset into this buffer at offset.
	 */
	public void putFrom(final int offset, final long srcAddr, final int srcOffset, final int len) {
		UNSAFE.copyMemory(srcAddr + srcOffset, _address + offset, len);
	}

	public static byte getByte(final long addr, final int offset) {
		return UNSAFE.getByte(addr + offset);
	}

	public static short getShort(final long addr, final int offset) {
		return UNSAFE.getShort(addr + offset);
	}

	public static int getInt(final long addr, final int offset) {
		return UNSAFE.getInt(addr + offset);
	}

	public static long getLong(final long addr, final int offset) {
		return UNSAFE.getLong(addr + offset);
	}

	public static float getFloat(final long addr, final int offset) {
		return UNSAFE.getFloat(addr + offset);
	}

	public static double getDouble(final long addr, final int offset) {
		return UNSAFE.getDouble(addr + offset);
	}

	public static char getChar(final long addr, final int offset) {
		return UNSAFE.getChar(addr + offset);
	}

	/**
	 * Copies lenBytes bytes.
	 */
	public static void getTo(final long addr, final int offset, final byte[] dst, final int dstOffset, final int lenBytes) {
		copyToArray(addr + offset, dst, dstOffset, lenBytes, Unsafe.ARRAY_BYTE_BASE_OFFSET, 1);
	}

	/**
	 * Copies nElems shorts; the typed overloads below likewise count elements, not bytes.
	 */
	public static void getTo(final long addr, final int offset, final short[] dst, final int dstOffset, final int nElems) {
		copyToArray(addr + offset, dst, dstOffset, nElems, Unsafe.ARRAY_SHORT_BASE_OFFSET, 2);
	}

	public static void getTo(final long addr, final int offset, final int[] dst, final int dstOffset, final int nElems) {
		copyToArray(addr + offset, dst, dstOffset, nElems, Unsafe.ARRAY_INT_BASE_OFFSET, 4);
	}

	public static void getTo(final long addr, final int offset, final long[] dst, final int dstOffset, final int nElems) {
		copyToArray(addr + offset, dst, dstOffset, nElems, Unsafe.ARRAY_LONG_BASE_OFFSET, 8);
	}

	public static void getTo(final long addr, final int offset, final float[] dst, final int dstOffset, final int nElems) {
		copyToArray(addr + offset, dst, dstOffset, nElems, Unsafe.ARRAY_FLOAT_BASE_OFFSET, 4);
	}

	public static void getTo(final long addr, final int offset, final double[] dst, final int dstOffset, final int nElems) {
		copyToArray(addr + offset, dst, dstOffset, nElems, Unsafe.ARRAY_DOUBLE_BASE_OFFSET, 8);
	}

	public static void getTo(final long addr, final int offset, final char[] dst, final int dstOffset, final int nElems) {
		copyToArray(addr + offset, dst, dstOffset, nElems, Unsafe.ARRAY_CHAR_BASE_OFFSET, 2);
	}

	/**
	 * Copies len bytes from srcAddr + srcOffset to dstAddr + dstOffset.
	 */
	public static void copy(final long srcAddr, final int srcOffset, final long dstAddr, final int dstOffset, final int len) {
		UNSAFE.copyMemory(srcAddr + srcOffset, dstAddr + dstOffset, len);
	}

	private static void copyToArray(final long src, final Object dst, final int dstOffset, final int n, final int baseOffset, final int size) {
		UNSAFE.copyMemory(null, src, dst, baseOffset + (long)dstOffset * size, (long)n * size);
	}

}
