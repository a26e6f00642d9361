package game.road;

import pelnetor.seed3D.drivers.AnimatedSprite;
import pelnetor.seed3D.drivers.LandscapeRenderer;
import pelnetor.seed3D.math.Vector2;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.world.World;
import pelnetor.seed3D.world.tiledLandscape.Landscape;
import pelnetor.tools.DataTable;

/**
 * Track centerline loaded from level data. Keeps the waypoints and the
 * cumulative distance to each of them, so positions, directions and progress
 * along the looping track can be looked up. Coordinates are fixed-point with
 * 20 fractional bits. Also loads the sky parameters and the road widths.
 */

public final class RoadTrack extends Landscape {
    public short[] points;       // Centerline waypoints [x0,y0,z0, x1,y1,z1, ...]
    public long[] distances;    // Cumulative distance to each waypoint (fixed-point, 20 fractional bits)
    public long length;         // Track length used to wrap distances.
    
    public long roadWidth;           // Road width read from the settings
    public long sideWidth;      // Side width read from the settings
    private int segmentCount = 0; // Number of waypoints
    private static Vector3 scratchVector = new Vector3();
    public static boolean debugEnabled = false;
    public RoadTrack() {
    }
    private int segmentIndex=0;
    public  int currentSegment;
    private static Vector2 scratch2D = new Vector2(); // General purpose scratch vector
    private Vector2 segmentDirection = new Vector2(); // Cache for direction calculations

    private static Vector2 scratchMidpoint = new Vector2(); // Scratch for segment midpoint
    /**
     * Loads the landscape (unless forLandscape is set), then the sky parameters,
     * the road widths and the centerline waypoints.
     */
    public final void loadSettings(DataTable trackData, World world, DataTable config,boolean forLandscape) {
        if(forLandscape==false) load(trackData);
        loadSky(trackData, world,config, forLandscape);
    }
    /**
     * Loads sky/background parameters (sprite positions, speeds, frames, repetition
     * and sprite files) and the road and side widths, then builds the centerline.
     * Sky parameters are skipped in debug mode.
     */
    private void loadSky(DataTable trackData, World world,DataTable config, boolean forLandscape) {
        
        if(forLandscape==false) {
            
                    if(World.debugMode==false) {
                        int skyCt= config.getInt("skynum"); //sky count
                        if(skyCt==1) {
                            int sp = config.getInt("loc");
                            int sa = config.getInt("moveSpd");
                            int frames = config.getInt("frame");
                            LandscapeRenderer.spritePos = new int[] { sp };
                            LandscapeRenderer.spriteAngles = new int[] { sa };
                            LandscapeRenderer.spriteFrames=new int[]{ frames };
                            
                        } else {
                            if(skyCt>1) {
                                LandscapeRenderer.spritePos=config.getIntArray("loc");
                                
                                LandscapeRenderer.spriteAngles=config.getIntArray("moveSpd");
                                
                                LandscapeRenderer.spriteFrames=config.getIntArray("frame");
                            } else {
                                skyCt=0;
                            }
                        }
                        LandscapeRenderer.scaleFactor = config.getInt("skyrep");
                        
                        if((LandscapeRenderer.scaleFactor==-911)) LandscapeRenderer.scaleFactor=1; //default to 1 if not set
                        
                        String fnPrefix = "skyfn";
                        if(skyCt!=0) {
                            LandscapeRenderer.spriteSheets=new AnimatedSprite[skyCt];
                            for(int i=0; i<skyCt; i++) {
                                String filename = config.getString(fnPrefix+(i+1));
                                LandscapeRenderer.loadSprite(filename,i);
                            }
                        }
                        
                        trackData.getInt("bgcolor");
                    }
            
            roadWidth = config.getLong("roadwidth") / 20;
            roadWidth = (2*roadWidth);
            
            sideWidth = config.getLong("sidewidth") / 20;
            config.getLong("sideangle");
            config.getLong("sideatt");
            config.getLong("sideattmin");
            
        }
        buildLines(trackData,config, roadWidth, sideWidth,forLandscape);
    }
    /**
     * Returns the centerline waypoint at idx as a Vector3, shifted to fixed-point.
     * The returned scratch vector is shared between calls.
     */
    public final Vector3 getPoint(int idx) {
        // Each stored short is a whole unit; shifting left by 20 gives the fixed-point value, so 3
        // becomes 3145728. The vector is static and shared, so callers that need two points at
        // once must copy the first before asking for the second.
        scratchVector.set((((long) points[idx * 3 + 0])) << 20, (((long) points[idx * 3 + 1])) << 20, (((long) points[idx * 3 + 2])) << 20);
        return scratchVector;
    }
    /**
     * Copies the centerline waypoints from the "lines" array (with y set to 0) and
     * accumulates the distance to each of them. The distance between the first and
     * the last waypoint is taken off the total length.
     */
    public final void buildLines(DataTable trackData,DataTable config,long roadWidth, long sideWidth,boolean forLandscape) {
        short[] dtlines = trackData.getShortArray("lines");
        points = new short[dtlines.length];

        distances = new long[dtlines.length / 3];
        
        segmentCount=distances.length;

        int k = 0; //waypoint index into points and distances arrays.
        for(int i = 0; i < dtlines.length; i += 3) {
            points[k * 3 + 0] = dtlines[i + 0];
            // Height is forced to 0, so all distances and directions are measured in the XZ plane
            // only.
            points[k * 3 + 1] = 0;
            points[k * 3 + 2] = dtlines[i + 2];
            if(k >= 1) {
                // Both points are copied into new vectors because getPoint hands back the same
                // scratch vector each time, and the distance would otherwise be taken from a point
                // to itself.
                long _d = new Vector3(getPoint(k - 1)).distanceTo(new Vector3(getPoint(k))); //get distance to last point.
                //set distance for index
                length += _d;
                distances[k] = length;
            }

            k++;
        }
        
        Vector3 first = new Vector3(getPoint(0));
        Vector3 last = new Vector3(getPoint(points.length / 3 - 1));
        // The closing gap from the last waypoint back to the first is subtracted here, so length
        // is shorter than the last cumulative distance whenever the two end points differ.
        length -= first.distanceTo(last);
        if(forLandscape) {
            return;
        }
    }
    
    private Vector3 tangent = new Vector3();
    /**
     * Calculates normalized forward direction vector for a line segment.
     * Creates direction vector from current point to next point using modulo wrapping
     * for seamless track loops.
     */
    public final Vector3 getSegmentDirection(int index) {
        // The modulo wraps the last waypoint onto the first, so asking for the direction at the
        // final index points back to the start of the loop.
        int _i = (index + 1) % (points.length / 3); //wrap look around to figure out which direction the forward is facing.
        tangent.set(getPoint(_i));
        tangent.subtract(getPoint(index));
        tangent.normalize();
        
        return tangent;
    }

    /**
     * Finds the segment containing the given distance, searching from startIndex.
     */
    public final int findSegment(long distance, int startIndex) {
            
            // Use modulo to handle negative distances
        long normalizedDistance = (distance + length) % length;
    
        // Use last known good index as hint

        if ((points.length / 3) - 1 <= startIndex) startIndex = (points.length / 3) - 2;
        // The hint is clamped to 1 through count-2, so that distances[startIndex + 1] in the
        // forward walk stays in bounds.
        if (startIndex <= 0) startIndex = 1;

        // Check segments in order starting from last known position
        long mDist = distances[startIndex];
    
        if(mDist>normalizedDistance) {
            // 1048576 is 1.0 in the 20-bit format. The backward walk stops once the waypoint
            // distance is within one unit of the target, so it may return the segment just past
            // the exact one.
            while (mDist-1048576L > normalizedDistance) {

                startIndex--;

                // On wrap-around the index goes to the last waypoint. With a distance between 0
                // and length the walk should stop before it gets here.
                if (startIndex < 0) startIndex = segmentCount - 1;
                mDist = (distances[startIndex]);
            }
            return startIndex;
        } else {
            boolean advance = true;
            while (advance) {
                long segLength = distances[startIndex + 1] - distances[startIndex + 0];
                // The forward walk keeps going while the distance lies past the end of the current
                // segment. It does no wrap check, so a distance beyond the last waypoint ends in
                // an array bounds exception.
                advance = (normalizedDistance > mDist + segLength);
                if(advance) {
                    mDist += segLength;
                    startIndex++;
                }
            }
            return startIndex;
        }
    }
    public final Vector3 getPositionAt(long distance) { 
        return  getPositionInSegment(distance,segmentIndex);
    }
    /**
     * Calculates 3D world position along track at a given distance.
     * Finds the segment at the wrapped distance, starting the search at i, and
     * interpolates linearly between its two waypoints. Returns null if the lookup fails.
     */
    public final Vector3 getPositionInSegment(long distance,int i) {
        try {
            // Adding length once before the modulo only corrects distances down to -length.
            // Anything more negative stays negative.
            long nd = (distance + this.length) % this.length; //wraps distances above length or below 0.
            
            // Find which segment contains this distance
            segmentIndex = findSegment(nd,i);
           
            long segLength = distances[segmentIndex + 1] - distances[segmentIndex + 0];
            // t is the fraction along the segment with 20 fractional bits, so halfway gives
            // 524288. A zero-length segment (a repeated waypoint) gives t = 0, its start point.
            long t = segLength == 0 ? 0 : ((nd - distances[segmentIndex]) << 20) / segLength;
            
            return interpolatePoint(segmentIndex, t);
        } catch (Exception e) {
            // Any index out of range is caught here and turned into null, so callers must check
            // for null.
            return null;
        }

    }
    /**
     * Measures the signed perpendicular distance from a point to the track centerline.
     * Finds the nearest segment starting at i, then computes the signed distance
     * from the 2D position to that segment's line.
     */
    public final long getDistanceToTrack(long x2, long y2, int i) {
        // First find approximate nearest segment
        int segment = findNearestSegment(x2, y2, i);
    
        return getSignedSegmentDistance(x2, y2,
            getPointX(segment + 0), getPointZ(segment + 0),
            getPointX(segment + 1), getPointZ(segment + 1)
        );
    }
   
    
    public final long getSignedDistanceAt(long x2, long y2, int segment) {
         
        return getSignedSegmentDistance(x2, y2,
            getPointX(segment + 0), getPointZ(segment + 0),
            getPointX(segment + 1), getPointZ(segment + 1)
        );
    }
    /**
     * Calculates forward progress along track centerline at given world position.
     * Finds the nearest segment, projects the offset from its start onto the
     * segment direction and adds that to the segment's distance, wrapped to the
     * track length.
     */
    public final long getProgressAt(long worldX, long worldZ,int index) {
        // Find segment containing current position
        int seg=findNearestSegment(worldX, worldZ,index);
        // The nearest segment is kept in a public field so callers can reuse it as the hint for
        // the next lookup.
        currentSegment = seg;
        
        long xdir = (getPointX(seg + 1) - getPointX(seg));
        long zdir = (getPointZ(seg + 1) - getPointZ(seg));

        scratch2D.set(worldX - getPointX(seg), worldZ - getPointZ(seg));

        long len = (distances[seg + 1] - distances[seg]);
        // A zero-length segment would divide by zero just below, so its end distance is returned
        // instead.
        if (len == 0) return distances[seg + 1];

        // 1099511627776 is 1 << 40, so dividing it by a 20-bit value gives its reciprocal, still
        // in 20 bits.
        long lenInv = 1099511627776L / len;

        long l = scratch2D.length();
        // The point sits exactly on the segment start and has no direction to project.
        if (l == 0) return distances[seg];
        long inv = 1099511627776L / l;
        // Both the segment direction and the offset are scaled to unit length before the dot
        // product, so the 20-bit products stay small. The result is the cosine of the angle
        // between them.
        long dot1 = (xdir * lenInv) >> 20;
        long dot2 = (scratch2D.x * inv) >> 20;
        long dotX = (dot1 * dot2) >> 20;
        long dot1z = (zdir * lenInv) >> 20;
        long dot2z = (scratch2D.y * inv) >> 20;
        long dotZ = (dot1z * dot2z) >> 20; //z dot
        long fade = dotX + dotZ;
        
        // Cosine times the offset length is the projection of the point onto the segment, measured
        // from the segment start.
        long progress = (fade*l) >> 20;
        // Return interpolated position
        long result = distances[seg] + progress;
        
        result = (result + this.length) % this.length; //force positive
        
        return result;
    }

    /**
     * Returns the normalized perpendicular of the segment found at the given distance.
     */
    public final Vector2 getDirection2D(long distance,int i) {
        
        int seg=findSegment(distance, i);
        
      
        int nseg = seg + 1;
        // The waypoint after the last one wraps to the first, so the closing edge of the loop also
        // has a direction.
        if(nseg>=(points.length/3)) {
            nseg=0;
        }
        
        segmentDirection.set(getPointX(nseg) - getPointX(seg), getPointZ(nseg) - getPointZ(seg));
        // The perpendicular is normalized after it is taken, so dir has unit length and the lane
        // offset alone decides the shift.
        segmentDirection.set(segmentDirection.perpendicular());
        segmentDirection.normalize();
        return segmentDirection;
        
    }


    
    public final Vector3 getOffsetPosition(long distance, long lane_offset,int segmentIndex) {
        Vector2 dir = getDirection2D(distance,segmentIndex);
        Vector3 on_seg=getPositionInSegment(distance,segmentIndex);
       
        // The position and the direction come from separate scratch objects. The offset is scaled
        // by 20 and added in the XZ plane.
        dir.scale(lane_offset * 20);
        on_seg.x+=dir.x;
        on_seg.z+=dir.y;
        return on_seg;
    }
    
    private int findNearestSegment(long x, long z,int seg) {    
        // Half the length of the hinted segment
        long average_dist = (distances[seg + 1] - distances[seg]) / 2;
    
       scratchMidpoint.set((getPointX(seg + 1) + getPointX(seg)) / 2, (getPointZ(seg + 1) + getPointZ(seg)) / 2);
       scratchMidpoint.x-=x;
       scratchMidpoint.y-=z;
       long pre_dist = scratchMidpoint.length();

        // Near the hinted segment: walk forward and backward while segments get closer
       if(pre_dist<=(average_dist+524288000L)) {

            int start = seg;
            long ds = getSegmentDistance(x, z,
                getPointX(start + 0), getPointZ(start + 0),
                getPointX(start + 1), getPointZ(start + 1));
            
             // A failing index or divide inside the walk is swallowed, and the best segment found
             // so far is kept.
             try {
                 boolean  fwd_shorter = true;
                int sg = start+1;
                
                while (fwd_shorter) {

                    // The forward walk restarts at segment 0 after the last valid segment, so it
                    // can follow the loop across its seam.
                    if( sg >= (points.length / 3) - 1) {
                        sg=0;
                    }

                    long fwd_dist = getSegmentDistance(x, z,
                        getPointX(sg + 0), getPointZ(sg + 0),
                        getPointX(sg + 1), getPointZ(sg + 1)
                    );

                     if (fwd_dist < ds) {
                       ds = fwd_dist;
                       seg = sg;
                       
                       sg++;
                    } else {
                         fwd_shorter = false;
                    }
                }

                // Check backward segments
                boolean  bwd_shorter = true;  
                sg = start - 1;
                while (bwd_shorter) {
                    if (sg<0) {
                        // The backward walk wraps to the last segment, which starts at count-2.
                        sg=(points.length / 3) - 2;
                    }
                    long bwd_dist = getSegmentDistance(x, z,
                        getPointX(sg + 0), getPointZ(sg + 0),
                        getPointX(sg + 1), getPointZ(sg + 1)
                    );

                    if (bwd_dist < ds) {
                         ds = bwd_dist;
                         bwd_shorter = true;
                         seg = sg;
                         sg--;
                     } else {
                         bwd_shorter = false;
                     }
                }
            } catch (Exception en) {

            }
            
            
        
        } else {
            return findClosestSegment(x, z);
        }
        return seg;
    }

    private int findClosestSegment(long x, long z) {
        // The start value equals 1 << 40, which is larger than the 20971520000 sentinel, so points
        // outside every segment still pick one. closest stays -1 only when there are fewer than
        // two waypoints.
        long minDist = 1099511627776L;
        int closest = -1;

        for(int i = 0; i < points.length / 3 - 1; i++) {
            long dist = getSegmentDistance(x, z,
                getPointX(i + 0), getPointZ(i + 0),
                getPointX(i + 1), getPointZ(i + 1)
            );

            if(dist < minDist) {
                minDist = dist;
                closest = i;
            }
        }
        return closest;
    }

    private Vector3 interpolatedPoint = new Vector3();

    private Vector3 interpolatePoint(int segment, long t) {
        interpolatedPoint.x = getPointX(segment) + (((getPointX(segment + 1) - getPointX(segment)) * t) >> 20);
        interpolatedPoint.y = getPointY(segment) + (((getPointY(segment + 1) - getPointY(segment)) * t) >> 20);
        interpolatedPoint.z = getPointZ(segment) + (((getPointZ(segment + 1) - getPointZ(segment)) * t) >> 20);
        return interpolatedPoint;
    }

    public final long getPointX(int idx) {
        return (((long) points[idx * 3 + 0]) << 20);
    }
    public final long getPointY(int idx) {
        return (((long) points[idx * 3 + 1]) << 20);
    }
    public final long getPointZ(int idx) {
        return (((long) points[idx * 3 + 2]) << 20);
    }

    private static Vector2 segmentVector = new Vector2();
    private static Vector2 offsetVector = new Vector2();

    /**
     * Unsigned perpendicular distance from a point to a segment, or a large value
     * when the point projects outside of the segment.
     */
    public final long getSegmentDistance(long px, long pz, long x0, long z0, long x1, long z1) {
        segmentVector.set(x1 - x0, z1 - z0);
        offsetVector.set(px - x0, pz - z0);

        // The length is read before normalize changes the vector, so dot, which is already
        // projected onto the unit direction, can be compared against the true segment length.
        long segLen = segmentVector.length();
        segmentVector.normalize(); //len will be 1 now.
        long dot = segmentVector.dot(offsetVector);

        // 20971520000 is 20000 units in the 20-bit format. It marks points outside the segment's
        // span so the nearest-segment searches skip them.
        if(dot < 0) return 20971520000L; // Point is before segment start
        if(dot > segLen) return 20971520000L; // Point is after segment end

        return Math.abs(getSignedSegmentDistance(px, pz, x0, z0, x1, z1));
    }
    
    /**
     * Computes signed perpendicular distance from world XZ position to the line
     * through a centerline segment, using the 2D cross product with the
     * normalized segment direction.
     */
    public final long getSignedSegmentDistance(long px, long pz, long x0, long z0, long x1, long z1) {
      segmentVector.set(x1 - x0, z1 - z0);
      offsetVector.set(px - x0, pz - z0);
      segmentVector.normalize(); //len will be 1 now.
      // With a unit direction, the 2D cross product is the perpendicular distance and its sign
      // gives the side. Negating it flips which side counts as positive.
      long cross = segmentVector.cross(offsetVector);

      // Negated cross product
      return -cross;
    }
}
