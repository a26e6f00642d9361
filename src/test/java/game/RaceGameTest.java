package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

import game.obj.Car;
import game.road.RoadTrackTest;
import pelnetor.io.ResourceStore;
import pelnetor.tools.DataTable;
import testsupport.Emulator;

/** Laps and standings, on the square road of RoadTrackTest. */
public class RaceGameTest {
	/**
	 * Fixed point one: track distances are in units of 2^20.
	 */
	static final long U = 1L << 20;

	@Test
	public void lapsAndStandings() throws Throwable {
		Emulator.call(getClass(), "laps");
	}

	/** The player and two opponents on the square road, the grid given as GameCanvas builds it. */
	static RaceGame race(int[] grid) throws Exception {
		// a car file and an opponent bitmap handed in; cfg palette -1 (none)
		ResourceStore.cacheBytes("/car", table(new String[] {"mv", "acc", "td", "action", "ac", "CarName"},
				new Object[] {new Integer(200), new Integer(5), new short[] {1}, new short[5], new short[5],
						new Integer(1)}));
		// Opponents need a bitmap, and an all-zero 4x4 paletted PNG is enough.
		ResourceStore.cacheBytes("/aicar1.png", png(4, 4));
		GameLabels host = new GameLabels(RoadTrackTest.squareLevel(),
				new DataTable(table(new String[] {"CColor"}, new Object[] {new Integer(-1)})), new String[] {"/car", "/car", "/car"},
				true, 0);
		host.grid = grid;
		RaceGame game = new RaceGame("demo");
		game.changeScreen(host, 20, 240, 300);
		game.road = RoadTrackTest.square();
		game.host = host;
		game.changeScreen(host, 40, 240, 300);
		return game;
	}

	public static void laps() throws Exception {
		// One lap and no time limit; 7 and 9 come back as the first value of a's and b's standings
		// rows.
		RaceGame game = race(new int[] {1, 0, 7, 5, 5, 9, 5, 5});
		GameLabels host = game.host;
		// advanceCars is not public, so reflection drives it without the game loop.
		Method advance = RaceGame.class.getDeclaredMethod("advanceCars", long.class, boolean.class);
		advance.setAccessible(true);
		Car a = game.cars[1];
		Car b = game.cars[2];
		// A car crosses the line when prevTrackDist is near this end and trackDist is just past 0.
		long end = game.road.length;

		// b crosses the line forward: one lap of 500 ms, the last of a 1-lap race
		move(b, end - 10 * U, 10 * U);
		advance.invoke(game, new Long(500), Boolean.TRUE);
		assertEquals(2, b.lap);
		assertEquals(500, b.bestLap);
		assertTrue(b.playerControlled);
		// a crosses it backward, then forward again: no lap
		move(a, 10 * U, end - 10 * U);
		advance.invoke(game, new Long(500), Boolean.TRUE);
		move(a, end - 10 * U, 10 * U);
		advance.invoke(game, new Long(500), Boolean.TRUE);
		// The backward crossing cancels the forward one, so a is still on lap 1 and still racing.
		assertEquals(1, a.lap);
		assertTrue(a.active);

		// a's time is estimated; rows sort by time, then the player goes last
		game.requestExit(2);
		assertEquals(2, game.exitCode);
		assertArrayEquals(new int[] {9, 500}, host.standings[0]);
		assertEquals(7, host.standings[1][0]);
		// Three 500 ms steps have passed, so a's estimated time must lie beyond 1500.
		assertTrue(host.standings[1][1] > 1500);
		// The player, with no time, is listed last as 0, 0.
		assertArrayEquals(new int[] {0, 0}, host.standings[2]);
	}

	@Test
	public void timedRace() throws Throwable {
		Emulator.call(getClass(), "timed");
	}

	public static void timed() throws Exception {
		// no laps, 3 s: a timed race
		RaceGame game = race(new int[] {0, 3000, 7, 5, 5, 9, 5, 5});
		GameLabels host = game.host;
		Method advance = RaceGame.class.getDeclaredMethod("advanceCars", long.class, boolean.class);
		advance.setAccessible(true);
		move(game.player, 100 * U, 100 * U);
		move(game.cars[1], 1900 * U, 1900 * U);
		move(game.cars[2], 900 * U, 900 * U);
		advance.invoke(game, new Long(2000), Boolean.TRUE);
		// 2000 of the 3000 ms are gone, so the race is not over yet.
		assertTrue(!game.finished);
		// time is up: every car stops where it is, ranked by the distance covered (/20)
		advance.invoke(game, new Long(1500), Boolean.TRUE);
		assertTrue(game.finished);
		// Distance over 20: 1900 / 20 = 95, 900 / 20 = 45 and 100 / 20 = 5.
		assertArrayEquals(new int[] {7, 95}, host.standings[0]);
		assertArrayEquals(new int[] {9, 45}, host.standings[1]);
		assertArrayEquals(new int[] {0, 5}, host.standings[2]);
	}

	/**
	 * Sets where a car was and where it is; advanceCars compares the two to find line crossings.
	 */
	static void move(Car car, long from, long to) {
		car.prevTrackDist = from;
		car.trackDist = to;
	}

	/** A DataTable of Integer and short[] values, one pool entry per key. */
	static byte[] table(String[] keys, Object[] values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[11]);
		// The key count, then each key as a length byte followed by its bytes.
		out.writeInt(keys.length);
		out.writeByte(1);
		for (int i = 0; i < keys.length; i++) {
			out.writeByte(keys[i].length());
			out.writeBytes(keys[i]);
		}
		for (int i = 0; i < keys.length; i++) {
			out.write(new byte[] {1, (byte) i});
			// Only Integer and short[] are written; any other value type fails the cast below with
			// a ClassCastException.
			if (values[i] instanceof Integer) {
				out.writeByte(3);
				out.writeInt(((Integer) values[i]).intValue());
			} else {
				short[] s = (short[]) values[i];
				out.writeByte(8);
				out.writeShort(s.length);
				for (int j = 0; j < s.length; j++) {
					out.writeShort(s[j]);
				}
			}
		}
		return bytes.toByteArray();
	}

	/** An 8-bit paletted PNG, IHDR then a 2-entry PLTE at byte 33 as the font recolouring expects. */
	static byte[] png(int w, int h) throws IOException {
		// Each PNG row starts with a filter byte before its w index bytes, hence h * (w + 1); all
		// zeros give palette entry 0 everywhere.
		return png(w, h, new byte[h * (w + 1)]);
	}

	/** As png(w, h), with the given filtered rows of palette indices. */
	public static byte[] png(int w, int h, byte[] rows) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		// Width and height go in one byte each, so both must be under 256; bit depth 8, colour
		// type 3 (paletted).
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 3, 0, 0, 0});
		// The 8 signature bytes plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4 CRC) put
		// PLTE at byte 33; entry 0 is black and entry 1 is white.
		chunk(out, "PLTE", new byte[] {0, 0, 0, -1, -1, -1});
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		// The rows must compress into 256 bytes, because deflate is called only once.
		byte[] z = new byte[256];
		int n = deflater.deflate(z);
		byte[] idat = new byte[n];
		System.arraycopy(z, 0, idat, 0, n);
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		// As PNG requires, the CRC covers the type and the data but not the length.
		crc.update(type.getBytes());
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
