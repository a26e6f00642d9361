/*
 * Builds a model from a named resource in one of two forms. If the image /name.png loads, only its
 * size and ARGB pixels are kept, and the mesh fields stay unset. Otherwise a binary .MSH resource
 * fills in vertices, colours, faces, lines, vertex groups, size and edges. Each list in the .MSH
 * data starts with an unsigned-byte count, so it holds 0 to 255 entries.
 */
package pelnetor.seed3D.drivers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import pelnetor.io.ResourceStore;

public final class MeshModel {
	public int width = 0;
	public int height = 0;
	public short[] vertexGroups;
	public short[][] vertices;

	public int[] colors;
	public short[][] faces;

	public int[][] edges;
	public short[][] lines;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int[] texture = null;

	public String name;

	public MeshModel(String name) {
		loadModel(name, this);
	}

	private void loadModel(String resource, MeshModel mesh) {
		int vlength;
		int numGroups;
		DataInputStream dis = null;
		byte[] data;
		int clength;
		short slength;
		int numEdges;

		mesh.name = resource;

		try {
			Image textureImage;
			

			textureImage = Image.createImage("/" + resource + ".png");
			imageWidth = textureImage.getWidth();
			imageHeight = textureImage.getHeight();
			texture = ImageUtils.getPixels(textureImage);

			// Returning here skips the .MSH read, so a textured model has null vertices, faces and
			// other mesh arrays.
			return;
		} catch (Exception e) {
		}

		// No texture image: load the mesh data instead.
		try {
			data = ResourceStore.readResource("/" + resource + ".MSH");
			dis = new DataInputStream(new ByteArrayInputStream(data));
			// Each vertex is three signed shorts.
			vlength = dis.readByte() & 0xFF;

			mesh.vertices = new short[vlength][3];

			for (int i = 0; i < mesh.vertices.length; i++) {
				for (int j = 0; j < mesh.vertices[i].length; j++) {
					mesh.vertices[i][j] = dis.readShort();
				}
			}
			
			clength = dis.readByte() & 0xFF;
			if(("d2obj43").equals(resource)){
				
				System.out.println("colorlength"+clength);
			}
			mesh.colors = new int[clength];

			for (int i = 0; i < mesh.colors.length; i++) {
				mesh.colors[i] = dis.readInt();
			}

			slength = (short) (dis.readByte() & 0xFF);

			// Each face is four unsigned bytes.
			mesh.faces = new short[slength][4];

			for (int i = 0; i < mesh.faces.length; i++) {
				for (int j = 0; j < mesh.faces[i].length; j++) {
					mesh.faces[i][j] = (short) (dis.readByte() & 0xFF);
				}
			}

			slength = (short) (dis.readByte() & 0xFF);
			mesh.lines = new short[slength][3];

			for (int i = 0; i < mesh.lines.length; i++) {
				for (int j = 0; j < mesh.lines[i].length; j++) {
					// Two vertex indices and a colour index per line, read unsigned as 0..255.
					mesh.lines[i][j] = (short) (dis.readByte() & 0xFF);
				}
			}

			numGroups = (short) (dis.readByte() & 0xFF);

			mesh.vertexGroups = new short[numGroups];
			if(numGroups>0)
			{
				System.out.println("DD"+resource);
			
			}

			for (int i = 0; i < mesh.vertexGroups.length; i++) {
				mesh.vertexGroups[i] = (short) (dis.readByte() & 0xFF);
			}

			// Width and height are signed shorts that follow the group indices.
			mesh.width = dis.readShort();
			mesh.height = dis.readShort();

			// Centres the model on x by half its width, rounded toward zero: width 31 moves every
			// vertex left by 15.
			for (int i = 0; i < mesh.vertices.length; i++) {
				mesh.vertices[i][0] -= (mesh.width / 2);
			}
			// Only logs a message; loading goes on with the value as read.
			if (mesh.height > 200) {
				System.out.println("###################################");
				System.out.println( "       erroo    !!!! "+resource);
				System.out.println("###################################");
			}

			// Each edge is two unsigned bytes, stored as ints.
			numEdges = dis.readByte() & 0xFF;
			mesh.edges = new int[numEdges][2];

			for (int i = 0; i < numEdges; i++) {
				mesh.edges[i][0] = (short) (dis.readByte() & 0xFF);
				mesh.edges[i][1] = (short) (dis.readByte() & 0xFF);
			}

			dis.close();
		} catch(Exception ex) {
			// A read error leaves the arrays allocated so far in place, partly filled, and later
			// fields unset.
			System.out.println("load  "+resource+"erro  !!!");
			
			ex.printStackTrace();
		}
	}
}
