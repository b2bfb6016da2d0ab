/*
 * Builds a settings screen with one checkbox per station listed in the station_maps array.
 * Checking a box downloads that station's map, and a long-press context menu deletes it. Station
 * records come from XmlHelper for the map folder on external storage, and mIndexes, mExisted and
 * mFinished run parallel to the checkbox rows. A click starts a worker thread running
 * mDownloadRunnable, which posts mDownloadSuccess or mDownloadError back through mHandler. Those
 * update the rows and reset a static status, so only one download can be pending or running at a
 * time.
 */
package com.dravatia.shanghaisubway;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SettingsPreference extends PreferenceActivity {

    static final boolean LOGV = false;
    private static final String TAG = "SettingsPreference";

    /**
     * Status codes in HTTP style: isStatusCompleted counts 200–299 and 400–599 as finished, so
     * pending 190 and running 192 both block a new download.
     */
    private static final int STATUS_PENDING = 190;
    private static final int STATUS_RUNNING = 192;
    private static final int STATUS_SUCCESS = 200;
    private static final int STATUS_ERROR = 400;
    /**
     * Static, so every instance of this activity in the process shares the status; reopening the
     * screen while a download runs still refuses a second one.
     */
    private static int mDownloadStatus = STATUS_SUCCESS;

    private ArrayList<Station> mStationData;
    private String mMapPathName;
    private XmlHelper mXmlHelper;
    private PreferenceCategory mPreferenceCategory;
    /**
     * For each row i, the stationIndex of the matched station record, later used directly as a
     * position in mStationData, so records are expected to sit at their own index.
     */
    private int [] mIndexes;
    private boolean[] mExisted;
    private boolean[] mFinished;
    private Preference mPreference;
    private int mCount;

    public SettingsPreference() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mXmlHelper = new XmlHelper(this);
        mMapPathName = new StringBuilder(
                Environment.getExternalStorageDirectory().toString())
                .append(getString(R.string.map_file_path)).toString();
        // Set before the rows are built, because the locale style decides which name field each
        // row matches and shows.
        LocaleHelper.setLocaleStyle();
        setPreferenceScreen(createPreferenceHierarchy());

        // Long-pressing a row opens the delete menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                this);

        // Inline preferences
        mPreferenceCategory = new PreferenceCategory(this);
        mPreferenceCategory.setTitle(R.string.category_map_preference);
        root.addPreference(mPreferenceCategory);

        mStationData = mXmlHelper.getStationDownloadMap(mMapPathName);

        // Define what to be download;
        CharSequence[] items = getResources().getTextArray(R.array.station_maps);

        int count = items.length;
        mCount = count;
        mIndexes = new int[count];
        mExisted = new boolean[count];
        mFinished = new boolean[count];

        for (int i = 0; i < count; i++) {
            CheckBoxPreference stationMap = new CheckBoxPreference(this);
            // The summary should be Station line.
            StringTokenizer st = new StringTokenizer((String) items[i], ",");
            // Station name.
            String stationName = st.nextToken();
            // The first record whose name for the current locale matches wins. If none matches,
            // the row gets no title and its slots keep 0 and false, so it shows unchecked and
            // enabled.
            for (int j = 0; j < mStationData.size(); j++) {
                if (LocaleHelper.isChineseStyle()) {
                    if (stationName.equals(mStationData.get(j).stationName)) {
                        stationMap.setTitle(mStationData.get(j).stationName);
                        stationMap.setSummary(LocaleHelper.makeLineName(
                                SettingsPreference.this,
                                mStationData.get(j).stationLine));
                        mIndexes[i] = mStationData.get(j).stationIndex;
                        mExisted[i] = mStationData.get(j).stationMapExisted;
                        mFinished[i] = mStationData.get(j).stationMapDownloadFinished;
                        break;
                    }
                } else if (LocaleHelper.isKoreanStyle()) {
                    if (stationName.equals(mStationData.get(j).stationKoName)) {
                        stationMap.setTitle(mStationData.get(j).stationKoName);
                        stationMap.setSummary(LocaleHelper.makeLineName(
                                SettingsPreference.this,
                                mStationData.get(j).stationLine));
                        mIndexes[i] = mStationData.get(j).stationIndex;
                        mExisted[i] = mStationData.get(j).stationMapExisted;
                        mFinished[i] = mStationData.get(j).stationMapDownloadFinished;
                        break;
                    }
                } else {
                    if (stationName.equals(mStationData.get(j).stationEnName)) {
                        stationMap.setTitle(mStationData.get(j).stationEnName);
                        stationMap.setSummary(LocaleHelper.makeLineName(
                                SettingsPreference.this,
                                mStationData.get(j).stationLine));
                        mIndexes[i] = mStationData.get(j).stationIndex;
                        mExisted[i] = mStationData.get(j).stationMapExisted;
                        mFinished[i] = mStationData.get(j).stationMapDownloadFinished;
                        break;
                    }
                }
            }

            // Map present and complete: checked and locked. Present but unfinished: checked, still
            // clickable, with a downloading summary. Otherwise: unchecked.
            if (mExisted[i] && mFinished[i]) {
                stationMap.setChecked(true);
                stationMap.setEnabled(false);
            } else if (mExisted[i] && !mFinished[i]) {
                stationMap.setChecked(true);
                stationMap.setEnabled(true);
                stationMap.setSummary(R.string.map_downloading_message);
            } else {
                stationMap.setChecked(false);
                stationMap.setEnabled(true);
            }
            mPreferenceCategory.addPreference(stationMap);
        }
        return root;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(getString(R.string.context_menu_title));
        menu.add(0, MENU_DELETE_ID, 0, getString(R.string.context_menu_delete));
    }

    private final int MENU_DELETE_ID = 0;
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Delete a map image.
        int id = item.getItemId();
        switch(id){
        case MENU_DELETE_ID:
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Position 0 of the list is the category header, which holds no map. Station i sits at
            // position i + 1.
            if (menuInfo.position == 0) {
                break;
            }
            // List position p maps back to checkbox p - 1, and through mIndexes to a station
            // record.
            int mapIndex =  mIndexes[menuInfo.position - 1];
            String mapFileName = mStationData.get(mapIndex).stationMap;

            StringBuffer mapPathName = new StringBuffer(mMapPathName);
            mapPathName.append(mapFileName);
            File mapFile = new File(mapPathName.toString());

            // When the file is absent nothing happens and no message is shown.
            if(mapFile.exists()) {
                if(mapFile.delete()) {
                    Toast.makeText(this, R.string.map_delete_succeeded, Toast.LENGTH_LONG).show();

                    // Clear checkbox.
                    for (int i = 0; i < mCount; i++) {
                        if(mIndexes[i] == mIndexes[menuInfo.position - 1]) {
                            CheckBoxPreference stationMap =
                                (CheckBoxPreference)mPreferenceCategory.getPreference(i);
                            stationMap.setChecked(false);
                            stationMap.setEnabled(true);
                        }
                    }
                } else {
                    // Failed to delete file.
                    Toast.makeText(this, R.string.map_delete_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * worker run on the UI thread.
     */
    final Handler mHandler = new Handler();

    private Runnable mDownloadRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the worker thread, so the summary change is posted rather than applied here.
            mDownloadStatus = STATUS_RUNNING;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPreference.setSummary(R.string.map_downloading_message);
                }
            });
            // Get the map file name by station index.
            final int stationIndex = mIndexes[mPreference.getOrder()];
            String mapFileName = mStationData.get(stationIndex).stationMap;

            try {
                // An empty map file name skips the transfer but is still reported as a success.
                if (mapFileName.length() > 0) {
                    HttpHelper.downloadFile(getString(R.string.map_download_url_ja), mMapPathName,
                            mapFileName);
                }
                mHandler.post(mDownloadSuccess);
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
                mHandler.post(mDownloadError);
            }
        }
    };

    final Runnable mDownloadSuccess = new Runnable() {

        @Override
        public void run() {
            mPreference.setSummary(R.string.map_download_succeeded);
            // This is the current station's map.
            mPreference.setEnabled(false);

            // As in deletion, every row sharing the station index is checked and locked.
            for (int i = 0; i < mCount; i++) {
                if(mIndexes[i] == mIndexes[mPreference.getOrder()]) {
                    CheckBoxPreference stationMap =
                        (CheckBoxPreference)mPreferenceCategory.getPreference(i);
                    stationMap.setChecked(true);
                    stationMap.setEnabled(false);
                }
            }
            mDownloadStatus = STATUS_SUCCESS;
        }
    };

    final Runnable mDownloadError = new Runnable() {
        @Override
        public void run() {
            // The box stays checked; moving the status to 400 allows another attempt.
            mPreference.setSummary(R.string.map_download_failed);
            mDownloadStatus = STATUS_ERROR;
        }
    };

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // By now the click has toggled the checkbox, so isChecked gives the state after this
        // click.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (((CheckBoxPreference)preference).isChecked()) {
            if (isStatusCompleted()) {
                // Marked pending before the thread starts, so a second click that arrives before
                // the worker runs is already refused.
                mDownloadStatus = STATUS_PENDING;
                mPreference = preference;
                Thread downloadThread = new Thread(mDownloadRunnable);
                downloadThread.start();
            } else {
                ((CheckBoxPreference)preference).setChecked(false);
                Toast.makeText(getBaseContext(), getString(R.string.map_download_running),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Unchecking is refused while a download is busy. Otherwise the box just becomes
            // unchecked and the map file is left in place.
            if (!isStatusCompleted()) {
                ((CheckBoxPreference)preference).setChecked(true);
                Toast.makeText(getBaseContext(), getString(R.string.map_download_running),
                        Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }

    private boolean isStatusCompleted() {

        // Example: 192 falls in neither range and gives false; 200 and 400 each fall in a range
        // and give true.
        return ((mDownloadStatus >= STATUS_SUCCESS && mDownloadStatus < 300)
                || (mDownloadStatus >= STATUS_ERROR && mDownloadStatus < 600));
    }
}
