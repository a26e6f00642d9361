package pelnetor.seed3D.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import game.RaceGameTest;
import game.road.RoadTrackTest;
import pelnetor.io.ResourceStore;
import testsupport.Emulator;

/** Image resampling and palettes, and the scenery spawned along the road. */
public class DriversTest {
	static final long U = 1L << 20;

	@Test
	public void areaAveragingMixesOpaqueAndTransparentPixels() {
		int[] pixels = {0xFFFFFFFF, 0x00000000};
		// two pixels side by side, then one above the other, averaged into one
		assertEquals(0x7F7F7F7F, ImageUtils.resamplePixels(pixels, 1, 1, 2, 1, 1)[0]);
		assertEquals(0x7F7F7F7F, ImageUtils.resamplePixels(pixels, 1, 1, 1, 2, 1)[0]);
	}

	@Test
	public void imagesResampleAndLoadWithPalettes() throws Throwable {
		Emulator.call(getClass(), "images");
	}

	public static void images() throws IOException {
		Image mixed = Image.createRGBImage(new int[] {0xFFFFFFFF, 0x00000000}, 2, 1, true);
		// Only alpha is checked here: 0x7F, as in the pixel-array test.
		assertEquals(0x7F, ImageUtils.getPixels(ImageUtils.resample(mixed, 1, 1, 1))[0] >>> 24);

		// a black and white image with a table of two palettes; palette 1 makes it red and green
		ResourceStore.cacheBytes("/pal.png", RaceGameTest.png(2, 1, new byte[] {0, 0, 1}));
		ResourceStore.cacheBytes("/pal.table", new byte[] {2, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, -1, 0});
		// Loading with palette 1 first must not change the plain load after it, which stays black
		// and white.
		ImageUtils.loadImage("pal", (byte) 1);
		assertArrayEquals(new int[] {0xFF000000, 0xFFFFFFFF},
				ImageUtils.getPixels(ImageUtils.loadImage("pal", ImageUtils.plainFlag)));
	}

	/**
	 * The timeout fails the test if spawning never returns.
	 */
	@Test(timeout = 20000)
	public void eachSceneryEntrySpawnsOncePerPassOfTheViewEnd() throws Exception {
		// one entry at 1000 units on the 4000-unit square road
		LandscapeRenderer renderer = new LandscapeRenderer();
		renderer.road = RoadTrackTest.square();
		renderer.reset(renderer.road);
		renderer.objInfo = new int[0][];
		renderer.spawnTable = new int[][] {{1000, 0, 0}};
		MeshModel model = new MeshModel("none");
		model.vertices = new short[0][];
		// Slot 0 of modelCache is filled in advance with an empty mesh.
		LandscapeRenderer.modelCache[0] = model;
		Method spawn = LandscapeRenderer.class.getDeclaredMethod("spawnObjects", long.class, long.class);
		spawn.setAccessible(true);
		Field active = LandscapeRenderer.class.getDeclaredField("activeModels");
		active.setAccessible(true);
		// the view end passes it, moves on, and comes round again a lap later
		long[] viewEnds = {900, 1100, 1150, 2700, 900, 1050};
		// No model before 1000 and one after it; 2700 and the wrap back to 900 add none; 1050 on
		// the next lap adds the second.
		int[] counts = {0, 1, 1, 1, 1, 2};
		for (int i = 0; i < viewEnds.length; i++) {
			// wrapTrack brings the starts that fall below 0, such as 900 - 1800, back onto the
			// road.
			spawn.invoke(renderer, new Long(renderer.wrapTrack((viewEnds[i] - 1800) * U)), new Long(viewEnds[i] * U));
			assertEquals("view end " + viewEnds[i], counts[i], ((Vector) active.get(renderer)).size());
		}
	}
}
