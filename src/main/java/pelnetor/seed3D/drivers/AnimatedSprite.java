/*
 * Plays frame-based sprite animations. loadData reads three things from a .bin resource: region
 * rectangles, cells built from those regions, and sequences of timed cells. drawFrame draws one
 * cell by blitting its regions out of a single image. Each render call first advances the current
 * sequence by one tick and then draws the cell it has reached. Instances made with the copy
 * constructor share all loaded arrays and the image but keep their own playback position.
 */
package pelnetor.seed3D.drivers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pelnetor.io.ResourceStore;

public final class AnimatedSprite {
	/**
	 * Number of frames in each sequence, as read in loadData.
	 */
	byte[] frameCounts;

	/**
	 * For each sequence, pairs of bytes: a cell index, then how many ticks that frame lasts.
	 */
	byte[][] sequences;

	/**
	 * For each cell, 4-byte entries: region index, flip flags, and signed x and y offsets.
	 */
	byte[][] cellData;

	/**
	 * Four values per region: source x, y, width and height in the image, each 0..255.
	 */
	short[] regionRects;

	/**
	 * Last sequence set; it is -1 after construction, so the first setSequence call always takes
	 * effect.
	 */
	byte loadedSeq;

	public Image image;

	public boolean finished;

	byte frameTicks = 0;

	byte frameIndex = 0;

	byte currentFrame = 0;

	public byte sequence;

	/**
	 * Passing the sequence that is already playing does nothing, so this can be called every frame
	 * without restarting the animation.
	 */
	public final void setSequence(int newSequence) {
		if (loadedSeq != newSequence) {
			sequence = (byte) newSequence;
			frameTicks = 0;
			frameIndex = 0;
			currentFrame = (byte) frameAt(newSequence, 0);
			loadedSeq = (byte) newSequence;
			finished = false;
		}
	}

	public final void render(Graphics g, int dx, int dy) {
		update();
		drawFrame(g, dx, dy, currentFrame);
	}

	/**
	 * Returns true only on the tick that wrapped the sequence back to its first frame.
	 */
	public final boolean update() {
		advanceFrame(sequence);
		return finished;
	}

	final void advanceFrame(byte s) {
		finished = false;
		frameTicks += 1;

		// Example with durations 3 and 1: frame 0 stays for two calls, the third call switches to
		// frame 1, and the fourth wraps back to frame 0 with finished set.
		if (frameTicks < this.sequences[s][(frameIndex << 1) + 1]) {
			return;
		}

		frameIndex += 1;

		if (frameIndex > frameCounts[s] - 1) {
			frameIndex = 0;
			finished = true;
		}

		this.currentFrame = (byte) frameAt(s, frameIndex);
		frameTicks = 0;
	}

	public AnimatedSprite(String name, byte palette) {
		loadedSeq = -1;
		image = ImageUtils.loadImage(name, palette);
		loadData(name);
	}

	public final void loadData(String resourceName) {
		try {
			ByteArrayInputStream bais;
			DataInputStream dis;
			int n;
			int m;
			bais = new ByteArrayInputStream(ResourceStore
					.readResource("/" + resourceName + ".bin"));
			dis = new DataInputStream(bais);
			// Layout is an unsigned-short region count with 4 unsigned bytes each. Next comes an
			// unsigned-short cell count, each cell an unsigned-byte entry count with 4 bytes per
			// entry. Last is an unsigned-short sequence count, each sequence an unsigned-byte
			// frame count with 2 bytes per frame.
			n = dis.readUnsignedShort();
			regionRects = new short[n * 4];

			for (int i = 0; i < n; i++) {
				regionRects[4 * i] = (short) (0xFF & dis.readByte());
				regionRects[4 * i + 1] = (short) (0xFF & dis.readByte());
				regionRects[4 * i + 2] = (short) (0xFF & dis.readByte());
				regionRects[4 * i + 3] = (short) (0xFF & dis.readByte());
			}

			n = dis.readUnsignedShort();
			this.cellData = new byte[n][];
			this.sequences = new byte[n][];

			for (int i = 0; i < n; i++) {
				m = dis.readUnsignedByte();
				this.cellData[i] = new byte[m * 4];
				dis.read(this.cellData[i], 0, m * 4);
			}

			n = dis.readUnsignedShort();
			frameCounts = new byte[n];
			this.sequences = new byte[n][];

			for (int i = 0; i < n; i++) {
				m = dis.readUnsignedByte();
				frameCounts[i] = (byte) m;
				this.sequences[i] = new byte[m * 2];
				dis.read(this.sequences[i], 0, m * 2);
			}
		} catch (Exception e) {
			// A missing or short resource is only printed; fields read so far stay set and the
			// rest stay null.
			e.printStackTrace();
		}
	}

	public final int frameAt(int s, int i) {
		if (s < 0 || s >= frameCounts.length) {
			return -1;
		}

		if (i < 0 || i >= frameCounts[s]) {
			return -1;
		}

		return 0xFF & this.sequences[s][i << 1];
	}

	public final void drawFrame(Graphics g, int xorg, int yorg, int f) {
		try {
			int n;
			int index;
			int flags;
			int regn;
			int x;
			int y;
			short sx;
			short sy;
			short sw;
			short sh;
			boolean horizontalFlip = false;
			boolean verticalFlip = false;

			byte[] data = this.cellData[f];
			Image image = this.image;
			
			for (int i = 0; i < data.length; i += 4) {
				// Shifting left by 2 turns the region number into its first slot in regionRects.
				index = (0xFF & data[i]) << 2;
				regn = (0xFF & data[i + 1]);
				sx = regionRects[index];
				sy = regionRects[index + 1];
				sw = regionRects[index + 2];
				sh = regionRects[index + 3];
				horizontalFlip = (regn & 1) != 0;
				verticalFlip = (regn & 2) != 0;
				x = xorg + data[i + 2];
				y = yorg + data[i + 3];

				// A flipped region is pulled back by its size, so the stored offset becomes its
				// right or bottom edge: offset 5 and width 10 draw from xorg-5 to xorg+5.
				x -= horizontalFlip ? sw : 0;
				y -= verticalFlip ? sh : 0;

				if (horizontalFlip == false && verticalFlip == false) {
					n = Sprite.TRANS_NONE;
				} else if (horizontalFlip == true && verticalFlip == false) {
					n = Sprite.TRANS_MIRROR;
				} else if (horizontalFlip == false && verticalFlip == true) {
					// Mirroring and then turning 180 degrees amounts to a vertical flip; both
					// flips together amount to a 180-degree turn.
					n = Sprite.TRANS_MIRROR_ROT180;
				} else {
					n = Sprite.TRANS_ROT180;
				}

				g.drawRegion(image, sx, sy, sw, sh, n, x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares ref's arrays and image without copying them; sequence starts at 0 and loadedSeq at
	 * -1.
	 */
	public AnimatedSprite(AnimatedSprite ref) {
		this.sequences = ref.sequences;
		this.frameCounts = ref.frameCounts;
		this.cellData = ref.cellData;
		this.regionRects = ref.regionRects;
		this.image = ref.image;
		loadedSeq = -1;
	}
}
