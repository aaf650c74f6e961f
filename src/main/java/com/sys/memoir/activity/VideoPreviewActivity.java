/*
 * start passes in the videos already chosen. onCreate builds the grid and the adapter, then a
 * background thread queries the media store and appends the rows to the list the adapter shows.
 * Each tick or untick in the adapter hands back its current selection, which is kept in
 * selectedVideos. invalidateOptionsMenu then enables or disables the complete item. Complete
 * returns a copy of that selection; home finishes with no result.
 */
package com.sys.memoir.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sys.memoir.R;
import com.sys.memoir.adapter.VideoChooseAdapter;
import com.sys.memoir.customview.GridSpacingItemDecoration;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.sys.memoir.data.bean.VideoInfo;
import com.sys.memoir.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Video picker: lists the device's videos, newest first, in a 4-column grid and returns the one
 * chosen as a one-item list in the "name_video_path" extra.
 */
public class VideoPreviewActivity extends BaseActivity implements VideoChooseAdapter.OnVideoSelectListener {

    /**
     * The same list instance is given to the adapter, so it is only changed on the main thread,
     * followed by notifyDataSetChanged.
     */
    private List<VideoInfo> videos = new ArrayList<>();
    /**
     * Starts empty and is then replaced by the list the adapter passes to its selection callbacks.
     */
    private List<MediaUpdateInfo> selectedVideos = new ArrayList<>();
    private VideoChooseAdapter adapter;

    /**
     * selected (may be null) ticks the videos already chosen; it must be an ArrayList because of
     * the cast.
     */
    public static void start(Fragment fragment, int request, List<MediaUpdateInfo> selected) {
        Intent intent = new Intent(fragment.getActivity(), VideoPreviewActivity.class);
        // A null selected is passed on as a null extra, and onCreate then gives the adapter a null
        // oldList.
        intent.putParcelableArrayListExtra("videoSelected", (ArrayList<? extends Parcelable>) selected);
        fragment.startActivityForResult(intent, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
        title.setText("视频");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Null when start was called with no previous selection.
        List<MediaUpdateInfo> oldList = getIntent().getParcelableArrayListExtra("videoSelected");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(4, 16, true));
        // The adapter gets the still empty videos list; rows appear when loadVideos posts them.
        adapter = new VideoChooseAdapter(this, videos, oldList);
        adapter.setOnVideoSelectListener(this);
        recyclerView.setAdapter(adapter);
        // The media query runs off the main thread; the list is handed to the adapter on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadVideos();
            }
        }).start();
    }

    /**
     * Reads path, duration (shown as a time text), size and title of every video with a path.
     */
    private void loadVideos() {
        // Newest first comes from sorting on DATE_MODIFIED descending; there is no selection, so
        // every video row is requested.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.TITLE},
                null, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        final List<VideoInfo> found = new ArrayList<>();
        // A null cursor leaves found empty, and the empty list is still posted, so the grid stays
        // empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                // The duration column holds milliseconds and is turned into display text by
                // CommonUtils.formatTime.
                videoInfo.videoDuration = CommonUtils.formatTime(
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                // Kept as the raw byte count in text form.
                videoInfo.videoSize = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                videoInfo.videoTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                // Every column of a row is read first; the row is then dropped if its path is
                // null.
                if (videoInfo.videoPath != null) {
                    found.add(videoInfo);
                }
            }
            cursor.close();
        }
        // Posted to the main thread so that videos and the adapter are only touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videos.addAll(found);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_memoirs_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the complete item is enabled only while a video is chosen
        menu.findItem(R.id.complete).setEnabled(!selectedVideos.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // No setResult is called, so the caller receives RESULT_CANCELED.
                finish();
                return true;
            case R.id.complete:
                Intent result = new Intent();
                // A copy: the adapter keeps reusing its own list.
                result.putParcelableArrayListExtra("name_video_path", new ArrayList<>(selectedVideos));
                setResult(Activity.RESULT_OK, result);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onSelectionAdded(List<MediaUpdateInfo> newList) {
        // Holds the adapter's own list rather than a copy, which is why complete copies it.
        selectedVideos = newList;
        // Makes the system call onPrepareOptionsMenu again, so the complete item follows the new
        // selection size.
        invalidateOptionsMenu();
    }

    @Override
    public void onSelectionRemoved(List<MediaUpdateInfo> newList) {
        selectedVideos = newList;
        invalidateOptionsMenu();
    }

    /**
     * As in TakePhotoActivity, the end of a recording closes the screen without a result.
     */
    @Override
    public void onRecordFinished() {
        finish();
    }
}
