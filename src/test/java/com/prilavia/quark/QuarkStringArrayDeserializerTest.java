/*
 * Tests the string array deserializer over buffers built by serialize, which writes each string as
 * a native-order short length followed by one byte per char. deserializer places those bytes after
 * OFF filler bytes and inits with their exact length, so reads must honour both offset and length.
 * The tests read by next, peek and skip lengths, read into other string holders and raw memory,
 * read an element of 32766 high bytes, and check both failures: NoSuchElementException at the
 * exact end of the data, IndexOutOfBoundsException for a truncated element.
 */
package com.prilavia.quark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/**
 * Strings are serialized as a 2 byte length followed by that many one byte chars; every array here
 * starts at a non-zero offset behind junk bytes.
 */
class QuarkStringArrayDeserializerTest {

	private static final int OFF = 6;

	/**
	 * ISO-8859-1 maps each char here to one byte, so the short prefix is both the char count and
	 * the byte count; the absolute get copies bytes 0 up to the write position without moving it.
	 */
	private static byte[] serialize(final String... strings) {
		final ByteBuffer bb = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
		for (final String s : strings) {
			bb.putShort((short)s.length()).put(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		final byte[] bytes = new byte[bb.position()];
		bb.get(0, bytes);
		return bytes;
	}

	/** A buffer holding junk up to OFF, then the serialized strings. */
	private static IOBuffer write(final byte[] serialized) {
		final IOBuffer buf = IOBuffer.create(64);
		for (int i = 0; i < OFF; i++) {
			buf.getBufferUnsafe().put((byte)0x33);
		}
		buf.getBufferUnsafe().put(serialized);
		return buf;
	}

	private static QuarkStringArrayDeserializer deserializer(final String... strings) {
		final byte[] serialized = serialize(strings);
		// Passing the exact serialized length means any read beyond the last element falls outside
		// the array.
		return QuarkStringArrayDeserializer.create().init(write(serialized), OFF, serialized.length);
	}

	@Test
	void readsStringsAtNonZeroOffsetAndCopiesTheWholeArray() {
		final QuarkStringArrayDeserializer d = deserializer("ab", "", "xyz");
		assertEquals("ab", d.next());
		assertEquals("", d.next());
		assertEquals("xyz", d.next());
		assertFalse(d.hasNext());

		final byte[] expected = serialize("ab", "", "xyz");
		final byte[] bytes = new byte[12];
		// The three strings take (2 + 2) + (2 + 0) + (2 + 3) = 11 bytes, and getTo copies them
		// raw, prefixes included, to indexes 1 to 11.
		assertEquals(11, d.getTo(bytes, 1));
		assertArrayEquals(expected, Arrays.copyOfRange(bytes, 1, 12));

		final IOBuffer dst = IOBuffer.create(16);
		// The copy into dst starts at byte 2, so the same 11 bytes occupy bytes 2 to 12.
		assertEquals(11, d.getTo(dst, 2));
		final byte[] copied = new byte[11];
		dst.getBufferUnsafe().get(2, copied);
		assertArrayEquals(expected, copied);
	}

	@Test
	void peekLeavesTheCursorWhileSkipAdvances() {
		final QuarkStringArrayDeserializer d = deserializer("ab", "cde", "f");
		// Passing false peeks: the same length comes back twice and the cursor stays put, so next
		// still reads "ab".
		assertEquals(2, d.nextLength(false));
		assertEquals(2, d.nextLength(false));
		assertEquals("ab", d.next());
		// With no argument, nextLength returns 3 and also skips past "cde", so the next read
		// yields "f".
		assertEquals(3, d.nextLength());
		assertEquals("f", d.next());
	}

	@Test
	void nextIntoQuarkStringXStringAndMemory() {
		final QuarkStringArrayDeserializer d = deserializer("hello", "hi", "abc");
		final QuarkString qs = new QuarkString();
		// Returns the bytes consumed, prefix included.
		assertEquals(7, d.nextInto(qs));
		assertEquals("hello", qs.toString());

		final XString xs = new XString();
		// "hi" consumes 2 + 2 = 4 bytes, leaving only "abc".
		d.nextInto(xs);
		assertEquals("hi", xs.toString());

		final IOBuffer dst = IOBuffer.create(8);
		// The return of 5 counts the 2-byte prefix, but only the three chars are written at bytes
		// 4 to 6, so byte 7 stays 0.
		assertEquals(5, d.nextInto(dst.getNativeAddress(), 4));
		final byte[] copied = new byte[4];
		dst.getBufferUnsafe().get(4, copied);
		assertArrayEquals(new byte[] {'a', 'b', 'c', 0}, copied);
		assertFalse(d.hasNext());
	}

	@Test
	void longestElementOfHighBytesIsReadWholeAndTheNextFollows() {
		// The array starts 32768 bytes in, so a cursor that ran backwards would still read this buffer.
		final int off = 32768;
		// The buffer ends exactly after the data: the offset, one 2-byte prefix with 32766 bytes,
		// then a 2-byte prefix with one byte.
		final IOBuffer buf = IOBuffer.create(off + 2 + 32766 + 3);
		buf.getBufferUnsafe().position(off);
		// 32766 is the largest length used here; each 0xE9 byte is expected to read back as the
		// single char U+00E9.
		buf.getBufferUnsafe().putShort((short)32766);
		for (int i = 0; i < 32766; i++) {
			buf.getBufferUnsafe().put((byte)0xE9);
		}
		buf.getBufferUnsafe().putShort((short)1).put((byte)'z');
		// The data length, 2 + 32766 + 3 = 32771, covers both elements and nothing more.
		final QuarkStringArrayDeserializer d = QuarkStringArrayDeserializer.create().init(buf, off, 2 + 32766 + 3);
		assertEquals("\u00e9".repeat(32766), d.next());
		assertEquals("z", d.next());
		assertFalse(d.hasNext());
	}

	@Test
	void endOfDataThrowsNoSuchElement() {
		final QuarkStringArrayDeserializer d = deserializer("a");
		d.next();
		assertThrows(NoSuchElementException.class, d::next);
		assertThrows(NoSuchElementException.class, d::nextLength);
		assertThrows(NoSuchElementException.class, () -> d.nextInto(new QuarkString()));
	}

	@Test
	void truncatedElementsThrowIndexOutOfBounds() {
		// The length prefix says 10, but only 3 bytes follow it.
		final IOBuffer tooLong = write(serialize("abc"));
		// The prefix at OFF now claims 10 bytes, while the data length of 5 holds only the 2-byte
		// prefix and 3 chars.
		tooLong.getBufferUnsafe().putShort(OFF, (short)10);
		final QuarkStringArrayDeserializer d = QuarkStringArrayDeserializer.create().init(tooLong, OFF, 5);
		assertThrows(IndexOutOfBoundsException.class, d::next);

		// One whole element, then a single byte where the next 2 byte prefix should be.
		final QuarkStringArrayDeserializer noPrefix = QuarkStringArrayDeserializer.create().init(write(serialize("ab", "c")), OFF, 5);
		// "ab" uses 4 of the 5 bytes, leaving one byte of the 2-byte prefix of "c".
		assertEquals("ab", noPrefix.next());
		assertThrows(IndexOutOfBoundsException.class, noPrefix::next);
	}

}
