/*
 * Lets the user edit one person's profile: the avatar, the cover photo, the surname, the given
 * name and the birthday, or delete the person. Edits stay local until the complete menu item is
 * tapped. Each picked photo then goes through two steps: a server call returns an upload key and
 * token, and the file is put to Qiniu storage with them. Once every pending photo has an id, a
 * single JSON update is posted. The modified flag, the photos list and the birthday fields are
 * shared state. The pick, picker and dialog callbacks fill them, and the submit step reads them.
 */
package com.sys.memoir.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.sys.memoir.R;
import com.sys.memoir.customview.BirthdaySelectorDialog;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.PermissionCallback;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.data.bean.QNToken;
import com.sys.memoir.data.bean.QNUploadInfo;
import com.sys.memoir.http.DeleteMemoirPara;
import com.sys.memoir.http.GetQnTokenPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterInformationActivity
        extends BaseActivity implements View.OnClickListener, BirthdaySelectorDialog.OnBirthdaySelectedListener {
    /**
     * Also serves as the intent extra key for the person, so start and onCreate must use the same
     * key.
     */
    private static final String TAG = CharacterInformationActivity.class.getSimpleName();

    private ImageView avatarView;

    private ImageView coverView;

    private TextView surnameView;

    private TextView nameView;

    private TextView birthdayView;

    /**
     * The saved profile as passed in. It is never changed here, and submitPersonInfo compares
     * edits against it to send only changed names.
     */
    private PersonInfo.DataBean person;

    /**
     * Local photos waiting to upload. onActivityResult keeps at most one entry per type, so the
     * list holds zero to two items. It stays null until a photo is picked, and null makes the
     * complete action skip uploading.
     */
    private List<PhotoEntry> photos;

    /**
     * Collects server ids from finished uploads. Each tap on complete starts a new list, so ids of
     * an earlier, failed attempt are not counted.
     */
    private List<ResourceInfo> uploadedResources;

    /**
     * Drives whether the complete menu item is enabled. Every change calls invalidateOptionsMenu
     * so onPrepareOptionsMenu re-reads it.
     */
    private boolean modified;

    /**
     * Raw token. Requests send it as a "Bearer " header, and the update body also carries it
     * unprefixed under "token".
     */
    private String authorization;

    /**
     * Stays 0 until the birthday picker returns a type. submitPersonInfo treats 0 as "unchanged"
     * and falls back to the saved type.
     */
    private int birthDateType;

    /**
     * Year, month and day strings, as many as the birthday type uses. formatBirthday fills them
     * from the saved birthday, the picker replaces them, and they seed the picker and build the
     * submitted birthday fields.
     */
    private String[] birthParts;

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    class PhotoEntry {
        String path;
        /**
         * 照片的类型：  1表示头像，2表示封面
         */
        int type;

        public PhotoEntry(String path, int type) {
            this.path = path;
            this.type = type;
        }
    }

    /**
     * Pairs a server resource id with the same 1 = avatar, 2 = cover code as PhotoEntry, so
     * submitPersonInfo knows which request field gets the id.
     */
    class ResourceInfo {
        String resourceId;
        int type;

        public ResourceInfo(String resourceId, int type) {
            this.resourceId = resourceId;
            this.type = type;
        }
    }

    /**
     * The context must be an Activity because of the cast. The result comes back to the caller
     * under the given request code.
     */
    public static void start(Context context, int request, PersonInfo.DataBean person, String authorization) {
        Intent intent = new Intent(context, CharacterInformationActivity.class);
        intent.putExtra(TAG, person);
        intent.putExtra("authorization", authorization);
        ((Activity) context).startActivityForResult(intent, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalinformation);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        TextView titleView = toolbar.findViewById(R.id.my_toolbar_title);
        titleView.setText("个人设置");

        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        // The person extra is read from the same TAG key that start writes.
        person = intent.getParcelableExtra(TAG);
        authorization = intent.getStringExtra("authorization");

        initViews();
    }

    private void initViews() {
        avatarView = findViewById(R.id.avatar);
        coverView = findViewById(R.id.cover);
        // When there is no avatar or cover resource, Glide is not called and the layout's own
        // image stays.
        PersonInfo.DataBean.ResourceBean resource = person.resource;
        if (resource != null) {
            Glide.with(this)
             .load(resource.urlToken)
             .placeholder(R.drawable.default_avatar)
             .dontAnimate()
             .into(avatarView);
        }

        PersonInfo.DataBean.FmResourceBean fmResource = person.fmResource;
        if (fmResource != null) {
            Glide.with(this)
             .load(fmResource.urlToken)
             .placeholder(R.drawable.replace_cover)
             .crossFade()
             .into(coverView);
        }

        surnameView = findViewById(R.id.surname);
        surnameView.setText(person.surname);

        nameView = findViewById(R.id.name);
        nameView.setText(person.name);

        birthdayView = findViewById(R.id.hero_birthday);
        // Passing null means types outside 1 to 4 leave the label empty. The call also fills
        // birthParts for types 2 to 4.
        String birthday = formatBirthday(person.birthDateType, null);
        birthdayView.setText(birthday);

        findViewById(R.id.avatar_setting).setOnClickListener(this);
        findViewById(R.id.surNameFl).setOnClickListener(this);
        findViewById(R.id.nameFl).setOnClickListener(this);
        findViewById(R.id.birthday).setOnClickListener(this);
        findViewById(R.id.cover_setting).setOnClickListener(this);
        findViewById(R.id.delete_character).setOnClickListener(this);
    }

    /**
     * Builds the display label from the saved person, not from the type argument's data. As a side
     * effect it resets birthParts. For type 3, a formatted value of "1985-06" splits into
     * ["1985","06"] and gives "1985年06月". The birthday argument is returned only when no case
     * matches.
     */
    private String formatBirthday(int type, String birthday) {
        switch (type) {
            // Decade types set no birthParts, so the picker opens with whatever birthParts held
            // before.
            case 1:
                birthday = person.birthDecade + "年代";
                break;
            case 2://yyyy
                birthParts = new String[1];
                birthParts[0] = CommonUtils.formatYear(person.birthday, false);
                birthday = birthParts[0] + "年";
                break;
            case 3://yyyy-mm
                birthParts = CommonUtils.formatYearMonth(person.birthday, false).split("-");
                birthday = birthParts[0] + "年" + birthParts[1] + "月";
                break;
            case 4://yyyy-mm-dd
                birthParts = CommonUtils.formatDate(person.birthday, false).split("-");
                birthday = birthParts[0] + "年" + birthParts[1] + "月" + birthParts[2] + "日";
                break;
            default:
        }
        return birthday;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.birthday:
                showBirthdayPicker();
                break;
            // The chosen photo comes back through onActivityResult, whose case 1 stores it as the
            // avatar.
            case R.id.avatar_setting:
                requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        ChoosePhotosActivity.startFromActivity(
                                CharacterInformationActivity.this, 1, 1, 1, 300, 300, false,
                                null, true, 1);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });

                break;
            case R.id.surNameFl:
                showEditNameDialog("请输入您的姓", 1);
                break;
            case R.id.nameFl:
                showEditNameDialog("请输入您的名", 2);
                break;
            // Same flow as the avatar, but onActivityResult case 2 stores the pick as the cover.
            case R.id.cover_setting:
                requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        ChoosePhotosActivity.startFromActivity(
                                CharacterInformationActivity.this, 2, 5, 2, 0, 0, false,
                                null, true, 1);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });
                break;
            case R.id.delete_character:
                showDeleteDialog(person.personId);
                break;
            default:
        }
    }

    /**
     * The current birthParts seed the dialog, and it may be null for decade or unknown types. The
     * selection returns through onSelected.
     */
    private void showBirthdayPicker() {
        BirthdaySelectorDialog
                .newInstance(birthParts)
                .show(getSupportFragmentManager(), "");
    }

    /**
     * Types 2 to 4 show the picked date and enable complete.
     */
    @Override
    public void onSelected(int type, String[] parts) {
        birthDateType = type;
        birthParts = parts;
        switch (type) {
            case 2:
                birthdayView.setText(parts[0] + "年");
                modified = true;
                invalidateOptionsMenu();
                break;
            case 3:
                birthdayView.setText(parts[0] + "年" + parts[1] + "月");
                modified = true;
                invalidateOptionsMenu();
                break;
            case 4:
                birthdayView.setText(parts[0] + "年" + parts[1] + "月" + parts[2] + "日");
                modified = true;
                invalidateOptionsMenu();
                break;
            // Any other type reverts the label and birthParts to the saved birthday and clears
            // modified, which disables complete.
            default:
                String birthday = formatBirthday(person.birthDateType, null);
                birthdayView.setText(birthday);
                modified = false;
                invalidateOptionsMenu();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    modified = true;
                    invalidateOptionsMenu();
                    String filePath = data.getStringExtra("photoUriTag");

                    if (photos == null) {
                        photos = new ArrayList<>();
                    }
                    // Drops the earlier avatar pick, so the newest one replaces it rather than
                    // uploading two avatars.
                    Iterator<PhotoEntry> iterator = photos.iterator();
                    while (iterator.hasNext()) {
                        PhotoEntry next = iterator.next();
                        if (next.type == 1) {
                            iterator.remove();
                        }
                    }
                    photos.add(new PhotoEntry(filePath, 1));
                    Glide.with(this).load(filePath).crossFade().into(avatarView);
                }
                break;
            // Mirrors case 1 for the cover, type 2.
            case 2:
                if (resultCode == RESULT_OK) {
                    modified = true;
                    invalidateOptionsMenu();
                    String filePath = data.getStringExtra("photoUriTag");

                    if (photos == null) {
                        photos = new ArrayList<>();
                    }
                    Iterator<PhotoEntry> iterator = photos.iterator();
                    while (iterator.hasNext()) {
                        PhotoEntry next = iterator.next();
                        if (next.type == 2) {
                            iterator.remove();
                        }
                    }
                    photos.add(new PhotoEntry(filePath, 2));
                    Glide.with(this).load(filePath).crossFade().into(coverView);
                }
                break;
            default:
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_memoirs_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (modified) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.complete:
                progressDialog.setMessage(getResources().getString(R.string.upload_data));
                progressDialog.show();
                // With no photos picked, the names and birthday are submitted directly without
                // resource ids.
                if (photos == null) {
                    String surname = surnameView.getText().toString().trim();
                    String name = nameView.getText().toString().trim();
                    submitPersonInfo(null, surname, name);
                } else {
                    uploadedResources = new ArrayList<>();
                    for (PhotoEntry photo : photos) {
                        String path = photo.path;
                        File photoFile = new File(path);
                        String filename = photoFile.getName();
                        // For "IMG_01.jpg" the dot is at index 6, so the extension is "jpg". For
                        // ".nomedia" (dot at 0) or a name with no dot (-1), the extension stays
                        // null.
                        int lastIndexOf = filename.lastIndexOf('.');
                        String extension = null;
                        if (lastIndexOf > 0) {
                            extension = filename.substring(lastIndexOf + 1);
                        }
                        // Each photo starts its own request, so the uploads run concurrently and
                        // may finish in any order.
                        uploadPhoto(photoFile, 2, extension, photo.type);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * The network call runs on the io scheduler and its result is delivered on the main thread,
     * where views and toasts are touched. resourceType is only passed through to tag the resulting
     * id.
     */
    private void uploadPhoto(final File file, final int type, String extension, final int resourceType) {

        RxHelper.getDefault().getQNToken("Bearer " + authorization, new GetQnTokenPara(type, extension))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<QNToken>() {
                    @Override
                    public void accept(QNToken qnToken) throws Exception {
                        // A token response flagged unsuccessful ends this attempt and shows the
                        // server message. Other uploads in flight are not cancelled.
                        if (qnToken.success) {
                            QNUploadInfo info = new QNUploadInfo(qnToken.data.uploadKey, qnToken.data.uploadToken,
                                    file);
                            uploadToQiniu(info, resourceType);
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(CharacterInformationActivity.this, qnToken.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        Toast.makeText(CharacterInformationActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /*
     * 这里的resourceType用于标识上传的照片是头像还是封面
     */
    public void uploadToQiniu(QNUploadInfo info, final int resourceType) {
        // put takes the file, the key and token from the token call, a completion handler, and
        // null options.
        UploadManager uploadManager = RxHelper.uploadManager();
        uploadManager.put(info.file, info.key, info.token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                if (respInfo.isOK()) {
                    try {
                        if (uploadedResources == null) {
                            uploadedResources = new ArrayList<>();
                        }

                        // The server id is read from the upload response body at data.id. A
                        // missing field throws JSONException, and then the failure is shown.
                        String id = jsonData.getJSONObject("data").getString("id");
                        uploadedResources.add(new ResourceInfo(id, resourceType));
                        // Submission waits until the id count matches the number of pending
                        // photos. For example, with an avatar and a cover picked, the update is
                        // sent only after the second upload completes.
                        if (uploadedResources.size() == photos.size()) {
                            String surname = surnameView.getText().toString().trim();
                            String name = nameView.getText().toString().trim();
                            submitPersonInfo(uploadedResources, surname, name);
                            // Clearing is done after submitPersonInfo has already copied the ids
                            // into its JSON, because that method builds the body before it
                            // returns.
                            uploadedResources.clear();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        Toast.makeText(CharacterInformationActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(CharacterInformationActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }

    /**
     * A null resource list means no photo fields are sent.
     */
    private void submitPersonInfo(List<ResourceInfo> uploadedResources, String surname,
                                  String name) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", authorization);
            jsonObj.put("personId", person.personId);
            jsonObj.put("haveMemoir", 1);
            // The names are sent only when they differ from the saved ones, so an unedited name is
            // left out of the body.
            if (!person.surname.equals(surname)) {
                jsonObj.put("surname", surname);
            }
            if (!person.name.equals(name)) {
                jsonObj.put("name", name);
            }

            // If the picker was never used, the saved type applies, and birthParts still holds
            // what formatBirthday parsed in initViews.
            if (birthDateType == 0) {
                birthDateType = person.birthDateType;
            }
            switch (birthDateType) {
                case 2://yyyy
                    jsonObj.put("birthDateType", birthDateType);
                    jsonObj.put("birthYear", birthParts[0]);
                    break;
                // The parts are concatenated with no separator, so ["1985","06"] is sent as
                // "198506".
                case 3://yyyy.mm
                    jsonObj.put("birthDateType", birthDateType);
                    jsonObj.put("birthMonth", birthParts[0] + birthParts[1]);
                    break;
                case 4://yyyy.mm.dd
                    jsonObj.put("birthDateType", birthDateType);
                    // Rejoined with hyphens, so ["1985","06","15"] becomes "1985-06-15". Decade
                    // type 1 and any other type send no birth fields.
                    jsonObj.put("birthday", birthParts[0] + "-" + birthParts[1] + "-" + birthParts[2]);
                    break;
                default:
            }

            // Type 1 ids go out as resourceIdTx and type 2 ids as resourceIdFm. Another id of the
            // same type would overwrite the key.
            if (uploadedResources != null) {
                for (ResourceInfo resource : uploadedResources) {
                    if (resource.type == 1) {
                        jsonObj.put("resourceIdTx", resource.resourceId);
                    } else if (resource.type == 2) {
                        jsonObj.put("resourceIdFm", resource.resourceId);
                    }
                }
            }

        } catch (JSONException e) {
            // A JSON error is only logged, and the request below still goes out with whatever
            // fields were added.
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE,
                jsonObj.toString());

        RxHelper.getDefault().updatePersonInfo("Bearer " + authorization, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PersonInfo>() {
                    @Override
                    public void accept(PersonInfo personInfo) throws Exception {
                        // On success the returned PersonInfo is broadcast on EventBus for other
                        // screens, and this screen closes.
                        if (personInfo.success) {
                            EventBus.getDefault().post(personInfo);
                            finish();
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(CharacterInformationActivity.this, String.valueOf(personInfo.msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        Toast.makeText(CharacterInformationActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * target 1 writes the surname view and 2 writes the name view. Nothing is sent until complete
     * is tapped.
     */
    private void showEditNameDialog(String hint, final int target) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.edittext_chang_username, null);
        TextInputLayout textInputLayout = view.findViewById(R.id.text_input_layout);
        final EditText nameInput = view.findViewById(R.id.name);

        builder.setView(view);

        textInputLayout.setHint(hint);

        // The positive button carries the cancel label and only closes the dialog.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The negative button carries the confirm label and applies the input.
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString().trim();
                // Input that trims to empty is ignored, so a name cannot be blanked here.
                if (!TextUtils.isEmpty(name)) {

                    if (name.length() > 0) {
                        modified = true;
                        invalidateOptionsMenu();
                    }
                    if (target == 1) {
                        surnameView.setText(name);
                    } else if (target == 2) {
                        nameView.setText(name);
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the confirm button starts the delete. The cancel button has no listener and just closes
     * the dialog.
     */
    private void showDeleteDialog(final String personId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.delete_message));

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setMessage(getResources().getString(R.string.delete_memoir));
                progressDialog.show();
                deletePerson(personId);
            }
        });

        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * It receives the person id from showDeleteDialog and sends it as the memoir id.
     */
    public void deletePerson(String memoirId) {
        RxHelper.getDefault().deleteMemoir("Bearer " + authorization, new DeleteMemoirPara(memoirId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeleteMemoir>() {
                    @Override
                    public void accept(DeleteMemoir deleteMemoir) throws Exception {
                        // On success the deletion is broadcast, and the user is returned to
                        // MainActivity with the same token before this screen closes.
                        if (deleteMemoir.success) {
                            EventBus.getDefault().post(deleteMemoir);
                            MainActivity.launch(CharacterInformationActivity.this, authorization);
                            CharacterInformationActivity.this.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Errors put their message on the progress dialog and then dismiss it.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        progressDialog.setMessage(throwable.getMessage());
                        progressDialog.show();
                        dismissProgressDialog();
                    }
                });
    }
}
