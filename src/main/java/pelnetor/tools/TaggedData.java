package pelnetor.tools;

import java.util.Vector;

/**
 * Holds text with simple <name>...</name> tags, optionally preceded by a block of binary data.
 */
public final class TaggedData{
	private String text;
	private String tagCache;
	// Binary data that is optionally attached to the front of the tagged data.
	private byte[] binary;
	private int[] sizes;
	private int cacheIndex=-1;

/**
 * Load the data from a byte array. The data may also contain binary data before the
 * tag data. If binary data is present, the data starts with a zero byte, followed by
 * the comma-separated decimal sizes of the binary chunks, another zero byte and then
 * the binary data body itself.
 */
	public final void load(byte[] data){
		if(data[0]==0){
			int end=0;
			for(int i=1;i<data.length;i++){
				if(data[i]==0){
					// end is the length of the size list: the zero at i sits end+1 bytes after the
					// leading zero.
					end=i-1;
					break;
				}
			}
			String header=new String(data,1,end);
			String[] sizes=split(header,',');
			this.sizes=new int[sizes.length];
			int totalSize=0;
			for(int i=0;i<this.sizes.length;i++){
				this.sizes[i]=Integer.parseInt(sizes[i]);
				totalSize+=this.sizes[i];
			}
			binary=new byte[totalSize];
			// The binary body starts after the two zero bytes and the size list, e.g. header "3,5"
			// puts the 8-byte body at offset 5.
			System.arraycopy(data,2+end,binary,0,binary.length);
			// The remaining bytes after the binary body become the tag text.
			byte[] temp=new byte[data.length-(2+end+binary.length)];
			System.arraycopy(data,2+end+binary.length,temp,0,temp.length);
			data=temp;
		}
		text=new String(data);
		tagCache=null;
		cacheIndex=-1;
	}

	public final int countTag(String name){
		int count=0;
		String openTag=new StringBuffer().append('<').append(name).append('>').toString();
		int openLength=openTag.length();
		int position=0;
		// Tags are matched only in their exact <name> form and are not nested, so attributes or
		// whitespace inside a tag are not counted.
		while((position=text.indexOf(openTag,position))>=0){
			count++;
			position+=openLength;
		}
		return count;
	}

	public final String getTagContent(String name, int index){
		String content=null;
		String openTag=new StringBuffer().append('<').append(name).append('>').toString();
		String closeTag=new StringBuffer().append("</").append(name).append('>').toString();
		int tagIndex=-1;
		int pos=0;

		String target=text;
		boolean cached=false;
		// The cache is only read here and never filled, so every lookup scans the whole text.
		if(tagCache!=null&&cacheIndex==index){
			target=tagCache;
			cached=true;
			tagIndex=cacheIndex;
		}else{
			cacheIndex=-1;
			tagCache=null;
		}
		
		while((pos=target.indexOf(openTag,pos))>=0){
			if(!cached){
				tagIndex++;
			}
			pos+=openTag.length();
			if(tagIndex==index){
				break;
			}
		}
		int end;
		// The close tag is the first one after the matching open tag, so nested tags of the same
		// name cut the content short.
		if(tagIndex==index&&pos>-1&&(end=target.indexOf(closeTag,pos))>-1){
			content=target.substring(pos,end);
			content=content.trim();
		}
		return content;
	}

	public final byte[] getTagBytes(String tagName,int index){
		// Throws NullPointerException when the tag is not found, since getTagContent then returns
		// null.
		return getTagContent(tagName,index).getBytes();
	}

	public final int getTagInt(String tagName,int defaultValue,int index){
		String value;
		if((value=getTagContent(tagName,index))==null||value.trim().equals("")){
			return defaultValue;
		}else{
			// The content is already trimmed, and a non-numeric value throws
			// NumberFormatException.
			return Integer.parseInt(value);
		}
	}

	public final String toString(){
		return text;
	}

	
	public final void appendTag(StringBuffer buffer, String name, boolean open){
		buffer.append('<');
		if(!open){
			buffer.append('/');
		}
		buffer.append(name);
		buffer.append('>');
	}
	/**
	 * Unlike StringUtils.split, empty parts are kept and nothing is trimmed, so "a,,b" gives three
	 * parts.
	 */
	public final String[] split(String text, char delim){
		Vector parts=new Vector();
		int start=0;
		int i=text.indexOf(delim);
		while(i>=0){
			parts.addElement(text.substring(start,i));
			start=i+1;
			i=text.indexOf(delim,start);
		}
		parts.addElement(text.substring(start,text.length()));
		String[] strings=new String[parts.size()];
		for(int b=0;b<strings.length;b++){
			strings[b]=(String)parts.elementAt(b);
		}
		return strings;
	}
}
