/*
 * Lets the user pick photos from the device's JPEG and PNG images, shown newest first in a
 * four-column grid, or take a new one with the camera, and returns the choice to the caller
 * through setResult. Callers launch it with one of the two static start methods, whose extras set
 * the crop ratio, the maximum crop size, whether a camera tile is shown, and a photo_count that
 * goes to the adapter. A worker thread fills the grid's path list, and the adapter reports taps
 * through the take-photo and selection callbacks, which keep selectedPhotos and the complete
 * item's enabled state in step. A single selected photo, or a successful camera capture, goes
 * through uCrop before the result is returned, while several photos are returned as they are.
 * cameraOutputUri carries the crop source from the moment the camera is launched until its result
 * arrives, and it is saved across recreation.
 */
package com.sys.memoir.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.R;
import com.sys.memoir.adapter.PhotoAdapter;
import com.sys.memoir.customview.GridSpacingItemDecoration;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.sys.memoir.util.FileStorage;
import com.sys.memoir.util.PermissionCallback;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements PhotoAdapter.OnPhotoSelectListener so the adapter built in onCreate can call back
 * onTakePhotoClick, onSelectionAdded and onSelectionRemoved.
 */
public class ChoosePhotosActivity extends BaseActivity implements PhotoAdapter.OnPhotoSelectListener {

    /**
     * Drives whether the complete menu item is enabled. It is set only in the two selection
     * callbacks, and each change is followed by invalidateOptionsMenu so that onPrepareOptionsMenu
     * runs again.
     */
    private boolean hasSelectedPhotos = false;
    /**
     * List handed to the adapter in onCreate. It is empty when the grid first shows and is filled
     * once, on the main thread, after the media query finishes.
     */
    private List<String> photoPaths = new ArrayList<>();
    /**
     * Selection as last reported by the adapter. Its size decides in onOptionsItemSelected whether
     * to crop one photo or return all of them, and after a non-takePhoto crop it holds only the
     * cropped file.
     */
    private List<MediaUpdateInfo> selectedPhotos = new ArrayList<MediaUpdateInfo>();
    /**
     * When true, the grid gets a camera header and a crop result is returned as a bare path under
     * photoUriTag instead of a MediaUpdateInfo list.
     */
    private boolean takePhoto;
    private List<MediaUpdateInfo> initialSelection;
    /**
     * False locks uCrop to the single aspectX:aspectY ratio. True offers five fixed ratios instead
     * and ignores aspectX and aspectY.
     */
    private boolean showProportion;
    private int aspectX;
    private int aspectY;
    /**
     * outputX and outputY are the maximum width and height given to uCrop through
     * withMaxResultSize.
     */
    private int outputX;
    private int outputY;
    /**
     * Source image for the next crop: the camera's output file after openCamera, or the picked
     * photo's file when exactly one is selected and complete is tapped.
     */
    private Uri cameraOutputUri;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosephotos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
        title.setText("相机胶卷");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        Intent intent = getIntent();
        // Each extra has a fallback when absent: 0 for the ratio, sizes and count, false for both
        // flags, and null for the photoSelected list.
        aspectX = intent.getIntExtra("aspectX", 0);
        aspectY = intent.getIntExtra("aspectY", 0);
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        showProportion = intent.getBooleanExtra("isShowProportion", false);
        initialSelection = intent.getParcelableArrayListExtra("photoSelected");
        takePhoto = intent.getBooleanExtra("isTakePhoto", false);
        int photo_count = intent.getIntExtra("photo_count", 0);
        // The camera's output file, set in openCamera, must outlive a recreation while the camera
        // is in front.
        if (savedInstanceState != null) {
            cameraOutputUri = savedInstanceState.getParcelable("cameraOutputUri");
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        GridLayoutManager gridLayoutManager =
                new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(4, 16, true);
        recyclerView.addItemDecoration(itemDecoration);
        // The initial selection, the takePhoto flag and photo_count are passed on exactly as they
        // were read from the intent.
        adapter = new PhotoAdapter(
                this,
                photoPaths,
                initialSelection,
                takePhoto,
                photo_count);
        // The camera header is added only in takePhoto mode, and it is inflated without a parent.
        if (takePhoto) {
            LayoutInflater inflater = LayoutInflater.from(this);
            adapter.addHeaderView(inflater.inflate(R.layout.take_photo_item, null));
        }
        adapter.setOnPhotoSelectListener(this);
        recyclerView.setAdapter(adapter);
        // The media query runs off the main thread so a large library does not stall startup; it
        // hands the paths to photoPaths, the list of the adapter above, on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPhotoPaths();
            }
        }).start();
    }

    /**
     * Runs on the worker thread started in onCreate. It queries external images whose size is
     * above 0 and whose MIME type is image/jpeg or image/png, newest modified first, and collects
     * the file paths from the DATA column.
     */
    private void loadPhotoPaths() {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor mCursor = getContentResolver().query(imageUri, null,
                MediaStore.Images.Media.SIZE + ">? and (" + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?)",
                new String[]{String.valueOf(0), "image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // Paths go into a local list first, so photoPaths, which the adapter reads, is changed
        // only on the main thread.
        final List<String> found = new ArrayList<>();
        // A null cursor leaves found empty, and the main-thread post below still runs and just
        // refreshes an unchanged grid.
        if (mCursor != null) {
            Log.d("Cursor","mCursor.getCount:" + mCursor.getCount());
            while (mCursor.moveToNext()) {
                String imagePath =
                        mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Rows with no stored path are skipped rather than added to the grid as null
                // entries.
                if (imagePath != null) {
                    found.add(imagePath);
                }
            }
            mCursor.close();
        }
        Log.d("Cursor", "mCursor" + found.size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This appends rather than replaces. It runs once per onCreate, on a list that
                // starts empty.
                photoPaths.addAll(found);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Creates an empty, uniquely named .jpg file and returns it, or shows a toast and returns null
     * if creation fails; every caller stops on null. The name is JPEG_, a timestamp to the second,
     * an underscore and digits added by createTempFile, so two calls in the same second still get
     * distinct files.
     */
    private File createImageFile(boolean isCrop) {
        File dir;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Crops of camera shots go to a CropPictures folder under the app's storage directory,
        // created on first use. Camera captures and crops of a picked photo go to the shared
        // public Pictures directory.
        if (isCrop) {
            dir = new File(FileStorage.getStorageDir(this), "CropPictures");
            if (!dir.exists())
                dir.mkdirs();
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,   /* prefix */
                    ".jpg",         /* suffix */
                    dir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.create_image_failed, Toast.LENGTH_SHORT).show();
        }

        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_memoirs_action_menu, menu);
        return true;
    }

    /**
     * Home closes without setting a result, so the caller gets RESULT_CANCELED. Complete either
     * starts a crop or returns the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.complete:
                // Exactly one photo is sent to uCrop, whose result arrives in onActivityResult
                // under UCrop.REQUEST_CROP. Any other count is returned unchanged.
                if (selectedPhotos.size() == 1) {
                    // Reuses cameraOutputUri as the crop source, so both crop paths read the same
                    // field.
                    cameraOutputUri = Uri.fromFile(new File(selectedPhotos.get(0).filePath));
                    File sdcardTempFile = createImageFile(false);
                    // If the output file cannot be created, the event is still consumed and the
                    // picker stays open.
                    if (sdcardTempFile == null) {
                        return true;
                    }
                    UCrop.Options options = new UCrop.Options();
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setCompressionQuality(90);
                    options.setShowCropFrame(true);
                    options.setCropGridStrokeWidth(5);
                    options.setCropGridColor(Color.WHITE);
                    options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorAccent));//最上方 选中比例颜色
                    // NONE on each of uCrop's three tabs: no tab enables scale or rotate gestures.
                    options.setAllowedGestures(UCropActivity.NONE, UCropActivity.NONE, UCropActivity.NONE);
                    // Index 0 makes the first ratio the default. For example, with showProportion
                    // true the crop opens at 1:1 and also offers 2:3, 3:2, 3:4 and 4:3.
                    if (!showProportion) {
                        options.setAspectRatioOptions(0,
                                new AspectRatio("", aspectX, aspectY));
                    } else {
                        options.setAspectRatioOptions(0,
                                new AspectRatio("", 1.0f, 1.0f),
                                new AspectRatio("", 2, 3),
                                new AspectRatio("", 3, 2),
                                new AspectRatio("", 3, 4),
                                new AspectRatio("", 4, 3));
                    }


                    UCrop.of(cameraOutputUri, Uri.fromFile(sdcardTempFile))
                            .withOptions(options)
                            .withMaxResultSize(outputX, outputY)
                            .start(this);
                } else {
                    // Returns the selection under name_photo_path with RESULT_OK and closes.
                    Intent resultIntent = new Intent();
                    resultIntent.putParcelableArrayListExtra("name_photo_path",
                            (ArrayList<? extends Parcelable>) selectedPhotos);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the complete item is enabled only while photos are selected
        if (hasSelectedPhotos) {
            // Item 0 is taken to be the complete entry, so it must stay first in
            // create_memoirs_action_menu.
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate. Without it, a camera result delivered to a
        // recreated activity would crop from a null source.
        outState.putParcelable("cameraOutputUri", cameraOutputUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatches on request code: 1 is the capture from openCamera, UCrop.REQUEST_CROP is
        // either crop path, and 2 and 3 return a path under TargetPhotoUri that is forwarded as
        // photoUriTag.
        switch (requestCode) {
            case 1:
                // Only a confirmed capture is cropped. A cancelled capture leaves the picker open.
                if (resultCode == RESULT_OK) {
                    // A crop of a camera shot is written to CropPictures, unlike the menu crop,
                    // which writes to public Pictures.
                    File sdcardTempFile = createImageFile(true);
                    if (sdcardTempFile == null) {
                        break;
                    }
                    UCrop.Options options = new UCrop.Options();
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setCompressionQuality(90);
                    options.setShowCropFrame(true);
                    options.setCropGridStrokeWidth(5);
                    options.setCropGridColor(Color.WHITE);
                    options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorAccent));//最上方 选中比例颜色
                    options.setAllowedGestures(UCropActivity.NONE, UCropActivity.NONE, UCropActivity.NONE);
                    if (!showProportion) {
                        options.setAspectRatioOptions(0,
                                new AspectRatio("", aspectX, aspectY));
                    } else {
                        options.setAspectRatioOptions(0,
                                new AspectRatio("", 1.0f, 1.0f),
                                new AspectRatio("", 2, 3),
                                new AspectRatio("", 3, 2),
                                new AspectRatio("", 3, 4),
                                new AspectRatio("", 4, 3));
                    }
                    UCrop.of(cameraOutputUri, Uri.fromFile(sdcardTempFile))
                            .withOptions(options)
                            .withMaxResultSize(outputX, outputY)
                            .start(this);
                }
                break;
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    final Uri resultUri = UCrop.getOutput(data);
                    Intent result = new Intent();
                    // In takePhoto mode the caller gets only the cropped file's path, whether the
                    // source was the camera or a picked photo.
                    if (takePhoto) {
                        result.putExtra("photoUriTag", resultUri.getPath());
                    } else {

                        // Asks the media scanner to index the cropped file, then replaces the
                        // selection with that one file, marked fileType 2.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                        MediaUpdateInfo mediaUpdateInfo = new MediaUpdateInfo();
                        mediaUpdateInfo.fileType = 2;
                        mediaUpdateInfo.filePath = resultUri.getPath();
                        selectedPhotos.clear();
                        selectedPhotos.add(mediaUpdateInfo);
                        result.putParcelableArrayListExtra("name_photo_path",
                                (ArrayList<? extends Parcelable>) ChoosePhotosActivity.this.selectedPhotos);
                    }
                    setResult(RESULT_OK, result);
                    finish();

                } else if (resultCode == UCrop.RESULT_ERROR) {
                    // A cancelled crop matches neither branch, so the picker stays open with the
                    // selection as it was.
                    Toast.makeText(this, UCrop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String photoPath = data.getStringExtra("TargetPhotoUri");
                    Intent result = new Intent();
                    result.putExtra("photoUriTag", photoPath);
                    setResult(RESULT_OK, result);
                    finish();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    String photoPath = data.getStringExtra("TargetPhotoUri");
                    Intent result = new Intent();
                    result.putExtra("photoUriTag", photoPath);
                    setResult(RESULT_OK, result);
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling request 3 goes straight back to the camera instead of returning
                    // to the grid.
                    openCamera();
                }
                break;
        }
    }

    /**
     * Stores the output file in cameraOutputUri before launching, so case 1 of onActivityResult
     * can crop it. If no camera app resolves, nothing is launched, but the file and the field are
     * still set.
     */
    private void openCamera() {
        File tmp = createImageFile(false);
        if (tmp == null) {
            return;
        }
        cameraOutputUri = Uri.fromFile(tmp);
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePicture.resolveActivity(getPackageManager()) != null) {
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT,
                    cameraOutputUri);
            startActivityForResult(takePicture, 1);
        }
    }

    @Override
    public void onTakePhotoClick() {
        this.requestPermission(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, new PermissionCallback() {
            @Override
            public void onGranted() {
                openCamera();
            }

            @Override
            public void onDenied(List<String> deniedList) {
            }
        });
    }

    @Override
    public void onSelectionAdded(List<MediaUpdateInfo> selected) {
        hasSelectedPhotos = true;
        invalidateOptionsMenu();
        selectedPhotos = selected;
    }

    @Override
    public void onSelectionRemoved(List<MediaUpdateInfo> selected) {

        // Only an empty selection disables complete. Removing one photo of several leaves the menu
        // as it is.
        if (selected.size() == 0) {
            hasSelectedPhotos = false;
            invalidateOptionsMenu();
        }
        selectedPhotos = selected;
    }

    /**
     * Puts the settings under the extra keys onCreate reads and starts the picker for a result,
     * delivered to the fragment's onActivityResult with the given request code. selected is cast
     * to ArrayList, so callers must pass one.
     */
    public static void startFromFragment(Fragment fragment,
                                         int request,
                                         int aspectX,
                                         int aspectY,
                                         int outputX,
                                         int outputY,
                                         boolean showProportion,
                                         List<MediaUpdateInfo> selected,
                                         boolean takePhoto,
                                         int photo_count) {
        Intent intent = new Intent(fragment.getActivity(), ChoosePhotosActivity.class);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("isShowProportion", showProportion);
        intent.putParcelableArrayListExtra("photoSelected", (ArrayList<? extends Parcelable>) selected);
        intent.putExtra("isTakePhoto", takePhoto);
        intent.putExtra("photo_count", photo_count);
        fragment.startActivityForResult(intent, request);
    }

    /**
     * Uses the same extras as startFromFragment. The context is cast to Activity, so it must be
     * one, and the result returns to that activity's onActivityResult.
     */
    public static void startFromActivity(Context activity,
                                         int request,
                                         int aspectX,
                                         int aspectY,
                                         int outputX,
                                         int outputY,
                                         boolean showProportion,
                                         List<MediaUpdateInfo> selected,
                                         boolean takePhoto,
                                         int photo_count) {
        Intent intent = new Intent(activity, ChoosePhotosActivity.class);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("isShowProportion", showProportion);
        intent.putParcelableArrayListExtra("photoSelected", (ArrayList<? extends Parcelable>) selected);
        intent.putExtra("isTakePhoto", takePhoto);
        intent.putExtra("photo_count", photo_count);
        ((Activity) activity).startActivityForResult(intent, request);
    }
}
