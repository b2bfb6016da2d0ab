/*
 * Static helpers that check a file's existence, compare its exact byte length, and delete it, each
 * given a full path string. Each method catches any exception, logs its stack trace and returns
 * false, so callers see failure only as false.
 */
package com.dravatia.shanghaisubway;

import android.util.Log;

import java.io.File;

public class FileHelper {
	static final boolean LOGV = false;
	private static final String TAG = "FileHelper";
	
	public static boolean isFileExisted(final String fullpath){
		boolean ret = false;
		
		try{
			File file = new File(fullpath);
			
			ret = file.exists();
		} catch( Exception e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		return ret;
	}
	
	public static boolean isFileSizeCorrect(final String fullpath, long filesize){
		boolean ret = false;
		
		try{
			File file = new File(fullpath);
			
			// File.length() returns 0 for a missing file, so a missing file matches only an
			// expected size of 0.
			long length = file.length();
			
			if( length == filesize ){
				ret = true;
			} else {
				ret = false;
			}
		} catch( Exception e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		return ret;
	}
	
	public static boolean deleteFile(final String fullpath){
		boolean ret = false;
		
		try{
			File file = new File(fullpath);

			ret = file.delete();
		} catch( Exception e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		return ret;
	}

}
