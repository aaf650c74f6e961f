/*
 * Collects a surname, given name, birth date and optional cover photo, then creates a memoir
 * record on the server. The text watchers and the birthday dialog callback each set one of three
 * flags. onPrepareOptionsMenu enables the complete item only when all three are true. Tapping
 * complete disables that item. With a photo, it first fetches an upload token, uploads the file
 * with UploadManager and takes the resource id from the reply; without one, it submits straight
 * away with an empty resource id. Failures dismiss the progress dialog and call
 * invalidateOptionsMenu so the item is enabled again, while success posts the result on EventBus,
 * opens the event list and finishes.
 */
package com.sys.memoir.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.sys.memoir.R;
import com.sys.memoir.customview.BirthdaySelectorDialog;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.data.bean.QNToken;
import com.sys.memoir.data.bean.QNUploadInfo;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.http.GetQnTokenPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.util.PermissionCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建回忆录界面
 */
public class CreateMemoirsActivity extends BaseActivity implements View.OnClickListener,
        BirthdaySelectorDialog.OnBirthdaySelectedListener {
    private EditText surnameEdit;
    private EditText nameEdit;
    private TextView birthdayView;
    private ImageView coverView;
    private Menu menu;

    /**
     * These flags are read by onPrepareOptionsMenu, and the complete item stays disabled until all
     * three are true.
     */
    private boolean surnameFilled;
    private boolean nameFilled;
    private boolean birthdaySelected;

    /**
     * Set by the picker result in onActivityResult. Null means no cover was chosen, and then the
     * complete action skips the upload step entirely.
     */
    private String photoPath;

    /**
     * Read from the "token" extra that start puts in. Every request in this screen sends it as
     * "Bearer " followed by this value.
     */
    private String authToken;

    /**
     * Stored together with birthdayParts by onSelected. submitMemoir uses it to choose which birth
     * fields to send; it stays 0, so no birth fields are sent, until a date is picked.
     */
    private int birthDateType;

    private String[] birthdayParts;

    /**
     * Content type of the JSON body built in submitMemoir.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * 启动本活动
     *
     * @param context 上下文
     * @param token   token
     */
    public static void start(Context context, String token) {
        Intent intent = new Intent(context, CreateMemoirsActivity.class);
        // onCreate reads this extra back into authToken.
        intent.putExtra("token", token);
        context.startActivity(intent);
    }

    /**
     * Shared by both name fields; the id of the watched view decides which flag is updated. Length
     * is checked before trimming, so a field holding only spaces counts as filled.
     */
    class SurnameNameWatcher implements TextWatcher {
        private View view;

        public SurnameNameWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.surname:
                    surnameFilled = s.length() > 0;
                    break;
                case R.id.name:
                    nameFilled = s.length() > 0;
                    break;
                default:
                    break;
            }

            // Re-runs onPrepareOptionsMenu so the enabled state of the complete item follows the
            // new flags.
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_memoirs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.my_toolbar_title)).setText("回想录");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);     // Sets the Toolbar to act as the ActionBar for this Activity window. support
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read before initViews. If the extra is absent, authToken stays null.
            authToken = intent.getStringExtra("token");
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_memoirs_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                handled = true;
                break;
            case R.id.complete:
                progressDialog.setMessage(getResources().getString(R.string.create_memoir));
                progressDialog.show();

                // Disabled at once so a second tap cannot start another submission. The failure
                // handlers re-enable it through invalidateOptionsMenu, and success finishes the
                // screen. Index 0 is the complete item, and menu is the instance saved by
                // onPrepareOptionsMenu.
                menu.getItem(0).setEnabled(false);

                if (photoPath != null) {
                    File file = new File(photoPath);
                    String filename = file.getName();
                    String fileExtension = null;
                    // The extension is the text after the last dot, but only when that dot is not
                    // the first character. For example, "cover.jpg" gives "jpg", while ".jpg" or
                    // "cover" leave it null.
                    int pointIndex = filename.lastIndexOf('.');

                    if (pointIndex > 0) {
                        fileExtension = filename.substring(pointIndex + 1);
                    }

                    uploadPhoto(file, 2, fileExtension);
                } else {
                    // With no photo the upload is skipped, and the empty resource id is left out
                    // of the request body by submitMemoir.
                    submitMemoir(authToken, "", surnameEdit.getText().toString().trim(),
                            nameEdit.getText().toString().trim());
                }

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (surnameFilled && nameFilled && birthdaySelected) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }

        // Kept so that onOptionsItemSelected can disable the complete item right after a tap.
        this.menu = menu;

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.memoirs_cover:
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};

                // The picker opens only once both camera and storage permissions are granted. A
                // denial leaves the screen unchanged.
                requestPermission(permissions, new PermissionCallback() {

                    @Override
                    public void onGranted() {
                        ChoosePhotosActivity.startFromActivity(CreateMemoirsActivity.this, 1, 5,
                                2, 0, 0, false, null, true, 1);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                        // Not to do anything
                    }
                });
                break;
            case R.id.birthday:
                BirthdaySelectorDialog selectorDialog = new BirthdaySelectorDialog();
                // The chosen date arrives in onSelected, which this activity implements for the
                // dialog's listener.
                selectorDialog.show(getSupportFragmentManager(), "");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Request code 1 is the cover picker. The path comes from the "photoUriTag"
                    // extra and replaces any earlier choice; a cancelled pick keeps the previous
                    // photoPath.
                    photoPath = data.getStringExtra("photoUriTag");
                    Glide.with(this)
                            .load(photoPath)
                            .crossFade()
                            .into(coverView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 返回生日
     *
     * @param type  出生日期显示类型
     * @param value value[0]存储年份，value[1]存储月份，value[2]存储几号
     */
    @Override
    public void onSelected(int type, String[] value) {
        // Both are stored even for an unknown type, so submitMemoir sees whatever type arrived.
        // For example, type 3 with {"1950", "3", ...} shows "1950年3月".
        birthdayParts = value;
        birthDateType = type;

        switch (type) {
            case 2:
                birthdayView.setText(value[0] + "年");
                break;
            case 3:
                birthdayView.setText(value[0] + "年" + value[1] + "月");
                break;
            case 4:
                birthdayView.setText(value[0] + "年" + value[1] + "月" + value[2] + "日");
                break;
            default:
                // Any other type clears the label and the flag, so the complete item turns off
                // again.
                birthdayView.setText("");
                birthdaySelected = false;
                invalidateOptionsMenu();
                return;
        }

        birthdaySelected = true;
        invalidateOptionsMenu();
    }

    private void initViews() {
        surnameEdit = (EditText) findViewById(R.id.surname);
        nameEdit = (EditText) findViewById(R.id.name);
        surnameEdit.addTextChangedListener(new SurnameNameWatcher(surnameEdit));
        nameEdit.addTextChangedListener(new SurnameNameWatcher(nameEdit));

        birthdayView = (TextView) findViewById(R.id.birthday);
        birthdayView.setOnClickListener(this);

        coverView = (ImageView) findViewById(R.id.memoirs_cover);
        // A mask colour is tinted over the cover, and default_cover shows until a photo is picked.
        coverView.setColorFilter(ContextCompat.getColor(this, R.color.maskColor));
        Glide.with(this)
                .load(R.drawable.default_cover)
                .crossFade()
                .into(coverView);
        coverView.setOnClickListener(this);
    }

    /**
     * The token request runs off the main thread and its result is handled on the main thread. If
     * success is false or the request fails, the progress dialog is dismissed and the reason shown.
     */
    private void uploadPhoto(final File file, int uploadType, String fileExtension) {
        // Add subscription
        RxHelper.getDefault().getQNToken("Bearer " + authToken,
                new GetQnTokenPara(uploadType, fileExtension))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<QNToken>() {

                    @Override
                    public void accept(QNToken qnToken) throws Exception {
                        // The file comes from the outer call. Together with the key and token from
                        // this reply, it goes into uploadToQiniu, which carries the chain on to
                        // submitMemoir.
                        if (qnToken.success) {
                            // Get the QN upload information
                            QNUploadInfo uploadInfo = new QNUploadInfo(qnToken.data.uploadKey,
                                    qnToken.data.uploadToken, file);
                            uploadToQiniu(uploadInfo);
                        } else {
                            dismissProgressDialog();
                            // Re-enables the complete item disabled in onOptionsItemSelected,
                            // since the three flags are still true.
                            invalidateOptionsMenu();
                            Toast.makeText(CreateMemoirsActivity.this, qnToken.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        invalidateOptionsMenu();
                        Toast.makeText(CreateMemoirsActivity.this, throwable.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Key and token come from the token response. The memoir is submitted only when the upload is
     * OK and the response has data.id; otherwise the failure is shown.
     */
    public void uploadToQiniu(QNUploadInfo uploadInfo) {
        // Generate UploadManager
        UploadManager uploadManager = RxHelper.uploadManager();
        // Start to upload file
        uploadManager.put(uploadInfo.file, uploadInfo.key, uploadInfo.token,
                new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (info.isOK()) {
                            try {
                                // A missing data object or id throws JSONException and is handled
                                // like a failed upload.
                                JSONObject dataObj = response.getJSONObject("data");
                                String resourceId = dataObj.getString("id");

                                // 提交创建的回忆录
                                submitMemoir(authToken, resourceId,
                                        surnameEdit.getText().toString().trim(),
                                        nameEdit.getText().toString().trim());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissProgressDialog();
                                invalidateOptionsMenu();
                                Toast.makeText(CreateMemoirsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            dismissProgressDialog();
                            invalidateOptionsMenu();
                            Toast.makeText(CreateMemoirsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, null);
    }

    private void submitMemoir(final String authToken, String resourceId, final String surname,
                              final String name) {
        // The body always has surname, name and haveMemoir set to 1. Which birth fields are added
        // depends on birthDateType.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("surname", surname);
            jsonObject.put("name", name);
            jsonObject.put("haveMemoir", 1);

            switch (birthDateType) {
                case 2:
                    jsonObject.put("birthDateType", birthDateType);
                    jsonObject.put("birthYear", birthdayParts[0]);
                    break;
                case 3:
                    jsonObject.put("birthDateType", birthDateType);
                    // Year and month are joined without a separator, so {"1950", "03"} becomes
                    // "195003".
                    jsonObject.put("birthMonth", birthdayParts[0] + birthdayParts[1]);
                    break;
                case 4:
                    jsonObject.put("birthDateType", birthDateType);
                    // For example, {"1950", "03", "12"} becomes "1950-03-12".
                    jsonObject.put("birthday", birthdayParts[0] + "-" + birthdayParts[1] + "-" +
                            birthdayParts[2]);
                    break;
                default:
                    break;
            }

            // Empty when no photo was uploaded, so the key is left out.
            if (!TextUtils.isEmpty(resourceId)) {
                jsonObject.put("resourceId", resourceId);
            }
        } catch (JSONException e) {
            // A JSONException is only printed; the request still goes out with the fields added
            // before it.
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());

        RxHelper.getDefault().addPersonInfo("Bearer " + authToken, requestBody)
                .compose(RxHelper.<MemoirsList>handResult())
                .subscribe(new Consumer<MemoirsList>() {

                    @Override
                    public void accept(MemoirsList memoirsList) throws Exception {
                        dismissProgressDialog();

                        // Posting the created list reaches other EventBus subscribers before this
                        // screen closes. The personId from the reply then opens the event list.
                        EventBus.getDefault().post(memoirsList);

                        // 启动活动列表
                        EventListsActivity.start(CreateMemoirsActivity.this, authToken,
                                memoirsList.personId);

                        finish();
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the error text is shown and the complete item enabled again.
                        dismissProgressDialog();
                        // Since the three flags are unchanged, this enables the complete item
                        // again so the user can retry.
                        invalidateOptionsMenu();
                        Toast.makeText(CreateMemoirsActivity.this, throwable.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
