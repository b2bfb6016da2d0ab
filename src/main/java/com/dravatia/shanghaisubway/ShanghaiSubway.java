/*
 * Opens the app's map screen after checking that the network map image on external storage exists
 * with the size given in resources, downloading it through HttpHelper otherwise. Once the file is
 * good, either at once or in onDownloadSuccess, setupMapImage puts a LineMapView and a bottom ad
 * bar into a full-screen frame; onNegativeButton closes the activity. The options menu runs an
 * update task, opens SettingsPreference or shows an about dialog.
 */
package com.dravatia.shanghaisubway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.admob.android.ads.AdView;

public class ShanghaiSubway extends Activity implements HttpHelper.Callback {

    static final boolean LOGV = false;

    private String mMapPathName;
    private String mMapFileName;
    private long mMapFileSize;
    private HttpHelper mHttpHelper;
    private FrameLayout mFrameLayout;
    private LineMapView mLineMapView;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        setContentView(mFrameLayout);

        mMapPathName = new StringBuilder(Environment.getExternalStorageDirectory().toString())
                .append(getString(R.string.map_file_path)).toString();
        mMapFileName = getString(R.string.map_file_name);
        // Throws NumberFormatException if the resource is not a plain integer.
        mMapFileSize = Long.parseLong(getString(R.string.map_file_size));

        mHttpHelper = new HttpHelper(this);
        // The target path, expected size and callback must be set before either downloadMapImage
        // call below.
        mHttpHelper.setTargetFileName(mMapPathName, mMapFileName, mMapFileSize, this);

        StringBuffer mapFullPath = new StringBuffer(mMapPathName);
        mapFullPath.append(mMapFileName);

        // Check the integrity of map file.
        if(FileHelper.isFileExisted(mapFullPath.toString())) {
            // Any size other than the expected one marks the file as broken, so it is removed and
            // fetched again.
            if(FileHelper.isFileSizeCorrect(mapFullPath.toString(), mMapFileSize)) {
                setupMapImage();
            } else {
                // Delete it and download it again.
                FileHelper.deleteFile(mapFullPath.toString());
                mHttpHelper.downloadMapImage();
            }
        } else {
            mHttpHelper.downloadMapImage();
        }
    }

    /**
     * Called from onCreate when the file is already good, or from onDownloadSuccess after a
     * download.
     */
    private void setupMapImage() {
        mLineMapView = new LineMapView(this);

        StringBuffer mapFullPath = new StringBuffer(mMapPathName);
        mapFullPath.append(mMapFileName);

        mLineMapView.initScrollMapView(mapFullPath.toString());

        // The map view is added before the ad view, so the ad draws over the map along the bottom
        // edge.
        mFrameLayout.addView(mLineMapView);

        mAdView = new AdView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        mFrameLayout.addView(mAdView, lp);
        mAdView.setRequestInterval(60);
    }

    @Override
    public void onDownloadSuccess() {
        setupMapImage();
    }

    @Override
    public void onNegativeButton() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null when the map was never set up, for example if the download did not finish.
        if(mLineMapView != null) {
            mLineMapView.recycle();
        }
        super.onDestroy();
    }

    /**
     * Item ids matched in onOptionsItemSelected.
     */
    private final int MENU_UPDATE_ID = 0;
    private final int MENU_SETTINGS_ID = 1;
    private final int MENU_ABOUT_ID = 2;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, MENU_UPDATE_ID, 1, getString(R.string.option_menu_update))
                .setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_SETTINGS_ID, 1, getString(R.string.option_menu_settings))
                .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_ABOUT_ID, 1, getString(R.string.option_menu_about))
                .setIcon(android.R.drawable.ic_menu_info_details);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = false;
        int id = item.getItemId();

        switch (id) {
        case MENU_UPDATE_ID:
            UpdateHelperTask updateHelperTask = new UpdateHelperTask(this);
            // The task is started with no arguments.
            updateHelperTask.execute(new String[0]);
            retval = true;
            break;

        case MENU_SETTINGS_ID:
            Intent intent = new Intent();
            intent.setClass(this, SettingsPreference.class);
            startActivity(intent);
            retval = true;
            break;

        case MENU_ABOUT_ID:
            openAboutDialog();
            retval = true;
            break;

        default:
            retval = false;
            break;
        }

        // True only for the three known items; any other id is reported as not handled.
        return retval;
    }

    private void openAboutDialog() {

        LayoutInflater factory = getLayoutInflater();
        View aboutView = factory.inflate(R.layout.about,
                (ViewGroup) findViewById(R.id.about_layout));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.option_menu_about);
        alertDialogBuilder.setView(aboutView);
        // A null listener makes OK simply close the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
