/*
 * Dialog that shows a station map in a ScrollMapView, with zoom buttons overlaid at the bottom
 * right. setStationMapDialog must be called before show to set the title and load the file from
 * the external-storage prefix plus the map name. The zoom handlers rescale the view's current
 * image matrix about the view's centre.
 */
package com.dravatia.shanghaisubway;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

public class StationMapDialog extends Dialog {
	static final boolean LOGV = false;
	private static final String TAG = "StationMapDialog";
	
	private static final float DEFAULT_ZOOM_SCALE = 1.25f;
	private String mMapPathName;
	private ZoomControls mZoomControls;
	public ScrollMapView mStationMapView;
	
	public StationMapDialog(Context context) {
		super(context);
		
		FrameLayout frameLayout = new FrameLayout(context);
		
		mStationMapView = new ScrollMapView(context);
		frameLayout.addView(mStationMapView);
		
		mZoomControls = new ZoomControls(context);
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});
		
		FrameLayout.LayoutParams params = 
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		frameLayout.addView(mZoomControls, params);
		
		setContentView(frameLayout);
        
        mMapPathName = Environment.getExternalStorageDirectory().toString() + 
        				context.getString(R.string.map_file_path);
	}
	
	/**
	 * Scaling happens about the origin, so the shift afterwards pulls the centre back. With a
	 * 400-pixel-wide view, dx = 400 × 0.25 / 2 = 50; the centre x of 200 scales to 250 and then
	 * shifts back to 200.
	 */
	protected void zoomIn() {
		float dx = mStationMapView.getWidth() * (DEFAULT_ZOOM_SCALE  - 1.0f) / 2.0f;
		float dy = mStationMapView.getHeight() * (DEFAULT_ZOOM_SCALE  - 1.0f) / 2.0f;
		
		Matrix matrix = mStationMapView.getImageMatrix();
		matrix.postScale(DEFAULT_ZOOM_SCALE , DEFAULT_ZOOM_SCALE);
		matrix.postTranslate(-dx, -dy);
		
		mStationMapView.setImageMatrix(matrix);
		mStationMapView.invalidate();
	}
	
	/**
	 * Undoes zoomIn by applying its steps in reverse order: shift by +dx first, then divide the
	 * scale. With width 400 the centre 200 moves to 250 and then back to 200, so zooming in and
	 * then out restores the matrix while the view size is unchanged.
	 */
	protected void zoomOut() {
		float dx = mStationMapView.getWidth() * (DEFAULT_ZOOM_SCALE  - 1.0f) / 2.0f;
		float dy = mStationMapView.getHeight() * (DEFAULT_ZOOM_SCALE  - 1.0f) / 2.0f;
		
		Matrix matrix = mStationMapView.getImageMatrix();
		matrix.postTranslate(dx, dy);
		matrix.postScale(1.0f / DEFAULT_ZOOM_SCALE, 1.0f / DEFAULT_ZOOM_SCALE);
		
		mStationMapView.setImageMatrix(matrix);
		mStationMapView.invalidate();
	}
	
	public void setStationMapDialog(String title, String map_file_name) {
			
		setTitle(title);
		
		StringBuffer mapFullPath = new StringBuffer(mMapPathName);
		mapFullPath.append(map_file_name);
		
		mStationMapView.initScrollMapView(mapFullPath.toString());
	}
}
