/*
 * Reads and writes text files on external storage, keeping the app's output in an
 * "easy_rss_reader" folder under the storage root. saveInSdCard and createOpmlDir each create that
 * folder when needed, so either may be called first. readFromSdCard and directoryList append their
 * folder argument directly to the storage root, so callers pass it with a leading "/". Failures
 * are logged and reported as false or null, never thrown.
 */
package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ReadWriteSDCardFile {
	
	private static final String TAG = "ReadWriteSDCardFile";
	
	/**
	 * Returns true only when every step succeeded. Each failing branch sets error, so false covers
	 * an unavailable root, an unwritable folder, a creation failure, a null arc or a failed write.
	 */
	public static boolean saveInSdCard(String file_NAME, String arc){
		boolean error = false;		
		File sdDir = new File (Environment.getExternalStorageDirectory().getPath());
        if(sdDir.exists() && sdDir.canWrite()) {
        	File outDir = new File(sdDir.getAbsolutePath()+"/easy_rss_reader");
            // The result of mkdir is ignored because the exists/canWrite check that follows covers
            // both a newly created folder and one that was already there.
            outDir.mkdir();
            if (outDir.exists() && outDir.canWrite()) {
            	File outFile = new File(outDir.getAbsolutePath()+"/"+file_NAME);		
                // Create the file
            	try {
					// createNewFile leaves an existing file in place. The stream opened below then
					// truncates it, so an earlier file with the same name is overwritten.
					outFile.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "error creating file",e);
					error = true;
				}
                //Write the file in /easy_rss_reader
                if (arc!=null && outFile.exists() && outFile.canWrite()) {
            	    //escribir en fichero
            	    FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(outFile);
						// getBytes uses the platform default charset, which is the same default
						// that readFromSdCard uses when it decodes.
						fOut.write(arc.getBytes());
	                    
					} catch (FileNotFoundException e) {
						Log.e(TAG, "ERROR", e);
						error = true;
					} catch (IOException e) {
						Log.e(TAG, "ERROR", e);
						error = true;
					} finally {
						if(fOut != null) 
 							try { fOut.flush(); 
							fOut.close(); 
							} catch (IOException e) {}
					}
                } else {
                	error = true;
                	Log.e(TAG, "error writing to file");
                }                
            } else {
            	error = true;
            	Log.e(TAG, "ERROR, unable to write to /sdcard//easy_rss_reader");
            }
        } else {
        	error = true;
        	Log.e(TAG, "ERROR, /sdcard path not available ");
        }
        
        return !error;
	}
	
	/**
	 * Reports only whether the storage root is writable. The result of mkdir is not checked, so
	 * true does not prove the folder exists.
	 */
	public static boolean createOpmlDir(){
		boolean error = false;		
		File sdDir = new File (Environment.getExternalStorageDirectory().getPath());
        if(sdDir.exists() && sdDir.canWrite()) {
        	File outDir = new File(sdDir.getAbsolutePath()+"/easy_rss_reader");
            outDir.mkdir();
        } else {
        	error = true;
        }
        
        return !error;
	}
	
   /**
    * Returns the file's whole contents as a String, or null when the file is missing or unreadable
    * or a read throws. The folder must start with "/": "/easy_rss_reader" and "a.opml" give
    * "<root>/easy_rss_reader/a.opml".
    */
   public static String readFromSdCard(Context context, String folder, String file_NAME) {
       File rFile = null;
       String opmlString = null;
       boolean error = false;
       
       rFile = new File(Environment.getExternalStorageDirectory().getPath()+folder+"/"+file_NAME);
   	
       if ( rFile.exists() && rFile.canRead()) {
    	   FileInputStream fIn = null;
    	   try {
    		   fIn = new FileInputStream(rFile);
    		   int size = fIn.available();
    		   byte[] buffer = new byte[size];
    		   while (fIn.read(buffer) > 0) {}
    		   opmlString = new String(buffer);
    	   } catch (IOException e1) {
    		   Log.e(TAG, e1.getMessage(), e1);   
    		   error=true;
    	   } finally {
    		   if(fIn != null) {
      			   try {
      				   fIn.close();
      			   } catch (IOException e2) {
      			   }
      		   }
      	   }		    
       } else {
    	   error=true;
       }
       
       // Any error discards a partly built result, so callers get either text or null.
       if (error) {
    	   opmlString = null;
       }
       return opmlString;
   }
   
   /**
    * Collects entry names, not paths, whose lower-cased name ends with extension. extension itself
    * is not lower-cased, so ".OPML" matches nothing. A null extension becomes "" and matches every
    * entry. A missing folder gives an empty list, because listFiles then returns null.
    */
   public static ArrayList<String> directoryList(String folder, String extension){
       ArrayList<String> fileNames = new ArrayList<String>();
       File file = new File( Environment.getExternalStorageDirectory().getPath()+folder );
       File[] files = file.listFiles();
       if (extension==null) {extension="";}
       if (files != null) {
    	   for(File f : files){
    		   if (f.getName().toLowerCase().endsWith(extension)){
    			   fileNames.add(f.getName());
    		   }  
    	   }
       }
       
       return fileNames;
   }

}
