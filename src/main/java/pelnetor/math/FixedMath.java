package pelnetor.math;

import java.util.Random;

/**
 * Integer fixed point math with 20 fractional bits, so 1048576 is 1.0. Angles are radians in the
 * same format (PI is 3294198). Sine, cosine and arc tangent use CORDIC on one table of
 * atan(2^-i) values; results are good to about 3e-5.
 */
public final class FixedMath 
{
	private static final long ONE = 1048576L;
	private static final long PI = 3294198L;
	private static final long HALF_PI = 1647099L;
	
	// 2 PI is 6588397.3167: the integer part and the fraction in 20 bits
	private static final long TWO_PI = 6588397L;
	private static final long TWO_PI_FRACTION = 332043L;
	
	// 1 / (CORDIC gain) of the 20 steps below, with 30 fractional bits
	private static final long CORDIC_K = 652032874L;
	
	// atan(2^-i) for i = 0..19
	private static final long[] ATAN = {
		823550, 486170, 256879, 130396, 65451, 32757, 16383, 8192, 4096, 2048,
		1024, 512, 256, 128, 64, 32, 16, 8, 4, 2
	};
	
	private static final Random generator = new Random();
	
	/**
	 * Fixed point multiply, (a * b) >> 20, also when a * b does not fit in a long.
	 */
	public static final long mul(long a, long b)
	{
		// The split keeps each product small. a * (b >> 20) uses b's whole part, (a >> 20) * bLow
		// uses a's whole part, and aLow * bLow is below 2^40. Example: 1.5 * 2.0 has bLow = 0, so
		// the result is 1572864 * 2 = 3145728, which is 3.0.
		long aLow = a & 0xFFFFF;
		long bLow = b & 0xFFFFF;
		
		return a * (b >> 20) + (a >> 20) * bLow + ((aLow * bLow) >> 20);
	}
	
	/**
	 * Integer square root, rounded down; 0 for n <= 0.
	 */
	public static final long sqrt(long n)
	{
		long root = 0;
		// This is the largest power of four a long holds.
		long bit = 1L << 62;
		
		if (n <= 0)
		{
			return 0;
		}
		
		// This lowers bit to the largest power of four not above n. For sqrt(10): bit is 4, then
		// 1, and root goes 4, then 3.
		while (bit > n)
		{
			bit >>= 2;
		}
		
		while (bit != 0)
		{
			if (n >= root + bit)
			{
				n -= root + bit;
				root = (root >> 1) + bit;
			}
			else
			{
				root >>= 1;
			}
			bit >>= 2;
		}
		
		return root;
	}
	
	/**
	 * Integer square root, rounded down; 0 for n <= 0.
	 */
	public static final int sqrt(int n)
	{
		// The result always fits in an int, since the root of Integer.MAX_VALUE is below 46341.
		return (int) sqrt((long) n);
	}
	
	/**
	 * Sine in [-1.0, 1.0] of an angle of any size.
	 */
	public static final long sin(long angle)
	{
		return rotate(angle, true);
	}
	
	/**
	 * Cosine in [-1.0, 1.0] of an angle of any size.
	 */
	public static final long cos(long angle)
	{
		return rotate(angle, false);
	}
	
	/**
	 * Tangent, sin / cos; an angle whose cosine rounds to 0 divides by zero.
	 */
	public static final long tan(long angle)
	{
		// The shift keeps 20 fractional bits in the quotient. A zero cosine throws
		// ArithmeticException.
		return (sin(angle) << 20) / cos(angle);
	}
	
	/**
	 * Angle of the point (x, y) in (-PI, PI]; x and y may have any scale, atan2(0, 0) is 0.
	 */
	public static final long atan2(long y, long x)
	{
		long angle = 0;
		boolean below = y < 0;
		boolean behind = x < 0;
		
		// The axes are answered here. The point (0, 0) would never grow out of the scaling loop
		// below.
		if (y == 0)
		{
			return behind ? PI : 0;
		}
		if (x == 0)
		{
			return below ? -HALF_PI : HALF_PI;
		}
		
		// Bring the larger component to 2^29..2^30, then work in the first quadrant
		while (x >= (1L << 30) || x < -(1L << 30) || y >= (1L << 30) || y < -(1L << 30))
		{
			x >>= 1;
			y >>= 1;
		}
		while (x < (1L << 29) && x > -(1L << 29) && y < (1L << 29) && y > -(1L << 29))
		{
			x <<= 1;
			y <<= 1;
		}
		// This mirrors the point into the first quadrant. The flags undo the mirror at the end.
		if (below)
		{
			y = -y;
		}
		if (behind)
		{
			x = -x;
		}
		
		for (int i = 0; i < ATAN.length; i++)
		{
			long oldX = x;
			
			// Each step turns the vector towards y = 0. The sum of the turns taken is the angle.
			if (y > 0)
			{
				x += y >> i;
				y -= oldX >> i;
				angle += ATAN[i];
			}
			else if (y < 0)
			{
				x -= y >> i;
				y += oldX >> i;
				angle -= ATAN[i];
			}
		}
		
		// Undo the mirror on x. For (1, -1), the first quadrant gives 823550, and PI minus that is
		// 2470648, which is 3 PI / 4.
		if (behind)
		{
			angle = PI - angle;
		}
		
		return below ? -angle : angle;
	}
	
	/**
	 * Arc sine in [-PI/2, PI/2]; arguments beyond +-1.0 count as +-1.0.
	 */
	public static final long arcSin(long value)
	{
		if (value >= ONE)
		{
			return HALF_PI;
		}
		if (value <= -ONE)
		{
			return -HALF_PI;
		}
		
		// ONE * ONE has 40 fractional bits, so the root is the cosine with 20. value * value is
		// below 2^40 here.
		return atan2(value, sqrt(ONE * ONE - value * value));
	}
	
	/**
	 * Arc cosine in [0, PI]; arguments beyond +-1.0 count as +-1.0.
	 */
	public static final long arcCos(long value)
	{
		return HALF_PI - arcSin(value);
	}
	
	/**
	 * Random integer from 0 to n inclusive; 0 for n <= 0.
	 */
	public static final int random(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		
		// The bound of nextInt is exclusive, so n + 1 makes n reachable.
		return generator.nextInt(n + 1);
	}
	
	/**
	 * CORDIC rotation of (1, 0) by angle, which is first reduced to -PI..PI.
	 * Angles beyond about 10^8 turns lose precision (the fraction of 2 PI is kept to 20 bits).
	 * 
	 * @return the sine if wantSin, else the cosine
	 */
	private static long rotate(long angle, boolean wantSin)
	{
		// Starting at 1 / gain leaves a vector of length 1.0 after the steps, with 30 fractional
		// bits.
		long x = CORDIC_K;
		long y = 0;
		long sign = 1;
		
		// The second pass takes off the turns that the fraction of 2 PI added up to
		for (int pass = 0; pass < 2; pass++)
		{
			long turns = angle / TWO_PI;
			
			// turns * TWO_PI takes off the integer part. The shifted product adds the 0.3167 per
			// turn that TWO_PI leaves out.
			angle -= turns * TWO_PI + ((turns * TWO_PI_FRACTION) >> 20);
		}
		// After the passes the angle is within one turn, so one step brings it to -PI..PI.
		if (angle > PI)
		{
			angle -= TWO_PI;
		}
		else if (angle < -PI)
		{
			angle += TWO_PI;
		}
		
		// Fold into -PI/2..PI/2, where the cosine changes sign
		if (angle > HALF_PI)
		{
			// sin(PI - a) = sin a and cos(PI - a) = -cos a, so sign only touches the cosine.
			angle = PI - angle;
			sign = -1;
		}
		else if (angle < -HALF_PI)
		{
			angle = -PI - angle;
			sign = -1;
		}
		
		for (int i = 0; i < ATAN.length; i++)
		{
			long oldX = x;
			
			if (angle >= 0)
			{
				x -= y >> i;
				y += oldX >> i;
				angle -= ATAN[i];
			}
			else
			{
				x += y >> i;
				y -= oldX >> i;
				angle += ATAN[i];
			}
		}
		
		// Adding 512, half of 2^10, rounds while dropping 30 fractional bits to 20. For example, x
		// = 2^30 gives 1048576.
		return wantSin ? (y + 512) >> 10 : sign * ((x + 512) >> 10);
	}
}
