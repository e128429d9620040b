/*
 * Tests the deserializer for each primitive array type over an IOBuffer whose first OFF bytes are
 * filler. Each test writes values through the buffer's ByteBuffer, inits a deserializer with the
 * offset and byte length, reads with next until NoSuchElementException, then copies everything
 * with getTo into an array starting at index 1. getTo returns a byte count, not an element count:
 * 4 for four booleans, but also 4 for two chars and 16 for two longs. The ints test also covers
 * copies to a byte array and to another IOBuffer, and the longs test a copy to a native address.
 */
package com.prilavia.quark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Each primitive deserializer reads values written at a non-zero offset, by next and by getTo.
 */
class QuarkArrayDeserializerTest {

	/** Where the array starts; the bytes before it are junk, so ignoring the offset shows up. */
	private static final int OFF = 8;

	/**
	 * The filler loop advances the ByteBuffer's position to OFF, so the writer's relative puts
	 * land exactly where the deserializer is told the array starts.
	 */
	private static IOBuffer write(final Consumer<ByteBuffer> writer) {
		final IOBuffer buf = IOBuffer.create(64);
		final ByteBuffer bb = buf.getBufferUnsafe();
		for (int i = 0; i < OFF; i++) {
			bb.put((byte)0x55);
		}
		writer.accept(bb);
		return buf;
	}

	@Test
	void booleanReadsTrueOnlyForByteOne() {
		// Four one-byte values at OFF; the third, byte 2, checks that a non-zero byte other than 1
		// still reads as false.
		final IOBuffer buf = write(b -> b.put((byte)1).put((byte)0).put((byte)2).put((byte)1));
		final QuarkBooleanArrayDeserializer d = QuarkBooleanArrayDeserializer.create().init(buf, OFF, 4);
		assertEquals(true, d.next());
		assertEquals(false, d.next());
		assertEquals(false, d.next());
		assertEquals(true, d.next());
		assertThrows(NoSuchElementException.class, d::next);
		// getTo rewinds, so it yields every element although next has consumed them all.
		final boolean[] vals = new boolean[5];
		// The return is 4 bytes for four booleans; vals[0] is never written and stays false.
		assertEquals(4, d.getTo(vals, 1));
		assertArrayEquals(new boolean[] {false, true, false, false, true}, vals);
	}

	@Test
	void bytes() {
		final IOBuffer buf = write(b -> b.put((byte)-1).put((byte)0).put((byte)127));
		final QuarkByteArrayDeserializer d = QuarkByteArrayDeserializer.create().init(buf, OFF, 3);
		assertEquals((byte)-1, d.next());
		assertEquals((byte)0, d.next());
		assertEquals((byte)127, d.next());
		assertThrows(NoSuchElementException.class, d::next);
		final byte[] vals = new byte[4];
		// Three bytes are copied to indexes 1 to 3, leaving index 0 at its default 0.
		assertEquals(3, d.getTo(vals, 1));
		assertArrayEquals(new byte[] {0, -1, 0, 127}, vals);
	}

	@Test
	void chars() {
		final IOBuffer buf = write(b -> b.putChar('a').putChar('\u0416'));
		// The length 4 is in bytes: two chars of 2 bytes each.
		final QuarkCharArrayDeserializer d = QuarkCharArrayDeserializer.create().init(buf, OFF, 4);
		assertEquals('a', d.next());
		assertEquals('\u0416', d.next());
		assertThrows(NoSuchElementException.class, d::next);
		final char[] vals = new char[3];
		// The return is 4 bytes, although only two chars are copied.
		assertEquals(4, d.getTo(vals, 1));
		assertArrayEquals(new char[] {0, 'a', '\u0416'}, vals);
	}

	@Test
	void shorts() {
		final IOBuffer buf = write(b -> b.putShort((short)-2).putShort(Short.MAX_VALUE));
		final QuarkShortArrayDeserializer d = QuarkShortArrayDeserializer.create().init(buf, OFF, 4);
		assertEquals((short)-2, d.next());
		assertEquals(Short.MAX_VALUE, d.next());
		assertThrows(NoSuchElementException.class, d::next);
		final short[] vals = new short[3];
		assertEquals(4, d.getTo(vals, 1));
		assertArrayEquals(new short[] {0, -2, Short.MAX_VALUE}, vals);
	}

	@Test
	void intsIncludingByteAndBufferCopies() {
		// Three ints and a short make 4 + 4 + 4 + 2 = 14 bytes after the filler.
		final IOBuffer buf = write(b -> b.putInt(7).putInt(-3).putInt(Integer.MAX_VALUE).putShort((short)9));
		// 14 bytes: the 2 trailing bytes are no whole int and are dropped.
		final QuarkIntArrayDeserializer d = QuarkIntArrayDeserializer.create().init(buf, OFF, 14);
		assertEquals(7, d.next());
		assertEquals(-3, d.next());
		assertEquals(Integer.MAX_VALUE, d.next());
		// hasNext is already false with 2 bytes left, since they cannot form an int.
		assertFalse(d.hasNext());
		assertThrows(NoSuchElementException.class, d::next);
		final int[] vals = new int[4];
		// The return is 12 bytes for three ints, so the two trailing bytes are neither read nor
		// copied.
		assertEquals(12, d.getTo(vals, 1));
		assertArrayEquals(new int[] {0, 7, -3, Integer.MAX_VALUE}, vals);

		final byte[] bytes = new byte[13];
		// The raw bytes go to indexes 1 to 12; the expected array puts the ints in native order at
		// 1, 5 and 9, so this assumes the writer's ByteBuffer also wrote in native order.
		assertEquals(12, d.getTo(bytes, 1));
		final ByteBuffer expected = ByteBuffer.allocate(13).order(ByteOrder.nativeOrder());
		expected.putInt(1, 7).putInt(5, -3).putInt(9, Integer.MAX_VALUE);
		assertArrayEquals(expected.array(), bytes);

		final IOBuffer dst = IOBuffer.create(32);
		// The copy starts at byte 4, putting the ints at 4, 8 and 12; the int at 16 = 4 + 12 stays
		// 0, showing nothing past the 12 bytes is written.
		assertEquals(12, d.getTo(dst, 4));
		assertEquals(7, dst.getBufferUnsafe().getInt(4));
		assertEquals(Integer.MAX_VALUE, dst.getBufferUnsafe().getInt(12));
		assertEquals(0, dst.getBufferUnsafe().getInt(16));
	}

	@Test
	void longsIncludingAddressCopy() {
		final IOBuffer buf = write(b -> b.putLong(Long.MIN_VALUE).putLong(42L));
		final QuarkLongArrayDeserializer d = QuarkLongArrayDeserializer.create().init(buf, OFF, 16);
		assertEquals(Long.MIN_VALUE, d.next());
		assertEquals(42L, d.next());
		assertThrows(NoSuchElementException.class, d::next);
		final long[] vals = new long[3];
		assertEquals(16, d.getTo(vals, 1));
		assertArrayEquals(new long[] {0, Long.MIN_VALUE, 42L}, vals);

		final IOBuffer dst = IOBuffer.create(32);
		// The copy goes to the raw memory address of dst starting at byte 8, so the two longs are
		// read back at 8 and 16 through its ByteBuffer.
		assertEquals(16, d.getTo(dst.getNativeAddress(), 8));
		assertEquals(Long.MIN_VALUE, dst.getBufferUnsafe().getLong(8));
		assertEquals(42L, dst.getBufferUnsafe().getLong(16));
	}

	@Test
	void floats() {
		final IOBuffer buf = write(b -> b.putFloat(1.5f).putFloat(-0.25f));
		final QuarkFloatArrayDeserializer d = QuarkFloatArrayDeserializer.create().init(buf, OFF, 8);
		assertEquals(1.5f, d.next());
		assertEquals(-0.25f, d.next());
		assertThrows(NoSuchElementException.class, d::next);
		final float[] vals = new float[3];
		assertEquals(8, d.getTo(vals, 1));
		assertArrayEquals(new float[] {0f, 1.5f, -0.25f}, vals);
	}

	@Test
	void doubles() {
		final IOBuffer buf = write(b -> b.putDouble(Math.PI).putDouble(-1e300));
		final QuarkDoubleArrayDeserializer d = QuarkDoubleArrayDeserializer.create().init(buf, OFF, 16);
		assertEquals(Math.PI, d.next());
		assertEquals(-1e300, d.next());
		assertThrows(NoSuchElementException.class, d::next);
		final double[] vals = new double[3];
		assertEquals(16, d.getTo(vals, 1));
		assertArrayEquals(new double[] {0d, Math.PI, -1e300}, vals);
	}

	@Test
	void datesAsDatesAndTimestamps() {
		final long t1 = 1_700_000_000_123L;
		// A negative timestamp, one day before the epoch, checks that dates before it read back
		// unchanged.
		final long t2 = -86_400_000L;
		final IOBuffer buf = write(b -> b.putLong(t1).putLong(t2));
		final QuarkDateArrayDeserializer d = QuarkDateArrayDeserializer.create().init(buf, OFF, 16);
		assertEquals(new Date(t1), d.next());
		// nextAsTimestamp consumes an element just as next does, but returns the stored long
		// without building a Date.
		assertEquals(t2, d.nextAsTimestamp());
		assertThrows(NoSuchElementException.class, d::next);
		final Date[] dates = new Date[3];
		assertEquals(16, d.getTo(dates, 1));
		// dates[0] is not written and stays null, the default for an object array.
		assertArrayEquals(new Date[] {null, new Date(t1), new Date(t2)}, dates);
		final long[] stamps = new long[3];
		assertEquals(16, d.getTo(stamps, 1));
		assertArrayEquals(new long[] {0, t1, t2}, stamps);
	}

}
