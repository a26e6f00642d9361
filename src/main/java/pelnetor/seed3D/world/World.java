/*
 * Holds the scene state: model slots, the landscape, images, the player car and static frame
 * counters. render resets drawCount and hands the world to one shared LandscapeRenderer.
 * clearModels and clearImages drop references so that they can be collected. loadOptimizeConfig
 * reads feature switches and name lists from the optimize.cfg resource.
 */
package pelnetor.seed3D.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pelnetor.io.ResourceStore;
import pelnetor.seed3D.drivers.LandscapeRenderer;
import pelnetor.seed3D.math.Vector2;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.model.CacheFlusher;
import pelnetor.seed3D.world.tiledLandscape.Landscape;
import pelnetor.tools.DataTable;

/**
 * This class represents the 3D world.
 * */


public final class World{


	/**
	 * The elements to render
	 * */
	public CacheFlusher[] models ;

	public Landscape landscape ;

	public Image[] images ;

	/**
	 * The object that render the landscape
	 * */
	public static LandscapeRenderer renderer = new LandscapeRenderer() ; // This deliver the landscape render

	public Vector<Vector3> positions = new Vector<Vector3>() ;
	public Vector<Vector2> angles = new Vector<Vector2>() ;


	/**
	 * The car starts 1000 units along z, at 1048576 per unit.
	 */
	public Vehicle car = new Vehicle( 0, 0, 1048576L * 1000 ) ;

	public static int frameCount = 0 ;
	/**
	 * This is computed once when the class loads, so it starts at 1; nothing in this class updates
	 * it.
	 */
	public static int nextFrame = frameCount + 1 ;

	/**
	* Used to we know how many object were renderer durind the frame
	* */
	public static int drawCount = 0 ;
	public static int loadCount = 0 ;

	public static boolean debugMode = false ;

	public World(){
		// The number of model slots is fixed at 32.
		models = new CacheFlusher[32] ;
		images = null ;
	}

	public final void render( Graphics g ){
		try{
			drawCount = 0 ;
			renderer.render( g, this ) ;
		}catch( Exception error ){
			error.printStackTrace() ;
		}
	}

	public final void clearModels(){
		for( int i = 0 ; i < models.length ; i++ )
			models[ i ] = null ;

	}

	public static final void loadOptimizeConfig(){

		DataTable table = new DataTable( ResourceStore.readResource( "/optimize.cfg" ) ) ;

		int onAnimate = table.getInt( "onanimate" ) ;
		int onMotionBlur = table.getInt( "onblur" ) ;
		int onFlashEffetcs = table.getInt( "onflash" ) ;
		int onHalo = table.getInt( "onhalo" ) ;
		int onCarTransparency = table.getInt( "oncarTypt" ) ;
		int onCarLight = table.getInt( "oncarlt" ) ;
		int onCarShade = table.getInt( "oncarShd" ) ;
		int onLensFlare = table.getInt( "onlensfl" ) ;
		int onSnow = table.getInt( "onsnow" ) ;

		String[] reflect = table.getStringArray( "reflect" ) ;
		String[] revolve = table.getStringArray( "billboard" ) ;
		String[] transparency = table.getStringArray( "transparent" ) ;
		String[] top = table.getStringArray( "tops" ) ;


	}

	public final void clearImages(){

		if( images != null ){
			for( int i = 0 ; i < images.length ; i++ )
				images[ i ] = null ;
		}

		// The slots are cleared first, and then the array itself is dropped.
		images = null ;

	}

}
