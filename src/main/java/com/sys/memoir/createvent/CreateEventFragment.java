/*
 * Fragment screen for writing or editing an event's title, text and attached media (photos, one
 * video, one audio clip) before moving on to ChooseTimeActivity. It reads its mode and inputs from
 * the arguments in onCreateView, and initViews fills the fields and a five-column media grid.
 * Buttons start pickers, camera, video recording or audio recording after a runtime permission
 * request, and onActivityResult merges each result into mediaList. mediaList is changed in place
 * and each change is followed by an adapter notify call. The hasTitle, hasContent and hasMedia
 * flags decide, through invalidateOptionsMenu and onPrepareOptionsMenu, whether the first menu
 * item is enabled.
 */
package com.sys.memoir.createvent;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evnorix.mediacontroller.audioplayer.AudioPlayerManager;
import com.sys.memoir.R;
import com.sys.memoir.activity.AudioActivity;
import com.sys.memoir.activity.ChoosePhotosActivity;
import com.sys.memoir.activity.ChooseTimeActivity;
import com.sys.memoir.activity.PhotosBrowseActivity;
import com.sys.memoir.activity.VideoActivity;
import com.sys.memoir.activity.VideoPreviewActivity;
import com.sys.memoir.customview.GridSpacingItemDecoration;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.FileStorage;
import com.sys.memoir.util.PermissionCallback;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.MediaUpdateInfo;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own click listener for the screen buttons and for the camera popup's
 * buttons. It also receives photo and audio taps from MediaAdapter and acts as the view side of
 * the create-event contract.
 */
public class CreateEventFragment extends Fragment implements View.OnClickListener , MediaAdapter.MediaItemListener , CreateEventContract.CreateEventView {

    /**
     * Each request code passed to startActivityForResult must stay distinct, because
     * onActivityResult picks the handler by request code alone. UCrop.REQUEST_CROP is handled
     * there as well.
     */
    private static final int REQUEST_VIDEO = 2;
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_AUDIO = 3;
    private static final int REQUEST_TAKE_PHOTO = 4;
    private static final int REQUEST_TAKE_VIDEO = 5;
    private static final int REQUEST_PHOTOS_CHECK = 6;
    /**
     * Bundle keys shared by the newInstance factories and onCreateView; renaming one on only one
     * side leaves that argument unread.
     */
    private static final String EVENT_TYPE = "eventType";
    private static final String EVENT_INFO_BEAN = "eventInfoBean";
    private View rootView;
    private EditText titleEdit;
    private EditText contentEdit;
    private TextView shootButton;
    private String personId;
    private String eventId;

    private Context context;
    /**
     * Inputs to onPrepareOptionsMenu. The next item is enabled only when hasTitle is true and at
     * least one of hasMedia or hasContent is true.
     */
    private boolean hasTitle, hasContent, hasMedia;
    /**
     * Cursor range captured in afterTextChanged. It gives the end of the span to delete when the
     * input runs past the limit.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Set in beforeTextChanged and read in afterTextChanged as the text whose length is checked
     * against the limit.
     */
    private CharSequence lastText;
    private RecyclerView recyclerView;
    private MediaAdapter adapter;
    public EventInfo eventInfo;
    /**
     * Items shown by the media grid. fileType 1, 2 and 3 mark items added on this screen. 11, 22
     * and 33 mark items loaded from an existing event. Audio (3 or 33) is kept at index 0, and the
     * index arithmetic in addAudio, replacePhotos and onPhotoClick relies on that.
     */
    private List<MediaUpdateInfo> mediaList = new ArrayList<>();
    private CreateEventContract.CreateEventPresenter presenter;
    /**
     * File URI the camera writes to. launchCamera sets it and the REQUEST_TAKE_PHOTO branch reads
     * it as the crop source, so it must survive until the camera returns.
     */
    private Uri captureUri;
    /**
     * Kept so the cancel button and onStop can dismiss the popup that showCameraPopup opened.
     */
    private PopupWindow popupWindow;
    /**
     * True while mediaList starts with an audio item. Several methods shift indexes by one when it
     * is set.
     */
    private boolean hasAudio = false;
    /**
     * Date components of an edited event: one, two or three strings depending on eventDateType.
     * Only the type 1 branch of initViews fills them, so in other modes the array stays null and
     * eventDateType stays 0.
     */
    private String[] eventDateParts;
    private int eventDateType;
    private static final String EVENT_TITLE = "event_title";
    private static final String EVENT_ID = "eventId";
    private String argEventTitle;
    private String argEventId;

    /**
     * Builds the fragment for mode 1 (edit). The EventInfo goes in as a Parcelable, which
     * onCreateView reads back.
     */
    public static CreateEventFragment newInstance(int eventType, EventInfo eventInfoBean) {
        Bundle args = new Bundle();
        args.putInt(EVENT_TYPE, eventType);
        args.putParcelable(EVENT_INFO_BEAN, eventInfoBean);
        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mode read from the arguments: 0 adds under a person, 1 edits an event, 2 adds after an
     * event. It stays 0 when there are no arguments.
     */
    private int eventType = 0;

    //    type=0;在某个人之后添加事件
    public static CreateEventFragment newInstanceForPerson(int eventType, String personId) {
        // Only the mode and personId are stored. onCreateView reads personId only when the mode is
        // 0.
        Bundle args = new Bundle();
        args.putInt(EVENT_TYPE, eventType);
        args.putString("personId", personId);
        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

//    type=1;修改事件

    //    type=2;在某个事件之后添加事件
    public static CreateEventFragment newInstanceForEvent(int eventType, String eventId, String
            eventTitle) {
        // The title and id stored here are copied into argEventTitle and argEventId in
        // onCreateView, and initViews later puts them into the title field and eventId.
        Bundle args = new Bundle();
        args.putInt(EVENT_TYPE, eventType);
        args.putString(EVENT_TITLE, eventTitle);
        args.putString(EVENT_ID, eventId);
        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 创建作为摄影图片存储目录
     *
     * @return 摄影图片文件
     */
    private File createImageFile(boolean isCrop) {
        // The file name is "JPEG_" plus a yyyyMMdd_HHmmss stamp. createTempFile then appends its
        // own unique part and ".jpg", so two calls in the same second still give different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir;
        // True selects a "CropPictures" folder under the app storage dir, created if absent. False
        // selects the shared public Pictures directory.
        if (isCrop) {
            storageDir = new File(FileStorage.getStorageDir(context), "CropPictures");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
        } else {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_PICTURES);
        }
        // If createTempFile throws, the directory itself is returned in place of a file, and
        // callers build their URI from it unchanged.
        File image = storageDir;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Character limits enforced by TextLimitWatcher for the title and content fields.
     */
    private int maxTitleLength = 30;
    private int maxContentLengthValue = 500;


    /**
     * 限制editext输入字数
     */
    class TextLimitWatcher implements TextWatcher {
        private View target;

        public TextLimitWatcher(View view) {
            target = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lastText = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The hasTitle and hasContent flags are updated before the menu is invalidated at the
            // end, so onPrepareOptionsMenu sees the new state.
            switch (target.getId()) {
                case R.id.title:
                    hasTitle = s.length() > 0;
                    selectionStart = titleEdit.getSelectionStart();
                    selectionEnd = titleEdit.getSelectionEnd();
                    // Example: if lastText holds 32 characters and the cursor sits at 12, overflow
                    // is 2. delete(10, 12) then removes the two characters just before the cursor,
                    // bringing the text back to 30.
                    if (lastText.length() > maxTitleLength) {
                        int overflow = lastText.length() - maxTitleLength;
                        Toast.makeText(context, "输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
                        s.delete(selectionStart - overflow, selectionEnd);
                        titleEdit.setSelection(selectionStart);
                    }
                    break;
                case R.id.content:
                    hasContent = s.length() > 0;
                    selectionStart = contentEdit.getSelectionStart();
                    selectionEnd = contentEdit.getSelectionEnd();
                    // Same trimming as the title branch, measured against the 500-character
                    // content limit.
                    if (lastText.length() > maxContentLengthValue) {
                        int overflow = lastText.length() - maxContentLengthValue;
                        Toast.makeText(context, "输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
                        s.delete(selectionStart - overflow, selectionEnd);
                        contentEdit.setSelection(selectionStart);
                    }
                    break;
            }
            ((Activity) context).invalidateOptionsMenu();
        }
    }

    /**
     * Reads eventType, eventInfo and the arg fields, so onCreateView must set those first. The
     * branches fill the fields for edit mode (1) and after-event mode (2). The view wiring after
     * them runs in every mode.
     */
    private void initViews() {
        titleEdit = (EditText) rootView.findViewById(R.id.title);
        titleEdit.addTextChangedListener(new TextLimitWatcher(titleEdit));
        contentEdit = (EditText) rootView.findViewById(R.id.content);
        contentEdit.addTextChangedListener(new TextLimitWatcher(contentEdit));
        if (eventType == 1) {
//            修改界面逻辑
            EventInfo.DataBean data = eventInfo.data;
            personId = data.personId;
            eventId = data.eventId;
            // eventDateType picks how the stored date is split: 1 keeps the decade, 2 the year, 3
            // year and month, 4 year, month and day. Cases 3 and 4 depend on the CommonUtils
            // formatters returning parts joined by "-".
            eventDateType = data.eventDateType;
            switch (eventDateType) {
                case 1:
                    eventDateParts = new String[1];
                    eventDateParts[0] = String.valueOf(data.eventDecade);
                    break;
                case 2:
                    eventDateParts = new String[1];
                    eventDateParts[0] = String.valueOf(data.eventYear);
                    break;
                case 3:
                    eventDateParts = new String[2];
                    String[] dateArr3 = CommonUtils.formatYearMonth(data.eventDate, false)
                            .split("-");
                    eventDateParts[0] = dateArr3[0];
                    eventDateParts[1] = dateArr3[1];
                    break;

                case 4:
                    eventDateParts = new String[3];
                    String[] dateArr4 = CommonUtils.formatYearMonthDay(data.eventDate, false)
                            .split("-");
                    eventDateParts[0] = dateArr4[0];
                    eventDateParts[1] = dateArr4[1];
                    eventDateParts[2] = dateArr4[2];
                    break;
            }
            String eventTitle = data.eventTitle;
            String eventContent = data.eventContent;
            titleEdit.setText(eventTitle);
            if (!TextUtils.isEmpty(eventTitle)) {
                titleEdit.setSelection(eventTitle.length());
                ((Activity) context).invalidateOptionsMenu();
            }
            contentEdit.setText(eventContent);
            if (!TextUtils.isEmpty(eventContent)) {
                contentEdit.setSelection(eventContent.length());
                ((Activity) context).invalidateOptionsMenu();
            }
            // Only entries with a non-empty id are loaded. Their server file types 1, 2 and 3
            // become 11, 22 and 33, marking them as already saved. A type 3 entry also sets
            // hasAudio.
            if (data.list != null) {
                for (EventInfo.DataBean.ListBean bean : data.list) {
                    if (!TextUtils.isEmpty(bean.id)) {
                        hasMedia = true;
                        ((Activity) context).invalidateOptionsMenu();
                        MediaUpdateInfo mediaUpdate = new MediaUpdateInfo();
                        mediaUpdate.id = bean.id;
                        mediaUpdate.personId = data.personId;
                        mediaUpdate.eventId = data.eventId;
                        mediaUpdate.filePath = bean.urlToken;
                        //如果是视频，则设置类型为11
                        if (bean.fileType == 1) {
                            mediaUpdate.fileType = 11;
                        } else if (bean.fileType == 2) {
                            mediaUpdate.fileType = 22;
                        } else if (bean.fileType == 3) {
                            hasAudio = true;
                            mediaUpdate.fileType = 33;
                        }
                        mediaList.add(mediaUpdate);
                    }
                }
                // The comparator returns -1 whenever the first item is audio (3 or 33) and 0
                // otherwise. Because Collections.sort is stable, items that compare 0 keep their
                // order, and audio is moved toward index 0.
                Collections.sort(mediaList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareMediaItems((MediaUpdateInfo) o1, (MediaUpdateInfo) o2);
                    }

                    private int compareMediaItems(MediaUpdateInfo mediaInfo1, MediaUpdateInfo
                            mediaInfo2) {
                        int result = 0;
                        switch (mediaInfo1.fileType) {
                            case 3:
                            case 33:
                                result = -1;
                                break;
                        }
                        return result;
                    }
                });
            }

        } else if (eventType == 2) {
            titleEdit.setText(argEventTitle);
            if (!TextUtils.isEmpty(argEventTitle)) {
                titleEdit.setSelection(argEventTitle.length());
                ((Activity) context).invalidateOptionsMenu();
            }
            eventId = argEventId;
        }
        rootView.findViewById(R.id.gallery).setOnClickListener(this);
        rootView.findViewById(R.id.video).setOnClickListener(this);
        rootView.findViewById(R.id.audio).setOnClickListener(this);
        shootButton = (TextView) rootView.findViewById(R.id.shoot);
        shootButton.setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A five-column grid with 3dp spacing, converted to pixels with dpToPx. The adapter gets
        // mediaList itself, so the notify calls elsewhere refer to that same list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(5, Math.round(CommonUtils.dpToPx(3, context)),
                true));
        adapter = new MediaAdapter(context, mediaList);
        adapter.setItemListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 调用相机，拍摄照片
     */
    private void launchCamera() {
        // The shot goes to a new file in the public Pictures folder. Its URI is saved in
        // captureUri for the crop step in onActivityResult.
        File photoFile = createImageFile(false);
        captureUri = Uri.fromFile(photoFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The intent is started only when some activity can handle image capture. Otherwise
        // nothing happens and no result comes back.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * The keyboard is hidden through the view's window token, and only while the input method
     * manager reports itself active.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * 弹出拍照和录像两个按钮
     */
    private void showCameraPopup() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The popup's three buttons share this fragment's onClick, which tells them apart by view
        // id.
        View contentView = inflater.inflate(R.layout.popup_window_camera, null);
        contentView.findViewById(R.id.take_photo).setOnClickListener(this);
        contentView.findViewById(R.id.recording).setOnClickListener(this);
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        // With focusable, outside-touchable and a transparent background set, a tap outside the
        // popup closes it.
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAtLocation((View) rootView.findViewById(R.id.rootView), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 更新删除音频
     */
    private void showDeleteAudioDialog(final int position) {
        // position is the adapter index of the audio item. The audio button always passes 0, since
        // audio is kept first.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.delete_audio));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The audio item is removed and hasAudio is cleared, then the shared player is
                // released so playback of the deleted clip stops.
                hasAudio = false;
                mediaList.remove(position);
                adapter.notifyItemRemoved(position);
                AudioPlayerManager.getInstance().release();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Options menu participation is turned on here so that onCreateOptionsMenu and
        // onPrepareOptionsMenu are called.
        rootView = inflater.inflate(R.layout.create_event_fragment, container, false);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // When there are no arguments, eventType keeps its default of 0.
        if (args != null) {
            eventType = args.getInt(EVENT_TYPE);
        }
        if (eventType == 0) {
            personId = args.getString("personId");
        } else if (eventType == 1) {
            eventInfo = args.getParcelable(EVENT_INFO_BEAN);
        } else if (eventType == 2) {
            argEventTitle = args.getString(EVENT_TITLE);
            argEventId = args.getString(EVENT_ID);
        }
        initViews();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean hasVideo;
        switch (requestCode) {
            // Items with fileType 2 (photos added on this screen) are removed first. The returned
            // selection is then inserted through addMediaList, so the picker's result takes the
            // place of the earlier new photos.
            case REQUEST_ALBUM:
                if (resultCode == Activity.RESULT_OK) {
                    List<MediaUpdateInfo> photoList = data.getParcelableArrayListExtra
                            ("name_photo_path");
                    Iterator<MediaUpdateInfo> iterator = mediaList.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().fileType == 2) {
                            iterator.remove();
                        }
                    }
                    addMediaList(photoList);
                }
                break;
            case REQUEST_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    List<MediaUpdateInfo> videoList = data.getParcelableArrayListExtra
                            ("name_video_path");
                    // If a type 1 video is already present, the last slot is overwritten on the
                    // assumption that the video sits at the end. Otherwise the first returned
                    // video is appended.
                    if (mediaList.size() != 0) {

                        hasVideo = false;
                        for (MediaUpdateInfo mediaInfo : mediaList) {
                            if (mediaInfo.fileType == 1) {
                                hasVideo = true;
                                break;
                            }
                        }
                        if (hasVideo) {
                            mediaList.set(mediaList.size() - 1, videoList.get(0));
                        } else {
                            mediaList.add(videoList.get(0));
                        }
                    } else {
                        mediaList.add(videoList.get(0));
                    }
                    // Both paths leave the video at the last index, which is the position
                    // refreshed here.
                    notifyMediaInserted(mediaList.size() - 1);
                }
                break;
            case REQUEST_AUDIO:
                if (resultCode == Activity.RESULT_OK) {
                    MediaUpdateInfo audioInfo = data.getParcelableExtra("audio_file_path");
                    addAudio(audioInfo);
                }
                break;
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The crop output file is created in the public Pictures folder (isCrop
                    // false), the same place as the camera shot.
                    File cropFile = createImageFile(false);
                    UCrop.Options options = new UCrop.Options();
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setCompressionQuality(90);
                    options.setShowCropFrame(true);
                    options.setCropGridStrokeWidth(5);
                    options.setCropGridColor(Color.WHITE);
                    options.setStatusBarColor(ContextCompat.getColor(context, R.color
                            .colorPrimaryDark));
                    options.setActiveWidgetColor(ContextCompat.getColor(context, R.color
                            .colorAccent));
                    // Rotate, scale and pinch gestures are all disabled. The ratio list starts
                    // with index 0 selected, so 1:1 is the default out of the five offered.
                    options.setAllowedGestures(UCropActivity.NONE, UCropActivity.NONE, UCropActivity.NONE);
                    options.setAspectRatioOptions(0, new AspectRatio("", 1, 1), new AspectRatio
                                    ("", 2, 3), new AspectRatio("", 3, 2), new AspectRatio("", 3, 4),
                            new AspectRatio("", 4, 3));
                    // The crop result comes back to this fragment as UCrop.REQUEST_CROP, and it is
                    // handled further down in this method.
                    UCrop.of(captureUri, Uri.fromFile(cropFile))
                            .withOptions(options)
                            .start(getActivity(), this);
                }
                break;
            case REQUEST_TAKE_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    // VideoActivity returns a file path under "take_video". It becomes a new video
                    // item of type 1.
                    String tempTakeVideoPath = data.getStringExtra("take_video");
                    MediaUpdateInfo videoInfo = new MediaUpdateInfo();
                    videoInfo.fileType = 1;
                    videoInfo.filePath = tempTakeVideoPath;
                    addVideo(videoInfo);
                }
                break;
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri resultUri = UCrop.getOutput(data);
                    // The media scanner is told about the cropped file before it is added as a
                    // type 2 photo.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            resultUri));
                    MediaUpdateInfo photoInfo = new MediaUpdateInfo();
                    photoInfo.fileType = 2;
                    photoInfo.filePath = resultUri.getPath();
                    addPhoto(photoInfo);
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    final Throwable cropError = UCrop.getError(data);
                }
                break;
            case REQUEST_PHOTOS_CHECK:
                if (resultCode == Activity.RESULT_OK) {
                    // The photo browser returns its edited list under "photosVideo". replacePhotos
                    // merges it while keeping any audio first.
                    List<MediaUpdateInfo> photos = data.getParcelableArrayListExtra("photosVideo");
                    replacePhotos(photos);
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored here and used throughout, often cast to Activity or
        // CreateEventActivity. The cast methods assume the fragment is attached to a
        // CreateEventActivity.
        this.context = context;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Example: title "Trip" with no content and no media leaves item 0 disabled. Adding any
        // media through refreshMenu sets hasMedia and enables it.
        if (hasTitle && (hasMedia || hasContent)) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_event_action_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // 处理标题栏菜单项的点击事件
            case android.R.id.home:
                ((Activity) context).finish();
                break;
            case R.id.next:
                // Title and content are trimmed before they are handed on. Mode 0 sends only
                // personId, while modes 1 and 2 also pass eventId and the date fields.
                String title = titleEdit.getText().toString().trim();
                String content = contentEdit.getText().toString().trim();
                if (eventType == 0) {
                    ChooseTimeActivity.start(context, title, content, eventType, personId,
                            mediaList);
                } else if (eventType == 1 || eventType == 2) {
                    ChooseTimeActivity.startWithTime(context, title, content, eventType, personId,
                            eventId, eventDateType, eventDateParts, mediaList);
                }
                break;
            default:
                handled = false;
                break;

        }
        return handled;
    }

    @Override
    public void setPresenter(CreateEventContract.CreateEventPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLoadError(Throwable e) {

    }

    /**
     * The browser receives only non-audio items. When audio occupies index 0, the adapter position
     * is shifted down by one. For example, tapping adapter position 3 opens photoList index 2.
     */
    @Override
    public void onPhotoClick(int pos) {
        if (hasAudio) {
            List<MediaUpdateInfo> photoList = new ArrayList<>();
            for (MediaUpdateInfo info : mediaList) {
                if (info.fileType != 3 && info.fileType != 33) {
                    photoList.add(info);
                }
            }
            PhotosBrowseActivity.launch(this, REQUEST_PHOTOS_CHECK, photoList, pos - 1);
        } else {
            PhotosBrowseActivity.launch(this, REQUEST_PHOTOS_CHECK, mediaList, pos);
        }

    }

    @Override
    public void onAudioClick(int pos) {
        showDeleteAudioDialog(pos);
    }

    /**
     * 添加音频
     */
    public void addAudio(MediaUpdateInfo mediaInfo) {
        if (hasAudio) {
            mediaList.set(0, mediaInfo);
        } else {
            if (mediaList.size() > 0) {
                mediaList.add(0, mediaInfo);
            } else {
                mediaList.add(mediaInfo);
            }
        }
        hasAudio = true;
        adapter.notifyDataSetChanged();
        refreshMenu();
    }

    /**
     * 添加相册选择的图片，音频保持在最前
     */
    public void addMediaList(List<MediaUpdateInfo> list) {
        // New items are inserted right after the audio item when there is one. The sort that
        // follows moves audio ahead of the others.
        if (hasAudio) {
            mediaList.addAll(1, list);
        } else {
            mediaList.addAll(0, list);
        }
        Collections.sort(mediaList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMediaItems((MediaUpdateInfo) o1, (MediaUpdateInfo) o2);
            }

            private int compareMediaItems(MediaUpdateInfo mediaInfo1, MediaUpdateInfo
                    mediaInfo2) {
                int result = 0;
                switch (mediaInfo1.fileType) {
                    case 3:
                    case 33:
                        result = -1;
                        break;
                }
                return result;
            }
        });
        adapter.notifyDataSetChanged();
        refreshMenu();
    }

    /**
     * 添加一个新的图片
     */
    public void addPhoto(MediaUpdateInfo mediaInfo) {
        // If any type 2 photo exists, the new photo is inserted before the last element and the
        // method returns without calling refreshMenu. Example: [audio, photo, video] becomes
        // [audio, photo, new, video], and position 2 (size 4 minus 2) is notified.
        if (mediaList.size() != 0) {
            for (MediaUpdateInfo info : mediaList) {
                if (info.fileType == 2) {
                    mediaList.add(mediaList.size() - 1, mediaInfo);
                    adapter.notifyItemInserted(mediaList.size() - 2);
                    return;
                }
            }
            // With no type 2 photo present, the new photo is appended at the end.
            mediaList.add(mediaList.size(), mediaInfo);
            adapter.notifyItemInserted(mediaList.size() - 1);
            refreshMenu();
        } else {
            mediaList.add(0, mediaInfo);
            adapter.notifyDataSetChanged();
            refreshMenu();
        }

    }

    /**
     * 更新图片集合
     */
    public void replacePhotos(List<MediaUpdateInfo> mediaList) {
        if (!hasAudio) {
            // Without audio, the list is replaced only when the returned size differs. A result of
            // the same size leaves the current list untouched.
            if (mediaList.size() != this.mediaList.size()) {
                this.mediaList.clear();
                this.mediaList.addAll(mediaList);
            }

        } else {
            // With audio, every non-audio item is removed and the returned items are inserted at
            // index 1. This requires the audio item to be at index 0.
            Iterator<MediaUpdateInfo> iterator = this.mediaList.iterator();
            while (iterator.hasNext()) {
                int type = iterator.next().fileType;
                if (type != 3 && type != 33) {
                    iterator.remove();
                }
            }

            this.mediaList.addAll(1, mediaList);
        }
        adapter.notifyDataSetChanged();
        // hasMedia is taken from the returned list's size, so a browser result with every item
        // deleted disables the next item unless there is a title plus content.
        if (mediaList.size() > 0) {
            hasMedia = true;
            ((Activity) context).invalidateOptionsMenu();
        } else {
            hasMedia = false;
            ((Activity) context).invalidateOptionsMenu();
        }
    }

    /**
     * 添加视频
     */
    public void addVideo(MediaUpdateInfo mediaInfo) {
        // An empty list gets a full refresh. Otherwise the video is appended and only its new last
        // position is notified.
        if (mediaList.size() == 0) {
            mediaList.add(0, mediaInfo);
            adapter.notifyDataSetChanged();
        } else {
            mediaList.add(mediaList.size(), mediaInfo);
            adapter.notifyItemInserted(mediaList.size() - 1);
        }
        refreshMenu();
    }

    /**
     * Every add path calls this. It sets hasMedia unconditionally and re-runs
     * onPrepareOptionsMenu.
     */
    private void refreshMenu() {
        hasMedia = true;
        ((Activity) context).invalidateOptionsMenu();
    }

    /**
     * Despite the name, this refreshes the item at pos with notifyItemChanged rather than
     * announcing an insertion.
     */
    public void notifyMediaInserted(int pos) {
        adapter.notifyItemChanged(pos);
        refreshMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The popup is closed and the shared audio player is stopped whenever the fragment leaves
        // the foreground.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (AudioPlayerManager.getInstance().stopPlayer()) {

        }
    }

    @Override
    public void onClick(View v) {
        boolean hasVideo, hasRecording;
        switch (v.getId()) {
            case R.id.gallery:     // 相册
                ((CreateEventActivity) context).requestPermission(new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        int photoSize = 0;
                        for (MediaUpdateInfo mediaInfo : mediaList) {
                            if (mediaInfo.fileType == 22) {
                                photoSize++;
                            }
                        }
                        if (photoSize == 9) {
                            Toast.makeText(context, "最多只能选择9张图片！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ChoosePhotosActivity.startFromFragment(CreateEventFragment.this,
                                REQUEST_ALBUM, 1, 1, 0, 0, true, mediaList, false, 9 - photoSize);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });

                break;
            case R.id.shoot:       // 拍摄
                // The keyboard is hidden before the popup opens, so the popup anchored at the
                // bottom is not covered.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    hideKeyboard(shootButton);
                }
                showCameraPopup();
                break;
            case R.id.take_photo:   // 拍照
                int photoSize = 0;
                // Fewer than 9 items cannot hold 9 photos, so the count is skipped for short
                // lists. New (2) and saved (22) photos are both counted here.
                if (mediaList.size() >= 9) {
                    for (MediaUpdateInfo mediaInfo : mediaList) {
                        if (mediaInfo.fileType == 2 || mediaInfo.fileType == 22) {
                            photoSize++;
                        }
                    }
                }
                if (photoSize == 9) {
                    Toast.makeText(context, "最多只能选择9张图片！", Toast.LENGTH_SHORT).show();
                    return;
                }
                ((CreateEventActivity) context).requestPermission(new String[]{Manifest
                        .permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                launchCamera();
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                break;
            case R.id.recording:   // 录像
                // At most one video, new (1) or saved (11), is allowed. Any match stops the
                // recorder from starting.
                hasRecording = false;
                if (mediaList.size() >= 1) {
                    for (MediaUpdateInfo mediaInfo : mediaList) {
                        if (mediaInfo.fileType == 1 || mediaInfo
                                .fileType == 11) {
                            hasRecording = true;
                        }
                    }
                }
                if (hasRecording) {
                    Toast.makeText(context, "最多只能选择1个视频！", Toast.LENGTH_SHORT).show();
                    return;
                }
                ((CreateEventActivity) context).requestPermission(new String[]{Manifest
                        .permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        VideoActivity.start(CreateEventFragment.this, REQUEST_TAKE_VIDEO);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });

                break;
            case R.id.cancel:
                popupWindow.dismiss();
                break;
            case R.id.video:
                // Same one-video check as recording, applied before opening the video preview
                // picker.
                if (mediaList.size() >= 1) {
                    hasVideo = false;
                    for (MediaUpdateInfo mediaInfo : mediaList) {
                        if (mediaInfo.fileType == 1 || mediaInfo
                                .fileType == 11) {
                            hasVideo = true;
                        }
                    }
                    if (hasVideo) {
                        Toast.makeText(context, "最多只能选择1个视频！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
//                视频添加

                ((CreateEventActivity) context).requestPermission(new String[]{Manifest
                        .permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Only new videos (type 1) are handed to the preview screen. A saved video
                        // (11) has already blocked this path above.
                        List<MediaUpdateInfo> videoList = new ArrayList<>();
                        for (MediaUpdateInfo mediaInfo : mediaList) {
                            if (mediaInfo.fileType == 1) {
                                videoList.add(mediaInfo);
                            }
                        }
                        VideoPreviewActivity.start(CreateEventFragment.this, REQUEST_VIDEO, videoList);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });

                break;
            case R.id.audio:
                // With audio present, the audio button offers to delete the clip at index 0 and
                // does not start a new recording.
                if (hasAudio) { //如果语音备忘录存在更新或者为true，则出现确认dialog
                    showDeleteAudioDialog(0);
                    break;
                }
                ((CreateEventActivity) context).requestPermission(new String[]{Manifest
                        .permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // The recorder returns its clip under REQUEST_AUDIO, and
                                // onActivityResult passes it to addAudio.
                                AudioActivity.launch(CreateEventFragment.this, REQUEST_AUDIO);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
                break;
        }
    }
}
