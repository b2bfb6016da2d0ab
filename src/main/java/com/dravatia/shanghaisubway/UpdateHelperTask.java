/*
 * Checks a server for a newer release of the app. onPreExecute shows a progress dialog, and
 * doInBackground downloads a version document and compares its version_code with the installed
 * versionCode. onPostExecute closes the progress dialog and shows one alert for the outcome. The
 * result is one of two sentinel strings, for failure or for no update, or else the update URL read
 * from the same document.
 */
package com.dravatia.shanghaisubway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UpdateHelperTask extends AsyncTask<String, Integer, String> {
	static final boolean LOGV = false;
	private static final String TAG = "UpdateHelperTask";
	
	/**
	 * openUpdateDialog compares results against these sentinels; any other returned string is
	 * treated as the update URI.
	 */
	private static final String UPDATE_NO_NEED = "UpdateNoNeed";
	private static final String UPDATE_FAILED = "UpdateFailed";
	
	private static final String VERSION_URL = "https://updates.example/metro/latest_version.xml";
	
	private static final String VERSION_CODE = "version_code";
	private static final String UPDATE_URL = "update_url";
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	public UpdateHelperTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.update_checking_message));
		mProgressDialog.show();
	}
	
	@Override
	protected String doInBackground(String... params) {
		URL url = null;
		InputStream inputStream = null;
		String updateURLstring = null;
		int latestVersionCode = -1;
		
		try {
			url = new URL(VERSION_URL);
		} catch (Exception e) {
			updateURLstring = UPDATE_FAILED;
		}
		
		// Get the version which is in the application metadata on server side
		try {
			inputStream = url.openConnection().getInputStream();
			String versionCode = XmlHelper.getApplicationVersion(mContext,inputStream, VERSION_CODE);
			// A missing or non-numeric version_code throws here and is caught below as a failure.
			latestVersionCode = Integer.parseInt(versionCode);
		} catch (Exception e) {
			updateURLstring = UPDATE_FAILED;
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				} finally {
					// Nulling the stream lets the second fetch reuse the variable, and its finally
					// block can then tell whether a new stream was opened.
					inputStream = null;
				}
			}
		}

		// Get the version which is in current application
		if(updateURLstring == null) { // no error happens
			int myVersion = getVersionCode(mContext);
			
			if(myVersion < latestVersionCode)
			{
				updateURLstring = UPDATE_FAILED;
				try { // get the update url
					inputStream = url.openConnection().getInputStream();
					updateURLstring = XmlHelper.getApplicationVersion(mContext, inputStream, UPDATE_URL);
				} catch (Exception e) {
					updateURLstring = UPDATE_FAILED;
				} finally {
					if(inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Log.e(TAG, Log.getStackTraceString(e));
						}
					}
				}
			}
			else
			{
				updateURLstring = UPDATE_NO_NEED;
			}
		}
		
		return updateURLstring;
	}
	
	@Override
	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();
		// A null result shows no dialog at all.
		if(result != null)
		{
			openUpdateDialog(result);
		}
	}

	private int getVersionCode(Context context) {
		// Stays -1 if the package lookup fails, which is lower than any non-negative server
		// version and so leads to the update being offered.
		int myVersionCode = -1;
		try {
			myVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return myVersionCode;
	}
	
	@SuppressWarnings("unused")
	private String getVersionName(Context context) {
		String myVersionName = "";
		try {
			myVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return myVersionName;
	}
	
	private void openUpdateDialog(final String uriString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle(R.string.dialog_update_title);
    
    	if(uriString.equals(UPDATE_FAILED))
    	{
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setMessage(R.string.dialog_update_failed_message);
    		builder.setPositiveButton(android.R.string.ok, null);
    	}
    	else if(uriString.equals(UPDATE_NO_NEED))
    	{
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setMessage(R.string.dialog_update_no_need_message);
    		builder.setPositiveButton(android.R.string.ok, null);
    	}
    	else
    	{
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setMessage(R.string.dialog_update_message);
    		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
					// Activity.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
    		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing no only closes the dialog; nothing else is done.
					dialog.cancel();
				}
			});
    	}
    	
    	AlertDialog updateDialog = builder.create();
    	updateDialog.show();
	}
}
