package pelnetor.seed3D.math;

import pelnetor.math.FixedMath;

/**
 * Fixed point 3D vector, using {@link Vector2} and {@link FixedMath}
 * 
 * Avoids floating point calculations.
 * 
 */
public final class Vector3
{	
	/**
	 * Fixed point components of direction
	 */
	public long x, y, z;
		
	private static Vector2 scratchRotation = new Vector2();	
	private static Vector3 scratchDelta = new Vector3();
	private static Vector3 scratchCross = new Vector3();

	/** 
	 Creates a new vector with all components set to zero.
	 */
	public Vector3()
	{
	}

	/**
	 Creates a new vector with the components set to the values of components.
	
	 @param x the x value
	 @param y the y value
	 @param z the z value
	 */
	public Vector3(long x, long y, long z)
	{
		this.x = x; this.y = y; this.z = z;
	}

	/**
	 Creates a new vector from the values in other.
	
	 @param other vector to copy the components from.
	 */
	public Vector3(Vector3 other)
	{
		this.x = other.x; this.y = other.y; this.z = other.z;
	}

	/**
	 Sets the components of this vector to the components of other.
	
	 @param other vector to copy values from
	 */
	public final void set(Vector3 other)
	{
		this.x = other.x; this.y = other.y; this.z = other.z;
	}

	/**
	 Sets the components to the given parameters.
	
	 @param x x component
	 @param y y component
	 @param z z component
	 */
	public final void set(long x, long y, long z)
	{
		this.x = x; this.y = y; this.z = z;
	}

	/**
	 Rotate yaw angle along plane XZ
	 
	 @param angle rotation angle (fixed point)
	 */
	public final void rotateY(long angle)
	{
		// The x,z pair is rotated as the 2D x,y pair. The scratch vector is static and shared, so
		// this method is not reentrant across threads.
		scratchRotation.set(x, z);
		scratchRotation.rotate(angle);

		x = scratchRotation.x;
		z = scratchRotation.y;
	}
	
			
	/**
	 Normalize vector
	 */
	public final void normalize()
	{
		// The result has length 1048576, which is 1.0 in the 20-bit fixed point used here. A zero
		// vector is left unchanged.
		long len = length();
		
		if (len != 0) 
		{
			// Above 2^43 a left shift by 20 would overflow
			boolean isInRange = 
				Math.max(
					Math.max(Math.abs(x), Math.abs(z)),
					Math.abs(y)
				) <= 8796093022208L;
						
			if (isInRange)
			{
				x = (x << 20) / len;
				y = (y << 20) / len;
				z = (z << 20) / len;
			}
			else
			{
				x = x / (len >> 20);
				y = y / (len >> 20);
				z = z / (len >> 20);
			}
		}
	}
	

	/**
	 Returns the length of the vector.
	
	 @return the length of the vector.
	 */
	public final long length()
	{
		long maxComponent = 
			Math.max(
					Math.max(Math.abs(x), Math.abs(z)),
					Math.abs(y)
				);
				
		if (maxComponent <= -2147483648L)
		{
			return FixedMath.sqrt((x * x + y * y + z * z));	
		}
		else
		{	
			// Components are divided down so that their squares stay in range
			long scale = (maxComponent >> 31) + 1;
	
			return FixedMath.sqrt(((x / scale) * (x / scale) + (y / scale) * (y / scale) + (z / scale) * (z / scale))) * scale;
		}	
	}

	/**
	 Returns the distance between this vector and anotherone.
	
	 @param other the other vector
	 @return the distance between this vector and anotherone.
	 */
	public final long distanceTo(Vector3 other)
	{
		// The delta goes into a shared static vector, so concurrent calls to distanceTo overwrite
		// each other's delta.
		scratchDelta.set(other.x - this.x, other.y - this.y, other.z - this.z);
		return scratchDelta.length();
	}

	/**
	 Sets the length of this vector to passed in size
	 
	 @param length new length of the vector
	 */
	public final void setLength(long length) 
	{
		// A zero-length vector is left unchanged, whatever length is requested.
		long len = length();
		
		if (len != 0) 
		{
			// The ratio is kept in fixed point. For example, with len 2097152 (2.0) and length
			// 4194304 (4.0), the multiplier is 2097152 (2.0), so every component doubles.
			long multiplier = (length << 20) / len;
			
			x = (x * multiplier) >> 20;
			y = (y * multiplier) >> 20;
			z = (z * multiplier) >> 20;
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
						Math.max(Math.abs(x), Math.abs(z)),
						Math.abs(y)),
					Math.abs(scale)
			) > -2147483648L;
				
		if (useFixedMultiply)
		{
			x = FixedMath.mul(x, scale);
			y = FixedMath.mul(y, scale);
			z = FixedMath.mul(z, scale);
		}
		else
		{
			// All three products are formed before the shift, so the 20 fractional bits of scale
			// are dropped only once per component.
			x *= scale;
			y *= scale;
			z *= scale;
			x >>= 20;
			y >>= 20;
			z >>= 20;
		}
	}

	
	/**
	 * Dot product
	 * 
	 * @param other
	 * @return dot product result
	 */
	public final long dot(Vector3 other)
	{
		boolean useFixedMultiply = 
		Math.max(
			Math.max(
				Math.max(Math.abs(x), Math.abs(z)),
				Math.abs(y)),
			Math.max(
				Math.max(Math.abs(other.x), Math.abs(other.z)),
				Math.abs(other.y))
		) > -2147483648L;
				
		if (useFixedMultiply) 
		{
			return (
					FixedMath.mul(x, other.x) +
					FixedMath.mul(y, other.y) +
					FixedMath.mul(z, other.z)
			);
		}
		else 
		{
			// The three raw products are summed before a single shift, so rounding happens once
			// instead of three times.
			return ((x * other.x + y * other.y + z * other.z) >> 20);
		}
	}

	/**
	 Adds other to this component-wise.
	
	 @param other the other vector
	 */
	public final void add(Vector3 other)
	{
		this.x += other.x; this.y += other.y; this.z += other.z;
	}

	/**
	 Subtracts other from this component-wise.
	
	 @param other the other vector
	 */
	public final void subtract(Vector3 other)
	{
		this.x -= other.x; this.y -= other.y; this.z -= other.z;
	}

	/**
	 Cross product
	 
	 @param other
	 @return result of cross product (shared instance)
	 */
	public final Vector3 cross(Vector3 other)
	{	
		boolean useFixedMultiply = 
						Math.max(
								Math.max(
									Math.max(Math.abs(x), Math.abs(z)),
									Math.abs(y)),
								Math.max(
									Math.max(Math.abs(other.x), Math.abs(other.z)),
									Math.abs(other.y))
						) > -2147483648L;
		final long crossX, crossY, crossZ;
		
		if (useFixedMultiply) {
			crossX = FixedMath.mul(y, other.z) - FixedMath.mul(z, other.y);
			crossY = FixedMath.mul(z, other.x) - FixedMath.mul(x, other.z);
			crossZ = FixedMath.mul(x, other.y) - FixedMath.mul(y, other.x);
		}
		else {
			crossX = (y * other.z - z * other.y) >> 20;
			crossY = (z * other.x - x * other.z) >> 20;
			crossZ = (x * other.y - y * other.x) >> 20;
		}
		
		// The result is a shared static instance. The next cross call on any Vector3 overwrites
		// it, so copy it before calling again.
		scratchCross.set(crossX, crossY, crossZ);
		return scratchCross;
	}
	
}
