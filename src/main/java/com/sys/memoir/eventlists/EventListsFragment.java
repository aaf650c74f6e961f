/*
 * Shows one person's memoir as a paged, pull-to-refresh list of events under a header, and sends
 * user actions to the presenter. onCreateView reads token and personId from the arguments, builds
 * the list and asks the presenter for the first timeline. The presenter answers through
 * showTimeLine, showEvents, showResult or onLoadError. The offset field is the paging cursor these
 * calls share: 0 means replace the list and anything higher means append. EventBus messages about
 * added or updated events and person info reload from offset 0; onCreateView registers for them
 * and onDestroy unregisters.
 */
package com.sys.memoir.eventlists;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.bumptech.glide.Glide;
import com.sys.memoir.R;
import com.sys.memoir.activity.CharacterInformationActivity;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.data.bean.TimeLineData;
import com.sys.memoir.eventinfo.EventInfoActivity;
import com.sys.memoir.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EventListsFragment extends Fragment implements View.OnClickListener,
        com.aspsine.swipetoloadlayout.OnLoadMoreListener, com.aspsine.swipetoloadlayout.OnRefreshListener,
        EventListsAdapter.EventActionListener, EventListsContract.View {

    private EventListsAdapter adapter;
    private EventListsContract.Presenter presenter;
    private String token;
    private String personId;
    private TextView titleView;
    private android.support.v7.app.AlertDialog shareDialog;
    private PersonInfo personInfo;
    private Context context;
    private SwipeToLoadLayout swipeLayout;
    /**
     * This is the same list object the adapter holds. onCreateView replaces it just before
     * building the adapter, and every later change mutates it in place so the adapter keeps seeing
     * it.
     */
    private List<PersonEventList> events = new ArrayList<>();
    /**
     * page is never changed, so every request sends 1 and pageSize 20; paging moves only through
     * offset.
     */
    private int page = 1;
    private int offset = 0;
    private int pageSize = 20;
    /**
     * Cleared after the first empty result, so the no-data toast appears at most once per fragment
     * instance, whichever load produced the empty list.
     */
    private boolean stillShowHintNoDataToast = true;

    /**
     * The keys "token" and "personId" are the ones onCreateView reads back; a fragment created
     * without this factory leaves both fields null.
     */
    public static EventListsFragment newInstance(String token, String personId) {
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("personId", personId);

        EventListsFragment fragment = new EventListsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.eventlists_fragment, container, false);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called. The casts that
        // follow require the host to be an EventListsActivity, whose progress dialog stays up
        // until a load result or error dismisses it.
        setHasOptionsMenu(true);
        ((EventListsActivity) context).progressDialog.setMessage(getResources().getString(R.string.loading));
        ((EventListsActivity) context).progressDialog.show();

        Bundle args = getArguments();
        if (args != null) {
            personId = args.getString("personId");
            token = args.getString("token");
        }

        // The layout drives both callbacks on this fragment: a pull down calls onRefresh and a
        // pull at the bottom calls onLoadMore.
        swipeLayout = (SwipeToLoadLayout) root.findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Pause image loading while the list is flinging, resume otherwise
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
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

        events = new ArrayList<>();
        adapter = new EventListsAdapter(context, events);
        adapter.setListener(this);
        // With one header in the adapter, adapter positions run one ahead of indexes in events,
        // which showResult accounts for with getHeaderCount.
        View headerView = LayoutInflater.from(context).inflate(R.layout.character_memoirs_header_item, recyclerView, false);
        adapter.addHeaderView(headerView);
        recyclerView.setAdapter(adapter);

        View createButton = root.findViewById(R.id.fab);
        createButton.setOnClickListener(this);
        // Set here too, so sharing works before or without a loaded person info.
        titleView = (TextView) ((android.support.v7.app.AppCompatActivity) context).findViewById(R.id.my_toolbar_title);

        // presenter must already be set, which happens when an EventListsPresenter is constructed
        // with this fragment. The first load uses loadTimeLine so the header and title are filled
        // as well as the list.
        presenter.loadTimeLine(page, offset, pageSize);

        // Registration comes after the first request; the three @Subscribe methods below all run
        // on the main thread.
        EventBus.getDefault().register(this);

        return root;
    }

    /**
     * A new dialog is built on each call. Its two share targets route back to onClick, which
     * dismisses shareDialog only when sharing reports success.
     */
    private void showShareDialog() {
        View shareView = LayoutInflater.from(context).inflate(R.layout.save_success, null);
        shareView.findViewById(R.id.circle_of_friends).setOnClickListener(this);
        shareView.findViewById(R.id.wexin_friends).setOnClickListener(this);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(shareView);
        shareDialog = builder.create();

        shareDialog.show();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts at offset 0, so showEvents replaces the list rather than
        // appending.
        offset = 0;
        presenter.refreshEvents(page, offset, pageSize);
    }

    @Override
    public void onLoadMore() {
        // Successive calls send offset 1, 2, 3 and so on. Every full reload sets it back to 0.
        // A failed load-more steps it back in onLoadError.
        offset++;
        presenter.loadMoreEvents(page, offset, pageSize);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Stored here for onCreateView and every later callback. onAttach runs before
        // onCreateView, so context is set by the time the view is built.
        context = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.character_memoirs_action_menu, menu);
    }

    @Override
    public void showResult(HttpResult data, int position) {
        // Answers deleteEvent. position is the index in events passed through from
        // onEventLongClick, and the adapter index adds the header count; for example, position 2
        // with one header notifies item 3.
        if (data.success) {
            // Posting HttpResult also reaches this fragment's own onAddEvent, which reloads the
            // list from offset 0 after the local removal.
            EventBus.getDefault().post(new HttpResult());

            events.remove(position);
            adapter.notifyItemRemoved(adapter.getHeaderCount() + position);
        } else {
            Toast.makeText(context, data.msg.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPersonClick(PersonInfo.DataBean personInfo) {
        if (personInfo != null) {
            CharacterInformationActivity.start(context, 1, personInfo, token);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_memoir_info), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showTimeLine(TimeLineData data) {
        // Whichever gesture started the load, both swipe indicators and the progress dialog are
        // cleared before the data is applied.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if (swipeLayout.isLoadingMore()) {
            swipeLayout.setLoadingMore(false);
        }

        ((EventListsActivity) context).dismissProgressDialog();

        personInfo = data.personInfo;
        if (personInfo.success) {
            PersonInfo.DataBean info = personInfo.data;
            // The formatted birthday is written under "birthday" in the private "sysMemoirs"
            // preferences.
            String birthday = CommonUtils.formatDate(info.birthday, false);
            SharedPreferences.Editor editor = context.getSharedPreferences("sysMemoirs",
                    Context.MODE_PRIVATE).edit();
            editor.putString("birthday", birthday);
            editor.apply();

            adapter.setPersonInfo(info);

            // Looked up again from the host toolbar each time timeline data arrives.
            titleView = (TextView) ((android.support.v7.app.AppCompatActivity) context).findViewById(R.id.my_toolbar_title);
            String surname = info.surname;
            String name = info.name;
            // The title uses appellation only when surname and name are both empty. With a surname
            // and an empty name, it still uses surname plus name, followed by the fixed suffix.
            if (TextUtils.isEmpty(surname) && TextUtils.isEmpty(name)) {
                String appellation = info.appellation;
                titleView.setText(appellation + "的回想录");
            } else {
                titleView.setText(surname + name + "的回想录");
            }
        }

        List<PersonEventList> loaded = data.lists;
        // This reads the fragment's offset, not the presenter's. 0, as after a refresh or the
        // first load, replaces the list; a load-more offset such as 1 appends the new page.
        if (0 == offset) {
            events.clear();
            events.addAll(loaded);
            adapter.notifyDataSetChanged();
        } else {
            events.addAll(loaded);
            adapter.notifyDataSetChanged();
        }
        if (data.lists.size() == 0 && stillShowHintNoDataToast) {
            stillShowHintNoDataToast = false;
            Toast.makeText(context, context.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setPresenter(EventListsContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onEventLongClick(String eventId, int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage("是否删除该事件！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.deleteEvent(eventId, position);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    @Override
    public void onQuestionClick(String questionId, String questionName) {
        CreateEventActivity.startWithEvent(context, 2, questionId, questionName);
    }

    @Override
    public void onLoadError(Throwable throwable) {
        // Handles failures of all three requests, including deletion. Only a pending load-more
        // rolls offset back; for example, a failed load at offset 2 returns it to 1.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if (swipeLayout.isLoadingMore()) {
            swipeLayout.setLoadingMore(false);
            // The failed page was not added, so the next load-more asks for it again.
            offset--;
        }
        ((EventListsActivity) context).dismissProgressDialog();
        Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showEvents(List<PersonEventList> lists) {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if (swipeLayout.isLoadingMore()) {
            swipeLayout.setLoadingMore(false);
        }

        // Same replace-or-append rule as showTimeLine, driven by the fragment's offset.
        if (0 == offset) {
            events.clear();
            events.addAll(lists);
            adapter.notifyDataSetChanged();
        } else {
            events.addAll(lists);
            adapter.notifyDataSetChanged();
        }
        if (lists.size() == 0 && stillShowHintNoDataToast) {
            stillShowHintNoDataToast = false;
            Toast.makeText(context, context.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here return false so other handlers can still process them.
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                ((Activity) context).finish();
                result = true;
                break;
            case R.id.share:
                showShareDialog();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void onEventClick(int position) {
        // position indexes events directly, with no header offset added. The detail needs the
        // person info, which a failed timeline load leaves unset while a refresh still lists events.
        if (personInfo == null || personInfo.data == null) {
            Toast.makeText(context, context.getResources().getString(R.string.no_memoir_info), Toast.LENGTH_SHORT).show();
            return;
        }
        EventInfoActivity.start(context, token, events.get(position).eventId, personInfo.data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddEvent(HttpResult event) {
        // Runs for any posted HttpResult, including the one showResult posts after a deletion.
        offset = 0;
        presenter.refreshEvents(page, offset, pageSize);
    }

    @Override
    public void onClick(View v) {
        // The launcher icon is decoded and converted on every click, including the create button;
        // the byte array is used only as the share thumbnail.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        byte[]  image = CommonUtils.bitmapToByteArray(bmp, 32);
        switch (v.getId()) {
            case R.id.fab:
                // Opens event creation for this fragment's personId.
                CreateEventActivity.startWithPersonId(context, 0, personId);

                break;
            case R.id.circle_of_friends:
                // Both share cases send the same page link built from personId, with the toolbar
                // title as both title and description. They differ only in the scene constant.
                WXEntryActivity entryActivity = new WXEntryActivity();
                boolean success = entryActivity.shareWebpage("https://www.sharing.example/timeline/"  + personId,
                        titleView.getText().toString(), titleView.getText().toString(), image,
                        SendMessageToWX.Req.WXSceneTimeline, 3);
                // On failure the dialog stays open, so the user can pick a target again.
                if (success) {
                    shareDialog.dismiss();
                }

                break;
            case R.id.wexin_friends:
                WXEntryActivity entryAct = new WXEntryActivity();
                boolean sendSuccess = entryAct.shareWebpage("https://www.sharing.example/timeline/" + personId,
                        titleView.getText().toString(), titleView.getText().toString(), image,
                        SendMessageToWX.Req.WXSceneSession, 3);
                if (sendSuccess) {
                    shareDialog.dismiss();
                }

                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(EventInfo event) {
        // Any posted EventInfo reloads the list from offset 0.
        offset = 0;
        presenter.refreshEvents(page, offset, pageSize);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePersonInfo(PersonInfo updatedPerson) {
        ((EventListsActivity) context).progressDialog.setMessage(getResources().getString(R.string.loading));
        ((EventListsActivity) context).progressDialog.show();

        // Goes through loadTimeLine, not refreshEvents, so the header and title refresh as well.
        offset = 0;
        presenter.loadTimeLine(page, offset, pageSize);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
