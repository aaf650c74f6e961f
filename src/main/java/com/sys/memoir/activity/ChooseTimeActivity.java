/*
 * Collects a date for a memoir event and sends the event, with any attached media, to the server
 * as a create or an update. The menu's complete action first lists every attached item. Items that
 * already have a server id are collected directly. Photos, videos and audio each get an upload
 * token and are then uploaded. When the shared uploadedResourceIds list holds one id per attached
 * item, the event request is sent with those ids. Failures reset the progress dialog and the
 * complete item through showFailure, so the user can try again.
 */
package com.sys.memoir.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.sys.memoir.R;
import com.sys.memoir.customview.DateSelectorDialog;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.sys.memoir.data.bean.QNToken;
import com.sys.memoir.data.bean.QNUploadInfo;
import com.sys.memoir.eventinfo.EventInfoActivity;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.http.GetQnTokenPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.util.BitmapSampler;
import com.sys.memoir.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择日期页面，包含上传照片视频音频和选择日期以及确定按钮等功能
 */
public class ChooseTimeActivity extends BaseActivity implements TextWatcher, View.OnClickListener, DateSelectorDialog.OnDateSelectedListener {
    /**
     * Content type for the JSON bodies built by createEvent and updateEvent.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Media attached to the event, taken from the launching intent; its size is the count that
     * uploadedResourceIds must reach before the event request is sent.
     */
    private ArrayList<MediaUpdateInfo> mediaUpdateInfoList;
    /**
     * Server ids gathered so far, from items that already have one and from finished uploads. Ids
     * from uploads are added in the order the uploads finish, not in list order.
     */
    private List<String> uploadedResourceIds = new ArrayList<>();
    /**
     * 0 creates a new event; 1 and 2 update an existing one. The value also decides which screen
     * opens after a successful update.
     */
    private int eventType;
    private String accessToken;
    private String eventId;
    private String personId;
    /**
     * Menu kept by onPrepareOptionsMenu so that callbacks can enable or disable the complete item
     * at index 0.
     */
    private Menu menu;
    /**
     * True once the time text is non-empty; read by onPrepareOptionsMenu to enable the complete
     * item.
     */
    private boolean hasContent;

    private TextView timeTextView;
    /**
     * 0 means no date has been chosen; 1 to 4 select decade, year, year and month, or full date,
     * both for the shown text and for the keys in the request.
     */
    private int timeType = 0;
    /**
     * Date fields from the dialog or the intent; index 0 is always read, and indexes 1 and 2 are
     * read only for types 3 and 4.
     */
    private String[] dateParts;

    private String title;
    private String content;


    /**
     * Sends one token request per item that needs uploading, without waiting for the previous one.
     * Each upload then finishes on its own in uploadFile, which checks the shared count.
     */
    private void uploadMediaList() {
        for (MediaUpdateInfo mediaUpdateInfo : mediaUpdateInfoList) {
            File file = new File(mediaUpdateInfo.filePath);
            String fileName = file.getName();
            // The extension is the text after the last dot, and only when that dot is not the
            // first character. "clip.mp4" gives "mp4", while ".nomedia" and "clip" both leave ext
            // null, so the default for the type is used.
            int index = fileName.lastIndexOf('.');
            String ext = null;
            if (index > 0) {
                ext = fileName.substring(index + 1);
            }
            // Items of type 22, 11 and 33 already carry a server id, so they count as uploaded
            // without a token request. If every item is of these types, updateEvent is reached
            // from here whatever the eventType.
            if (mediaUpdateInfo.fileType == 22) {
                // An already uploaded item also sets the event and person ids that updateEvent
                // will send.
                eventId = mediaUpdateInfo.eventId;
                personId = mediaUpdateInfo.personId;
                uploadedResourceIds.add(mediaUpdateInfo.id);
                if (uploadedResourceIds.size() == mediaUpdateInfoList.size()) {
                    updateEvent(uploadedResourceIds);
                }
            } else if (mediaUpdateInfo.fileType == 11) {
                eventId = mediaUpdateInfo.eventId;
                personId = mediaUpdateInfo.personId;
                uploadedResourceIds.add(mediaUpdateInfo.id);
                if (uploadedResourceIds.size() == mediaUpdateInfoList.size()) {
                    updateEvent(uploadedResourceIds);
                }
            } else if (mediaUpdateInfo.fileType == 33) {
                eventId = mediaUpdateInfo.eventId;
                personId = mediaUpdateInfo.personId;
                uploadedResourceIds.add(mediaUpdateInfo.id);
                if (uploadedResourceIds.size() == mediaUpdateInfoList.size()) {
                    updateEvent(uploadedResourceIds);
                }
            } else if (mediaUpdateInfo.fileType == 2) {
                // A photo whose stored orientation is not upright is rotated and written at quality
                // 100 to a copy of the same name in the cache directory before upload, so the user's
                // own file stays as it is.
                int degree = BitmapSampler.readPictureDegree(mediaUpdateInfo.filePath);
                if (degree != 0) {
                    Matrix m = new Matrix();
                    m.preRotate(degree);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode only reads the image size, so that a sample size can be
                    // chosen before any pixels are loaded.
                    options.inJustDecodeBounds = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    BitmapFactory.decodeFile(mediaUpdateInfo.filePath, options);
                    // Keeps the decoded bitmap near 1080 by 1920 so that a large photo is not
                    // loaded at full size before it is rotated.
                    options.inSampleSize = BitmapSampler.calculateInSampleSize(options, 1080, 1920, true);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(mediaUpdateInfo.filePath, options);
                    // Applies the rotation from the stored orientation and builds a new upright
                    // bitmap from the decoded one.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    CommonUtils.saveBitmap(bitmap, new File(getCacheDir(), fileName).getPath(), 100);
                    File dest = new File(getCacheDir(), fileName);
                    if (TextUtils.isEmpty(ext)) {
                        ext = "jpg";
                    }
                    // The cached copy is uploaded under the original file name's extension, or
                    // "jpg" when the name has none.
                    requestQnToken(dest, 2, ext);
                } else {
                    if (TextUtils.isEmpty(ext)) {
                        ext = "jpg";
                    }
                    requestQnToken(file, 2, ext);
                }

            } else if (mediaUpdateInfo.fileType == 1) {
                // A video with no extension is declared as "mp4", and an audio file as "aac"
                // below. Only the requested extension changes; the file is sent as it is.
                if (TextUtils.isEmpty(ext)) {
                    ext = "mp4";
                }
                requestQnToken(file, 1, ext);
            } else if (mediaUpdateInfo.fileType == 3) {
                if (TextUtils.isEmpty(ext)) {
                    ext = "aac";
                }
                requestQnToken(file, 3, ext);
            }
        }
    }


    /**
     * Opens the screen to edit an existing event, passing its id, its current date type and its
     * date parts so the time field starts filled in.
     */
    public static void startWithTime(Context context, String title, String content, int eventType, String personId, String eventId, int timeType, String[] date, List<MediaUpdateInfo> mediaUpdateInfoList) {
        Intent intent = new Intent(context, ChooseTimeActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", content);
        intent.putExtra("eventType", eventType);
        intent.putExtra("personId", personId);
        intent.putExtra("eventId", eventId);
        intent.putExtra("timeType", timeType);
        intent.putExtra("date", date);
        intent.putParcelableArrayListExtra("mediaUpdateInfoList", (ArrayList<? extends Parcelable>) mediaUpdateInfoList);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a new event. No event id or date is passed, so the time field starts
     * empty.
     */
    public static void start(Context context, String title, String content, int eventType, String personId, List<MediaUpdateInfo> mediaUpdateInfoList) {
        Intent intent = new Intent(context, ChooseTimeActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", content);
        intent.putExtra("eventType", eventType);
        intent.putExtra("personId", personId);
        intent.putParcelableArrayListExtra("mediaUpdateInfoList", (ArrayList<? extends Parcelable>) mediaUpdateInfoList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_time);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
        toolbarTitle.setText("选择时间");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // 获取访问令牌
        SharedPreferences sp = getSharedPreferences("sysMemoirs", MODE_PRIVATE);
        // Every server call sends this value after "Bearer ".
        accessToken = sp.getString("accessToken", "");

        timeTextView = (TextView) findViewById(R.id.time);
        timeTextView.addTextChangedListener(this);
        findViewById(R.id.choose_time).setOnClickListener(this);

        // Starts each screen instance with no collected ids.
        uploadedResourceIds.clear();

        Intent intent = getIntent();
        // With the default of -1 neither branch below runs, so no media list, event id or date is
        // read.
        eventType = intent.getIntExtra("eventType", -1);
        personId = intent.getStringExtra("personId");
        title = intent.getStringExtra("Title");
        content = intent.getStringExtra("Content");

        if (eventType == 0) {
            mediaUpdateInfoList = intent.getParcelableArrayListExtra("mediaUpdateInfoList");
        } else if (eventType == 1 || eventType == 2) {
            eventId = intent.getStringExtra("eventId");
            timeType = intent.getIntExtra("timeType", 0);
            dateParts = intent.getStringArrayExtra("date");
            mediaUpdateInfoList = intent.getParcelableArrayListExtra("mediaUpdateInfoList");

            // Setting the text here fires afterTextChanged, which sets hasContent and enables the
            // complete item without a new choice being made. For example, timeType 3 with parts
            // {"1998","05"} shows "1998年05月".
            if (timeType != 0 && dateParts != null) {
                switch (timeType) {
                    case 1:
                        timeTextView.setText(dateParts[0] + "年代");
                        break;

                    case 2:
                        timeTextView.setText(dateParts[0] + "年");
                        break;

                    case 3:
                        timeTextView.setText(dateParts[0] + "年" + dateParts[1] + "月");
                        break;

                    case 4:
                        timeTextView.setText(dateParts[0] + "年" + dateParts[1] + "月" + dateParts[2] + "日");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_memoirs_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Index 0 is taken to be the complete item of the inflated menu.
        if (hasContent) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and complete are handled here; any other item goes to the superclass and returns
        // its result.
        boolean isSelectOk = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;


            case R.id.complete:
                progressDialog.setMessage(getResources().getString(R.string.upload_new_event));
                progressDialog.show();
                // Disabling the item stops a second tap from sending the same event twice. The
                // progress dialog is dismissed only in the create or update callbacks, or by a
                // failed step, which enables the item again.
                menu.getItem(0).setEnabled(false);
                // A send after a failed one counts its ids from zero again.
                uploadedResourceIds.clear();
                // With no media, the event request is sent at once with null ids, so the body
                // carries no resourceIds key.
                if (eventType == 0) {
                    if (mediaUpdateInfoList.size() > 0) {
                        uploadMediaList();
                    } else {
                        createEvent(null);
                    }
                } else if (eventType == 1 || eventType == 2) {
                    if (mediaUpdateInfoList.size() > 0) {
                        uploadMediaList();
                    } else {
                        updateEvent(null);
                    }
                }
                break;

            default:
                isSelectOk = super.onOptionsItemSelected(item);
        }
        return isSelectOk;
    }

    /**
     * Asks the server for an upload key and token for a file of the given type and extension. The
     * response is handled on the main thread and passes the file on to uploadFile, while a failed
     * or rejected request goes to showFailure.
     */
    private void requestQnToken(final File file, final int contentType, String ext) {
        RxHelper.getDefault().getQNToken("Bearer " + accessToken, new GetQnTokenPara(contentType, ext)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<QNToken>() {
                    @Override
                    public void accept(QNToken qnToken) throws Exception {
                        if (qnToken.success) {
                            uploadFile(new QNUploadInfo(qnToken.data.uploadKey, qnToken.data.uploadToken, file));
                        } else {
                            showFailure(qnToken.msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showFailure(throwable.getMessage());
                    }
                });
    }


    /**
     * Called by DateSelectorDialog with the chosen type and parts. The text set here fires
     * afterTextChanged, so a real choice enables the complete item. The default case clears the
     * text, which disables it.
     */
    @Override
    public void onSelected(int timeType, String[] date) {
        this.dateParts = date;
        this.timeType = timeType;
        timeTextView.setHint("");

        switch (timeType) {
            case 1:
                timeTextView.setText(date[0] + "年代");
                break;

            case 2:
                timeTextView.setText(date[0] + "年");
                break;

            case 3:
                timeTextView.setText(date[0] + "年" + date[1] + "月");
                break;

            case 4:
                timeTextView.setText(date[0] + "年" + date[1] + "月" + date[2] + "日");
                break;

            default:
                timeTextView.setText("");
        }

    }

    /**
     * Uploads one file with the key and token from requestQnToken. On success it reads the new
     * resource id from the "data.id" field of the response and adds it to the shared list. The
     * upload that brings the list size to the size of the media list triggers the create or
     * update.
     */
    public void uploadFile(final QNUploadInfo qnUploadInfo) {
        UploadManager uploadManager = RxHelper.uploadManager();
        uploadManager.put(qnUploadInfo.file, qnUploadInfo.key, qnUploadInfo.token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        if (info.isOK()) {
                            try {
                                JSONObject resObj = res.getJSONObject("data");
                                String id = resObj.getString("id");
                                uploadedResourceIds.add(id);
                                //all files uploaded!
                                if (uploadedResourceIds.size() == mediaUpdateInfoList.size()) {
                                    if (eventType == 0) {
                                        createEvent(uploadedResourceIds);
                                    } else if (eventType == 1 || eventType == 2) {
                                        updateEvent(uploadedResourceIds);
                                    }
                                    // Emptied after the event request is started, so ids from this
                                    // send are not counted in a later one.
                                    uploadedResourceIds.clear();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showFailure(getString(R.string.error));
                            }
                        } else {
                            showFailure(getString(R.string.error));
                        }
                        // Logs the key, response info and body for every upload, whether it
                        // succeeded or failed.
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                    }
                }, null);
    }

    /**
     * Builds the JSON body for a new event from the person id, the chosen date, the title, the
     * content and the optional resource ids, then posts it.
     */
    public void createEvent(List<String> mediaInfoList) {

        JSONObject entity = new JSONObject();
        try {
            entity.put("personId", personId);
            // The date type is always sent. Only the date key that matches it is added, so type 0
            // sends no date field.
            entity.put("eventDateType", timeType);
            if (timeType == 1) {
                entity.put("eventDecade", dateParts[0]);
            } else if (timeType == 2) {
                entity.put("eventYear", dateParts[0]);
            } else if (timeType == 3) {
                // The month value is the year and month joined without a separator: "1998" and
                // "05" give "199805". A full date is joined with dashes, as in "1998-05-20".
                entity.put("eventMonth", dateParts[0] + dateParts[1]);
            } else if (timeType == 4) {
                entity.put("eventDate", dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2]);
            }
            entity.put("eventTitle", title);
            entity.put("eventContent", content);
            // A null list leaves out resourceIds. An empty list would send an empty array.
            if (mediaInfoList != null) {
                JSONArray imageArray = new JSONArray();
                for (int i = 0; i < mediaInfoList.size(); i++) {
                    imageArray.put(mediaInfoList.get(i));
                }
                entity.put("resourceIds", imageArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, entity.toString());

        RxHelper.getDefault().addEvent("Bearer " + accessToken, body).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResult>() {
                    @Override
                    public void accept(HttpResult httpResult) throws Exception {
                        // The dialog closes before the result is checked, so it is gone in both
                        // the success and the failure branches.
                        dismissProgressDialog();
                        if (httpResult.success) {
                            // Posts the result on the default EventBus for any subscriber, then
                            // opens the event list with no person filter.
                            EventBus.getDefault().post(httpResult);
                            EventListsActivity.start(ChooseTimeActivity.this, accessToken, null);
                        } else {
                            showFailure(String.valueOf(httpResult.msg));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        Toast.makeText(ChooseTimeActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        menu.getItem(0).setEnabled(true);
                    }
                });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty time text counts as content. Rebuilding the menu reruns
        // onPrepareOptionsMenu, which enables or disables the complete item to match.
        hasContent = (s.length() > 0);
        invalidateOptionsMenu();
    }

    /**
     * Builds the same body as createEvent plus the eventId, which comes from the intent or from an
     * already uploaded media item, and posts it as an update.
     */
    public void updateEvent(List<String> mediaInfoList) {

        JSONObject entity = new JSONObject();
        try {
            entity.put("personId", personId);
            entity.put("eventId", eventId);
            entity.put("eventDateType", timeType);
            if (timeType == 1) {
                entity.put("eventDecade", dateParts[0]);
            } else if (timeType == 2) {
                entity.put("eventYear", dateParts[0]);
            } else if (timeType == 3) {
                entity.put("eventMonth", dateParts[0] + dateParts[1]);
            } else if (timeType == 4) {
                entity.put("eventDate", dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2]);
            }
            entity.put("eventTitle", title);
            entity.put("eventContent", content);
            if (mediaInfoList != null) {
                JSONArray imageArray = new JSONArray();
                for (int i = 0; i < mediaInfoList.size(); i++) {
                    imageArray.put(mediaInfoList.get(i));
                }
                entity.put("resourceIds", imageArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, entity.toString());

        RxHelper.getDefault().updateEvent("Bearer " + accessToken, body).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResult>() {
                    @Override
                    public void accept(HttpResult httpResult) throws Exception {
                        dismissProgressDialog();
                        if (httpResult.success) {
                            EventBus.getDefault().post(httpResult);
                            // After an update, type 1 opens the event detail screen in update mode
                            // and type 2 opens the event list filtered by this person.
                            if (eventType == 1) {
                                EventInfoActivity.startForUpdate(ChooseTimeActivity.this, true);
                            } else if (eventType == 2) {
                                EventListsActivity.start(ChooseTimeActivity.this, accessToken, personId);
                            }

                        } else {
                            showFailure(String.valueOf(httpResult.msg));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        Toast.makeText(ChooseTimeActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        menu.getItem(0).setEnabled(true);
                    }
                });
    }

    /**
     * A failed step ends the send: the progress dialog closes, the message shows, and the complete
     * item is enabled again so the user can send once more.
     */
    private void showFailure(String msg) {
        dismissProgressDialog();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        menu.getItem(0).setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Opens the date dialog on the current type and parts, so a previous choice is shown
        // again. Its result comes back through onSelected.
        DateSelectorDialog.newInstance(timeType, dateParts).show(getSupportFragmentManager(), "");
    }
}
