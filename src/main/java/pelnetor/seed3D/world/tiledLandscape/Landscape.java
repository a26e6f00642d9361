/*
 * Loads landscape object placements from DataTables and registers their meshes in
 * LandscapeRenderer.modelCache. load fills the static objects array from the start point and the
 * object lists. loadGroup reads a group file and queues the objects, spread along x, into
 * LandscapeRenderer.pendingObjects. parseObjectId turns a name into a cache id: d2 names map to
 * their number and g names to 300 plus their number. registerResource uses that id as the cache
 * slot.
 */
package pelnetor.seed3D.world.tiledLandscape;

import java.util.Vector;

import pelnetor.io.ResourceStore;
import pelnetor.math.FixedMath;
import pelnetor.seed3D.drivers.LandscapeRenderer;
import pelnetor.seed3D.drivers.MeshModel;
import pelnetor.seed3D.math.Vector3;
import pelnetor.tools.DataTable;

public class Landscape{

	public Vector3 origin = new Vector3() ;

	public static int[][] objects ;




	public Landscape(){
	}

	/**
	 * Load the landscape information from a Data Table
	 * */
	public final void load( DataTable table ){

		System.out.println("D########################") ;

		short[] start = table.getShortArray( "start" ) ;

		// The start point is given in whole units and is scaled here to fixed point.
		origin.set( start[0] * 1048576L, start[1] * 1048576L, start[2] * 1048576L ) ;

		Vector<int[]> temp = new Vector<int[]>() ;


		short[] objcets = table.getShortArray( "objpos") ;
		short[] objcetIds = table.getShortArray( "objid") ;
		String[] objcetStrings = table.getStringArray( "objcet") ;
		System.out.println( "objcets.length  " + objcets.length ) ;
		// objpos holds three shorts per object, while objid holds one index into the objcet names
		// per triple, hence i/3.
		for( int i = 0 ; i < objcets.length ; i += 3 ){
			int id = 0 ;

			System.out.println( "objcetStrings[objcetIds[i/3]]" + objcetStrings[objcetIds[i/3]] ) ;

			// Id 999 is skipped; that is the id of d2obj999 or of g699.
			if( ( id = parseObjectId( objcetStrings[objcetIds[i/3]] ) ) == 999 ){
				continue ;
			}
			int[] object = new int[]{	objcets[ i ],
										objcets[ i + 1 ],
										objcets[ i + 2 ],
										id
								 } ;

			temp.addElement( object ) ;

			// Only d2 names (ids below 300) load a mesh here.
			if( id < 300 )
				this.registerResource( objcetStrings[objcetIds[i/3]] ) ;
		}

		objects = new int[ temp.size() ][] ;

		for( int i = 0 ; i < temp.size() ; i++ )
			objects[i] = temp.elementAt( i ) ;

	}

	/**
	 * A MeshModel is created for slot id only once; later calls with the same id reuse it and
	 * return the same slot.
	 */
	public static final int registerResource( String objectName ){

		int id ;

		if( ( id = Landscape.parseObjectId( objectName ) ) != -1 ){
			if( LandscapeRenderer.modelCache[ id ] == null )
				LandscapeRenderer.modelCache[ id ] = new MeshModel( objectName ) ;

			return id ;
		}

		LandscapeRenderer.modelCache[ LandscapeRenderer.maxCachedModels ] = new MeshModel( objectName ) ;
		return LandscapeRenderer.maxCachedModels++ ;
	}

	/**
	 * The header length decides where the digits start. "d2obj12" skips 5 characters and gives 12,
	 * and "/g7" gives 307. A name starting with anything else skips only its first character.
	 * Names shorter than two characters throw at substring. If no digits follow the header,
	 * parseInt throws.
	 */
	public final static int parseObjectId( String objectName ){

		StringBuffer result = new StringBuffer() ;

		String expectedHeader = "g" ;
		boolean isDisposable = false ;

		if( objectName.substring( 0, 2 ).equals( "d2" ) ){
			expectedHeader = "d2obj" ;
			isDisposable = true ;
		} else if( objectName.substring( 0, 2 ).equals( "/d" ) ){
			expectedHeader = "/d2obj" ;
			isDisposable = true ;
		} else if( objectName.substring( 0, 2 ).equals( "/g" ) ){
			isDisposable = false ;
			expectedHeader = "/g" ;
		} else if( objectName.substring( 0, 1 ).equals( "g" ) ){
			isDisposable = false ;
			expectedHeader = "g" ;
		}

		for( int i = expectedHeader.length() ; i < objectName.length() ; i++ ){
			char c = objectName.charAt( i ) ;

			if( c < '0' || c > '9' )
				break ;

			result.append( c ) ;
		}

		int id = Integer.parseInt( result.toString() ) ;

		if( isDisposable )
			return id ;

		return 300 + id ;
	}

	/**
	 * This method load and process a DSG file
	 * */

	public final static void loadGroup( int groupId , int x, int y ){

		// Group 4, for example, reads "/g4z.DSG".
		DataTable table = new DataTable( ResourceStore.readResource( "/g" + groupId + "z" + ".DSG" ) ) ;

		int size = table.getInt( "on" ) ;

		short[][] points = new short[ size ][] ;
		String[] objects = new String[ size ] ;

		for( int i = 0 ; i < points.length ; i++ ){
			points[i] = table.getShortArray( "p" + i ) ;
			objects[i] = table.getString( "o" + i ) ;
		}

		// Half the straight-line span between the first point and the last point, in int
		// arithmetic.
		int longestDist = 0 ;

		if( points.length > 0 ){
			int Xdif = points[ 0 ][0] - points[ points.length -1 ][0] ;
			int Ydif = points[ 0 ][1] - points[ points.length -1 ][1] ;
			int Zdif = points[ 0 ][2] - points[ points.length -1 ][2] ;
			 longestDist = FixedMath.sqrt( ( Xdif * Xdif ) + ( Ydif * Ydif ) + (Zdif * Zdif )  )/2 ;
		}

		int distance = 0 ;



		for( int i = 0 ; i < points.length ; i++ ){

			if( i != 0 ){
				int Xdif = points[ 0 ][0] - points[ i ][0] ;
				int Ydif = points[ 0 ][1] - points[ i ][1] ;
				int Zdif = points[ 0 ][2] - points[ i ][2] ;

				distance = FixedMath.sqrt( ( Xdif * Xdif ) + ( Ydif * Ydif ) + ( Zdif * Zdif ) ) ;
			}

			// A slash is added in front, and the text from the first '#' on is dropped, so "g12#a"
			// becomes "/g12" and maps to id 312.
			String stripped = stripFragment( "/" + objects[i] ) ;

			int modelId = registerResource( stripped ) ;

			// x is shifted by each point's distance from the first point, minus half the span, so
			// the first object lands at x - longestDist. y is passed through unchanged.
			int[] oneObject = new int[]{ x + distance - longestDist, y, modelId } ;

			LandscapeRenderer.pendingObjects.addElement( oneObject ) ;
		}

	}

	/**
	 * Returns the text before the first '#', or the whole string if there is none.
	 */
	public final static String stripFragment( String file ){

		StringBuffer result = new StringBuffer() ;
		char c ;

		for( int i = 0 ; i < file.length() ; i++ )
			if( ( c = file.charAt( i ) ) != '#' )
				result.append( c ) ;
			else
				return result.toString() ;

		return result.toString() ;
	}

}
