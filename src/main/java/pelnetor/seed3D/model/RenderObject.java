/*
 * Represents one roadside item placed at a track distance and draws it through the landscape
 * projector's camera, either as a sprite or as a flat-colored polygon model. Sprites keep a base
 * point and a point above it. Each draw transforms both points, culls them at a near plane of 80
 * units, scales the pixel array to the projected height and blits it aligned by the alignment
 * field. Models without a texture get type 11; on each draw their vertices are transformed,
 * flagged hidden when behind the near plane, and projected into two shared static coordinate
 * arrays. Faces and lines are then filled with fog-blended colors, and faces crossing the near
 * plane are clipped by classifyFace and computeClipPoints before drawTriangle fills them.
 */
package pelnetor.seed3D.model;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pelnetor.math.FixedMath;
import pelnetor.seed3D.drivers.ImageUtils;
import pelnetor.seed3D.drivers.LandscapeRenderer;
import pelnetor.seed3D.drivers.MeshModel;
import pelnetor.seed3D.math.Matrix34;
import pelnetor.seed3D.math.Vector3;

public final class RenderObject {
	/**
	 * Track distance of the object; isInRange compares it with the current distance to decide
	 * whether the object is drawn, and drawFaces uses it for fog depth.
	 */
	public long time;
	public int type;
	/**
	 * Horizontal anchoring of sprites on the projected base point: -1 puts the left edge there, 0
	 * centers the bitmap on it and 1 puts the right edge there; constructors set -1 for objects
	 * with a negative offset.
	 */
	public byte alignment = 1;

	String objectName;
	public MeshModel model;
	/**
	 * Height the cached bitmap was last resampled at; the draw methods skip resampling unless the
	 * new height differs from it by more than 2 pixels.
	 */
	int lastHeight;

	/**
	 * World points in 20-bit fixed point: for sprites, index 0 is the base and index 1 the point
	 * above it; for sequenced models there is one entry per vertex.
	 */
	public Vector3[] positions;
	public Vector3[] screenPoints;
	public boolean[] pointHidden;
	/**
	 * Projected pixel coordinates per vertex, shared by all instances; drawModel fills them and
	 * drawFaces reads them in the same call, so a model may have at most 128 vertices and no other
	 * model may be projected in between.
	 */
	private static int[] screenX = new int[128];
	private static int[] screenY = new int[128];
	
	Vector3 anchorStart = new Vector3();
	Vector3 anchorEnd = new Vector3();
	Vector3 tmpPoint = new Vector3();
	/**
	 * Source pixels at width by height; bitmap holds the resampled copy at drawWidth by drawHeight
	 * that drawRGB blits.
	 */
	int[] pixels = null;
	int[] bitmap = null;
	int width = 0;
	int height = 0;
	int drawWidth = 0;
	int drawHeight = 0;
	/**
	 * Upper bound on the drawn size, set to the source size, so sprites are not enlarged beyond it
	 * (drawBitmapScaled allows 3 extra pixels).
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	/**
	 * Projected row of the base point, or of the model's top anchor, from the latest draw.
	 */
	public int screenRow;
	
	private Matrix34 camera;
	private Matrix34 orientation = new Matrix34();
	private short[][] vertices;
	private short[][] triangles;
	private short[][] lines;
	private int[] colors;
	LandscapeRenderer projector;
	
	/**
	 * Scratch matrix shared by all instances, used only while building a mirrored orientation in
	 * the model constructor.
	 */
	private static Matrix34 tmpOrientation = new Matrix34();
	
	boolean useSequence = false;
	/**
	 * Signed lateral offset of a model; its sign picks the screen edge drawModel culls against and
	 * the corner order in fillFace.
	 */
	long direction;
	public static int blendColor = 0x525253;
	private Matrix34 tmpMatrix = new Matrix34();
	/**
	 * Vertex slots 0 to 2 of the face being clipped; the pivot is the vertex whose hidden flag
	 * differs from the other two. They are reset to -1 before each face.
	 */
	int pivotIndex;
	int otherIndexA;
	int otherIndexB;
	/**
	 * Camera-space points where the face edges pivot-to-A and pivot-to-B cross the near plane z =
	 * 80.
	 */
	private Vector3 clipPointA;
	private Vector3 clipPointB;

	/**
	 * Copies the template's pixel array reference and size, so instances share one source image
	 * while each keeps its own resampled bitmap. Without a projector it stops after allocating two
	 * points at the origin and leaves camera unset.
	 */
	public RenderObject(RenderObject template, long distance, long offset, long angle, LandscapeRenderer projector) {
		this.pivotIndex = -1;
		this.otherIndexA = -1;
		this.otherIndexB = -1;
		this.clipPointA = new Vector3();
		this.clipPointB = new Vector3();
		this.type = 0;
		this.pixels = template.pixels;
		this.width = template.width;
		this.height = template.height;
		this.maxWidth = template.width;
		this.maxHeight = template.height;
		this.positions = new Vector3[2];
		this.screenPoints = new Vector3[2];
		this.pointHidden = new boolean[2];
		for (int i = 0; i < this.positions.length; ++i) {
			this.positions[i] = new Vector3();
			this.screenPoints[i] = new Vector3();
			this.pointHidden[i] = false;
		}
		if (projector == null) {
			return;
		}
		if (offset < 0L) {
			this.alignment = -1;
		}
		this.positions[0].set(projector.getPointAtDistance(distance, offset));
		this.positions[1].set(this.positions[0]);
		// The top point sits 30 units above the base (30 << 20 in fixed point); drawBitmap takes
		// the sprite height from the projected distance between the two points.
		this.positions[1].y += 30L << 20;
		this.time = distance;
		this.camera = projector.camera;
		this.projector = projector;
	}
	
	/**
	 * Sets up a textured model as a sprite: its texture and image size become the source image,
	 * and its image height in units sets how high the top point sits above the base.
	 */
	private void initFromModel(MeshModel modelToDraw, long distance, long offset, LandscapeRenderer projector) {
		this.type = 0;
		this.pixels = modelToDraw.texture;
		this.width = modelToDraw.imageWidth;
		this.height = modelToDraw.imageHeight;
		this.maxWidth = this.width;
		this.maxHeight = this.height;
		this.positions = new Vector3[2];
		this.screenPoints = new Vector3[2];
		this.pointHidden = new boolean[2];
		for (int i = 0; i < this.positions.length; ++i) {
			this.positions[i] = new Vector3();
			this.screenPoints[i] = new Vector3();
			this.pointHidden[i] = false;
		}
		if (projector == null) {
			return;
		}
		if (offset < 0L) {
			this.alignment = -1;
		}
		// The lateral offset is widened by half (offset 40 gives 60).
		this.positions[0].set(projector.getPointAtDistance(distance, offset * 3L / 2L));
		this.positions[1].set(this.positions[0]);
		this.positions[1].y += (modelToDraw.imageHeight << 20);
		this.time = distance;
		this.camera = projector.camera;
		this.projector = projector;
		this.model = modelToDraw;
	}

	/**
	 * Only loads and decodes an image, leaving positions, screen points and camera unset; the
	 * first constructor can take the result as a template because it reads only pixels, width and
	 * height.
	 */
	public RenderObject(String imagePackedPath, byte palette) {
		this.pivotIndex = -1;
		this.otherIndexA = -1;
		this.otherIndexB = -1;
		this.clipPointA = new Vector3();
		this.clipPointB = new Vector3();
		final Image image = ImageUtils.loadImage(imagePackedPath, palette);
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.pixels = ImageUtils.getPixels(image);
	}

	/**
	 * Moves a sprite to a new base point and track distance; the top point goes 50 units above it
	 * (52428800 = 50 << 20).
	 */
	public final void setTransform(Vector3 transform, long time) {
		this.positions[0].set(transform);
		this.time = time;
		this.positions[1].set(transform.x, transform.y + 52428800L, transform.z);
	}

	/**
	 * Takes the camera from the projector on first use. The object must be in range and both
	 * points at least 80 units in front. The sprite height is the pixel distance between the
	 * projected base and top.
	 */
	public final void drawBitmap(final Graphics g, long currentTime, LandscapeRenderer projector) {
		int drawHeight = 0;
		if (this.camera == null) {
			this.camera = projector.camera;
		}
		if (!projector.isInRange(this.time, currentTime)) {
			return;
		}
		this.screenPoints[0].set(this.positions[0]);
		this.camera.transformPoint(this.screenPoints[0]);
		this.screenPoints[1].set(this.positions[1]);
		this.camera.transformPoint(this.screenPoints[1]);
		if (this.screenPoints[1].z < 80L << 20 || this.screenPoints[0].z < 80L << 20) {
			return;
		}
		int baseX = projector.projectX(this.screenPoints[0]);
		int baseY = projector.projectY(this.screenPoints[0]);
		drawHeight = baseY - projector.projectY(this.screenPoints[1]);
		if (drawHeight < 0) {
			drawHeight = -drawHeight;
		}
		this.screenRow = baseY;
		// Width keeps the source aspect ratio: a 32 by 64 source drawn 40 pixels high becomes 20
		// wide.
		int drawWidth = this.width * drawHeight / this.height;
		// A sprite that projects to under one pixel in either dimension is not drawn.
		if (drawWidth == 0 || drawHeight == 0) {
			return;
		}
		// When either dimension exceeds the source, both snap back to the source size, which keeps
		// the aspect ratio.
		if (drawHeight > this.maxHeight || drawWidth > this.maxWidth) {
			drawHeight = this.maxHeight;
			drawWidth = this.maxWidth;
		}
		// The cached bitmap is reused until the projected height moves more than 2 pixels from
		// lastHeight, and is built when none exists; the blit uses the cached size, so the drawn
		// size can lag by up to 2 pixels.
		if ((Math.abs(drawHeight - this.lastHeight) > 2 && drawHeight / this.height < 2) || this.bitmap == null) {
			this.bitmap = ImageUtils.resamplePixels(this.pixels, drawWidth, drawHeight, this.width, this.height, 0);
			this.drawWidth = drawWidth;
			this.drawHeight = drawHeight;
			this.lastHeight = drawHeight;
		}
		// For -1 and 1 the bottom edge sits on the base row; for 0 the bitmap is centered
		// vertically as well.
		switch (this.alignment) {
			case -1:
				g.drawRGB(this.bitmap, 0, this.drawWidth, baseX, baseY - this.drawHeight, this.drawWidth, this.drawHeight, true);
				break;
			case 0:
				g.drawRGB(this.bitmap, 0, this.drawWidth, baseX - this.drawWidth / 2, baseY - this.drawHeight / 2, this.drawWidth, this.drawHeight, true);
				break;
			case 1:
				g.drawRGB(this.bitmap, 0, this.drawWidth, baseX - this.drawWidth, baseY - this.drawHeight, this.drawWidth, this.drawHeight, true);
				break;
		}
	}

	/**
	 * Builds an untextured model as type 11 with its own geometry; when the model has a texture,
	 * it falls back to a sprite through initFromModel.
	 */
	public RenderObject(MeshModel modelToDraw, Matrix34 camera, long distance, long offset, LandscapeRenderer projector, boolean useSequence) {
		this.pivotIndex = -1;
		this.otherIndexA = -1;
		this.otherIndexB = -1;
		this.clipPointA = new Vector3();
		this.clipPointB = new Vector3();
		this.objectName = modelToDraw.name;
		if (modelToDraw.texture == null) {
			this.type = 11;
			// Widens the offset by a quarter, so 40 becomes 50; integer division truncates toward
			// zero, so -3 stays -3.
			long lateral = offset * 5L / 4L;
			this.anchorStart.set(projector.getPointAtDistance(distance, lateral));
			// anchorEnd lies model.height units above the anchor and is the point drawModel
			// projects for culling.
			this.anchorEnd.set(projector.getPointAtOffset(distance, lateral, 0L, modelToDraw.height * 1048576L));
			// pointHidden is set again on each draw, true for the vertices behind the near plane.
			this.pointHidden = new boolean[modelToDraw.vertices.length];
			this.screenPoints = new Vector3[modelToDraw.vertices.length];
			for (int i = 0; i < modelToDraw.vertices.length; i++) {
				this.screenPoints[i] = new Vector3();
			}
			if (useSequence) {
				// every vertex is placed on the track individually
				this.positions = new Vector3[modelToDraw.vertices.length];
				for (int i = 0; i < modelToDraw.vertices.length; i++) {
					this.positions[i] = new Vector3();
					// On the positive side vertex x is added as it is; otherwise it is negated,
					// which mirrors the model for the other side of the road.
					if (lateral > 0L) {
						this.positions[i] = projector.getPointAtOffset(distance, modelToDraw.vertices[i][0] * 1048576L + lateral,
								modelToDraw.vertices[i][1] * 1048576L, modelToDraw.vertices[i][2] * 1048576L);
					} else {
						this.positions[i] = projector.getPointAtOffset(distance, -modelToDraw.vertices[i][0] * 1048576L + lateral,
								modelToDraw.vertices[i][1] * 1048576L, modelToDraw.vertices[i][2] * 1048576L);
					}
				}
			} else {
				if (lateral < 0L) {
					this.alignment = -1;
				}
				// the model is rotated to the track heading, less a quarter turn (pi/2 in 20-bit fixed point)
				Vector3 roadDirection = projector.getRoadDirection(distance);
				// 1647099 is about pi/2 with 20 fractional bits.
				long angle = FixedMath.atan2(roadDirection.z, roadDirection.x) - 1647099L;
				// The orientation combines the rotation to the road heading with the move to
				// anchorStart; drawModel later multiplies it with the camera.
				this.orientation.setIdentity();
				this.orientation.rotateY(angle);
				this.orientation.translate(this.anchorStart.x, this.anchorStart.y, this.anchorStart.z);
				if (lateral > 0L) {
					// mirror models on the right side
					tmpOrientation.setIdentity();
					// Negating the first row of an identity flips the x axis; tmpOrientation is
					// static scratch, so the result is copied into this instance's orientation.
					tmpOrientation.m00 = -tmpOrientation.m00;
					tmpOrientation.m01 = -tmpOrientation.m01;
					tmpOrientation.m02 = -tmpOrientation.m02;
					tmpOrientation.multiply(this.orientation);
					this.orientation.set(tmpOrientation);
				}
			}
			this.direction = lateral;
			this.camera = camera;
			this.projector = projector;
			this.vertices = modelToDraw.vertices;
			this.triangles = modelToDraw.faces;
			this.lines = modelToDraw.lines;
			this.colors = modelToDraw.colors;
			this.model = modelToDraw;
			this.time = distance;
			this.useSequence = useSequence;
			return;
		}
		this.type = 0;
		this.initFromModel(modelToDraw, distance, offset, projector);
	}
	
	/**
	 * Returns early for six listed object names or when the object is out of range, then culls on
	 * the projected top anchor before projecting every vertex.
	 */
	public final void drawModel(final Graphics g, long currentTime) {
		if (this.objectName.equals("d2obj49") || this.objectName.equals("d2obj48") ||
			this.objectName.equals("d2obj78") || this.objectName.equals("d2obj20") ||
			this.objectName.equals("d2obj79") || this.objectName.equals("d2obj60")) {
			return;
		}
		if (!this.projector.isInRange(this.time, currentTime)) {
			return;
		}
		this.tmpPoint.set(this.anchorEnd);
		this.camera.transformPoint(this.tmpPoint);
		int baseX = this.projector.projectX(this.tmpPoint);
		int baseY = this.projector.projectY(this.tmpPoint);
		// A model on the negative side is dropped once its top anchor lies more than half the
		// model width past the left edge, and one on the positive side once it lies that far past
		// the right edge. Any model whose anchor is below the bottom row is dropped too.
		if (direction < 0 && baseX + this.model.width / 2 < 0) { return; }
		if (direction > 0 && baseX - this.model.width / 2 > this.projector.width) { return; }
		if (baseY > this.projector.height) { return; }
		
		this.tmpPoint.set(this.anchorStart);
		this.camera.transformPoint(this.tmpPoint);
		this.screenRow = baseY;
		// For a fixed orientation, the orientation and the camera are combined once, then each
		// vertex is shifted into 20-bit fixed point and transformed by the result.
		if (!this.useSequence) {
			this.tmpMatrix.set(this.orientation);
			this.tmpMatrix.multiply(this.camera);
			
			for (int i = 0; i < this.vertices.length; i++) {
				this.screenPoints[i].set((long) this.vertices[i][0] << 20, (long) this.vertices[i][1] << 20, (long) this.vertices[i][2] << 20);
				this.tmpMatrix.transformPoint(this.screenPoints[i]);
				// Vertices nearer than 80 units are flagged hidden; they are still projected, but
				// face and line drawing skips or clips them.
				this.pointHidden[i] = this.screenPoints[i].z < 80L << 20;
				screenX[i] = this.projector.projectX(this.screenPoints[i]);
				screenY[i] = this.projector.projectY(this.screenPoints[i]);
			}
		} else {
			// Sequenced models already hold a world position per vertex, so only the camera
			// transform is applied.
			this.camera.transformPoints(this.positions, this.screenPoints);
			for (int i = 0; i < this.screenPoints.length; i++) {
				this.pointHidden[i] = this.screenPoints[i].z < 80L << 20;
				screenX[i] = this.projector.projectX(this.screenPoints[i]);
				screenY[i] = this.projector.projectY(this.screenPoints[i]);
			}
		}
		
		this.drawFaces(g, currentTime);
	}

	/**
	 * Fog depth is the distance ahead wrapped by road length, so with road 1000, object time 20
	 * and current 980 it is 40. Faces are filled from the last index to the first with fog-blended
	 * colors, then lines are drawn on top in their own color without fog.
	 */
	private void drawFaces(final Graphics g, long p_time) {
		// time fog
		long time = (this.time - p_time + projector.road.length) % projector.road.length;
		// Each FOG_STEP of distance lowers the fog level by one, starting from 8
		// (unfogged).
		int fogLevel = 8 - (int)(time / LandscapeRenderer.FOG_STEP);
		// faces listed in the model's edge table are drawn as rectangles
		int currentFaceSorted = this.model.edges.length - 1;
		for (int i = this.triangles.length - 1; i >= 0; --i) {
			// colors is indexed by the face's fourth entry; blendWithTint makes the negated fog
			// level positive again.
			g.setColor(RenderObject.blendWithTint(this.colors[this.triangles[i][3]], -fogLevel));
			LandscapeRenderer.drawCount++;
			// edges is walked from its end in step with the descending face loop, so its entries
			// must be ordered by ascending face index for each one to be matched.
			if (currentFaceSorted != -1 && this.model.edges[currentFaceSorted][0] == i) {
				this.fillFace(i, g, direction > 0);
				currentFaceSorted--;
			} else {
				this.drawTriangle(i, g);
			}
		}
		// edge draw cycle
		for (int li = 0; li < this.lines.length; li++) {
			this.drawEdge(li, g);
		}
	}

	/**
	 * Entries 0 and 1 are vertex indices and entry 2 is a color index; a line with either endpoint
	 * behind the near plane is skipped.
	 */
	private void drawEdge(int li, final Graphics g) {
		if (this.pointHidden[this.lines[li][0]] || this.pointHidden[this.lines[li][1]]) {
			return;
		}
		g.setColor(this.colors[this.lines[li][2]]);
		g.drawLine(screenX[this.lines[li][0]], screenY[this.lines[li][0]], screenX[this.lines[li][1]], screenY[this.lines[li][1]]);
	}

	/**
	 * Draws an axis-aligned rectangle from the left vertex to the right vertex's x and the third
	 * vertex's y; which of vertices 0 and 1 counts as left depends on the model's side. A face
	 * with any hidden vertex is skipped, not clipped.
	 */
	private void fillFace(int i, final Graphics g, boolean horizontaldirection) {
		if (this.pointHidden[this.triangles[i][0]] || this.pointHidden[this.triangles[i][1]] || this.pointHidden[this.triangles[i][2]]) {
			return;
		}
		int left = 0, right = 1;
		if (!horizontaldirection) {
			left = 1;
			right = 0;
		}
		g.fillRect(
			screenX[this.triangles[i][left]],
			screenY[this.triangles[i][left]],
			screenX[this.triangles[i][right]] - screenX[this.triangles[i][left]],
			screenY[this.triangles[i][2]] - screenY[this.triangles[i][left]]);
	}

	/**
	 * Mixes a face color with the shared blendColor by a fog level in eighths: level 8 returns the
	 * face color, and level 5 gives 5/8 of it plus 3/8 of blendColor.
	 */
	public static final int blendWithTint(int tint, int fogLevel) {
		return blendPixel(tint, RenderObject.blendColor, Math.abs(fogLevel));
	}
	
	/**
	 * Blends each 8-bit channel separately with integer weights alpha/8 and (8-alpha)/8, with
	 * alpha expected from 0 to 8; channels 0xFF and 0x00 at alpha 4 give 255*4>>3 = 127. Bits
	 * above the low 24 are dropped.
	 */
	public static final int blendPixel(int px1, int px2, int alpha) {
		int r = ((px1)&0xFF)*alpha>>3; r += ((px2)&0xFF)*(8-alpha)>>3;
		int g = ((px1>>8)&0xFF)*alpha>>3; g += ((px2>>8)&0xFF)*(8-alpha)>>3;
		int b = ((px1>>16)&0xFF)*alpha>>3; b += ((px2>>16)&0xFF)*(8-alpha)>>3;
		return (b<<16) + (g<<8) + r;
	}

	/**
	 * Follows the same steps as drawBitmap, but the projected height is scaled by 180/320 and
	 * reduced by 2 (64 pixels becomes 64*180/320 - 2 = 34), and the size may exceed the source by
	 * up to 3 pixels.
	 */
	public final void drawBitmapScaled(final Graphics g, long currentTime, LandscapeRenderer projector) {
		int drawHeight = 0;
		if (this.camera == null) {
			this.camera = projector.camera;
		}
		if (!projector.isInRange(this.time, currentTime)) {
			return;
		}
		this.screenPoints[0].set(this.positions[0]);
		this.camera.transformPoint(this.screenPoints[0]);
		this.screenPoints[1].set(this.positions[1]);
		this.camera.transformPoint(this.screenPoints[1]);
		if (this.screenPoints[1].z < 80L << 20 || this.screenPoints[0].z < 80L << 20) {
			return;
		}
		int baseX = projector.projectX(this.screenPoints[0]);
		int baseY = projector.projectY(this.screenPoints[0]);
		drawHeight = baseY - projector.projectY(this.screenPoints[1]);
		if (drawHeight < 0) {
			drawHeight = -drawHeight;
		}
		this.screenRow = baseY;
		drawHeight = drawHeight * 180 / 320 - 2;
		int drawWidth = this.width * drawHeight / this.height;
		// Projected heights up to 5 pixels scale to 0 or less and are not drawn.
		if (drawWidth <= 0 || drawHeight <= 0) {
			return;
		}
		if (drawHeight > this.maxHeight + 3 || drawWidth > this.maxWidth + 3) {
			drawHeight = this.maxHeight + 3;
			drawWidth = this.maxWidth + 3;
		}
		if ((Math.abs(drawHeight - this.lastHeight) > 2 && drawHeight / this.height < 2) || this.bitmap == null) {
			this.bitmap = ImageUtils.resamplePixels(this.pixels, drawWidth, drawHeight, this.width, this.height, 0);
			this.drawWidth = drawWidth;
			this.drawHeight = drawHeight;
			this.lastHeight = drawHeight;
		}
		switch (this.alignment) {
			case -1:
				g.drawRGB(this.bitmap, 0, this.drawWidth, baseX, baseY - this.drawHeight, this.drawWidth, this.drawHeight, true);
				break;
			case 0:
				g.drawRGB(this.bitmap, 0, this.drawWidth, baseX - this.drawWidth / 2, baseY - this.drawHeight / 2, this.drawWidth, this.drawHeight, true);
				break;
			case 1:
				g.drawRGB(this.bitmap, 0, this.drawWidth, baseX - this.drawWidth, baseY - this.drawHeight, this.drawWidth, this.drawHeight, true);
				break;
		}
	}

	/**
	 * Fully hidden faces draw nothing, fully visible ones use the projected vertex coordinates,
	 * and faces crossing the near plane are projected again from the clip points.
	 */
	private void drawTriangle(int i, final Graphics g) {
		this.pivotIndex = -1;
		this.otherIndexA = -1;
		this.otherIndexB = -1;
		
		final int mode = this.classifyFace(i);
		if (mode == -1) {
			return;
		}
		switch (mode) {
		case 0: {
			break;
		}
		case 1: {
			g.fillTriangle(screenX[this.triangles[i][0]], screenY[this.triangles[i][0]], screenX[this.triangles[i][1]],
					screenY[this.triangles[i][1]], screenX[this.triangles[i][2]], screenY[this.triangles[i][2]]);
			break;
		}
		case 2: {
			if (this.pivotIndex == -1 || this.otherIndexA == -1 || this.otherIndexB == -1) {
				return;
			}
			// When the pivot is behind and the other two vertices are in front, the visible part
			// is the quad clipA, A, B, clipB, split into two triangles that share the clipA to B
			// diagonal.
			if (this.pointHidden[this.triangles[i][this.pivotIndex]]) {
				g.fillTriangle(this.projector.projectX(this.clipPointA), this.projector.projectY(this.clipPointA), this.projector.projectX(this.screenPoints[this.triangles[i][this.otherIndexA]]), this.projector.projectY(this.screenPoints[this.triangles[i][this.otherIndexA]]), this.projector.projectX(this.screenPoints[this.triangles[i][this.otherIndexB]]), this.projector.projectY(this.screenPoints[this.triangles[i][this.otherIndexB]]));
				g.fillTriangle(this.projector.projectX(this.clipPointA), this.projector.projectY(this.clipPointA), this.projector.projectX(this.clipPointB), this.projector.projectY(this.clipPointB), this.projector.projectX(this.screenPoints[this.triangles[i][this.otherIndexB]]), this.projector.projectY(this.screenPoints[this.triangles[i][this.otherIndexB]]));
				break;
			}
			// When the pivot is in front and the other two are behind, only the triangle clipA,
			// clipB, pivot is visible.
			g.fillTriangle(this.projector.projectX(this.clipPointA), this.projector.projectY(this.clipPointA), this.projector.projectX(this.clipPointB), this.projector.projectY(this.clipPointB), this.projector.projectX(this.screenPoints[this.triangles[i][this.pivotIndex]]), this.projector.projectY(this.screenPoints[this.triangles[i][this.pivotIndex]]));
			
			break;
		}
		}
	}

	// 0: fully hidden, 1: fully visible, 2: partly hidden and clipped at the near plane
	private int classifyFace(int i) {
		int outputMode = -1;
		final boolean hidden0 = this.pointHidden[this.triangles[i][0]];
		final boolean hidden1 = this.pointHidden[this.triangles[i][1]];
		final boolean hidden2 = this.pointHidden[this.triangles[i][2]];
		final boolean anyHidden = hidden0 | hidden1 | hidden2;
		if (hidden0 && hidden1 && hidden2) {
			outputMode = 0;
		} else if (!anyHidden) {
			outputMode = 1;
		} else {
			outputMode = 2;
			// The pivot is the vertex whose flag differs from the other two: flags (hidden,
			// visible, visible) keep 0, (visible, visible, hidden) give 2, and (visible, hidden,
			// visible) give 1.
			this.pivotIndex = 0;
			if (this.pointHidden[this.triangles[i][0]] == this.pointHidden[this.triangles[i][1]]) {
				this.pivotIndex = 2;
			}
			if (this.pivotIndex == 0 && this.pointHidden[this.triangles[i][0]] == this.pointHidden[this.triangles[i][2]]) {
				this.pivotIndex = 1;
			}
			this.computeClipPoints(i);
		}
		return outputMode;
	}

	/**
	 * Finds where the edges from the pivot to its two neighbours cross z = 80; exactly one end of
	 * each edge is hidden, so the two z values differ and the divisor is never zero.
	 */
	private void computeClipPoints(int i) {
		// Picks the neighbours in cyclic order; adding 3 keeps the remainder non-negative, so
		// pivot 0 gives A = 2 and B = 1.
		this.otherIndexA = ((this.pivotIndex - 1) % 3 + 3) % 3;
		this.otherIndexB = ((this.pivotIndex + 1) % 3 + 3) % 3;
		// Computes the edge parameter t = (80 - zPivot) / (zOther - zPivot) with 20 fractional
		// bits; zPivot 40 and zOther 120 units give t = 0.5 and a clip point at z = 80.
		final long t1 = ((80L << 20) - this.screenPoints[this.triangles[i][this.pivotIndex]].z) << 20;
		final long t2 = this.screenPoints[this.triangles[i][this.otherIndexA]].z - this.screenPoints[this.triangles[i][this.pivotIndex]].z;
		final long tA = t1 / t2;
		this.clipPointA.set(this.screenPoints[this.triangles[i][this.otherIndexA]]);
		this.clipPointA.subtract(this.screenPoints[this.triangles[i][this.pivotIndex]]);
		this.clipPointA.scale(tA);
		this.clipPointA.add(this.screenPoints[this.triangles[i][this.pivotIndex]]);
		
		// Applies the same interpolation along the edge to neighbour B.
		final long t3 = ((80L << 20) - this.screenPoints[this.triangles[i][this.pivotIndex]].z) << 20;
		final long t4 = this.screenPoints[this.triangles[i][this.otherIndexB]].z - this.screenPoints[this.triangles[i][this.pivotIndex]].z;
		final long tB = t3 / t4;
		this.clipPointB.set(this.screenPoints[this.triangles[i][this.otherIndexB]]);
		this.clipPointB.subtract(this.screenPoints[this.triangles[i][this.pivotIndex]]);
		this.clipPointB.scale(tB);
		this.clipPointB.add(this.screenPoints[this.triangles[i][this.pivotIndex]]);
	}
}
