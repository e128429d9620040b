// Writes ints, dates and strings into native memory at a non-zero offset and reads them back with the
// Quark array deserializers. From the repo root, after `mvn -B package`:
//   java -cp target/classes examples/ReadQuarkArrays.java

import com.prilavia.io.IOBuffer;
import com.prilavia.quark.QuarkDateArrayDeserializer;
import com.prilavia.quark.QuarkIntArrayDeserializer;
import com.prilavia.quark.QuarkStringArrayDeserializer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ReadQuarkArrays {

	public static void main(final String[] args) {
		final IOBuffer buffer = IOBuffer.create(256);
		final ByteBuffer bb = buffer.getBufferUnsafe();

		// Ints: 4 bytes each, starting at offset 16.
		final int intOffset = 16;
		bb.position(intOffset);
		// Three ints take 12 bytes, so intLen is 12 and the dates start at offset 28.
		bb.putInt(42).putInt(-7).putInt(1_000_000);
		final int intLen = bb.position() - intOffset;

		// Dates: 8 byte millisecond timestamps.
		final int dateOffset = bb.position();
		// Two longs take 16 bytes, so dateLen is 16 and the strings start at offset 44.
		bb.putLong(0L).putLong(1_700_000_000_000L);
		final int dateLen = bb.position() - dateOffset;

		// Strings: a 2 byte length, then that many one byte chars.
		final int stringOffset = bb.position();
		// The empty string writes only its 2 byte length, so the strings take 7 + 2 + 7 = 16 bytes
		// and end at 60 of the 256.
		for (final String s : new String[] {"alpha", "", "quark"}) {
			bb.putShort((short)s.length()).put(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		final int stringLen = bb.position() - stringOffset;

		final QuarkIntArrayDeserializer ints = QuarkIntArrayDeserializer.create().init(buffer, intOffset, intLen);
		while (ints.hasNext()) {
			System.out.println("int    " + ints.next());
		}
		final QuarkDateArrayDeserializer dates = QuarkDateArrayDeserializer.create().init(buffer, dateOffset, dateLen);
		while (dates.hasNext()) {
			// The 0 timestamp prints as the epoch, 1970-01-01T00:00:00Z.
			System.out.println("date   " + dates.next().toInstant());
		}
		final QuarkStringArrayDeserializer strings = QuarkStringArrayDeserializer.create().init(buffer, stringOffset, stringLen);
		while (strings.hasNext()) {
			System.out.println("string \"" + strings.next() + "\"");
		}
	}

}
