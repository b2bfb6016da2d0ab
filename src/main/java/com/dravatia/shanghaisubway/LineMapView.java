/*
 * A ScrollMapView that pans its image children by matrix and floats a station-name balloon over
 * the map. A single tap looks up the station at mGlobalX and mGlobalY through mXmlHelper; if one
 * is found, the balloon is shown at that station's position minus the accumulated pan offset.
 * Tapping the balloon button starts StationActivity with that station's fields, with names chosen
 * by the static locale flags. While the balloon is visible, touches over it go to the balloon and
 * bypass the scrolling parent.
 */
package com.dravatia.shanghaisubway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class LineMapView extends ScrollMapView {
	static final boolean LOGV = false;
	private static final String TAG = "LineMapView";
	
	/**
	 * The station from the most recent tap; the balloon click listener reads it, so it describes
	 * the station whose name the balloon shows.
	 */
	private Station mStation;
	private String mMapPathName;
	private float mBalloonX;
	private float mBalloonY;
	
	private BalloonControls mBalloonControls;
    private Rect mTempRect = new Rect();
    /**
     * Set when a DOWN lands on the balloon, so the MOVE and UP events of that gesture are still
     * treated as balloon touches; it is cleared on UP.
     */
    private boolean mBalloonDowned = false;
    /**
     * True while a station is selected; only then does onLayout place the balloon at mBalloonX and
     * mBalloonY instead of the padding corner.
     */
    private boolean mBalloonOpened = false;

	public LineMapView( Context context ) {
		super(context);
		
		mBalloonControls = new BalloonControls(context);
    
		mBalloonControls.setBalloonOnClickListener( 
			new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getContext(), StationActivity.class);
					
					// Chinese style, also set for Japanese, uses stationName; Korean uses
					// stationKoName; all others use the English name. This is the same choice
					// openBalloonButton uses for the balloon text.
					if( LocaleHelper.isChineseStyle() ){
						intent.putExtra(StationIntent.NAME, mStation.stationName);
					} else if( LocaleHelper.isKoreanStyle() ) {
						intent.putExtra(StationIntent.NAME, mStation.stationKoName);
					} else {
						intent.putExtra(StationIntent.NAME, mStation.stationEnName);
					}
							
					intent.putExtra(StationIntent.PINYIN, mStation.stationPinyin);
		    		String str = LocaleHelper.makeLineName(getContext(), mStation.stationLine).toString();
					intent.putExtra(StationIntent.LINE, str);
					intent.putExtra(StationIntent.MAP_NAME, mStation.stationMap);
					intent.putExtra(StationIntent.MAP_SIZE, mStation.stationMapSize);
					intent.putExtra(StationIntent.TIME_TABLE_COUNT, mStation.stationTimeTableCount);
					
					if( LocaleHelper.isChineseStyle() ){
						// Checked inside the Chinese branch because setLocaleStyle sets both flags
						// for Japanese, which then gets the Japanese direction text.
						if( LocaleHelper.isJapaneseStyle() ){
							intent.putExtra(StationIntent.DIRECTION, mStation.stationJaDirection);
						} else {
							intent.putExtra(StationIntent.DIRECTION, mStation.stationDirection);
						}
					} else if( LocaleHelper.isKoreanStyle() ) {
						intent.putExtra(StationIntent.DIRECTION, mStation.stationKoDirection);
					} else {
						intent.putExtra(StationIntent.DIRECTION, mStation.stationEnDirection);
					}
					
					intent.putExtra(StationIntent.FIRST_TRAIN, mStation.stationFirstTrain);
					intent.putExtra(StationIntent.LAST_TRAIN, mStation.stationLastTrain);
					
					getContext().startActivity(intent);
				}
			}
		);
    
		mBalloonControls.setVisibility(View.INVISIBLE);
		addView(mBalloonControls, new RelativeLayout.LayoutParams( 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT) );
		
		// The external storage root and the resource path are joined without an added separator;
		// station map file names are appended to this in checkMapImageExisted.
		mMapPathName = Environment.getExternalStorageDirectory().toString() + context.getString(R.string.map_file_path);
		
    	LocaleHelper.setLocaleStyle();
	}
	
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {  // overrides ScrollMapView
		// A hidden balloon changes nothing: the event falls through to the parent and is reported
		// as handled.
		if( mBalloonControls.getVisibility() == View.VISIBLE ){
			final int action = ev.getAction();
			
			View targetView = findViewForTouch((int) ev.getRawX(), (int) ev.getRawY());
			
			// Dragging after a press on the balloon: over an image, the balloon receives a CANCEL
			// so its button drops the pressed state. The move never reaches the parent, so the map
			// does not pan during this gesture.
			if (mBalloonDowned && action == MotionEvent.ACTION_MOVE) {
				if (targetView instanceof ImageView) {
					final Rect frame = mTempRect;
					mBalloonControls.getHitRect(frame);
					MotionEvent containerEvent = MotionEvent.obtain(ev);
					// The copy is shifted into the balloon's own coordinates; with hit rect left
					// 100 and top 50, a touch at (130, 70) arrives as (30, 20).
					containerEvent.offsetLocation(-frame.left, -frame.top);
					containerEvent.setAction(MotionEvent.ACTION_CANCEL);
					final boolean retValue = mBalloonControls.dispatchTouchEvent(containerEvent);
					containerEvent.recycle();
					return retValue;
				}
				
				return true;
			} else if (mBalloonDowned && action == MotionEvent.ACTION_UP) {			
				if (targetView instanceof BalloonControls) {
					final Rect frame = mTempRect;
					targetView.getHitRect(frame);
					MotionEvent containerEvent = MotionEvent.obtain(ev);
					containerEvent.offsetLocation(-frame.left, -frame.top);
					targetView.dispatchTouchEvent(containerEvent);
					containerEvent.recycle();
				}
				mBalloonDowned = false;
				return true;
			} else {
				// Any other event over the balloon goes only to the balloon and skips
				// super.dispatchTouchEvent, so the parent does not see it.
				if (targetView instanceof BalloonControls) {
					if( action == MotionEvent.ACTION_DOWN ){
						mBalloonDowned = true;
					}
					
					final Rect frame = mTempRect;
					targetView.getHitRect(frame);
					MotionEvent containerEvent = MotionEvent.obtain(ev);
					containerEvent.offsetLocation(-frame.left, -frame.top);
					final boolean retValue = targetView.dispatchTouchEvent(containerEvent);
					containerEvent.recycle();
					return retValue;
				}
			}
		}
		
		super.dispatchTouchEvent(ev);

		return true;
	}
    
    /**
     * Converts screen coordinates by subtracting mFrameLayoutRawLocation, then scans children from
     * last to first, so a later child drawn on top wins. Returns null if no visible child contains
     * the point.
     */
    private View findViewForTouch(int x, int y) {
        int framelayoutX = x - mFrameLayoutRawLocation[0];
        int framelayoutY = y - mFrameLayoutRawLocation[1];
        final Rect frame = mTempRect;
        final int count = getChildCount();

        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {

                child.getHitRect(frame);
                if (frame.contains(framelayoutX, framelayoutY)) {
                    return child;
                }
            }
        }
        return null;
    }
	  
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {  // overrides FrameLayout
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childLeft;
                int childTop;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                
                // Centers the balloon on the station point and lifts it 20 pixels; point (300,
                // 200) with a 120×60 balloon gives left 240, top 150.
                if( (child instanceof BalloonControls) && mBalloonOpened ){
	                childLeft = (int)mBalloonX - childWidth / 2;
	                childTop = (int)mBalloonY - childHeight / 2 - 20;
                } else {
                	childLeft = getPaddingLeft();
                	childTop = getPaddingTop();
                }
                
                if (changed) {
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                } else {
                	// Without a size change, image children keep their current bounds while other
                	// children are laid out again.
                	if (!(child instanceof ImageView )) {
                		child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                	}
                }
            }
        }
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX and distanceY are the finger movement since the last scroll callback,
		// truncated to whole pixels. Images translate by the negative, so content follows the
		// finger.
		int x = (int)distanceX;
		int y = (int)distanceY;
		
		final int count = getChildCount();
		
		for( int i = 0; i < count; i++ ){
			View child = getChildAt(i);
			
			if (child instanceof ImageView ){
				ImageView iv = (ImageView)child;
	
		        Matrix matrix = iv.getImageMatrix();
		        matrix.postTranslate(-x, -y);
		        iv.setImageMatrix(matrix);
		        iv.invalidate();
			} else if( (child instanceof BalloonControls) && (child.getVisibility() == VISIBLE) ){
				int childWidth = child.getMeasuredWidth();
	            int childHeight = child.getMeasuredHeight();
	            // The visible balloon is shifted by the same amount as the images, so it stays
	            // over its station.
	            int cx = child.getLeft() - x;
	            int cy = child.getTop() - y;
	            
				child.layout( cx, cy, cx + childWidth, cy + childHeight );
			}
		}
		
    	// Running pan offset: dragging 10 pixels left, then 4 right, leaves mGlobalLeft at 6.
    	// openBalloonButton subtracts it to get view coordinates.
    	mGlobalLeft += x;
    	mGlobalTop += y;

		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		super.onSingleTapUp(e);
		
		openBalloonButton(mGlobalX, mGlobalY);
		
		return true;
	}
	
	private void openStationMap(float x, float y) { 
		mStation = mXmlHelper.getStationInfo(x, y);

    	if( (mStation.stationIndex != -1) && checkMapImageExisted() ) {
    		showStationDialog();
    	}
	}

	private void openBalloonButton(float x, float y) { 
		mStation = mXmlHelper.getStationInfo(x, y);

    	if( mStation.stationIndex != -1 ) {
    		if( LocaleHelper.isChineseStyle() ){
    			mBalloonControls.setBalloonText(mStation.stationName);
    		} else if( LocaleHelper.isKoreanStyle() ) {
    			mBalloonControls.setBalloonText(mStation.stationKoName);
    		} else {
    			mBalloonControls.setBalloonText(mStation.stationEnName);
    		}
    		mBalloonControls.setVisibility(VISIBLE);
            // With the station at (800, 600) and the offset at (500, 400), the balloon centers at
            // (300, 200); onScroll keeps it in step afterwards.
            mBalloonX = mStation.stationGlobalX - mGlobalLeft;
            mBalloonY = mStation.stationGlobalY - mGlobalTop;
            mBalloonOpened = true;
    	} else {
    		// No station at this point: hiding the balloon also returns all touch routing to the
    		// parent.
    		mBalloonControls.setVisibility(View.INVISIBLE);
    		mBalloonOpened = false;
    	}
	}
	
	/**
	 * check whether existed at external storage or not
	 * @return true if station image is existed
	 */
	private boolean checkMapImageExisted(){
		boolean ret = false;
		
		try{
			// True only if mMapPathName plus the station's map name exists; any exception gives
			// false.
			StringBuffer fullpath = new StringBuffer(mMapPathName);
			fullpath.append(mStation.stationMap);
			
			File file = new File(fullpath.toString());
			ret = file.exists();
		} catch( Exception e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		return ret;
	}

	/**
	 * Inflates balloon_controls into itself and exposes its one button's text and click listener.
	 */
	private class BalloonControls extends RelativeLayout {
		static final boolean LOGV = false;
		private static final String TAG = "BalloonControls";
		
		public Button mBalloonButton;

		public BalloonControls(Context context) {
			this(context, null);
		}

		public BalloonControls(Context context, AttributeSet attrs) {
			super(context, attrs);

			setFocusable(false);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.balloon_controls, this, // we are the parent
							 true);

			mBalloonButton = (Button)findViewById(R.id.balloon_button);
			mBalloonButton.setText("Station");
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {  // overrides RelativeLayout
			super.onLayout(changed, l, t, r, b);
		}
		
		public void setBalloonOnClickListener(android.view.View.OnClickListener l) {
			mBalloonButton.setOnClickListener(l);
		}
		
		public void setBalloonText(String str) {
			mBalloonButton.setText(str);
		}

	}
    
    private void showStationDialog() {
    }
}
