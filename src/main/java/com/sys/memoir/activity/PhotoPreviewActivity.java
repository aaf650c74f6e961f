/*
 * Shows an image given by URI, lets the user turn it by 90 degrees and crop it through the system
 * crop activity, then returns the chosen image URI to the caller. onCreate reads the source URI
 * and crop sizes from the intent and loads the image with Glide into the bitmap field, which
 * rotation and cropping then work on. Crops with request code 1 reload the result for more
 * editing. Request code 2 is used on confirm when isDoubleCrop is set, and it returns the crop at
 * once with result code 10. Rotation changes only the in-memory bitmap, which reaches a file only
 * through a later crop.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.sys.memoir.R;
import com.sys.memoir.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {
	private final ActivityHandler handler = new ActivityHandler(this);
	private Uri sourceUri;
	private ImageView imageView;
	/**
	 * A value of 0, the default when an extra is absent, makes createCropIntent leave that pair
	 * out.
	 */
	private int aspectX, aspectY, outputX, outputY;
	private boolean isDoubleCrop;
	/**
	 * Set only after a crop returns RESULT_OK; while null, confirm returns sourceUri.
	 */
	private Uri croppedUri;
	private Uri cropOutputUri;
	private Bitmap bitmap;

	private static class ActivityHandler extends Handler {
		private final WeakReference<PhotoPreviewActivity> activityRef;

		public ActivityHandler(PhotoPreviewActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PhotoPreviewActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_preview);
		Intent intent = getIntent();
		// The imageUri extra is required; every other extra has a default.
		sourceUri = Uri.parse(intent.getStringExtra("imageUri"));
		aspectX = intent.getIntExtra("aspectX", 0);
		aspectY = intent.getIntExtra("aspectY", 0);
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		isDoubleCrop = intent.getBooleanExtra("isDoubleCrop", false);

		imageView = (ImageView) findViewById(R.id.imageView);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		findViewById(R.id.rotate).setOnClickListener(this);
		findViewById(R.id.crop).setOnClickListener(this);
		// This target keeps the decoded bitmap, so until Glide delivers it, rotate and crop do
		// nothing.
		Glide.with(this).load(sourceUri).asBitmap().into(new BitmapImageViewTarget(imageView) {
			@Override
			protected void setResource(Bitmap resource) {
				bitmap = resource;
				super.setResource(resource);
			}
		});
	}

	private Intent createCropIntent(Bitmap bitmap, int aspectX, int aspectY, int outputX, int outputY) {
		// Null before the image has loaded, or when no file can be made for the crop.
		File output = null == bitmap ? null : createImageFile();
		if (null == output) {
			return null;
		}
		// The crop app writes its output to this file through EXTRA_OUTPUT. onActivityResult takes
		// it as croppedUri, for both request codes, only once the crop has succeeded.
		cropOutputUri = Uri.fromFile(output);
		// The crop activity reads from this media store copy of the current bitmap, so rotations
		// made in memory are part of what gets cropped.
		String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.parse(path), "image/*");
		intent.putExtra("crop","true");
		intent.putExtra("scale", true);
		// A pair is sent only when both values are nonzero; for example, 16 and 0 sends neither.
		if (aspectX != 0 && aspectY != 0) {
			intent.putExtra("aspectX", aspectX);
			intent.putExtra("aspectY", aspectY);
		}
		if (outputX != 0 && outputY != 0) {
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
		}
		intent.putExtra("circleCrop", "");
		// Without returned data the result exists only in the output file.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		return intent;
	}

	private File createImageFile() {
		// createTempFile adds its own random part after this prefix, so two crops within the same
		// second still get distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = FileStorage.getStorageDir(this);
		// Null, with a message to the user, if the temp file can't be created
		File image = null;
		try {
			// 用前缀、后缀名和路径名创建一个空文件
			image = File.createTempFile(imageFileName, ".jpg",storageDir );
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.create_image_failed, Toast.LENGTH_SHORT).show();
		}
		return image;
	}
	/**
	 * Rotating by 90 swaps the sides, so an 800x600 bitmap becomes 600x800; the true flag filters
	 * the resampled pixels.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		//创建新的图片
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled crop leaves croppedUri as it was, so an earlier crop or the source stays the
		// answer.
		if (resultCode == RESULT_OK) {
			croppedUri = cropOutputUri;
			switch (requestCode) {
				case 1:
					//循环裁剪
					Glide.with(this).load(croppedUri).asBitmap().into(new BitmapImageViewTarget(imageView) {
						@Override
						protected void setResource(Bitmap resource) {
							bitmap = resource;
							super.setResource(resource);
						}
					});
					break;
				case 2:
					Intent intent=new Intent();
					intent.putExtra("TargetPhotoUri", croppedUri.toString());
					// The result code is 10, not RESULT_OK, so the caller must test for 10 to read
					// TargetPhotoUri.
					setResult(10, intent);
					this.finish();
					break;
				default:
					break;
			}
		}

	}
	@Override
	public void onBackPressed() {
		// Both the cancel button and the back key end here with no result data.
		setResult(BaseActivity.RESULT_CANCELED);
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_btn:
				onBackPressed();
				break;
			case R.id.confirm_btn:
				// With double crop, confirm always runs one more crop at the requested aspect and
				// size, even after free crops made with the crop button.
				if (isDoubleCrop) {
					Intent cropIntent = createCropIntent(bitmap, aspectX, aspectY, outputX, outputY);
					if (null != cropIntent) {
						startActivityForResult(cropIntent, 2);
					}
				} else {
					Intent intent=new Intent();
					if (null!=croppedUri) {
						intent.putExtra("TargetPhotoUri", croppedUri.toString());
					}
					else {
						intent.putExtra("TargetPhotoUri", sourceUri.toString());

					}
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			case R.id.crop:
				Intent cropIntent = createCropIntent(bitmap, 0, 0, 0, 0);
				if (null != cropIntent) {
					startActivityForResult(cropIntent, 1);
				}
				break;
			case R.id.rotate:
				if (null != bitmap) {
					// Each tap adds another quarter turn, so four taps bring the image back to
					// where it started.
					bitmap = rotateBitmap(bitmap, 90);
					imageView.setImageBitmap(bitmap);
				}
				break;
			default:
				break;
		}
	}
}
