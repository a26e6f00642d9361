/*
 * Draws a one-triangle mesh and a 4x4 sprite through RenderObject. The projector is a
 * LandscapeRenderer set up on the square road, and the Graphics is a subclass that only counts
 * fills. The mesh test moves the camera so the triangle lies first behind it and then in front,
 * and checks the per-vertex hidden flags and the fill count. The sprite test puts the image far
 * enough ahead to shrink below four pixels and checks that nothing is blitted.
 */
package pelnetor.seed3D.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import game.road.RoadTrackTest;
import pelnetor.seed3D.drivers.LandscapeRenderer;
import pelnetor.seed3D.drivers.MeshModel;
import pelnetor.seed3D.math.Matrix34;
import pelnetor.seed3D.math.Vector3;

/** Scenery meshes and sprites drawn along the 4000-unit square road, into a Graphics that counts the fills. */
public class RenderObjectTest {
	static final long U = 1L << 20;

	/** Counts triangles and RGB blocks drawn; colours are taken and dropped. */
	static class Counter extends Graphics {
		/**
		 * Counters that the asserts read, one for each overridden fill call.
		 */
		int triangles, blocks;

		public void setColor(int rgb) {
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
			triangles++;
		}

		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
			blocks++;
		}
	}

	/**
	 * setupTrack is private, so it is invoked by reflection with a track of a single default
	 * Vector3.
	 */
	static LandscapeRenderer projector() throws Exception {
		LandscapeRenderer projector = new LandscapeRenderer();
		projector.road = RoadTrackTest.square();
		// the 240x300 view and its focal lengths, as load sets them
		Method setup = LandscapeRenderer.class.getDeclaredMethod("setupTrack", Vector3[].class);
		setup.setAccessible(true);
		setup.invoke(projector, new Object[] {new Vector3[] {new Vector3()}});
		return projector;
	}

	@Test
	public void meshBehindTheCameraIsDrawnOnceBackInView() throws Exception {
		MeshModel mesh = new MeshModel("none");
		mesh.vertices = new short[][] {{0, 0, 0}, {10, 0, 0}, {0, 10, 0}};
		mesh.faces = new short[][] {{0, 1, 2, 0}};
		mesh.colors = new int[] {0};
		mesh.lines = new short[0][];
		mesh.edges = new int[0][];
		Matrix34 camera = new Matrix34();
		RenderObject object = new RenderObject(mesh, camera, 500 * U, 0, projector(), true);
		Counter g = new Counter();
		// At -1000 units all three vertices lie behind the camera, and each one is flagged hidden.
		camera.m23 = -1000 * U;
		object.drawModel(g, 500 * U);
		assertArrayEquals(new boolean[] {true, true, true}, object.pointHidden);
		camera.m23 = 1000 * U;
		object.drawModel(g, 500 * U);
		assertArrayEquals(new boolean[] {false, false, false}, object.pointHidden);
		// Only one triangle across both draws, so the hidden pass filled none.
		assertEquals(1, g.triangles);
	}

	@Test
	public void distantSpriteUnderFourPixelsIsNotDrawn() throws Exception {
		MeshModel image = new MeshModel("none");
		image.texture = new int[16];
		image.imageWidth = 4;
		image.imageHeight = 4;
		LandscapeRenderer projector = projector();
		// The sprite uses the projector's own camera, so setTransform places it relative to that
		// view.
		RenderObject sprite = new RenderObject(image, projector.camera, 0, 0, projector, false);
		// 9000 units ahead, the 50-unit sprite is 2 pixels high
		sprite.setTransform(new Vector3(0, 0, 9000 * U), 0);
		Counter g = new Counter();
		sprite.drawBitmapScaled(g, 0, projector);
		// No drawRGB call reached the Counter.
		assertEquals(0, g.blocks);
	}
}
