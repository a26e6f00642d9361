/*
 * Describes one race track read from a language-specific tagged text resource, and keeps
 * class-wide state: a bitmask of unlocked tracks and a cached track count. The constructor scans
 * the id tags for a match and reads the other fields at the same index. parseTracks walks a given
 * tag list, filters it by region and builds a Track for each match, so every match reloads the
 * language file.
 */
package game.logic;

import java.util.Vector;
import pelnetor.io.ResourceStore;
import pelnetor.tools.TaggedData;

public final class Track
{
	/**
	 * Bit id-1 marks track id as unlocked. The start value 1 unlocks track 1, and unlock(3) then
	 * makes it 5. The shift is done on an int, so this layout holds for ids 1 to 31.
	 */
	public static long unlockedTracks = 1;

	public int id;

	public String name;
	public String description;

	public int    region;
	public String resource;

	public int    group;
	public int    length;

	private static int trackCount;

	public static final void unlock(int id)
	{
		unlockedTracks |= (1<<(id-1));
	}

	public static final boolean isUnlocked(int id)
	{
		return (unlockedTracks & (1<<(id-1))) > 0 ? true:false;
	}

	public Track(int trackId, int trackLanguage)
	{
		TaggedData data = new TaggedData();

		// Language codes 0 to 5 select a file; any other value loads no data.
		switch(trackLanguage)
		{
			case 0: data.load(ResourceStore.loadBytes("/track.txt",true)); break;
			case 1: data.load(ResourceStore.loadBytes("/trackFR.txt",true)); break;
			case 2: data.load(ResourceStore.loadBytes("/trackGE.txt",true)); break;
			case 3: data.load(ResourceStore.loadBytes("/trackIT.txt",true)); break;
			case 4: data.load(ResourceStore.loadBytes("/trackSP.txt",true)); break;
			case 5: data.load(ResourceStore.loadBytes("/trackPT.txt",true)); break;
		}

		int tagId = 0;
		int position = data.getTagInt("id", 0, 0);

	    // Steps through the id tags by index until an id matches or a non-positive id ends the
	    // list. tagId then points at the track's other tags, and id becomes -1 if no id matched.
	    while ((position != trackId) && (position > 0))
	    		position = data.getTagInt("id", 0, ++tagId);

		if(position > 0)
		{
			id = data.getTagInt("id", 0, tagId);

			name        = data.getTagContent("name", tagId);
			description = data.getTagContent("description", tagId);

			data.getTagInt("level", 0, tagId);
			length = data.getTagInt("length", 0, tagId);

			region = data.getTagInt("region", 0, tagId);

			resource = data.getTagContent("res", tagId);

			group = data.getTagInt("group", 0, tagId);

  		}
	    else
	    	id = -1;
	}

	public static final Track[] parseTracks(byte[] data, byte region, int trackLanguage)
	{
		Vector vector_tracks = new Vector();
		TaggedData tags = new TaggedData();
		tags.load(data);

		int tagId = 0;
		int id = tags.getTagInt("id", 0, 0);
	    int regionId = tags.getTagInt("region", 0, 0);
		try
		{
		    while (id > 0)
		    {
		        regionId = tags.getTagInt("region", 0, tagId);
		        // A region of 0 selects every track.
		        if( (regionId == region) || (region == 0) )
		            vector_tracks.addElement(new Track(id,trackLanguage));
		        id = tags.getTagInt("id", 0, ++tagId);
		    }
		} catch (Exception e){
			// stops reading when a tag lookup fails
		}

	    Track[] tracks = new Track[vector_tracks.size()];
	    for(int i=0; i<tracks.length; ++i) {
	    	tracks[i] = (Track)vector_tracks.elementAt(i);

	    }
		return tracks;
	}

	public static final int count()
	{
		// A count of 0 is not cached, so a file without id tags is read again on every call.
		if(trackCount == 0)
		{
			TaggedData data = new TaggedData();
			data.load(ResourceStore.loadBytes("/track.txt", true));
			 trackCount = data.countTag("id");
		}
		 return trackCount;
	}
}
