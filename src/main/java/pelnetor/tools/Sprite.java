package pelnetor.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pelnetor.io.ResourceStore;

/**
 * Manages a spritesheet.
 */
public final class Sprite{
	
	/** Number of frames in the array for every animation id.
 Animation id is the array index. */
	byte[] frameCounts;
	/** Animation data. the byte array array index = animation id.
 By doing the following, the animation frame can be
 retreived: (animations[animation_id][frame_id*2]&0xFF).
 the second byte is the frame delay. */
	byte[][] frames;
	/** Frame id to region data. Each frame holds four bytes per region in this format:
  1: region id, 2: flip flags, 3: destination x-offset, 4: destination y-offset
  Note: the region ids and flip flags are unsigned, the x and y offsets are signed.*/
	byte[][] regions;
	/** Region id to region data (4 shorts). By using
 region_id*4 as the index, we can get the following
 from four points: left, top, width, and height */
	short[] regionRects;
	/** Generated Sprite image. */
	public Image image;

	/** Flags that determine if the animation has ended. */
	public boolean finished;

	byte tick=0;
	byte frame=0;
	
	byte cell=0;

	public byte animation;

	/**
		 * Paint the sprite after advancing one "tick."
	 * @param g     The Graphics to draw the sprite on.
	 * @param x     The x-position of the sprite.
	 * @param y     The y-position of the sprite.
     */
	public final void paint(Graphics g,int x,int y){
		advance();
		drawCell(g,x,y,cell);
	}
	/**
	 * Simulate a tick.
	 */
	public final boolean advance(){
		step(animation);
		return finished;
	}

	final void step(byte animation){
		finished=false;
		tick++;
		// Each frame holds two bytes, a frame id and a delay, so frame<<1 indexes the id and +1
		// the delay in ticks.
		if(tick>=frames[animation][(frame<<1)+1]){
			frame++;
			// Past the last frame it wraps to 0 and sets finished for that one step only.
			if(frame>frameCounts[animation]-1){
				frame=0;
				finished=true;
			}
			// getFrameId returns -1 when the index is out of range, which becomes cell -1 and
			// makes drawCell fail.
			cell=(byte)getFrameId(animation,frame);
			tick=0;
		}
	}	

	public Sprite(String resourceName){
		load(resourceName);
	}
	

	public final void readData(DataInputStream in){
		try{
			int i,length,regionLength=0;
			
			// Read in rects
			length=in.readUnsignedShort();
			// Each rect is four unsigned bytes: left, top, width and height, stored widened to
			// shorts.
			regionRects=new short[length*4];
			for(i=0;i<length;i++){
				regionRects[4*i]=(short)(in.readByte()&0xFF);
				regionRects[4*i+1]=(short)(in.readByte()&0xFF);
				regionRects[4*i+2]=(short)(in.readByte()&0xFF);
				regionRects[4*i+3]=(short)(in.readByte()&0xFF);
			}
			
			// Read in regions
			length=in.readUnsignedShort();
			regions=new byte[length][];
			// frames is set again when the animation section is read; this first array is not
			// used.
			frames=new byte[length][];
			for(i=0;i<length;i++){
				regionLength=in.readUnsignedByte();
				regions[i]=new byte[regionLength*4];
				// A single read may return fewer bytes than asked for, which leaves the rest of
				// the array zero.
				in.read(regions[i],0,regions[i].length);
			}
			
			// Read in animations
			length=in.readUnsignedShort();
			frameCounts=new byte[length];
			frames=new byte[length][];
			for(i=0;i<length;i++){
				regionLength=in.readUnsignedByte();
				// Counts above 127 wrap negative in the byte array, so an animation may hold at
				// most 127 frames.
				frameCounts[i]=(byte)regionLength;
				frames[i]=new byte[regionLength*2];
				in.read(frames[i],0,frames[i].length);
			}
			
		}catch(Exception e){
			
		}
	}
	
	public final void load(String resourceName){
		try{
			image=Image.createImage("/"+resourceName+".png");
			ByteArrayInputStream bais=new ByteArrayInputStream(ResourceStore.readResource("/"+resourceName+".bin"));
			DataInputStream in=new DataInputStream(bais);
			readData(in);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns the frame id given the animation id and the index.
	 */
	public final int getFrameId(int animation, int index){
		if(animation>=0&&animation<frameCounts.length){
			if(index>=0&&index<frameCounts[animation]){
				return frames[animation][index<<1]&0xFF;
			}
		}
		return -1;
	}	
	public final void drawCell(Graphics g,int x,int y,int cell){
		try{
			int i,a,b,destX,destY,flipX,flipY,dest_width,dest_height,transform;
			short r_x,r_y,w,h;
			
			byte[] cell_data=regions[cell];
			
			for(i=0;i<cell_data.length;i+=4){
	
				// Set the region rect
				a=(cell_data[i]&0xFF)*4;
				b=cell_data[i+1]&0xFF;
				r_x=regionRects[a];
				r_y=regionRects[a+1];
				w=regionRects[a+2];
				h= regionRects[a+3];
				
				// Set flipping
				flipX=(b&0x1)!=0? 1:0;
				flipY=(b&0x2)!=0? 1:0;
				
				// Set destination coords
				b=i;
				destX=x;
				destY=y;
				// The offsets are read signed, so a sprite part may sit left of or above x and y.
				a=cell_data[b+2];
				b=cell_data[b+3];	
				destX+=a;
				destY+=b;
				
				// A flipped part is drawn shifted back by its width or height, so it mirrors
				// around the anchor point.
				dest_width=(flipX!=0?w:0);
				dest_height=(flipY!=0?h:0);
				
				if(flipX!=0||flipY!=0){
					if(flipX!=0&&flipY==0){
						transform=javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
					}else if(flipX==0&&flipY!=0){
						// A vertical flip alone is a mirror rotated 180 degrees, and both flips
						// together are a plain 180-degree rotation.
						transform=javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
					}else{
						transform=javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
					}
				}else{
					transform=javax.microedition.lcdui.game.Sprite.TRANS_NONE;
				}
				
				destX-=dest_width;
				destY-=dest_height;
				g.drawRegion(image,r_x,r_y,w,h,transform,destX,destY,Graphics.TOP|Graphics.LEFT);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
