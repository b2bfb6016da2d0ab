/*
 * Shows one station's detail screen. onCreate copies the station fields from the launching Intent,
 * builds the header and fills a two-row list: the first row opens the station map and the second
 * the time-table dialog. If the map file is not stored locally, a tap on the map row starts a
 * download through HttpHelper, and its success callback opens the map dialog. mMapDownloaded is
 * shared state: the adapter sets it when it draws the map row, the download callback sets it, and
 * each tap reads it.
 */
package com.dravatia.shanghaisubway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class StationActivity extends Activity implements HttpHelper.Callback {
	static final boolean LOGV = false;
	private static final String TAG = "StationActivity";
	
	private Station mStation = new Station();
	private HttpHelper mHttpHelper;
	private StationMapDialog mMapDialog;
	private StationTimeTableDialog mTimeTableDialog;
	private String mMapPathName;
	/**
	 * True only when a stored file has the expected size or a download has succeeded; it decides
	 * whether a tap on the map row shows the map or downloads it.
	 */
	private boolean mMapDownloaded = false;
	protected StationListAdapter mStationListAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_item);
		
		mMapDialog = new StationMapDialog(this);
		mTimeTableDialog = new StationTimeTableDialog(this);
        
		Intent intent = getIntent();
		mStation.stationName = intent.getStringExtra(StationIntent.NAME);
		mStation.stationPinyin = intent.getStringExtra(StationIntent.PINYIN);
		mStation.stationLine = intent.getStringExtra(StationIntent.LINE);
		mStation.stationMap = intent.getStringExtra(StationIntent.MAP_NAME);
		// Defaults to -1 when the extra is absent; the local file's size is compared against it to
		// decide whether the map is complete.
		mStation.stationMapSize = intent.getIntExtra(StationIntent.MAP_SIZE, -1);
		mStation.stationTimeTableCount = intent.getStringExtra(StationIntent.TIME_TABLE_COUNT);
		mStation.stationDirection = intent.getStringExtra(StationIntent.DIRECTION);
		mStation.stationFirstTrain = intent.getStringExtra(StationIntent.FIRST_TRAIN);
		mStation.stationLastTrain = intent.getStringExtra(StationIntent.LAST_TRAIN);
		
		// The map's full path is this prefix followed directly by the map name with nothing
		// inserted between them, both here and in StationMapDialog.
		mMapPathName = Environment.getExternalStorageDirectory().toString() + 
						getResources().getString(R.string.map_file_path);
		
		mHttpHelper = new HttpHelper(StationActivity.this);
		// Passing this registers the activity as the callback, so a finished download arrives at
		// onDownloadSuccess.
		mHttpHelper.setTargetFileName(mMapPathName, mStation.stationMap, mStation.stationMapSize, this);
		                
		((TextView)findViewById(R.id.name))
			.setText(mStation.stationName + " " + mStation.stationPinyin + "\n" + mStation.stationLine);
				
		mStationListAdapter = new StationListAdapter(StationActivity.this, StationActivity.this.getApplicationContext());
		
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(mStationListAdapter);
		
		// Listeners for ListView
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0)
				{
					if(mMapDownloaded)
					{
						mMapDialog.setStationMapDialog(mStation.stationName + " " + mStation.stationPinyin, 
														mStation.stationMap);
						mMapDialog.show();
					}
					else
					{
						mHttpHelper.downloadMapImage();
					}
				}
				else if(position == 1)
				{
					// These are comma-separated lists taken straight from the Intent; the dialog
					// throws IllegalArgumentException if any is null, so a missing extra fails
					// when this row is tapped.
					mTimeTableDialog.setStationTimeTableDialog(mStation.stationTimeTableCount,
																mStation.stationDirection,
																mStation.stationFirstTrain,
																mStation.stationLastTrain);
					mTimeTableDialog.show();
				}
			}
		});
    }

    @Override
    protected void onDestroy() {
    	if(mMapDialog != null) {
    		mMapDialog.mStationMapView.recycle();
    	}
    	super.onDestroy();
    }
    
	@Override
	public void onNegativeButton() {
		// ignore
	}

	@Override
	public void onDownloadSuccess() {
		// Setting the flag first makes the next tap on the map row show the map instead of
		// downloading again.
		mMapDownloaded = true;
		// This writes through the holder stored when row 0 was last drawn, so that row must have
		// been rendered before this callback runs.
		mStationListAdapter.setTextDownloaded();
		mMapDialog.setStationMapDialog(mStation.stationName + " " + mStation.stationPinyin, 
				mStation.stationMap);
		mMapDialog.show();
	};
	
	private class StationListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Bitmap mMapIcon;
		private Bitmap mTimeIcon;
		/**
		 * Holder of the map row from the latest getView call for position 0; setTextDownloaded and
		 * setTextNotDownloaded write through it, so they require that call to have happened first.
		 */
		private StationViewHolder mViewHolder;
		
		public StationListAdapter(StationActivity stationActivity, Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_dialog_map);
			mTimeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_dialog_time);
		}
		
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private void setTextDownloaded()
		{
			mViewHolder.text_2.setText(R.string.activity_list_text_2_downloaded);
		}
		
		private void setTextNotDownloaded()
		{
			mViewHolder.text_2.setText(R.string.activity_list_text_2_notdownloaded);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StationViewHolder holder;
			
			// With no recycled row to reuse, a new one is inflated and its holder is kept in the
			// tag; a recycled row hands back its holder from the tag instead.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_station, parent, false);
				
				holder = new StationViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.text_1 = (TextView) convertView.findViewById(R.id.text_1);
				holder.text_2 = (TextView) convertView.findViewById(R.id.text_2);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (StationViewHolder)convertView.getTag();
			}
			
			if(position == 0)
			{
				holder.icon.setImageBitmap(mMapIcon);
				holder.text_1.setText(R.string.activity_list_text_map); // station map
				
				// Keeping this holder lets the download callback update the map row's status line
				// later without redrawing the list.
				mViewHolder = holder;
				StringBuffer fullpath = new StringBuffer(mMapPathName);
				fullpath.append(mStation.stationMap);
				
				// Every draw of the map row checks storage again: the file must exist and its size
				// must match stationMapSize. A partly written file that is smaller than expected
				// therefore counts as not downloaded.
				if(FileHelper.isFileExisted(fullpath.toString()))
				{
					if(FileHelper.isFileSizeCorrect(fullpath.toString(), mStation.stationMapSize))
					{
						mMapDownloaded = true;
						
						setTextDownloaded();
					}
					else
					{
						mMapDownloaded = false;
						
						setTextNotDownloaded();
					}
				}
				else
				{
					mMapDownloaded = false;
					
					setTextNotDownloaded();
				}
			}
			else if(position == 1)
			{
				holder.icon.setImageBitmap(mTimeIcon);
				holder.text_1.setText(R.string.activity_list_text_timetable); // first/last train comes
				// Cleared explicitly because a recycled view may still carry the map row's status
				// text.
				holder.text_2.setText("");
			}
			
			return convertView;
		}
		
		class StationViewHolder {
			ImageView icon;
			TextView text_1;
			TextView text_2;
		}
	}
}
