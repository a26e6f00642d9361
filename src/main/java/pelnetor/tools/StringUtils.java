package pelnetor.tools;

import java.util.Vector;

public final class StringUtils{
	/**
	 * Splits a string up per the specified boundary. Leading and trailing whitespace is trimmed.
	 */
	public static final String[] split(String text,char boundary){
		// A missing boundary returns the whole text untrimmed, while split parts are trimmed and
		// empty ones dropped.
		if(text==null){
			return null;
		}
		int start=0;
		Vector list=new Vector();
		int end=text.indexOf(boundary);
	    if(end<0){
	    	return new String[]{text};
	    }else{
	        while(end>=0){
	        	String temp;
	            if((temp=text.substring(start,end).trim()).length()>0){
	                list.addElement(temp);
	            }
	            start=end+1;
	            end=text.indexOf(boundary,start);
	        }
	        // The part after the last boundary is added only if it is not empty after trimming.
	        if(start<=text.length()-1){
	        	String temp;
	        	if((temp=text.substring(start).trim()).length()>0){
	        		list.addElement(temp);
	        	}
	        }
	    }
		String[] patterns=null;
	    // Returns null rather than an empty array when every part was blank.
	    if(list.size()>0){
			patterns=new String[list.size()];
			list.copyInto(patterns);
		}
		return patterns;
	}	
	/**
	 * Splits up quoted substrings
	 */
	public static final String[] splitQuoted(String text){
		boolean inquotes=false;
		char lastChar='\0';
		final String delim="\"";
		String token="";
		Vector tokens=new Vector();
		for(int i=0;i<text.length();i++){
			char c=text.charAt(i);
			// A quote preceded by a backslash stays in the token; only text inside quotes is kept.
			if(c=='"'&&lastChar!='\\'){
				// A token is emitted when a quote closes; text between quoted sections is thrown
				// away.
				if((inquotes=!inquotes)==false){
					tokens.addElement(replaceAll(token,"\\\"",delim));
				}
				token="";
			}else{
				token+=c;
			}
			lastChar=c;
		}
		String[] typeTokens=new String[tokens.size()];
		tokens.copyInto(typeTokens);
		return typeTokens;
	}	
    /**
     * Replace all occurences of the specified pattern with the given replacement
     */
    public static final String replaceAll(String buffer,String pattern,String replacement){
    	// The search goes on after each replacement, so a replacement containing the pattern is
    	// not searched again.
    	int index=0;
    	while((index=buffer.indexOf(pattern,index))>=0){
    		buffer=buffer.substring(0,index)+replacement+buffer.substring(index+pattern.length(),buffer.length());
    		index+=replacement.length();
    	}
    	return buffer;
    }	
    /**
     * Parse out a string that is either decimal or hexadecimal (hex has an x after at least one character, ex: 0x4df0)
     */
    public static final int parseNumber(String string,int defaultValue){
    	int value;
    	int x;
    	try{
    		string=string.toLowerCase();    	
			// Anything before the x is dropped, so "0x1f" and "ff1x1f" both parse as hex 1f; a
			// leading x gives decimal parsing.
			if((x=string.indexOf('x'))>0){
				string=string.substring(x+1);
				value=Integer.parseInt(string,16);
			}else{
				value=Integer.parseInt(string);
			}
			return value;
	    }catch(Exception e){
	    	return defaultValue;
	    }    	
    }    	
}
