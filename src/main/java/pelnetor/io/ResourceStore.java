/*
 * Loads bytes from class-path resources, with an optional in-memory cache, and stores byte arrays
 * or strings as one-record RMS record stores. readResource reads the cache but never fills it.
 * loadBytes(name, true) is the call that fills it, so later reads of that name come from memory.
 * Cache keys are lowercased, so names that differ only in case share one entry. saveRecord
 * replaces the whole store, so the data always sits in record 1, which is the record loadRecord
 * reads back.
 */
package pelnetor.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ResourceStore {
	/**
	 * Shared by all callers and keyed by the lowercased resource name; entries stay until
	 * clearCache is called.
	 */
	public static Hashtable cache = new Hashtable();

	public static final byte[] loadBytes(String resourceName, boolean cache) {
		byte[] bytes = readResource(resourceName);

		if (cache)
			cacheBytes(resourceName, bytes);

		return bytes;
	}

	public static final byte[] readResource(String resourceName) {
		byte[] bytes;

		// The cached array itself is returned, so a caller that edits it changes what later reads
		// get.
		if ((bytes = (byte[]) cache.get(resourceName.toLowerCase())) != null)
			return bytes;

		DataInputStream dis = null;

		try {
			// Any failure, including a missing resource, ends in the catch and gives null; the
			// stream is still closed in finally.
			dis = new DataInputStream(cache.getClass().getResourceAsStream(
					resourceName));

			// Reads to the end of the stream, as available() and a single read may give less than
			// the whole resource.
			ByteArrayOutputStream out = new ByteArrayOutputStream(dis.available());
			byte[] buffer = new byte[1024];
			for (int n; (n = dis.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				dis.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Always returns true; a null array is not stored.
	 */
	public static final boolean cacheBytes(String resourceName, byte[] bytes) {
		if (bytes != null)
			cache.put(resourceName.toLowerCase(), bytes);
		return true;
	}

	public static final void clearCache() {
		cache.clear();
	}

	public static final void deleteRecord(String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {
		}
	}

	public static final boolean saveString(String recordName, String data) {
		return ResourceStore.saveRecord(recordName, data.getBytes());
	}

	public static final boolean saveRecord(String recordName, byte[] record) {
		System.gc();

		try {
			// Deleting first leaves the new store with a single record; if no store exists the
			// delete throws, and that is ignored.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}
		
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(recordName, true);
			rs.addRecord(record, 0, record.length);
			return true;
		} catch (Exception esx) {
			return false;
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public static final String loadString(String recordName, String defaultValue) {
		byte[] data = ResourceStore.loadRecord(recordName, null);
		// Decodes with the platform default charset, which matches the getBytes call in
		// saveString.
		return ((data != null) ? (new String(data)) : defaultValue);
	}

	public static final byte[] loadRecord(String recordName, byte[] defaultRecord) {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(recordName, false);
			// Record IDs in a new store start at 1, and saveRecord writes exactly one record
			// there.
			return rs.getRecord(1);
		} catch (Exception ex) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}

		// Reached on any failure, such as a store that was never saved.
		return defaultRecord;
	}
	
	// Returns the strings enclosed in double quotes within a resource.
	public static final String[] splitQuoted(String path) {
		int i;
		int wordstart = 0;
		boolean inquote = false;
		byte[] data;
		Vector v = new Vector();
		String[] output;
		
		data = ResourceStore.readResource(path);
		System.out.println(data + " / " + path);

		i = 0;
		// Each double quote toggles inquote, and the bytes between an opening and a closing quote
		// become one string. For the text x "ab" "c", the quotes at 2 and 5 give ab and those at 7
		// and 9 give c; an unclosed quote at the end adds nothing.
		while (wordstart + i < data.length) {
			if (data[wordstart+i] != (byte) '\"') {
				i += 1;
				continue;
			}
			
			if (inquote) {
				v.addElement(new String(data, wordstart, i));
				inquote = false;
			} else {
				inquote = true;
			}
				
			// Moves the window past the quote, so i counts again from the byte after it.
			wordstart += i + 1;
			i = 0;
		}
		
		output = new String[v.size()];
		
		for (i = 0; i < output.length; i += 1) {
			output[i] = (String) v.elementAt(i);
		}
		
		return output;
	}
}
