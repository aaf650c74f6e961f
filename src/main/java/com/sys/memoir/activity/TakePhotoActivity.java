/*
 * Hosts a TakePhotoFragment and relays its outcome. onPhotoConfirmed returns the photo's absolute
 * path in the take_photo extra with RESULT_OK and finishes; onRecordFinished finishes without
 * setting a result.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sys.memoir.R;
import com.sys.memoir.camera.TakePhotoFragment;

import java.io.File;

public class TakePhotoActivity extends BaseActivity implements View.OnClickListener, TakePhotoFragment.PhotoCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        if (savedInstanceState == null) {
            showCameraFragment();
        }
    }

    private void showCameraFragment() {
        TakePhotoFragment fragment = new TakePhotoFragment();
        // Added on a fresh start only: after a recreation the restored fragment stays.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onRecordFinished() {
        finish();
    }

    /**
     * Callers read the path from the take_photo string extra when the result is RESULT_OK.
     */
    @Override
    public void onPhotoConfirmed(File photoFile) {
        Intent intent = new Intent();
        intent.putExtra("take_photo", photoFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {

    }
}
