/*
 * Hosts the camera fragment and turns its finished shot into a cropped JPEG for the caller.
 * onCreate adds the fragment once, and the fragment reports back through
 * PhotoGraphFragment.Listener. onCancel closes the screen, while onPhotoTaken starts uCrop with
 * the captured file as source and a new temp file as destination. onActivityResult then receives
 * the crop outcome, has the media scanner index the result, and returns its absolute path under
 * the "take_photo" extra before finishing.
 */
package com.sys.memoir.photograph;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.sys.memoir.R;
import com.sys.memoir.activity.BaseActivity;
import com.sys.memoir.util.FileStorage;
import com.sys.memoir.util.FragmentUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoGraphActivity extends BaseActivity implements PhotoGraphFragment.Listener {
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onPhotoTaken(File photoFile) {

        Uri source = Uri.fromFile(photoFile);
        // Passing false puts the cropped output in the shared public Pictures directory rather
        // than the CropPictures folder. If creation fails, createImageFile has already shown a
        // toast, so the crop is simply not started.
        File desFile = createImageFile(false);
        if (desFile == null) {
            return;
        }
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setShowCropFrame(true);
        options.setCropGridStrokeWidth(5);
        options.setCropGridColor(Color.WHITE);

        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorAccent));
        options.setAllowedGestures(UCropActivity.NONE, UCropActivity.NONE, UCropActivity.NONE);

        // The first argument, 0, selects the first listed ratio (1:1) as the initial choice among
        // the five offered.
        options.setAspectRatioOptions(0,
                new AspectRatio("", 1, 1),
                new AspectRatio("", 2, 3),
                new AspectRatio("", 3, 2),
                new AspectRatio("", 3, 4),
                new AspectRatio("", 4, 3));
        // start(this) opens the crop screen for a result with UCrop.REQUEST_CROP, which
        // onActivityResult below handles.
        UCrop.of(source, Uri.fromFile(desFile))
        .withOptions(options)
        .start(this);
    }

    /**
     * The name is built from the current second plus a random part added by createTempFile, giving
     * e.g. JPEG_<date>_<time>_<digits>.jpg. With crop true the file goes under CropPictures inside
     * FileStorage's directory, which is created if absent. With false it goes to the public
     * Pictures directory.
     */
    private File createImageFile(boolean crop) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir;
        if (crop) {
            File cacheRootPath = new File(FileStorage.getStorageDir(this), "CropPictures");
            if (!cacheRootPath.exists()) {
                cacheRootPath.mkdirs();
            }
            storageDir = cacheRootPath;
        } else {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        // Null, with a message to the user, if the temp file cannot be created
        File image = null;
        try {
            // createTempFile inserts random digits between prefix and suffix, so two calls in the
            // same second still get distinct files. It throws IOException when the directory is
            // missing or not writable, which lands in the catch below.
            image = File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.create_image_failed, Toast.LENGTH_SHORT).show();
        }
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop result closes the screen. A cancelled crop matches neither
        // branch, so the camera screen stays open for another attempt.
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                final Uri resultUri = UCrop.getOutput(data);
                // The broadcast lets gallery apps find the newly written cropped file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                Intent intent = new Intent();
                // The output URI was built with Uri.fromFile, so its path is a plain filesystem
                // path.
                intent.putExtra("take_photo", new File(resultUri.getPath()).getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // uCrop carries the failure as a Throwable in the result intent. The screen stays
            // open.
            Toast.makeText(this, UCrop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_graph_activity);
        // After a configuration change the fragment manager restores the existing fragment into
        // contentFrame, so a new one is added only when none is found; this avoids stacking
        // duplicates.
        PhotoGraphFragment fragment = (PhotoGraphFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (fragment == null) {
            // Create the fragment
            fragment = PhotoGraphFragment.newInstance();
            FragmentUtils.addFragment(getSupportFragmentManager(), fragment, R.id.contentFrame);
        }
    }

}
