/*
 * Reads a single-file bundle of named entries into memory and writes the entries out as files.
 * Callers run configure, then extractEntries. extractEntries parses the bundle through loadBundle
 * and parseBundle, leaving the raw bytes, entry tables, fileLength and the hex-encoded manifest in
 * the fields. readManifest then decodes that manifest into the SwadRT instance. A fileLength of 0
 * after parsing means nothing was loaded, and extraction is skipped.
 */
package com.dorvalix.swadrt;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class TBundleFile {
	String bundleName = "";
	byte[][] entryData = null;
	int entryCount;
	int[] entrySizes = null;
	int fileLength;
	String[] entryNames = null;
	int[] nameLengths = null;
	String dirName = "";
	String manifestText = "";
	String marker = "";
	byte[] rawData = null;
	List<String> assetList = null;	
	Boolean fromAssets;
	AssetManager assetManager;
	
	/**
	 * Decodes the entire backing array with the default charset, ignoring the buffer's position
	 * and limit.
	 */
	public static String bb_to_str(ByteBuffer buffer) {
		return new String(buffer.array());
	}	
	

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Turns each byte into two uppercase digits; masking with 0xFF stops sign extension, so byte
	 * -1 gives "FF" instead of a negative index.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}	
	
	/**
	 * Inverse of byteArrayToHexString: "0aFF" gives {10, -1}. An odd-length string throws on the
	 * missing last digit.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	
    public static ByteBuffer str_to_bb(String msg){
        return ByteBuffer.wrap(msg.getBytes());
    }	
	
	/**
	 * Used for the manifest, which is stored as hex text.
	 */
	String hexToString(String hexText) {
		byte[] bytes = hexStringToByteArray(hexText);
        return new String(bytes);
	}
	
	/**
	 * Same canonical-path containment check as in SwadRT, except that an IOException counts as
	 * outside, so that entry is skipped.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	void extractEntries(Context context, SwadRT rt) {
		parseBundle(context,rt);		   
		File fullName = null;
		File bundleDirName;
		if (fileLength <= 0) return;
			
		// An asset bundle owns the whole private directory, so that directory is wiped. A
		// non-asset bundle is read from that directory itself, so only its HTML subfolder is
		// cleared, keeping the files the first bundle produced.
		if (fromAssets)	 {
			deleteRecursive(context.getDir(dirName, Context.MODE_PRIVATE));
			bundleDirName = context.getDir(dirName, Context.MODE_PRIVATE);
		} else {
			bundleDirName = new File(context.getDir(dirName, Context.MODE_PRIVATE), "HTML");
			deleteRecursive(bundleDirName);
			bundleDirName.mkdirs();
		}
			
        for (int i=0;i<entryCount;i++) {
        	fullName = new File(bundleDirName,entryNames[i]);
        	if (!isInsideDir(bundleDirName, fullName)) continue;
        	File localDirectory = bundleDirName;
        	// Creates parent folders one segment at a time: "img/x/a.png" yields "img/x/", which
        	// is trimmed to "img/x" and split into img and x.
        	String newPath = rt.ExtractFilePath(entryNames[i]);
        	if (newPath.length() >  0) {
        		newPath = rt.copy(newPath,1,newPath.length()-1);
        		String[] path = newPath.split("/");
        		for (String pathDir : path) {
        			localDirectory = new File(localDirectory,pathDir);
        			localDirectory.mkdirs();
        		}
        	}	
			
            try {
            	// A failed write is logged, and the remaining entries are still written.
            	FileOutputStream fls = new FileOutputStream(fullName);
                try {
                    fls.write(entryData[i]);
                } finally {
                    fls.close();
                }
            } catch (IOException e) {
            	e.printStackTrace();
            }        	
        }        
	}	

	/**
	 * On success, fileLength holds the byte count and rawData the content. A missing asset shows a
	 * toast and leaves fileLength at 0. Any read error zeroes fileLength and is rethrown as a
	 * RuntimeException.
	 */
	void loadBundle(Context context, String fileName) {
		Boolean fileNotFound = false;
		fileLength = 0;
		if (fromAssets) 
			if (!checkIfInAssets(context,fileName)) {
				 Toast toast = Toast.makeText(context, "Missing Asset: " + fileName, Toast.LENGTH_LONG);
				 toast.show();
				 fileNotFound = true;
			}	
		
		if (!fileNotFound) {
			try {
			   	InputStream is;
				if (fromAssets) {
					is = context.getResources().getAssets().open(fileName);
				} else {
					is = new FileInputStream(new File( context.getDir(dirName, Context.MODE_PRIVATE), fileName));
				}
				// The stream is sized by available() and read in full.
				fileLength = is.available();
			   	rawData = new byte[fileLength];
			   	new DataInputStream(is).readFully(rawData);
		        is.close();
			} catch (Exception e) {
				fileLength = 0;
				throw new RuntimeException(e);
			} 
		}
	}
	
    /**
     * Decodes the hex manifest and splits it on "==" into the fields SwadRT reads by index; an
     * empty manifest gives a one-element array holding "".
     */
    void readManifest(SwadRT rt) {    	
    	Log.d("DEBUG", "ManifestRead");
    	String hexText = hexToString(manifestText);
        rt.manifest = hexText.split("==");
    }	
	
	/**
	 * Deletes children first, because File.delete does not remove a non-empty directory.
	 */
	void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	
	    fileOrDirectory.delete();
	} 
		
    /**
     * Must run before extractEntries; it also resets manifestText and sets the trailer marker.
     */
    void configure(String directory, String fileName, Boolean isAsset) {
    	dirName = directory;
    	bundleName = fileName;
    	marker = "<=>";
    	manifestText = "";
    	fromAssets = isAsset;
    }
    
	// Bundle layout: entry count, a (name length, data size) pair per entry,
	// then each name followed by its data; the last 20 bytes hold the marker
	// and the size of the manifest stored just before them.
	void parseBundle(Context context, SwadRT rt) {		
		loadBundle(context,bundleName);
		
		if (fileLength > 0) {
			ByteBuffer buffer = ByteBuffer.wrap(rawData);
			buffer.order(ByteOrder.LITTLE_ENDIAN);		
			
			// With 2 entries the header is 4 + 2*8 = 20 bytes, so the first name starts at offset
			// 20, its data follows the name, and the second name follows that data.
			entryCount = buffer.getInt(0);
			entryData = new byte[entryCount][];
			entrySizes = new int[entryCount];
			entryNames = new String[entryCount];
			nameLengths = new int[entryCount];
			int position = 4 + entryCount * 8;
			for (int i = 0; i < entryCount; i++) {
				nameLengths[i] = buffer.getInt(4 + i * 8);
				entrySizes[i] = buffer.getInt(8 + i * 8);
				buffer.position(position);
	
				byte[] nameArray = new byte[nameLengths[i]];
				buffer.get(nameArray);
				entryNames[i] = new String(nameArray);
	
				position += nameLengths[i];
				buffer.position(position);
				entryData[i] = new byte[entrySizes[i]];
				buffer.get(entryData[i]);
	
				position += entrySizes[i];
			}
			
			// dataPos is the marker's 1-based position within the trailer. The digits after the
			// marker, up to the trailer's end, give the manifest size, and text that does not
			// parse gives 0.
			buffer.position(fileLength-20);
			byte[] trailerBytes = new byte[20];
			buffer.get(trailerBytes);
			String trailerText = new String(trailerBytes);
			int dataPos = rt.Pos(marker,trailerText);
			if (dataPos == 0) {
				manifestText = "";
			} else {
				int manifestSize = rt.StrToInt(rt.copy(trailerText,dataPos+3,trailerText.length()-dataPos-2));
				// Places the manifest so it ends where the marker starts. With fileLength 1000,
				// manifestSize 50 and dataPos 3, the trailer starts at 980 and the marker at 982,
				// so reading starts at 3 + 930 - 1 = 932 and ends at 982.
				buffer.position(dataPos + (fileLength - manifestSize - 20)-1);
				byte[] dataArray = new byte[manifestSize];
				buffer.get(dataArray);
				
				manifestText = new String(dataArray);			
			}
		}
	}
	
	/**
	 * Caches a listing of the asset root on the first call, so names inside asset subfolders are
	 * never found.
	 */
	public boolean checkIfInAssets(Context context, String fileName) {
		if (assetList == null) {
		    assetManager = context.getAssets();
		    try {
				assetList = Arrays.asList(assetManager.list(""));

			} catch (IOException e) { }
		}
		return assetList.contains(fileName);
	}
}
