/*
 * Sweeps each FixedMath function over wide inputs and checks it against java.lang.Math or
 * BigInteger, to within 1e-4 once the result is divided by 2^20. It then pins edge cases: angles
 * of millions of turns, zero and negative roots, products past 64 bits, and arc inputs beyond plus
 * or minus one.
 */
package pelnetor.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

/** The fixed point rules the race rests on (1.0 = 2^20, angles in radians x 2^20), against java.lang.Math. */
public class FixedMathTest {
	/**
	 * 2^20, the fixed point scale; dividing a fixed value by it gives the real number.
	 */
	private static final double ONE = 1048576.0;
	/**
	 * An absolute error on real values, about 105 fixed units.
	 */
	private static final double TOLERANCE = 1e-4;

	@Test
	public void sinAndCosFollowMathForAnyAngle() {
		// about 250 turns either way, negative angles and angles far beyond 2 pi included
		for (long angle = -1600000000L; angle <= 1600000000L; angle += 1234567L) {
			// The step of 1234567 units is about 1.18 radians, so the samples land at scattered
			// phases rather than repeating ones.
			double radians = angle / ONE;
			assertEquals(Math.sin(radians), FixedMath.sin(angle) / ONE, TOLERANCE);
			assertEquals(Math.cos(radians), FixedMath.cos(angle) / ONE, TOLERANCE);
			// Results must also stay within [-1.0, 1.0] in fixed point, that is within plus or
			// minus 1048576.
			assertTrue(Math.abs(FixedMath.sin(angle)) <= 1048576L && Math.abs(FixedMath.cos(angle)) <= 1048576L);
		}
		// 2^30 radians, about 1.7e8 turns
		assertEquals(Math.sin(1 << 30), FixedMath.sin(1L << 50) / ONE, TOLERANCE);
		// 1L << 50 in fixed point is 2^30 radians, the same angle that Math receives as the int 1
		// << 30.
		assertEquals(Math.cos(1 << 30), FixedMath.cos(1L << 50) / ONE, TOLERANCE);
		// the field of view in LandscapeRenderer: tan(pi / 8)
		assertEquals(Math.tan(Math.PI / 8), FixedMath.tan(45L * 3294198L / 360L) / ONE, TOLERANCE);
	}

	@Test
	public void atan2TakesYFirstInAllQuadrantsAtAnyScale() {
		// The same radius-1000 point at five scales; atan2 should depend only on the ratio of y to
		// x.
		long[] scales = {1L, 1000L, 1048576L, 1L << 40, 1L << 55};
		for (int s = 0; s < scales.length; s++) {
			// From -179 to 180 degrees in steps of 7, which covers all four quadrants.
			for (int deg = -179; deg <= 180; deg += 7) {
				long y = (long) (Math.sin(Math.toRadians(deg)) * 1000) * scales[s];
				long x = (long) (Math.cos(Math.toRadians(deg)) * 1000) * scales[s];
				// Math.atan2 receives the very longs that FixedMath receives, so expected and
				// actual always share their inputs.
				assertEquals(Math.atan2(y, x), FixedMath.atan2(y, x) / ONE, TOLERANCE);
			}
		}
		// The undefined origin is pinned to 0.
		assertEquals(0L, FixedMath.atan2(0, 0));
		// A zero y with a negative x gives plus pi, not minus pi.
		assertEquals(Math.PI, FixedMath.atan2(0, -5) / ONE, TOLERANCE);
		assertEquals(-Math.PI / 2, FixedMath.atan2(-5, 0) / ONE, TOLERANCE);
		// A y of 1 against an x near the long limit must give an angle just under pi.
		assertEquals(Math.atan2(1, -3e18), FixedMath.atan2(1, -3000000000000000000L) / ONE, TOLERANCE);
	}

	@Test
	public void sqrtIsTheFloorAndZeroForNonPositive() {
		assertEquals(0L, FixedMath.sqrt(0L));
		assertEquals(0L, FixedMath.sqrt(-1L));
		// Long.MIN_VALUE, whose negation does not fit in a long, still gives 0.
		assertEquals(0L, FixedMath.sqrt(Long.MIN_VALUE));
		assertEquals(0, FixedMath.sqrt(-7));
		// This is the floor of the root of Long.MAX_VALUE, since 3037000500 squared already
		// exceeds it.
		assertEquals(3037000499L, FixedMath.sqrt(Long.MAX_VALUE));
		assertEquals(46340, FixedMath.sqrt(Integer.MAX_VALUE));
		// Roots run 1, 4, 13, 40, ... up to 1743392200. Then r squared, r squared plus 2r (one
		// below (r+1) squared) and r squared minus 1 pin the floor on both sides.
		for (long root = 1; root < 3000000000L; root = root * 3 + 1) {
			assertEquals(root, FixedMath.sqrt(root * root));
			assertEquals(root, FixedMath.sqrt(root * root + 2 * root));
			assertEquals(root - 1, FixedMath.sqrt(root * root - 1));
		}
		// a 2^40-scaled square gives a 2^20-scaled length: |(3, 4)| = 5
		assertEquals(5L << 20, FixedMath.sqrt((9L << 40) + (16L << 40)));
	}

	@Test
	public void mulShiftsTheFullProduct() {
		long[] values = {0L, 1L, -1L, 1048576L, -3000000L, 5000000000L, -123456789012L,
				(1L << 43) + 12345L, -(1L << 50) - 7L, 3L << 58};
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values.length; j++) {
				BigInteger product = BigInteger.valueOf(values[i]).multiply(BigInteger.valueOf(values[j]));
				// BigInteger.shiftRight floors, so negative products are expected to round toward
				// minus infinity, as an arithmetic shift does.
				BigInteger expected = product.shiftRight(20);
				// Pairs whose shifted product does not fit in a long are skipped.
				if (expected.bitLength() < 64) {
					assertEquals(expected.longValue(), FixedMath.mul(values[i], values[j]));
				}
			}
		}
		// product about 2^66, beyond a long
		assertEquals(3L << 46, FixedMath.mul(3L << 33, 1L << 33));
	}

	@Test
	public void arcSinAndArcCosClampBeyondOne() {
		// A step of 9973 units across the whole domain from -1.0 to 1.0.
		for (long v = -1048576L; v <= 1048576L; v += 9973L) {
			assertEquals(Math.asin(v / ONE), FixedMath.arcSin(v) / ONE, TOLERANCE);
			assertEquals(Math.acos(v / ONE), FixedMath.arcCos(v) / ONE, TOLERANCE);
		}
		// 1647099 is pi/2 in fixed point, half of the 3294198 that arcCos gives for -5000000.
		assertEquals(1647099L, FixedMath.arcSin(1048576L));
		assertEquals(-1647099L, FixedMath.arcSin(-1048576L));
		// obj.Car passes up to 1.553
		assertEquals(1647099L, FixedMath.arcSin(1628797L));
		assertEquals(-1647099L, FixedMath.arcSin(Long.MIN_VALUE));
		assertEquals(0L, FixedMath.arcCos(1048576L));
		// arcCos clamps the same way: above one gives 0, and below minus one gives pi.
		assertEquals(0L, FixedMath.arcCos(5000000L));
		assertEquals(3294198L, FixedMath.arcCos(-5000000L));
	}

	@Test
	public void randomCoversZeroToNInclusive() {
		// One flag for each possible value from 0 to 3; the 2000 draws must hit all four.
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 2000; i++) {
			int r = FixedMath.random(3);
			assertTrue(r >= 0 && r <= 3);
			seen[r] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
		// An n of zero or below yields 0.
		assertEquals(0, FixedMath.random(0));
		assertEquals(0, FixedMath.random(-5));
	}
}
