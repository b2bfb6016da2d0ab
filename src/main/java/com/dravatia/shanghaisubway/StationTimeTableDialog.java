/*
 * Dialog listing a station's time-table rows, one per line serving the station.
 * setStationTimeTableDialog splits four parallel comma-separated strings into TimeTable entries
 * kept in mTimeTables. The list adapter reads that same list whenever rows are drawn, so the data
 * must be set before the dialog is shown.
 */
package com.dravatia.shanghaisubway;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StationTimeTableDialog extends Dialog {
	static final boolean LOGV = false;
	private static final String TAG = "StationTimeTableDialog";
	
	private ListView mListView;
	private ArrayList<TimeTable> mTimeTables = new ArrayList<TimeTable>();
	/**
	 * Static, so each newly built dialog replaces the adapter held here.
	 */
	protected static TimeTableListAdapter mTimeTableListAdapter;
	
	/**
	 * One row of the dialog: the line label and the first and last train texts are already
	 * formatted through LocaleHelper, while direction is stored exactly as given.
	 */
	private class TimeTable {
		private String count;//line information
		private String direction;
		private String first_train;
		private String last_train;
	}
	
	public StationTimeTableDialog(Context context) {
		super(context);
		
		FrameLayout frameLayout = new FrameLayout(context);
		mListView = new ListView(context);
		
		mTimeTableListAdapter = new TimeTableListAdapter(StationTimeTableDialog.this, context);
		mListView.setAdapter(mTimeTableListAdapter);
		frameLayout.addView(mListView);
		
		setContentView(frameLayout);
	}
	
	public void setStationTimeTableDialog(String count, String direction, String first_train, String last_train) {
		// A null in any list rejects the whole call before the old rows are cleared.
		if(count == null || direction == null || first_train == null || last_train == null)
		{
			throw new IllegalArgumentException("setStationTimeTableDialog parameter error!");
		}
		
		// Clearing first stops rows from an earlier call piling up when the same dialog is reused.
		if(mTimeTables.size() != 0)
		{
			mTimeTables.clear();
		}
		
		setTitle(R.string.dialog_timetable_title);
		
		StringTokenizer st1 = new StringTokenizer(count, ",");
		StringTokenizer st2 = new StringTokenizer(direction, ",");
		StringTokenizer st3 = new StringTokenizer(first_train, ",");
		StringTokenizer st4 = new StringTokenizer(last_train, ",");
		
		// The count list drives the loop and the other lists are read at the same index. For
		// example, count "1,2" with direction "A,B" gives two rows, pairing 1 with A and 2 with B.
		// Extra tokens in the other lists are ignored, and fewer tokens make nextToken throw
		// NoSuchElementException. StringTokenizer skips empty fields, so "1,,2" still yields two
		// tokens.
		while(st1.hasMoreElements())
		{
			TimeTable timeTable = new TimeTable();
			
			String countToken = st1.nextToken();
			timeTable.count = (String) LocaleHelper.makeLineName(getContext(), countToken);
			
			timeTable.direction = st2.nextToken();
			
			String ftrainToken = st3.nextToken();
			timeTable.first_train = LocaleHelper.makeFirstTrainName(getContext(), ftrainToken);
						
			String ltrainToken = st4.nextToken();
			timeTable.last_train = LocaleHelper.makeLastTrainName(getContext(), ltrainToken);
			
			mTimeTables.add(timeTable);
		}
	}
	
	private class TimeTableListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TimeTableListAdapter(StationTimeTableDialog stationTimeTableDialog, Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The row count follows the list's current size, so it reflects the last call to
			// setStationTimeTableDialog.
			return mTimeTables.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimeTableViewHolder holder;
						
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_time_table, parent, false);
				
				holder = new TimeTableViewHolder();
				holder.text_line = (TextView) convertView.findViewById(R.id.text_line);
				holder.text_direction = (TextView) convertView.findViewById(R.id.text_direction);
				holder.text_first_train = (TextView) convertView.findViewById(R.id.text_first_train);
				holder.text_last_train = (TextView) convertView.findViewById(R.id.text_last_train);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (TimeTableViewHolder)convertView.getTag();
			}
			
			// Each field is read from the entry at the same position, so one row always shows one
			// TimeTable.
			holder.text_line.setText(mTimeTables.get(position).count);
			holder.text_direction.setText(mTimeTables.get(position).direction);
			holder.text_first_train.setText(mTimeTables.get(position).first_train);
			holder.text_last_train.setText(mTimeTables.get(position).last_train);
			
			return convertView;
		}

		class TimeTableViewHolder {
			TextView text_line;
			TextView text_direction;
			TextView text_first_train;
			TextView text_last_train;
		}
	}
}
