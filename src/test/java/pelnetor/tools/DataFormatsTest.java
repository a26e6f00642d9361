/*
 * Builds TaggedData and DataTable inputs byte by byte and checks how they read back. Tags are read
 * by name and occurrence index after a binary prefix, with defaults and errors. Table values are
 * read by dotted key, with any letter case, as ints, fixed point longs, strings and arrays. A
 * table here is 11 zero bytes, a pool count, a byte 1 and length-prefixed pool strings. Then come
 * entries, each a count of key parts, that many pool indices, a type byte and its value.
 */
package pelnetor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules every data file rests on: TaggedData text records and binary DataTables. */
public class DataFormatsTest {

	@Test
	public void taggedDataReadsTagsByIndexAfterBinaryPrefix() {
		byte[] text = "<car><id>1</id><name> Red </name></car><car><id>2</id><name>Blue</name><price></price></car>"
				.getBytes();
		byte[] data = new byte[8 + text.length];
		// The text starts only after these 8 bytes, and tags are still found in it.
		byte[] head = {0, '2', ',', '1', 0, 9, 9, 9};
		System.arraycopy(head, 0, data, 0, 8);
		System.arraycopy(text, 0, data, 8, text.length);
		TaggedData tags = new TaggedData();
		tags.load(data);
		assertEquals(2, tags.countTag("car"));
		// Content is trimmed, so " Red " reads as "Red".
		assertEquals("Red", tags.getTagContent("name", 0));
		// The last argument is the occurrence index, so index 1 is the second id.
		assertEquals(2, tags.getTagInt("id", -1, 1));
		// There is no price at index 1 or 3, and each call returns the default it was given.
		assertEquals(5, tags.getTagInt("price", 5, 1));
		assertEquals(7, tags.getTagInt("price", 7, 3));
		// Asking past the last name returns null rather than throwing.
		assertNull(tags.getTagContent("name", 2));
	}

	@Test(expected = NumberFormatException.class)
	public void taggedDataRejectsNonNumericInt() {
		TaggedData tags = new TaggedData();
		tags.load("<id>x</id>".getBytes());
		tags.getTagInt("id", 0, 0);
	}

	@Test
	public void dataTableReadsTypedValuesByDottedKey() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[11]);
		String[] pool = {"basic", "FPS", "mv", "name", "lines"};
		out.writeInt(pool.length);
		out.writeByte(1);
		for (int i = 0; i < pool.length; i++) {
			out.writeByte(pool[i].length());
			out.writeBytes(pool[i]);
		}
		// Key "basic"."FPS" (pool 0 and 1), type 2, value bytes 0 and 20.
		out.write(new byte[] {2, 0, 1, 2, 0, 20});
		out.write(new byte[] {1, 2, 12});
		// 3 << 19 is 1.5 in fixed point; getInt truncates it to 1.
		out.writeLong(3L << 19);
		out.write(new byte[] {1, 3, 6, 0, 5});
		out.writeBytes("\"a\",b");
		// Key "lines", type 8: a count of 3, then the shorts 1, -2 and 7.
		out.write(new byte[] {1, 4, 8, 0, 3, 0, 1, -1, -2, 0, 7});
		DataTable table = new DataTable(bytes.toByteArray());
		assertEquals(20, table.getInt("Basic.fps"));
		assertEquals(3L << 19, table.getLong("mv"));
		assertEquals(1, table.getInt("mv"));
		// The plain 20 read with getLong comes back scaled to fixed point, as 20 << 20.
		assertEquals(20L << 20, table.getLong("basic.fps"));
		assertEquals("a", table.getString("name"));
		assertArrayEquals(new short[] {1, -2, 7}, table.getShortArray("lines"));
		assertArrayEquals(new long[] {1L << 20, -2L << 20, 7L << 20}, table.getLongArray("lines"));
		// Missing keys read as -911 for int and short; arrays come back null.
		assertEquals(-911, table.getInt("missing"));
		assertEquals(-911, table.getShort("missing"));
		assertNull(table.getIntArray("missing"));
	}

	@Test
	public void dataTableReadsPoolEntriesOf128BytesAndMore() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[11]);
		out.writeInt(2);
		out.writeByte(1);
		out.writeByte(4);
		out.writeBytes("name");
		StringBuffer text = new StringBuffer();
		while (text.length() < 200) {
			text.append("long text ");
		}
		// Written as a byte, 200 is -56 when signed, so this pool length has to be read unsigned.
		out.writeByte(200);
		out.writeBytes(text.toString());
		// Key pool 0 with type 11 and value 1, so the string is pool entry 1.
		out.write(new byte[] {1, 0, 11, 1});
		assertEquals(text.toString(), new DataTable(bytes.toByteArray()).getString("name"));
	}
}
