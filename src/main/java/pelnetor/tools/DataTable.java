/*
 * Decodes a binary key/value table, from a byte array or a named resource, into a Hashtable and
 * serves typed lookups from it. Each public constructor sizes the table and then calls parse.
 * parse walks the bytes once, using the shared pos cursor through the read helpers, and drops the
 * byte array when it is done. Keys are stored lowercased, and lookup lowercases its argument too,
 * so retrieval ignores case. The get methods convert whatever type was stored, and conversions
 * between long and integer values scale by 1048576.
 */
package pelnetor.tools;

import java.util.Hashtable;

import pelnetor.io.ResourceStore;

public final class DataTable{
    /**
     * Maps lowercased dotted keys to the Integer, Long, String, byte[], short[] or long[] values
     * filled in by parse.
     */
    private Hashtable table;
    private byte[] data;
    /**
     * Read cursor into data; each read helper advances it by the bytes it consumes, so the order
     * of reads must match the byte layout exactly.
     */
    private int pos=0;
	
	public DataTable(byte[] data){
		this.data=data;
		// Initial capacity guesses one entry per 150 bytes, so a 3000-byte table starts at 20; the
		// Hashtable still grows past that.
		table=new Hashtable(data.length/150);
		parse();
	}	
	public DataTable(String resourceName){
		data=ResourceStore.readResource(resourceName);
		table=new Hashtable(data.length/150);
		parse();
	}	

	private DataTable(){
	}
	/**
	 * Examine the bytes of this table. Each parameter is searched and recorded for later retrieval.
	 */
	private void parse(){
		// Header bytes that are not used
		skip(7);
		skip(4);
		// Size of the string table; key parts and type-11 values are indexes into it.
		final String[] stringArray=new String[readInt()];
		// Key type 1 stores each string index as an unsigned byte, which addresses at most 256
		// strings, and type 2 stores it as an unsigned short; any other key type leaves every key
		// empty.
		final byte keyType=readByte();
		String key;
		for(int i=0;i<stringArray.length;i++){
			// Each string is prefixed by its unsigned byte length, so one string holds at most 255
			// bytes.
			stringArray[i]=readString(readUByte());
		}
		// Declared outside the loop, so an entry whose type byte matches no case is stored with
		// the previous entry's value.
		Object value=null;

		// Entries run until the end of the array; no entry count is stored.
		while(pos<data.length){
			// Number of key parts joined with dots, e.g. two parts whose indexes name ui and font
			// build the key ui.font.
			final byte length=readByte();
			StringBuffer keyBuffer=new StringBuffer();
			switch(keyType){
			case 1:
				for(int i=0;i<length;i++){
					keyBuffer.append(stringArray[readUByte()]);
					if(i<length-1){
						keyBuffer.append('.');
					}
				}
				break;
			case 2:
				for(int i=0;i<length;i++){
					keyBuffer.append(stringArray[readUShort()]);
					if(i<length-1){
						keyBuffer.append('.');
					}
				}
				break;
			}
			// Lowercased to match lookup; a repeated key replaces the earlier value when put runs.
			key=keyBuffer.toString().toLowerCase();

			// Type byte picks the value encoding: 1, 2 and 3 are signed integers widened to
			// Integer, 12 is a Long, 6 is an inline string with an unsigned-short length, 11 is a
			// string-table reference, and 7, 8 and 13 are arrays with unsigned-short element
			// counts.
			final byte valueType=readByte();
			switch(valueType){
			case 1:
				value=new Integer(readByte());
				break;
			case 2:
				value=new Integer(readShort());
				break;
			case 3:
				value=new Integer(readInt());
				break;
			case 12:
				value=new Long(readLong());
				break;
			case 6:
				value=readString(readUShort());
				break;
			case 11:
				// String-table references use the same index width as the key parts.
				if(keyType==1){
					value=new String(stringArray[readUByte()]);
				}else{
					value=new String(stringArray[readUShort()]);
				}
				break;
			case 7:
				final int byteArrayLength=readUShort();
				byte[] byteArray=new byte[byteArrayLength];
				for(int i=0;i<byteArray.length;i++){
					byteArray[i]=readByte();
				}
				value=byteArray;
				break;
			case 8:
				final int shortArrayLength=readUShort();
				short[] shortArray=new short[shortArrayLength];
				for(int i=0;i<shortArray.length;i++){
					shortArray[i]=readShort();
				}
				value=shortArray;
				break;
			case 13:
				final int longArrayLength=readUShort();
				long[] longArray=new long[longArrayLength];
				for(int i=0;i<longArray.length;i++){
					longArray[i]=readLong();
				}
				value=longArray;
				break;
			}
			table.put(key,value);
		}
		// Releases the raw bytes after parsing, so the read helpers cannot run afterwards.
		data=null;
	}
	/**
	 * An Integer is returned as is; a Long is divided by 1048576, so 3145728 gives 3; anything
	 * else goes through parseNumber, which accepts hex such as 0x1f and returns defaultValue on
	 * unparsable text.
	 */
	private int lookupInt(String key,int defaultValue){
		Object o=null;
		if((o=lookup(key))!=null){
			if(o instanceof Integer){
				return ((Integer)o).intValue();
			}else if(o instanceof Long){
				return (int)(((Long)o).longValue()/1048576L);
			}
			return StringUtils.parseNumber(o.toString(),defaultValue);
		}
		return defaultValue;
	}

	/**
	 * A Long is returned as is; other values are read as decimal text and multiplied by 1048576,
	 * so Integer 3 gives 3145728; text that is not a decimal long makes Long.parseLong throw.
	 */
	private long lookupLong(String key,long defaultValue){
		Object o=null;
		if((o=lookup(key))!=null){
			if(o instanceof Long){
				return ((Long)o).longValue();
			}
			return Long.parseLong(o.toString())*1048576L;
		}
		return defaultValue;
	}
	public final int getInt(String key){
		// -911 is returned when the key is absent.
		return lookupInt(key,-911);
	}
	
	
	private String lookupString(String key,String defaultValue){
		String s=lookupRaw(key);
		if(s==null){
			return defaultValue;
		}
		// A value that opens with a quote is cut to the text before the next quote, so a value of
		// "abc" followed by more text yields abc.
		if(s.length()>0&&s.charAt(0)=='"'){
			s=s.substring(1,s.indexOf("\"",1));
		}
		return s;
	}	
	public final long getLong(String key){
		return lookupLong(key,-911);
	}
	
	public final String getString(String key){
		return lookupString(key,null);
	}
	
	/**
	 * Uses the same conversions as lookupInt, then narrows to 16 bits, so 70000 becomes 4464; here
	 * a string value must be plain decimal.
	 */
	private short lookupShort(String key,short defaultValue){
		Object o=null;
		if((o=lookup(key))!=null){
			if(o instanceof Integer){
				return (short)((Integer)o).intValue();
			}else if(o instanceof Long){
				return (short)(((Long)o).longValue()/1048576L);
			}
			return (short)Integer.parseInt(o.toString());
		}
		return defaultValue;
	}	
	public final short getShort(String key){
		return lookupShort(key,(short)-911);
	}
	private String lookupRaw(String key){
		final Object value=lookup(key);
		return value==null?null:value.toString();
	}
	
	/**
	 * Short and byte arrays are widened element by element with the sign kept, so byte -1 stays
	 * -1; other types give null.
	 */
	public final int[] getIntArray(String key){
		final Object value=lookup(key);
		if(value instanceof int[]){
			return (int[])value;
		}else if(value instanceof short[]){
			int[] list=null;
			short[] orig=(short[])value;
			list=new int[orig.length];
			for(int i=0;i<orig.length;i++){
				list[i]=orig[i];
			}
			return list;
		}else if(value instanceof byte[]){
			int[] list=null;
			byte[] orig=(byte[])value;
			list=new int[orig.length];
			for(int i=0;i<orig.length;i++){
				list[i]=orig[i];
			}
			return list;
		}
		return null;
	}	
	/**
	 * A stored long array is returned as is; narrower arrays are scaled by 1048576 per element, so
	 * short 2 becomes 2097152; other types give null.
	 */
	public final long[] getLongArray(String key){
		Object value=null;
		if((value=lookup(key))==null){
			return null;
		}
		long[] list=null;
		if(value instanceof long[]){
			return (long[])value;
		}else if(value instanceof short[]){
			short[] orig=(short[])value;
			list=new long[orig.length];
			for(int i=0;i<orig.length;i++){
				list[i]=orig[i]*1048576L;
			}
			return list;
		}else if(value instanceof byte[]){
			byte[] orig=(byte[])value;
			list=new long[orig.length];
			for(int i=0;i<orig.length;i++){
				list[i]=orig[i]*1048576L;
			}
			return list;
		}else if(value instanceof int[]){
			int[] orig=(int[])value;
			list=new long[orig.length];
			for(int i=0;i<orig.length;i++){
				list[i]=orig[i]*1048576L;
			}
			return list;
		}
		return list;
	}
	public final short[] getShortArray(String key){
		Object obj=lookup(key);
		// A stored short array is returned itself, so changes to it affect later lookups.
		if(obj instanceof short[]){
			return (short[])obj;
		}
		// Byte arrays are widened through getIntArray and then narrowed back.
		final int[] values=getIntArray(key);
		if(values!=null){
			short[] shortList=new short[values.length];
			for(int i=0;i<shortList.length;i++){
				shortList[i]=(short)values[i];
			}
			return shortList;
		}		
		return null;
	}
	public final String[] getStringArray(String key){
	   	String value=null;
    	if((value=(String)lookup(key))!=null){
    		// Any quote switches to quoted splitting, which keeps only the quoted items; otherwise
    		// items split on commas are trimmed and empty ones are dropped.
    		if(value.indexOf('"')!=-1){
    			return StringUtils.splitQuoted(value);
    		}else{
    			return StringUtils.split(value,',');
    		}
    	}    	
	   	return null;
	}
	
	private Object lookup(String key){
		return table.get(key.toLowerCase());
	}
	
	
	private short readShort(){
		// Big-endian, so bytes FF FE give -2 here and 65534 from readUShort.
		return (short)(((data[pos++]&0xff)<<8)+(data[pos++]&0xff));
	}
    private int readUShort(){
        return ((data[pos++]&0xff)<<8)+(data[pos++]&0xff);
    }
    private short readUByte(){
        return (short)((data[pos++]&0xff));
    }
    private byte readByte(){
        return data[pos++];
    }
    private int readInt(){
        return ((data[pos++]&0xff)<<24)+
               ((data[pos++]&0xff)<<16)+
               ((data[pos++]&0xff)<<8)+
               (data[pos++]&0xff);
    }
    private long readLong(){
    	// Masking with 0xFFL keeps each byte unsigned before the shift, so no sign bits spill into
    	// higher bytes.
    	return ((data[pos++]&0xFFL)<<56)+
    	       ((data[pos++]&0xFFL)<<48)+
    	       ((data[pos++]&0xFFL)<<40)+
    	       ((data[pos++]&0xFFL)<<32)+
    	       ((data[pos++]&0xFFL)<<24)+
    	       ((data[pos++]&0xFFL)<<16)+
    	       ((data[pos++]&0xFFL)<<8)+
    	       (data[pos++]&0xFFL);
    }
    private void skip(int bytes){
        pos+=bytes;
    }
    private String readString(int length){
    	// Decodes with the platform default charset.
    	final String string=new String(data,pos,length);
    	pos+=length;
        return string;
    }    
}
