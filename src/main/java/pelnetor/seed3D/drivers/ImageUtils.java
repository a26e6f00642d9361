package pelnetor.seed3D.drivers;

import javax.microedition.lcdui.Image;

import pelnetor.io.ResourceStore;

/**
 * Pixel helpers over ARGB int arrays, plus palette swapping on PNG data.
 */
public final class ImageUtils {
	/**
	 * Palette index meaning "use the image as stored"; any other value selects a palette from the
	 * .table resource.
	 */
	public static byte plainFlag = -1;

	public static final int[] getPixels(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);

		return pixels;
	}

	static final Image fromPixels(int[] pixels, int width, int height) {
		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Resamples an image to the specified dimensions.
	 * 
	 * @param src
	 *            Image to resample.
	 * @param width
	 *            Width of desired image.
	 * @param height
	 *            Height of desired image.
	 * @param type
	 *            0 for nearest neighbor, otherwise area averaging.
	 */
	public static final Image resample(Image src, int width, int height, int type) {
		int sheight;
		int swidth;
		int bh;
		int bw;
		int[] sbuffer;
		int[] hbuffer;
		int[] vbuffer;
		int rgba;
		int a;
		int r;
		int b;
		int g;
		int sw;
		int sh;
		int dw;
		int dh;
		int sa;
		int sr;
		int sg;
		int sb;
		int n;
		int m;
		int i;
		int j;
		int k;
		int l;
		int ak;
		int rk;
		int gk;
		int bk;

		swidth = src.getWidth();
		sheight = src.getHeight();

		vbuffer = new int[width * height];
		sbuffer = ImageUtils.getPixels(src);

		if (type == 0) {
			// 16.16 fixed-point source step per destination pixel. Shrinking 100 px to 50 gives
			// 0x20000, so every second source pixel is taken.
			sw = ((swidth << 16) / width);
			sh = ((sheight << 16) / height);
			dh = 0;

			for (k = 0; k < height; k += 1) {
				dw = 0;
				n = k * width;
				m = (dh >> 16) * swidth;
				dh += sh;

				for (l = 0; l < width; l += 1) {
					vbuffer[l + n] = sbuffer[(dw >> 16) + m];
					dw += sw;
				}
			}
		} else {
			// Area averaging uses 19.13 fixed point. It first averages horizontally into hbuffer
			// (width x sheight), then vertically into vbuffer. The smaller shift lowers the chance
			// that (k+1)*sw overflows.
			sw = ((swidth << 13) / width);
			sh = ((sheight << 13) / height);
			hbuffer = new int[width * sheight];
			dh = 0;

			for (j = 0; j < sheight; j += 1) {
				for (k = 0; k < width; k += 1) {
					rgba = sa = sr = sg = sb = i = 0;
					dw = ((k * sw) >> 13);
					bw = (((k + 1) * sw) >> 13);
					i = 0;

					// Always samples at least one pixel, so i is never zero in the divisions. The
					// span runs from dw to bw inclusive, so neighbouring spans share their border
					// pixel; it stops at the end of the source row.
					do {
						rgba = sbuffer[dw + dh];
						// The unsigned shift keeps alpha in 0..255, so opaque and transparent
						// pixels average to half transparent.
						sa += ((rgba & 0xFF000000) >>> 24);
						sr += ((rgba & 0x00FF0000) >> 16);
						sg += ((rgba & 0x0000FF00) >> 8);
						sb += ((rgba & 0x000000FF));

						dw += 1;
						i += 1;
					} while (dw <= bw && dw < swidth);

					sa = (sa / i);
					sr = (sr / i);
					sg = (sg / i);
					sb = (sb / i);

					hbuffer[k + (j * width)] = (sa << 24) | (sr << 16)
							| (sg << 8) | sb;
				}

				dh += swidth;
			}

			System.out.println("Vertical resampling...");

			for (j = 0; j < width; j += 1) {
				for (k = 0; k < height; k += 1) {
					a = 0;
					r = 0;
					g = 0;
					b = 0;
					ak = 0;
					rk = 0;
					gk = 0;
					bk = 0;
					dh = ((k * sh) >> 13);
					bh = (((k + 1) * sh) >> 13);
					i = 0;

					do {
						rgba = hbuffer[j + dh * width];
						a += ((rgba & 0xFF000000) >>> 24);
						r += ((rgba & 0x00FF0000) >> 16);
						g += ((rgba & 0x0000FF00) >> 8);
						b += ((rgba & 0x000000FF));

						dh += 1;
						i += 1;
					} while (dh <= bh && j + dh * width < hbuffer.length);

					a = (a / i);
					r = (r / i);
					g = (g / i);
					b = (b / i);

					// Clamp ARGB values to 255.
					ak = (a > 255) ? 255 : a;
					rk = (r > 255) ? 255 : r;
					gk = (g > 255) ? 255 : g;
					bk = (b > 255) ? 255 : b;

					vbuffer[j + (k * width)] = (ak << 24) | (rk << 16)
							| (gk << 8) | bk;
				}
			}
		}

		return ImageUtils.fromPixels(vbuffer, width, height);
	}

	/**
	 * Same algorithm as resample, working on a raw ARGB array of swidth x sheight instead of an
	 * Image.
	 */
	public static final int[] resamplePixels(int[] sbuffer, int width,
			int height, int swidth, int sheight, int type) {
		int bh;
		int bw;
		int[] hbuffer;
		int[] vbuffer;
		int rgba;
		int a;
		int r;
		int b;
		int g;
		int sw;
		int sh;
		int dw;
		int dh;
		int sa;
		int sr;
		int sg;
		int sb;
		int n;
		int m;
		int i;
		int j;
		int k;
		int l;
		int ak;
		int rk;
		int gk;
		int bk;

		vbuffer = new int[width * height];

		if (type == 0) {
			sw = ((swidth << 16) / width);
			sh = ((sheight << 16) / height);
			dh = 0;

			for (k = 0; k < height; k += 1) {
				dw = 0;
				n = k * width;
				m = (dh >> 16) * swidth;
				dh += sh;

				for (l = 0; l < width; l += 1) {
					vbuffer[l + n] = sbuffer[(dw >> 16) + m];
					dw += sw;
				}
			}
		} else {
			sw = ((swidth << 13) / width);
			sh = ((sheight << 13) / height);
			hbuffer = new int[width * sheight];
			dh = 0;

			for (j = 0; j < sheight; j += 1) {
				for (k = 0; k < width; k += 1) {
					rgba = sa = sr = sg = sb = i = 0;
					dw = ((k * sw) >> 13);
					bw = (((k + 1) * sw) >> 13);
					i = 0;

					do {
						rgba = sbuffer[dw + dh];
						sa += ((rgba & 0xFF000000) >>> 24);
						sr += ((rgba & 0x00FF0000) >> 16);
						sg += ((rgba & 0x0000FF00) >> 8);
						sb += ((rgba & 0x000000FF));

						dw += 1;
						i += 1;
					} while (dw <= bw && dw < swidth);

					sa = (sa / i);
					sr = (sr / i);
					sg = (sg / i);
					sb = (sb / i);

					hbuffer[k + (j * width)] = (sa << 24) | (sr << 16)
							| (sg << 8) | sb;
				}

				dh += swidth;
			}

			System.out.println("Vertical resampling...");

			for (j = 0; j < width; j += 1) {
				for (k = 0; k < height; k += 1) {
					a = 0;
					r = 0;
					g = 0;
					b = 0;
					ak = 0;
					rk = 0;
					gk = 0;
					bk = 0;
					dh = ((k * sh) >> 13);
					bh = (((k + 1) * sh) >> 13);
					i = 0;

					do {
						rgba = hbuffer[j + dh * width];
						a += ((rgba & 0xFF000000) >>> 24);
						r += ((rgba & 0x00FF0000) >> 16);
						g += ((rgba & 0x0000FF00) >> 8);
						b += ((rgba & 0x000000FF));

						dh += 1;
						i += 1;
					} while (dh <= bh && j + dh * width < hbuffer.length);

					a = (a / i);
					r = (r / i);
					g = (g / i);
					b = (b / i);

					// Clamp ARGB values to 255.
					ak = (a > 255) ? 255 : a;
					rk = (r > 255) ? 255 : r;
					gk = (g > 255) ? 255 : g;
					bk = (b > 255) ? 255 : b;

					vbuffer[j + (k * width)] = (ak << 24) | (rk << 16)
							| (gk << 8) | bk;
				}
			}
		}

		return vbuffer;
	}

	/**
	 * Loads an image resource. Unless n is plainFlag, palette n from the
	 * matching .table resource is applied to it.
	 * 
	 * @param name
	 *            Name of image resource.
	 * @param n
	 *            Palette index, or plainFlag for the image as stored.
	 * @return Loaded image, or null on failure.
	 */
	public static final Image loadImage(String name, byte n) {
		try {
			// Cached through ResourceStore; applyPalette rewrites the PLTE chunk in place, so it is
			// given a copy and the cached array stays as stored.
			byte[] data = ResourceStore.loadBytes("/" + name
					+ ".png", true);

			if (n == ImageUtils.plainFlag)
				return Image.createImage(data, 0, data.length);
			
			System.out.println("d " + name);
			
			byte[] table = ResourceStore.loadBytes(
					"/" + name + ".table", true);

			System.out.println("c" + table + "flag " + n);
			byte[] copy = new byte[data.length];
			System.arraycopy(data, 0, copy, 0, data.length);
			return applyPalette(copy, table, n);
		} catch (Exception e) {
			System.out.println("LOAD" + name + "image erro!!!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overwrites the PLTE chunk of PNG data with a palette from a table.
	 * 
	 * @param imageData
	 *            Image data.
	 * @param paletteData
	 *            Palette data.
	 * @param n
	 *            Palette index.
	 * @return New image, or null if it cannot be created.
	 */
	public static final Image applyPalette(byte[] imageData, byte[] paletteData,
			int n) {
		int paletteSize;
		int paletteOffset;
		int paletteIndex;

		// Table layout: the first byte is the palette count, followed by the palettes back to
		// back, each paletteSize bytes long. With 97 bytes and a count of 2, each palette is 48
		// bytes.
		paletteSize = (paletteData.length - 1) / paletteData[0];
		paletteOffset = -1;

		for (int i = 0; i < imageData.length; i += 1) {
			// Reads i+1..i+3 without a bound check. If no "PLTE" tag is found, paletteOffset stays
			// -1.
			if (imageData[i] == (byte) 'P' && imageData[i + 1] == (byte) 'L'
					&& imageData[i + 2] == (byte) 'T' && imageData[i + 3] == (byte) 'E') {
				// Points just past the chunk type, at the palette entries. The chunk CRC is left
				// as it was.
				paletteOffset = i + 4;
				break;
			}
		}

		for (int i = 0; i < paletteSize; i += 1) {
			paletteIndex = (i + (paletteSize * n) + 1);
			imageData[paletteOffset + i] = paletteData[paletteIndex];
		}
		
		try {
			return Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			return null;
		}
	}
}
