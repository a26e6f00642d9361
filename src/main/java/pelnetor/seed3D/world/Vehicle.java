/*
 * Places a body relative to two other bodies. owner gives the anchor point through the local
 * offset, and target gives the look-at point through the target offset. fillPivot turns each
 * offset into world space with chassis, which is built from that body's axes. update runs the
 * positioning step chosen by state, then asks the road for progress and segment, carrying
 * cellIndex from call to call.
 */
package pelnetor.seed3D.world;

import game.RaceGame;
import pelnetor.math.FixedMath;
import pelnetor.seed3D.math.Matrix34;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.physics.PhysicsBody;

public final class Vehicle extends PhysicsBody{

	/**
	 * This selects the branch in update; it holds one of the STATE_ values below. Any other value
	 * skips positioning, but the road queries still run.
	 */
	public int state = 0 ;
	public static final int STATE_CONTROLED = 0 ;
	public static final int STATE_PARKED = 1 ;
	public static final int STATE_ROTATING = 2 ;
	public static final int STATE_STATIC = 3 ;

	public PhysicsBody target ;
	public long targetX ;
	public long targetY;
	public long targetZ ;

	public PhysicsBody owner ;
	public long localX ;
	public long localY;
	public long localZ ;

	/**
	 * fillWheelData rebuilds this on every fillPivot from the chosen body's axes, and keeps the
	 * translation column it already holds.
	 */
	private Matrix34 chassis = new Matrix34() ;


	/**
	 * Create an instance of the car
	 * */
	public Vehicle(){

		position.set( 0, 0, 0 ) ;

	}

	Vector3 pivotA = new Vector3() ;
	Vector3 pivotB = new Vector3() ;


	/**
	 * Create the car at the given position
	 * */
	public Vehicle( long x, long y, long z ){

		position.set( x, y, z ) ;

	}

	private long phase = 0 ;
	/**
	 * orbit advances phase by (phaseStep * time) >> 20; with time 1048576 that adds exactly 823549
	 * per call.
	 */
	private long phaseStep = 823549L ;

	/**
	 * Each factor is capped at 1048576; once time * cameraFriction passes 2^40, the step becomes a
	 * full move.
	 */
	private void updateDriven( long time ){

		fillPivot( pivotA, 1 ) ;
		fillPivot( pivotB, 0 ) ;

		// This eases toward the owner anchor, with the forward and side parts split along the
		// target's axes so that they can use separate rates.
		placeWheels(	pivotB.x, pivotB.y, pivotB.z,
						target.axisZ,
						target.axisX,
						Math.min( 1048576L, ( time * RaceGame.instance.cameraFriction ) >> 20 ),
						Math.min( 1048576L, ( time * RaceGame.instance.cameraSpring ) >> 20 )
						 ) ;



		moveAndOrient( pivotA.x, pivotA.y , pivotA.z,
						Math.min( 1048576L, ( time * RaceGame.instance.cameraFriction ) >> 20 )
						) ;

		ownerOffset.set(	localX,
					localY,
					localZ
					) ;

		// The length of the local offset is the radius kept from owner, while the direction comes
		// from the current position. So a local offset of (3,0,4) units pins the body 5 units from
		// owner on its current bearing.
		long l_length = ownerOffset.length() ;

		ownerOffset.set(	position.x - owner.position.x,
					position.y - owner.position.y,
					position.z - owner.position.z
					) ;

		ownerOffset.setLength( l_length ) ;

		position.x = owner.position.x + ownerOffset.x ;
		position.y = owner.position.y + ownerOffset.y ;
		position.z = owner.position.z + ownerOffset.z ;

	}
	private static Vector3 ownerOffset = new Vector3() ;
	private static Vector3 flatOffset = new Vector3() ;

	/**
	 * Rotates localX and localZ about y at a fixed xz radius, then snaps to the new anchor and
	 * look-at point. For example, localX 5 and localZ 0 become (5·cos phase, 5·sin phase).
	 */
	public final void orbit( long time ){




		phase += ( phaseStep * time ) >> 20 ;


		// y is left out, so the radius is measured in the xz plane only, and localY stays
		// unchanged.
		flatOffset.set( localX, 0, localZ ) ;

		long length = flatOffset.length() ;


		localX = ( length * FixedMath.cos( phase ) ) >> 20 ;
		localZ = ( length * FixedMath.sin( phase ) ) >> 20 ;

		fillPivot( pivotA, 1 ) ;
		fillPivot( pivotB, 0 ) ;

		snapPosition( 	pivotB.x, pivotB.y, pivotB.z,
						1048576L
						) ;

		moveAndOrient( 	pivotA.x, pivotA.y , pivotA.z,
						1048576L
					 ) ;

	}

	private void updateIdle(){

		fillPivot( pivotA, 1 ) ;
		fillPivot( pivotB, 0 ) ;

		snapPosition( 	pivotB.x, pivotB.y, pivotB.z,
						1048576L
						) ;

		moveAndOrient( 	pivotA.x, pivotA.y , pivotA.z,
						1048576L
					 ) ;

	}

	private void updateParked(){

		fillPivot( pivotA, 1 ) ;
		fillPivot( pivotB, 0 ) ;

		snapPosition( 	pivotB.x, pivotB.y, pivotB.z,
						1048576L
						) ;

		moveAndOrient( 	pivotA.x, pivotA.y , pivotA.z,
						1048576L
						) ;

	}

	public final void update ( long time ){

		switch( state ){
			case STATE_CONTROLED:
				updateDriven( time ) ;
			break ;
			case STATE_PARKED:
				updateParked() ;
			break ;
			// There is no break here, so after orbit the code falls into updateIdle and snaps to
			// the same pivots again.
			case STATE_ROTATING:
				orbit( time ) ;
			case STATE_STATIC:
				updateIdle() ;
			break ;
		}



		// The progress value is stored as groundHeight, and findSegment uses it to pick the
		// cellIndex for the next call; cellIndex starts at 0.
		groundHeight = RaceGame.instance.road.getProgressAt( position.x, position.z, cellIndex ) ;

		cellIndex = RaceGame.instance.road.findSegment( groundHeight, cellIndex ) ;

		RaceGame.instance.road.getSignedDistanceAt( position.x, position.z, cellIndex ) ;
	}

	public long groundHeight ;
	public int cellIndex ;

	Vector3 offset = new Vector3() ;
	Vector3 frontWheel = new Vector3() ;
	Vector3 rearWheel = new Vector3() ;

	/**
	 * If any axis of the offset is beyond 400 units, this jumps straight toward the point using
	 * forwardFactor. Otherwise it projects the offset onto forward and right. It eases first
	 * toward position plus the forward part at forwardFactor, then toward that plus the side part
	 * at lateralFactor.
	 */
	private void placeWheels(	long x, long y, long z ,
								Vector3 forward,
								Vector3 right,
								long forwardFactor, long lateralFactor ){

		offset.set( x, y, z ) ;
		offset.subtract( position ) ;

		long MAX_DISTANCE = 400 * 1048576L ;

		// too far away: move straight towards the point
		if( 		Math.abs( offset.x ) > MAX_DISTANCE
				|| 	Math.abs( offset.y ) > MAX_DISTANCE
				|| 	Math.abs( offset.z ) > MAX_DISTANCE  ){

			snapPosition( 	x, y, z
							,forwardFactor
							) ;

			return ;
		}

		frontWheel.set( forward ) ;
		rearWheel.set( right ) ;

		frontWheel.normalize() ;
		rearWheel.normalize() ;

		frontWheel.scale( offset.dot( frontWheel ) ) ;
		rearWheel.scale( offset.dot( rearWheel ) ) ;

		frontWheel.add( position ) ;
		// rearWheel is the full xz goal: the starting position plus the forward part plus the side
		// part. It is fixed before either snap moves the position.
		rearWheel.add( frontWheel ) ;

		snapPosition( 	frontWheel.x, y, frontWheel.z
						,forwardFactor
						) ;

		snapPosition( 	rearWheel.x, y, rearWheel.z
						,lateralFactor
						) ;

	}





	/**
	 * Type 1 maps the target offset relative to target, and type 0 maps the local offset relative
	 * to owner. Any other type leaves body null, and the call throws a NullPointerException.
	 */
	public final void fillPivot( Vector3 v, int type ){

		long x = 0 ;
		long y = 0 ;
		long z = 0 ;

		PhysicsBody body = null ;

		if( type == 1 ){
			x = targetX ;
			y = targetY ;
			z = targetZ ;
			body = target ;
		}

		if( type == 0 ){
			x = localX ;
			y = localY ;
			z = localZ ;
			body = owner ;
		}

		v.set(	x,
				y,
				z
				) ;

		fillWheelData( type ) ;

		// The columns are forward, up and side, so offset x runs along axisZ, y runs along world
		// up and z runs along axisX, before the body's position is added.
		chassis.transformPoint( v ) ;

		v.add( body.position ) ;

	}

	private void fillWheelData( int type ){
		PhysicsBody body = null ;

		if( type == 1 )
			body = target ;

		if( type == 0 )
			body = owner ;


		wheelData[0] = body.axisZ.x ;
		wheelData[1] = PhysicsBody.axisY.x ;
		wheelData[2] = body.axisX.x ;
		wheelData[3] = chassis.m03 ;

		wheelData[4] = body.axisZ.y ;
		wheelData[5] = PhysicsBody.axisY.y ;
		wheelData[6] = body.axisX.y ;
		wheelData[7] = chassis.m13 ;

		wheelData[8] = body.axisZ.z ;
		wheelData[9] = PhysicsBody.axisY.z ;
		wheelData[10] = body.axisX.z ;
		wheelData[11] = chassis.m23 ;

		chassis.setValues( wheelData ) ;
	}

	/**
	 * This is static, shared by every vehicle, and refilled by each fillWheelData call; it lists
	 * the matrix row by row.
	 */
	private static long[] wheelData = new long[ 12 ] ;


}
