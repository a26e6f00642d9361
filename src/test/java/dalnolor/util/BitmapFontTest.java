package dalnolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import testsupport.Emulator;

/** Paging and anchoring of wrapped text, with the game's menu font (black glyphs). */
public class BitmapFontTest {

	@Test
	public void pagesAndAnchors() throws Throwable {
		Emulator.call(getClass(), "pages");
	}

	public static void pages() {
		BitmapFont font = BitmapFont.load(null, 1);
		Image image = Image.createImage(120, 60);
		Graphics g = image.getGraphics();
		// A page holds exactly three lines, so the four-line text has one line to scroll.
		int page = 3 * font.getCharHeight();
		// four lines, a page of three: the scroll is kept when the text is drawn again
		String text = "a\nb\nc\nd";
		font.drawWrapped(0, 0, text, g, 120, page, 20);
		assertTrue(font.scrollForward(1));
		font.drawWrapped(0, 0, text, g, 120, page, 20);
		assertTrue(font.hasPrevious());
		// back by more than the position stops at the first line
		assertTrue(font.scrollBackward(3));
		assertFalse(font.hasPrevious());
		font.drawWrapped(0, 0, text, g, 120, page, 20);
		// forward until the page ends at the last line
		assertTrue(font.scrollForward(2));
		font.drawWrapped(0, 0, text, g, 120, page, 20);
		assertFalse(font.hasNext());
		// a text measured first is still wrapped into pages
		String measured = "e\nf\ng\nh";
		font.measure(measured, true);
		font.drawWrapped(0, 0, measured, g, 120, page, 20);
		// The page caps the visible lines at three, not the four that were measured.
		assertEquals(3, font.getVisibleLines());
		// right-anchored lines each end at the anchor
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 120, 60);
		font.drawWrapped(60, 0, "aaaa\nb", g, 120, page, Graphics.RIGHT);
		int[] pixels = new int[120 * 60];
		image.getRGB(pixels, 0, 120, 0, 0, 120, 60);
		int lit = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				// Glyphs are black on the white fill, so column 60 and beyond must stay white.
				assertTrue(i % 120 < 60);
				lit++;
			}
		}
		assertTrue(lit > 0);
		// The second call checks that clearing an already empty cache does not fail.
		BitmapFont.clearCache();
		BitmapFont.clearCache();
	}
}
