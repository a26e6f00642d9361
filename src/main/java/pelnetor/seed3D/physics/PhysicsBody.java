/*
 * Keeps a body's position and its facing frame: axisZ is forward, axisX is the side axis, and
 * axisY is a fixed world up shared by all bodies. snapPosition eases the position toward a point,
 * and orient and moveAndOrient turn axisZ toward a point. Both turning methods end in updateAxes,
 * which rebuilds axisX from axisZ.
 */
package pelnetor.seed3D.physics;

import pelnetor.math.FixedMath;
import pelnetor.seed3D.math.Vector2;
import pelnetor.seed3D.math.Vector3;

public class PhysicsBody{

	/**
	 * These scratch vectors are static and shared by every body, so each call overwrites them and
	 * nothing is kept in them between calls.
	 */
	static private Vector3 scratchA = new Vector3() ;
	static private Vector3 scratchB = new Vector3() ;

	private static Vector2 angleCalc = new Vector2() ;


	public Vector3 position = new Vector3() ;

	/**
	 * Vectors use 20-bit fixed point, so 1048576 is one unit; forward starts along -z.
	 */
	public Vector3 axisX = new Vector3( 1048576L, 0, 0 ) ;
	public Vector3 axisZ = new Vector3( 0, 0, -1048576L ) ;
	public final static Vector3 axisY = new Vector3( 0, 1048576L, 0 ) ;

	public int groundIndex = -1 ;

	public void update( long time ){
	}
	public final void snapPosition( long x, long y , long z , long time ){

		scratchA.set( x, y , z ) ;

		scratchA.subtract( position ) ;

		scratchA.scale( time ) ;

		scratchA.add( position ) ;

		position.x = scratchA.x ;
		position.y = scratchA.y ;
		position.z = scratchA.z ;

	}
	public final void orient( long x , long y  , long z ){
		axisZ.set( x, y, z ) ;
		axisZ.subtract( position ) ;
		axisZ.normalize() ;
		updateAxes() ;
	}

	public final void moveAndOrient( long x , long y  , long z , long time ){

		scratchB.set( x, y, z ) ;
		scratchB.subtract( position ) ;
		scratchB.normalize() ;

		// This turns the facing by the gap between the new direction and the old one, scaled by
		// time, and then renormalises it.
		scratchB.subtract( axisZ ) ;
		scratchB.scale( time ) ;
		axisZ.add( scratchB ) ;
		axisZ.normalize() ;
		updateAxes() ;

	}

	public final void updateAxes(){

		axisX.set( axisZ.cross( axisY ) ) ;
		axisX.normalize() ;


		long yaw = FixedMath.atan2( axisZ.z , axisZ.x ) ;

		angleCalc.set( axisZ.x , axisZ.z ) ;// get the 2D angle on y plane

		long magnitude2D = angleCalc.length() ;

		long pitch = FixedMath.atan2( axisZ.y , magnitude2D ) ; // angle of .y above the xz plane

	}
}
