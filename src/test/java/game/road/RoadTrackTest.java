package game.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import pelnetor.seed3D.math.Vector3;
import pelnetor.tools.DataTable;

/** The road the race is measured on: a closed 1000-unit square, driven x+, z+, x-, z-. */
public class RoadTrackTest {
	/**
	 * Fixed point one (2^20).
	 */
	static final long U = 1L << 20;

	/** A .level table holding only {@code lines}: the square, first point repeated last. */
	public static DataTable squareLevel() throws IOException {
		// Five x, y, z points with y always 0; the repeated origin closes the loop, so the length
		// is 4 x 1000.
		return level(new short[] {0, 0, 0, 1000, 0, 0, 1000, 0, 1000, 0, 0, 1000, 0, 0, 0});
	}

	/** A .level table holding only the given {@code lines}. */
	static DataTable level(short[] lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 11 leading zero bytes, then a pool of one string, "lines".
		out.write(new byte[11]);
		out.writeInt(1);
		out.writeByte(1);
		out.writeByte(5);
		out.writeBytes("lines");
		out.write(new byte[] {1, 0, 8});
		out.writeShort(lines.length);
		for (int i = 0; i < lines.length; i++) {
			out.writeShort(lines[i]);
		}
		return new DataTable(bytes.toByteArray());
	}

	public static RoadTrack square() throws IOException {
		RoadTrack road = new RoadTrack();
		road.loadSettings(squareLevel(), null, null, true);
		return road;
	}

	/** Fixed-point lookups are exact to within a unit. */
	static void near(long units, long value) {
		// The error must stay under one unit, that is under 2^20 raw.
		assertTrue(value / (double) U + " is not " + units, Math.abs(value - units * U) < U);
	}

	@Test
	public void pointsOnAndBesideTheRoadMapToProgressAndSide() throws IOException {
		RoadTrack road = square();
		assertEquals(4000 * U, road.length);
		// Segment k covers progress k * 1000 to (k + 1) * 1000, so 2500 lies on segment 2 and 300
		// on segment 0, even with 3 as the second argument.
		assertEquals(2, road.findSegment(2500 * U, 0));
		assertEquals(0, road.findSegment(300 * U, 3));
		// on the road, beside it on either side, and on the closing segment across the seam
		near(500, road.getProgressAt(500 * U, 0, 0));
		// (1050, 500) is 50 units outside the x = 1000 side, halfway along it: 1000 + 500.
		near(1500, road.getProgressAt(1050 * U, 500 * U, 0));
		// (300, 1040) lies beside the third side, which runs x-: 2000 + (1000 - 300) = 2700.
		near(2700, road.getProgressAt(300 * U, 1040 * U, 1));
		// (-30, 200) lies beside the last side, which runs z-: 3000 + (1000 - 200) = 3800, across
		// the seam from 0.
		near(3800, road.getProgressAt(-30 * U, 200 * U, 0));
		long right = road.getSignedDistanceAt(1050 * U, 500 * U, 1);
		long left = road.getSignedDistanceAt(950 * U, 500 * U, 1);
		near(50, Math.abs(right));
		assertEquals(-right, left);
	}

	@Test
	public void offsetPositionLiesBesideTheRoadAtTwentyTimesTheLane() throws IOException {
		RoadTrack road = square();
		// Lane 5 lies 5 x 20 = 100 units from the centre line.
		Vector3 p = new Vector3(road.getOffsetPosition(1700 * U, 5 * U, 0));
		near(1700, road.getProgressAt(p.x, p.z, 0));
		int seg = road.findSegment(1700 * U, 0);
		// 1700 is on segment 1, the x = 1000 side running z+.
		assertEquals(1, seg);
		long side = road.getSignedDistanceAt(p.x, p.z, seg);
		near(100, Math.abs(side));
		// The negative lane lands the same distance away on the other side.
		Vector3 q = road.getOffsetPosition(1700 * U, -5 * U, 0);
		assertEquals(-side, road.getSignedDistanceAt(q.x, q.z, seg));
	}

	@Test
	public void offsetPositionAtARepeatedWaypoint() throws IOException {
		// the square with its second corner given twice: a zero-length segment 1 at 1000
		RoadTrack road = new RoadTrack();
		// The point (1000, 0, 0) appears twice, so segment 1 has zero length.
		road.loadSettings(level(new short[] {0, 0, 0, 1000, 0, 0, 1000, 0, 0, 1000, 0, 1000, 0, 0, 1000, 0, 0, 0}),
				null, null, true);
		assertEquals(1, road.findSegment(1000 * U, 1));
		Vector3 p = road.getOffsetPosition(1000 * U, 0, 1);
		// The position is the corner (1000, 0) itself.
		near(1000, p.x);
		near(0, p.z);
	}
}
