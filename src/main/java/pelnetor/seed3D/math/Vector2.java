package pelnetor.seed3D.math;

import pelnetor.math.FixedMath;

/**
 * Fixed point 2D vector with 20 fractional bits, so 1048576 is 1.0.
 */
public final class Vector2 
{
	public long x=0, y=0; // Fixed point number
	
	/**
	 * This vector is shared by every perpendicular() call and is overwritten each time.
	 */
	private static Vector2 scratchPerp = new Vector2();
	
	public final void set(long x, long y)
	{
		this.x = x; this.y = y;
	}
	
	public final void set(Vector2 other)
	{
		this.x = other.x; this.y = other.y;
	}

	
	/**
	 Returns the length of the vector.
	
	 @return the length of the vector.
	 */
	public final long length()
	{
		long maxComponent = 
			Math.max(
					Math.abs(x),
					Math.abs(y)
				);
				
		if (maxComponent <= -2147483648L)
		{
			return FixedMath.sqrt((x * x + y * y));	
		}
		else
		{	
			// Components are divided down so that their squares stay in range
			long scale = (maxComponent >> 31) + 1;
	
			return FixedMath.sqrt(((x / scale) * (x / scale) + (y / scale) * (y / scale))) * scale;
		}	
	}
	
	/**
	 * Dot product
	 * 
	 * @param other
	 * @return dot product result
	 */
	public final long dot(Vector2 other) 
	{
		boolean useFixedMultiply = 
		Math.max(
			Math.max(
				Math.abs(x), Math.abs(y)),
			Math.max(
				Math.abs(other.x),
				Math.abs(other.y))
		) > -2147483648L;
				
		if (useFixedMultiply) 
		{
			return (
					FixedMath.mul(x, other.x) +
					FixedMath.mul(y, other.y)
			);
		}
		else 
		{
			return ((x * other.x + y * other.y) >> 20);
		}
	}
	
	/**
	 Cross product
	 
	 @param other
	 @return result of cross product
	 */
	public final long cross(Vector2 other)
	{	
		boolean useFixedMultiply = 
						Math.max(
							Math.max(
								Math.abs(x), Math.abs(y)),
							Math.max(
								Math.abs(other.x),
								Math.abs(other.y))
						) > -2147483648L;
		final long crossT;
		
		if (useFixedMultiply) {
			crossT = FixedMath.mul(y, other.x) - FixedMath.mul(x, other.y);
		}
		else {
			// Both products are summed before the shift, which matches the operand order of the
			// other branch.
			crossT = ((other.x * y) - (other.y * x)) >> 20;
		}
		
		return crossT;
	}
	
	/**
	 Normalize vector
	 */
	public final void normalize()
	{
		long len = length();
		
		if (len != 0) 
		{
			// Above 2^43 a left shift by 20 would overflow
			boolean isInRange = 
				Math.max(
						Math.abs(x),
						Math.abs(this.y)
					) <= 8796093022208L;
							
			if (isInRange)
			{
				x = (x << 20) / len;
				y = (y << 20) / len;
			}
			else
			{
				x = x / (len >> 20);
				y = y / (len >> 20);
			}
		}
	}
	
	/**
	 Scale vector
	 
	 @param scale factor (long fixed point format)
	 */
	public final void scale(long scale) 
	{		
		boolean useFixedMultiply = 
			Math.max(
				Math.max(
					Math.abs(x), Math.abs(y)),
				Math.abs(scale)
			) > -2147483648L;
				
		if (useFixedMultiply)
		{
			x = FixedMath.mul(x, scale);
			y = FixedMath.mul(y, scale);
		}
		else
		{
			x = (x * scale) >> 20;
			y = (y * scale) >> 20;
		}
	}

	/**
	 * Rotate by angle
	 * 
	 * @param angle (in degrees)
	 */
	public final void rotate(long angle)
	{
		// A zero angle returns early and leaves the components bit-exact, without any cos/sin
		// rounding.
		if (angle == 0) {
			return;
		}
		
		angle = -angle;
		
		// 3294198 is PI in fixed point
		long cosRadOrig = FixedMath.cos(((angle * 3294198L) >> 20)/ 180);
		long sinRadOrig = -FixedMath.sin(((angle * 3294198L) >> 20) / 180);
		
		// newX and newY are both computed from the old x and y before either field is written.
		final long newX = (x * cosRadOrig + y * sinRadOrig) >> 20;
        final long newY = (x * -sinRadOrig + y * cosRadOrig) >> 20;
		
		x = newX;
		y = newY;	
	}
	
	/**
	 * Get a vector perpendicular to current
	 * 
	 * @return perpendicular vector (shared instance)
	 */
	public final Vector2 perpendicular()
	{
		// Returns (y, -x) in a shared instance. Callers must copy it before the next call.
		scratchPerp.set(y, -x);
		
		return scratchPerp;
	}
}
