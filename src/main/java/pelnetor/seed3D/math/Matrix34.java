/*
 * Holds a 3x4 affine transform in 20-bit fixed point (a 3x3 linear part plus a translation column)
 * and applies it to Vector3 points. Callers build the transform by starting from identity, then
 * changing the same instance through translate, rotateY and multiply, each of which updates it in
 * place. transformPoint and transformPoints then map points through it, using only the XZ rotation
 * entries and the translation. Each product of two fixed point values is shifted right by 20 bits
 * to keep the 1.0 = 1048576 scale.
 */
package pelnetor.seed3D.math;

import pelnetor.math.FixedMath;

public final class Matrix34 
{
	// Fixed point values, 1048576 is 1.0
	public long m00 = 1048576L;
	public long m01 = 0;
	public long m02 = 0;
	/**
	 * m03, m13 and m23 form the translation column, and the other nine fields form the linear
	 * part; the first digit of each name is the row.
	 */
	public long m03 = 0;
	
	public long m10 = 0;
	public long m11 = 1048576L;
	public long m12 = 0;
	public long m13 = 0;
	
	public long m20 = 0;
	public long m21 = 0;
	public long m22 = 1048576L;
	public long m23 = 0;
	
	/**
	 * Reads the array row by row, so index 4 goes to m10; it needs at least 12 entries or it
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final void setValues(long[] values)
	{
		this.m00 = values[0];
		this.m01 = values[1];
		this.m02 = values[2];
		this.m03 = values[3];
		
		this.m10 = values[4];
		this.m11 = values[5];
		this.m12 = values[6];
		this.m13 = values[7];
		
		this.m20 = values[8];
		this.m21 = values[9];
		this.m22 = values[10];
		this.m23 = values[11];
	}
	
	public final void set(Matrix34 other)
	{
		this.m00 = other.m00;
		this.m01 = other.m01;
		this.m02 = other.m02;
		this.m03 = other.m03;
		
		this.m10 = other.m10;
		this.m11 = other.m11;
		this.m12 = other.m12;
		this.m13 = other.m13;
		
		this.m20 = other.m20;
		this.m21 = other.m21;
		this.m22 = other.m22;
		this.m23 = other.m23;		
	}
	
	/**
	 * Adds straight to the translation column, so the offset is not turned by the current
	 * rotation.
	 */
	public final void translate(long x, long y, long z)
	{
		m03 += x;
		m13 += y;
		m23 += z;
	}
	
	public final void rotateY(long yaw)
	{
		// Rotates rows 0 and 2 about the Y axis by -yaw
		long cosRadOrig = FixedMath.cos(-yaw);
		long sinRadOrig = FixedMath.sin(-yaw);
		
        // Every row-0 and row-2 result is computed into locals first, because each one reads the
        // old values of both rows; the translation column is rotated too.
        final long rot00 = (m00 * cosRadOrig + m20 * sinRadOrig) >> 20;
        final long rot01 = (m01 * cosRadOrig + m21 * sinRadOrig) >> 20;
        final long rot02 = (m02 * cosRadOrig + m22 * sinRadOrig) >> 20;
        final long rot03 = (m03 * cosRadOrig + m23 * sinRadOrig) >> 20;
        
        final long rot20 = (m20 * cosRadOrig - m00 * sinRadOrig) >> 20;
        final long rot21 = (m21 * cosRadOrig - m01 * sinRadOrig) >> 20;
        final long rot22 = (m22 * cosRadOrig - m02 * sinRadOrig) >> 20;
        final long rot23 = (m23 * cosRadOrig - m03 * sinRadOrig) >> 20;
        
        m00 = rot00; m01 = rot01; m02 = rot02; m03 = rot03;
        m20 = rot20; m21 = rot21; m22 = rot22; m23 = rot23;
	}
	
	
	/**
	 * Multiplies other by this matrix and stores the result in this matrix
	 * 
	 * @param other
	 */
	public final void multiply(Matrix34 other)
	{
		// Cache common values for reuse
		final long mata00 = other.m00;
		final long mata01 = other.m01;
		final long mata02 = other.m02;
		
		final long mata10 = other.m10;
		final long mata11 = other.m11;
		final long mata12 = other.m12;
		
		final long mata20 = other.m20;
		final long mata21 = other.m21;
		final long mata22 = other.m22;
		
		// Compute new values
		final long mulA00 = (mata00 * m00 + mata01 * m10 + mata02 * m20)						>> 20;
		final long mulA01 = (mata00 * m01 + mata01 * m11 + mata02 * m21)						>> 20;
		final long mulA02 = (mata00 * m02 + mata01 * m12 + mata02 * m22)						>> 20;
		
		// The result is other applied after this: this translation is rotated by other's linear
		// part, then other's translation is added.
		final long mulA03 = ((mata00 * m03 + mata01 * m13 + mata02 * m23)	>> 20) 	+ other.m03;
		final long mulA10 = (mata10 * m00 + mata11 * m10 + mata12 * m20)						>> 20;
		final long mulA11 = (mata10 * m01 + mata11 * m11 + mata12 * m21) 						>> 20;
		final long mulA12 = (mata10 * m02 + mata11 * m12 + mata12 * m22)  						>> 20;
		final long mulA13 = ((mata10 * m03 + mata11 * m13 + mata12 * m23) >> 20)	+ other.m13;
		final long mulA20 = (mata20 * m00 + mata21 * m10 + mata22 * m20)						>> 20;
		
		final long mulA21 = (mata20 * m01 + mata21 * m11 + mata22 * m21)						>> 20;
		final long mulA22 = (mata20 * m02 + mata21 * m12 + mata22 * m22)						>> 20;
		final long mulA23 = ((mata20 * m03 + mata21 * m13 + mata22 * m23) >> 20)	+ other.m23;
		// Update current matrix
		m00 = mulA00; m01 = mulA01; m02 = mulA02; m03 = mulA03;		
		m10 = mulA10; m11 = mulA11; m12 = mulA12; m13 = mulA13;
		m20 = mulA20; m21 = mulA21; m22 = mulA22; m23 = mulA23;
	}
	
	
	public final void setIdentity()
	{
		m00 = 1048576L;
		m01 = 0;
		m02 = 0;
		m03 = 0;
		
		m10 = 0;
		m11 = 1048576L;
		m12 = 0;
		m13 = 0;
		
		m20 = 0;
		m21 = 0;
		m22 = 1048576L;
		m23 = 0;
	}
	
	/**
	 Transform vector
	 
	 Only the rotation about Y and the translation are applied.
	 
	 @param in points
	 @param out points
	 */
	public final void transformPoints(final Vector3[] in, final Vector3[] out)
	{
		// out must have at least in.length entries that are not null; in and out may be the same
		// array because each point is read before it is written.
		for (int i = in.length - 1; i >= 0; i--) {
			// Cache current values
			final long x = in[i].x;
			final long y = in[i].y;
			final long z = in[i].z;
			
			// Only m00, m02, m20 and m22 are used, so the row 1 terms and the column 1 terms of
			// the linear part are ignored, and y gets only the m13 offset.
			out[i].x = ((x * m00 + z * m02) >> 20) + m03;
			out[i].y = y + m13;
			out[i].z = ((x * m20 + z * m22) >> 20) + m23;
		}
	}	
	
	/**
	 Transform vector
	 
	 Only the rotation about Y and the translation are applied.
	 
	 @param vect vector (in/out)
	 */
	public final void transformPoint(Vector3 vect)
	{
		// Cache current values
		final long x = vect.x;
		final long y = vect.y;
		final long z = vect.z;
		
		vect.x = ((x * m00 + z * m02) >> 20) + m03;
		vect.y = y + m13;
		vect.z = ((x * m20 + z * m22) >> 20) + m23;
	}
	
	public final String toString() 
	{
		// Rows are separated by semicolons and hold raw fixed point numbers, not scaled values.
		return "[" + m00 + "," + m01 + "," + m02 + "," + m03 + ";" + m10 + "," + m11 + "," + m12 + "," + m13 + ";" + m20 + "," + m21 + "," + m22 + "," + m23  + "]";
	}
}
