/*
 * Shows one event's details in a RecyclerView and offers delete, edit and share actions. The
 * EventInfoAdapter shares this fragment's photoList, so showEvent fills that list with the event's
 * fileType 2 items and notifies the adapter, while a single header view shows the rest. The
 * presenter must be set through setPresenter before onCreateView, which starts the first load
 * behind the host activity's progress dialog. Results come back through showEvent,
 * showDeleteResult and onLoadError. The host must be an EventInfoActivity, because several methods
 * cast the context to it.
 */
package com.sys.memoir.eventinfo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.evnorix.mediacontroller.videoplayer.VideoPlayer;
import com.sys.memoir.R;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.customview.HorizontalSpacingItemDecoration;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EventInfoFragment extends Fragment implements View.OnClickListener,
        EventInfoContract.View {

    /**
     * Set in onAttach, and cast to EventInfoActivity or Activity throughout the fragment.
     */
    private Context context;
    private RecyclerView recyclerView;
    private EventInfoContract.Presenter presenter;
    private List<EventInfo.DataBean.ListBean> photoList = new ArrayList<>();
    private EventInfoAdapter adapter;
    /**
     * Starts as an empty bean so the adapter has something to bind before the first load.
     */
    private EventInfo.DataBean eventData = new EventInfo.DataBean();
    private EventInfo eventInfo;
    private String eventId;
    private PersonInfo.DataBean personInfo;
    private AlertDialog dialog;
    /**
     * Set by reload; when true, showEvent posts the loaded event on EventBus.
     */
    private boolean postUpdate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public static EventInfoFragment newInstance(String eventId, PersonInfo.DataBean personInfo) {
        Bundle arguments = new Bundle();
        arguments.putString("eventId", eventId);
        arguments.putParcelable("personInfo", personInfo);
        EventInfoFragment fragment = new EventInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    private void showShareDialog() {
        View shareView = LayoutInflater.from(context)
                .inflate(R.layout.save_success, null);
        // Both share targets send their clicks to this fragment's onClick. The dialog field is
        // kept so those branches can dismiss it.
        shareView.findViewById(R.id.circle_of_friends).setOnClickListener(this);
        shareView.findViewById(R.id.wexin_friends).setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(shareView);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eventinfo_fragment, container, false);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("eventId");
            personInfo = args.getParcelable("personInfo");
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new HorizontalSpacingItemDecoration(
                Math.round(CommonUtils.dpToPx(18, context))));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide requests pause while a fling settles, and resume once the list is idle or
                // dragged by hand.
                switch (newState) {

                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(context).resumeRequests();
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(context).pauseRequests();
                        break;
                }
            }
        });
        adapter = new EventInfoAdapter(context, eventData, photoList);
        View headerView = LayoutInflater.from(context)
                .inflate(R.layout.event_info_heard_item, recyclerView, false);
        adapter.addHeaderView(headerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Only the header holds the players, so for photo rows both lookups return null.
                // Stopping here ends playback once the header scrolls off screen.
                VideoPlayer videoPlayer = (VideoPlayer) view.findViewById(R.id.video_player);
                if (videoPlayer != null) {
                    videoPlayer.stop();
                }

                AudioPlayer audioPlayer = (AudioPlayer) view.findViewById(R.id.audio_player);
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.edit).setOnClickListener(this);

        ((EventInfoActivity)context).progressDialog.setMessage(getResources().getString(R.string.loading));
        ((EventInfoActivity)context).progressDialog.show();
        presenter.start();
        return view;
    }

    @Override
    public void onLoadError(Throwable throwable) {
        ((EventInfoActivity)context).dismissProgressDialog();
        // This handles failures from both loading and deleting, since the presenter routes both
        // error callbacks here.
        Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showEvent(EventInfo eventInfo) {

        if (postUpdate) {
            // The event is posted before success is checked, so listeners also receive failed
            // results.
            EventBus.getDefault().post(eventInfo);
        }
        ((EventInfoActivity)context).dismissProgressDialog();
        if (eventInfo.success) {
            this.eventInfo = eventInfo;
            eventData = eventInfo.data;
            adapter.setEventData(eventData);
            // Only fileType 2 items go to photoList; video and audio stay in eventData.list for
            // the header to pick up.
            for (EventInfo.DataBean.ListBean item : eventInfo.data.list) {
                if (item.fileType == 2) {
                    photoList.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            ((TextView)((AppCompatActivity)
                    context).findViewById(R.id.my_toolbar_title)).setText(eventData.eventTitle);
        } else {
            Toast.makeText(context, eventInfo.msg.toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDeleteResult(HttpResult result) {
        if (result.success) {
            // On success an empty HttpResult is posted on EventBus before the activity closes.
            EventBus.getDefault().post(new HttpResult());
            ((Activity) context).finish();
        } else {
            Toast.makeText(context, result.msg.toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setPresenter(EventInfoContract.Presenter presenter) {
        this.presenter = presenter;
    }

    public void reload(boolean postUpdate) {
        this.postUpdate = postUpdate;
        ((EventInfoActivity)context).progressDialog.setMessage(getResources().getString(R.string.loading));
        ((EventInfoActivity)context).progressDialog.show();
        // photoList only grows in showEvent, so clearing it here keeps the next load from
        // duplicating photos. The header's media list is cleared too, before the refresh.
        photoList.clear();
        eventData.list.clear();
        adapter.notifyDataSetChanged();
        presenter.start();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((Activity)context).onBackPressed();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        byte[] thumb = CommonUtils.bitmapToByteArray(bitmap, 32);
        // The share title is built on every click, so personInfo must be non-null even for delete
        // or edit. For example, surname A and name B give AB的回忆, and the appellation is used only
        // when both are empty.
        String surname = personInfo.surname;
        String name = personInfo.name;
        String shareTitle;
        if (TextUtils.isEmpty(surname) && TextUtils.isEmpty(name)) {
            shareTitle = personInfo.appellation + "的回忆";
        } else {
            shareTitle = surname + name + "的回忆";
        }

        switch (v.getId()) {
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("是否删除该事件！");
                // Deletion only runs after the user confirms, and its result comes back in
                // showDeleteResult.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.deleteEvent();
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
                break;

            case R.id.share:

                showShareDialog();
                break;

            case R.id.edit:

                // eventInfo stays null until a successful load, so edit needs the event to have
                // loaded.
                if (eventInfo != null) {
                    CreateEventActivity.startWithInfo(context, 1, eventInfo);
                }
                break;

            case R.id.circle_of_friends:

                // The two share targets differ only in the scene: the timeline here, a chat below. The
                // dialog closes only when shareWebpage returns true.
                boolean send = new WXEntryActivity().shareWebpage("https://www.memories.example/detail/" + eventId,
                        eventData.eventTitle,
                        shareTitle, thumb, SendMessageToWX.Req.WXSceneTimeline,3);
                if (send) {
                    dialog.dismiss();
                }
                break;

            case R.id.wexin_friends:

                boolean send2 = new WXEntryActivity().shareWebpage("https://www.memories.example/detail/" + eventId,
                        eventData.eventTitle,
                        shareTitle, thumb, SendMessageToWX.Req.WXSceneSession,3);
                if (send2) {
                    dialog.dismiss();
                }
                break;

            default:
                break;
        }
    }
}
