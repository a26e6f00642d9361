package game.road;

import game.RaceGame;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pelnetor.math.FixedMath;

/**
 * RoadMap creates a 2D top-down visualization of the track centerline by
 * projecting the point data into the map size with fixed-point math.
 * 
 * With renderToImage set, the track is drawn as a thick line into an image
 * with the background colour around it. Otherwise the scaled centerline is kept
 * as pixel points and the image is filled with the background colour.
 * 
 * The paint() method performs only a single drawImage() call.
 */

public final class RoadMap {

    private long minX = Long.MAX_VALUE;
    private long minY = Long.MAX_VALUE;
    private long minZ = Long.MAX_VALUE;

    private long maxX = Long.MIN_VALUE;
    private long maxY = Long.MIN_VALUE;
    private long maxZ = Long.MIN_VALUE;
    
    private long rangeX;
    private long rangeZ;
    
    private long centerX;
    private long centerZ;
    private int padding = 20; 

    /*
     * Scratch coordinates for the bounds computation.
     */
    private static long[] scratchPoint = new long[3];
    
    public Image mapImage;
    
    private int mapX; 
    private int mapY; 
    private int imageWidth; 
    private int imageHeight; 
    
    private int mapWidth=240;
    private int mapHeight=240;
    
    private int halfWidth;
    private int halfHeight;
    private int margin = 20;

    // Precomputed scaling factors, fixed-point
    private long scaleX;
    private long scaleZ;
    
    private int[] pathPoints = null;
    private int[] pixelPoints = null;
    private int pointCount = 0;
    /**
     * If true, the track is drawn into the map image; otherwise its centerline
     * is kept as pixel points.
     */
    private boolean renderToImage = false;
 
    
    private int[] closingIndices = new int[2];
    

    /**
     * Constructor: builds the map from the track points.
     * @param points Track geometry data (x, y, z triples)
     * @param rgm Game instance (unused)
     * @param width Map width
     * @param height Map height
     * @param x Map X position on screen
     * @param y Map Y position on screen
     * @param scaledWidth Width of the background image when not rendering to image
     * @param scaledHeight Height of the background image when not rendering to image
     * @param bg Background colour
     * @param renderToImage Whether to draw the track into the image
     * @param widthMultiplier Line thickness factor (thickness is 5 * widthMultiplier / divisor)
     * @param divisor Line thickness divisor
     */
    public RoadMap(short[] points, RaceGame rgm,
                    int width, int height, int x, int y, int scaledWidth, int scaledHeight, int bg, boolean renderToImage, int widthMultiplier, int divisor) {
        try {
            this.renderToImage = renderToImage;
            buildMap(points, width, height, x, y, scaledWidth, scaledHeight, bg, widthMultiplier, divisor);
            
        } catch(Exception en) { 
            en.printStackTrace();
        }
        
    }

    private void buildMap(short[] points, int width, int height, int x, int y, int scaledWidth, int scaledHeight, int bg, int widthMultiplier, int divisor) { 
        /* Find bounds */
        for(int i = 0; i < points.length; i += 3) {
            scratchPoint[0] = ((long)points[i + 0]) << 20;
            scratchPoint[1] = ((long)points[i + 1]) << 20;
            scratchPoint[2] = ((long)points[i + 2]) << 20;
            if(scratchPoint[0] < minX) minX = scratchPoint[0];
            if(scratchPoint[0] > maxX) maxX = scratchPoint[0];
            if(scratchPoint[1] < minY) minY = scratchPoint[1];
            if(scratchPoint[1] > maxY) maxY = scratchPoint[1];
            if(scratchPoint[2] < minZ) minZ = scratchPoint[2];
            if(scratchPoint[2] > maxZ) maxZ = scratchPoint[2];
        }

        rangeX = maxX - minX;
        rangeZ = maxZ - minZ;
        
        centerX = (maxX + minX) >> 1;
        centerZ = (maxZ + minZ) >> 1;

        this.mapX = x; 
        this.mapY = y; 
        this.imageWidth = scaledWidth;
        this.imageHeight = scaledHeight;
        this.mapWidth=width;
        this.mapHeight=height;
        this.halfWidth = mapWidth / 2;
        this.halfHeight = mapHeight / 2;
        
        long effectiveWidth = mapWidth - margin;
        long effectiveHeight = mapHeight - margin;

        // Scale to fit image with margin
        scaleX = (effectiveWidth << 40) / rangeX;
        scaleZ = (effectiveHeight << 40) / rangeZ;

        Graphics g=null;
        Image img = null;
        if(renderToImage==false) {
            // room for every point plus the closing point
            pixelPoints = new int[((points.length*2)/3) + 2];
            pointCount=0;
        }
        
        if(mapImage==null) {
            if(renderToImage==true) {
                
                img = Image.createImage(mapWidth, mapHeight);
                g = img.getGraphics();
                g.setColor(0x00000000);
                g.fillRect(0, 0, mapWidth, mapHeight);
                g.setColor(0x00CDCFD1); //road color
            }
            
            long[] pnt1={ ((long) points[0]) << 20 , ((long) points[1]) << 20 , ((long) points[2]) << 20 };
            for(int i = 0; i < points.length; i+=3) {
                long[] pnt2={ ((long) points[i]) << 20 , ((long) points[i+1]) << 20 , ((long) points[i+2]) << 20 };
                // Offsets from the centre are scaled and moved to the middle of the map. The
                // product has 40 fractional bits, and the shift by 20 brings it back to 20.
                long sx = (((((pnt1[0]-centerX) * scaleX)) >> 20)+((long)halfWidth << 20));
                long sy = (((((pnt1[2]-centerZ) * scaleZ)) >> 20)+((long)halfHeight << 20));
                long sx2=(((((pnt2[0]-centerX) * scaleX)) >> 20)+((long)halfWidth << 20));
                long sy2=(((((pnt2[2]-centerZ) * scaleZ)) >> 20)+((long)halfHeight << 20));
               if(i==0 && renderToImage==false) {
                    pixelPoints[pointCount]=(int)(sx >> 20);
                    pixelPoints[pointCount+1]=(int)(sy >> 20);
                    pointCount+=2;
                }
                
                // A segment is emitted only once the next point is at least 3 pixels away on one
                // axis. Closer points are skipped, and pnt1 stays as the start of the next
                // segment.
                if ((Math.abs(sx-sx2)>=(3<<20)) || (Math.abs(sy-sy2)>=(3<<20))) {
                    pnt1[0]=pnt2[0];
                    pnt1[1]=pnt2[1];
                    pnt1[2]=pnt2[2];
                    
                    long dx = (sx2 - sx);
                    long dy = (sy2 - sy);

                    // Calculate inverse length
                    long distSq = (dx * dx) + (dy * dy);
                    long distFP = FixedMath.sqrt(distSq);
                    // This gives the reciprocal of the pixel length in 20 bits. The 3-pixel check
                    // above ensures distFP is never zero.
                    long invLength = 1099511627776L / distFP;

                    long nx = (dx * invLength) >> 20;
                    long ny = (dy * invLength) >> 20;

                    // Now nx and ny are already unit vectors, no need to normalize again
                    long px = ny;
                    long py = -nx;
                    
                    if(renderToImage==true) {
                    
                        // Draw thick line
                        int divisions=(5*widthMultiplier)/divisor;
                        int dist=divisions*1;
                        for (long j = -dist; j < dist; j++) {
                            
                            // px, py are one pixel long, so the half-pixel steps span
                            // divisions pixels across the road.
                            long offX = j * px / 2;
                            long offY = j * py / 2;
                          
                              g.drawLine((int)((sx + offX) >> 20),(int)((sy + offY) >> 20), 
                                  (int)((sx2 + offX) >> 20),(int)((sy2 + offY) >> 20));
                        }
                    }
                    if(renderToImage==false) {
                        pixelPoints[pointCount]=(int)(sx2 >> 20);
                        pixelPoints[pointCount+1]=(int)(sy2 >> 20);
                        pointCount+=2;
                    }
                }

            }

            if(renderToImage==true) {
                int[] dat=new int[mapWidth*mapHeight];
                img.getRGB(dat, 0, mapWidth, 0, 0, mapWidth, mapHeight);
                for (int i = 0; i < dat.length; i++) {
                    // The image is cleared to black at creation. Opaque black pixels are treated
                    // as empty and turned into the background colour. A road pixel that happened
                    // to be pure black would be recoloured too.
                    if (dat[i] == 0xFF000000) dat[i] = bg;
                }
                mapImage = Image.createRGBImage(dat, mapWidth, mapHeight, true);
                
            } else {
              int[] dat=new int[imageWidth*imageHeight];
              for(int i=0; i<dat.length;i++) {
                  dat[i]=bg;
              }
              // In this mode the image is just a flat background of the scaled size. The track
              // exists only as pathPoints.
              mapImage = Image.createRGBImage(dat, imageWidth, imageHeight, true);
            }
            
            if(renderToImage==false) { //add first point to last point to close it.
                pixelPoints[pointCount]=pixelPoints[0];
                pixelPoints[pointCount+1]=pixelPoints[1];
                pointCount+=2;
                
                closingIndices[0]=0;
                closingIndices[1]=-1;
                pathPoints=new int[pointCount];
                System.arraycopy(pixelPoints, 0, pathPoints, 0, pointCount);
                pixelPoints=null;
                
                // The scratch array is dropped after trimming so the path keeps only the ints it
                // uses.
                System.gc();
            }

            return;
            
        } else {

           // A map that already has an image is never rebuilt.
           return;
        }
    }
    
    public final void paint(Graphics g) {
        // The image is drawn 15 pixels below mapY.
        g.drawImage(mapImage,mapX,mapY+15,Graphics.TOP|Graphics.LEFT);
    }
}
