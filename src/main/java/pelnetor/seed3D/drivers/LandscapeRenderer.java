/*
 * Draws a pseudo-3D road scene from track data. load reads the level table and the track points.
 * It builds a 20-slot ring of road-edge samples, per-width ground strip images, and sorted lists
 * of roadside objects. renderScene runs each frame: it slides the ring along with the lead car,
 * moves the edges into camera space, and spawns and culls objects. It then draws road slices from
 * far to near, with sky and ground under the first visible slice, and interleaves the cars with
 * the objects. Track positions are 20-bit fixed-point distances that wrap at road.length and are
 * compared through isInRange and wrapTrack. getRoadDirection and getPointAtDistance return shared
 * vectors, so their results must be copied before the next call.
 */
package pelnetor.seed3D.drivers;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.RaceGame;
import game.obj.Car;
import game.road.RoadTrack;
import pelnetor.math.FixedMath;
import pelnetor.seed3D.math.Matrix34;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.model.RenderObject;
import pelnetor.seed3D.world.World;
import pelnetor.seed3D.world.tiledLandscape.Landscape;
import pelnetor.tools.DataTable;
import pelnetor.tools.ObjectList;

public final class LandscapeRenderer {
   /**
    * Two sets of 330 ground rows, each one pixel high, one set per ground image. The row at index
    * k is 2k+2 pixels wide, so drawSlice picks index span/2 to cover a span of that many pixels.
    */
   private Image[][] stripImages = new Image[2][330];
   private int horizonOffset = 45;
   public RoadTrack road;
   public Vector3[] roadPoints;
   public RaceGame host;
   private long minX = Long.MAX_VALUE;
   private long minY = Long.MAX_VALUE;
   private long minZ = Long.MAX_VALUE;
   private long maxX = Long.MIN_VALUE;
   private long maxY = Long.MIN_VALUE;
   private long maxZ = Long.MIN_VALUE;
   public int width;
   public int height;
   public int halfWidth;
   public int halfHeight;
   /**
    * Number of ring slots, spaced 100 track units apart, so the sampled road reaches 2000 units
    * past viewStart.
    */
   private static int SEGMENT_COUNT = 20;
   /**
    * Ring slot holding the sample at viewStart. It stays -1 until the first frame fills every
    * slot, and load sets it back to -1.
    */
   private int headIndex = -1;
   /**
    * Track position of the slot after the head; once viewStart reaches it the ring advances by one
    * slot.
    */
   private long nextStart;
   /**
    * Per slot: basePos is the road centre, baseOffset one edge at half the road width, and
    * baseNormal the other edge.
    */
   private Vector3[] basePos = new Vector3[SEGMENT_COUNT];
   private Vector3[] baseOffset = new Vector3[SEGMENT_COUNT];
   private Vector3[] baseNormal = new Vector3[SEGMENT_COUNT];
   /**
    * Camera-space copies of baseOffset (trackA) and baseNormal (trackB), rebuilt every frame and
    * passed to drawSlice as the two road edges.
    */
   private Vector3[] trackA = new Vector3[SEGMENT_COUNT];
   private Vector3[] trackB = new Vector3[SEGMENT_COUNT];
   Car[] objects;
   static Image skyImage;
   ObjectList timer;
   public int horizonY;
   MeshModel floorObj;
   int floorColor;
   int bgColor;
   /**
    * Height by which the sky bitmap is raised above horizonY, read from the blid entry.
    */
   int imageOffset;
   /**
    * Track distance per fog level: 120 * 20 / 8 = 300 units in 20-bit fixed point. Integer
    * division runs left to right, so reordering the factors changes the result.
    */
   public static long FOG_STEP = 120L * SEGMENT_COUNT / 8L * 1048576L;
   /**
    * Meshes indexed by the model id from objInfo and from the spawn table; spawnObjects returns at
    * once on an empty slot.
    */
   public static MeshModel[] modelCache = new MeshModel[255];
   public static int maxCachedModels = 100;
   /**
    * Collects, during load, entries whose model id matches no object type; load copies them into
    * spawnTable and then sets this to null.
    */
   public static Vector pendingObjects = new Vector();
   long[] objPositions = new long[]{1572864000L};
   /**
    * Per object type, sorted track positions from load, read in pairs as the start and end of
    * stretches where spawnObjects may place that type.
    */
   long[][] objRanges = new long[][]{new long[0]};
   /**
    * Per object type, one data-table row: [0] model id, [1] spacing in track units, [2] side
    * offset in units, [3] placement mode. Mode -1 or -11 places at minus the offset, 1 or 11 at
    * plus, 2 or 12 at both; values above 10 set the model flag.
    */
   int[][] objInfo = new int[][]{new int[0]};
   Car firstObj;
   private int horizonOffsetY = 0;
   private Vector3 cameraPos = new Vector3();
   /**
    * Track window drawn this frame, both ends wrapped: viewStart is 400 units behind the lead car
    * and viewEnd 2000 units past viewStart.
    */
   private long viewStart;
   private long viewEnd;
   public Matrix34 camera = new Matrix34();
   private Vector3 tmpA = new Vector3();
   private Vector3 tmpB = new Vector3();
   private long fieldOfView = 45L;
   /**
    * Focal lengths in 20-bit fixed point, set by setupTrack and used by projectX and projectY.
    */
   private long projX;
   private long projY;
   private long lastTime;
   /**
    * Selects which of the two strip sets a slice uses; drawSlice flips it on every call, so
    * neighbouring slices alternate.
    */
   int frameParity;
   public static AnimatedSprite[] spriteSheets = null;
   public static int[] spriteAngles = null;
   public static int[] spritePos = null;
   public static int[] spriteFrames = null;
   public static int scaleFactor = 1;
   /**
    * drawSky takes the angle of (trackX, trackY) as the heading that scrolls the sky sprites.
    */
   private long trackX = 0L;
   private long trackY = 0L;
   public static int drawCount;
   private Vector3 tmpPos = new Vector3();
   private Vector3 tmpOffset = new Vector3();
   /**
    * Floor pieces queued by drawGround every 200 units and removed once they fall behind
    * viewStart.
    */
   ObjectList sceneQueue = new ObjectList();
   /**
    * Track position of the last floor piece queued.
    */
   long nextSpawn;
   /**
    * viewEnd from the previous spawnObjects call, which keeps spawn-table entries from spawning
    * twice; -1 after reset.
    */
   long spawnedUntil = -1L;
   /**
    * One [screenY, car index] pair per car, filled and sorted by sortObjects.
    */
   int[][] objOrder;
   /**
    * Index of the next spawnTable entry to spawn; it is static, so setupTrack sets it back to 0 on
    * each load.
    */
   static int nextSpawnIndex;
   /**
    * Single objects sorted by track distance, each entry being [distance units, side offset units,
    * model id].
    */
   int[][] spawnTable = new int[][]{new int[0]};
   /**
    * Roadside objects currently alive: spawnObjects appends them and drops them once they are
    * behind removeBefore.
    */
   private Vector activeModels;
   boolean skipNextSpawn = false;
   /**
    * renderScene sets this true each frame; the first slice that drawSlice actually draws clears
    * it and paints the sky and ground beneath the road.
    */
   boolean firstSlice;
   private int minRowY = 0;
   private static Vector3 scratch;
   /**
    * Road point at viewEnd, in camera space; its projected Y, less one, becomes horizonY.
    */
   public Vector3 cameraPivot = new Vector3();

   static {
      scratch = new Vector3();
   }

   /**
    * Empties every cache slot; models must be cached again before spawnObjects can place the types
    * that use them.
    */
   public static final void clearModelCache() {
      modelCache = new MeshModel[255];
      System.gc();
   }

   /**
    * Drops the floor pieces and the pending list and rewinds the spawn bookkeeping. activeModels
    * is replaced only for a non-null track, so clear keeps the old list.
    */
   public final void reset(RoadTrack track) {
      this.nextSpawn = 0L;
      if(track != null) {
         this.activeModels = new Vector();
      }

      this.sceneQueue = new ObjectList();
      pendingObjects = new Vector();
      this.nextSpawn = 0L;
      this.spawnedUntil = -1L;
      System.gc();
   }

   /**
    * Order matters: floor colours, then the object-type rows and their cursors, the road samples,
    * the placement of each landscape object, the sorted spawn table and type ranges, and last the
    * ground strips.
    */
   public final void load(RoadTrack track, Car[] cars, DataTable data, RaceGame game) {
      try {
         this.objOrder = new int[cars.length][2];
         this.host = game;
         this.firstObj = cars[0];
         this.reset(track);
         this.floorObj = new MeshModel("d2objFloor");
         this.floorColor = data.getInt("Color0");
         int sideColor = data.getInt("Color1");
         this.bgColor = data.getInt("BColor");
         this.imageOffset = data.getInt("blid");
         this.headIndex = -1;
         this.nextStart = 0L;
         // A face's fourth entry indexes the colour table: faces 0 and 1 take Color0 and faces 2
         // and 3 take Color1.
         this.floorObj.colors[this.floorObj.faces[0][3]] = this.floorColor;
         this.floorObj.colors[this.floorObj.faces[1][3]] = this.floorColor;
         this.floorObj.colors[this.floorObj.faces[2][3]] = sideColor;
         this.floorObj.colors[this.floorObj.faces[3][3]] = sideColor;
         int typeCount = data.getInt("amont");
         this.objInfo = new int[typeCount][];

         for(int i = 0; i < typeCount; ++i) {
            this.objInfo[i] = data.getIntArray("obj" + i);
         }

         // Each type's spawn cursor starts at the race start line.
         this.objPositions = new long[typeCount];

         for(int i = 0; i < this.objPositions.length; ++i) {
            this.objPositions[i] = this.host.startLine;
         }

         Vector[] placements = new Vector[typeCount];

         for(int i = 0; i < typeCount; ++i) {
            placements[i] = new Vector();
         }

         this.objects = cars;
         this.road = track;
         // road.points is a flat list of x, y, z triples; each triple becomes one 20-bit
         // fixed-point vector.
         this.roadPoints = new Vector3[this.road.points.length / 3];
         int pointIndex = 0;

         for(int i = 0; i < this.road.points.length; i += 3) {
            this.roadPoints[pointIndex] = new Vector3(this.road.points[i] * 1048576L, this.road.points[i + 1] * 1048576L, this.road.points[i + 2] * 1048576L);
            ++pointIndex;
         }

         this.setupTrack(this.roadPoints);
         this.timer = new ObjectList();
         this.activeModels = new Vector();
         this.spawnTable = new int[Landscape.objects.length][3];

         for(int i = 0; i < Landscape.objects.length; ++i) {
            // Each landscape object is [x, y, z, model id]. Its distance along the track is
            // clamped to 0 so that the road lookups below never receive a negative distance.
            long progress = track.getProgressAt(Landscape.objects[i][0] * 1048576L, Landscape.objects[i][2] * 1048576L, track.currentSegment);
            int[] entry = new int[3];
            if(progress < 0L) {
               progress = 0L;
            }

            entry[0] = (int)(progress >> 20);
            // getPointAtDistance returns a shared vector, so each result is copied before the next
            // call overwrites it.
            Vector3 roadPoint = new Vector3(this.getPointAtDistance(progress, 0L));
            Vector3 sidePoint = new Vector3(this.getPointAtDistance(progress, 100L * 1048576L));
            Vector3 objPoint = new Vector3(Landscape.objects[i][0] * 1048576L, Landscape.objects[i][1] * 1048576L, Landscape.objects[i][2] * 1048576L);
            // Heights are zeroed so that distances are measured in the ground plane only.
            roadPoint.y = 0L;
            objPoint.y = 0L;
            sidePoint.y = 0L;
            // Sign rule: an object d units from the centre on the sidePoint side lies |d - 100|
            // from sidePoint. So d = 80 gives 20, which is not less than 80, and the offset stays
            // +80. On the far side it lies d + 100 away, so 80 gives 180 and the offset becomes
            // -80.
            long sideDist = objPoint.distanceTo(sidePoint);
            long offset;
            // objects nearer to the left side than to the road get a negative offset
            if((offset = roadPoint.distanceTo(objPoint)) < sideDist) {
               offset = -offset;
            }

            // Offsets under 50 units snap to the centre, so the sign only matters from 50 units
            // out.
            if(Math.abs(offset) < 50L * 1048576L) {
               offset = 0L;
            }

            entry[1] = (int)(offset >> 20);
            entry[2] = Landscape.objects[i][3];
            // Objects farther than 1000 units from the road are dropped. Ids up to 300 are single
            // objects; larger ids name a landscape group, loaded as id % 300 at that distance and
            // offset.
            if(Math.abs(entry[1]) <= 1000) {
               if(entry[2] <= 300) {
                  // 99 marks that no type matched; such objects go to the spawn table instead of a
                  // type's ranges.
                  byte typeIndex = 99;

                  for(byte type = 0; type < typeCount; type++) {
                     if(this.objInfo[type][0] == entry[2]) {
                        typeIndex = type;
                        break;
                     }
                  }

                  if(typeIndex == 99) {
                     pendingObjects.addElement(entry);
                  } else {
                     placements[typeIndex].addElement(entry);
                  }
               } else {
                  Landscape.loadGroup(entry[2] % 300, entry[0], entry[1]);
               }
            }
         }

         this.spawnTable = new int[pendingObjects.size()][];

         for(int i = 0; i < pendingObjects.size(); ++i) {
            this.spawnTable[i] = (int[])pendingObjects.elementAt(i);
         }

         int first = 0;

         // pass and first advance together; each pass swaps the smallest remaining distance into
         // slot first, leaving the table ascending for spawnObjects to walk.
         for(int pass = 0; pass < this.spawnTable.length - 1; ++pass) {
            for(int j = first; j < this.spawnTable.length - 1; ++j) {
               if(this.spawnTable[first][0] > this.spawnTable[j + 1][0]) {
                  int[] swap = this.spawnTable[first];
                  this.spawnTable[first] = this.spawnTable[j + 1];
                  this.spawnTable[j + 1] = swap;
               }
            }

            ++first;
         }

         pendingObjects = null;
         this.objRanges = new long[typeCount][];

         for(int type = 0; type < typeCount; ++type) {
            this.objRanges[type] = new long[placements[type].size()];

            for(int j = 0; j < this.objRanges[type].length; ++j) {
               this.objRanges[type][j] = ((int[])placements[type].elementAt(j))[0] * 1048576L;
            }
         }

         // Same ascending sort per type, so each consecutive pair forms one start and end stretch.
         for(int type = 0; type < this.objRanges.length; ++type) {
            int lowest = 0;

            for(int pass = 0; pass < this.objRanges[type].length - 1; ++pass) {
               for(int j = lowest; j < this.objRanges[type].length - 1; ++j) {
                  if(this.objRanges[type][lowest] > this.objRanges[type][j + 1]) {
                     long swap = this.objRanges[type][lowest];
                     this.objRanges[type][lowest] = this.objRanges[type][j + 1];
                     this.objRanges[type][j + 1] = swap;
                  }
               }

               ++lowest;
            }
         }

         // Dropping these references lets System.gc reclaim them before the strip images are
         // built.
         Landscape.objects = null;
         System.gc();
         RenderObject.blendColor = data.getInt("Fog");
         System.out.println("GModel2D.Fog" + RenderObject.blendColor);
         byte groundColor = (byte)data.getShort("RColor");
         Image[] groundImages;
         (groundImages = new Image[2])[0] = ImageUtils.loadImage("ground1", groundColor);
         groundImages[1] = ImageUtils.loadImage("ground2", groundColor);
         int imageWidth = groundImages[0].getWidth();
         int imageHeight = groundImages[0].getHeight();
         Image rowImage;
         Graphics rowGraphics = (rowImage = Image.createImage(imageWidth, 1)).getGraphics();
         // rowStep maps the 330 strip rows onto the image height with 8 fractional bits. For a
         // 66-pixel image, rowStep = 16896 / 330 = 51, and row 100 reads source row 5100 >> 8 =
         // 19.
         int rowStep = (imageHeight << 8) / 330;
         this.stripImages = new Image[2][330];

         for(int frame = 0; frame < 2; ++frame) {
            for(int row = 0; row < 330; ++row) {
               int sourceY = row * rowStep >> 8;
               rowGraphics.setClip(0, 0, imageWidth, 1);
               // Drawing at -sourceY into the clipped one-pixel image copies just that source row.
               // It is then stretched to (row + 1) * 2 pixels, so row 0 is 2 pixels wide and row
               // 329 is 660.
               rowGraphics.drawImage(groundImages[frame], 0, -sourceY, 0);
               this.stripImages[frame][row] = ImageUtils.resample(rowImage, (row + 1) * 2, 1, 0);
            }
         }

         System.gc();
      } catch (Exception e) {
         // a failed load leaves the renderer partly set up
      }
   }

   /**
    * Moves the points in place so the first one is the origin and records their bounding box. It
    * then allocates the ring slots and fixes the 240 by 300 viewport and the focal lengths.
    */
   private void setupTrack(Vector3[] points) {
      nextSpawnIndex = 0;
      Vector3 origin = new Vector3(points[0]);

      for(int i = 0; i < points.length; ++i) {
         Vector3 point = points[i];
         point.x -= origin.x;
         point.y -= origin.y;
         point.z -= origin.z;
         if(point.x < this.minX) {
            this.minX = point.x;
         }

         if(point.x > this.maxX) {
            this.maxX = point.x;
         }

         if(point.y < this.minY) {
            this.minY = point.y;
         }

         if(point.y > this.maxY) {
            this.maxY = point.y;
         }

         if(point.z < this.minZ) {
            this.minZ = point.z;
         }

         if(point.z > this.maxZ) {
            this.maxZ = point.z;
         }
      }

      for(int i = 0; i < SEGMENT_COUNT; ++i) {
         this.basePos[i] = new Vector3();
         this.baseOffset[i] = new Vector3();
         this.baseNormal[i] = new Vector3();
         this.trackA[i] = new Vector3();
         this.trackB[i] = new Vector3();
      }

      this.width = 240;
      this.height = 300;
      // 160 is the screen row where points level with the camera project.
      this.horizonOffsetY = 10 + this.height / 2;
      this.halfWidth = this.width / 2;
      this.halfHeight = this.height / 2;
      // fieldOfView is in degrees and is scaled by 3294198/360 into 20-bit angle units,
      // which is half a turn per 180 degrees. The 2^40 numerator puts the focal length in 20-bit
      // fixed point after dividing by the 20-bit tangent.
      this.projY = this.halfHeight * 1099511627776L / FixedMath.tan(this.fieldOfView * 3294198L / 360L);
      // Worked: 45 * 3294198 / 360 = 411774, an angle of pi/8 whose tangent is about 0.414. projY
      // is therefore about 150 / 0.414 = 362 in 20-bit fixed point, and projX about 362 / 150 *
      // 120 = 290.
      this.projX = this.projY / this.halfHeight * this.halfWidth;
   }

   /**
    * Does nothing until spriteSheets is allocated; a failed load is swallowed and leaves the slot
    * as it was.
    */
   public static final void loadSprite(String name, int index) {
      if(spriteSheets != null) {
         try {
            AnimatedSprite sprite = new AnimatedSprite(name, ImageUtils.plainFlag);
            spriteSheets[index] = sprite;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Fills the background, then shifts each sky sprite by the heading times spriteAngles[i] / 100.
    * That division is integer, so factors under 100 give no shift. The four sprite arrays must be
    * set and be at least as long as spritePos.
    */
   private void drawSky(Graphics graphics, int areaWidth, int areaHeight) {
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, areaWidth, areaHeight);
      // full turn in 20-bit fixed point
      long fullTurn = 6588396L;
      long heading = -FixedMath.atan2(this.trackX, this.trackY);
      int count = spritePos.length;

      for(int i = 0; i < count; ++i) {
         long angle = -heading * (spriteAngles[i] / 100);
         // The second modulo brings negative angles into the range 0 to fullTurn.
         long wrapped = (angle % fullTurn + fullTurn) % fullTurn;
         // The angle becomes a fraction of a turn, then pixels: a half turn of 3294198 gives
         // 524288, and 524288 * 240 >> 20 = 120.
         int shift = (int)((wrapped << 20) / fullTurn * areaWidth >> 20);
         // A shifted sprite gets a second copy one width to the left, so the panorama wraps across
         // the screen edge.
         if(shift != 0) {
            spriteSheets[i].drawFrame(graphics, shift + areaWidth / 2 - areaWidth, spritePos[i], spriteFrames[i] % 100);
         }

         spriteSheets[i].drawFrame(graphics, shift + areaWidth / 2, spritePos[i], spriteFrames[i] % 100);
      }

      graphics.setClip(0, 0, areaWidth, areaHeight);
   }

   public final void render(Graphics graphics, World world) {
      this.renderScene(graphics, world);
   }

   /**
    * Returns, in tmpPos, the x/z chord from the point at distance to the point 100 units ahead,
    * both wrapped to the lap; y is left untouched. tmpA keeps the start point, which
    * getPointAtDistance builds on.
    */
   public final Vector3 getRoadDirection(long distance) {
      distance %= this.road.length;
      this.tmpA.set(this.road.getPositionAt(distance));
      long ahead = (distance + 100L * 1048576L) % this.road.length;
      this.tmpB.set(this.road.getPositionAt(ahead));
      this.tmpPos.x = this.tmpB.x - this.tmpA.x;
      this.tmpPos.z = this.tmpB.z - this.tmpA.z;
      return this.tmpPos;
   }

   public final Vector3 getPointAtDistance(long distance, long offset) {
      Vector3 direction;
      long dx = (direction = this.getRoadDirection(distance)).x;
      long dz = direction.z;
      // Components are shifted down 10 bits before squaring to keep the sum inside a long; scale
      // is offset divided by the chord length.
      long scale = (offset << 10) / FixedMath.sqrt((dx >> 10) * (dx >> 10) + (dz >> 10) * (dz >> 10));
      long sideX = (dx >> 10) * (scale >> 10);
      long sideZ = (dz >> 10) * (scale >> 10);
      this.tmpOffset.set(this.tmpA);
      // (-dz, dx) is the chord turned a quarter turn in the ground plane, so the start point moves
      // sideways by offset into the shared tmpOffset.
      this.tmpOffset.x -= sideZ;
      this.tmpOffset.z += sideX;
      return this.tmpOffset;
   }

   /**
    * Same side step as getPointAtDistance, but taken at distance + shift, raised by lift and
    * returned in a new vector. It still overwrites tmpA and tmpB.
    */
   public final Vector3 getPointAtOffset(long distance, long offset, long lift, long shift) {
      Vector3 result = new Vector3();
      long start = distance + shift;
      long ahead = distance + shift + 100L * 1048576L;
      // % handles sums past the lap end, but a negative sum stays negative.
      long startWrapped = start % this.road.length;
      long aheadWrapped = ahead % this.road.length;
      this.tmpA.set(this.road.getPositionAt(startWrapped));
      this.tmpB.set(this.road.getPositionAt(aheadWrapped));
      long dx = this.tmpB.x - this.tmpA.x;
      long dz = this.tmpB.z - this.tmpA.z;
      long dxReduced = dx >> 10;
      long dzReduced = dz >> 10;
      long scale = offset / FixedMath.sqrt(dxReduced * dxReduced + dzReduced * dzReduced);
      long sideX = dx * scale >> 10;
      long sideZ = dz * scale >> 10;
      result.set(this.tmpA);
      result.x -= sideZ;
      result.z += sideX;
      result.y += lift;
      return result;
   }

   /**
    * Pairs each car's screenY with its index, then sorts ascending by screenY with the same
    * minimum-per-pass sort as load.
    */
   public final void sortObjects(Graphics graphics) {
      for(int i = 0; i < this.objects.length; ++i) {
         this.objOrder[i][0] = this.objects[i].screenY;
         this.objOrder[i][1] = i;
      }

      byte first = 0;

      for(byte pass = 0; pass < this.objects.length - 1; ++pass) {
         for(int j = first; j < this.objects.length - 1; ++j) {
            // pass equals first on every pass, so this compares against slot first.
            if(this.objOrder[pass][0] > this.objOrder[j + 1][0]) {
               int[] swap = this.objOrder[first];
               this.objOrder[first] = this.objOrder[j + 1];
               this.objOrder[j + 1] = swap;
            }
         }

         ++first;
      }

   }

   public final int projectX(Vector3 point) {
      // Both factors are shifted down by 10 bits before multiplying so the product stays inside a
      // long. Callers must keep point.z nonzero, which drawSlice does by skipping points at or
      // behind the camera.
      return (int)((-point.x >> 10) * (this.projX >> 10) / point.z + this.halfWidth);
   }

   /**
    * Same scaling as projectX using projY; because of the minus sign, points above the camera land
    * above horizonOffsetY.
    */
   public final int projectY(Vector3 point) {
      return (int)((-point.y >> 10) * (this.projY >> 10) / point.z + this.horizonOffsetY);
   }

   /**
    * Releases the strip images and the spawned objects.
    */
   public final void clear() {
      this.stripImages = null;
      this.reset(null);
      System.gc();
   }

   /**
    * One frame: race-step count, view window, camera, ring update, edge transform, object
    * spawning, far-to-near road slices, the sky bitmap, then cars interleaved with objects.
    */
   private void renderScene(Graphics graphics, World world) {
      drawCount = 0;
      long now = System.currentTimeMillis();
      if(this.lastTime == 0L) {
         this.lastTime = now;
      }

      this.lastTime = now;
      boolean pastStart = this.host.isWithinHalfLap(this.firstObj.trackDist, 0L);
      boolean wasPastStart = this.host.isWithinHalfLap(this.firstObj.prevTrackDist, 0L);
      // raceStep increases only on the frame where the test turns true for trackDist while it was
      // false for prevTrackDist.
      this.host.raceStep = pastStart && !wasPastStart?this.host.raceStep + 1:this.host.raceStep;
      this.viewStart = this.wrapTrack(this.firstObj.trackDist - 419430400L);
      this.viewEnd = this.wrapTrack(this.viewStart + SEGMENT_COUNT * 100L * 1048576L);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      // The camera sits behind Car.cameraBase along the smoothed heading; 314572800 is 300 in
      // 20-bit fixed point.
      scratch.set(Car.smoothedDirection);
      scratch.scale(314572800L);
      this.cameraPos.set(Car.cameraBase);
      this.cameraPos.subtract(scratch);
      this.cameraPivot.set(this.road.getPositionAt(this.viewEnd));
      long halfRoad = this.road.roadWidth / 2L;
      // First frame: all 20 slots are filled at 100-unit steps from viewStart; the head is slot 0
      // and slot 1 sits at nextStart.
      if(this.headIndex < 0) {
         for(int i = 0; i < SEGMENT_COUNT; ++i) {
            this.updateSample(this.wrapTrack(this.viewStart + i * 100L * 1048576L), i, halfRoad);
         }

         this.headIndex = 0;
         this.nextStart = this.wrapTrack(this.viewStart + 100L * 1048576L);
      } else {
         // Once viewStart reaches nextStart, the head slot is reused for the new far sample 1900
         // units past nextStart. Example: head 3, nextStart 500 and viewStart 505 give slot 3 the
         // sample at 2400, head 4 and nextStart 600. The ring moves at most one slot per frame.
         if(this.isInRange(this.viewStart, this.nextStart)) {
            this.updateSample(this.wrapTrack(this.nextStart + (SEGMENT_COUNT - 1) * 100L * 1048576L), this.headIndex, halfRoad);
            this.headIndex = (this.headIndex + 1) % SEGMENT_COUNT;
            this.nextStart = this.wrapTrack(this.nextStart + 100L * 1048576L);
         }

         // The head is resampled at viewStart every frame, so the nearest edge moves smoothly
         // instead of in 100-unit jumps.
         this.updateSample(this.viewStart, this.headIndex, halfRoad);
      }

      long heading = FixedMath.atan2(Car.smoothedDirection.z, Car.smoothedDirection.x);
      this.camera.setIdentity();
      this.camera.translate(-this.cameraPos.x, -this.cameraPos.y, -this.cameraPos.z);
      // 1647099 is a quarter turn in 20-bit fixed point
      this.camera.rotateY(-(heading - 1647099L));
      // The pivot goes through the same transform so it can be projected to find the horizon.
      this.camera.transformPoint(this.cameraPivot);

      for(int i = 0; i < SEGMENT_COUNT; ++i) {
         Vector3 offsetPoint = this.baseOffset[i];
         Vector3 normalPoint = this.baseNormal[i];
         this.trackA[i].set(offsetPoint);
         this.camera.transformPoint(this.trackA[i]);
         this.trackB[i].set(normalPoint);
         this.camera.transformPoint(this.trackB[i]);
      }

      this.spawnObjects(this.viewStart + 200L * 1048576L, this.viewEnd);
      // Seeding parity from viewEnd / 100 units means a given track stretch keeps its strip set as
      // the ring advances and slices shift by one.
      this.frameParity = (int)(this.viewEnd / (100L * 1048576L)) % 2;
      this.firstSlice = true;

      // Drawing from far to near lets nearer rows paint over farther ones. The loop draws 18
      // slices, from i = 17 down to 0, and slice 0 is stretched to the screen bottom.
      for(int i = SEGMENT_COUNT - 3; i >= 0; --i) {
         int near = (this.headIndex + i) % SEGMENT_COUNT;
         int far = (near + 1) % SEGMENT_COUNT;
         this.drawSlice(graphics, this.trackA[near], this.trackB[near], this.trackA[far], this.trackB[far], i, 0);
      }

      graphics.setClip(0, 0, this.width, this.height);
      if(skyImage != null) {
         graphics.drawImage(skyImage, 0, this.horizonY - this.imageOffset, 0);
      }

      this.sortObjects(graphics);
      byte nextCar = 0;
      // Objects are walked from the end of activeModels. Before each object, the next car in
      // screenY order is drawn if it is inside the view window and its trackDist has reached the
      // object's time plus half the model height. A car outside the window is passed over, so at
      // most one car is handled per object.
      if(this.activeModels.size() > 0) {
         for(int i = this.activeModels.size() - 1; i >= 0; --i) {
            RenderObject model = (RenderObject)this.activeModels.elementAt(i);
            if(nextCar < this.objOrder.length) {
               if(this.isInRange(this.objects[this.objOrder[nextCar][1]].trackDist, this.wrapTrack(this.viewStart - 100L * 1048576L)) && !this.isInRange(this.objects[this.objOrder[nextCar][1]].trackDist, this.viewEnd)) {
                  if(this.isInRange(this.objects[this.objOrder[nextCar][1]].trackDist, model.time + model.model.height * 1048576L / 2L)) {
                     // Car 0, which is firstObj, draws through renderEffects; the other cars draw
                     // their models.
                     if(this.objOrder[nextCar][1] == 0) {
                        this.objects[this.objOrder[nextCar][1]].renderEffects(graphics, this);
                     } else {
                        this.objects[this.objOrder[nextCar][1]].renderModel(graphics, this.viewStart, this);
                     }

                     ++nextCar;
                  }
               } else {
                  ++nextCar;
               }
            }

            // Only type 0, drawn as a bitmap, and type 11, drawn as a mesh, are drawn here.
            if(model.type == 0) {
               model.drawBitmap(graphics, this.viewStart, this);
            } else if(model.type == 11) {
               model.drawModel(graphics, this.viewStart);
            }
         }
      }

      // Cars still left are drawn after the objects: car 0 always, the rest only inside the view
      // window.
      if(nextCar < this.objOrder.length) {
         for(int i = nextCar; i < this.objOrder.length; ++i) {
            if(this.objOrder[i][1] == 0) {
               this.objects[this.objOrder[i][1]].renderEffects(graphics, this);
            } else if(this.isInRange(this.objects[this.objOrder[i][1]].trackDist, this.wrapTrack(this.viewStart - 100L * 1048576L)) && !this.isInRange(this.objects[this.objOrder[i][1]].trackDist, this.viewEnd)) {
               this.objects[this.objOrder[i][1]].renderModel(graphics, this.viewStart, this);
            }
         }
      }

      this.timer.clear();
   }

   /**
    * Advances each type's cursor, spawns the table objects the view end has passed, then culls
    * objects behind removeBefore. An empty modelCache slot for a type returns at once, skipping
    * the later types, the table spawn and the cull.
    */
   private void spawnObjects(long removeBefore, long spawnUntil) {
      for(int i = 0; i < this.objInfo.length; ++i) {
         // The cursor moves one spacing ahead. If that lands beyond spawnUntil it is moved back
         // below, so each type places at most once per frame and only once the view end reaches
         // it.
         this.objPositions[i] = this.wrapTrack(this.objPositions[i] + this.objInfo[i][1] * 1048576L);
         if(this.isInRange(spawnUntil, this.objPositions[i])) {
            boolean inside = false;

            for(int j = 0; j < this.objRanges[i].length; j += 2) {
               // The cursor is inside a stretch when it is at or past the start position but not
               // yet at the end position, each checked within half a lap.
               boolean afterStart = this.isInRange(this.objPositions[i], this.objRanges[i][j + 0]);
               boolean afterEnd = this.isInRange(this.objPositions[i], this.objRanges[i][j + 1]);
               if(afterStart && !afterEnd) {
                  inside = true;
                  break;
               }
            }

            if(inside) {
               MeshModel model;
               if((model = modelCache[this.objInfo[i][0]]) == null) {
                  return;
               }

               boolean modelFlag = false;
               if(this.objInfo[i][3] > 10) {
                  modelFlag = true;
               }

               switch(this.objInfo[i][3]) {
               case -11:
               case -1:
                  this.activeModels.addElement(new RenderObject(model, this.camera, this.objPositions[i], -this.objInfo[i][2] * 1048576L, this, modelFlag));
                  break;
               case 1:
               case 11:
                  this.activeModels.addElement(new RenderObject(model, this.camera, this.objPositions[i], this.objInfo[i][2] * 1048576L, this, modelFlag));
                  break;
               case 2:
               case 12:
                  this.activeModels.addElement(new RenderObject(model, this.camera, this.objPositions[i], this.objInfo[i][2] * 1048576L, this, modelFlag));
                  this.activeModels.addElement(new RenderObject(model, this.camera, this.objPositions[i], -this.objInfo[i][2] * 1048576L, this, modelFlag));
               }
            }
         } else {
            this.objPositions[i] = this.wrapTrack(this.objPositions[i] - this.objInfo[i][1] * 1048576L);
         }
      }

      // This reads the current entry before the loop, so spawnTable needs at least one entry.
      long spawnPos = this.spawnTable[nextSpawnIndex][0] * 1048576L;

      // Every table entry that the view end passed since the last call is spawned, each at most
      // once, wrapping the index around the lap. On the first call after reset, every entry less
      // than half a lap behind the view end counts as passed.
      for(int spawned = 0; spawned < this.spawnTable.length && this.isInRange(spawnUntil, spawnPos) && (this.spawnedUntil < 0L || !this.isInRange(this.spawnedUntil, spawnPos)); ++spawned) {
         int modelIndex = this.spawnTable[nextSpawnIndex][2];
         // Table objects use their own distance and side offset instead of a type cursor, with the
         // model flag off.
         RenderObject object = new RenderObject(modelCache[modelIndex], this.camera, this.spawnTable[nextSpawnIndex][0] * 1048576L, this.spawnTable[nextSpawnIndex][1] * 1048576L, this, false);
         this.activeModels.addElement(object);
         nextSpawnIndex = (nextSpawnIndex + 1) % this.spawnTable.length;
         spawnPos = this.spawnTable[nextSpawnIndex][0] * 1048576L;
      }

      this.spawnedUntil = spawnUntil;

      // Objects whose time is at or behind removeBefore are dropped; i steps back so the element
      // shifted into slot i is checked as well.
      for(int i = 0; i < this.activeModels.size(); ++i) {
         RenderObject object = (RenderObject)this.activeModels.elementAt(i);
         if(this.isInRange(removeBefore, object.time)) {
            this.activeModels.removeElement(object);
            --i;
         }
      }

   }

   /**
    * Projects one road quad and fills it row by row, far row first, with strips whose widths match
    * the road span. Any exception inside skips the rest of the slice.
    */
   public final void drawSlice(Graphics graphics, Vector3 nearA, Vector3 nearB, Vector3 farA, Vector3 farB, int slice, int bottomSlice) {
      try {
         // The flip happens before the early returns, so skipped slices still keep the alternation
         // aligned with the track.
         this.frameParity = (this.frameParity + 1) % 2;
         // Slices whose near corners lie at or behind the camera are skipped. This also keeps the
         // projection division away from z of zero or below.
         if(nearA.z <= 0L || nearB.z <= 0L) {
            return;
         }

         int nearAX = this.projectX(nearA);
         int nearBX = this.projectX(nearB);
         int nearY;
         // A near row above minRowY puts the whole slice above the cut-off, since the far row lies
         // above it.
         if((nearY = this.projectY(nearA)) < this.minRowY) {
            return;
         }

         int farAX = this.projectX(farA);
         int farBX = this.projectX(farB);
         int farY;
         // A far row below the screen bottom means no row of the slice is visible.
         if((farY = this.projectY(farA)) > this.height) {
            return;
         }

         // edges are stepped in 18.14 fixed point
         int rows = nearY - farY;
         int edgeA = farAX << 14;
         int edgeB = farBX << 14;
         int stepA = farAX - nearAX << 14;
         int stepB = farBX - nearBX << 14;
         // Steps are per-row changes in x. Example: farAX 100 and nearAX 40 over 30 rows give
         // stepA = (60 << 14) / 30, which is 2 pixels per row, so row 15 starts at x = 70 and row
         // 30 at 40.
         if(rows != 0) {
            stepA /= rows;
            stepB /= rows;
         }

         // The bottom slice always extends to the screen bottom; the other slices are only clipped
         // to it.
         if(slice == bottomSlice) {
            rows = this.height - farY;
         } else if(farY + rows > this.height) {
            rows = this.height - farY;
         }

         // Rows above minRowY are skipped by moving the edges on as if those rows had been drawn.
         if(farY < this.minRowY) {
            int skipped = this.minRowY - farY;
            farY = this.minRowY;
            edgeA -= stepA * skipped;
            edgeB -= stepB * skipped;
            rows -= skipped;
         }

         // Here horizonY comes from the projected pivot, and the sky and ground go down before any
         // road row. If every slice returns early, neither is drawn this frame.
         if(this.firstSlice) {
            this.firstSlice = false;
            this.horizonY = this.projectY(this.cameraPivot) - 1;
            this.drawSky(graphics, this.width, this.height);
            this.drawGround(graphics);
            graphics.setClip(0, 0, this.width, this.height);
         }

         for(int row = 0; row <= rows; ++row) {
            int rowX = edgeA - stepA * row >> 14;
            int rowY = farY + row;
            int span = edgeB - edgeA - (stepB - stepA) * row >> 14;
            // span / 2 picks the strip whose width 2k+2 just exceeds the span: a span of 100 picks
            // strip 50, which is 102 pixels wide. Spans under 2, including negative ones, draw
            // nothing.
            int stripIndex = span / 1 / 2;
            if(stripIndex >= 1 && stripIndex < this.stripImages[this.frameParity].length) {
               graphics.drawImage(this.stripImages[this.frameParity][stripIndex], rowX, rowY, Graphics.TOP | Graphics.LEFT);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Paints the floor colour below horizonY and draws the queued floor pieces. It queues at most
    * one new piece, 200 units past the last one, once viewEnd + 200 has moved past the last piece.
    */
   public final void drawGround(Graphics graphics) {
      graphics.setClip(0, this.horizonY, this.width, this.height - this.horizonY);
      graphics.setColor(8624977);
      graphics.setColor(this.floorColor);
      graphics.fillRect(0, this.horizonY, this.width, this.height - this.horizonY);

      RenderObject object;
      // Walking from the end keeps the remaining indices valid after a removal.
      for(int i = this.sceneQueue.size() - 1; i >= 0; --i) {
         // Out-of-range floor pieces are removed from the queue; drawModel then skips them.
         if(!this.isInRange((object = (RenderObject)this.sceneQueue.get(i)).time, this.viewStart)) {
            this.sceneQueue.remove(object);
         }

         object.drawModel(graphics, this.viewStart);
      }

      if(!this.isInRange(this.nextSpawn, this.wrapTrack(this.viewEnd + 200L * 1048576L))) {
         this.nextSpawn = this.wrapTrack(this.nextSpawn + 200L * 1048576L);
         if(!this.skipNextSpawn) {
            this.sceneQueue.add(new RenderObject(this.floorObj, this.camera, this.nextSpawn, 0L, this, false));
         } else {
            this.skipNextSpawn = false;
         }
      }

   }

   // true when the first position lies less than half a lap ahead of the second
   public final boolean isInRange(long position, long reference) {
      // Example with length 1000: position 100 and reference 900 give -800 + 1000 = 200, which is
      // true; position 900 and reference 100 give 800, which is not under 500, so false.
      long delta;
      if((delta = position - reference) < 0L) {
         delta += this.road.length;
      } else if(delta >= this.road.length) {
         delta -= this.road.length;
      }

      if(delta < this.road.length / 2L) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Maps positions from -length upward into 0 to length: with length 1000, -50 gives 950 and 1050
    * gives 50. Values below -length stay negative.
    */
   public final long wrapTrack(long position) {
      return (position + this.road.length) % this.road.length;
   }

   /**
    * Fills one ring slot: the road centre and one edge at halfRoad for the lead car's level, then
    * the other edge as 2 * centre - edge, which mirrors that edge through the centre.
    */
   private void updateSample(long position, int index, long halfRoad) {
      this.basePos[index].set(this.road.getPositionInSegment(position, this.firstObj.level));
      this.baseOffset[index].set(this.road.getOffsetPosition(position, halfRoad, this.firstObj.level));
      this.baseNormal[index].set(this.basePos[index]);
      this.baseNormal[index].add(this.basePos[index]);
      this.baseNormal[index].subtract(this.baseOffset[index]);
   }
}
