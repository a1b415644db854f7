/*
 * Opens a packaged document: play loads a bundle from the app's assets, unpacks it into a private
 * directory named after the bundle's base name, and reads its manifest. Depending on the document
 * type, it then unzips an archive or unpacks a nested bundle before launching a viewer activity.
 * The static appContext set by play is used by every file and resource lookup here and by the
 * viewer activities, so play must run first. The instance itself travels to those activities as a
 * serializable extra, carrying dirName, fileName, documentType and the manifest. The string
 * helpers use 1-based positions, with 0 meaning not found.
 */
package com.dorvalix.swadrt;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SwadRT implements Serializable {
	
	/**
	 * Static, so it is not serialized with the instance; activities that receive the instance read
	 * it directly and rely on play having set it.
	 */
	static Context appContext;
	static int indexZero = 0;	
	/**
	 * Manifest slots read by play: slot 1 holds the document type and slot 7 the name of the file
	 * to open.
	 */
	static int typeIndex = 1;		
	static int indexTwo = 2;
	static int indexThree = 3;
	static int indexFour = 4;
	static int indexFive = 5;
	static int indexSix = 6;
	static int fileIndex = 7;
	
	String fileName;
	String documentType;
	String dirName;
	String[] manifest = null;
	Boolean demo = false;
	// Chapter-title toasts in EpubView
	Boolean showToasts = true;
	
	static int min(int value1, int value2) {
		int result = 0;
		if (value1 < value2) 
			result = value1;
		else
			result = value2;
		return result;
	}
	
	
	// Looks up a resource id by reflection on the package's R class
	static int getResourceId(String pPackageName, String resourcename, String pVariableName)
	{
		try {
			Class<?>[] classes = Class.forName(pPackageName + ".R").getClasses();
			Class<?> resourceClass = null;

			// Nested resource classes are named like pkg.R$layout, so the part after '$' is
			// matched against resourcename; 0 is returned when the package, class or field is
			// missing.
			for (int i=0;i<classes.length;i++) {
				if (classes[i].getName().split("\\$")[1].equals(resourcename)) {resourceClass = classes[i]; break;}
			}

			if (resourceClass != null)
				return resourceClass.getField(pVariableName).getInt(resourceClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return 0;
	}	
	
	/**
	 * Compares canonical paths, so '..' segments are resolved before the check; appending the
	 * separator keeps a sibling such as app_docs2 from passing as inside app_docs.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Reads zipName from the private directory dirName and extracts it into that same directory;
	 * returns true only if every entry was read without an IOException.
	 */
	private boolean unzipArchive(String dirName, String zipName) {
		boolean result = false;
		try {			
			 File destDir = appContext.getDir(dirName, Context.MODE_PRIVATE);  
             //create the ZipInputStream  
             ZipInputStream zipStream = new ZipInputStream(  
                     new BufferedInputStream(new FileInputStream(new File(destDir,zipName))));  
       
             //create a ZipEntry to hold the mapping of zip file to filesystem  
             ZipEntry entry = null;  
               
             // buffer to hold data  
             byte[] buffer = new byte[1024];  
       
             // create each file in zip archive  
             while((entry = zipStream.getNextEntry()) != null) {  
                     // create the new file  
                     File returnFile = new File(destDir, entry.getName());  
                     // Entries whose names would land outside destDir are skipped rather than
                     // failing the whole archive.
                     if (!isInsideDir(destDir, returnFile)) {
                             zipStream.closeEntry();
                             continue;
                     }
                       
                     // if it is a directory create it, else create the file  
                     if (entry.isDirectory())  
                             returnFile.mkdirs();  
                     else {              
                             // create the file  
                             returnFile.getParentFile().mkdirs();
                             FileOutputStream fos = new FileOutputStream(returnFile);  
                               
                             // write data  
                             int read = 0;  
                             // read returns -1 at the end of the current entry, not of the
                             // archive, so each file gets only its own bytes.
                             while((read = zipStream.read(buffer)) != -1)  
                                     fos.write(buffer, 0, read);  
                               
                             fos.close();  
                             zipStream.closeEntry();  
                     }  
             }  
             zipStream.close();  
             result = true;
		} catch (IOException e) { 
			e.printStackTrace();
		}
		
		return result;	
	}
	
	/**
	 * Returns the directory part of a path, trailing slash included, peeling off one segment per
	 * slash: "a/b/c.txt" gives "a/", then "a/b/", and stops at "c.txt"; a path with no slash gives
	 * "".
	 */
	public String ExtractFilePath(String Source) {
		int Position = 0;
		String Result = "";
		
		Position = Pos("/",Source);
		while (Position > 0) {
			Result = Result + copy(Source,1,Position);
			Source = copy(Source,Position+1,Source.length()-Position);
			Position = Pos("/",Source);
		}
		return Result;
	}		
	
	/**
	 * The needle comes first: returns the 1-based index of the first occurrence of subString in
	 * destString, or 0 when it is absent.
	 */
	public int Pos(String subString,String destString) {
		return destString.indexOf(subString) + 1;
	}
	
	/**
	 * Any unparsable text, including empty, space-padded or null input, yields 0.
	 */
	public int StrToInt(String number) {
		int Value;
		try {
			Value = Integer.valueOf(number);
		} catch (Exception e) {
			Value = 0;
		}
		return(Value);
	}	
	
	/**
	 * Returns "" for an index past the end instead of throwing; readManifest must have filled
	 * manifest first.
	 */
	String getManifestPart(int index) {
		String result = "";
		int length = manifest.length;
		if (length == 0)
			result = "";
		else
		if (index < length)
			result = manifest[index];
		return result;		
	}
	
	/**
	 * Returns the text before the first dot: "movie.mp4" gives "movie". With no dot, copy gets
	 * length -1, its substring throws inside copy, and the result is "".
	 */
	String getBaseName(String fName) {
		return copy(fName,1,Pos(".",fName)-1);
	}
	
	/**
	 * Reads the document file named in the manifest. Text without a '|' is treated as one PDF
	 * whose address is the last ';' field and is shown in EpubView. Any other text goes to
	 * DocumentListActivity along with this object.
	 */
	void openDocument() {
		String data = dataReadFromSwad(fileName);
		if (Pos("|", data) == 0) {
			// Open PDF Document
			String[] dataList = data.split(";");	
			Intent intent = new Intent(appContext, EpubView.class);	      
	        intent.putExtra("data", "http://docs.google.com/gview?embedded=true&url=" + dataList[dataList.length - 1]);
	        intent.putExtra("documenttype", documentType);
	        // Drops the last five characters, so "guide.pdfs" gives "guide".
	        intent.putExtra("title", copy(fileName, 1, fileName.length() - 5));	        
			appContext.startActivity(intent);					
		} else {
			// Open DocumentList Screen
    		Intent intent = new Intent(appContext, DocumentListActivity.class);
       		intent.putExtra("swadrt", this); 
       		intent.putExtra("data", data);
       		appContext.startActivity(intent);				
		}
		
	}
	
	/**
	 * Starts the viewer class matching documentType with close set to "1". CLEAR_TOP and
	 * SINGLE_TOP send this to the running instance's onNewIntent, where VideoActivity finishes on
	 * that value.
	 */
	public void close(Context context, Boolean exit) {
		Intent intent = null;
		if (documentType.equals("epub") || documentType.equals("html") || documentType.equals("pdfs")) 
			intent = new Intent(context, EpubView.class);
		else
			intent = new Intent(context, VideoActivity.class);
		intent.putExtra("close", "1");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * Returns a 1-based substring of at most length characters, clamped at the end:
	 * copy("abcdef",2,3) is "bcd" and copy("abc",2,10) is "bc". A start past the end, a null
	 * string or a negative range gives "".
	 */
	public String copy(String destString, int position, int length) {
		String result = "";
		try {
			int textLength = destString.length();
			if (position > textLength) {
				result = "";
			} else {
				result = destString.substring(position-1,min(position-1+length,textLength));
			}
		} catch (Exception  e) {
		}
		return result;
	}
	
	/**
	 * Reads the whole file from the private directory dirName as default-charset text, 5000 chars
	 * at a time; on an IOException it returns what was read so far, or "" if the file never
	 * opened.
	 */
	public String dataReadFromSwad(String fileName){
		String data = "";
		File fl = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;		
		char[] inputBuffer = new char[5000];
			        	
		try
		{
			File folder = appContext.getDir(dirName, Context.MODE_PRIVATE);  			
			
			fl = new File(folder,fileName); 
			fis = new FileInputStream(fl);
			isr = new InputStreamReader(fis);
			data = "";
			int read;
			while(( read = isr.read(inputBuffer))>0){  
			         data += String.copyValueOf(inputBuffer, 0, read);
			     inputBuffer = new char[5000];
		     }
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try { if (fis != null) fis.close(); } catch (IOException e) { }
		}

		return data;
	}	
	
	/**
	 * The bundle is always read from assets, and dirName is its name up to the first dot.
	 */
	public void play(Context context, String fileName, Boolean demoApp, Boolean showDemoToast)	{
		appContext = context;
		if (showDemoToast)  {
			Toast toast = Toast.makeText(context,"Demo Edition Created with DocProtect",Toast.LENGTH_LONG);
		    toast.show();
		}
		TBundleFile bundle = new TBundleFile();
		dirName = getBaseName(fileName);
		demo = demoApp;
		bundle.configure(dirName,fileName,true);
		bundle.extractEntries(context, this);
		
	    // fileLength stays 0 when the asset is missing or empty, and then nothing else runs.
	    if (bundle.fileLength == 0)  {
	    	Toast toast = Toast.makeText(context,"Out Of RAM",Toast.LENGTH_LONG);
	    	toast.show();
	    } else {
	    	bundle.readManifest(this);
	    	
	    	// get DocType
	    	
			documentType = getManifestPart(typeIndex);
			// From here the field names the document inside the bundle, while the parameter of the
			// same name still names the bundle.
			this.fileName = getManifestPart(fileIndex);
			
			// Stays true for html and other types, so only a failed epub unzip stops the launch.
			Boolean fileExtracted = true; 
			if (documentType.equals("epub")) 
				fileExtracted = unzipArchive(dirName, "data.zip");
			else
			if (documentType.equals("html")) {					
				// The nested bundle is read from the private directory, not from assets, and
				// extractEntries writes it under an HTML subfolder, which is why the html path
				// gets the "HTML/" prefix.
				TBundleFile bundleHtml = new TBundleFile();
				bundleHtml.configure(dirName,"data.bundle",false);
				bundleHtml.extractEntries(context, this);					
			}
				
			if (fileExtracted)  {	 	
				if (documentType.equals("pdfs")) {
					openDocument();
				}	else {				 	 				
		        	Intent viewerIntent;
		        	if(documentType.equals("epub") || documentType.equals("html"))
			        	viewerIntent = new Intent(context, EpubView.class);	        	
		        	else
			        	viewerIntent = new Intent(context, VideoActivity.class);
		        	
		       		viewerIntent.putExtra("swadrt", this);
			        // epub always starts at a fixed page name; html and other types use the
			        // manifest file name, relative to the private directory.
			        if (documentType.equals("epub"))
			        	viewerIntent.putExtra("data", "SafeWebAppMain.html");
			        else
				        if (documentType.equals("html"))
				        	viewerIntent.putExtra("data", "HTML/" + this.fileName);
				        else
				        	viewerIntent.putExtra("data", this.fileName);
			        viewerIntent.putExtra("documenttype", documentType);
			        viewerIntent.putExtra("close", "0");
			        // The title comes from the bundle-name parameter, not the field, with its last
			        // five characters dropped.
			        viewerIntent.putExtra("title", copy(fileName, 1, fileName.length() - 5));
	    			context.startActivity(viewerIntent);	    			
				}	    		
			}	    		
	    }
	}
	
}
