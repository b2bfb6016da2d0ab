/*
 * Downloads one file on a background thread while a spinner dialog is shown, then reports the
 * result on the thread that built this helper. setTargetFileName must be called before
 * downloadMapImage, because the worker reads the path, name, expected size and receiver from
 * fields. The worker fetches the base URL plus the file name into the path plus the name, then
 * checks the byte count. It then posts either mDownloadSuccess or mDownloadError through mHandler.
 * The error path opens a retry dialog: retry restarts the whole download, and cancel hands control
 * to the receiver.
 */
package com.dravatia.shanghaisubway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {
	static final boolean LOGV = false;
	private static final String TAG = "HttpHelper";
	
	private Context mContext;
	
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the posted
     * runnables (callback and retry dialog) run there rather than on the worker thread.
     */
    final Handler mHandler = new Handler();
    
	private ProgressDialog mDownloadDialog;
	
	private String mPathName;
	private String mFileName;
	private long mFileSize;
	
	private Callback mReceiver;
	
    private Runnable mDownloadRunnable = new Runnable() {
    	public void run() {
    		try{
    			Resources res = mContext.getResources();
    			String url = res.getString(R.string.map_download_url_ja);
    			downloadFile( url, mPathName, mFileName );
    			
    			// Reached only if downloadFile returned; when it throws, the catch block below
    			// dismisses the dialog instead.
    			mDownloadDialog.dismiss();
    			
				// Built the same way as inside downloadFile, pathName directly followed by
				// fileName, so this checks the file that was just written.
				StringBuffer fullpath = new StringBuffer(mPathName);
				fullpath.append(mFileName);
				
				// downloadFile throws on a non-200 status, and a short file lands in the else
				// branch.
				if( FileHelper.isFileSizeCorrect( fullpath.toString(), mFileSize) ){
					// success
					mHandler.post( mDownloadSuccess );
				} else {
					// failed
					FileHelper.deleteFile(fullpath.toString());
	    			mHandler.post( mDownloadError );
				}
    		} catch( Exception e ) {
    			// Failures such as a non-200 status, a network error or a write error take the
    			// same retry path as a size mismatch.
    			Log.e(TAG, Log.getStackTraceString(e));
    			
    			mDownloadDialog.dismiss();
    			
    			mHandler.post( mDownloadError );
    		}
    	}
    };
    
    final Runnable mDownloadSuccess = new Runnable() {
        public void run() {
        	mReceiver.onDownloadSuccess();
        }
    };    
    
    final Runnable mDownloadError = new Runnable() {
        public void run() {
        	onDownloadError();
        }
    };
    
	public HttpHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Only stores the values. fileSize must equal the downloaded byte length exactly, and receiver
	 * must be set before either callback fires.
	 */
	public void setTargetFileName(final String pathName, final String fileName, long fileSize, Callback receiver){
		mPathName = pathName;
		mFileName = fileName;
		mFileSize = fileSize;
		mReceiver = receiver;
	}
	
	/**
	 * The dialog is created once and reused. Each call starts a new thread, so a retry from the
	 * error dialog repeats the full download.
	 */
	public void downloadMapImage(){
		if( mDownloadDialog == null ){
			mDownloadDialog = getDownloadDialog();
		}
		
		mDownloadDialog.show();
		
		Thread thread = new Thread(mDownloadRunnable); 
		thread.start(); 
	}
	
	private ProgressDialog getDownloadDialog() {
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setMessage(mContext.getResources().getString(R.string.map_downloading_message));
		dialog.setIndeterminate(true);
		// With cancelable false, the back key does not close the dialog, so it stays up until the
		// worker dismisses it.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Has no cancel event at downloading dialog
			}
		});

		return dialog;
	}
	
	protected void onDownloadError(){
		openDownloadAgainDialog();
	}

	private void openDownloadAgainDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	
    	builder.setTitle(android.R.string.dialog_alert_title);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setMessage(R.string.dialog_retry_message);
    	
    	builder.setPositiveButton(R.string.dialog_retry_button_text, 
		  	new DialogInterface.OnClickListener(){
		  		public void onClick(DialogInterface dialog, int which) {
		  			downloadMapImage();
		  		}
		  	}
    	);
    	builder.setNegativeButton(android.R.string.cancel, 
    			new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						mReceiver.onNegativeButton();
					}
    			}
    		);
    	
    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();
	}

	/**
	 * url and path are both plain prefixes for filename: path "/maps/" and "a.png" give
	 * "/maps/a.png". Missing folders are created first. A non-200 status throws IOException.
	 */
	public static void downloadFile(String url, final String path, final String filename) throws Exception {
		File folder = new File(path);

		if (!folder.exists()) {
			folder.mkdirs();
		}

		// The finally block shuts the client's connection manager down whether the request
		// succeeds, fails or throws.
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			StringBuffer urlBuffer = new StringBuffer(url);
			urlBuffer.append(filename);

			HttpGet method = new HttpGet(urlBuffer.toString());
			HttpResponse response = client.execute(method);

			// Only status 200 writes a file. Any other status, other 2xx codes included, throws
			// before an output stream is opened.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				StringBuffer pathBuffer = new StringBuffer(path);
				pathBuffer.append(filename);
				FileOutputStream fileout = new FileOutputStream(pathBuffer
						.toString());

				HttpEntity entity = response.getEntity();
				try {
					entity.writeTo(fileout);
					fileout.flush();
				} finally {
					fileout.close();
				}
				entity.consumeContent();
			} else {
				throw new IOException(response.getStatusLine().toString());
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
    
    /**
     * Both methods run on mHandler's thread: onDownloadSuccess after a size match,
     * onNegativeButton when the user declines to retry.
     */
    public interface Callback {
		void onDownloadSuccess();
		void onNegativeButton();
	}
}
